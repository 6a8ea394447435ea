/*
 * Exercises the restore flow of the backup screen, with its two confirmations, on a visible frame
 * and the test database. A Swing Timer answers each JOptionPane that appears: it takes the next
 * entry from a shared queue and records the message the pane showed. Meanwhile the test thread
 * queues answers, clicks restore without waiting and polls until the queue is drained and the
 * expected number of messages has been logged. A wrong confirmation word must cancel and leave
 * both rooms in place. The right word must bring back the archive made when only one room existed.
 */
package com.telbeVo.views.sauvegardeViews;

import com.telbeVo.BaseDeTest;
import com.telbeVo.controllers.SalleController;
import com.telbeVo.controllers.SauvegardeController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Salle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import static com.telbeVo.views.PiloteEcran.bouton;
import static com.telbeVo.views.PiloteEcran.composants;
import static com.telbeVo.views.PiloteEcran.surEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * La double confirmation de la restauration, qui vit dans l'écran, sous Xvfb et sur la base de test :
 * chaque boîte de dialogue reçoit la réponse suivante de la file, et son message est relevé.
 */
class SauvegardePaneTest {

    /**
     * Drained in order by repondre: a number is the option value given to the pane, and a String
     * is typed into the field and takes the next entry as its button. The queue is filled by the
     * test thread and read on the event thread, hence the concurrent type.
     */
    private final Queue<Object> reponses = new ConcurrentLinkedQueue<>();
    /**
     * Written on the event thread and read by the test thread, hence the copy-on-write list.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * Fires every 100 ms on the event thread and keeps firing while a modal dialog is open,
     * because the dialog's own event loop still dispatches timer events.
     */
    private final Timer automate = new Timer(100, e -> repondre());
    private JFrame fenetre;

    @AfterEach
    void fermer() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            automate.stop();
            fenetre.dispose();
        });
    }

    /** Un mot de confirmation erroné annule ; le bon mot restaure la sauvegarde choisie dans le tableau. */
    @Test
    void restaurerLaSauvegardeChoisieApresLesDeuxConfirmations() throws Exception {
        // The archive is taken after "Salle A" only, and "Salle B" is added afterwards, so a real
        // restore shows as the room count dropping from 2 to 1.
        BaseDeTest.preparerAvecAdministrateur();
        SalleController salles = new SalleController();
        salles.creerSalle(salle("Salle A"));
        Path archive = new SauvegardeController().sauvegarder();
        salles.creerSalle(salle("Salle B"));

        SauvegardePane ecran = surEdt(SauvegardePane::new);
        JTable table = composant(ecran, JTable.class);
        SwingUtilities.invokeAndWait(() -> {
            fenetre = new JFrame();
            fenetre.add(ecran);
            fenetre.setSize(1100, 600);
            fenetre.setVisible(true);
            automate.start();
        });
        // Waits until the table's first row names the archive just created; that row is then
        // selected for restore.
        attendre(() -> surEdt(() -> table.getRowCount() > 0
                && table.getValueAt(0, 0).equals(archive.getFileName().toString())));
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));

        // Queues four entries for three dialogs: YES to the first question, the wrong word
        // "restaurer" plus OK on the second, and OK on the cancellation notice, whose text must be
        // the third message.
        reponses.addAll(List.of(JOptionPane.YES_OPTION, "restaurer", JOptionPane.OK_OPTION, JOptionPane.OK_OPTION));
        cliquer(ecran, Messages.texte("sauvegarde.action.restaurerSelection"));
        attendre(() -> reponses.isEmpty() && messages.size() == 3);
        assertEquals(Messages.texte("sauvegarde.annulee.corps"), messages.get(2));
        // The cancelled restore must leave both rooms.
        assertEquals(2, salles.listerSalles().size());

        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        // Same sequence with the localized confirmation word, so the sixth message must be the
        // success notice.
        reponses.addAll(List.of(JOptionPane.YES_OPTION, Messages.texte("sauvegarde.motConfirmation"),
                JOptionPane.OK_OPTION, JOptionPane.OK_OPTION));
        cliquer(ecran, Messages.texte("sauvegarde.action.restaurerSelection"));
        attendre(() -> reponses.isEmpty() && messages.size() == 6);
        assertEquals(Messages.texte("sauvegarde.restauration.succes.corps"), messages.get(5));
        assertEquals(List.of("Salle A"), salles.listerSalles().stream().map(Salle::getNom).toList());
        // The expected row count comes from the controller rather than a fixed number, and the
        // wait ends once the table shows exactly that many rows.
        int archives = new SauvegardeController().listerSauvegardes().size();
        attendre(() -> surEdt(() -> table.getRowCount() == archives));
    }

    /** Répond à la boîte ouverte : un texte va dans son champ puis valide, un nombre est le bouton choisi. */
    private void repondre() {
        // Answers at most one showing dialog per tick and does nothing while the queue is empty,
        // so a dialog that opens before its answers are queued is handled on a later tick.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog boite && boite.isShowing() && !reponses.isEmpty()) {
                JOptionPane question = composant(boite, JOptionPane.class);
                messages.add(texte(question.getMessage()));
                Object reponse = reponses.poll();
                // A text answer goes into the first text field and uses the following entry as its
                // button, so it consumes two queue entries.
                if (reponse instanceof String saisie) {
                    composant(boite, JTextField.class).setText(saisie);
                    reponse = reponses.poll();
                }
                // For a dialog built by JOptionPane, setting the pane's value closes it and hands
                // that value back to the code that opened it.
                question.setValue(reponse);
                return;
            }
        }
    }

    /**
     * A component message is treated as a form whose first child is its label; any other message
     * is recorded as its string form.
     */
    private static String texte(Object message) {
        if (message instanceof Container formulaire) {
            return ((javax.swing.JLabel) formulaire.getComponent(0)).getText();
        }
        return String.valueOf(message);
    }

    /**
     * Posted with invokeLater because the click opens modal dialogs; the test thread must stay
     * free to poll while the timer answers them.
     */
    private static void cliquer(Container racine, String libelle) throws Exception {
        SwingUtilities.invokeLater(() -> bouton(racine, libelle).doClick());
    }

    /**
     * Takes the first match in the order composants returns; get(0) throws if there is no match.
     */
    private static <T extends Component> T composant(Container racine, Class<T> type) {
        return composants(racine, type).get(0);
    }

    /**
     * Runs the condition on the calling thread every 100 ms for up to 20 seconds, so callers wrap
     * component reads in surEdt.
     */
    private static void attendre(Callable<Boolean> condition) throws Exception {
        long fin = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < fin, "délai dépassé");
            Thread.sleep(100);
        }
    }

    /**
     * Builds an unsaved room with a capacity of 30; only the name is checked later.
     */
    private static Salle salle(String nom) {
        Salle salle = new Salle();
        salle.setNom(nom);
        salle.setCapacite(30);
        return salle;
    }
}
