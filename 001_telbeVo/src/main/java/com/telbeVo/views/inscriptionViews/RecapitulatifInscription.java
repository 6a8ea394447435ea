package com.telbeVo.views.inscriptionViews;

import com.telbeVo.langues.Messages;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;
import com.telbeVo.views.reusables.AppTheme;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Écran de confirmation : une fiche lue avant la validation d'une inscription.
 *
 * <p>Le récapitulatif se construit par sections et lignes explicites :
 * l'appelant décide quoi montrer, et les montants sont déjà formatés dans
 * les valeurs ; seule la présentation appartient ici.
 */
final class RecapitulatifInscription {

    /** Une ligne de fiche : libellé/valeur, ou titre de section si {@code libelle} est nul. */
    record Ligne(String libelle, String valeur) {
        static Ligne section(String titre) {
            return new Ligne(null, titre);
        }
    }

    private final List<Ligne> lignes = new ArrayList<>();

    /** Ouvre une nouvelle section (ligne de titre). */
    RecapitulatifInscription section(String titre) {
        lignes.add(Ligne.section(titre));
        return this;
    }

    /** Ajoute une ligne libellé/valeur ; une valeur vide est présentée « — ». */
    RecapitulatifInscription ligne(String libelle, String valeur) {
        // libelle must not be null here, because construire renders a line with a null libelle as
        // a section title.
        lignes.add(new Ligne(libelle, valeur == null || valeur.isBlank() ? "—" : valeur));
        return this;
    }

    List<Ligne> lignes() {
        return List.copyOf(lignes);
    }

    /**
     * Affiche la fiche dans un {@link FormulaireEntiteDialog}.
     *
     * @return {@code true} si l'opératrice confirme, {@code false} si elle revient en arrière
     */
    boolean confirmer(Component parent, String titre, String libelleValider) {
        // Only a return of 0 confirms. Closing or any other choice gives false.
        return FormulaireEntiteDialog.afficher(parent, titre, construire(), libelleValider)
                == 0;
    }

    private JPanel construire() {
        JPanel fiche = new JPanel(new GridBagLayout());
        fiche.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // One constraints object is reused for every cell, so a field a row does not set keeps the
        // previous row's value. Section rows, for instance, keep the last weightx.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        JLabel consigne = new JLabel(Messages.texte("inscription.recapitulatif.consigne"));
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.insets = new Insets(0, 0, 10, 0);
        fiche.add(consigne, c);
        // Row 0 holds the instruction, and y is always the next free row.
        int y = 1;
        for (Ligne ligne : lignes) {
            if (ligne.libelle() == null) {
                JLabel titre = new JLabel(ligne.valeur());
                titre.setFont(titre.getFont().deriveFont(Font.BOLD, 13f));
                c.gridx = 0;
                // A section takes two grid rows: the title, then a separator spanning both
                // columns.
                c.gridy = y++;
                c.gridwidth = 2;
                c.insets = new Insets(10, 0, 2, 0);
                fiche.add(titre, c);
                c.gridy = y++;
                c.insets = new Insets(0, 0, 4, 0);
                fiche.add(new JSeparator(), c);
                continue;
            }
            JLabel libelle = new JLabel(ligne.libelle());
            libelle.setForeground(AppTheme.TEXT_MUTED);
            JLabel valeur = new JLabel(ligne.valeur());
            valeur.setFont(valeur.getFont().deriveFont(Font.BOLD));
            // Back to one column, since a section row leaves gridwidth at 2.
            c.gridwidth = 1;
            c.insets = new Insets(2, 0, 2, 16);
            c.gridx = 0;
            c.gridy = y;
            // Labels get no extra width, and the value column (weightx 1) absorbs the rest.
            c.weightx = 0;
            fiche.add(libelle, c);
            c.gridx = 1;
            c.weightx = 1;
            c.insets = new Insets(2, 0, 2, 0);
            fiche.add(valeur, c);
            y++;
        }
        return fiche;
    }
}
