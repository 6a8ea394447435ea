/*
 * Spreads one cash payment over a pupil's monthly tuition instalments for a school year and
 * records one payment row for each month it reaches. imputer gets the month sequence from
 * ordreImputation and reads what is already paid for each month through PaiementDAO.
 * refuserVersementExcedentaire rejects the whole amount if it exceeds what is still owed; nothing
 * is written before that check. Payments then fill months in order, share one batch reference, and
 * go through the caller's connection.
 */
package com.telbeVo.services;

import com.telbeVo.dao.PaiementDAO;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Paiement;
import com.telbeVo.services.dto.ResultatPaiementMensualites;
import com.telbeVo.utils.CalendrierScolaire;

import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class ImputationMensualites {

    private ImputationMensualites() {
    }

    /**
     * Months with nothing left owing get no row. A failed save throws, and rows already saved on
     * the connection are not undone here. Example: with a 10000 instalment, 4000 already paid on
     * the first month and nothing on the second, a 9000 payment writes 6000 (covered) then 3000
     * (not covered).
     */
    static ResultatPaiementMensualites imputer(Connection connexion, PaiementDAO paiementDAO,
                                               Function<Connection, String> generateurReference,
                                               int idEleve, int idInscription, int idAnnee,
                                               double montantMensualite, List<Integer> mois,
                                               double montantVerse, LocalDateTime date,
                                               String modePaiement, String referenceVersement) {
        // A zero or negative instalment would leave every remainder at zero and make the year look
        // settled, so it is rejected first.
        if (montantMensualite <= 0.0) {
            throw new ServiceException(Messages.texte("service.paiement.mensualiteNonConfiguree"));
        }

        // On calcule le solde dû de chaque mois avant d'écrire quoi que ce soit :
        // un montant versé trop élevé doit être refusé entièrement, pas à moitié.
        Map<Integer, Double> resteDuParMois = new LinkedHashMap<>();
        double totalImputable = 0.0;
        // The sequence holds every payable month, not only the requested ones, so the ceiling is
        // the whole year's outstanding balance.
        for (int moisEvalue : ordreImputation(mois)) {
            double deja = paiementDAO.getMontantPayeParEleveMoisEtAnnee(connexion, idEleve, moisEvalue, idAnnee);
            // An overpaid month clamps to zero rather than going negative, so its excess never
            // offsets another month's debt.
            double restant = Math.max(0.0, montantMensualite - deja);
            resteDuParMois.put(moisEvalue, restant);
            totalImputable += restant;
        }
        refuserVersementExcedentaire(montantVerse, totalImputable);

        ResultatPaiementMensualites resultat = new ResultatPaiementMensualites();
        double resteAffecter = montantVerse;
        // Tous les paiements d'un même versement partagent une référence : celle fournie,
        // sinon celle du premier paiement enregistré.
        String referenceEffective = referenceVersement;

        for (Map.Entry<Integer, Double> entree : resteDuParMois.entrySet()) {
            if (resteAffecter <= 0.0) {
                break;
            }
            int moisEvalue = entree.getKey();
            double restant = entree.getValue();
            if (restant <= 0.0) {
                continue;
            }

            double montantPaiement = Math.min(resteAffecter, restant);
            Paiement paiement = new Paiement();
            paiement.setIdEleve(idEleve);
            paiement.setIdInscription(idInscription);
            paiement.setTypePaiement("SCOLARITE");
            paiement.setMois(moisEvalue);
            paiement.setMontant(montantPaiement);
            paiement.setDatePaiement(date);
            paiement.setModePaiement(modePaiement);
            paiement.setReference(generateurReference.apply(connexion));
            if (referenceEffective == null) {
                referenceEffective = paiement.getReference();
            }
            paiement.setReferenceVersement(referenceEffective);

            if (!paiementDAO.savePaiement(connexion, paiement)) {
                throw new ServiceException(Messages.texte("service.paiement.echecEnregistrementPourMois", moisEvalue));
            }

            // Covered means this row brings the month up to the full instalment; the last month
            // reached may take only part of its remainder.
            boolean estCouvert = montantPaiement >= restant;
            resultat.ajouterPaiement(paiement, estCouvert);
            resteAffecter -= montantPaiement;
        }

        resultat.setMontantNonAffecte(Math.max(0.0, resteAffecter));
        return resultat;
    }

    /**
     * Returns the requested months that are payable, without duplicates and in the caller's order,
     * then the other payable months in the order of MOIS_PAYABLES. Example: a request of 11, 10,
     * 11, both payable, yields 11, 10, then every other payable month.
     */
    static List<Integer> ordreImputation(List<Integer> mois) {
        List<Integer> ordre = new ArrayList<>();
        for (int moisEvalue : mois) {
            if (CalendrierScolaire.estMoisPayable(moisEvalue) && !ordre.contains(moisEvalue)) {
                ordre.add(moisEvalue);
            }
        }
        for (int moisEvalue : CalendrierScolaire.MOIS_PAYABLES) {
            if (!ordre.contains(moisEvalue)) {
                ordre.add(moisEvalue);
            }
        }
        return ordre;
    }

    /**
     * Two refusals: if nothing is owed at all, the year is reported as paid up; otherwise the
     * message sets the offered amount against the amount still due.
     */
    private static void refuserVersementExcedentaire(double montantVerse, double totalImputable) {
        if (montantVerse <= totalImputable) {
            return;
        }
        if (totalImputable <= 0.0) {
            throw new ServiceException(Messages.texte("service.paiement.aJourPourLAnnee"));
        }
        throw new ServiceException(Messages.texte("service.paiement.montantDepasseDuAnnuel",
                PaiementService.formaterMontant(montantVerse), PaiementService.formaterMontant(totalImputable)));
    }
}
