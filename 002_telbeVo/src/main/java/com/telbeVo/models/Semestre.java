/*
 * Mutable record of one semester that belongs to a school year through idAnnee, with its number
 * and its start and end dates.
 */
package com.telbeVo.models;

import java.time.LocalDate;

/**
 * Semestre d'une année scolaire, repéré par son numéro.
 */
public class Semestre {
    private int id;
    private int idAnnee;
    private int numero;
    /**
     * Nothing here keeps dateDebut before dateFin or inside the school year's bounds, and both may
     * be null.
     */
    private LocalDate dateDebut;
    private LocalDate dateFin;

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

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public LocalDate getDateDebut() {
        return dateDebut;
    }

    public void setDateDebut(LocalDate dateDebut) {
        this.dateDebut = dateDebut;
    }

    public LocalDate getDateFin() {
        return dateFin;
    }

    public void setDateFin(LocalDate dateFin) {
        this.dateFin = dateFin;
    }
}
