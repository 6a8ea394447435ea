package com.telbeVo.models;

/**
 * Valeurs imposées des classes scolaires : les cycles proposés.
 */
public final class ValeursClasse {

    /**
     * Display order. The values carry accents, so any match must use the same spelling.
     */
    public static final String[] CYCLES = {
            "Préscolaire", "Primaire", "Collège", "Lycée"
    };

    private ValeursClasse() { }
}
