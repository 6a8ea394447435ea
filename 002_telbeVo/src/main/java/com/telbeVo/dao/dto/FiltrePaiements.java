package com.telbeVo.dao.dto;

import java.time.LocalDate;

/**
 * Les critères d'une recherche de paiements. Tous sont optionnels ; {@link #AUCUN} n'en
 * pose aucun.
 */
public record FiltrePaiements(
        Integer idAnnee,
        Integer idClasse,
        /** Bornes de la période. Nulles = pas de borne de ce côté. */
        LocalDate du,
        LocalDate au,
        String type,
        Integer mois) {

    /** Tous les paiements, sans restriction. */
    public static final FiltrePaiements AUCUN = new FiltrePaiements(null, null, null, null, null, null);
}
