package com.telbeVo.services.planification.modele;

/** Types de salles manipulés par le planificateur. */
public enum TypeSalle {
    /**
     * SalleDisponible requires one of these types, while EnseignementAPlanifier does not
     * null-check typeSalleRequis.
     */
    STANDARD, LABORATOIRE, INFORMATIQUE, SPORT
}
