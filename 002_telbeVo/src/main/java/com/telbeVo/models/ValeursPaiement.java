package com.telbeVo.models;

/**
 * Valeurs imposées des paiements, choisies dans des listes fixes.
 */
public final class ValeursPaiement {

    /** Types de paiement proposés. */
    public static final String[] TYPES = {
        "SCOLARITE", "INSCRIPTION", "CANTINE", "TRANSPORT", "AUTRE"
    };

    /** Code de Scolarité annuelle, hors du tableau TYPES. */
    public static final String SCOLARITE_ANNUELLE = "SCOLARITE_ANNUELLE";

    /** Modes de paiement proposés. */
    public static final String[] MODES = {
        "Espèces", "Orange Money", "Wave", "Chèque", "Virement"
    };

    /**
     * Holds constants only and is never instantiated. New types or modes go in the arrays above.
     */
    private ValeursPaiement() { }
}
