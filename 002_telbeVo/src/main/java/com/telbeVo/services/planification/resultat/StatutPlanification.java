package com.telbeVo.services.planification.resultat;

/** État d'une recherche de planification. */
public enum StatutPlanification {

    /** Une solution complète a été trouvée. */
    SUCCES,

    /** Une partie seulement des blocs a été placée. */
    PARTIEL,

    /** Le problème est démontré infaisable. */
    INFAISABLE,

    /** Le temps imparti est atteint sans solution complète. */
    TEMPS_ECOULE
}
