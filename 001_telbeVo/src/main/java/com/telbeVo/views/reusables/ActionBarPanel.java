package com.telbeVo.views.reusables;

import com.telbeVo.langues.Messages;

import java.awt.FlowLayout;
import java.util.function.IntConsumer;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Bandeau d'actions de gestion affiché sous un tableau.
 * <p>
 * Tant qu'aucune ligne n'est sélectionnée, les boutons restent désactivés.
 * Le panneau contrôle lui-même la sélection (mode {@code SINGLE_SELECTION}),
 * ce qui évite de répéter cette logique dans chaque vue métier. Les gestionnaires
 * reçoivent l'index de la ligne <strong>dans le modèle</strong> du tableau,
 * indépendamment du tri ou des filtres actifs.
 */
public class ActionBarPanel extends JPanel {

    private final JButton boutonAfficher = new JButton(Messages.texte("commun.action.afficher"));
    private final JButton boutonModifier = new JButton(Messages.texte("commun.action.modifier"));
    private final JButton boutonSupprimer = new JButton(Messages.texte("commun.action.supprimer"));

    /**
     * Construit le bandeau avec consultation.
     *
     * @param table      tableau piloté par ce bandeau
     * @param onAfficher action de consultation (peut être {@code null}), reçoit
     *                   l'index de ligne dans le modèle
     * @param onModifier action de modification, reçoit l'index de ligne dans le
     *                   modèle
     * @param onSupprimer action de suppression, reçoit l'index de ligne dans le
     *                    modèle
     */
    public ActionBarPanel(JTable table, IntConsumer onAfficher, IntConsumer onModifier, IntConsumer onSupprimer) {
        super(new FlowLayout(FlowLayout.LEFT, 8, 4));

        // This overrides whatever mode the caller set on the table. Single selection makes
        // getSelectedRow name the one row every handler acts on.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        boolean avecAfficher = onAfficher != null;

        boutonAfficher.setEnabled(false);
        boutonModifier.setEnabled(false);
        boutonSupprimer.setEnabled(false);

        // The listener is attached even without a handler. executerSurSelection returns on a null
        // action, and the button is then never added to the panel.
        boutonAfficher.addActionListener(e -> executerSurSelection(table, onAfficher));
        boutonModifier.addActionListener(e -> executerSurSelection(table, onModifier));
        boutonSupprimer.addActionListener(e -> executerSurSelection(table, onSupprimer));

        table.getSelectionModel().addListSelectionListener(e -> {
            // Intermediate events during a drag are skipped, so the buttons change once per
            // settled selection.
            if (!e.getValueIsAdjusting()) {
                // -1 also covers a selection cleared by removing the selected row, which disables
                // all three buttons together.
                boolean uneLigneSelectionnee = table.getSelectedRow() != -1;
                boutonAfficher.setEnabled(uneLigneSelectionnee);
                boutonModifier.setEnabled(uneLigneSelectionnee);
                boutonSupprimer.setEnabled(uneLigneSelectionnee);
            }
        });

        if (avecAfficher) {
            add(boutonAfficher);
        }
        add(boutonModifier);
        add(boutonSupprimer);
    }

    /**
     * Construit le bandeau sans consultation.
     *
     * @param table tableau piloté par ce bandeau
     * @param onModifier action de modification, reçoit l'index de ligne dans le modèle
     * @param onSupprimer action de suppression, reçoit l'index de ligne dans le modèle
     */
    public ActionBarPanel(JTable table, IntConsumer onModifier, IntConsumer onSupprimer) {
        this(table, null, onModifier, onSupprimer);
    }

    /** Exécute l'action sur la ligne sélectionnée (index converti dans le modèle). */
    private void executerSurSelection(JTable table, IntConsumer action) {
        if (action == null) {
            return;
        }
        // This is a view index and depends on sorting and filtering.
        int ligne = table.getSelectedRow();
        if (ligne >= 0) {
            // Maps the view index through the table's sorter. In a sorted table, view row 0 may be
            // model row 5, and handlers index the model.
            action.accept(table.convertRowIndexToModel(ligne));
        }
    }

    /**
     * Remet les boutons dans leur état initial désactivé.
     */
    public void reinitialiser() {
        // The table selection is left as is; the next selection event enables the buttons again.
        boutonAfficher.setEnabled(false);
        boutonModifier.setEnabled(false);
        boutonSupprimer.setEnabled(false);
    }
}
