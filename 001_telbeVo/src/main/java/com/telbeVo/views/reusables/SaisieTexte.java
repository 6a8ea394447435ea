package com.telbeVo.views.reusables;

/**
 * Normalise les chaînes saisies dans les formulaires.
 */
public final class SaisieTexte {

    /**
     * Retourne la saisie sans espaces de bord, ou null quand elle ne contient aucun caractère utile.
     */
    public static String valeurOuNull(String saisie) {
        if (saisie == null) {
            return null;
        }
        // trim drops characters up to U+0020, so "  \t " gives null. Non-breaking spaces are kept.
        String propre = saisie.trim();
        return propre.isEmpty() ? null : propre;
    }

    private SaisieTexte() {
    }
}
