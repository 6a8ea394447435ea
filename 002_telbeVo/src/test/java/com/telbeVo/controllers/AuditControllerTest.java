/*
 * Tests the audit log as other screens write to it and as AuditController.consulter reads it back,
 * newest first, filtered by a date range, a user name and an action. The first test creates an
 * account, activates a year and saves the school settings. It then expects these actions, after
 * the session's own login, at the head of today's log, and exports them to PDF. The second test
 * writes events just inside and just outside one month to show that both bounds are included. The
 * third test covers an inverted range, a role that may not read the log, and an event written with
 * no session, which the administrator then does not find.
 */
package com.telbeVo.controllers;

import com.telbeVo.BaseDeTest;
import com.telbeVo.EcoleDeTest;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.EvenementAudit;
import com.telbeVo.models.ParametresEtablissement;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.services.AuditService;
import com.telbeVo.services.AuthService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Journal d'audit : ce que les autres écrans y écrivent, sa consultation filtrée et son export. */
class AuditControllerTest {

    private final AuditController audit = new AuditController();

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
    }

    private static List<String> actions(List<EvenementAudit> evenements) {
        return evenements.stream().map(EvenementAudit::getAction).toList();
    }

    /**
     * Writes the event directly through AuditService with only time, user and action set, so the
     * date tests control each timestamp exactly.
     */
    private static void evenement(LocalDateTime quand, String qui, String action) {
        EvenementAudit e = new EvenementAudit();
        e.setDateHeure(quand);
        e.setNomUtilisateur(qui);
        e.setAction(action);
        new AuditService().enregistrer(e);
    }

    @Test
    void lesOperationsDesAutresEcransSeRetrouventDansLeJournalDuJourEtSExportent() throws Exception {
        Utilisateur compte = new Utilisateur();
        compte.setUsername("mariama");
        compte.setNomComplet("Mariama Diop");
        compte.setRoles(Set.of("SECRETAIRE"));
        new UtilisateurController().creerUtilisateur(compte, "Ecole2025");
        // Activating a year through its controller is what writes ANNEE_ACTIVEE.
        new AnneeScolaireController().activerAnneeScolaire(EcoleDeTest.annee(2026, false).getId());
        ParametresEtablissement parametres = new ParametresEtablissement();
        parametres.setAdresse("Rue 10, Dakar");
        new ParametresEtablissementController().enregistrer(parametres);

        LocalDate aujourdhui = LocalDate.now();
        // The range runs from midnight to LocalTime.MAX, the last nanosecond of today; null user
        // and action leave those filters open.
        List<EvenementAudit> duJour = audit.consulter(aujourdhui.atStartOfDay(), aujourdhui.atTime(LocalTime.MAX), null, null);
        // Les plus récents d'abord, après la connexion de la session de test.
        assertEquals(List.of("ETABLISSEMENT_MODIFIE", "ANNEE_ACTIVEE", "COMPTE_CREE", "CONNEXION"),
                actions(duJour).subList(0, 4));
        // The event carries the acting user and that user's role, here the administrator.
        assertEquals(BaseDeTest.ADMIN, duJour.get(0).getNomUtilisateur());
        assertEquals("ADMIN", duJour.get(0).getRole());
        // Nothing falls in the nine days before today, because every event here was written today.
        assertTrue(audit.consulter(aujourdhui.minusDays(9).atStartOfDay(),
                aujourdhui.minusDays(1).atTime(LocalTime.MAX), null, null).isEmpty());

        File pdf = new RapportController().genererJournalAuditPdf(duJour, "Du jour");
        assertTrue(pdf.isFile());
        byte[] contenu = Files.readAllBytes(pdf.toPath());
        // A PDF file starts with the bytes "%PDF", which shows the export produced a PDF rather
        // than just a file.
        assertEquals("%PDF", new String(contenu, 0, 4));
    }

    @Test
    void bornesDeDatesIncluses() {
        // Four events: one second before the month, the first instant of the month, the last
        // second of the month, and the first instant of the next month.
        evenement(LocalDateTime.of(2020, 11, 30, 23, 59, 59), "avant", "CONNEXION");
        evenement(LocalDateTime.of(2020, 12, 1, 0, 0), "premier", "CONNEXION");
        evenement(LocalDateTime.of(2020, 12, 31, 23, 59, 59), "dernier", "DECONNEXION");
        evenement(LocalDateTime.of(2021, 1, 1, 0, 0), "apres", "CONNEXION");

        List<EvenementAudit> decembre = audit.consulter(LocalDate.of(2020, 12, 1).atStartOfDay(),
                LocalDate.of(2020, 12, 31).atTime(LocalTime.MAX), null, null);
        // Only the two events inside the month are returned, the later one first, so both bounds
        // are inclusive.
        assertEquals(List.of("dernier", "premier"), decembre.stream().map(EvenementAudit::getNomUtilisateur).toList());
        assertEquals(List.of("dernier"), audit.consulter(LocalDate.of(2020, 12, 1).atStartOfDay(),
                LocalDate.of(2020, 12, 31).atTime(LocalTime.MAX), null, "DECONNEXION")
                .stream().map(EvenementAudit::getNomUtilisateur).toList());
        // With both dates null the range is open, and the user filter alone matches one event.
        assertEquals(1, audit.consulter(null, null, "apres", null).size());
    }

    @Test
    void refusPeriodeInverseeEtRoleSansAccesAucunJournalHorsSession() throws Exception {
        // A range whose start comes after its end is refused.
        assertThrows(ServiceException.class, () -> audit.consulter(LocalDateTime.of(2020, 12, 2, 0, 0),
                LocalDateTime.of(2020, 12, 1, 0, 0), null, null));

        Utilisateur secretaire = new Utilisateur();
        secretaire.setUsername("secretaire");
        secretaire.setNomComplet("Secrétaire");
        secretaire.setRoles(Set.of("SECRETAIRE"));
        new UtilisateurController().creerUtilisateur(secretaire, "Ecole2025");
        // The secretary can log in but is refused the log.
        assertTrue(AuthService.getInstance().login("secretaire", "Ecole2025").reussie());
        assertThrows(ServiceException.class, () -> audit.consulter(null, null, null, null));

        AuthService.getInstance().logout();
        // This event is written after logout, so no user is in session; the test expects no
        // ANNEE_ACTIVEE event to be readable afterwards.
        AuditService.journaliser(AuditService.ANNEE_ACTIVEE, "annee_scolaire", 1, "hors session");
        assertTrue(AuthService.getInstance().login(BaseDeTest.ADMIN, BaseDeTest.MOT_DE_PASSE).reussie());
        assertTrue(audit.consulter(null, null, null, AuditService.ANNEE_ACTIVEE).isEmpty());
    }
}
