/*
 * Plain data holder tying one student to one class and one school year by their numeric ids. It
 * checks nothing itself, so its ids, date and status are only as valid as the code that fills
 * them.
 */
package com.telbeVo.models;

import java.time.LocalDateTime;

/**
 * Inscription d'un élève dans une classe pour une année scolaire.
 * Le statut prend ses valeurs dans {@link StatutInscription}.
 */
public class Inscription {
    private int id;
    private int idAnnee;
    private int idClasse;
    private int idEleve;
    private LocalDateTime dateInscription;
    /**
     * Held as a String rather than an enum, so setStatus accepts any text, including null, without
     * checking it.
     */
    private String status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdAnnee() {
        return idAnnee;
    }

    public void setIdAnnee(int idAnnee) {
        this.idAnnee = idAnnee;
    }

    public int getIdClasse() {
        return idClasse;
    }

    public void setIdClasse(int idClasse) {
        this.idClasse = idClasse;
    }

    public int getIdEleve() {
        return idEleve;
    }

    public void setIdEleve(int idEleve) {
        this.idEleve = idEleve;
    }

    public LocalDateTime getDateInscription() {
        return dateInscription;
    }

    public void setDateInscription(LocalDateTime dateInscription) {
        this.dateInscription = dateInscription;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
