/*
 * Holds one weight for each of the six soft quality criteria.
 */
package com.telbeVo.services.planification.algo;

/**
 * Poids des 6 critères de qualité soft.
 */
public record PoidsCout(
        double trousJournaliersClasse,
        double matiereFondamentaleDernierCreneau,
        double ecartTypeHeuresParJour,
        double trousJournaliersProfesseur,
        double joursAdjacentsMemeMatiere,
        double changementsDeSalleProfesseur
) {
    /** Poids par défaut. */
    public static PoidsCout parDefaut() {
        // Class gaps weigh most at 10, and the last two criteria least at 1.
        return new PoidsCout(10, 4, 3, 3, 1, 1);
    }
}
