/*
 * Plain bean linking an expense category id and a school year id to a planned amount; both ids
 * stay 0 until set.
 */
package com.telbeVo.models;

/**
 * Budget prévu d'une catégorie de dépense pour une année scolaire.
 */
public class BudgetDepense {
    private int id;
    private int idCategorie;
    private int idAnnee;
    /**
     * Stored as a double with no check, so zero or negative amounts are accepted as given.
     */
    private double montantPrevu;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdCategorie() {
        return idCategorie;
    }

    public void setIdCategorie(int idCategorie) {
        this.idCategorie = idCategorie;
    }

    public int getIdAnnee() {
        return idAnnee;
    }

    public void setIdAnnee(int idAnnee) {
        this.idAnnee = idAnnee;
    }

    public double getMontantPrevu() {
        return montantPrevu;
    }

    public void setMontantPrevu(double montantPrevu) {
        this.montantPrevu = montantPrevu;
    }
}
