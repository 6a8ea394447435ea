/*
 * Plain mutable bean for a school year: id, label, start and end dates and an active flag. No
 * setter checks its value, so nothing here stops dateFin from falling before dateDebut.
 */
package com.telbeVo.models;

import java.time.LocalDate;

/**
 * Année scolaire : libellé, bornes de dates et indicateur d'année active.
 */
public class AnneeScolaire {
    private int id;
    private String libelle;
    private LocalDate dateDebut;
    private LocalDate dateFin;
    /**
     * Defaults to false until set; this object holds no rule about how many years are active.
     */
    private boolean active;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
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

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
