package com.telbeVo.dao.dto;

import com.telbeVo.models.Paiement;

/**
 * Un paiement tel que l'historique l'affiche : le {@link Paiement} accompagné du nom, du
 * matricule, de la classe et de l'année de l'élève concerné.
 */
public record PaiementDeLHistorique(
        Paiement paiement,

        String nom,
        String prenom,

        String matricule,

        String classe,

        String annee) {
}
