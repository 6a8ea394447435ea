package com.telbeVo.services.planification.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * Découpe le volume horaire hebdomadaire d'un enseignement en blocs de durée
 * ≤ {@code dureeMaxBloc}.
 *
 * <ul>
 *   <li>4h hebdo, dureeMax=2 → {2, 2}</li>
 *   <li>3h hebdo, dureeMax=2 → {2, 1}</li>
 *   <li>5h hebdo, dureeMax=3 → {3, 2}</li>
 *   <li>6h hebdo, dureeMax=3 → {3, 3}</li>
 * </ul>
 *
 * <p>La règle est : remplir au max les blocs pleins, terminer par un reliquat.
 */
public final class Decomposeur {

    private Decomposeur() {}

    /**
     * Découpe un volume horaire hebdomadaire en blocs de durée ≤ {@code dureeMaxBloc}.
     *
     * @param volumeHoraireHebdo nombre d'heures à placer cette semaine
     * @param dureeMaxBloc plafond de durée par cours (en creneaux, doit être ≥ 1)
     * @return liste des durées de blocs ; vide si volume ≤ 0
     * @throws IllegalArgumentException si dureeMaxBloc ≤ 0
     */
    public static List<Integer> decomposer(int volumeHoraireHebdo, int dureeMaxBloc) {
        // Tested before the volume, so a bad maximum throws even when the volume is zero.
        if (dureeMaxBloc <= 0) {
            throw new IllegalArgumentException("dureeMaxBloc doit être positif.");
        }
        if (volumeHoraireHebdo <= 0) {
            return List.of();
        }
        List<Integer> blocs = new ArrayList<>();
        int reste = volumeHoraireHebdo;
        // Example: 7 h with dureeMaxBloc 3 gives {3, 3, 1}. The remainder always comes last and is
        // shorter than the maximum.
        while (reste >= dureeMaxBloc) {
            blocs.add(dureeMaxBloc);
            reste -= dureeMaxBloc;
        }
        if (reste > 0) {
            blocs.add(reste);
        }
        return List.copyOf(blocs);
    }
}
