package com.telbeVo.services.dto;

/**
 * L'effectif d'une classe, tel que le tableau de bord scolarité l'affiche :
 * son nom, ses élèves, ses inscriptions du mois, ses photos manquantes et son
 * planning, avec deux lectures distinctes :
 *
 *  - {@link #sansProfesseur()} : aucun enseignement n'est encore posé sur la classe ;
 *  - {@link #sansEmploiDuTemps()} : la classe a des enseignements mais aucune
 *    séance planifiée.
 */
public record EffectifClasse(
        int idClasse,
        String nomClasse,
        int effectif,
        int inscriptionsDuMois,
        int elevesSansPhoto,
        int nombreEnseignements,
        int nombreSeances
) {
    /** Aucun enseignement n'est posé sur la classe. */
    public boolean sansProfesseur() { return nombreEnseignements == 0; }

    /** Des enseignements, mais aucune séance planifiée. */
    public boolean sansEmploiDuTemps() { return nombreEnseignements > 0 && nombreSeances == 0; }
}
