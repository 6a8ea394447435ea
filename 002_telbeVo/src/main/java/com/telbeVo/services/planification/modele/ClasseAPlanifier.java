package com.telbeVo.services.planification.modele;

import java.util.Objects;

/**
 * Une classe (groupe d'élèves) à planifier.
 *
 * @param id identifiant de la classe
 * @param nom libellé de la classe
 * @param effectif nombre d'élèves
 * @param idSalleAttitree salle de classe attitrée
 * @param masqueDisponibilite masque de bits des créneaux où la classe est disponible, ou le sentinel
 *                            {@link #TOUJOURS_DISPONIBLE}
 */
public record ClasseAPlanifier(int id, String nom, int effectif, int idSalleAttitree, long masqueDisponibilite) {

    /** Sentinel : la classe est disponible sur tous les créneaux de la grille. */
    public static final long TOUJOURS_DISPONIBLE = -1L;

    public ClasseAPlanifier {
        Objects.requireNonNull(nom, "nom");
        // An effectif of zero is accepted.
        if (effectif < 0) {
            throw new IllegalArgumentException("L'effectif d'une classe ne peut pas être négatif.");
        }
    }

    /** Constructeur sans masque : classe toujours disponible. */
    public ClasseAPlanifier(int id, String nom, int effectif, int idSalleAttitree) {
        this(id, nom, effectif, idSalleAttitree, TOUJOURS_DISPONIBLE);
    }

    /**
     * Le masque de disponibilité effectif : le masque fourni, ou la semaine complète de la grille pour
     * le sentinel {@link #TOUJOURS_DISPONIBLE}.
     */
    public long masqueDisponibiliteEffectif(GrilleHoraire grille) {
        // The sentinel -1L sets all 64 bits, so it is narrowed to the grid's real size. A 5 x 8
        // grid gives the 40 low bits.
        return masqueDisponibilite == TOUJOURS_DISPONIBLE ? grille.masqueSemaineComplete() : masqueDisponibilite;
    }
}
