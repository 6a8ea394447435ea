/*
 * Models a timetable time slot with a required start and end time. Ordering, equality and hashing
 * all use the same two fields, so sorted and hashed collections treat slots the same way. The
 * label shows both times as HH:mm joined by " - ", and toString returns that label.
 */
package com.telbeVo.services.dto;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

/**
 * Plage horaire de l'emploi du temps, par exemple {@code 08:00 - 09:00}.
 */
public final class PlageHoraire implements Comparable<PlageHoraire> {

    private static final DateTimeFormatter FORMAT_HEURE = DateTimeFormatter.ofPattern("HH:mm");

    private final LocalTime debut;
    private final LocalTime fin;

    public PlageHoraire(LocalTime debut, LocalTime fin) {
        // Both bounds are rejected when null, so every other method can use them without checking.
        this.debut = Objects.requireNonNull(debut, "L'heure de début est obligatoire.");
        this.fin = Objects.requireNonNull(fin, "L'heure de fin est obligatoire.");
    }

    public LocalTime getDebut() {
        return debut;
    }

    public LocalTime getFin() {
        return fin;
    }

    /** Libellé affiché, par exemple {@code 08:00 - 09:00}. */
    public String getLibelle() {
        return FORMAT_HEURE.format(debut) + " - " + FORMAT_HEURE.format(fin);
    }

    @Override
    public int compareTo(PlageHoraire autre) {
        // Slots are ordered by start time, and the end time only breaks ties. For example, 08:00 -
        // 09:00 comes before 08:00 - 10:00, and both come before 09:00 - 09:30.
        int parDebut = debut.compareTo(autre.debut);
        return parDebut != 0 ? parDebut : fin.compareTo(autre.fin);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlageHoraire autre)) return false;
        return debut.equals(autre.debut) && fin.equals(autre.fin);
    }

    @Override
    public int hashCode() {
        return Objects.hash(debut, fin);
    }

    @Override
    public String toString() {
        return getLibelle();
    }
}
