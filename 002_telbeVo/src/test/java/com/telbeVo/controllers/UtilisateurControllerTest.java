/*
 * Tests user accounts through UtilisateurController against a test database that holds one
 * administrator. Logins go through the shared AuthService instance, and a successful login changes
 * the session that later calls run under. After logging in as another user, the tests log back in
 * as the administrator before managing accounts again. The tests cover the account life cycle,
 * input refusals, and refusal of account management from a non-administrator session.
 */
package com.telbeVo.controllers;

import com.telbeVo.BaseDeTest;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.services.AuthService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Comptes des utilisateurs, du contrôleur à la base de test, connexion comprise. */
class UtilisateurControllerTest {

    private final UtilisateurController controleur = new UtilisateurController();
    /**
     * Singleton shared by every test, so the logged-in user carries over between calls.
     */
    private final AuthService session = AuthService.getInstance();

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
    }

    private Utilisateur creer(String username, String motDePasse, String... roles) {
        Utilisateur u = new Utilisateur();
        u.setUsername(username);
        u.setNomComplet(username + " Test");
        // Roles are kept in the order given. The controller is expected to reorder them itself.
        u.setRoles(new LinkedHashSet<>(List.of(roles)));
        return controleur.creerUtilisateur(u, motDePasse);
    }

    private boolean connexion(String username, String motDePasse) {
        return session.login(username, motDePasse).reussie();
    }

    private void reprendreLaSessionAdmin() {
        // Logs back in as the administrator, because the account operations that follow are
        // refused from another session.
        assertTrue(connexion(BaseDeTest.ADMIN, BaseDeTest.MOT_DE_PASSE));
    }

    @Test
    void creerModifierReinitialiserDesactiverDebloquerSupprimer() {
        Utilisateur mariama = creer("mariama", "Ecole2025", "SECRETAIRE");
        Utilisateur oumar = creer("oumar", "Compta2025", "COMPTABLE", "SG");
        // The administrator from BaseDeTest plus the two new accounts.
        assertEquals(3, controleur.listerUtilisateurs().size());
        // Les rôles sont rangés dans l'ordre des rôles connus.
        assertEquals("SG, COMPTABLE", controleur.getUtilisateurById(oumar.getId()).getRolesLibelle());

        mariama.setNomComplet("Mariama Diop");
        mariama.setRoles(Set.of("SECRETAIRE", "SG"));
        controleur.modifierUtilisateur(mariama);
        assertEquals("Mariama Diop", controleur.getUtilisateurByUsername("mariama").getNomComplet());
        assertEquals(Set.of("SECRETAIRE", "SG"), controleur.getUtilisateurByUsername("mariama").getRoles());

        controleur.reinitialiserMotDePasse(oumar.getId(), "NouveauMdp26");
        // After the reset, only the new password opens the account.
        assertFalse(connexion("oumar", "Compta2025"));
        assertTrue(connexion("oumar", "NouveauMdp26"));
        reprendreLaSessionAdmin();

        controleur.changerStatutActif(mariama.getId(), false);
        // A deactivated account cannot log in. After reactivation it logs in with its unchanged
        // password.
        assertFalse(connexion("mariama", "Ecole2025"));
        controleur.changerStatutActif(mariama.getId(), true);
        assertTrue(connexion("mariama", "Ecole2025"));
        reprendreLaSessionAdmin();

        // Exactly MAX_ECHECS_CONSECUTIFS consecutive failures are enough to lock the account.
        for (int essai = 0; essai < AuthService.MAX_ECHECS_CONSECUTIFS; essai++) {
            assertFalse(connexion("oumar", "faux" + essai));
        }
        assertTrue(AuthService.estVerrouille(controleur.getUtilisateurByUsername("oumar")));
        // Verrouillé : même le bon mot de passe est refusé.
        assertFalse(connexion("oumar", "NouveauMdp26"));
        reprendreLaSessionAdmin();
        // The unlock runs from the administrator session restored just above. Afterwards the
        // correct password works again.
        controleur.deverrouillerCompte(oumar.getId());
        assertFalse(AuthService.estVerrouille(controleur.getUtilisateurByUsername("oumar")));
        assertTrue(connexion("oumar", "NouveauMdp26"));
        reprendreLaSessionAdmin();

        controleur.supprimerUtilisateur(mariama.getId());
        assertNull(controleur.getUtilisateurByUsername("mariama"));
        // The administrator and Oumar remain.
        assertEquals(2, controleur.listerUtilisateurs().size());
    }

    @Test
    void refusRolesAbsentsOuInconnusMotDePasseCourtEtNomPris() {
        // Refused in turn: no role, an unknown role, the three-character password "abc", and the
        // administrator's existing username.
        assertThrows(ServiceException.class, () -> creer("sans-role", "Ecole2025"));
        assertThrows(ServiceException.class, () -> creer("role-inconnu", "Ecole2025", "DIRECTEUR"));
        assertThrows(ServiceException.class, () -> creer("court", "abc", "SG"));
        assertThrows(ServiceException.class, () -> creer(BaseDeTest.ADMIN, "Ecole2025", "SG"));
        Utilisateur sg = creer("sg", "Ecole2025", "SG");
        // A five-character password is refused on reset as well as on creation.
        assertThrows(ServiceException.class, () -> controleur.reinitialiserMotDePasse(sg.getId(), "12345"));
        sg.setRoles(Set.of());
        // Removing every role is refused on modification.
        assertThrows(ServiceException.class, () -> controleur.modifierUtilisateur(sg));
        // Only the administrator and "sg" were created.
        assertEquals(2, controleur.listerUtilisateurs().size());
    }

    @Test
    void seulUnAdministrateurGereLesComptesUneFoisLePremierCree() {
        Utilisateur secretaire = creer("secretaire", "Ecole2025", "SECRETAIRE");
        // The session now belongs to the secretary, so the account calls below run as her.
        assertTrue(connexion("secretaire", "Ecole2025"));

        assertThrows(ServiceException.class, () -> creer("intrus", "Ecole2025", "ADMIN"));
        assertThrows(ServiceException.class, () -> controleur.changerStatutActif(secretaire.getId(), false));
        assertThrows(ServiceException.class, () -> controleur.supprimerUtilisateur(secretaire.getId()));
        // None of the refused calls took effect: the "intrus" account does not exist and the
        // secretary is still active.
        assertNull(controleur.getUtilisateurByUsername("intrus"));
        assertTrue(controleur.getUtilisateurById(secretaire.getId()).isActif());
    }
}
