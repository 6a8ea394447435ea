/*
 * Mutable grade record linking a student to an evaluation by their ids, with a numeric value and a
 * free-text remark.
 */
package com.telbeVo.models;

/**
 * Note obtenue par un élève à une évaluation.
 */
public class Note {
    private int id;
    private int idEval;
    private int idEleve;
    /**
     * A primitive double, so a grade never set reads as 0.0 and cannot be told apart from a real
     * zero; no range is checked here.
     */
    private double valeur;
    private String appreciation;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdEval() {
        return idEval;
    }

    public void setIdEval(int idEval) {
        this.idEval = idEval;
    }

    public int getIdEleve() {
        return idEleve;
    }

    public void setIdEleve(int idEleve) {
        this.idEleve = idEleve;
    }

    public double getValeur() {
        return valeur;
    }

    public void setValeur(double valeur) {
        this.valeur = valeur;
    }

    public String getAppreciation() {
        return appreciation;
    }

    public void setAppreciation(String appreciation) {
        this.appreciation = appreciation;
    }
}
