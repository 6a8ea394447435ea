/*
 * Tests enrolment through InscriptionController against the test base. The cases are enrolling a
 * new pupil with payments, re-enrolling an existing pupil in a new year, editing, moving and
 * deleting an enrolment, and refused operations that must write nothing. preparer creates a 2026
 * year with 6e A (40 places) and 6e B (1 place). ScolariteALInscription pairs the months paid at
 * enrolment with the amount spread over them; AUCUNE pays no month. Moving to another class or
 * deleting a pupil requires the administrator password.
 */
package com.telbeVo.controllers;

import com.telbeVo.BaseDeTest;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Inscription;
import com.telbeVo.models.Paiement;
import com.telbeVo.services.InscriptionService.ResultatInscriptionComplete;
import com.telbeVo.services.InscriptionService.ScolariteALInscription;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.List;

import static com.telbeVo.BaseDeTest.compter;
import static com.telbeVo.EcoleDeTest.annee;
import static com.telbeVo.EcoleDeTest.classeAnnuelle;
import static com.telbeVo.EcoleDeTest.classeMensuelle;
import static com.telbeVo.EcoleDeTest.eleve;
import static com.telbeVo.EcoleDeTest.inscrire;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Inscription, réinscription et suivi d'une inscription, du contrôleur à la base de test. */
class InscriptionControllerTest {

