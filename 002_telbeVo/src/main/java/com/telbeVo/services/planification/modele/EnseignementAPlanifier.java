package com.telbeVo.services.planification.modele;

import java.util.Objects;

/**
 * Un enseignement à planifier : le volume horaire hebdomadaire d'une matière donnée pour une classe
 * donnée, assuré par un professeur donné.
 *
 * @param id identifiant de l'enseignement
 * @param idClasse classe concernée
 * @param idMatiere matière enseignée
 * @param nomMatiere libellé de la matière
 * @param idProfesseur professeur responsable
 * @param volumeHoraireHebdo nombre de créneaux à placer par semaine
 * @param typeSalleRequis type de salle requis
 * @param matiereFondamentale vrai si la matière est fondamentale
 */
public record EnseignementAPlanifier(int id, int idClasse, int idMatiere, String nomMatiere, int idProfesseur,
                                     int volumeHoraireHebdo, TypeSalle typeSalleRequis, boolean matiereFondamentale) {
    public EnseignementAPlanifier {
        Objects.requireNonNull(nomMatiere, "nomMatiere");
        // Zero is accepted, meaning the enseignement has no slot to place.
        if (volumeHoraireHebdo < 0) {
            throw new IllegalArgumentException("Le volume horaire hebdomadaire ne peut pas être négatif.");
        }
    }
}
