package com.telbeVo.models;

/**
 * Modalité de paiement de la Scolarité, fixée par classe :
 * {@link #MENSUEL} ou {@link #ANNUEL}.
 */
public enum ModalitePaiement {
    MENSUEL, ANNUEL;

    /**
     * Décodage tolérant d'un code texte : une valeur null, vide ou inconnue
     * vaut MENSUEL.
     */
    public static ModalitePaiement parCode(String code) {
        // Null maps to the empty string, which avoids an exception. With strip and case folding, "
        // annuel " gives ANNUEL and "MENSUELLE" gives MENSUEL.
        return "ANNUEL".equalsIgnoreCase(code == null ? "" : code.strip())
                ? ANNUEL : MENSUEL;
    }
}
