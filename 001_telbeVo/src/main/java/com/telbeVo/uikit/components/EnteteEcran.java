package com.telbeVo.uikit.components;

import com.telbeVo.uikit.theme.UiTheme;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Bandeau d'en-tête commun aux écrans : ligne de navigation (fil d'Ariane),
 * titre de page et courte explication.
 *
 * <p>Les couleurs sont celles du thème ({@link UiTheme#TEXT},
 * {@link UiTheme#TEXT_MUTED}).</p>
 *
 * <p>Le panneau renvoyé est un composant Swing ordinaire : rien n'empêche de
 * le placer dans n'importe quel layout.</p>
 *
 * @see UiTheme
 */
public final class EnteteEcran {

    /** Taille commune du fil d'Ariane (ligne de navigation au-dessus du titre). */
    private static final float TAILLE_FIL_ARIANE = 12f;
    /** Taille du titre de page. */
    private static final float TAILLE_TITRE = 24f;
    /** Taille de l'explication sous le titre. */
    private static final float TAILLE_EXPLICATION = 12.5f;
    /** Marge basse de l'en-tête complet, au-dessus du contenu principal. */
    private static final int MARGE_BASSE = 14;

    private EnteteEcran() {
        // Classe utilitaire non instanciable.
    }

    /**
     * Construit seulement le bloc texte de l'en-tête (fil d'Ariane, titre,
     * explication) sans marge externe, pour être réutilisé tel quel dans un en-tête
     * dont le panneau est partagé avec d'autres contrôles.
     *
     * @param filAriane fil d'Ariane (ou {@code null}).
     * @param titre     titre de page.
     * @param explication sous-titre optionnel.
     * @return un panneau Swing ordinaire non opaque, à empiler vertical.
     */
    public static JPanel construireTexte(String filAriane, String titre, String explication) {
        JPanel bloc = new JPanel();
        bloc.setOpaque(false);
        // Vertical stack: labels appear in the order they are added.
        bloc.setLayout(new BoxLayout(bloc, BoxLayout.Y_AXIS));

        // A null or whitespace-only breadcrumb adds no label at all, so it leaves no empty gap
        // above the title.
        if (renseigne(filAriane)) {
            bloc.add(etiquette(filAriane, TAILLE_FIL_ARIANE, UiTheme.TEXT_MUTED, 0));
        }
        // The title is always added, even when null or blank.
        bloc.add(etiquette(titre, TAILLE_TITRE, UiTheme.TEXT, 0));
        if (renseigne(explication)) {
            // The 4 px top margin separates the explanation from the title. The <html> wrapper
            // makes the label render its text as HTML.
            bloc.add(etiquette("<html>" + explication + "</html>", TAILLE_EXPLICATION, UiTheme.TEXT_MUTED, 4));
        }
        return bloc;
    }

    /**
     * Construit un panneau d'en-tête contenant, dans cet ordre, éventuellement
     * un fil d'Ariane, un titre de page et une courte explication sous le
     * titre.
     *
     * @param filAriane fil d'Ariane (ou {@code null}).
     * @param titre titre de page.
     * @param explication sous-titre optionnel.
     * @return un panneau Swing ordinaire (non opaque, avec marge basse).
     */
    public static JPanel construire(String filAriane, String titre, String explication) {
        JPanel entete = construireTexte(filAriane, titre, explication);
        // The bottom margin is applied only here, so construireTexte stays margin-free when it is
        // embedded in a shared header.
        entete.setBorder(new EmptyBorder(0, 0, MARGE_BASSE, 0));
        return entete;
    }

    /** Surcharge pratique sans explication, pour les écrans où elle est inutile. */
    public static JPanel construire(String filAriane, String titre) {
        return construire(filAriane, titre, null);
    }

    private static JLabel etiquette(String texte, float taille, Color couleur, int margeHaute) {
        JLabel label = new JLabel(texte);
        label.setFont(UiTheme.police(taille));
        label.setForeground(couleur);
        // Every label uses the same left X alignment so the vertical BoxLayout lines them up on
        // the left edge.
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        // A zero margin sets no border at all.
        if (margeHaute > 0) {
            label.setBorder(new EmptyBorder(margeHaute, 0, 0, 0));
        }
        return label;
    }

    private static boolean renseigne(String texte) {
        // Whitespace-only text counts as absent.
        return texte != null && !texte.isBlank();
    }
}
