package com.telbeVo.views.reusables;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Carte à coins arrondis : panneau non opaque dont le fond, de la couleur de surface du thème
 * ({@link AppTheme#SURFACE}), est peint en rectangle arrondi.
 *
 * <p>La couleur est relue à chaque dessin, si bien que la carte suit un changement de mode
 * (sombre / clair). Une marge intérieure par défaut est posée ; l'appelant peut la remplacer
 * par {@code setBorder}.</p>
 */
public class RoundedPanel extends JPanel {

    /** Marge intérieure par défaut de la carte (px). */
    private static final int MARGE = 16;

    /** Rayon des coins arrondis (px). */
    private final int rayon;

    /**
     * @param rayon rayon des coins arrondis, en pixels
     */
    public RoundedPanel(int rayon) {
        this.rayon = rayon;
        // Not opaque, so the parent's background shows through the corners outside the rounded
        // shape.
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(MARGE, MARGE, MARGE, MARGE));
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The painting happens on a copy. The antialias hint and colour do not leak into the
        // borders and children drawn later with g.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(AppTheme.SURFACE);
        // The arc arguments are diameters. For example, a radius of 10 gives arcs of 20.
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), rayon * 2, rayon * 2);
        g2.dispose();
        // Called after the fill. Since the panel is not opaque, the superclass does not paint over
        // the rounded background.
        super.paintComponent(g);
    }
}
