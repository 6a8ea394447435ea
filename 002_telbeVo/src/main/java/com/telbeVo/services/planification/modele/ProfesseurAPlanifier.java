/*
 * A teacher to schedule, with an id and a name that must not be null.
 */
package com.telbeVo.services.planification.modele;

import java.util.Objects;

/** Un professeur à planifier. */
public record ProfesseurAPlanifier(int id, String nom) {
    public ProfesseurAPlanifier {
        Objects.requireNonNull(nom, "nom");
    }
}
