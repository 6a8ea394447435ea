package com.telbeVo.services.planification.modele;

import java.util.Objects;

/**
 * Une plage pendant laquelle une salle est occupée.
 *
 * @param idSalle salle occupée
 * @param jour jour de la plage
 * @param positionDebut créneau de départ (index dans la journée)
 * @param duree durée de la plage en créneaux
 */
public record IndisponibiliteSalle(int idSalle, Jour jour, int positionDebut, int duree) {

    public IndisponibiliteSalle {
        Objects.requireNonNull(jour, "jour");
        // Only lower bounds are checked. With no grid available, the end of the range is not
        // compared with the day length.
        if (positionDebut < 0) {
            throw new IllegalArgumentException("La position de début d'une indisponibilité ne peut pas être négative.");
        }
        if (duree <= 0) {
            throw new IllegalArgumentException("La durée d'une indisponibilité doit être positive.");
        }
    }
}
