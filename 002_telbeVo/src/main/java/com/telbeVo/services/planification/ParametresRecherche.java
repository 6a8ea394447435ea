package com.telbeVo.services.planification;

import com.telbeVo.services.planification.algo.PoidsCout;

import java.util.Objects;

/**
 * Les réglages de la recherche menée par {@link PlanificateurEmploiDuTemps},
 * distincts du cadre de grille ({@link ParametresGrille}).
 *
 * <p>Deux budgets bornent la génération :</p>
 * <ul>
 *   <li>{@link #budgetRechercheMillis} — le temps accordé à la recherche ;</li>
 *   <li>{@link #budgetAmeliorationMillis} — le temps de l'amélioration.</li>
 * </ul>
 *
 * @param budgetRechercheMillis     plafond de la recherche, en millisecondes
 * @param budgetAmeliorationMillis  plafond de l'amélioration, en millisecondes
 * @param poids                     compromis cherché entre les pénalités
 * @param graine                    graine des tirages, fixe pour reproduire
 *                                  un résultat
 */
public record ParametresRecherche(long budgetRechercheMillis, long budgetAmeliorationMillis,
                                  PoidsCout poids, long graine) {

    /**
     * A zero budget is accepted, and any seed value is allowed, including zero.
     */
    public ParametresRecherche {
        Objects.requireNonNull(poids, "poids");
        if (budgetRechercheMillis < 0) {
            throw new IllegalArgumentException("budgetRechercheMillis ne peut pas être négatif.");
        }
        if (budgetAmeliorationMillis < 0) {
            throw new IllegalArgumentException("budgetAmeliorationMillis ne peut pas être négatif.");
        }
    }

    /**
     * Dix secondes de recherche, trois d'amélioration, poids de
     * {@link PoidsCout#parDefaut()}.
     */
    public static ParametresRecherche parDefaut() {
        // The seed is fixed, so two runs with the default settings on the same input can be
        // compared directly.
        return new ParametresRecherche(10_000, 3_000, PoidsCout.parDefaut(), 42L);
    }

    /** Une copie avec des budgets de temps différents. */
    public ParametresRecherche avecBudgets(long budgetRechercheMillis, long budgetAmeliorationMillis) {
        // Each copy goes back through the constructor, so new budgets are checked again and the
        // other fields are kept.
        return new ParametresRecherche(budgetRechercheMillis, budgetAmeliorationMillis, poids, graine);
    }

    /** Une copie avec un autre compromis de pénalités. */
    public ParametresRecherche avecPoids(PoidsCout poids) {
        return new ParametresRecherche(budgetRechercheMillis, budgetAmeliorationMillis, poids, graine);
    }

    /** Une copie avec une autre graine de tirages. */
    public ParametresRecherche avecGraine(long graine) {
        return new ParametresRecherche(budgetRechercheMillis, budgetAmeliorationMillis, poids, graine);
    }
}
