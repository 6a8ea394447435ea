package com.telbeVo.views.remunerationProfesseurViews;

import com.telbeVo.views.reusables.RoundedPanel;
import com.telbeVo.uikit.theme.UiTheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Rounded tile with a muted title above a value and an optional side note. The value label keeps
 * its own font and colour, so callers can tint or embolden it after construction.
 */
class TuileChiffre extends RoundedPanel {

    private final JLabel valeur = new JLabel();
    private final JLabel precision = new JLabel();

    TuileChiffre(String intitule) {
        super(10);
        setLayout(new BorderLayout(0, 2));
        setBorder(BorderFactory.createEmptyBorder(9, 12, 9, 12));

        JLabel titre = new JLabel(intitule);
        titre.setFont(UiTheme.police(11.5f));
        titre.setForeground(UiTheme.TEXT_MUTED);

        valeur.setFont(UiTheme.police(19f));
        valeur.setForeground(UiTheme.TEXT);

        precision.setFont(UiTheme.police(11.5f));
        precision.setForeground(UiTheme.TEXT_MUTED);

        JPanel bas = new JPanel(new BorderLayout(8, 0));
        bas.setOpaque(false);
        bas.add(valeur, BorderLayout.CENTER);
        bas.add(precision, BorderLayout.EAST);

        add(titre, BorderLayout.NORTH);
        add(bas, BorderLayout.CENTER);
    }

    /** Renseigne le chiffre et sa précision ; un complément vide masque la précision. */
    void afficher(String texte, String complement) {
        valeur.setText(texte);
        // Null is turned into empty text so the label never holds null.
        precision.setText(complement == null ? "" : complement);
        // A blank complement also hides the label, so the BorderLayout gives its width back to the
        // value.
        precision.setVisible(complement != null && !complement.isBlank());
    }

    /** Colore le chiffre (null pour la couleur d'encre neutre). */
    void teinter(Color couleur) {
        valeur.setForeground(couleur != null ? couleur : UiTheme.TEXT);
    }

    /** Glisse un composant d'action à droite de la tuile. */
    void ajouterAction(Component action) {
        // Only NORTH and CENTER are used by the constructor, so EAST is free. A second call
        // replaces the first action, because BorderLayout keeps one component per slot.
        add(action, BorderLayout.EAST);
    }

    /** Met en évidence la tuile : le chiffre passe en gras. */
    void accentuer() {
        // deriveFont keeps the current size (19), so calling this twice gives the same result.
        valeur.setFont(valeur.getFont().deriveFont(Font.BOLD));
    }
}
