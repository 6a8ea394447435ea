/*
 * Drives three Finance screens end to end: each test opens a screen in a real JFrame, queues one
 * answer per modal dialog it expects, then triggers the action that opens those dialogs. A Swing
 * Timer scans the windows every 100 ms and hands each newly seen modal dialog to the next queued
 * answer, in queue order. Once the queue is empty, any further modal dialog has its JOptionPane
 * messages recorded and is disposed. Each test then polls the database or the table until the
 * expected state appears within 15 seconds, and ends by checking that no unexpected dialog was
 * recorded.
 */
package com.telbeVo.views;

import com.telbeVo.BaseDeTest;
import com.telbeVo.EcoleDeTest;
import com.telbeVo.controllers.CategorieDepenseController;
import com.telbeVo.controllers.DepenseController;
import com.telbeVo.controllers.PaiementController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.CategorieDepense;
import com.telbeVo.models.Depense;
import com.telbeVo.models.Inscription;
import com.telbeVo.utils.CheminDocumentsProfil;
import com.telbeVo.views.depenseViews.CategorieDepensePane;
import com.telbeVo.views.depenseViews.DepensePane;
import com.telbeVo.views.paiementViews.HistoriquePaiementPane;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import static com.telbeVo.views.PiloteEcran.bouton;
import static com.telbeVo.views.PiloteEcran.composants;
import static com.telbeVo.views.PiloteEcran.surEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Les écrans Finance dont la saisie vit dans la vue, sous Xvfb : justificatif d'une dépense,
 * correction et effacement d'un paiement, budget redéfini. Les dialogues modaux sont remplis
 * comme l'utilisateur le ferait ; tout dialogue en trop (message d'erreur) est relevé.
 */
class EcransFinanceTest {

