package com.telbeVo.services.dto;

/**
 * Les indicateurs finance du tableau de bord.
 *
 * @param encaisseMois                le total encaissé ;
 * @param encaisseMoisPrecedent       le total de la période précédente
 *                                    (pour le pourcentage d'évolution) ;
 * @param elevesNonEnRegle            le nombre d'élèves qui ne sont pas en règle ;
 * @param depensesAnnee               le total des dépenses de l'année ;
 * @param budgetAnnee                 le budget de l'année, 0 si non défini ;
 * @param professeursEnAttenteRemuneration le nombre de professeurs en attente
 *                                    de rémunération.
 */
public record IndicateursFinance(
        double encaisseMois,
        double encaisseMoisPrecedent,
        int elevesNonEnRegle,
        double depensesAnnee,
        double budgetAnnee,
        int professeursEnAttenteRemuneration
) {

    /**
     * L'évolution des encaissements par rapport à la période d'avant, en pourcent.
     * {@code null} si la période d'avant était à zéro : un pourcentage n'y a pas
     * de sens.
     */
    public Double evolutionEncaissementPourcent() {
        // A negative previous total also yields null. For example, 1200 against 1000 gives 20.0,
        // and 800 against 1000 gives -20.0.
        if (encaisseMoisPrecedent <= 0) {
            return null;
        }
        return (encaisseMois - encaisseMoisPrecedent) / encaisseMoisPrecedent * 100.0;
    }

    /** vrai si un budget est défini ET dépassé. */
    public boolean budgetDepasse() {
        // A budget of 0 or less counts as undefined, so it is never reported as exceeded.
        return budgetAnnee > 0 && depensesAnnee > budgetAnnee;
    }
}
