package com.telbeVo.models;

/**
 * Décisions de passage possibles en conseil de classe.
 */
public final class DecisionPassage {
    public static final String PASSE    = "PASSE";
    public static final String REDOUBLE = "REDOUBLE";
    public static final String EXCLU    = "EXCLU";

    /**
     * Lists the three codes in this order. A new decision must also be added here.
     */
    public static final String[] VALEURS = { PASSE, REDOUBLE, EXCLU };

    private DecisionPassage() { }
}
