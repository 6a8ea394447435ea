package com.telbeVo.models;

import java.time.LocalDate;

/**
 * Taux horaire d'un professeur, en vigueur à partir de sa date d'effet
 * (l'historique garde les taux précédents).
 */
public class TauxHoraireProfesseur {
    private int id;
    private int idProfesseur;
    /**
     * Amount per hour as a double. Multiplied by 1.5 h from HeureProfesseur, a rate of 2000 gives
     * 3000.
     */
    private double montantParHeure;
    /**
     * This rate applies from this date onward; earlier rates stay as their own objects.
     */
    private LocalDate dateEffet;

    /**
     * Only a setter exists for the id.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getIdProfesseur() {
        return idProfesseur;
    }

    public void setIdProfesseur(int idProfesseur) {
        this.idProfesseur = idProfesseur;
    }

    public double getMontantParHeure() {
        return montantParHeure;
    }

    public void setMontantParHeure(double montantParHeure) {
        this.montantParHeure = montantParHeure;
    }

    public LocalDate getDateEffet() {
        return dateEffet;
    }

    public void setDateEffet(LocalDate dateEffet) {
        this.dateEffet = dateEffet;
    }
}
