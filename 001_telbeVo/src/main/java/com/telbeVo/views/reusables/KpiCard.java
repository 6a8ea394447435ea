package com.telbeVo.views.reusables;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

/**
 * Carte KPI : valeur dominante + libellé discret, avec un pictogramme facultatif.
 *
 * <p>Les libellés de valeur sont déjà formatés par l'appelant : une valeur plus longue réduit la
 * typographie plutôt que d'être coupée.</p>
 */
public class KpiCard extends RoundedPanel {

    /**
     * Up to 10 characters the value uses 28 pt, from 11 to 17 it uses 22 pt, and beyond that 17
     * pt. A 14-character value therefore gets 22 pt.
     */
    private static final float TAILLE_VALEUR_COURTE = 28f;
    private static final float TAILLE_VALEUR_MOYENNE = 22f;
    private static final float TAILLE_VALEUR_LONGUE = 17f;
    private static final int LONGUEUR_COURTE = 10;
    private static final int LONGUEUR_MOYENNE = 17;

    public KpiCard(String value, String label, boolean alert) {
        this(value, label, alert, null);
    }

    /** @param nomIcone null = carte sans pictogramme */
    public KpiCard(String value, String label, boolean alert, String nomIcone) {
        super(10);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        if (nomIcone != null) {
            // discret en temps normal, dans la couleur de la mise en avant autrement
            JLabel iconLbl = new JLabel(IconeFactory.get(nomIcone, 22,
                    alert ? AppTheme.ACCENT_200 : AppTheme.TEXT_MUTED));
            iconLbl.setAlignmentX(LEFT_ALIGNMENT);
            // The 6 px bottom margin separates the pictogram from the value.
            iconLbl.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
            add(iconLbl);
        }

        JLabel valueLbl = new JLabel(value);
        valueLbl.setFont(valueLbl.getFont().deriveFont(Font.PLAIN, tailleValeur(value)));
        valueLbl.setForeground(alert ? AppTheme.ACCENT_200 : AppTheme.TEXT);
        valueLbl.setAlignmentX(LEFT_ALIGNMENT);

        JLabel labelLbl = new JLabel(label);
        labelLbl.setFont(labelLbl.getFont().deriveFont(Font.PLAIN, 12.5f));
        labelLbl.setForeground(AppTheme.TEXT_MUTED);
        labelLbl.setAlignmentX(LEFT_ALIGNMENT);
        labelLbl.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

        add(valueLbl);
        add(labelLbl);
        // The tooltip keeps the full text readable even when the value is drawn at the smallest
        // size.
        setToolTipText(label + " : " + value);
    }

    /**
     * Taille de police de la valeur selon sa longueur : plus la valeur est longue, plus la police
     * est petite, pour qu'elle reste entière dans la carte.
     */
    private static float tailleValeur(String valeur) {
        // A null value counts as length 0 and gets the largest size.
        final int longueur = valeur == null ? 0 : valeur.length();
        if (longueur <= LONGUEUR_COURTE) {
            return TAILLE_VALEUR_COURTE;
        }
        return longueur <= LONGUEUR_MOYENNE
                ? TAILLE_VALEUR_MOYENNE
                : TAILLE_VALEUR_LONGUE;
    }
}
