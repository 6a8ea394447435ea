package com.telbeVo.services.planification.resultat;

import java.util.Objects;

/**
 * Ressource partagée désignée par sa nature et son identifiant.
 */
public record RessourcePartagee(Nature nature, int id) {

    public enum Nature {
        CLASSE, PROFESSEUR, SALLE
    }

    /**
     * Only nature is required; id accepts any int, including zero and negatives.
     */
    public RessourcePartagee {
        Objects.requireNonNull(nature, "nature");
    }
}
