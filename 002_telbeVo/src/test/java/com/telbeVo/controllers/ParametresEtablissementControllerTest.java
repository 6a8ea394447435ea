package com.telbeVo.controllers;

import com.telbeVo.BaseDeTest;
import com.telbeVo.dao.daoImpl.ParametresEtablissementDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.ParametresEtablissement;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.services.AuthService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Règles d'enregistrement de la fiche de l'établissement, du contrôleur à la base de test. */
class ParametresEtablissementControllerTest {

    /**
     * The test relies on these eight bytes being accepted as an image.
     */
    private static final byte[] EN_TETE_PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    private final ParametresEtablissementController controleur = new ParametresEtablissementController();

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
    }

    private static ParametresEtablissement fiche(byte[] logo) {
        ParametresEtablissement p = new ParametresEtablissement();
        // The name typed in the form is never stored: it reads back as null.
        p.setNom("Nom saisi");
        // Surrounding spaces are trimmed.
        p.setSousTitre("  Enseignement général  ");
        // A blank address is stored as null.
        p.setAdresse("   ");
        p.setEmail("contact@ecole.sn");
        p.setLogo(logo);
        p.setDateNaissanceObligatoire(true);
        return p;
    }

    @Test
    void ficheNormaliseeNomJamaisPrisDuFormulaireLogoVideRetire() {
        controleur.enregistrer(fiche(EN_TETE_PNG));
        ParametresEtablissement relue = controleur.charger();
        assertNull(relue.getNom());
        assertEquals("Enseignement général", relue.getSousTitre());
        assertNull(relue.getAdresse());
        assertEquals(EN_TETE_PNG.length, relue.getLogo().length);
        assertTrue(relue.isDateNaissanceObligatoire());

        // An empty array removes the stored logo.
        controleur.enregistrer(fiche(new byte[0]));
        assertNull(controleur.charger().getLogo());
    }

    @Test
    void refusLogoNonImageOuTropLourdEtRoleSansAcces() throws Exception {
        // Bytes that are not an image are refused.
        assertThrows(ServiceException.class,
                () -> controleur.enregistrer(fiche("pas une image".getBytes(StandardCharsets.UTF_8))));
        // 2 * 1024 * 1024 + 1 = 2_097_153 bytes. The valid header means only the size causes the
        // refusal.
        byte[] tropLourd = new byte[2 * 1024 * 1024 + 1];
        System.arraycopy(EN_TETE_PNG, 0, tropLourd, 0, EN_TETE_PNG.length);
        assertThrows(ServiceException.class, () -> controleur.enregistrer(fiche(tropLourd)));

        Utilisateur comptable = new Utilisateur();
        comptable.setUsername("comptable");
        comptable.setNomComplet("Comptable");
        comptable.setRoles(Set.of("COMPTABLE"));
        new UtilisateurController().creerUtilisateur(comptable, "Compta2025");
        assertTrue(AuthService.getInstance().login("comptable", "Compta2025").reussie());
        // The accountant role cannot save the institution profile.
        assertThrows(ServiceException.class, () -> controleur.enregistrer(fiche(EN_TETE_PNG)));
        // Rien n'a été écrit (lecture directe : la lecture du service passe par son cache).
        assertNull(new ParametresEtablissementDAOImpl().charger());
    }
}
