package com.telbeVo.services.dto;

import java.time.Duration;
import java.time.LocalDateTime;

/**
 * Les indicateurs administration : la population des comptes et l'état des
 * sauvegardes.
 *
 * @param comptesActifs           le nombre de comptes actifs ;
 * @param nombreSauvegardes       le nombre de sauvegardes présentes ;
 * @param derniereSauvegarde      la plus récente, {@code null} = aucune.
 */
public record IndicateursAdministration(
        int comptesActifs,
        int nombreSauvegardes,
        LocalDateTime derniereSauvegarde
) {

    /**
     * Le nombre de jours écoulés depuis la dernière sauvegarde, {@code null}
     * s'il n'y en a aucune.
     */
    public Long joursDepuisDerniereSauvegarde() {
        if (derniereSauvegarde == null) {
            return null;
        }
        // The count is truncated to whole days, so 47 hours gives 1. A backup dated in the future
        // gives 0 or a negative count.
        return Duration.between(derniereSauvegarde, LocalDateTime.now()).toDays();
    }
}
