/*
 * Checks two reusable view helpers: the keyboard shortcuts bound by RaccourcisClavier and the
 * greying of write buttons tracked by EtatConnexionUI. The shortcut test builds a visible dialog
 * on the event thread and feeds synthetic key presses to the key-binding dispatch, so neither
 * focus nor a real keyboard is needed. The connection test works on buttons that are never shown.
 * EtatConnexionUI keeps its registrations between calls, so every test ends by clearing it.
 */
package com.telbeVo.views.reusables;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static com.telbeVo.views.PiloteEcran.surEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Raccourcis clavier des écrans et grisage des boutons d'écriture hors connexion. */
class RaccourcisEtConnexionTest {

    /**
     * Runs after each test so buttons registered here do not carry over into the next test.
     */
    @AfterEach
    void oublier() {
        EtatConnexionUI.oublierTout();
    }

    /**
     * Builds a KEY_PRESSED event and passes it to processKeyBindings, which resolves it through
     * the bindings of the source and its ancestors.
     */
    private static void presser(Component source, int touche, int modificateurs) {
        SwingUtilities.processKeyBindings(new KeyEvent(source, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                modificateurs, touche, KeyEvent.CHAR_UNDEFINED));
    }

    @Test
    void ctrlSNeCliqueQuUnBoutonActif_echapFermeLeDialogue() throws Exception {
        AtomicInteger enregistrements = new AtomicInteger();
        JTextField filtre = new JTextField(10);
        JButton enregistrer = new JButton("Enregistrer");
        JDialog dialogue = surEdt(() -> {
            JDialog boite = new JDialog((Frame) null, "Essai");
            JPanel panneau = new JPanel();
            panneau.add(filtre);
            panneau.add(enregistrer);
            boite.setContentPane(panneau);
            enregistrer.addActionListener(e -> enregistrements.incrementAndGet());
            // Escape is bound on the dialog and Ctrl+S on the panel; the keys are sent from the
            // text field inside the panel, so only ancestor-level bindings can catch them.
            RaccourcisClavier.fermerAvecEchap(boite);
            RaccourcisClavier.enregistrerAvecCtrlS(panneau, enregistrer);
            boite.pack();
            boite.setVisible(true);
            return boite;
        });
        // Ctrl+S with the button disabled must not click it; with the button enabled it clicks
        // once; Escape then closes the dialog, giving a total of 1.
        surEdt(() -> {
            enregistrer.setEnabled(false);
            presser(filtre, KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);
            enregistrer.setEnabled(true);
            presser(filtre, KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);
            presser(filtre, KeyEvent.VK_ESCAPE, 0);
            return null;
        });
        assertEquals(1, enregistrements.get());
        // isDisplayable is false only once the dialog is disposed, not merely hidden.
        assertFalse(surEdt(dialogue::isDisplayable));
    }

    @Test
    void horsConnexion_boutonsGrises_puisReglageMetierRendu() throws Exception {
        JButton actif = new JButton("Ajouter");
        JButton inactif = new JButton("Supprimer");
        inactif.setEnabled(false);
        EtatConnexionUI.enregistrerBoutonEcriture(actif);
        EtatConnexionUI.enregistrerBoutonEcriture(inactif);

        // Going offline twice must not record the already greyed state as the business state, or
        // the later switch back online would leave actif disabled.
        EtatConnexionUI.appliquerEtat(false);
        EtatConnexionUI.appliquerEtat(false);
        // A button registered while offline is greyed at once.
        JButton tardif = new JButton("Enregistrer");
        EtatConnexionUI.enregistrerBoutonEcriture(tardif);
        assertFalse(actif.isEnabled() || inactif.isEnabled() || tardif.isEnabled());
        // A business state set while offline is kept but not shown: inactif stays greyed until the
        // connection returns, and only then is it enabled.
        EtatConnexionUI.definirEtatMetier(inactif, true);
        assertFalse(inactif.isEnabled());

        EtatConnexionUI.appliquerEtat(true);
        assertTrue(actif.isEnabled() && inactif.isEnabled() && tardif.isEnabled());
        // A business state of false set while online survives an offline then online round trip.
        EtatConnexionUI.definirEtatMetier(actif, false);
        EtatConnexionUI.appliquerEtat(false);
        EtatConnexionUI.appliquerEtat(true);
        assertFalse(actif.isEnabled());
    }
}
