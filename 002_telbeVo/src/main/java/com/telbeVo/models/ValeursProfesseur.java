package com.telbeVo.models;

/**
 * Valeurs imposées des fiches professeur : une liste fixe de spécialités.
 */
public final class ValeursProfesseur {

    /**
     * "Autre" comes last as the catch-all choice.
     */
    public static final String[] SPECIALITES = {
        "Mathématiques", "Français", "Anglais",
        "Sciences Physiques", "SVT", "Histoire-Géographie",
        "Philosophie", "EPS", "Informatique", "Autre"
    };

    private ValeursProfesseur() { }
}
