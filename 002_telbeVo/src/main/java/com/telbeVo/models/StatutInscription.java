/*
 * Lists the inscription status codes; VALEURS orders them confirmed, pending, cancelled, not in
 * declaration order.
 */
package com.telbeVo.models;

/**
 * Statuts possibles d'une inscription.
 */
public final class StatutInscription {
    public static final String CONFIRME   = "COMPLETED";
    public static final String ANNULEE    = "CANCELLED";
    public static final String EN_ATTENTE = "PENDING";

    public static final String[] VALEURS = { CONFIRME, EN_ATTENTE, ANNULEE };

    private StatutInscription() { }
}
