package com.telbeVo.services.dto;

/**
 * État d'un mois scolaire pour un élève : montant versé et montant attendu.
 */
public class LigneSituationMensuelle {

    /** Numéro du mois scolaire. */
    private final int mois;
    /**
     * Amount paid for this month, as passed in by the caller.
     */
    private final double montantPaye;
    /** Montant dû ce mois. */
    private final double montantDu;
    /**
     * Passed in by the caller. It is not worked out here from montantPaye and montantDu.
     */
    private final boolean enRegle;

    public LigneSituationMensuelle(int mois, double montantPaye, double montantDu,
                                   boolean enRegle) {
        this.mois = mois;
        this.montantPaye = montantPaye;
        this.montantDu = montantDu;
        this.enRegle = enRegle;
    }

    /** @return numéro du mois scolaire. */
    public int getMois() {
        return mois;
    }

    public double getMontantPaye() {
        return montantPaye;
    }

    /** @return montant dû ce mois. */
    public double getMontantDu() {
        return montantDu;
    }

    public boolean isEnRegle() {
        return enRegle;
    }
}
