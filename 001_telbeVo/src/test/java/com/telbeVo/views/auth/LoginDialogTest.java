/*
 * Walks through the first-run welcome form on screen. Mismatched passwords are rejected in a
 * label, then a matching pair creates the account and a recovery code is shown in a second dialog.
 * Once that dialog closes, the session belongs to the new admin and the code shown can reset the
 * password.
 */
package com.telbeVo.views.auth;

import com.telbeVo.BaseDeTest;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Licence;
import com.telbeVo.models.ModuleFonctionnel;
import com.telbeVo.services.AuthService;
import com.telbeVo.services.licence.ContexteLicence;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static com.telbeVo.views.PiloteEcran.attendre;
import static com.telbeVo.views.PiloteEcran.bouton;
import static com.telbeVo.views.PiloteEcran.cliquer;
import static com.telbeVo.views.PiloteEcran.composants;
import static com.telbeVo.views.PiloteEcran.surEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Premier démarrage à l'écran : le formulaire de bienvenue crée l'administrateur, ouvre sa session et remet son code. */
class LoginDialogTest {

    @Test
    void bienvenue_creeLAdministrateurConnecteEtRemetUnCodeValable() throws Exception {
        BaseDeTest.preparer();
        // A licence context is set before the dialog opens, and the logout that follows leaves no
        // session from an earlier test connected.
        ContexteLicence.definir(new Licence(3, "TEST", "École test", "2025-01-01", 99, "PREMIUM",
                ModuleFonctionnel.tous(), null, null));
        AuthService.getInstance().logout();
        CompletableFuture<Boolean> connecte = new CompletableFuture<>();
        // The dialog call blocks until it is closed, so it runs later on the Swing thread and its
        // boolean result comes back through this future.
        SwingUtilities.invokeLater(() -> connecte.complete(LoginDialog.afficherEtConnecter(null)));
        LoginDialog dialogue = attendre(LoginDialog.class);
        List<JTextField> champs = composants(dialogue, JTextField.class);
        AbstractButton creer = bouton(dialogue, Messages.texte("connexion.action.creerCompteAdmin"));

        // Fields are filled in tree order: full name, username, password, confirmation. The two
        // passwords differ in their last character, so creation stops with a message instead of
        // opening a dialog.
        surEdt(() -> {
            champs.get(0).setText("Awa Diallo");
            champs.get(1).setText("adiallo");
            champs.get(2).setText("Ecole2026!");
            champs.get(3).setText("Ecole2026?");
            creer.doClick();
            return null;
        });
        String difference = Messages.texte("connexion.statut.motsDePasseDifferents");
        assertTrue(surEdt(() -> composants(dialogue, JLabel.class).stream()
                .anyMatch(l -> l.getText() != null && l.getText().contains(difference))));

        surEdt(() -> {
            champs.get(2).setText("Ecole2026!");
            champs.get(3).setText("Ecole2026!");
            return null;
        });
        // Clicked through invokeLater because this click opens the modal recovery-code dialog,
        // which would block a synchronous call on the Swing thread.
        cliquer(creer);
        CodeDeRecuperationDialog remise = attendre(CodeDeRecuperationDialog.class);
        String document = surEdt(() -> composants(remise, JTextArea.class).get(0).getText());
        // A code is five groups of four uppercase letters or digits joined by hyphens. The matcher
        // is kept so that group() can be reused in the last assertion.
        Matcher code = Pattern.compile("[0-9A-Z]{4}(-[0-9A-Z]{4}){4}").matcher(document);
        assertTrue(code.find(), document);
        cliquer(bouton(remise, Messages.texte("codeRecuperation.action.range")));

        assertTrue(connecte.get(20, TimeUnit.SECONDS));
        assertEquals("adiallo", AuthService.getInstance().getUtilisateurConnecte().getUsername());
        assertTrue(AuthService.getInstance().aLeRole("ADMIN"));
        assertTrue(AuthService.getInstance().reprendreAvecCodeDeRecuperation("adiallo", code.group(), "Nouveau2027").reussie());
    }
}
