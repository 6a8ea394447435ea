/*
 * Records pupil payments through the controller, on a test base reset before each test with an
 * administrator, one active year, a class paid monthly at 10,000 and a class paid yearly, each
 * with enrolled pupils. Single months, several months in one transfer and yearly instalments are
 * recorded, and the tests try to break each rule. Most tests end by counting stored rows, which
 * shows that a refusal wrote nothing. References are expected as a prefix built from the current
 * year plus a five-digit counter starting at 00001 on each fresh base. The history tests read the
 * same rows back through the service's filters and totals, then correct and delete them, first as
 * administrator, then as an accountant.
 */
package com.telbeVo.controllers;

import com.telbeVo.BaseDeTest;
import com.telbeVo.EcoleDeTest;
import com.telbeVo.dao.dto.FiltrePaiements;
import com.telbeVo.dao.dto.PaiementDeLHistorique;
import com.telbeVo.dao.dto.TotalDesPaiements;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Inscription;
import com.telbeVo.models.Paiement;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.services.AuthService;
import com.telbeVo.services.InscriptionService.ScolariteALInscription;
import com.telbeVo.services.PaiementService;
import com.telbeVo.services.TarifDEntree;
import com.telbeVo.services.dto.ResultatPaiementMensualites;
import com.telbeVo.utils.FormatMonnaie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.Year;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Paiements des élèves (un mois, plusieurs mois, annuel, historique), du contrôleur à la base. */
class PaiementControllerTest {

    private final PaiementController paiements = new PaiementController();
    /**
     * Built from the clock's year, so the expected references match whatever year the tests run
     * in.
     */
    private final String prefixe = "PAY-" + Year.now().getValue() + "-";

    private AnneeScolaire annee;
    private ClasseScolaire sixieme;
    private ClasseScolaire terminale;
    private Inscription awa;
    private Inscription moussa;
    private Inscription fatou;

    @BeforeEach
    void preparer() throws Exception {
        // Must run first: the year, classes and enrolments below are written into this freshly
        // prepared base.
        BaseDeTest.preparerAvecAdministrateur();
        annee = EcoleDeTest.annee(2025, true);
        sixieme = EcoleDeTest.classeMensuelle(annee, "6e A", 10_000);
        // The yearly test shows 300,000 as the full fee and 100,000 as the smallest first
        // instalment accepted.
        terminale = EcoleDeTest.classeAnnuelle(annee, "Terminale B", 300_000, 100_000);
        awa = EcoleDeTest.inscrire("Diallo", "Awa", sixieme);
        moussa = EcoleDeTest.inscrire("Ndiaye", "Moussa", sixieme);
        fatou = EcoleDeTest.inscrire("Sow", "Fatou", terminale);
    }

    /** Le paiement tel que l'onglet « un mois » le construit. */
    private static Paiement unMois(Inscription inscription, String type, int mois, double montant) {
        // The reference is left empty for the service to number, as the first test shows, and the
        // date is today at midnight.
        Paiement paiement = new Paiement();
        paiement.setIdEleve(inscription.getIdEleve());
        paiement.setIdInscription(inscription.getId());
        paiement.setTypePaiement(type);
        paiement.setMois(mois);
        paiement.setMontant(montant);
        paiement.setDatePaiement(LocalDate.now().atStartOfDay());
        paiement.setModePaiement("Espèces");
        paiement.setReference("");
        return paiement;
    }

    @Test
    void unMois_numeroteLaReferenceEtEcritLaLigne() {
        Paiement octobre = paiements.enregistrerPaiement(unMois(awa, "SCOLARITE", 10, 10_000));
        Paiement novembre = paiements.enregistrerPaiement(unMois(moussa, "SCOLARITE", 11, 4_000));

        // Each recorded payment takes the next counter value: 00001 for the first, 00002 for the
        // second.
        assertEquals(prefixe + "00001", octobre.getReference());
        assertEquals(prefixe + "00002", novembre.getReference());
        assertEquals(10_000, paiements.getPaiementById(octobre.getId()).getMontant());
        // The 10,000 monthly fee minus the 4,000 already paid for that month leaves 6,000.
        assertEquals(6_000, paiements.getMontantDuMois(10_000, moussa.getIdEleve(), 11, annee.getId()));
        // Champ montant vide (lu 0) : refusé, rien n'est écrit.
        assertThrows(ServiceException.class, () -> paiements.enregistrerPaiement(unMois(awa, "SCOLARITE", 11, 0)));
        // Only the two accepted payments are stored; the zero amount added no row.
        assertEquals(2, paiements.listerPaiements().size());
    }

