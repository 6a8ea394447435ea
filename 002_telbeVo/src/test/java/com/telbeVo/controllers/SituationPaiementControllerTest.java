/*
 * Tests payment situations from SituationPaiementController down to the test database. The setup
 * creates a 2025 year, a monthly class and an annual class. Awa has partly paid, Moussa has paid
 * nothing, and Fatou has made two annual payments. The tests check a pupil's month-by-month or
 * yearly situation, the unpaid list for one month, and the year's debts. They also check how a
 * cancelled enrolment and a class with no monthly amount change those debts.
 */
package com.telbeVo.controllers;

import com.telbeVo.BaseDeTest;
import com.telbeVo.EcoleDeTest;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Inscription;
import com.telbeVo.services.dto.DettesAnnuelles;
import com.telbeVo.services.dto.LigneDetteAnnuelle;
import com.telbeVo.services.dto.LigneSituationMensuelle;
import com.telbeVo.services.dto.LigneSituationPaiement;
import com.telbeVo.services.dto.SituationPaiement;
import com.telbeVo.services.dto.SituationScolariteAnnuelle;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Situation d'un élève, impayés du mois et dettes de l'année, du contrôleur à la base. */
class SituationPaiementControllerTest {

    private final SituationPaiementController situations = new SituationPaiementController();
    private final PaiementController paiements = new PaiementController();

    private AnneeScolaire annee;
    private ClasseScolaire sixieme;
    private ClasseScolaire terminale;
    private Inscription awa;
    private Inscription moussa;
    private Inscription fatou;

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        annee = EcoleDeTest.annee(2025, true);
        sixieme = EcoleDeTest.classeMensuelle(annee, "6e A", 10_000);
        terminale = EcoleDeTest.classeAnnuelle(annee, "Terminale B", 300_000, 100_000);
        awa = EcoleDeTest.inscrire("Diallo", "Awa", sixieme);
        moussa = EcoleDeTest.inscrire("Ndiaye", "Moussa", sixieme);
        // Premier versement annuel encaissé à l'inscription, puis un second à la caisse.
        fatou = EcoleDeTest.inscrire("Sow", "Fatou", terminale, 100_000);
        paiements.enregistrerVersementAnnuel(fatou.getIdEleve(), fatou.getId(), 50_000, LocalDate.now(), "Wave");
        // 14,000 is spread over months 10 and 11 at 10,000 each. October is fully covered and
        // 4,000 goes to November.
        paiements.enregistrerPaiementMensualites(awa.getIdEleve(), awa.getId(), annee.getId(), 10_000,
                List.of(10, 11), 14_000, LocalDate.now(), "Espèces");
    }

    @Test
    void situationDUnEleve_moisParMoisOuAnnuelle() {
        List<LigneSituationMensuelle> lignes =
                situations.calculerSituationAnnuelleEleve(awa.getIdEleve(), sixieme.getId(), annee.getId());
        // One line per month of the year. The first line is the October paid in full, so it is in
        // order.
        assertEquals(9, lignes.size());
        assertEquals(List.of(10_000.0, 4_000.0, 0.0), lignes.subList(0, 3).stream()
                .map(LigneSituationMensuelle::getMontantPaye).toList());
        // What remains due is 10,000 minus what was paid: 0, then 10,000−4,000 = 6,000, then
        // 10,000 for an unpaid month.
        assertEquals(List.of(0.0, 6_000.0, 10_000.0), lignes.subList(0, 3).stream()
                .map(LigneSituationMensuelle::getMontantDu).toList());
        assertTrue(lignes.get(0).isEnRegle());

        SituationScolariteAnnuelle annuelle = situations.situationScolariteAnnuelle(fatou.getIdEleve(), terminale.getId());
        assertEquals(2, annuelle.versements().size());
        // 100,000 at enrolment plus 50,000 at the cash desk gives 150,000, leaving 300,000−150,000
        // = 150,000.
        assertEquals(150_000, annuelle.totalVerse());
        assertEquals(150_000, annuelle.reste());
        // Une classe annuelle ne réclame aucune mensualité.
        assertTrue(situations.calculerSituationAnnuelleEleve(fatou.getIdEleve(), terminale.getId(), annee.getId())
                .stream().allMatch(LigneSituationMensuelle::isEnRegle));
    }

    @Test
    void impayesDuMoisEtDettesDeLAnnee() {
        // A null class id lists all classes for month 11. Fatou's remaining annual balance appears
        // next to the monthly arrears.
        SituationPaiement novembre = situations.listerImpayes(annee.getId(), null, 11);
        assertEquals(Map.of("Awa", 6_000.0, "Moussa", 10_000.0, "Fatou", 150_000.0), novembre.getLignes().stream()
                .collect(Collectors.toMap(LigneSituationPaiement::getPrenom, LigneSituationPaiement::getMontantDu)));
        // 6,000 + 10,000 + 150,000 = 166,000.
        assertEquals(166_000, novembre.getTotalDu());
        // In October Awa is paid up, so only Moussa is listed for the monthly class.
        assertEquals(List.of("Moussa"), situations.listerImpayes(annee.getId(), sixieme.getId(), 10).getLignes()
                .stream().map(LigneSituationPaiement::getPrenom).toList());

        DettesAnnuelles dettes = situations.calculerDettesAnnuelles(annee.getId(), null);
        // Awa owes nine months of 10,000 minus 14,000 paid, which is 76,000. Moussa owes 90,000
        // and Fatou 150,000.
        assertEquals(76_000 + 90_000 + 150_000, dettes.getTotalDu());
        assertEquals(3, dettes.getNbElevesDebiteurs());
        assertFalse(dettes.isAuMoinsUneClasseSansMensualite());
        assertEquals(List.of(150_000.0), situations.calculerDettesAnnuelles(annee.getId(), terminale.getId())
                .getLignes().stream().map(LigneDetteAnnuelle::getTotalDu).toList());

        // Inscription annulée : plus réclamée ; classe sans montant : signalée, non comptée.
        new InscriptionController().annulerInscription(moussa.getId());
        // A monthly class with a zero amount. Its pupil raises the flag but adds nothing to the
        // total.
        EcoleDeTest.inscrire("Fall", "Ibou", EcoleDeTest.classeMensuelle(annee, "CI", 0));
        DettesAnnuelles apres = situations.calculerDettesAnnuelles(annee.getId(), null);
        assertEquals(76_000 + 150_000, apres.getTotalDu());
        assertTrue(apres.isAuMoinsUneClasseSansMensualite());
        // With Moussa's enrolment cancelled, only Awa and Fatou remain unpaid in November.
        assertEquals(2, situations.listerImpayes(annee.getId(), null, 11).getNbElevesNonEnRegle());
    }
}