    private final InscriptionController inscriptions = new InscriptionController();
    private AnneeScolaire annee;
    private int idAnnee;
    private ClasseScolaire sixiemeA;
    private ClasseScolaire sixiemeB;

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        annee = annee(2026, false);
        idAnnee = annee.getId();
        sixiemeA = classeMensuelle(annee, "6e A", 40, 15_000, 10_000);
        // One place only, so the first pupil enrolled fills 6e B for the full-class and
        // change-of-class refusals.
        sixiemeB = classeMensuelle(annee, "6e B", 1, 12_500, 5_000);
    }

    @Test
    void nouvelEleveInscrit_matriculeFraisEtMoisRepartis() throws Exception {
        // Registration fees of 10,000 plus 22,500 spread over months 10 and 11.
        ResultatInscriptionComplete avecPaiement = inscriptions.inscrireAvecPaiement(eleve("Diallo", "Awa"),
                sixiemeA.getId(), idAnnee, 10_000, new ScolariteALInscription(List.of(10, 11), 22_500), "Espèces");
        ResultatInscriptionComplete sansPaiement = inscrire("Ndiaye", "Awa", sixiemeA, 0, ScolariteALInscription.AUCUNE);

        // Matricules are numbered in creation order across pupils, 00001 then 00002.
        assertTrue(avecPaiement.eleve().getMatricule().matches("ELV-\\d{2}-00001"));
        assertTrue(sansPaiement.eleve().getMatricule().matches("ELV-\\d{2}-00002"));
        assertEquals("COMPLETED", avecPaiement.inscription().getStatus());
        Paiement frais = avecPaiement.paiement();
        assertEquals("INSCRIPTION", frais.getTypePaiement());
        assertEquals(10_000, frais.getMontant(), 0.001);
        // Octobre est soldé, novembre reçoit le reste ; tout le versement porte la référence des frais.
        assertEquals(List.of(10, 11), avecPaiement.mensualites().stream().map(Paiement::getMois).toList());
        // 22,500 is split by 6e A's 15,000 monthly fee: month 10 takes 15,000 and month 11 the
        // remaining 7,500.
        assertEquals(List.of(15_000.0, 7_500.0), avecPaiement.mensualites().stream().map(Paiement::getMontant).toList());
        assertTrue(avecPaiement.mensualites().stream().allMatch(p -> frais.getReference().equals(p.getReferenceVersement())));
        // Le reçu proposé est celui des frais ; sans encaissement, aucun reçu.
        assertEquals(frais, avecPaiement.premierPaiement());
        assertNull(sansPaiement.premierPaiement());
        // Three payment rows: the fees and two months. The pupil enrolled with 0 adds none.
        assertEquals(2, compter("SELECT COUNT(*) FROM eleve"));
        assertEquals(3, compter("SELECT COUNT(*) FROM paiement"));
        assertEquals(2, inscriptions.listerInscriptionsParAnnee(idAnnee).size());
    }

    @Test
    void eleveExistantReinscritDansLaNouvelleAnnee() throws Exception {
        ClasseScolaire cm2 = classeMensuelle(annee(2025, false), "CM2", 40, 10_000, 5_000);
        // The pupil is first enrolled in a 2025 class, so the 2026 enrolment is a re-enrolment of
        // the same pupil row.
        int idEleve = inscrire("Fall", "Omar", cm2).getIdEleve();

        ResultatInscriptionComplete resultat = inscriptions.reinscrireAvecPaiement(idEleve, sixiemeA.getId(), idAnnee,
                10_000, ScolariteALInscription.AUCUNE, "Espèces");

        assertEquals(idEleve, resultat.eleve().getId());
        assertEquals(idAnnee, resultat.inscription().getIdAnnee());
        // The fee payment is linked to the new enrolment, not to the 2025 one.
        assertEquals(resultat.inscription().getId(), resultat.paiement().getIdInscription());
        assertEquals(2, inscriptions.listerInscriptionsParEleve(idEleve).size());
        // The latest class per pupil is the 2026 class, and still only one pupil row exists.
        assertEquals(sixiemeA.getId(), inscriptions.derniereClasseParEleve().get(idEleve));
        assertEquals(1, compter("SELECT COUNT(*) FROM eleve"));
    }

    @Test
    void inscriptionModifieeDeplaceePuisSupprimee() throws Exception {
        Inscription inscription = inscrire("Sow", "Awa", sixiemeA);

        Inscription lue = inscriptions.getInscriptionById(inscription.getId());
        lue.setStatus("PENDING");
        lue.setDateInscription(LocalDate.of(2026, 10, 1).atStartOfDay());
        // Status and date are saved by modifierInscription, while the class moves only through
        // changerDeClasse. 6e B is still empty here, so the move fits.
        inscriptions.modifierInscription(lue);
        inscriptions.changerDeClasse(inscription.getId(), sixiemeB.getId(), BaseDeTest.MOT_DE_PASSE);

        Inscription apres = inscriptions.getInscriptionById(inscription.getId());
        assertEquals("PENDING", apres.getStatus());
        assertEquals(LocalDate.of(2026, 10, 1).atStartOfDay(), apres.getDateInscription());
        assertEquals(sixiemeB.getId(), apres.getIdClasse());
        // The move keeps the edited status and date and writes one ELEVE_CHANGE_DE_CLASSE audit
        // entry.
        assertEquals(1, compter("SELECT COUNT(*) FROM journal_audit WHERE action = 'ELEVE_CHANGE_DE_CLASSE'"));

        inscriptions.supprimerInscription(inscription.getId());
        assertTrue(inscriptions.listerInscriptionsParAnnee(idAnnee).isEmpty());
    }

    @Test
    void inscriptionsRefusees_aucuneLigneEcrite() throws Exception {
        // Annual class: 150,000 for the year with a 50,000 minimum first instalment. 150,001 is
        // refused, while 40,000 only triggers a warning on screen.
        ClasseScolaire terminale = classeAnnuelle(annee, "Tle D", 150_000, 50_000);
        // Enrolled without an amount, which writes no payment and fills 6e B's single place.
        int idEleve = inscrire("Diallo", "Awa", sixiemeB).getIdEleve();
        int eleves = compter("SELECT COUNT(*) FROM eleve");

        // Classe pleine : le nouvel élève n'est pas créé non plus.
        assertThrows(ServiceException.class, () -> inscrire("Kane", "Awa", sixiemeB, 5_000));
        // Déjà inscrit cette année, même dans une autre classe.
        assertThrows(ServiceException.class, () -> inscriptions.reinscrireAvecPaiement(idEleve, sixiemeA.getId(),
                idAnnee, 0, ScolariteALInscription.AUCUNE, "Espèces"));
        // Des mois sur une classe annuelle, des mois sans montant.
        assertThrows(ServiceException.class, () -> inscriptions.inscrireAvecPaiement(eleve("Ba", "Ali"),
                terminale.getId(), idAnnee, 50_000, new ScolariteALInscription(List.of(10), 15_000), "Espèces"));
        assertThrows(ServiceException.class, () -> inscriptions.inscrireAvecPaiement(eleve("Ba", "Ali"),
                sixiemeA.getId(), idAnnee, 0, new ScolariteALInscription(List.of(10), 0), "Espèces"));
        // Premier versement annuel au-delà de l'année.
        assertThrows(ServiceException.class, () -> inscrire("Ba", "Awa", terminale, 150_001));
        // Identité incomplète.
        assertThrows(ServiceException.class, () -> inscriptions.inscrireAvecPaiement(eleve("Ba", " "),
                sixiemeA.getId(), idAnnee, 0, ScolariteALInscription.AUCUNE, "Espèces"));

        // Every refusal above rolled back fully: same pupil count, one enrolment and no payment
        // rows.
        assertEquals(eleves, compter("SELECT COUNT(*) FROM eleve"));
        assertEquals(1, compter("SELECT COUNT(*) FROM inscription"));
        assertEquals(0, compter("SELECT COUNT(*) FROM paiement"));

        // Sous le minimum du premier versement, l'inscription passe (l'écran avertit seulement).
        Paiement versement = inscrire("Ba", "Awa", terminale, 40_000, ScolariteALInscription.AUCUNE).paiement();
        // A payment on an annual class is typed as an annual school-fee payment.
        assertEquals("SCOLARITE_ANNUELLE", versement.getTypePaiement());
    }

    @Test
    void changementsDeClasseRefuses_inscriptionInchangee() throws Exception {
        ClasseScolaire autreAnnee = classeMensuelle(annee(2025, false), "6e A", 40, 15_000, 10_000);
        ClasseScolaire terminale = classeAnnuelle(annee, "Tle D", 150_000, 50_000);
        // Kane fills 6e B, so moving Awa there is refused even with the right password.
        inscrire("Kane", "Awa", sixiemeB);
        Inscription inscription = inscrire("Diallo", "Awa", sixiemeA, 0,
                new ScolariteALInscription(List.of(10), 15_000)).inscription();
        int id = inscription.getId();

        // Refusals in order: wrong password, full class, same class, and a class of another year.
        assertThrows(ServiceException.class, () -> inscriptions.changerDeClasse(id, sixiemeB.getId(), "mauvais"));
        assertThrows(ServiceException.class, () -> inscriptions.changerDeClasse(id, sixiemeB.getId(), BaseDeTest.MOT_DE_PASSE));
        assertThrows(ServiceException.class, () -> inscriptions.changerDeClasse(id, sixiemeA.getId(), BaseDeTest.MOT_DE_PASSE));
        assertThrows(ServiceException.class, () -> inscriptions.changerDeClasse(id, autreAnnee.getId(), BaseDeTest.MOT_DE_PASSE));
        // Scolarité mensuelle déjà encaissée : pas de passage en classe annuelle.
        assertThrows(ServiceException.class, () -> inscriptions.changerDeClasse(id, terminale.getId(), BaseDeTest.MOT_DE_PASSE));
        // La classe ne change que par le changement de classe.
        inscription.setIdClasse(terminale.getId());
        assertThrows(ServiceException.class, () -> inscriptions.modifierInscription(inscription));

        // After all refusals the enrolment is still in 6e A.
        assertEquals(sixiemeA.getId(), inscriptions.getInscriptionById(id).getIdClasse());
    }
}
