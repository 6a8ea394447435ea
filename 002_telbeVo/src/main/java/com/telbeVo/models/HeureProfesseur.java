package com.telbeVo.models;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Heure de cours déclarée par un professeur payé à l'heure, réglée
 * lorsqu'elle est rattachée à un paiement.
 */
public class HeureProfesseur {
    /**
     * Identifiers default to 0 until set; this class holds no relation to other objects beyond
     * these numbers.
     */
    private int id;
    private int idProfesseur;
    private LocalDate date;
    private LocalTime heureDebut;
    private LocalTime heureFin;
    private Integer idPaiement; // null = heure pas encore payée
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

    public void setIdPaiement(Integer idPaiement) {
        this.idPaiement = idPaiement;
    }

    public void setSupprime(boolean supprime) {
        this.supprime = supprime;
    }

    /** Durée de la plage en heures (0 si l'horaire est incomplet). */
    public double getDureeHeures() {
        // A missing start or end gives 0 instead of failing, so totals over incomplete slots are
        // simply lower.
        if (heureDebut == null || heureFin == null) {
            return 0;
        }
        // Seconds divided by 3600.0 keeps fractions: 08:00 to 09:30 is 5400 s, so 1.5 h. An end
        // earlier than the start yields a negative value.
        return Duration.between(heureDebut, heureFin).getSeconds() / 3600.0;
    }

    /** {@code true} si l'heure a déjà été réglée par un paiement. */
    public boolean estPayee() {
        return idPaiement != null;
    }
}
