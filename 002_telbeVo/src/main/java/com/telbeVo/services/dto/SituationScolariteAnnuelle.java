package com.telbeVo.services.dto;

import com.telbeVo.models.Paiement;

import java.util.List;

/**
 * État de la scolarité de l'élève sur l'année : montant annuel, minimum du
 * premier versement et versements effectués.
 */
public record SituationScolariteAnnuelle(
        double montantAnnuel,
        double minimumPremierVersement,
        List<Paiement> versements,
        double totalVerse
) {

    public SituationScolariteAnnuelle {
        // Liste figée : ne se modifie pas de l'extérieur.
        versements = List.copyOf(versements);
    }

    /** Ce qui reste à verser pour solder l'année. */
    public double reste() {
        // Never below zero. With 100000 due and 120000 paid, this returns 0, not -20000.
        // totalVerse is passed in and is not summed from versements.
        return Math.max(0, montantAnnuel - totalVerse);
    }

    /** Vrai dès qu'un versement existe. */
    public boolean premierVersementFait() {
        return !versements.isEmpty();
    }
}
