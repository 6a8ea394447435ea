package com.telbeVo.services.planification.algo;

import java.util.Map;

/**
 * Snapshot immuable de l'état d'un {@link ContexteRecherche} pour retour-arrière.
 *
 * <p>Capture les 4 vues d'occupation (classe / professeur / salle / jours-utilisés)
 * et la table d'affectation courante : snapshot avant chaque tentative,
 * restauration si échec.
 */
public record EtatRecherche(
        Map<Integer, Long> occupationClasse,
        Map<Integer, Long> occupationProfesseur,
        Map<Integer, Long> occupationSalle,
        Map<Long, Integer> joursUtilises,
        Map<Integer, Position> affectation
) {
    /**
     * Copies again so the snapshot stays fixed if the caller's maps change. Map.copyOf throws
     * NullPointerException on null keys or values.
     */
    public EtatRecherche {
        occupationClasse = Map.copyOf(occupationClasse);
        occupationProfesseur = Map.copyOf(occupationProfesseur);
        occupationSalle = Map.copyOf(occupationSalle);
        joursUtilises = Map.copyOf(joursUtilises);
        affectation = Map.copyOf(affectation);
    }
}
