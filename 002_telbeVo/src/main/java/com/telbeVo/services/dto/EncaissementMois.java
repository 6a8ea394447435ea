package com.telbeVo.services.dto;

import java.time.YearMonth;

/** Un point de la courbe des encaissements : un mois et le montant récolté ce mois-là. */
public record EncaissementMois(YearMonth mois, double montant) {}
