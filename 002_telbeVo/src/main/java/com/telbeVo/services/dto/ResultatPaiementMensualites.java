package com.telbeVo.services.dto;

import com.telbeVo.models.Paiement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Résultat d'un enregistrement de paiement de mensualités.
 * Récapitule les paiements créés, les mois soldés par ce paiement et
 * le montant non affecté.
 */
public class ResultatPaiementMensualites {

    /**
     * Payments kept in the order they were added.
     */
    private final List<Paiement> paiementsEnregistres = new ArrayList<>();

    /** Mois entièrement soldés par cette opération, dans l'ordre d'ajout. */
    private final List<Integer> moisSoldes = new ArrayList<>();

    /** Part du montant qui n'a pas été affectée à un mois. */
    private double montantNonAffecte;

    /**
     * Ajoute un paiement à la liste des enregistrés.
     * Si le paiement a soldé son mois, ce mois est aussi mémorisé dans {@code moisSoldes}.
     */
    public void ajouterPaiement(Paiement paiement, boolean moisSolde) {
        paiementsEnregistres.add(paiement);
        if (moisSolde) {
            // The month comes from the payment itself. A month is recorded once for each payment
            // that settles it.
            moisSoldes.add(paiement.getMois());
        }
    }

    /** @return la liste non modifiable des paiements créés au cours de cette opération. */
    public List<Paiement> getPaiementsEnregistres() {
        // Read-only view of the live list, so it also shows payments added after this call.
        return Collections.unmodifiableList(paiementsEnregistres);
    }

    /** @return la liste non modifiable des mois soldés par cette opération. */
    public List<Integer> getMoisSoldes() {
        return Collections.unmodifiableList(moisSoldes);
    }

    /** @return le montant non affecté. */
    public double getMontantNonAffecte() {
        return montantNonAffecte;
    }

    /**
     * Tracked separately from the payments. getMontantTotalEnregistre does not include it.
     */
    public void setMontantNonAffecte(double montantNonAffecte) {
        this.montantNonAffecte = montantNonAffecte;
    }

    /** Somme des montants des paiements créés. */
    public double getMontantTotalEnregistre() {
        // Recomputed on every call. For example, payments of 15000 and 5000 give 20000.
        return paiementsEnregistres.stream().mapToDouble(Paiement::getMontant).sum();
    }
}
