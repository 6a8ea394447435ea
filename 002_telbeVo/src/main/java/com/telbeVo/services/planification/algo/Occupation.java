package com.telbeVo.services.planification.algo;

/**
 * Vue de l'occupation d'une ressource sur la grille hebdo.
 *
 * <p>Encapsule un masque {@code long} de bits (un bit par créneau de la semaine,
 * cf. {@link com.telbeVo.services.planification.modele.GrilleHoraire#totalCreneaux()}).
 *
 * <p>Répond en {@code O(1)} aux questions :
 * <ul>
 *   <li>« ce créneau-là est-il libre ? » via {@link #estLibre(long)}</li>
 *   <li>« combien d'heures occupées cette ressource ? » via {@link #heuresOccupees()}</li>
 * </ul>
 *
 * <p>Mutable ; non thread-safe.
 */
public final class Occupation {

    /** Bits à 1 = créneaux occupés. */
    private long masque;

    public Occupation() {
        this(0L);
    }

    public Occupation(long masqueInitial) {
        this.masque = masqueInitial;
    }

    /** {@code true} si l'intersection avec {@code creneaux} est vide. */
    public boolean estLibre(long creneaux) {
        // A long holds 64 bits, so one week's grid must fit in 64 slots.
        return (masque & creneaux) == 0L;
    }

    /** Marque ces créneaux comme occupés (union ensembliste). */
    public void occuper(long creneaux) {
        // Idempotent: occupying an already occupied slot changes nothing, and nothing records who
        // occupied it.
        this.masque |= creneaux;
    }

    /** Marque ces créneaux comme libres (différence ensembliste). */
    public void liberer(long creneaux) {
        // Clears bits whoever set them, so freeing a wider mask than was occupied also frees other
        // occupants.
        this.masque &= ~creneaux;
    }

    /** Nombre de créneaux occupés. */
    public int heuresOccupees() {
        return Long.bitCount(masque);
    }

    /** Lecture brute du masque (utile pour copy / restore lors d'un retour-arrière). */
    public long masque() {
        return masque;
    }
}
