package com.telbeVo.dao.dto;

/**
 * Un total sur un groupe de paiements : un jour, un mois ou une classe, selon le
 * regroupement demandé.
 */
public record TotalDesPaiements(
        /** Ce qui identifie le groupe (jour, mois ou classe). */
        String cle,

        String libelle,
        long nombre,
        double montant
) {

    /** La façon de grouper les paiements. */
    public enum Regroupement { JOUR, MOIS, CLASSE }
}
