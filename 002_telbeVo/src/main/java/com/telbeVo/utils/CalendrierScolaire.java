package com.telbeVo.utils;

import com.telbeVo.langues.Messages;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

/**
 * Outils du calendrier scolaire.
 * Les mois sont indiques en numero, de 1 a 12 comme le mois de l'annee.
 *
 * <p>Les noms viennent des bundles (commun.moisLong.N, commun.moisCourt.N),
 * dans la langue courante.
 */
public final class CalendrierScolaire {

    /**
     * Mois payables, dans l'ordre scolaire : d'octobre a juin.
     */
    public static final List<Integer> MOIS_PAYABLES =
            List.of(10, 11, 12, 1, 2, 3, 4, 5, 6);

    /** Nombre de mensualites dues sur l'annee scolaire. */
    public static final int NOMBRE_MOIS_PAYABLES = MOIS_PAYABLES.size();

    private CalendrierScolaire() {
        // classe utilitaire
    }

    /**
     * Nom long du mois, dans la langue courante.
     *
     * @param mois de 1 (janvier) a 12 (decembre)
     * @throws IllegalArgumentException si le mois est hors de cette plage
     */
    public static String nomDuMois(int mois) {
        return Messages.texte("commun.moisLong." + verifierPlage(mois));
    }

    /**
     * Nom court du mois pour les colonnes etroites d'un tableau.
     *
     * @param mois de 1 (janvier) a 12 (decembre)
     * @throws IllegalArgumentException si le mois est hors de cette plage
     */
    public static String nomCourtDuMois(int mois) {
        return Messages.texte("commun.moisCourt." + verifierPlage(mois));
    }

    /**
     * Numero du mois suivi de son nom, dans la langue courante.
     *
     * @param mois de 1 (janvier) a 12 (decembre)
     * @throws IllegalArgumentException si le mois est hors de cette plage
     */
    public static String libelleMoisNumerote(int mois) {
        // verifierPlage runs first, so an invalid month throws before any text lookup.
        return Messages.texte("commun.moisNumerote", verifierPlage(mois), nomDuMois(mois));
    }

    /**
     * Nom du mois d'une echeance de paiement, ou "-" pour un mois hors de la
     * plage 1 a 12.
     *
     * @param mois de 1 (janvier) a 12 (decembre)
     */
    public static String nomDuMoisDePaiement(int mois) {
        // Unlike nomDuMois, an out-of-range value such as 0 or 13 yields "-" instead of throwing.
        return mois >= 1 && mois <= 12 ? nomDuMois(mois) : "-";
    }

    private static int verifierPlage(int mois) {
        if (mois < 1 || mois > 12) {
            throw new IllegalArgumentException("Mois hors plage : " + mois);
        }
        return mois;
    }

    /**
     * Indique si une mensualite est due sur ce mois.
     */
    public static boolean estMoisPayable(int mois) {
        return MOIS_PAYABLES.contains(mois);
    }

    /**
     * Les mois payables echus a la date du jour, mois courant compris, de
     * debutAnnee jusqu'au plus tot de finAnnee et du mois courant.
     *
     * @return les mois payables echus, dans l'ordre scolaire, ou vide si aucun
     *         ne l'est encore
     */
    public static List<Integer> moisPayablesEchus(LocalDate debutAnnee, LocalDate finAnnee,
            LocalDate aujourdHui) {
        // Without today's date nothing can be due.
        if (aujourdHui == null) {
            return List.of();
        }
        // Sans les deux bornes, on se repere sur le seul mois courant.
        if (debutAnnee == null || finAnnee == null) {
            return moisEchusDansUneAnneeEnCours(aujourdHui.getMonthValue());
        }
        YearMonth borneHaute = YearMonth.from(finAnnee);
        YearMonth moisCourant = YearMonth.from(aujourdHui);
        // The upper bound is the earlier of the end month and the current month. If today falls
        // before the start month the loop never runs and the list is empty.
        if (moisCourant.isBefore(borneHaute)) {
            borneHaute = moisCourant;
        }
        YearMonth curseur = YearMonth.from(debutAnnee);
        List<Integer> echus = new ArrayList<>();
        // Au plus une mensualite par mois payable, quelle que soit la plage saisie.
        while (!curseur.isAfter(borneHaute) && echus.size() < NOMBRE_MOIS_PAYABLES) {
            if (estMoisPayable(curseur.getMonthValue())) {
                echus.add(curseur.getMonthValue());
            }
            curseur = curseur.plusMonths(1);
        }
        // The result is an immutable copy; callers cannot add months.
        return List.copyOf(echus);
    }

    /**
     * Mois payables echus d'apres le seul mois courant, quand les dates de
     * l'annee ne sont pas connues.
     */
    private static List<Integer> moisEchusDansUneAnneeEnCours(int moisCourant) {
        // July to September lie after June in school terms, so all nine months count as due. The
        // immutable constant itself is returned.
        if (!estMoisPayable(moisCourant)) {
            // Hors des mois payables : toute la plage payable est echue.
            return MOIS_PAYABLES;
        }
        // This relies on MOIS_PAYABLES being in school order. Example: January is at index 3, so
        // the result is [10, 11, 12, 1].
        return List.copyOf(MOIS_PAYABLES.subList(0, MOIS_PAYABLES.indexOf(moisCourant) + 1));
    }
}
