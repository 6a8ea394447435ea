package com.telbeVo.models;

import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Absence d'un professeur : une journée entière (sans horaire) ou une plage
 * horaire, avec une retenue éventuelle déduite lors d'un paiement.
 */
public class AbsenceProfesseur {
    private int id;
    private int idProfesseur;
    private LocalDate date;
    private LocalTime heureDebut; // null = journée entière
    private LocalTime heureFin;   // null = journée entière
    private boolean justifie;
    private String motif;
    /**
     * Amount withheld from pay. The test screen saves and rereads 2500 unchanged.
     */
    private double montantRetenue;
    private Integer idPaiement;   // null = retenue pas encore déduite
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

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public LocalTime getHeureDebut() {
        return heureDebut;
    }

    public void setHeureDebut(LocalTime heureDebut) {
        this.heureDebut = heureDebut;
    }

    public LocalTime getHeureFin() {
        return heureFin;
    }

    public void setHeureFin(LocalTime heureFin) {
        this.heureFin = heureFin;
    }

    public boolean estJustifie() {
        return justifie;
    }

    public void setJustifie(boolean justifie) {
        this.justifie = justifie;
    }

    public String getMotif() {
        return motif;
    }

    public void setMotif(String motif) {
        this.motif = motif;
    }

    public double getMontantRetenue() {
        return montantRetenue;
    }

    public void setMontantRetenue(double montantRetenue) {
        this.montantRetenue = montantRetenue;
    }

    /**
     * A non-null value marks the retenue as already deducted. Passing null makes it pending again.
     */
    public void setIdPaiement(Integer idPaiement) {
        this.idPaiement = idPaiement;
    }

    public void setSupprime(boolean supprime) {
        this.supprime = supprime;
    }

    /** {@code true} si l'absence couvre la journée entière (aucun horaire saisi). */
    public boolean estJourneeEntiere() {
        // Both times must be null. A single time set means the absence is not a full day.
        return heureDebut == null && heureFin == null;
    }

    /** {@code true} si la retenue a déjà été déduite d'un paiement. */
    public boolean estDeduite() {
        // Only the presence of a payment id counts, whatever its value.
        return idPaiement != null;
    }
}
