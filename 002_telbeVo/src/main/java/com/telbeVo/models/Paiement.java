/*
 * Mutable record of one payment made for a student under an enrolment, with its amount, month,
 * method, two references and a soft-delete flag. The only derived value is the receipt number,
 * which prefers the shared deposit reference and falls back to the payment's own reference.
 */
package com.telbeVo.models;

import java.time.LocalDateTime;

/**
 * Paiement versé pour un élève au titre d'une inscription.
 * Le type prend ses valeurs dans {@link ValeursPaiement}.
 */
public class Paiement {
    private int id;
    private int idEleve;
    private int idInscription;
    private String typePaiement;
    /**
     * Stored as a plain int with no range check; it is 0 when never set.
     */
    private int mois;
    private double montant;
    private LocalDateTime datePaiement;
    private String modePaiement;
    private String reference;
    private String referenceVersement;
    /**
     * Soft-delete marker: setting it to true flags the payment while the object itself stays in
     * place; new instances start as not deleted.
     */
    private boolean supprime = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdEleve() {
        return idEleve;
    }

    public void setIdEleve(int idEleve) {
        this.idEleve = idEleve;
    }

    public int getIdInscription() {
        return idInscription;
    }

    public void setIdInscription(int idInscription) {
        this.idInscription = idInscription;
    }

    public String getTypePaiement() {
        return typePaiement;
    }

    public void setTypePaiement(String typePaiement) {
        this.typePaiement = typePaiement;
    }

    public int getMois() {
        return mois;
    }

    public void setMois(int mois) {
        this.mois = mois;
    }

    public double getMontant() {
        return montant;
    }

    public void setMontant(double montant) {
        this.montant = montant;
    }

    public LocalDateTime getDatePaiement() {
        return datePaiement;
    }

    public void setDatePaiement(LocalDateTime datePaiement) {
        this.datePaiement = datePaiement;
    }

    public String getModePaiement() {
        return modePaiement;
    }

    public void setModePaiement(String modePaiement) {
        this.modePaiement = modePaiement;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getReferenceVersement() {
        return referenceVersement;
    }

    public void setReferenceVersement(String referenceVersement) {
        this.referenceVersement = referenceVersement;
    }

    /** Numéro du reçu : la référence du versement commune au reçu, sinon la référence du paiement. */
    public String getReferenceDuRecu() {
        // A blank deposit reference counts as absent: with referenceVersement "  " and reference
        // "P-12" the result is "P-12", and when both are null the result is null.
        return referenceVersement != null && !referenceVersement.isBlank() ? referenceVersement : reference;
    }

    public boolean isSupprime() {
        return supprime;
    }

    public void setSupprime(boolean supprime) {
        this.supprime = supprime;
    }
}
