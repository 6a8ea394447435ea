package com.telbeVo.services.planification.resultat;

import com.telbeVo.services.planification.modele.Jour;

import java.util.Objects;

/**
 * Séance placée au retour de la planification.
 *
 * @param idEnseignement identifiant de l'enseignement servi
 * @param idClasse identifiant de la classe
 * @param idProfesseur identifiant du professeur
 * @param idSalle identifiant de la salle
 * @param jour jour de placement
 * @param positionDebut position du premier créneau dans la grille
 * @param duree nombre de créneaux occupés
 * @param verrouille {@code true} si la place appartenait à un verrou administrateur
 */
public record SeanceProposee(
    int idEnseignement,
    int idClasse,
    int idProfesseur,
    int idSalle,
    Jour jour,
    int positionDebut,
    int duree,
    boolean verrouille
) {

    /**
     * Only these two rules hold: the ids and the end of the séance are not bounded by the grid. A
     * start of 2 with duree 3 covers positions 2, 3 and 4.
     */
    public SeanceProposee {
        Objects.requireNonNull(jour, "jour");
        if (duree <= 0) {
            throw new IllegalArgumentException("La durée d'une séance doit être positive.");
        }
        if (positionDebut < 0) {
            throw new IllegalArgumentException(
                "La position de début d'une séance ne peut pas être négative."
            );
        }
    }
}
