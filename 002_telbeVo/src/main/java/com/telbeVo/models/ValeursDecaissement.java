package com.telbeVo.models;

/**
 * Valeurs imposées des décaissements : une liste fixe de modes.
 */
public final class ValeursDecaissement {

    /**
     * Differs from ValeursPaiement.MODES: "Mobile Money" appears here instead of the named mobile
     * operators.
     */
    public static final String[] MODES = {
        "Espèces", "Chèque", "Virement", "Mobile Money"
    };

    private ValeursDecaissement() { }
}
