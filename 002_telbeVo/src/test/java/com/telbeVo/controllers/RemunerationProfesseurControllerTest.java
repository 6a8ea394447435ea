/*
 * Tests teacher pay the way the pay screen runs it: pay mode and hourly rate, recorded sessions
 * and absences, then settlement of December 2026 (DEBUT to FIN). Each result is checked both on
 * the returned payment and on a FeuilleDuMois rebuilt from the same reads the screen uses.
 * Settling marks sessions as paid and absences as deducted, after which they can no longer be
 * edited or deleted. A refused settlement must write nothing, and two concurrent settlements of
 * the same fixed salary must pay it only once.
 */
package com.telbeVo.controllers;

import com.telbeVo.BaseDeTest;
import com.telbeVo.dao.daoImpl.AbsenceProfesseurDAOImpl;
import com.telbeVo.dao.daoImpl.ConfigurationRemunerationProfesseurDAOImpl;
import com.telbeVo.dao.daoImpl.HeureProfesseurDAOImpl;
import com.telbeVo.dao.daoImpl.PaiementProfesseurDAOImpl;
import com.telbeVo.dao.daoImpl.ProfesseurDAOImpl;
import com.telbeVo.dao.daoImpl.TauxHoraireProfesseurDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.AbsenceProfesseur;
import com.telbeVo.models.HeureProfesseur;
import com.telbeVo.models.PaiementProfesseur;
import com.telbeVo.models.Professeur;
import com.telbeVo.services.PaiementProfesseurService;
import com.telbeVo.services.dto.FeuilleDuMois;
import com.telbeVo.utils.DBConnexion;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Paie des professeurs comme l'écran la mène : mode et taux, séances, absences, règlement du
 * mois, puis la feuille du mois relue comme l'écran l'affiche.
 */
class RemunerationProfesseurControllerTest {

    /**
     * December 2026 is the pay period in every test. feuille keeps only payments whose period
     * starts within these bounds, both ends included.
     */
    private static final LocalDate DEBUT = LocalDate.of(2026, 12, 1);
    private static final LocalDate FIN = LocalDate.of(2026, 12, 31);

    private final RemunerationProfesseurController remuneration = new RemunerationProfesseurController();
    private final HeureProfesseurController heures = new HeureProfesseurController();
    private final AbsenceProfesseurController absences = new AbsenceProfesseurController();
    private final PaiementProfesseurController paiements = new PaiementProfesseurController();

