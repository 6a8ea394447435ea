package com.telbeVo.services.planification.algo;

import com.telbeVo.services.planification.resultat.BlocNonPlace;

import java.util.List;
import java.util.Map;

/**
 * Résultat interne produit par l'étape d'optimisation.
 *
 * @param complet vrai si tous les blocs ont été placés
 * @param affectation blocs placés et leur position (peut être partielle si {@code complet} est faux)
 * @param blocsNonPlaces blocs que la recherche n'est pas parvenue à placer
 */
public record ResultatRecherche(boolean complet, boolean tempsEcoule,
                                Map<Integer, Position> affectation, List<BlocNonPlace> blocsNonPlaces) {

    public ResultatRecherche {
        // The copies make the record immutable. Map.copyOf and List.copyOf throw on null keys,
        // values or elements.
        affectation = Map.copyOf(affectation);
        blocsNonPlaces = List.copyOf(blocsNonPlaces);
    }
}
