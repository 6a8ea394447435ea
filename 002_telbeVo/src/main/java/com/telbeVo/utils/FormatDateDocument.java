/*
 * Formats dates as day/month/year and date-times with the time after a literal 'à'; null gives an
 * empty string.
 */
package com.telbeVo.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class FormatDateDocument {

    /**
     * HH is the 24-hour clock, so 2:07 pm prints as 14:07.
     */
    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("dd/MM/yyyy 'à' HH:mm");

    private static final DateTimeFormatter FORMAT_JOUR = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private FormatDateDocument() {}

    public static String formater(LocalDateTime horodatage) {
        return horodatage != null ? horodatage.format(FORMAT) : "";
    }

    public static String formaterJour(LocalDate jour) {
        return jour != null ? jour.format(FORMAT_JOUR) : "";
    }
}
