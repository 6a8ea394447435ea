/*
 * Integration tests on the test database for account rules: free creation of the first
 * administrator, counting of failed logins and the five-minute lock, recovery codes, the account
 * language, and password change. Most lock tests use the local `auth`, whose clock is read from
 * `maintenant`, so moving that reference ages the lock without waiting. Other steps go through the
 * singleton AuthService.getInstance(), which holds the session. Every test starts from a base with
 * an administrator, and the helper methods read single values back with plain SQL.
 */
package com.telbeVo.services;

import com.telbeVo.BaseDeTest;
import com.telbeVo.controllers.UtilisateurController;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Langue;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.utils.DBConnexion;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Premier administrateur, connexion et verrouillage, reprise par code, profil : sur la base de test. */
class CompteUtilisateurTest {

    /**
     * Fake current time. JUnit creates a new instance for each test method, so each test starts
     * from a fresh `now`.
     */
    private final AtomicReference<LocalDateTime> maintenant = new AtomicReference<>(LocalDateTime.now());
    /**
     * Separate from AuthService.getInstance(). It gets the supplier maintenant::get, so every call
     * to set() changes the time this service sees.
     */
    private final AuthService auth = new AuthService(new UtilisateurService(), maintenant::get);

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
    }

    private static Utilisateur compte(String username, String role) {
        Utilisateur utilisateur = new Utilisateur();
        utilisateur.setUsername(username);
        utilisateur.setNomComplet("Compte " + username);
        utilisateur.setRoles(Set.of(role));
        return utilisateur;
    }

    /**
     * Opens its own connection and returns the first column of the first row as text, or null when
     * the query returns no row.
     */
    private static String ligne(String sql) throws Exception {
        try (Connection connexion = DBConnexion.getConnection();
             Statement instruction = connexion.createStatement();
             ResultSet resultat = instruction.executeQuery(sql)) {
            return resultat.next() ? resultat.getString(1) : null;
        }
    }

    private static int echecs(String username) throws Exception {
        // If the username has no row, ligne returns null and parseInt throws
        // NumberFormatException.
        return Integer.parseInt(ligne("SELECT nb_echecs_connexion FROM utilisateur WHERE username = '" + username + "'"));
    }

    @Test
    void premierAdministrateur_creeSansSession_puisLaCreationLibreSeFerme() throws Exception {
        // Replaces the prepared base with one that has no active administrator, which the next
        // assertion checks. logout clears any session left on the singleton.
        BaseDeTest.preparer();
        AuthService.getInstance().logout();
        UtilisateurController controleur = new UtilisateurController();
        assertTrue(controleur.aucunAdministrateurActif());

        // No session is open. Creation is accepted only because no active administrator exists
        // yet.
        controleur.creerUtilisateur(compte("directrice", "ADMIN"), "Ecole2026!");
        assertTrue(AuthService.getInstance().login("directrice", "Ecole2026!").reussie());
        // The code is returned in clear text, while the account row keeps only a hash. Validation
        // is done on the canonical form of the code.
        String code = AuthService.getInstance().genererCodeDeRecuperation();
        assertNotNull(ligne("SELECT hash_code_recuperation FROM utilisateur WHERE username = 'directrice'"));
        assertTrue(UtilisateurService.codeDeRecuperationValide(
                controleur.getUtilisateurByUsername("directrice"), CodeDeRecuperation.canonique(code)));

        // Un administrateur actif existe : sans session, plus personne ne crée de compte.
        AuthService.getInstance().logout();
        assertFalse(controleur.aucunAdministrateurActif());
        // Now that an administrator exists, creating an account without a session throws, and the
        // next line checks that no row was written.
        assertThrows(ServiceException.class, () -> controleur.creerUtilisateur(compte("intrus", "ADMIN"), "Intrus2026"));
        assertEquals("0", ligne("SELECT COUNT(*) FROM utilisateur WHERE username = 'intrus'"));
    }

    @Test
    void connexion_echecsComptesVerrouCinqMinutesPuisRemiseAZero() throws Exception {
        // The wrong password counts against the administrator. The unknown username counts against
        // no row, which is why the count is 1 after two failures.
        assertFalse(auth.login(BaseDeTest.ADMIN, "faux").reussie());
        assertFalse(auth.login("inconnu", "faux").reussie());
        assertEquals(1, echecs(BaseDeTest.ADMIN));
        // Starts at 2 because the first failure is already counted. The assertion below expects
        // MAX_ECHECS_CONSECUTIFS to be 5.
        for (int essai = 2; essai <= AuthService.MAX_ECHECS_CONSECUTIFS; essai++) {
            auth.login(BaseDeTest.ADMIN, "faux" + essai);
        }
        assertEquals(5, echecs(BaseDeTest.ADMIN));

        // Verrouillé : même le bon mot de passe est refusé, sans nouvel échec compté.
        AuthService.ResultatConnexion refus = auth.login(BaseDeTest.ADMIN, BaseDeTest.MOT_DE_PASSE);
        assertFalse(refus.reussie());
        // The second argument falls from 5 to 1 once the clock has moved 4 minutes, so it follows
        // the minutes left on the lock.
        assertEquals(Messages.texte("service.auth.compteVerrouille", 5, 5), refus.message());
        maintenant.set(maintenant.get().plusMinutes(4));
        assertEquals(Messages.texte("service.auth.compteVerrouille", 5, 1),
                auth.login(BaseDeTest.ADMIN, BaseDeTest.MOT_DE_PASSE).message());
        // Attempts made while the lock holds do not raise the count.
        assertEquals(5, echecs(BaseDeTest.ADMIN));

        // Verrou échu : un nouvel échec repart de un, le bon mot de passe remet à zéro.
        maintenant.set(maintenant.get().plusMinutes(1));
        // After 4 + 1 = 5 minutes the lock has ended. A wrong password gets the ordinary
        // invalid-credentials message, and the count restarts at 1, not 6.
        assertEquals(AuthService.messageIdentifiantsInvalides(), auth.login(BaseDeTest.ADMIN, "faux").message());
        assertEquals(1, echecs(BaseDeTest.ADMIN));
        assertTrue(auth.login(BaseDeTest.ADMIN, BaseDeTest.MOT_DE_PASSE).reussie());
        assertEquals(0, echecs(BaseDeTest.ADMIN));
        // Locking leaves an audit row with this action. ligne returns only the first match.
        assertEquals("COMPTE_VERROUILLE", ligne("SELECT action FROM journal_audit WHERE action = 'COMPTE_VERROUILLE'"));
    }

    @Test
    void connexion_appliqueLaLangueDuCompte() throws Exception {
        // assumeTrue skips the test, rather than failing it, when the English table is not on the
        // classpath.
        assumeTrue(Messages.class.getResource("/langues/messages_en.properties") != null, "table anglaise absente");
        Utilisateur admin = new UtilisateurController().getUtilisateurByUsername(BaseDeTest.ADMIN);
        // Stores the preference on the account. The following login must switch Messages to it.
        new UtilisateurService().changerLangue(admin.getId(), Langue.ANGLAIS);
        try {
            assertTrue(auth.login(BaseDeTest.ADMIN, BaseDeTest.MOT_DE_PASSE).reussie());
            assertEquals(Langue.ANGLAIS, Messages.langueActuelle());
        } finally {
            // The Messages language is global. Restoring French keeps later comparisons with
            // Messages.texte in French, whatever this test did.
            Messages.appliquerSansEnregistrer(Langue.FRANCAIS);
        }
    }

    @Test
    void reprise_codeMalRecopieOuMotDePasseCourtNeComptentPas_codeUtiliseEstRemplace() throws Exception {
        // The code is generated through the singleton's session. The recovery attempts below go
        // through `auth`, which reads the same database.
        AuthService.getInstance().login(BaseDeTest.ADMIN, BaseDeTest.MOT_DE_PASSE);
        String code = AuthService.getInstance().genererCodeDeRecuperation();

        // A malformed code and a password that is too short each get their own message. The
        // assertion that follows shows that neither counts as a failure.
        assertEquals(Messages.texte("service.codeRecuperation.malRecopie"),
                auth.reprendreAvecCodeDeRecuperation(BaseDeTest.ADMIN, "ABCD-1234", "Nouveau2027").message());
        assertEquals(Messages.texte("service.utilisateur.nouveauMotDePasseTropCourt"),
                auth.reprendreAvecCodeDeRecuperation(BaseDeTest.ADMIN, code, "court").message());
        assertEquals(0, echecs(BaseDeTest.ADMIN));
        // A well-formed but wrong code drawn at random does count as a failure.
        String autreCode = CodeDeRecuperation.tirer(new java.security.SecureRandom());
        assertFalse(auth.reprendreAvecCodeDeRecuperation(BaseDeTest.ADMIN, autreCode, "Nouveau2027").reussie());
        assertEquals(1, echecs(BaseDeTest.ADMIN));

        // Saisie en minuscules, sans tirets : le code est lu sous sa forme canonique.
        AuthService.ResultatReprise reprise = auth.reprendreAvecCodeDeRecuperation(
                BaseDeTest.ADMIN, code.toLowerCase().replace("-", " "), "Nouveau2027");
        assertTrue(reprise.reussie());
        // A successful recovery issues a new code, which differs from the one just used.
        assertNotEquals(code, reprise.nouveauCode());
        assertEquals(0, echecs(BaseDeTest.ADMIN));
        // The old password no longer works. The used code is refused afterwards, and only the new
        // code opens the next recovery.
        assertFalse(auth.login(BaseDeTest.ADMIN, BaseDeTest.MOT_DE_PASSE).reussie());
        assertTrue(auth.login(BaseDeTest.ADMIN, "Nouveau2027").reussie());
        assertFalse(auth.reprendreAvecCodeDeRecuperation(BaseDeTest.ADMIN, code, "Encore2028").reussie());
        assertTrue(auth.reprendreAvecCodeDeRecuperation(BaseDeTest.ADMIN, reprise.nouveauCode(), "Encore2028").reussie());
    }

    @Test
    void profil_changementDeMotDePasseDeconnexionPuisReconnexion() throws Exception {
        UtilisateurController controleur = new UtilisateurController();
        // Reads the id from the singleton's connected user, which the preparation must have set.
        int id = AuthService.getInstance().getUtilisateurConnecte().getId();

        ServiceException ancienFaux = assertThrows(ServiceException.class,
                () -> controleur.changerMotDePasse(id, "mauvais1", "Lycee2027!"));
        assertEquals(Messages.texte("service.utilisateur.ancienMotDePasseIncorrect"), ancienFaux.getMessage());
        // A new password that is too short is refused even when the old password is correct.
        assertThrows(ServiceException.class, () -> controleur.changerMotDePasse(id, BaseDeTest.MOT_DE_PASSE, "court"));
        controleur.changerMotDePasse(id, BaseDeTest.MOT_DE_PASSE, "Lycee2027!");

        AuthService.getInstance().logout();
        assertFalse(AuthService.getInstance().estConnecte());
        // Ordering by descending id gives the most recent audit row, which logout must have
        // written.
        assertEquals("DECONNEXION", ligne("SELECT action FROM journal_audit ORDER BY id DESC LIMIT 1"));
        assertFalse(AuthService.getInstance().login(BaseDeTest.ADMIN, BaseDeTest.MOT_DE_PASSE).reussie());
        assertTrue(AuthService.getInstance().login(BaseDeTest.ADMIN, "Lycee2027!").reussie());
        assertEquals(BaseDeTest.ADMIN, AuthService.getInstance().getUtilisateurConnecte().getUsername());
    }
}
