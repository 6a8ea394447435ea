package com.telbeVo.uikit.forms;

import com.telbeVo.uikit.theme.UiTheme;
import com.telbeVo.views.reusables.RoundedPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Barre de filtres des écrans « liste d'entités » : une carte arrondie portant les champs de
 * filtre (libellé au-dessus du champ, quatre par ligne) et, à droite, les boutons d'action.
 *
 * <p>La barre reste masquée tant que rien n'y a été ajouté.</p>
 */
public class FiltreBar extends RoundedPanel {

    /** Nombre de champs par ligne. */
    private static final int CHAMPS_PAR_LIGNE = 4;

    /**
     * Zero rows lets the grid grow as needed: fields fill left to right, four per row, with 14 px
     * between columns and 12 px between rows.
     */
    private final JPanel champs = new JPanel(new GridLayout(0, CHAMPS_PAR_LIGNE, 14, 12));
    private final JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));

    public FiltreBar() {
        super(10);
        setLayout(new BorderLayout(16, 0));
        champs.setOpaque(false);
        actions.setOpaque(false);

        // Les boutons s'alignent sur le bas des champs.
        JPanel droite = new JPanel(new BorderLayout());
        droite.setOpaque(false);
        // In SOUTH of a BorderLayout, the buttons sit at the bottom of the card, level with the
        // last row of fields.
        droite.add(actions, BorderLayout.SOUTH);

        add(champs, BorderLayout.CENTER);
        add(droite, BorderLayout.EAST);
        // Hidden at first, so a screen that adds no filter and no action shows no empty card.
        setVisible(false);
    }

    /**
     * Ajoute un champ de filtre précédé de son libellé.
     *
     * @param label libellé affiché au-dessus du champ
     * @param champ composant de saisie du filtre
     */
    public void ajouterChamp(String label, JComponent champ) {
        champs.add(GrilleFormulaire.celluleLibellee(label, champ));
        // The first field or action shows the bar. Later calls leave it visible.
        setVisible(true);
    }

    /**
     * Ajoute un bouton d'action à droite de la barre.
     *
     * @param bouton bouton à ajouter
     */
    public void ajouterAction(JButton bouton) {
        actions.add(bouton);
        setVisible(true);
    }
}
