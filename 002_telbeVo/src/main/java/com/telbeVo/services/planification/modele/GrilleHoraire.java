package com.telbeVo.services.planification.modele;

import java.util.List;
import java.util.Objects;

/**
 * Grille horaire hebdomadaire : jours ouvrés par semaine et créneaux par jour, représentée sur au plus
 * 64 créneaux pour tenir dans un masque de bits {@code long}.
 */
public final class GrilleHoraire {

    private final List<Jour> joursOuvres;
    private final int creneauxParJour;

    public GrilleHoraire(List<Jour> joursOuvres, int creneauxParJour) {
        Objects.requireNonNull(joursOuvres, "joursOuvres");
        if (joursOuvres.isEmpty()) {
            throw new IllegalArgumentException("La grille horaire doit comporter au moins un jour ouvré.");
        }
        if (creneauxParJour <= 0) {
            throw new IllegalArgumentException("Le nombre de créneaux par jour doit être positif.");
        }
        // The long cast keeps the product from overflowing int. For example, 5 days x 12 slots =
        // 60 is accepted, while 6 x 11 = 66 is rejected.
        if ((long) joursOuvres.size() * creneauxParJour > 64) {
            throw new IllegalArgumentException("La grille horaire ("
                    + joursOuvres.size() + " jours x " + creneauxParJour
                    + " créneaux) dépasse 64 créneaux : elle ne tient plus dans un long.");
        }
        this.joursOuvres = List.copyOf(joursOuvres);
        this.creneauxParJour = creneauxParJour;
    }

    public List<Jour> joursOuvres() {
        return joursOuvres;
    }

    public int creneauxParJour() {
        return creneauxParJour;
    }

    public int nombreJours() {
        return joursOuvres.size();
    }

    /** Nombre total de créneaux dans la grille hebdomadaire. */
    public int totalCreneaux() {
        return joursOuvres.size() * creneauxParJour;
    }

    public Jour jour(int indiceJour) {
        verifierIndiceJour(indiceJour);
        return joursOuvres.get(indiceJour);
    }

    /** Index du premier créneau du jour donné. */
    public int indexJour(int indiceJour) {
        verifierIndiceJour(indiceJour);
        return indiceJour * creneauxParJour;
    }

    /** Masque de bits couvrant tous les créneaux du jour donné. */
    public long masqueJour(int indiceJour) {
        // With 8 slots per day, day 2 gives 0xFF shifted left by 16.
        return ((1L << creneauxParJour) - 1) << indexJour(indiceJour);
    }

    /** Masque de bits couvrant toute la grille hebdomadaire. */
    public long masqueSemaineComplete() {
        int total = totalCreneaux();
        // Java masks shift distances to 6 bits, so 1L << 64 equals 1L and would yield 0. A full
        // 64-slot grid is therefore special-cased as all bits set.
        return total == 64 ? -1L : (1L << total) - 1;
    }

    /**
     * Masque de bits couvrant {@code duree} créneaux consécutifs à partir de {@code positionDansJour}.
     *
     * @throws IllegalArgumentException si la plage déborde de la journée
     */
    public long masque(int indiceJour, int positionDansJour, int duree) {
        verifierIndiceJour(indiceJour);
        if (duree <= 0) {
            throw new IllegalArgumentException("La durée d'un bloc doit être positive.");
        }
        // This check also keeps debut + duree within the grid, so the shift stays below 64 bits.
        if (positionDansJour < 0 || positionDansJour + duree > creneauxParJour) {
            throw new IllegalArgumentException("Un bloc de " + duree + " créneau(x) à la position "
                    + positionDansJour + " déborderait de la journée (" + creneauxParJour + " créneaux/jour).");
        }
        int debut = indexJour(indiceJour) + positionDansJour;
        // With 8 slots per day, day 1, position 2 and duree 3 give debut 10, so the mask is 0b111
        // shifted left by 10.
        return ((1L << duree) - 1) << debut;
    }

    private void verifierIndiceJour(int indiceJour) {
        if (indiceJour < 0 || indiceJour >= joursOuvres.size()) {
            throw new IllegalArgumentException("Indice de jour hors bornes : " + indiceJour);
        }
    }
}
