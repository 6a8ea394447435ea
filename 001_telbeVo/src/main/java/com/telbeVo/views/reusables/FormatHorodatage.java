package com.telbeVo.views.reusables;

import com.telbeVo.langues.Messages;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Présentation unifiée des horodatages et des dates de l'interface. Les instants sont rendus dans
 * le fuseau par défaut du poste ; une valeur absente s'affiche « - ».
 */
public final class FormatHorodatage {

    /**
     * Day, month, four-digit year and 24-hour time, each zero-padded.
     */
    private static final DateTimeFormatter FORMAT_DATE_HEURE =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private static final DateTimeFormatter FORMAT_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private static final DateTimeFormatter FORMAT_HEURE = DateTimeFormatter.ofPattern("HH:mm");

    /** Précision à la seconde : départage deux entrées faites dans la même minute. */
    private static final DateTimeFormatter FORMAT_AVEC_SECONDES =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    private FormatHorodatage() {
    }

    /** Date et heure locales. */
    public static String formater(LocalDateTime horodatage) {
        // A null value gives "-", as in every method of this class.
        return horodatage != null ? horodatage.format(FORMAT_DATE_HEURE) : "-";
    }

    /** Comme {@link #formater} mais jusqu'à la seconde. */
    public static String formaterAvecSecondes(LocalDateTime horodatage) {
        return horodatage != null ? horodatage.format(FORMAT_AVEC_SECONDES) : "-";
    }

    /**
     * Instant rendu dans le fuseau par défaut du poste qui l'affiche, sous la forme longue
     * date et heure.
     */
    public static String formaterInstant(Instant instant) {
        if (instant == null) {
            return "-";
        }
        // The default zone is read on every call, so a change to it applies from the next
        // formatting.
        ZonedDateTime ici = instant.atZone(ZoneId.systemDefault());
        // Date and time are passed to the message template separately, letting the translation
        // choose their order and wording.
        return Messages.texte("commun.dateHeure.longue", ici.format(FORMAT_DATE), ici.format(FORMAT_HEURE));
    }

    /** Une date seule. */
    public static String formaterDate(LocalDate date) {
        return date != null ? date.format(FORMAT_DATE) : "-";
    }

    /**
     * Heure seule d'un instant, dans le fuseau par défaut du poste.
     */
    public static String formaterHeure(Instant instant) {
        // Same zone and time pattern as formaterInstant, so both show the same hour for a given
        // instant.
        return instant != null ? instant.atZone(ZoneId.systemDefault()).format(FORMAT_HEURE) : "-";
    }
}
