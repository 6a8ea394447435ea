/*
 * Tests the dashboard indicators on rows inserted directly into the test database, and the rules
 * that decide which screens, sections and cards a role and a licence open. The first test inserts
 * rows with soft-deleted rows mixed in and traces each count and sum through
 * TableauDeBordController. The second test calls PermissionService and SectionTableauDeBord, then
 * narrows the global ContexteLicence. The @AfterEach method restores a licence carrying every
 * module, so the narrowed licence does not leak into other tests.
 */
package com.telbeVo.services;

import com.telbeVo.BaseDeTest;
import com.telbeVo.controllers.TableauDeBordController;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.Licence;
import com.telbeVo.models.ModuleFonctionnel;
import com.telbeVo.services.dto.IndicateursFinance;
import com.telbeVo.services.dto.IndicateursPedagogie;
import com.telbeVo.services.dto.IndicateursScolarite;
import com.telbeVo.services.licence.ContexteLicence;
import com.telbeVo.utils.DBConnexion;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.List;
import java.util.Set;

import static com.telbeVo.services.PermissionService.Ecran;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Tableau de bord sur des chiffres posés dans la base de test, et ce que rôle et licence ouvrent. */
class TableauDeBordTest {

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
    }

    @AfterEach
    void licenceComplete() {
        // The licence context is shared by every test. It is reset with ModuleFonctionnel.tous()
        // after each one.
        ContexteLicence.definir(new Licence(3, "TEST", "École test", "2025-01-01", 99, "PREMIUM",
                ModuleFonctionnel.tous(), null, null));
    }

    private static String t(LocalDateTime date) {
        // Drops the sub-second part and quotes the result, so it can be placed directly in an SQL
        // literal.
        return "'" + Timestamp.valueOf(date.withNano(0)) + "'";
    }

    @Test
    void quatreSections_chiffresDeLAnneeActive() throws Exception {
        // One time point dates every row and also gives the month being measured.
        LocalDateTime maintenant = LocalDateTime.now();
        LocalDate jour = maintenant.toLocalDate();
        try (Connection connexion = DBConnexion.getConnection(); Statement sql = connexion.createStatement()) {
            // The active year runs from 3 months before today to 7 months after. Class 3,
            // inscription 4, the 99 999 payment and the 1 000 expense are marked deleted, so they
            // must not be counted.
            for (String instruction : List.of(
                    "INSERT INTO anneescolaire (id, libelle, dateDebut, dateFin, active) VALUES (1, 'Année', '"
                            + jour.minusMonths(3) + "', '" + jour.plusMonths(7) + "', TRUE)",
                    "INSERT INTO semestre VALUES (1, 1, 1, '" + jour.minusMonths(3) + "', '" + jour.plusMonths(2) + "')",
                    "INSERT INTO classescolaire (id, nom, idAnnee) VALUES (1, '6e A', 1), (2, '5e B', 1), (3, 'Ancienne', 1)",
                    "UPDATE classescolaire SET supprime = TRUE WHERE id = 3",
                    "INSERT INTO eleve (id, nom, prenom) VALUES (1, 'Ba', 'Moussa'), (2, 'Ndiaye', 'Fatou'), (3, 'Sow', 'Ibra'), (4, 'Fall', 'Awa')",
                    "INSERT INTO photoeleve (idEleve, photo) VALUES (1, X'00')",
                    "INSERT INTO inscription (id, idAnnee, idClasse, idEleve, dateInscription, status, supprime) VALUES "
                            + "(1, 1, 1, 1, " + t(maintenant.minusMonths(1)) + ", 'COMPLETED', FALSE), "
                            + "(2, 1, 1, 2, " + t(maintenant) + ", 'COMPLETED', FALSE), "
                            + "(3, 1, 2, 3, " + t(maintenant) + ", 'COMPLETED', FALSE), "
                            + "(4, 1, 2, 4, " + t(maintenant) + ", 'COMPLETED', TRUE)",
                    "INSERT INTO paiement (idEleve, idInscription, typePaiement, montant, datePaiement, supprime) VALUES "
                            + "(1, 1, 'SCOLARITE', 20000, " + t(maintenant.minusMonths(1)) + ", FALSE), "
                            + "(2, 2, 'INSCRIPTION', 15000, " + t(maintenant) + ", FALSE), "
                            + "(3, 3, 'INSCRIPTION', 15000, " + t(maintenant) + ", FALSE), "
                            + "(3, 3, 'SCOLARITE', 99999, " + t(maintenant) + ", TRUE)",
                    "INSERT INTO enseignement (id, idClasse, idProf, idMatiere) VALUES (1, 1, 1, 1)",
                    "INSERT INTO evaluation VALUES (1, 1, 1, 'Devoir 1', 'DEVOIR', '" + jour + "')",
                    "INSERT INTO note (idEval, idEleve, valeur) VALUES (1, 1, 14.5)",
                    "INSERT INTO budgetdepense (idCategorie, idAnnee, montantPrevu) VALUES (1, 1, 50000)",
                    "INSERT INTO depense (idCategorie, idAnnee, libelle, montant, date, supprime) VALUES "
                            + "(1, 1, 'Craies', 32000, '" + jour + "', FALSE), (1, 1, 'Annulée', 1000, '" + jour + "', TRUE)",
                    "INSERT INTO heure_professeur (idProfesseur, date, heureDebut, heureFin, idPaiement) VALUES "
                            + "(1, '" + jour + "', '08:00', '10:00', NULL), (2, '" + jour + "', '08:00', '10:00', 7)")) {
                sql.executeUpdate(instruction);
            }
        }
        TableauDeBordController controleur = new TableauDeBordController();
        AnneeScolaire annee = new AnneeScolaireService().getAnneeActive();
        YearMonth mois = YearMonth.from(maintenant);

        IndicateursScolarite scolarite = controleur.chargerScolarite(annee.getId(), mois);
        // Pupils: 3, because inscription 4 is deleted. Inscriptions this month: 2, namely
        // inscriptions 2 and 3, since inscription 1 is dated last month. Classes without a
        // teacher: 1, class 2, because class 1 has a teaching row and class 3 is deleted. Pupils
        // without a photo: 2, namely pupils 2 and 3.
        assertEquals(List.of(3, 2, 1, 2), List.of(scolarite.totalEleves(), scolarite.totalInscriptionsDuMois(),
                scolarite.nombreClassesSansProfesseur(), scolarite.totalElevesSansPhoto()));

        IndicateursFinance finance = controleur.chargerFinance(annee, mois);
        // This month: 15 000 + 15 000 = 30 000, because the 99 999 payment is deleted. Last month:
        // 20 000. Expenses: 32 000, because the 1 000 expense is deleted. Budget: 50 000.
        assertEquals(List.of(30000.0, 20000.0, 32000.0, 50000.0), List.of(finance.encaisseMois(),
                finance.encaisseMoisPrecedent(), finance.depensesAnnee(), finance.budgetAnnee()));
        // (30 000 − 20 000) / 20 000 × 100 = 50.
        assertEquals(50.0, finance.evolutionEncaissementPourcent());
        // Only teacher 1 has an hours row with no payment linked to it, while teacher 2's row
        // points to payment 7.
        assertEquals(1, finance.professeursEnAttenteRemuneration());

        IndicateursPedagogie pedagogie = controleur.chargerPedagogie(annee.getId());
        // One evaluation in class 1, which has pupils 1 and 2, so 2 notes are expected and 1 is
        // entered. That leaves no class ready, out of 2 classes that are not deleted.
        assertEquals(List.of(1, 2, 1, 0, 2), List.of(pedagogie.totalEvaluations(), pedagogie.totalNotesAttendues(),
                pedagogie.totalNotesSaisies(), pedagogie.nombreClassesPretes(), pedagogie.nombreClasses()));

        // The only active account is the administrator created by the preparation.
        assertEquals(1, controleur.chargerAdministration().comptesActifs());
    }

    @Test
    void rolesEtModules_ouvrentEcransSectionsEtCartes() {
        Set<ModuleFonctionnel> pedagogieSeule = Set.of(ModuleFonctionnel.PEDAGOGIE);
        // COMPTABLE opens PAIEMENTS even with an empty module set.
        assertTrue(PermissionService.estAutorise(Set.of("COMPTABLE"), Ecran.PAIEMENTS, Set.of()));
        // SECRETAIRE is refused UTILISATEURS even with every module.
        assertFalse(PermissionService.estAutorise(Set.of("SECRETAIRE"), Ecran.UTILISATEURS, ModuleFonctionnel.tous()));
        // ADMIN loses DEPENSES when the modules are only PEDAGOGIE.
        assertFalse(PermissionService.estAutorise(Set.of("ADMIN"), Ecran.DEPENSES, pedagogieSeule));
        // Spaces around the role and lowercase letters do not stop " sg " from opening BULLETINS.
        assertTrue(PermissionService.estAutorise(Set.of(" sg "), Ecran.BULLETINS, pedagogieSeule));
        assertEquals(List.of(SectionTableauDeBord.SCOLARITE), SectionTableauDeBord.visiblesPour(Set.of("SECRETAIRE")));
        assertEquals(List.of(SectionTableauDeBord.FINANCE), SectionTableauDeBord.visiblesPour(Set.of("COMPTABLE")));

        // From here the global licence carries only COMPTABILITE.
        ContexteLicence.definir(new Licence(3, "TEST", "École test", "2025-01-01", 99, "ESSENTIEL",
                Set.of(ModuleFonctionnel.COMPTABILITE), null, null));
        // Under this licence ADMIN sees three sections, none of them pedagogy.
        assertEquals(List.of(SectionTableauDeBord.SCOLARITE, SectionTableauDeBord.FINANCE, SectionTableauDeBord.ADMINISTRATION),
                SectionTableauDeBord.visiblesPour(Set.of("ADMIN")));
        assertEquals(3, SectionTableauDeBord.FINANCE.libellesOuverts().size());
        assertEquals(3, SectionTableauDeBord.SCOLARITE.libellesOuverts().size());
        // This form takes no module set and is refused under the licence set above.
        assertThrows(ServiceException.class, () -> PermissionService.exigerAutorisation(Set.of("ADMIN"), Ecran.MATIERES));
    }
}
