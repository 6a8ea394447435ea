/*
 * Opens the grade dialog for one pupil of a prepared class that has no evaluation yet, and checks
 * that nothing pops up on its own. It then picks the new-evaluation entry to create one, enters a
 * grade and waits for that grade to be stored against the new evaluation.
 */
package com.telbeVo.views.noteViews;

import com.telbeVo.JeuScolaire;
import com.telbeVo.controllers.NoteController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Evaluation;
import com.telbeVo.models.Note;
import com.telbeVo.views.reusables.ComboItem;

import java.awt.Dialog;
import java.awt.Window;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.telbeVo.views.PiloteEcran.bouton;
import static com.telbeVo.views.PiloteEcran.composants;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Note saisie depuis la liste des élèves, l'écran lui-même sous Xvfb : la
 * « Nouvelle évaluation… » ne s'ouvre que quand on la choisit, puis la note est
 * enregistrée sur l'évaluation créée.
 */
class AjouterNoteDialogTest {

    private AjouterNoteDialog dialogue;

    /**
     * Disposes every window after each test so that a dialog left open cannot leak into the next
     * one.
     */
    @AfterEach
    void fermer() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window fenetre : Window.getWindows()) {
                fenetre.dispose();
            }
        });
    }

    @Test
    void nouvelleEvaluationSurDemandePuisNoteEnregistree() throws Exception {
        JeuScolaire jeu = JeuScolaire.creer();
        Eleve awa = jeu.elevesA.get(0);

        // Aucune évaluation pour la première matière : rien ne doit s'ouvrir de soi-même.
        SwingUtilities.invokeLater(() -> dialogue = new AjouterNoteDialog(null, awa, jeu.classeA, jeu.annee));
        // Built through invokeLater because a modal dialog opened by the constructor would
        // otherwise block. The wait ends when the constructor returns or when any dialog shows.
        attendre(() -> dialogue != null || dialogueOuvert(Dialog.class) != null);
        Dialog intrus = dialogueOuvert(Dialog.class);
        if (intrus != null) {
            SwingUtilities.invokeLater(intrus::dispose);
            fail("une boîte s'est ouverte sans être demandée : " + intrus.getClass().getSimpleName());
        }
        // The third combo box is the evaluation list. With no evaluation created, it holds only
        // the new-evaluation entry and nothing is selected.
        JComboBox<?> champEvaluation = composants(dialogue, JComboBox.class).get(2);
        assertEquals(-1, champEvaluation.getSelectedIndex());
        assertEquals(1, champEvaluation.getItemCount(), "seule l'entrée « Nouvelle évaluation… »");

        // Selecting that entry is what opens the creation dialog, which is modal, so the selection
        // is made through invokeLater.
        SwingUtilities.invokeLater(() -> champEvaluation.setSelectedIndex(0));
        attendre(() -> dialogueOuvert(NouvelleEvaluationDialog.class) != null);
        NouvelleEvaluationDialog creation = dialogueOuvert(NouvelleEvaluationDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            composants(creation, JTextField.class).get(0).setText("Interrogation 1");
            bouton(creation, Messages.texte("commun.action.creer")).doClick();
        });
        // The creation dialog must be disposed and the new evaluation selected. The combo item
        // wraps the Evaluation read below.
        attendre(() -> !creation.isDisplayable() && champEvaluation.getSelectedItem() != null);
        Evaluation creee = (Evaluation) ((ComboItem<?>) champEvaluation.getSelectedItem()).getValeur();
        assertEquals("Interrogation 1", creee.getTitre());

        SwingUtilities.invokeAndWait(() -> {
            // The grade is typed with a decimal comma and must be stored as 14.5.
            composants(dialogue, JTextField.class).get(0).setText("14,5");
            bouton(dialogue, Messages.texte("note.action.enregistrer")).doClick();
        });
        attendre(() -> !new NoteController().listerNotesParEvaluation(creee.getId()).isEmpty());
        List<Note> notes = new NoteController().listerNotesParEvaluation(creee.getId());
        assertEquals(awa.getId(), notes.get(0).getIdEleve());
        assertEquals(14.5, notes.get(0).getValeur());
        assertNull(dialogueOuvert(Dialog.class), "aucun message d'erreur");
    }

    /**
     * Polls from the test thread, not the Swing thread, up to 100 times 100 ms apart, then asserts
     * the condition one last time.
     */
    private static void attendre(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "délai dépassé");
    }

    /** La boîte visible du type donné, ou {@code null}. */
    private static <T extends Dialog> T dialogueOuvert(Class<T> type) {
        // Returns the first showing window of the type in Window.getWindows(), so with several
        // open, the order of that list decides.
        for (Window fenetre : Window.getWindows()) {
            if (type.isInstance(fenetre) && fenetre.isShowing()) {
                return type.cast(fenetre);
            }
        }
        return null;
    }

}
