/*
 * Turns a chosen day or a received timestamp into a full LocalDateTime. Today gets the current
 * time, other days get midnight, and an edit keeps the existing timestamp when the day has not
 * changed.
 */
package com.telbeVo.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

public final class HorodatageEvenement {

    private HorodatageEvenement() {}

    public static LocalDateTime horodater(LocalDate jour) {
        if (jour == null || jour.equals(LocalDate.now())) {
            return LocalDateTime.now();
        }
        return jour.atStartOfDay();
    }

    public static LocalDateTime completer(LocalDateTime horodatageRecu) {
        if (horodatageRecu == null) {
            return LocalDateTime.now();
        }
        // Midnight is taken as "no time entered", so a midnight value for today becomes now, while
        // a midnight value for another day stays at midnight.
        if (LocalTime.MIDNIGHT.equals(horodatageRecu.toLocalTime())) {
            return horodater(horodatageRecu.toLocalDate());
        }
        return horodatageRecu;
    }

    public static LocalDateTime reviser(LocalDateTime horodatageSaisi, LocalDateTime horodatageExistant) {
        // When the day is unchanged the original time is kept, e.g. an entry edited but still
        // dated the same day keeps 09:15 instead of being reset.
        if (horodatageExistant == null || horodatageSaisi == null
                || !horodatageSaisi.toLocalDate().equals(horodatageExistant.toLocalDate())) {
            return completer(horodatageSaisi);
        }
        return horodatageExistant;
    }
}
