package com.telbeVo.services.dto;

import com.telbeVo.models.Eleve;

import java.util.List;

/**
 * Le bulletin d'un élève pour un semestre.
 *
 * Si aucune matière n'est évaluée (totalCoefficients == 0), la moyenne générale
 * et le total des points s'affichent « — » (voir {@link #estNonEvalue()}).
 *
 * @param eleve               l'élève du bulletin.
 * @param idClasse            classe de l'élève pour ce semestre.
 * @param idSemestre          semestre du bulletin.
 * @param lignes              une LigneBulletin par matière.
 * @param totalPoints         total des points.
 * @param totalCoefficients   total des coefficients.
 * @param moyenneGenerale     moyenne générale du semestre.
 * @param rangFinal           rang final dans la classe.
 * @param effectifClasse      taille de la classe, pour afficher un rang sous la
 *                            forme « 3e / 27 ».
 * @param exAequoFinal        true si ce rang est partagé par au moins deux
 *                            élèves de la classe.
 */
public record Bulletin(
        Eleve eleve,
        int idClasse,
        int idSemestre,
        List<LigneBulletin> lignes,
        double totalPoints,
        int totalCoefficients,
        double moyenneGenerale,
        int rangFinal,
        int effectifClasse,
        boolean exAequoFinal
) {
    /**
     * List.copyOf makes the lines unmodifiable after construction. It throws NullPointerException
     * if the list or any line in it is null.
     */
    public Bulletin {
        lignes = List.copyOf(lignes);
    }

    /** Rien n'a été évalué : aucun coefficient n'est compté. */
    public boolean estNonEvalue() { return totalCoefficients == 0; }

    /** Moyenne générale formatée à 2 décimales (virgule) — «—» si non évalué. */
    public String moyenneGeneraleAffichee() {
        // Passing null instead of the stored mean makes formater print "—". With zero coefficients
        // the stored value is never shown as a number.
        return LigneBulletin.formater(estNonEvalue() ? null : moyenneGenerale);
    }

    /** Rang final dans sa forme complète : « 3e / 27 », « 1er / 27 ». */
    public String rangFinalAffiche() {
        // rangFinal is an int here, so formaterRang never takes its null branch. For example, 3
        // with 27 gives "3e / 27".
        return LigneBulletin.formaterRang(rangFinal, effectifClasse);
    }

    /** Rang final dans sa forme courte : « 3 » / « 3ex ». */
    public String rangFinalCourt() {
        // The short form does not use effectifClasse. A shared rank 3 gives "3ex".
        return LigneBulletin.formaterRangCourt(rangFinal, exAequoFinal);
    }

    /** Total des points formaté à 2 décimales — «—» si non évalué. */
    public String totalPointsAffiche() {
        return LigneBulletin.formater(estNonEvalue() ? null : totalPoints);
    }

    /** Total des coefficients — «—» si non évalué. */
    public String totalCoefficientsAffiche() {
        // This does not go through formater: coefficients are integers and print without decimals,
        // e.g. "12".
        return estNonEvalue() ? LigneBulletin.NON_EVALUE : String.valueOf(totalCoefficients);
    }
}
