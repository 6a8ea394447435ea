package com.telbeVo.services.planification;

import com.telbeVo.services.planification.modele.GrilleHoraire;
import com.telbeVo.services.planification.modele.Jour;

import java.time.LocalTime;
import java.util.List;
import java.util.Objects;

/**
 * Le cadre de la grille d'une journée type : premier créneau, durée d'un
 * créneau et nombre de créneaux, identiques sur tous les jours ouvrés
 * (la grille à blocs fixes de {@link GrilleHoraire}).
 *
 * <p>Par défaut : 8 h, créneaux d'1 h, 6 créneaux par jour, du lundi au
 * samedi.</p>
 */
public record ParametresGrille(LocalTime premiereHeure, int minutesParCreneau,
                               int creneauxParJour, List<Jour> joursOuvres) {

    public static final LocalTime PREMIERE_HEURE_PAR_DEFAUT = LocalTime.of(8, 0);
    public static final int MINUTES_PAR_CRENEAU_PAR_DEFAUT = 60;
    public static final int CRENEAUX_PAR_JOUR_PAR_DEFAUT = 6;

    public ParametresGrille {
        Objects.requireNonNull(premiereHeure, "premiereHeure");
        // The list is copied into an unmodifiable one, and List.copyOf also refuses null elements.
        joursOuvres = List.copyOf(Objects.requireNonNull(joursOuvres, "joursOuvres"));
        if (minutesParCreneau <= 0) {
            throw new IllegalArgumentException("La durée d'un créneau doit être positive.");
        }
        if (creneauxParJour <= 0) {
            throw new IllegalArgumentException("Le nombre de créneaux par jour doit être positif.");
        }
        if (joursOuvres.isEmpty()) {
            throw new IllegalArgumentException("Il faut au moins un jour ouvré.");
        }
        // Example with the defaults: 480 + 6 × 60 = 840 minutes, which is 14:00. A day may end
        // exactly at midnight (1440) but not later.
        int finDeJournee = premiereHeure.toSecondOfDay() / 60 + creneauxParJour * minutesParCreneau;
        if (finDeJournee > 24 * 60) {
            throw new IllegalArgumentException(
                    "La journée dépasse minuit : réduisez le nombre de créneaux ou leur durée.");
        }
        // The result is discarded. The object is built only so that GrilleHoraire can reject
        // invalid days here.
        new GrilleHoraire(joursOuvres, creneauxParJour); // fait valider les jours par GrilleHoraire
    }

    /** Les réglages proposés d'office (lun-sam). */
    public static ParametresGrille parDefaut() {
        return new ParametresGrille(PREMIERE_HEURE_PAR_DEFAUT, MINUTES_PAR_CRENEAU_PAR_DEFAUT,
                CRENEAUX_PAR_JOUR_PAR_DEFAUT, List.of(Jour.LUNDI, Jour.MARDI, Jour.MERCREDI,
                Jour.JEUDI, Jour.VENDREDI, Jour.SAMEDI));
    }

    /** La grille abstraite des jours ouvrés et des créneaux, pour l'algorithme. */
    public GrilleHoraire versGrilleHoraire() {
        return new GrilleHoraire(joursOuvres, creneauxParJour);
    }

    /** L'heure à laquelle commence le créneau donné. */
    public LocalTime debutDuCreneau(int position) {
        // The cast to long keeps a large position times the slot length from overflowing int.
        return premiereHeure.plusMinutes((long) position * minutesParCreneau);
    }

    /** L'heure à laquelle finit le bloc de créneaux donné. */
    public LocalTime finDuBloc(int position, int duree) {
        // A block ends where the slot after it begins. Example with the defaults: position 4 and
        // length 2 end at 14:00, the end of the day.
        return debutDuCreneau(position + duree);
    }

    /** La position du créneau qui commence pile à cette heure, ou {@code -1}. */
    public int creneauCommencantA(LocalTime heure) {
        // Seconds are dropped, so a time a few seconds after a slot boundary still counts as that
        // slot.
        int minutesDepuisLeDebut = heure.toSecondOfDay() / 60 - premiereHeure.toSecondOfDay() / 60;
        if (minutesDepuisLeDebut < 0 || minutesDepuisLeDebut % minutesParCreneau != 0) {
            return -1;
        }
        int position = minutesDepuisLeDebut / minutesParCreneau;
        // A time at or after the end of the day gives -1, even when it is aligned with a slot
        // boundary.
        return position < creneauxParJour ? position : -1;
    }

    /**
     * Les créneaux touchés par la plage {@code debut}-{@code fin}, même
     * désalignée sur la grille, ramenés aux bornes de la journée :
     * {@code {premier, nombre}}. {@code null} si la plage ne touche aucun
     * créneau de la journée.
     */
    public int[] creneauxTouches(LocalTime debut, LocalTime fin) {
        int origine = premiereHeure.toSecondOfDay() / 60;
        // floorDiv rounds a start before the first hour down to a negative value, which is then
        // clamped to 0. Example with 60-minute slots from 8:00: 8:30 gives 0.
        int premier = Math.max(0, Math.floorDiv(debut.toSecondOfDay() / 60 - origine, minutesParCreneau));
        int apresDernier = Math.min(creneauxParJour,
                Math.ceilDiv(fin.toSecondOfDay() / 60 - origine, minutesParCreneau));
        if (apresDernier <= premier) {
            return null;
        }
        return new int[]{premier, apresDernier - premier};
    }

    /**
     * Combien de créneaux complets une plage {@code debut}-{@code fin}
     * occupe, si elle est positive et tombe juste sur la durée d'un créneau ;
     * sinon, {@code -1}.
     */
    public int creneauxCouverts(LocalTime debut, LocalTime fin) {
        int minutes = fin.toSecondOfDay() / 60 - debut.toSecondOfDay() / 60;
        // An end time equal to or before the start time is refused, as well as a length that does
        // not fill whole slots.
        if (minutes <= 0 || minutes % minutesParCreneau != 0) {
            return -1;
        }
        return minutes / minutesParCreneau;
    }
}