    @Test
    void unMois_reglesDuMoisDuTypeEtDeLaModalite() {
        paiements.enregistrerPaiement(unMois(awa, "SCOLARITE", 10, 6_000));
        // Au-delà du reste dû du mois, puis mois réglé.
        assertThrows(ServiceException.class, () -> paiements.enregistrerPaiement(unMois(awa, "SCOLARITE", 10, 4_001)));
        paiements.enregistrerPaiement(unMois(awa, "SCOLARITE", 10, 4_000));
        assertThrows(ServiceException.class, () -> paiements.enregistrerPaiement(unMois(awa, "SCOLARITE", 10, 1)));
        // Hors scolarité, un seul paiement par type et par mois.
        paiements.enregistrerPaiement(unMois(awa, "CANTINE", 10, 3_000));
        // A second canteen payment for the same month is refused, even with the same amount.
        assertThrows(ServiceException.class, () -> paiements.enregistrerPaiement(unMois(awa, "CANTINE", 10, 3_000)));
        // Mois hors bornes, inscription d'un autre élève, classe payée à l'année.
        assertThrows(ServiceException.class, () -> paiements.enregistrerPaiement(unMois(awa, "SCOLARITE", 13, 1_000)));
        // The payment names one pupil but another pupil's enrolment, which is refused.
        Paiement autreEleve = unMois(awa, "SCOLARITE", 11, 1_000);
        autreEleve.setIdInscription(moussa.getId());
        assertThrows(ServiceException.class, () -> paiements.enregistrerPaiement(autreEleve));
        // A monthly school fee for a pupil of the yearly class is refused, and so is the yearly
        // type through this single-month path.
        assertThrows(ServiceException.class, () -> paiements.enregistrerPaiement(unMois(fatou, "SCOLARITE", 10, 1_000)));
        assertThrows(ServiceException.class,
                () -> paiements.enregistrerPaiement(unMois(fatou, "SCOLARITE_ANNUELLE", 0, 100_000)));
        // Stored: the 6,000 and 4,000 school-fee payments plus one canteen payment.
        assertEquals(3, paiements.listerPaiements().size());
    }

    @Test
    void plusieursMois_unVersementPartageSaReference() {
        // Months 11 and 12 at the class's monthly fee, paid together as 20,000 by one method.
        ResultatPaiementMensualites versement = paiements.enregistrerPaiementMensualites(awa.getIdEleve(),
                awa.getId(), annee.getId(), sixieme.getMontantMensualite(), List.of(11, 12), 20_000,
                LocalDate.now(), "Wave");

        List<Paiement> lignes = versement.getPaiementsEnregistres();
        assertEquals(List.of(11, 12), lignes.stream().map(Paiement::getMois).toList());
        // Both month lines carry the same transfer reference, the first number issued.
        assertEquals(List.of(prefixe + "00001", prefixe + "00001"),
                lignes.stream().map(Paiement::getReferenceVersement).toList());
        // Asking from either line returns the whole transfer.
        assertEquals(2, paiements.listerPaiementsDuVersement(lignes.get(1)).size());
        // A receipt lookup under the second number is also expected to return both lines.
        assertEquals(2, paiements.listerPaiementsDuRecu(prefixe + "00002").size());

        // Aucun mois coché, montant nul, élève d'une classe annuelle : refusés.
        assertThrows(ServiceException.class, () -> paiements.enregistrerPaiementMensualites(moussa.getIdEleve(),
                moussa.getId(), annee.getId(), 10_000, List.of(), 10_000, LocalDate.now(), "Wave"));
        // A zero amount is refused even with a month ticked.
        assertThrows(ServiceException.class, () -> paiements.enregistrerPaiementMensualites(moussa.getIdEleve(),
                moussa.getId(), annee.getId(), 10_000, List.of(10), 0, LocalDate.now(), "Wave"));
        // A pupil of the yearly class is refused here, even though a monthly fee is passed.
        assertThrows(ServiceException.class, () -> paiements.enregistrerPaiementMensualites(fatou.getIdEleve(),
                fatou.getId(), annee.getId(), 10_000, List.of(10), 10_000, LocalDate.now(), "Wave"));
        // Only the two lines of the accepted transfer remain.
        assertEquals(2, paiements.listerPaiements().size());
    }

