package com.telbeVo.services.planification.modele;

import java.util.Objects;

/**
 * Une salle disponible sur la période planifiée.
 *
 * @param id identifiant de la salle
 * @param nom nom de la salle
 * @param type type fonctionnel de la salle
 * @param capacite capacité en places
 */
public record SalleDisponible(int id, String nom, TypeSalle type, int capacite) {
    /**
     * nom and type are required. A capacity of zero is accepted.
     */
    public SalleDisponible {
        Objects.requireNonNull(nom, "nom");
        Objects.requireNonNull(type, "type");
        if (capacite < 0) {
            throw new IllegalArgumentException("La capacité d'une salle ne peut pas être négative.");
        }
    }
}
