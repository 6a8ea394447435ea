package com.telbeVo.services.dto;

import java.util.List;

/**
 * Les indicateurs scolarité du tableau de bord : l'effectif de chaque classe.
 *
 * @param classes une ligne par classe.
 */
public record IndicateursScolarite(List<EffectifClasse> classes) {

    public IndicateursScolarite {
        // The list is copied and unmodifiable. An empty list makes every total 0.
        classes = List.copyOf(classes);
    }

    /** L'effectif total toutes classes confondues. */
    public int totalEleves() {
        return classes.stream().mapToInt(EffectifClasse::effectif).sum();
    }

    /** Le total des inscriptions enregistrées ce mois, toutes classes confondues. */
    public int totalInscriptionsDuMois() {
        return classes.stream().mapToInt(EffectifClasse::inscriptionsDuMois).sum();
    }

    /** Le total des photos manquantes. */
    public int totalElevesSansPhoto() {
        return classes.stream().mapToInt(EffectifClasse::elevesSansPhoto).sum();
    }

    /** Le nombre de classes sans aucun enseignement. */
    public int nombreClassesSansProfesseur() {
        // Classes that have teaching but no sessions (sansEmploiDuTemps) are not counted here.
        return (int) classes.stream().filter(EffectifClasse::sansProfesseur).count();
    }
}