    /**
     * Consumed first in, first out, one per new modal dialog, so the order of add calls must match
     * the order in which the dialogs open; a copy-on-write list because the test thread adds while
     * the timer callback removes.
     */
    private final List<Consumer<Window>> reponses = new CopyOnWriteArrayList<>();
    /**
     * Messages of dialogs that opened after every answer was used; each test expects it empty, and
     * a timeout in attendre prints it.
     */
    private final List<String> dialoguesEnTrop = new CopyOnWriteArrayList<>();
    /**
     * A dialog stays in Window.getWindows() on every tick while it shows; remembering it here
     * keeps it from taking a second answer.
     */
    private final Set<Window> dialoguesVus = new HashSet<>();
    private Timer automate;
    private JFrame fenetre;
    private AnneeScolaire annee;

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        annee = EcoleDeTest.annee(2025, true);
        // Started before the test body so that a dialog opened at any later point is caught; the
        // Swing Timer fires on the event thread.
        automate = new Timer(100, e -> repondreAuDialogueOuvert());
        automate.start();
    }

    @AfterEach
    void fermer() throws Exception {
        // Waited for on the event thread so that the timer is stopped and the window disposed
        // before the next test prepares its data.
        SwingUtilities.invokeAndWait(() -> {
            automate.stop();
            if (fenetre != null) {
                fenetre.dispose();
            }
        });
    }

    @Test
    void depense_justificatifCopiePuisCorrectionSansRessaisirLeMontant() throws Exception {
        CategorieDepense fournitures = new CategorieDepense();
        fournitures.setNom("Fournitures");
        new CategorieDepenseController().creerCategorie(fournitures);
        // Known content lets the test compare the copied justificatif as text afterwards.
        Path facture = Files.writeString(Files.createTempFile("facture", ".txt"), "Facture n° 42");
        DepensePane ecran = ouvrir(DepensePane::new);

        // The expense form is the first dialog: field 0 takes the label and field 1 the amount,
        // then the attach button opens a file chooser, which is the second dialog and takes the
        // next answer.
        reponses.add(formulaire -> {
            List<JTextField> champs = composants(formulaire, JTextField.class);
            champs.get(0).setText("Cahiers et stylos");
            champs.get(1).setText("15000");
            cliquer(formulaire, Messages.texte("depense.action.joindre"));
        });
        // The save click is posted with invokeLater so it runs after the chooser has closed, and
        // it is looked up across all showing windows because this answer only holds the chooser,
        // not the form that owns the button.
        reponses.add(selecteur -> {
            JFileChooser choix = composants(selecteur, JFileChooser.class).get(0);
            choix.setSelectedFile(facture.toFile());
            choix.approveSelection();
            SwingUtilities.invokeLater(() -> cliquerPartout(Messages.texte("depense.action.enregistrerDepense")));
        });
        // Posted rather than called so that the test thread is not held by the modal form this
        // click opens.
        SwingUtilities.invokeLater(() -> ecran.getActionPrincipale().doClick());

        // Both conditions are needed: the row can appear before the justificatif path has been
        // written.
        attendre(() -> surEdt(() -> ecran.getTable().getRowCount()) == 1
                && depenses().get(0).getCheminJustificatif() != null);
        Depense enregistree = depenses().get(0);
        // Expected copy: the justificatifs folder, named after the expense reference and keeping
        // the .txt extension of the source file.
        Path copie = CheminDocumentsProfil.getDossierJustificatifs().resolve(enregistree.getReference() + ".txt");
        assertEquals(copie.toString(), enregistree.getCheminJustificatif());
        assertEquals("Facture n° 42", Files.readString(copie));

        // Correction du seul libellé : le montant prérempli est relu tel quel.
        reponses.add(formulaire -> {
            composants(formulaire, JTextField.class).get(0).setText("Cahiers");
            cliquer(formulaire, Messages.texte("commun.action.enregistrer"));
        });
        // Opens the form prefilled from the selected row, which becomes the next dialog answered.
        selectionnerPuisCliquer(ecran, ecran.getBoutonModifier());
        attendre(() -> "Cahiers".equals(depenses().get(0).getLibelle()));
        assertEquals(15_000, depenses().get(0).getMontant());
        assertEquals(List.of(), dialoguesEnTrop);
    }

    @Test
    void historique_correctionDuModePuisEffacementAvecMotDePasse() throws Exception {
        // A monthly class at 10_000 per month, so the payment below covers exactly two months for
        // 20_000.
        Inscription awa = EcoleDeTest.inscrire("Diallo", "Awa", EcoleDeTest.classeMensuelle(annee, "6e A", 10_000));
        PaiementController paiements = new PaiementController();
        // Months 10 and 11 are paid; the wait below expects two history rows for them.
        paiements.enregistrerPaiementMensualites(awa.getIdEleve(), awa.getId(), annee.getId(), 10_000,
                List.of(10, 11), 20_000, LocalDate.now(), "Espèces");
        HistoriquePaiementPane ecran = ouvrir(HistoriquePaiementPane::new);
        attendre(() -> surEdt(() -> ecran.getTable().getRowCount()) == 2);

        reponses.add(formulaire -> {
            // The payment mode is taken to be the third combo box of the form, so this index
            // follows the form's component order.
            composants(formulaire, JComboBox.class).get(2).setSelectedItem("Wave");
            cliquer(formulaire, Messages.texte("commun.action.enregistrer"));
        });
        selectionnerPuisCliquer(ecran, ecran.getBoutonModifier());
        attendre(() -> paiements.listerPaiements().stream().anyMatch(p -> "Wave".equals(p.getModePaiement())));

        reponses.add(confirmation -> {
            // Deletion is confirmed by typing the administrator's password set up by BaseDeTest.
            composants(confirmation, JPasswordField.class).get(0).setText(BaseDeTest.MOT_DE_PASSE);
            cliquer(confirmation, Messages.texte("paiement.effacement.valider"));
        });
        selectionnerPuisCliquer(ecran, ecran.getBoutonSupprimer());
        // Database and table are both checked because the table refresh can come after the
        // deletion.
        attendre(() -> paiements.listerPaiements().isEmpty() && surEdt(() -> ecran.getTable().getRowCount()) == 0);
        assertEquals(List.of(), dialoguesEnTrop);
    }

    @Test
    void budget_redefiniSansRessaisirLeMontant() throws Exception {
        CategorieDepenseController categories = new CategorieDepenseController();
        CategorieDepense fournitures = new CategorieDepense();
        fournitures.setNom("Fournitures");
        int id = categories.creerCategorie(fournitures).getId();
        // The budget is set before the screen opens so that the form shows it prefilled.
        categories.definirBudget(id, annee.getId(), 500_000);
        CategorieDepensePane ecran = ouvrir(CategorieDepensePane::new);
        attendre(() -> surEdt(() -> ecran.getTable().getRowCount()) == 1);

        reponses.add(formulaire -> {
            JTextField montant = composants(formulaire, JTextField.class).get(0);
            // Rewrites the prefilled text whatever grouping separator it uses: "500 000" becomes
            // "450 000", which must be read back as 450_000; this requires the displayed amount to
            // contain "500".
            montant.setText(montant.getText().replace("500", "450"));
            cliquer(formulaire, Messages.texte("commun.action.enregistrer"));
        });
        // With null the button is found by the define-budget label, as selectionnerPuisCliquer
        // does.
        selectionnerPuisCliquer(ecran, null);
        attendre(() -> categories.getBudgetPrevu(id, annee.getId()) == 450_000);
        assertEquals(List.of(), dialoguesEnTrop);
    }

    // ── Conduite des écrans ──────────────────────────────────────────────────

    private <E extends EcranEntiteTelbeVo> E ouvrir(Callable<E> fabrique) throws Exception {
        // Screen and frame are built on the event thread; the frame is kept in a field so that
        // @AfterEach can dispose it.
        return surEdt(() -> {
            E ecran = fabrique.call();
            fenetre = new JFrame("Finance");
            fenetre.setContentPane(ecran);
            fenetre.setSize(1200, 700);
            fenetre.setVisible(true);
            return ecran;
        });
    }

    /** Sélectionne la première ligne puis clique le bouton (ou celui du budget si {@code null}). */
    private void selectionnerPuisCliquer(EcranEntiteTelbeVo ecran, AbstractButton bouton) throws Exception {
        surEdt(() -> {
            // Done synchronously on the event thread; the table must already hold a row, or
            // setRowSelectionInterval throws IllegalArgumentException.
            ecran.getTable().setRowSelectionInterval(0, 0);
            return null;
        });
        // Posted because the click opens a modal dialog that would otherwise block this thread.
        SwingUtilities.invokeLater(() -> {
            if (bouton != null) {
                bouton.doClick();
            } else {
                cliquer(ecran, Messages.texte("categorie.action.definirBudget"));
            }
        });
    }

    /** Répond au prochain dialogue modal ouvert ; au-delà des réponses prévues, le relève et le ferme. */
    private void repondreAuDialogueOuvert() {
        for (Window window : Window.getWindows()) {
            // The add on the set is false for a dialog already handled, so each dialog is answered
            // or dismissed once only.
            if (window instanceof Dialog dialogue && dialogue.isModal() && dialogue.isShowing()
                    && dialoguesVus.add(dialogue)) {
                if (!reponses.isEmpty()) {
                    Consumer<Window> reponse = reponses.remove(0);
                    // Posted so that the timer callback returns before the answer clicks buttons
                    // that can open further dialogs.
                    SwingUtilities.invokeLater(() -> reponse.accept(dialogue));
                } else {
                    // A dialog holding no JOptionPane is disposed without anything being recorded.
                    composants(dialogue, JOptionPane.class).forEach(o -> dialoguesEnTrop.add(String.valueOf(o.getMessage())));
                    dialogue.dispose();
                }
            }
        }
    }

    private static void cliquer(Container conteneur, String libelle) {
        bouton(conteneur, libelle).doClick();
    }

    /**
     * Clicks in the first showing window that has a button with exactly this text; does nothing if
     * no window has one.
     */
    private static void cliquerPartout(String libelle) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && composants(window, AbstractButton.class).stream()
                    .anyMatch(b -> libelle.equals(b.getText()))) {
                cliquer(window, libelle);
                return;
            }
        }
    }

    private List<Depense> depenses() {
        // Read through the controller, so the check rests on stored data rather than on what the
        // screen shows.
        return new DepenseController().listerParAnnee(annee.getId());
    }

    private interface Condition {
        boolean vraie() throws Exception;
    }

    private void attendre(Condition condition) throws Exception {
        // Polls every 100 ms for up to 15 s; the failure message carries the unexpected dialogs,
        // which often show why the state was never reached.
        long limite = System.currentTimeMillis() + 15_000;
        while (!condition.vraie()) {
            assertTrue(System.currentTimeMillis() < limite, "Délai dépassé ; dialogues en trop : " + dialoguesEnTrop);
            Thread.sleep(100);
        }
    }
}
