/*
 * Drives the teacher pay screen end to end on the Swing event thread. It first seeds a teacher
 * paid hourly whose single absence carries a 2500 deduction, then opens the pane, selects the only
 * journal row and edits the absence's reason through the modal form. The click that opens the form
 * is posted with invokeLater, because a modal dialog blocks the task that shows it. The test
 * thread then finds the form, fills it and saves from an invokeAndWait task. It finally polls the
 * stored absence until the new reason appears and checks that the untouched deduction is still
 * 2500.
 */
package com.telbeVo.views.remunerationProfesseurViews;

import com.telbeVo.BaseDeTest;
import com.telbeVo.controllers.AbsenceProfesseurController;
import com.telbeVo.controllers.ProfesseurController;
import com.telbeVo.controllers.RemunerationProfesseurController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AbsenceProfesseur;
import com.telbeVo.models.Professeur;
import com.telbeVo.views.reusables.AppTheme;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Container;
import java.awt.Window;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static com.telbeVo.views.PiloteEcran.bouton;
import static com.telbeVo.views.PiloteEcran.composants;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * L'écran de paie sous Xvfb : une absence corrigée depuis le journal du mois, sans toucher à
 * la retenue préremplie, s'enregistre.
 */
class RemunerationProfesseurPaneTest {

    /**
     * Runs before each test so that the pane is built on a prepared database and after the theme
     * has been installed on the event thread.
     */
    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        SwingUtilities.invokeAndWait(AppTheme::install);
    }

    /** Attend qu'une valeur lue sur le fil graphique ne soit plus nulle. */
    private static <T> T attendre(Supplier<T> lecture) throws Exception {
        // Polls at most 100 times, 100 ms apart, so the wait is roughly ten seconds plus read time
        // before the AssertionError.
        for (int essai = 0; essai < 100; essai++) {
            AtomicReference<T> valeur = new AtomicReference<>();
            // Each read runs as an invokeAndWait task so component state is read on the event
            // thread; a null result means the condition is not met yet.
            SwingUtilities.invokeAndWait(() -> valeur.set(lecture.get()));
            if (valeur.get() != null) {
                return valeur.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Condition jamais atteinte.");
    }

    /**
     * Returns the first showing JDialog among all windows, or null; it does not tell dialogs
     * apart, so an error box counts the same as the edit form.
     */
    private static JDialog dialogueOuvert() {
        for (Window fenetre : Window.getWindows()) {
            if (fenetre instanceof JDialog dialogue && dialogue.isShowing()) {
                return dialogue;
            }
        }
        return null;
    }

    /**
     * Fires the button found by its label, so it must run on the event thread.
     */
    private static void cliquer(Container racine, String libelle) {
        bouton(racine, libelle).doClick();
    }

    @Test
    void absenceCorrigeeDepuisLeJournalAvecSaRetenuePreremplie() throws Exception {
        Professeur p = new Professeur();
        p.setNom("Diallo");
        p.setPrenom("Ibrahima");
        p.setDateEmbauche(LocalDate.of(2024, 9, 1));
        int idProf = new ProfesseurController().creerProfesseur(p).getId();
        new RemunerationProfesseurController().definirModeRemuneration(idProf, "HORAIRE", null);
        AbsenceProfesseurController absences = new AbsenceProfesseurController();
        AbsenceProfesseur absence = new AbsenceProfesseur();
        absence.setIdProfesseur(idProf);
        // Dated on the first of the current month so the absence falls in the month the journal
        // lists; the 2500 set below is the value the last assertion compares against.
        absence.setDate(LocalDate.now().withDayOfMonth(1));
        absence.setMotif("Maladie");
        absence.setMontantRetenue(2500);
        absences.enregistrerAbsence(absence);

        AtomicReference<RemunerationProfesseurPane> ecran = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> ecran.set(new RemunerationProfesseurPane()));
        // The table fills asynchronously; mapping the condition to true or null lets attendre wait
        // until it holds exactly one row.
        attendre(() -> ecran.get().getTable().getRowCount() == 1 ? true : null);
        SwingUtilities.invokeAndWait(() -> ecran.get().getTable().setRowSelectionInterval(0, 0));

        // « Modifier » ouvre le formulaire modal : il est rempli puis validé depuis ce fil.
        SwingUtilities.invokeLater(() -> cliquer(ecran.get(), Messages.texte("commun.action.modifier")));
        // Waits for the modal form opened by the click posted just above.
        JDialog formulaire = attendre(RemunerationProfesseurPaneTest::dialogueOuvert);
        SwingUtilities.invokeAndWait(() -> {
            List<JTextField> champs = composants(formulaire, JTextField.class);
            // Finds the reason field by its prefilled text rather than by position; orElseThrow
            // fails if the form did not prefill "Maladie". Editing and saving in one task keeps
            // both on the event thread.
            champs.stream().filter(c -> c.getText().equals("Maladie")).findFirst().orElseThrow()
                    .setText("Maladie (certificat)");
            cliquer(formulaire, Messages.texte("commun.action.enregistrer"));
        });

        // If any dialog is showing instead, its label texts are joined, it is disposed so it does
        // not stay open, and the test fails with that text; otherwise the poll ends once the
        // stored reason holds the new value.
        AbsenceProfesseur relue = attendre(() -> {
            JDialog erreur = dialogueOuvert();
            if (erreur != null) {
                String texte = composants(erreur, javax.swing.JLabel.class).stream()
                        .map(javax.swing.JLabel::getText).filter(t -> t != null).reduce("", String::concat);
                erreur.dispose();
                throw new AssertionError("Message affiché : " + texte);
            }
            AbsenceProfesseur lue = absences.getAbsenceById(absence.getId());
            return "Maladie (certificat)".equals(lue.getMotif()) ? lue : null;
        });
        // The deduction was never edited in the form, so saving must keep the stored 2500.
        assertEquals(2500, relue.getMontantRetenue());
    }
}
