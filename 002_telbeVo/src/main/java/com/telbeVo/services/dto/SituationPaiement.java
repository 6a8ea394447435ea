package com.telbeVo.services.dto;

import java.util.List;

/**
 * Situation des paiements des élèves.
 * Regroupe la liste des lignes (une par élève) avec les totaux utiles à l’affichage.
 */
public class SituationPaiement {

    /**
     * A defensive copy. A null list or a null row throws NullPointerException.
     */
    private final List<LigneSituationPaiement> lignes;
    /** Somme des montants dus. */
    private final double totalDu;
    /**
     * Passed in by the caller, not counted from lines. The same goes for totalDu.
     */
    private final int nbElevesNonEnRegle;

    /** {@code true} si au moins une classe n’a pas de mensualité définie. */
    private final boolean auMoinsUneClasseSansMensualite;

    public SituationPaiement(List<LigneSituationPaiement> lignes, double totalDu,
                             int nbElevesNonEnRegle, boolean auMoinsUneClasseSansMensualite) {
        this.lignes                        = List.copyOf(lignes);
        this.totalDu                       = totalDu;
        this.nbElevesNonEnRegle            = nbElevesNonEnRegle;
        this.auMoinsUneClasseSansMensualite = auMoinsUneClasseSansMensualite;
    }

    public List<LigneSituationPaiement> getLignes() {
        return lignes;
    }

    public double getTotalDu() {
        return totalDu;
    }

    public int getNbElevesNonEnRegle() {
        return nbElevesNonEnRegle;
    }

    /** {@code true} si au moins une classe n’a pas de mensualité définie. */
    public boolean isAuMoinsUneClasseSansMensualite() {
        return auMoinsUneClasseSansMensualite;
    }
}
