package com.telbeVo.services.dto;

import com.telbeVo.models.HeureProfesseur;

import java.util.List;

/**
 * Totaux des heures effectuées par un professeur, ventilés entre heures déjà
 * réglées et heures encore dues.
 */
public record TotalHeuresProfesseur(
        /** Somme de la durée de toutes les heures. */
        double total,
        /** Partie des heures déjà payée. */
        double payees,
        /** Partie des heures encore due. */
        double nonPayees
) {

    /**
     * Sums of double durations can leave tiny leftovers. Only an unpaid total above this threshold
     * counts as something to pay.
     */
    private static final double TOLERANCE = 0.0001388888888888889;

    /** Bilan vide. */
    public static final TotalHeuresProfesseur AUCUNE = new TotalHeuresProfesseur(0, 0, 0);

    /**
     * Bilan d'une liste d'heures ; {@link #AUCUNE} si la liste est nulle ou vide.
     */
    public static TotalHeuresProfesseur de(List<HeureProfesseur> heures) {
        // Returns the shared AUCUNE instance rather than a new record.
        if (heures == null || heures.isEmpty()) {
            return AUCUNE;
        }
        double total = 0;
        double payees = 0;
        double nonPayees = 0;
        for (HeureProfesseur heure : heures) {
            double duree = heure.getDureeHeures();
            total += duree;
            // Each hour goes into exactly one of the two parts, so payees + nonPayees equals
            // total, up to double rounding.
            if (heure.estPayee()) {
                payees += duree;
            } else {
                nonPayees += duree;
            }
        }
        return new TotalHeuresProfesseur(total, payees, nonPayees);
    }

    /** Y a-t-il quelque chose à régler ? */
    public boolean resteAPayer() {
        return nonPayees > TOLERANCE;
    }
}
