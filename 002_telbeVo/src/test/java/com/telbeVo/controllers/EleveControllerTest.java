/*
 * Exercises pupil listing, search, photo storage, editing and deletion through EleveController
 * against the test base. preparer creates a 2026 year with two monthly classes, and each test
 * enrols its own pupils. The fourth argument of inscrire is the amount paid at enrolment: 10,000
 * yields one payment row, and 0 yields none. Deletion first reports what it will remove, then
 * requires the administrator password and also removes payments, photo and enrolments.
 */
package com.telbeVo.controllers;

import com.telbeVo.BaseDeTest;
import com.telbeVo.dao.dto.BilanEffacementEleve;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Inscription;
import com.telbeVo.services.RechercheEleve;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.telbeVo.BaseDeTest.compter;
import static com.telbeVo.EcoleDeTest.annee;
import static com.telbeVo.EcoleDeTest.classeMensuelle;
import static com.telbeVo.EcoleDeTest.inscrire;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Recherche, fiche, photo, modification et effacement d'un élève, du contrôleur à la base de test. */
class EleveControllerTest {

    private final EleveController eleves = new EleveController();
    private final InscriptionController inscriptions = new InscriptionController();
    private int idAnnee;
    private ClasseScolaire sixiemeA;
    private ClasseScolaire sixiemeB;

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        AnneeScolaire annee = annee(2026, false);
        idAnnee = annee.getId();
        sixiemeA = classeMensuelle(annee, "6e A", 40, 15_000, 10_000);
        // A second class with other fees; it is used so that listings by class and by year return
        // different counts.
        sixiemeB = classeMensuelle(annee, "6e B", 40, 12_500, 5_000);
    }

    @Test
    void eleveRecherchePhotographieModifiePuisEfface() throws Exception {
        // Only Awa pays anything, so the deletion summary for her counts a single 10,000 payment.
        int idAwa = inscrire("Diallo", "Awa", sixiemeA, 10_000).getIdEleve();
        inscrire("Ndiaye", "Moussa", sixiemeA, 0);
        inscrire("Sow", "Fatou", sixiemeB, 0);

        // 6e A holds two pupils, while the year spans both classes and holds three.
        assertEquals(2, eleves.listerElevesParClasseEtAnnee(sixiemeA.getId(), idAnnee).size());
        assertEquals(3, eleves.listerElevesParAnnee(idAnnee).size());
        // The query mixes lower and upper case and puts the first name before the surname, yet
        // only Awa Diallo is expected, not Awa Ndiaye's class-mate or Fatou.
        List<Eleve> trouves = RechercheEleve.filtrer(eleves.listerEleves(), "awa DIALLO");
        assertEquals(List.of(idAwa), trouves.stream().map(Eleve::getId).toList());

        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 1};
        // The second photo saved replaces the first, and getPhoto returns the later bytes.
        eleves.enregistrerPhoto(idAwa, new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
        eleves.enregistrerPhoto(idAwa, photo);
        assertArrayEquals(photo, eleves.getPhoto(idAwa));

        Eleve awa = eleves.getEleveById(idAwa);
        awa.setTelephone("771111111");
        awa.setIen("SN123456");
        eleves.modifierEleve(awa);
        assertEquals("SN123456", eleves.getEleveById(idAwa).getIen());

        // The summary is read before deletion and counts one enrolment and one payment totalling
        // 10,000.
        BilanEffacementEleve bilan = eleves.bilanEffacement(idAwa);
        assertEquals(1, bilan.inscriptions());
        assertEquals(1, bilan.paiements());
        assertEquals(10_000, bilan.montantPaiements(), 0.001);
        eleves.supprimerEleve(idAwa, BaseDeTest.MOT_DE_PASSE);

        // After deletion the pupil reads as null, its payment, photo and enrolment rows are gone,
        // and exactly one ELEVE_SUPPRIME audit entry exists.
        assertNull(eleves.getEleveById(idAwa));
        assertEquals(0, compter("SELECT COUNT(*) FROM paiement WHERE idEleve = " + idAwa));
        assertEquals(0, compter("SELECT COUNT(*) FROM photoeleve WHERE idEleve = " + idAwa));
        assertEquals(0, compter("SELECT COUNT(*) FROM inscription WHERE idEleve = " + idAwa));
        assertEquals(1, compter("SELECT COUNT(*) FROM journal_audit WHERE action = 'ELEVE_SUPPRIME'"));
    }

    @Test
    void inscriptionSupprimee_eleveHorsDeLAnneeEtDeLaClasse() {
        Inscription inscription = inscrire("Gueye", "Aminata", sixiemeB, 0);
        // Only the enrolment is deleted. The pupil then drops out of the year listing and of both
        // class listings.
        inscriptions.supprimerInscription(inscription.getId());

        assertEquals(List.of(), eleves.listerElevesParAnnee(idAnnee));
        assertEquals(List.of(), eleves.listerElevesParClasse(sixiemeB.getId()));
        assertEquals(List.of(), eleves.listerElevesParClasseEtAnnee(sixiemeB.getId(), idAnnee));
    }

    @Test
    void modificationsEtEffacementRefuses_ficheInchangee() throws Exception {
        int id = inscrire("Diallo", "Awa", sixiemeA, 10_000).getIdEleve();

        // Each change is tried on a fresh copy read from the base, so one refused edit cannot leak
        // into the next.
        Eleve sansPrenom = eleves.getEleveById(id);
        sansPrenom.setPrenom("");
        assertThrows(ServiceException.class, () -> eleves.modifierEleve(sansPrenom));
        Eleve sexeInconnu = eleves.getEleveById(id);
        sexeInconnu.setSexe("X");
        assertThrows(ServiceException.class, () -> eleves.modifierEleve(sexeInconnu));
        // An empty photo is refused, as are an empty and a wrong password for deletion.
        assertThrows(ServiceException.class, () -> eleves.enregistrerPhoto(id, new byte[0]));
        assertThrows(ServiceException.class, () -> eleves.supprimerEleve(id, ""));
        assertThrows(ServiceException.class, () -> eleves.supprimerEleve(id, "mauvais"));

        // Every refusal left the record as it was: first name and sex unchanged, still no photo,
        // and the payment still present.
        Eleve lu = eleves.getEleveById(id);
        assertEquals("Awa", lu.getPrenom());
        assertEquals("F", lu.getSexe());
        assertNull(eleves.getPhoto(id));
        assertEquals(1, compter("SELECT COUNT(*) FROM paiement WHERE idEleve = " + id));
    }
}