    /**
     * Ids of the two teachers created before each test.
     */
    private int diallo;
    private int ndiaye;

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        diallo = professeur("Diallo");
        ndiaye = professeur("Ndiaye");
    }

    /**
     * Creates a teacher through ProfesseurController and returns the new id. The hire date falls
     * before every period used.
     */
    private static int professeur(String nom) {
        Professeur p = new Professeur();
        p.setNom(nom);
        p.setPrenom("Test");
        p.setDateEmbauche(LocalDate.of(2024, 9, 1));
        return new ProfesseurController().creerProfesseur(p).getId();
    }

    /**
     * Records a session through the controller, which validates it. The returned stored object is
     * the one later edited or deleted.
     */
    private HeureProfesseur seance(int idProfesseur, LocalDate date, String debut, String fin) {
        HeureProfesseur h = new HeureProfesseur();
        h.setIdProfesseur(idProfesseur);
        h.setDate(date);
        h.setHeureDebut(LocalTime.parse(debut));
        h.setHeureFin(LocalTime.parse(fin));
        return heures.enregistrerHeure(h);
    }

    /**
     * Records an absence with only a date and a deduction amount, without hours.
     */
    private AbsenceProfesseur absence(int idProfesseur, LocalDate date, double retenue) {
        AbsenceProfesseur a = new AbsenceProfesseur();
        a.setIdProfesseur(idProfesseur);
        a.setDate(date);
        a.setMontantRetenue(retenue);
        return absences.enregistrerAbsence(a);
    }

    /** La feuille du mois telle que l'écran la calcule à partir des mêmes lectures. */
    private FeuilleDuMois feuille(int idProfesseur) {
        List<PaiementProfesseur> duMois = paiements.listerPaiementsParProfesseur(idProfesseur).stream()
                .filter(p -> !p.getPeriodeDebut().isBefore(DEBUT) && !p.getPeriodeDebut().isAfter(FIN)).toList();
        // Builds the sheet from the pay configuration, the month's sessions and absences,
        // December's payments and the full rate history. The history lets the sheet find the rate
        // in force at each session's date.
        return FeuilleDuMois.de(remuneration.getConfiguration(idProfesseur),
                heures.listerHeuresParProfesseurEtPeriode(idProfesseur, DEBUT, FIN),
                absences.listerAbsencesParProfesseurEtPeriode(idProfesseur, DEBUT, FIN),
                duMois, remuneration.listerHistoriqueTaux(idProfesseur));
    }

    @Test
    void payerLesHeuresPuisLeSalaireFixeDuMois() {
        remuneration.definirModeRemuneration(diallo, "HORAIRE", null);
        remuneration.definirTauxHoraire(diallo, 5000, LocalDate.of(2026, 11, 1));
        seance(diallo, LocalDate.of(2026, 12, 3), "08:00", "10:30");
        seance(diallo, LocalDate.of(2026, 12, 5), "14:00", "16:00");
        absence(diallo, LocalDate.of(2026, 12, 8), 2500);
        // 2.5 h + 2 h = 4.5 h at 5 000 gives 22 500; minus the 2 500 deduction, 20 000 is left to
        // pay.
        assertEquals(20_000, feuille(diallo).resteAVerser());

        // Settling pays the net 20 000, marks both sessions paid and the absence deducted.
        // Afterwards the sheet shows nothing left to pay and 20 000 already paid.
        PaiementProfesseur horaire = paiements.payerHeures(diallo, DEBUT, FIN, LocalDate.of(2026, 12, 10), "Espèces");
        assertEquals(20_000, horaire.getMontant());
        assertTrue(heures.listerHeuresParProfesseur(diallo).stream().allMatch(HeureProfesseur::estPayee));
        assertTrue(absences.listerAbsencesParProfesseur(diallo).get(0).estDeduite());
        assertEquals(0, feuille(diallo).resteAVerser());
        assertEquals(20_000, feuille(diallo).dejaVerse());

        remuneration.definirModeRemuneration(ndiaye, "SALAIRE_FIXE", 150_000.0);
        absence(ndiaye, LocalDate.of(2026, 12, 7), 10_000);
        PaiementProfesseur fixe = paiements.payerSalaireFixe(ndiaye, 12, 2026, LocalDate.of(2026, 12, 10), "Virement");
        // Fixed salary of 150 000 less the 10 000 deduction gives the net 140 000 paid for
        // 12/2026.
        assertEquals(140_000, fixe.getMontant());
        // Le salaire du mois est soldé : versé net, la retenue déduite en fait partie.
        assertEquals(0, feuille(ndiaye).resteAVerser());
        assertFalse(feuille(ndiaye).resteQuelqueChoseAVerser());
    }

    @Test
    void deuxReglementsSimultanesDuMemeSalaireNeLeVersentQuUneFois() throws Exception {
        remuneration.definirModeRemuneration(ndiaye, "SALAIRE_FIXE", 100_000.0);
        // November is settled first. feuille counts only December, so the final 100 000 is
        // December paid once.
        paiements.payerSalaireFixe(ndiaye, 11, 2026, LocalDate.of(2026, 11, 30), "Espèces");
        // Le second règlement part d'un autre poste pendant que le premier écrit encore le sien.
        Thread[] second = new Thread[1];
        // Single-element arrays let the lambdas below store the thread and the exception they
        // produce.
        ServiceException[] refus = new ServiceException[1];
        // Service built by hand with the real DAOs and the usual connection supplier. It also gets
        // a function that is called with a connection in the middle of the first settlement and
        // returns a fixed string.
        PaiementProfesseurService premier = new PaiementProfesseurService(new PaiementProfesseurDAOImpl(),
                new HeureProfesseurDAOImpl(), new AbsenceProfesseurDAOImpl(), new TauxHoraireProfesseurDAOImpl(),
                new ConfigurationRemunerationProfesseurDAOImpl(), new ProfesseurDAOImpl(), connexion -> {
                    // From inside the first settlement, a second December settlement starts on
                    // another thread and must fail with ServiceException.
                    second[0] = new Thread(() -> refus[0] = assertThrows(ServiceException.class,
                            () -> paiements.payerSalaireFixe(ndiaye, 12, 2026, FIN, "Espèces")));
                    second[0].start();
                    try {
                        // The wait is capped at 2 seconds so the first settlement can still go on
                        // if the second stays blocked behind it.
                        second[0].join(2_000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that join cleared.
                        Thread.currentThread().interrupt();
                    }
                    return "SAL-2026-90001";
                }, DBConnexion::getConnection);
        premier.payerSalaireFixe(ndiaye, 12, 2026, FIN, "Espèces");
        // Waits without limit so that refus is set before it is read.
        second[0].join();
        assertEquals(100_000, feuille(ndiaye).dejaVerse());
        // Only one 100 000 payment counts for December, and the refusal message names the month as
        // 12/2026.
        assertTrue(refus[0] != null && refus[0].getMessage().contains("12/2026"), String.valueOf(refus[0]));
    }

    @Test
    void chaqueSeanceEstPayeeAuTauxEnVigueurASaDate() {
        remuneration.definirModeRemuneration(diallo, "HORAIRE", null);
        remuneration.definirTauxHoraire(diallo, 4000, LocalDate.of(2026, 11, 1));
        remuneration.definirTauxHoraire(diallo, 6000, LocalDate.of(2026, 12, 15));
        seance(diallo, LocalDate.of(2026, 12, 14), "08:00", "10:00");
        seance(diallo, LocalDate.of(2026, 12, 15), "08:00", "10:00");

        // Two hours on the 14th at 4 000 plus two hours on the 15th at 6 000, the rate starting
        // that day: 8 000 + 12 000 = 20 000.
        assertEquals(20_000, feuille(diallo).resteAVerser());
        assertEquals(20_000, paiements.payerHeures(diallo, DEBUT, FIN, FIN, "Espèces").getMontant());
        // Rien ne reste à payer : un second règlement de la période est refusé.
        assertThrows(ServiceException.class, () -> paiements.payerHeures(diallo, DEBUT, FIN, FIN, "Espèces"));
    }

    @Test
    void reglementRefuseSansRienEcrireSiUneSeanceNaPasDeTaux() {
        remuneration.definirModeRemuneration(diallo, "HORAIRE", null);
        // The only rate starts on 10 December, so the 3 December session has no rate and the sheet
        // flags it.
        remuneration.definirTauxHoraire(diallo, 5000, LocalDate.of(2026, 12, 10));
        seance(diallo, LocalDate.of(2026, 12, 3), "08:00", "10:00");
        seance(diallo, LocalDate.of(2026, 12, 12), "08:00", "10:00");
        absence(diallo, LocalDate.of(2026, 12, 4), 1000);
        assertTrue(feuille(diallo).tauxManquant());

        // The whole settlement is refused even though the 12 December session has a rate: no
        // payment row, no session paid and no absence deducted.
        assertThrows(ServiceException.class, () -> paiements.payerHeures(diallo, DEBUT, FIN, FIN, "Espèces"));
        assertTrue(paiements.listerPaiementsParProfesseur(diallo).isEmpty());
        assertTrue(heures.listerHeuresParProfesseur(diallo).stream().noneMatch(HeureProfesseur::estPayee));
        assertFalse(absences.listerAbsencesParProfesseur(diallo).get(0).estDeduite());
    }

    @Test
    void refusDesSaisiesEtReglementsHorsRegle() {
        // Pas de mode horaire : pas de séance ; mode inconnu et salaire nul refusés.
        assertThrows(ServiceException.class, () -> seance(diallo, DEBUT, "08:00", "10:00"));
        assertThrows(ServiceException.class, () -> remuneration.definirModeRemuneration(diallo, "FORFAIT", null));
        assertThrows(ServiceException.class, () -> remuneration.definirModeRemuneration(ndiaye, "SALAIRE_FIXE", 0.0));
        // A zero hourly rate is refused too.
        assertThrows(ServiceException.class, () -> remuneration.definirTauxHoraire(diallo, 0, DEBUT));

        remuneration.definirModeRemuneration(diallo, "HORAIRE", null);
        remuneration.definirTauxHoraire(diallo, 1000, DEBUT);
        // A session whose end equals its start is refused.
        assertThrows(ServiceException.class, () -> seance(diallo, DEBUT, "10:00", "10:00"));
        // Two hours at 1 000 makes 2 000 due for the period.
        HeureProfesseur payee = seance(diallo, LocalDate.of(2026, 12, 2), "08:00", "10:00");
        // Une retenue qui atteint le dû bloque le règlement.
        AbsenceProfesseur lourde = absence(diallo, LocalDate.of(2026, 12, 3), 2000);
        // A 2 000 deduction equals the 2 000 due, so settlement is refused. Lowered to 500, the
        // period pays 1 500.
        assertThrows(ServiceException.class, () -> paiements.payerHeures(diallo, DEBUT, FIN, FIN, "Espèces"));
        lourde.setMontantRetenue(500);
        absences.modifierAbsence(lourde);
        paiements.payerHeures(diallo, DEBUT, FIN, FIN, "Espèces");

        // Séance payée et absence déduite ne se corrigent ni ne se suppriment plus.
        payee.setHeureFin(LocalTime.of(11, 0));
        // payee and lourde are the objects returned when they were recorded. Once settled, editing
        // or deleting either is refused.
        assertThrows(ServiceException.class, () -> heures.modifierHeure(payee));
        assertThrows(ServiceException.class, () -> heures.supprimerHeure(payee.getId()));
        assertThrows(ServiceException.class, () -> absences.modifierAbsence(lourde));
        assertThrows(ServiceException.class, () -> absences.supprimerAbsence(lourde.getId()));

        // Absence à l'horaire incomplet ; salaire fixe d'un professeur à l'heure ; deux salaires le même mois.
        AbsenceProfesseur incomplete = new AbsenceProfesseur();
        incomplete.setIdProfesseur(diallo);
        incomplete.setDate(DEBUT);
        incomplete.setHeureDebut(LocalTime.of(8, 0));
        // Only a start hour is set, without an end, so the absence is refused.
        assertThrows(ServiceException.class, () -> absences.enregistrerAbsence(incomplete));
        // diallo is paid by the hour, so settling a fixed salary for him is refused.
        assertThrows(ServiceException.class, () -> paiements.payerSalaireFixe(diallo, 12, 2026, FIN, "Espèces"));
        remuneration.definirModeRemuneration(ndiaye, "SALAIRE_FIXE", 100_000.0);
        paiements.payerSalaireFixe(ndiaye, 12, 2026, FIN, "Espèces");
        // A second December salary for ndiaye is refused, and only one payment row exists.
        assertThrows(ServiceException.class, () -> paiements.payerSalaireFixe(ndiaye, 12, 2026, FIN, "Espèces"));
        assertEquals(1, paiements.listerPaiementsParProfesseur(ndiaye).size());
    }
}
