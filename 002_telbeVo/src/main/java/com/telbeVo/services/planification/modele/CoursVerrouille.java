package com.telbeVo.services.planification.modele;

import java.util.Objects;

/**
 * Un cours verrouillé : créneau existant à laisser intact pendant la replanification.
 *
 * @param idCours identifiant du cours existant
 * @param idEnseignement enseignement correspondant
 * @param idClasse classe occupée
 * @param idProfesseur professeur occupé
 * @param idSalle salle occupée
 * @param jour jour de l'occurrence
 * @param positionDebut créneau de départ
 * @param duree durée en créneaux
 */
public record CoursVerrouille(int idCours, int idEnseignement, int idClasse, int idProfesseur, int idSalle,
                              Jour jour, int positionDebut, int duree) {
    public CoursVerrouille {
        Objects.requireNonNull(jour, "jour");
        // Only lower bounds are checked. The record has no grid, so whether positionDebut + duree
        // fits in the day is not checked here.
        if (positionDebut < 0) {
            throw new IllegalArgumentException("La position de début d'un cours verrouillé ne peut pas être négative.");
        }
        if (duree <= 0) {
            throw new IllegalArgumentException("La durée d'un cours verrouillé doit être positive.");
        }
    }
}