    @Test
    void versementAnnuel_minimumAuPremierPuisJusquAuSolde() {
        int eleve = fatou.getIdEleve();
        LocalDate aujourdhui = LocalDate.now();
        // 50,000 is below the 100,000 a first instalment needs.
        assertThrows(ServiceException.class,
                () -> paiements.enregistrerVersementAnnuel(eleve, fatou.getId(), 50_000, aujourdhui, "Espèces"));

        // The accepted first instalment is stored with the yearly type and numbered like any other
        // payment.
        Paiement premier = paiements.enregistrerVersementAnnuel(eleve, fatou.getId(), 120_000, aujourdhui, "Espèces");
        assertEquals("SCOLARITE_ANNUELLE", premier.getTypePaiement());
        assertEquals(prefixe + "00001", premier.getReference());
        // Le minimum ne vaut qu'au premier versement ; jamais au-delà du reste.
        paiements.enregistrerVersementAnnuel(eleve, fatou.getId(), 30_000, aujourdhui, "Wave");
        // After 120,000 and 30,000, 150,000 of the 300,000 is left, so 150,001 is refused and
        // exactly 150,000 settles the fee.
        assertThrows(ServiceException.class,
                () -> paiements.enregistrerVersementAnnuel(eleve, fatou.getId(), 150_001, aujourdhui, "Wave"));
        paiements.enregistrerVersementAnnuel(eleve, fatou.getId(), 150_000, aujourdhui, "Wave");
        // Nothing is left to pay, so any further instalment is refused.
        assertThrows(ServiceException.class,
                () -> paiements.enregistrerVersementAnnuel(eleve, fatou.getId(), 1_000, aujourdhui, "Wave"));
        // Classe mensuelle, inscription d'un autre élève : refusés.
        assertThrows(ServiceException.class,
                () -> paiements.enregistrerVersementAnnuel(awa.getIdEleve(), awa.getId(), 100_000, aujourdhui, "Wave"));
        // The enrolment belongs to another pupil.
        assertThrows(ServiceException.class,
                () -> paiements.enregistrerVersementAnnuel(eleve, awa.getId(), 100_000, aujourdhui, "Wave"));
        // 120,000 + 30,000 + 150,000 = 300,000; the refused attempts add nothing.
        assertEquals(300_000, paiements.calculerMontantTotalPaye(eleve));

        // Le tarif annoncé à l'inscription suit la formule de la classe.
        assertTrue(TarifDEntree.annonce(terminale).contains(FormatMonnaie.formater(100_000)));
        // The yearly class's notice mentions the formatted 100,000, while the monthly class has
        // none, so null.
        assertNull(TarifDEntree.annonce(sixieme));
    }

