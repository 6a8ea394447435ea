/*
 * Builds a planning input holding one class, two teachers, one room and two teachings, each with a
 * chosen weekly hour count. The planner is run on it twice. A feasible load must have every hour
 * placed with no day and slot used twice. An overloaded class must yield no sessions, only a
 * class-load feasibility diagnostic.
 */
package com.telbeVo.services.planification;

import com.telbeVo.services.planification.modele.ClasseAPlanifier;
import com.telbeVo.services.planification.modele.EnseignementAPlanifier;
import com.telbeVo.services.planification.modele.EntreePlanification;
import com.telbeVo.services.planification.modele.ProfesseurAPlanifier;
import com.telbeVo.services.planification.modele.SalleDisponible;
import com.telbeVo.services.planification.modele.TypeSalle;
import com.telbeVo.services.planification.resultat.CodeFaisabilite;
import com.telbeVo.services.planification.resultat.ResultatPlanification;
import com.telbeVo.services.planification.resultat.SeanceProposee;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Génération d'un emploi du temps, entrée construite comme le fait
 * {@link GenerationEmploiDuTempsService} : une classe, ses enseignements, ses
 * professeurs et le parc de salles, sur la grille par défaut.
 */
class PlanificateurEmploiDuTempsTest {

    /**
     * The two teachings have ids 1000 and 1001 and belong to class 1. Only the hour counts vary
     * between tests.
     */
    private static EntreePlanification entree(int heuresMaths, int heuresFrancais) {
        return EntreePlanification.builder(ParametresGrille.parDefaut().versGrilleHoraire())
                .avecClasse(new ClasseAPlanifier(1, "6e A", 30, 10, -1L))
                .avecProfesseur(new ProfesseurAPlanifier(100, "Diallo Awa"))
                .avecProfesseur(new ProfesseurAPlanifier(200, "Ba Oumar"))
                .avecSalle(new SalleDisponible(10, "Salle 1", TypeSalle.STANDARD, 35))
                .avecEnseignement(new EnseignementAPlanifier(1000, 1, 1, "Mathématiques", 100,
                        heuresMaths, null, false))
                .avecEnseignement(new EnseignementAPlanifier(1001, 1, 2, "Français", 200,
                        heuresFrancais, null, false))
                .build();
    }

    @Test
    void placeToutesLesHeuresSansConflit() {
        // The default search parameters are kept apart from the two budgets passed to avecBudgets.
        ResultatPlanification resultat = new PlanificateurEmploiDuTemps()
                .planifier(entree(5, 4), ParametresRecherche.parDefaut().avecBudgets(5_000, 200));

        assertTrue(resultat.estSucces(), () -> "statut : " + resultat.statut());
        int heuresMaths = 0;
        int heuresFrancais = 0;
        // Each hour a session covers becomes a "day/position" key. A two-hour session on day 1
        // starting at position 3 adds "1/3" and "1/4". A duplicate key makes add return false and
        // fails the test.
        Set<String> creneauxPris = new HashSet<>();
        for (SeanceProposee seance : resultat.seances()) {
            // Only one room exists, so every session must be placed in room 10.
            assertEquals(10, seance.idSalle());
            for (int i = 0; i < seance.duree(); i++) {
                assertTrue(creneauxPris.add(seance.jour() + "/" + (seance.positionDebut() + i)),
                        "deux séances sur le même créneau");
            }
            // With only two teachings, any session that isn't 1000 is counted as French.
            if (seance.idEnseignement() == 1000) {
                heuresMaths += seance.duree();
            } else {
                heuresFrancais += seance.duree();
            }
        }
        // The totals must equal the requested 5 and 4 hours exactly. Placing fewer or extra hours
        // both fail.
        assertEquals(5, heuresMaths);
        assertEquals(4, heuresFrancais);
    }

    @Test
    void classeSurchargeeDiagnostiqueeSansRecherche() {
        // Grille par défaut : 6 créneaux sur les jours ouvrés ; 60 heures n'y tiennent pas.
        ResultatPlanification resultat = new PlanificateurEmploiDuTemps()
                .planifier(entree(40, 20), ParametresRecherche.parDefaut());

        // The load is rejected before any search, so no session at all is proposed.
        assertTrue(resultat.seances().isEmpty());
        assertTrue(resultat.diagnostics().stream()
                .anyMatch(p -> p.code() == CodeFaisabilite.F1_CHARGE_CLASSE));
    }
}
