/*
 * Formats whole FCFA amounts with a space as the thousands separator and parses user input back
 * into an amount, rejecting decimals and negatives. Two shared DecimalFormat instances differ only
 * in their separator character. Formatting is synchronized because a DecimalFormat keeps mutable
 * state and is not meant for concurrent use.
 */
package com.telbeVo.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class FormatMonnaie {

    public static final char ESPACE_INSECABLE = '\u00a0';

    public static final char ESPACE_ORDINAIRE = ' ';

    /**
     * The pattern has no fraction digits, so fractions are rounded with DecimalFormat's default
     * HALF_EVEN mode: 2500.5 prints as 2 500 and 2501.5 as 2 502.
     */
    private static final DecimalFormat FORMAT = construireFormat(ESPACE_INSECABLE);

    private static final DecimalFormat FORMAT_ESPACE_ORDINAIRE = construireFormat(ESPACE_ORDINAIRE);

    private FormatMonnaie() {}

    private static DecimalFormat construireFormat(char separateurMilliers) {
        DecimalFormatSymbols symboles = new DecimalFormatSymbols(Locale.FRANCE);
        symboles.setGroupingSeparator(separateurMilliers);
        return new DecimalFormat("#,##0", symboles);
    }

    public static String formater(double montant) {
        return formaterSansDevise(montant) + " FCFA";
    }

    public static String formater(double montant, char separateurMilliers) {
        return formaterSansDevise(montant, separateurMilliers) + " FCFA";
    }

    public static String formaterSansDevise(double montant) {
        return formaterSansDevise(montant, ESPACE_INSECABLE);
    }

    /**
     * Any separator other than the non-breaking space selects the ordinary-space format; no other
     * character is ever used.
     */
    public static synchronized String formaterSansDevise(double montant, char separateurMilliers) {
        return (separateurMilliers == ESPACE_INSECABLE ? FORMAT : FORMAT_ESPACE_ORDINAIRE).format(montant);
    }

    public static double lireMontant(String saisie) {
        if (saisie == null || saisie.isBlank()) {
            throw new IllegalArgumentException("Le montant est obligatoire.");
        }
        // Both kinds of space are removed so that formatted output can be read back: "25 000"
        // becomes "25000".
        String normalise = saisie.replace("\u00A0", "").replace(" ", "").trim();
        // Any decimal separator is rejected instead of rounded, so "25,5" fails here.
        if (normalise.contains(",") || normalise.contains(".")) {
            throw new IllegalArgumentException(
                    "Le montant doit être un nombre entier, sans décimale : le FCFA n'a pas de centimes.");
        }
        long montant;
        try {
            // Values beyond the long range also fail and get the same integer message.
            montant = Long.parseLong(normalise);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Le montant doit être un nombre entier (exemple : 25000).");
        }
        if (montant < 0) {
            throw new IllegalArgumentException("Le montant ne peut pas être négatif.");
        }
        // Widened to double, which holds whole numbers exactly only up to 2^53.
        return montant;
    }
}
