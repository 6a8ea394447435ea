package com.telbeVo.dao.dto;

/**
 * Ce qui a été effacé (ou s'apprête à l'être) lors de l'effacement d'un élève : le nombre
 * d'inscriptions, de paiements, de notes, d'absences et de décisions de conseil, ainsi que
 * le montant total des paiements concernés.
 */
public record BilanEffacementEleve(
        int inscriptions,
        int paiements,
        double montantPaiements,
        int notes,
        int absences,
        int decisionsConseil
) {
}
