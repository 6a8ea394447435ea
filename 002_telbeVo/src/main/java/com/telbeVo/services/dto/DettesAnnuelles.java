/*
 * Carries an annual debt table built elsewhere: its rows, the total owed, the count of debtor
 * pupils and a flag for classes without a monthly fee, all fixed in the constructor and read
 * through getters.
 */
package com.telbeVo.services.dto;

import java.util.List;

/**
 * Tableau des dettes annuelles d'une année : les élèves débiteurs, le total dû,
 * et le drapeau des classes sans mensualité.
 */
public class DettesAnnuelles {

    private final List<LigneDetteAnnuelle> lignes;
    private final double totalDu;
    private final int nbElevesDebiteurs;
    private final boolean auMoinsUneClasseSansMensualite;

    public DettesAnnuelles(List<LigneDetteAnnuelle> lignes, double totalDu,
                           int nbElevesDebiteurs, boolean auMoinsUneClasseSansMensualite) {
        // Copied into an unmodifiable list, so later edits to the caller's list don't show here;
        // the total and the count below are taken as given, not recomputed from these rows.
        this.lignes = List.copyOf(lignes);
        this.totalDu = totalDu;
        this.nbElevesDebiteurs = nbElevesDebiteurs;
        this.auMoinsUneClasseSansMensualite = auMoinsUneClasseSansMensualite;
    }

    public List<LigneDetteAnnuelle> getLignes() { return lignes; }
    public double getTotalDu() { return totalDu; }
    public int getNbElevesDebiteurs() { return nbElevesDebiteurs; }
    public boolean isAuMoinsUneClasseSansMensualite() { return auMoinsUneClasseSansMensualite; }
}
