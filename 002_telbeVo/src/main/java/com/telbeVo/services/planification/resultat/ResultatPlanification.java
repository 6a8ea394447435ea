package com.telbeVo.services.planification.resultat;

import java.util.List;
import java.util.Objects;

/**
 * Résultat d'une recherche de planification.
 *
 * @param statut état de la recherche
 * @param seances placements produits
 * @param blocsNonPlaces blocs restés non placés
 * @param diagnostics causes détectées lorsque le problème est infaisable
 * @param dureeRechercheMillis durée consacrée à la recherche
 */
public record ResultatPlanification(
    StatutPlanification statut,
    List<SeanceProposee> seances,
    List<BlocNonPlace> blocsNonPlaces,
    List<ProblemeFaisabilite> diagnostics,
    long dureeRechercheMillis
) {

    /**
     * A null list or a null element makes List.copyOf throw, so the factories pass List.of() for
     * unused parts. Statut is never checked against the list contents.
     */
    public ResultatPlanification {
        Objects.requireNonNull(statut, "statut");
        seances = List.copyOf(seances);
        blocsNonPlaces = List.copyOf(blocsNonPlaces);
        diagnostics = List.copyOf(diagnostics);
    }

    public static ResultatPlanification succes(List<SeanceProposee> seances,
        long dureeMillis) {
        return new ResultatPlanification(StatutPlanification.SUCCES, seances, List.of(), List.of(),
                dureeMillis);
    }

    public static ResultatPlanification partiel(List<SeanceProposee> seances,
        List<BlocNonPlace> blocsNonPlaces, long dureeMillis) {
        return new ResultatPlanification(StatutPlanification.PARTIEL, seances, blocsNonPlaces,
                List.of(), dureeMillis);
    }

    /**
     * Always no placements, no unplaced blocks and a duration of 0.
     */
    public static ResultatPlanification infaisable(List<ProblemeFaisabilite> diagnostics) {
        return new ResultatPlanification(StatutPlanification.INFAISABLE, List.of(), List.of(),
                diagnostics, 0L);
    }

    public static ResultatPlanification tempsEcoule(List<SeanceProposee> seances,
        List<BlocNonPlace> blocsNonPlaces, long dureeMillis) {
        return new ResultatPlanification(StatutPlanification.TEMPS_ECOULE, seances, blocsNonPlaces,
                List.of(), dureeMillis);
    }

    /**
     * PARTIEL and TEMPS_ECOULE give false even when seances is non-empty.
     */
    public boolean estSucces() {
        return statut == StatutPlanification.SUCCES;
    }
}
