/*
 * Checks that the manual database setup dialog saves only after a connection test has succeeded
 * since the last edit, and that an unreadable saved password sends the form back to its defaults.
 * Each test opens the dialog through a future that completes with its result, then drives fields
 * and buttons on the Swing thread and answers the message boxes it raises.
 */
package com.telbeVo.views.config;

import com.telbeVo.langues.Messages;
import com.telbeVo.utils.ConfigManager;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static com.telbeVo.views.PiloteEcran.attendre;
import static com.telbeVo.views.PiloteEcran.bouton;
import static com.telbeVo.views.PiloteEcran.cliquer;
import static com.telbeVo.views.PiloteEcran.composants;
import static com.telbeVo.views.PiloteEcran.repondre;
import static com.telbeVo.views.PiloteEcran.surEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Configuration manuelle du poste, à l'écran : l'enregistrement exige un test réussi sur les mêmes valeurs. */
class ConfigurationInitialeDialogTest {

    /**
     * The database name comes from an empty property set, so it is whatever ConfigManager yields
     * when nothing is configured.
     */
    private static final String BASE = ConfigManager.getNomBase(new Properties());

    private static CompletableFuture<Boolean> ouvrir() {
        CompletableFuture<Boolean> configuree = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> configuree.complete(ConfigurationInitialeDialog.afficherEtConfigurer(null)));
        return configuree;
    }

    /**
     * Sets only the first valeurs.length fields in tree order. Later fields keep their previous
     * text, which the steps below rely on.
     */
    private static void saisir(List<JTextField> champs, String... valeurs) throws Exception {
        surEdt(() -> {
            for (int i = 0; i < valeurs.length; i++) {
                champs.get(i).setText(valeurs[i]);
            }
            return null;
        });
    }

    /** Lance le test de connexion et attend sa fin. */
    private static void tester(AbstractButton tester) throws Exception {
        surEdt(() -> {
            tester.doClick();
            return null;
        });
        // Polls every 50 ms until the button is enabled again, which this helper takes as the end
        // of the connection test.
        while (!surEdt(tester::isEnabled)) {
            Thread.sleep(50);
        }
    }

    @Test
    void enregistrementRefuseTantQuUnTestNAPasReussiAvecLesMemesValeurs() throws Exception {
        Files.deleteIfExists(ConfigManager.getCheminFichierConfig());
        CompletableFuture<Boolean> configuree = ouvrir();
        ConfigurationInitialeDialog dialogue = attendre(ConfigurationInitialeDialog.class);
        List<JTextField> champs = composants(dialogue, JTextField.class);
        AbstractButton enregistrer = bouton(dialogue, Messages.texte("config.action.enregistrerEtDemarrer"));
        AbstractButton tester = bouton(dialogue, Messages.texte("config.action.tester"));
        String testRequis = Messages.texte("config.erreur.testRequis", Messages.texte("config.action.tester"));

        // With an empty database name, saving is refused for missing fields before any test runs.
        // The user and password set here stay in place for the next step.
        saisir(champs, "127.0.0.1", "3306", "", "gestion", "mauvais");
        cliquer(enregistrer);
        assertEquals(Messages.texte("config.erreur.champsManquants"), repondre(JOptionPane.OK_OPTION));
        // Only the first three fields change, so the test runs with the wrong password left from
        // the step above, and saving is still refused.
        saisir(champs, "127.0.0.1", "3306", BASE);
        tester(tester);
        cliquer(enregistrer);
        assertEquals(testRequis, repondre(JOptionPane.OK_OPTION));

        saisir(champs, "127.0.0.1", "3306", BASE, "gestion", "gestion");
        tester(tester);
        // Changing the port and putting it back leaves the same values as the successful test.
        // Saving is still refused and no file is written, so any edit after a test calls for a new
        // one.
        saisir(champs, "127.0.0.1", "3307");
        saisir(champs, "127.0.0.1", "3306");
        cliquer(enregistrer);
        assertEquals(testRequis, repondre(JOptionPane.OK_OPTION));
        assertFalse(Files.exists(ConfigManager.getCheminFichierConfig()));

        tester(tester);
        cliquer(enregistrer);
        assertTrue(configuree.get(20, TimeUnit.SECONDS));
        Properties ecrite = ConfigManager.charger();
        assertEquals(List.of("127.0.0.1", "3306", "gestion", "gestion"), List.of(ConfigManager.getHote(ecrite),
                ConfigManager.getPort(ecrite), ConfigManager.getUtilisateur(ecrite), ConfigManager.getMotDePasse(ecrite)));
        // The stored password carries this prefix instead of plain text, and a key file is created
        // next to the config file.
        assertTrue(ecrite.getProperty("db.password").startsWith("ENC:v1:"));
        assertTrue(Files.exists(ConfigManager.getCheminFichierConfig().resolveSibling("config.key")));
    }

    @Test
    void reconfigurationApresErreur_motDePasseIndechiffrable_repartDesValeursParDefaut() throws Exception {
        // Writes a valid configuration first so that the key file exists and its bytes can be kept
        // for the finally block.
        ConfigManager.sauvegarder("127.0.0.1", "3306", BASE, "gestion", "gestion");
        Path cle = ConfigManager.getCheminFichierConfig().resolveSibling("config.key");
        byte[] bonneCle = Files.readAllBytes(cle);
        try {
            // Replacing the key file content leaves the saved password unreadable. The dialog must
            // then show the default host and user, not the saved ones.
            Files.write(cle, new byte[32]);
            CompletableFuture<Boolean> configuree = ouvrir();
            ConfigurationInitialeDialog dialogue = attendre(ConfigurationInitialeDialog.class);
            List<JTextField> champs = composants(dialogue, JTextField.class);
            // Field 0 is the host and field 3 the user, the same order saisir uses above.
            assertEquals(List.of("localhost", "root"), surEdt(() -> List.of(champs.get(0).getText(), champs.get(3).getText())));

            cliquer(bouton(dialogue, Messages.texte("commun.action.quitter")));
            // Quitting asks for confirmation. Answering yes closes the dialog, and the future
            // resolves false.
            assertEquals(Messages.texte("config.question.quitter"), repondre(JOptionPane.YES_OPTION));
            assertFalse(configuree.get(20, TimeUnit.SECONDS));
        } finally {
            // Puts the real key back so that later tests can still read the saved configuration.
            Files.write(cle, bonneCle);
        }
    }
}
