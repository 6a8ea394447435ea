package com.telbeVo.uikit.forms;

import com.telbeVo.uikit.theme.UiTheme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Bloc de formulaire en grille : un titre facultatif, puis des cellules posées de gauche à
 * droite sur un nombre fixe de colonnes, ligne après ligne.
 *
 * <p>Une cellule est soit un champ précédé de son libellé (au-dessus du champ), soit un
 * composant seul (case à cocher, groupe de boutons, texte...). Le panneau est transparent
 * pour prendre le fond du conteneur.</p>
 */
public class GrilleFormulaire extends JPanel {

    /** Nombre de colonnes de la grille. */
    private final int colonnes;
    /** Ligne de la grille où commencent les cellules (après le titre éventuel). */
    private final int premiereLigne;
    /** Nombre de cellules déjà posées. */
    private int nombreDeCellules;

    /**
     * @param titre    titre du bloc, ou {@code null} pour un bloc sans titre
     * @param colonnes nombre de cellules par ligne (au moins 1)
     */
    public GrilleFormulaire(String titre, int colonnes) {
        super(new GridBagLayout());
        // A count below 1 becomes 1, so the division and modulo in ajouterCellule never divide by
        // zero.
        this.colonnes = Math.max(1, colonnes);
        setOpaque(false);
        if (titre != null) {
            JLabel libelleTitre = new JLabel(titre);
            libelleTitre.setFont(UiTheme.police(13.5f).deriveFont(Font.BOLD));
            libelleTitre.setForeground(UiTheme.TEXT);
            GridBagConstraints c = contraintes(0, 0);
            // The title spans every column, so it takes row 0 on its own.
            c.gridwidth = this.colonnes;
            add(libelleTitre, c);
            premiereLigne = 1;
        } else {
            premiereLigne = 0;
        }
    }

    /**
     * Ajoute un champ précédé de son libellé dans la cellule suivante.
     *
     * @param libelle libellé affiché au-dessus du champ
     * @param champ   composant de saisie
     */
    public void ajouterChamp(String libelle, Component champ) {
        ajouterCellule(celluleLibellee(libelle, champ));
    }

    /** Un champ surmonté de son libellé, tel que le montrent les formulaires et les filtres. */
    static JPanel celluleLibellee(String libelle, Component champ) {
        JLabel etiquette = new JLabel(libelle);
        etiquette.setFont(UiTheme.police(12.5f));
        etiquette.setForeground(UiTheme.TEXT_MUTED);

        JPanel cellule = new JPanel(new BorderLayout(0, 4));
        cellule.setOpaque(false);
        cellule.add(etiquette, BorderLayout.NORTH);
        cellule.add(champ, BorderLayout.CENTER);
        return cellule;
    }

    /**
     * Pose un composant seul dans la cellule suivante.
     *
     * @param composant composant à poser
     */
    public void ajouterCellule(Component composant) {
        // Cell index to grid position, for example with a title and 3 columns, the fifth cell
        // (index 4) goes to row 1 + 4 / 3 = 2, column 4 % 3 = 1.
        add(composant, contraintes(premiereLigne + nombreDeCellules / colonnes,
                nombreDeCellules % colonnes));
        nombreDeCellules++;
    }

    private static GridBagConstraints contraintes(int ligne, int colonne) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = ligne;
        c.gridx = colonne;
        // Every column gets weight 1, so extra width is shared equally and the columns keep the
        // same width.
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Cells fill only horizontally. A shorter component sits at the bottom-left of its row, so
        // a lone checkbox lines up with the fields beside it rather than with their labels.
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.insets = new Insets(6, 6, 6, 6);
        return c;
    }
}
