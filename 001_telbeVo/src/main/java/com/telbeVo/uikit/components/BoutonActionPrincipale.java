package com.telbeVo.uikit.components;

import com.telbeVo.uikit.theme.UiTheme;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

/**
 * Bouton d'action principale de l'interface.
 *
 * <p>Un {@link JButton} classique rendu « flat » (sans bordure peinte ni
 * focus dessiné), puis colorisé avec la couleur d'accent
 * {@link UiTheme#ACCENT} afin de se démarquer des autres boutons.</p>
 *
 * <p>Le texte est rendu avec une couleur de contraste calculée à partir de
 * la luminance de la couleur d'accent, pour rester lisible.</p>
 */
public class BoutonActionPrincipale extends JButton {

    /** Rayon des coins arrondis du bouton d'action principale (px). */
    private static final int ARC = 8;

    /**
     * Construit le bouton d'action principale avec un texte seul.
     *
     * @param texte libellé du bouton (non internationalisé : fourni par l'appelant).
     */
    public BoutonActionPrincipale(String texte) {
        this(texte, null);
    }

    /**
     * Construit le bouton d'action principale avec un texte et une icône
     * optionnelle. Si {@code icone} vaut {@code null}, le bouton n'affiche
     * que le texte.
     *
     * @param texte  libellé du bouton (non internationalisé : fourni par l'appelant).
     * @param icone  icône à afficher à gauche du texte, ou {@code null}.
     */
    public BoutonActionPrincipale(String texte, Icon icone) {
        super(texte, icone);

        setFont(UiTheme.police(14f));
        setBackground(UiTheme.ACCENT);
        setForeground(texteContrasteAvec(UiTheme.ACCENT));

        // Opaque with a filled content area so the accent background is actually painted, even
        // though the border and focus ring are not.
        setOpaque(true);
        setBorderPainted(false);
        setFocusPainted(false);
        setContentAreaFilled(true);
        // Inner padding only: 10 px above and below, 20 px left and right, with no visible line.
        setBorder(new EmptyBorder(10, 20, 10, 20));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // FlatLaf lit ces propriétés pour dessiner un fond arrondi proprement.
        putClientProperty("JButton.arc", ARC);
        putClientProperty("Button.arc", ARC);
    }

    /**
     * Calcule une couleur de texte lisible (sombre ou claire) en fonction
     * de la luminance relative de la couleur de fond.
     */
    private static Color texteContrasteAvec(Color fond) {
        // Weighted brightness in 0..1: green counts most and blue least.
        double luminance = (0.299 * fond.getRed()
                + 0.587 * fond.getGreen()
                + 0.114 * fond.getBlue()) / 255.0;
        // White (255,255,255) gives 1.0, so dark text; pure blue (0,0,255) gives about 0.11, so
        // white text.
        return luminance > 0.6 ? new Color(0x1E1E27) : Color.WHITE;
    }
}
