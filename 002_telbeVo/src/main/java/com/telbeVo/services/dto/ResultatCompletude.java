package com.telbeVo.services.dto;

import java.util.List;

/**
 * Résultat de la vérification de complétude des notes d'une classe pour un semestre :
 * la liste des compositions manquantes.
 */
public record ResultatCompletude(
        int idClasse,
        int idSemestre,
        List<CompositionManquante> manquants
) {

    /**
     * A null list or a null element throws NullPointerException. Later changes to the caller's
     * list do not appear here.
     */
    public ResultatCompletude {
        // Liste non modifiable : protège l'invariant contre toute mutation ultérieure.
        manquants = List.copyOf(manquants);
    }

    /** Vrai si aucune composition ne manque. */
    public boolean estComplet() {
        return manquants.isEmpty();
    }

    /** Une composition manquante pour un élève dans un enseignement donné. */
    public record CompositionManquante(
            int idEleve,
            String nomCompletEleve,
            int idEnseignement,
            String nomMatiere,
            int nombreDevoirs
    ) {
        /** Libellé lisible pour l'affichage : nom de l'élève — matière. */
        @Override
        public String toString() {
            return nomCompletEleve + " — " + nomMatiere;
        }
    }
}
