package com.telbeVo.services.planification.resultat;

/** Raison pour laquelle le problème est déclaré infaisable. */
public enum CodeFaisabilite {
    /**
     * The F1 to F7 prefixes give the range cited on ProblemeFaisabilite.code.
     */
    F1_CHARGE_CLASSE,
    F2_CHARGE_PROFESSEUR,
    F3_ETALEMENT,
    F4_SALLES_SPECIALISEES,
    F5_CAPACITE,
    F6_CONFLIT_STRUCTUREL,
    F7_VERROUS_INCOHERENTS
}
