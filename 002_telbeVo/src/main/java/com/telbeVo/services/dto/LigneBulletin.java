package com.telbeVo.services.dto;

import com.telbeVo.langues.Messages;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Une ligne du bulletin : la situation d'un élève dans UNE matière.
 *
 * Une matière non évaluée a une moyenneMatiere null ; l'affichage dit alors
 * « — » (voir {@link #estNonEvaluee()}).
 *
 * @param idEnseignement        la matière ;
 * @param nomMatiere            son libellé ;
 * @param moyenneDevoirs        moyenne des devoirs du semestre ;
 * @param noteComposition       la composition du semestre ;
 * @param moyenneMatiere        moyenne de la matière, ou null si non évaluée ;
 * @param coefficient           son coefficient ;
 * @param points                points de la matière ;
 * @param rangMatiere           rang dans la classe sur cette matière ;
 * @param effectifClasseMatiere nombre de classés pour ce rang ;
 * @param exAequoMatiere        vrai si d'autres élèves partagent ce rang matière ;
 */
public record LigneBulletin(
        int idEnseignement,
        String nomMatiere,
        Double moyenneDevoirs,
        Double noteComposition,
        Double moyenneMatiere,
        int coefficient,
        Double points,
        Integer rangMatiere,
        int effectifClasseMatiere,
        boolean exAequoMatiere
) {
    /** Symbole d'affichage quand rien n'a été évalué. */
    public static final String NON_EVALUE = "—";

    /** true si rien n'a encore été évalué dans cette matière. */
    public boolean estNonEvaluee() { return moyenneMatiere == null; }

    /**
     * Affichage d'une valeur à 2 décimales avec virgule, formatage FRANCE forcé
     * et arrondi HALF_UP.
     *
     * @return la valeur formatée, ou «—» si null.
     */
    public static String formater(Double valeur) {
        if (valeur == null) {
            return NON_EVALUE;
        }
        // Locale.FRANCE forces a comma separator whatever the default locale is. NaN or infinite
        // values make BigDecimal.valueOf throw NumberFormatException.
        DecimalFormatSymbols symboles = new DecimalFormatSymbols(Locale.FRANCE);
        DecimalFormat format = new DecimalFormat("0.00", symboles);
        format.setRoundingMode(RoundingMode.HALF_UP);
        // The value is rounded as a decimal first, from the double's shortest string. So 2.675
        // prints "2,68" and 12.5 prints "12,50".
        return format.format(BigDecimal.valueOf(valeur).setScale(2, RoundingMode.HALF_UP));
    }

    /** Rang complet : « 1er / 27 », « 3e / 27 » ; «—» si null. */
    public static String formaterRang(Integer rang, int effectif) {
        if (rang == null) {
            return NON_EVALUE;
        }
        // Only rank 1 gets "1er"; every other rank takes "e", e.g. 2 gives "2e / 27". The
        // headcount is printed as given.
        return (rang.intValue() == 1 ? "1er" : rang + "e") + " / " + effectif;
    }

    /** Rang court : « 3 », « 3ex » si partagé, «—» si null. */
    public static String formaterRangCourt(Integer rang, boolean exAequo) {
        if (rang == null) {
            return NON_EVALUE;
        }
        // The exAequo flag only appends a suffix: 3 gives "3", or "3ex" when shared.
        return rang + (exAequo ? "ex" : "");
    }
    /**
     * Rang de matière dans sa forme courte : « 3 », « 3ex » ;
     * «—» si la matière n'a pas de rang.
     */
    public String rangMatiereAffiche() {
        return formaterRangCourt(rangMatiere, exAequoMatiere);
    }

    /**
     * Appréciation automatique de la matière d'après la moyenne matière, «—» si
     * rien n'a été évalué.
     */
    public String appreciationAffichee() {
        return appreciation(moyenneMatiere);
    }

    /** Grille d'appréciation selon la moyenne. */
    public static String appreciation(Double moyenneMatiere) {
        if (moyenneMatiere == null) {
            return NON_EVALUE;
        }
        // Each threshold is an inclusive lower bound, tested from high to low. 16 is très bien,
        // 15.99 is bien and 9.99 is insuffisant. Reordering the tests would misclassify.
        if (moyenneMatiere >= 16) {
            return Messages.texte("service.bulletin.appreciation.tresBien");
        }
        if (moyenneMatiere >= 14) {
            return Messages.texte("service.bulletin.appreciation.bien");
        }
        if (moyenneMatiere >= 12) {
            return Messages.texte("service.bulletin.appreciation.assezBien");
        }
        if (moyenneMatiere >= 10) {
            return Messages.texte("service.bulletin.appreciation.passable");
        }
        return Messages.texte("service.bulletin.appreciation.insuffisant");
    }
}