    @Test
    void historique_filtrerCorrigerPuisEffacerLeVersementEntier() {
        // After these three calls there are four rows: 10,000 for month 10, the 20,000 transfer
        // split over months 11 and 12, and a 120,000 yearly instalment.
        Paiement octobre = paiements.enregistrerPaiement(unMois(awa, "SCOLARITE", 10, 10_000));
        List<Paiement> versement = paiements.enregistrerPaiementMensualites(awa.getIdEleve(), awa.getId(),
                annee.getId(), 10_000, List.of(11, 12), 20_000, LocalDate.now(), "Wave").getPaiementsEnregistres();
        paiements.enregistrerVersementAnnuel(fatou.getIdEleve(), fatou.getId(), 120_000, LocalDate.now(), "Wave");

        // A service built directly, outside the controller, for the history queries.
        PaiementService service = new PaiementService();
        // Name search plus filters on year, class, today's date range, type SCOLARITE and month
        // 11: only the month-11 line of the transfer matches.
        List<PaiementDeLHistorique> novembre = service.historique("diallo awa", new FiltrePaiements(annee.getId(),
                sixieme.getId(), LocalDate.now(), LocalDate.now(), "SCOLARITE", 11), 0, 25);
        assertEquals(List.of(versement.get(0).getId()), novembre.stream().map(l -> l.paiement().getId()).toList());
        assertEquals("6e A", novembre.get(0).classe());
        // No search text and no filter: four rows totalling 10,000 + 20,000 + 120,000 = 150,000.
        assertEquals(new TotalDesPaiements(null, null, 4, 150_000), service.totalHistorique("", FiltrePaiements.AUCUN));
        // Grouped by class: 30,000 for the monthly class and 120,000 for the yearly one, sorted
        // because the group order is not asserted.
        assertEquals(List.of(30_000.0, 120_000.0), service.totauxHistorique(null, FiltrePaiements.AUCUN,
                TotalDesPaiements.Regroupement.CLASSE, 10).stream().map(TotalDesPaiements::montant).sorted().toList());

        // Correction : montant et mode ; un montant nul est refusé.
        octobre.setMontant(8_000);
        octobre.setModePaiement("Wave");
        paiements.modifierPaiement(octobre);
        // The corrected payment method is read back from the base, not from the local object.
        assertEquals("Wave", paiements.getPaiementById(octobre.getId()).getModePaiement());
        octobre.setMontant(0);
        // A zero amount is refused on correction as it is on entry.
        assertThrows(ServiceException.class, () -> paiements.modifierPaiement(octobre));

        // Effacement : mot de passe exigé, puis tout le versement disparaît.
        int decembre = versement.get(1).getId();
        // A wrong password deletes nothing, so all four rows remain.
        assertThrows(ServiceException.class, () -> paiements.supprimerPaiement(decembre, "mauvais"));
        assertEquals(4, paiements.listerPaiements().size());
        // Deleting the December line removes its whole transfer, so the pupil keeps only the
        // October payment.
        paiements.supprimerPaiement(decembre, BaseDeTest.MOT_DE_PASSE);
        assertEquals(List.of(octobre.getId()),
                paiements.listerPaiementsParEleve(awa.getIdEleve()).stream().map(Paiement::getId).toList());
        // The October payment corrected to 8,000, plus the 120,000 yearly instalment.
        assertEquals(128_000, paiements.getMontantParAnnee(annee.getId()));
    }

    @Test
    void historique_seulLAdministrateurCorrigeOuEfface() throws Exception {
        // The account is created while the administrator is still logged in, then the session
        // switches to it.
        Utilisateur comptable = new Utilisateur();
        comptable.setUsername("compta");
        comptable.setNomComplet("Comptable");
        comptable.setRoles(Set.of("COMPTABLE"));
        new UtilisateurController().creerUtilisateur(comptable, "compta123");
        AuthService.getInstance().logout();
        // The administrator was logged out just before, so this login makes the accountant the
        // current user.
        assertTrue(AuthService.getInstance().login("compta", "compta123").reussie());

        // Recording is allowed for the accountant; only correction and deletion are refused.
        Paiement paiement = paiements.enregistrerPaiement(unMois(awa, "SCOLARITE", 10, 10_000));
        // Changes only the local object; the correction is refused, and the stored 10,000 is
        // checked below.
        paiement.setMontant(9_000);
        assertThrows(ServiceException.class, () -> paiements.modifierPaiement(paiement));
        // Refused even with the accountant's own correct password.
        assertThrows(ServiceException.class, () -> paiements.supprimerPaiement(paiement.getId(), "compta123"));
        assertEquals(10_000, paiements.getPaiementById(paiement.getId()).getMontant());
    }

    @Test
    void unMois_horsScolariteLeMoisDUneAutreAnneeResteLibre() {
        paiements.enregistrerPaiement(unMois(awa, "CANTINE", 10, 3_000));
        // The next year, not active, with its own monthly class.
        AnneeScolaire suivante = EcoleDeTest.annee(2026, false);
        ClasseScolaire cinquieme = EcoleDeTest.classeMensuelle(suivante, "5e A", 10_000);
        // Re-enrolment with nothing paid and no school fee taken at enrolment; only the new
        // enrolment is kept.
        Inscription reinscrite = new InscriptionController().reinscrireAvecPaiement(awa.getIdEleve(),
                cinquieme.getId(), suivante.getId(), 0, ScolariteALInscription.AUCUNE, "Espèces").inscription();

        // La cantine d'octobre de la nouvelle année n'est pas un doublon de celle de l'an passé.
        paiements.enregistrerPaiement(unMois(reinscrite, "CANTINE", 10, 3_000));
        // Both month-10 canteen payments are stored, one per school year.
        assertEquals(2, paiements.listerPaiementsParType("CANTINE").size());
    }
}
