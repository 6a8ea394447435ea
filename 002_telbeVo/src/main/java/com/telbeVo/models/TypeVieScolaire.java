package com.telbeVo.models;

/**
 * Types d'entrée de la vie scolaire d'un élève.
 */
public final class TypeVieScolaire {
    public static final String ABSENCE = "ABSENCE";
    public static final String RETARD  = "RETARD";

    public static final String[] VALEURS = { ABSENCE, RETARD };

    private TypeVieScolaire() { }

    /** {@code true} si la valeur correspond à un type connu. */
    public static boolean estConnu(String type) {
        // Exact, case-sensitive match. Null or "absence" gives false.
        return ABSENCE.equals(type) || RETARD.equals(type);
    }
}
