/*
 * Mutable record of one payout to a teacher for the period from periodeDebut to periodeFin, with
 * its amount, payment date, method, reference and a soft-delete flag.
 */
package com.telbeVo.models;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Versement fait à un professeur pour une période : heures payées
 * (mode HORAIRE) ou salaire fixe du mois (mode SALAIRE_FIXE).
 */
public class PaiementProfesseur {
    private int id;
    private int idProfesseur;
    /**
     * Kept as a plain String, so the setter accepts any text without checking it against the two
     * modes.
     */
    private String modeRemuneration; // HORAIRE | SALAIRE_FIXE
    /**
     * The class does not check that periodeDebut comes before periodeFin, and either date may be
     * null.
     */
    private LocalDate periodeDebut;
    private LocalDate periodeFin;
    /**
     * A double amount with no sign or rounding check; it is 0.0 until set.
     */
    private double montant;
    private LocalDateTime datePaiement;
    private String modePaiement;
    private String reference;
    /**
     * Starts false; only a setter is exposed, so the flag can be written but not read through this
     * class.
     */
    private boolean supprime = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdProfesseur() {
        return idProfesseur;
    }

    public void setIdProfesseur(int idProfesseur) {
        this.idProfesseur = idProfesseur;
    }

    public String getModeRemuneration() {
        return modeRemuneration;
    }

    public void setModeRemuneration(String modeRemuneration) {
        this.modeRemuneration = modeRemuneration;
    }

    public LocalDate getPeriodeDebut() {
        return periodeDebut;
    }

    public void setPeriodeDebut(LocalDate periodeDebut) {
        this.periodeDebut = periodeDebut;
    }

    public LocalDate getPeriodeFin() {
        return periodeFin;
    }

    public void setPeriodeFin(LocalDate periodeFin) {
        this.periodeFin = periodeFin;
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

    public void setSupprime(boolean supprime) {
        this.supprime = supprime;
    }
}
