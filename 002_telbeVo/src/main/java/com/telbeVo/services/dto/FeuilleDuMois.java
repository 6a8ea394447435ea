package com.telbeVo.services.dto;

import com.telbeVo.models.AbsenceProfesseur;
import com.telbeVo.models.ConfigurationRemunerationProfesseur;
import com.telbeVo.models.HeureProfesseur;
import com.telbeVo.models.PaiementProfesseur;
import com.telbeVo.models.TauxHoraireProfesseur;

import java.time.LocalDate;
import java.util.List;

/**
 * L'état du dû d'un professeur pour UN mois : ce qu'il a enseigné, les retenues
 * en attente, et le net qu'il reste à lui verser.
 *
 * @param heuresFaites       heures enseignées dans le mois
 * @param heuresNonPayees    heures du mois pas encore payées
 * @param nombreAbsences     absences saisies ce mois
 * @param absencesNonJustifiees absences non justifiées de ce mois
 * @param retenuesEnAttente  retenues non encore déduites d'un versement
 * @param dejaVerse          le montant déjà versé dans ce mois
 * @param resteAVerser       le net restant à payer
 * @param tauxManquant       vrai si une heure n'a pas pu être valorisée faute de taux :
 *                           le reste à verser est alors incomplet
 */
public record FeuilleDuMois(
        double heuresFaites,
        double heuresNonPayees,
        int nombreAbsences,
        int absencesNonJustifiees,
        double retenuesEnAttente,
        double dejaVerse,
        double resteAVerser,
        boolean tauxManquant
) {

    /**
     * The all-zero sheet has tauxManquant false, and resteQuelqueChoseAVerser returns false on it.
     */
    public static final FeuilleDuMois VIDE = new FeuilleDuMois(0, 0, 0, 0, 0, 0, 0, false);

    /**
     * Calcule la feuille du mois.
     *
     * @param configuration   le contrat (absent = le reste à verser est 0)
     * @param heures          les heures enseignées dans le mois — quel que soit leur état payé
     * @param absences        les absences saisies ce mois
     * @param paiementsDuMois les versements effectués ce mois
     * @param historiqueTaux  l'historique complet des taux
     */
    public static FeuilleDuMois de(ConfigurationRemunerationProfesseur configuration,
                                   List<HeureProfesseur> heures,
                                   List<AbsenceProfesseur> absences,
                                   List<PaiementProfesseur> paiementsDuMois,
                                   List<TauxHoraireProfesseur> historiqueTaux) {
        // The hour totals cover every hour passed, whether paid or not. Only the hourly valuation
        // below skips paid hours.
        final TotalHeuresProfesseur totalHeures = TotalHeuresProfesseur.de(heures);

        int nombreAbsences = 0;
        int absencesNonJustifiees = 0;
        double retenuesEnAttente = 0;
        double retenuesDeduites = 0;
        // A null absence list counts as no absences, so all four counters stay at 0.
        if (absences != null) {
            nombreAbsences = absences.size();
            for (AbsenceProfesseur absence : absences) {
                if (!absence.estJustifie()) {
                    absencesNonJustifiees++;
                }
                // Retenue pas encore déduite d'un versement.
                if (!absence.estDeduite()) {
                    // Each absence lands in exactly one of the two sums, depending on its deducted
                    // state. Justification only affects the count: a justified absence's retenue
                    // is still summed.
                    retenuesEnAttente += absence.getMontantRetenue();
                } else {
                    retenuesDeduites += absence.getMontantRetenue();
                }
            }
        }

        // A null payment list counts as nothing paid this month.
        double dejaVerse = 0;
        if (paiementsDuMois != null) {
            for (PaiementProfesseur paiement : paiementsDuMois) {
                dejaVerse += paiement.getMontant();
            }
        }

        // --- Le brut restant : salaire fixe moins versé, ou heures non payées × taux ---
        double brutRestant = 0;
        boolean tauxManquant = false;
        // A fixed salary takes precedence: hours and rates are ignored, so tauxManquant stays
        // false. For example, a salary of 100000 with 60000 paid and 5000 deducted leaves a brut
        // of 35000. With no configuration the brut stays 0.
        if (configuration != null && configuration.estSalaireFixe()) {
            // Le salaire versé net : les retenues qu'il a déduites en font partie.
            brutRestant = Math.max(0, configuration.getMontantSalaireFixe().doubleValue() - dejaVerse - retenuesDeduites);
        } else if (configuration != null && heures != null) {
            // Each unpaid hour is valued at the rate in force on its own date. For example, 2 h at
            // 1500 adds 3000.
            for (HeureProfesseur heure : heures) {
                if (heure.estPayee()) {
                    continue;
                }
                final Double taux = tauxApplicable(historiqueTaux, heure.getDate());
                // An hour with no applicable rate is skipped but flagged, so resteAVerser is then
                // understated.
                if (taux == null) {
                    tauxManquant = true;
                    continue;
                }
                brutRestant += heure.getDureeHeures() * taux;
            }
        }

        // --- Le net restant : le brut moins les retenues en attente ----------------
        final double resteAVerser = Math.max(0, brutRestant - retenuesEnAttente);

        // resteAVerser is floored at 0. A brut of 3000 with 5000 of pending retenues gives 0, not
        // -2000.
        return new FeuilleDuMois(totalHeures.total(), totalHeures.nonPayees(), nombreAbsences, absencesNonJustifiees,
                retenuesEnAttente, dejaVerse, resteAVerser, tauxManquant);
    }

    /** Le taux horaire en vigueur à une date : le plus récent dont la date d'effet n'est pas postérieure. */
    private static Double tauxApplicable(List<TauxHoraireProfesseur> historiqueTaux, LocalDate date) {
        // A null history or a null date yields no rate, so the hour is counted as missing a rate.
        if (historiqueTaux == null || date == null) {
            return null;
        }
        TauxHoraireProfesseur retenu = null;
        for (TauxHoraireProfesseur taux : historiqueTaux) {
            // Rates with a null effect date are ignored. The latest date not after the hour's date
            // wins. Because isAfter is strict, a tie on the date keeps the first one in list
            // order.
            if (taux.getDateEffet() != null
                    && !taux.getDateEffet().isAfter(date)
                    && (retenu == null || taux.getDateEffet().isAfter(retenu.getDateEffet()))) {
                retenu = taux;
            }
        }
        return retenu == null ? null : retenu.getMontantParHeure();
    }

    /** Vrai s'il reste plus de 0,5 à verser. */
    public boolean resteQuelqueChoseAVerser() {
        // Any amount up to 0,5 counts as nothing to pay. For example, 0,4 returns false.
        return resteAVerser > 0.5;
    }
}
