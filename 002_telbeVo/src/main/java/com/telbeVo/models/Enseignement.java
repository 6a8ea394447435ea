package com.telbeVo.models;

/**
 * Enseignement : une matière donnée dans une classe, avec son coefficient,
 * son volume horaire hebdomadaire et, s'il est désigné, son professeur.
 */
public class Enseignement {
    private int id;
    private int idClasse;
    private int idProf; // 0 tant qu'aucun professeur n'est désigné
    private int idMatiere;
    /**
     * Integer only, so fractional coefficients cannot be stored.
     */
    private int coefficient;
    /**
     * Weekly hours as a whole number.
     */
    private int volumeHoraireHebdo;
    /**
     * Soft-deletion flag, false for a new teaching.
     */
    private boolean supprime = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdClasse() {
        return idClasse;
    }

    public void setIdClasse(int idClasse) {
        this.idClasse = idClasse;
    }

    public int getIdProf() {
        return idProf;
    }

    public void setIdProf(int idProf) {
        this.idProf = idProf;
    }

    /** {@code true} si un professeur est désigné pour cet enseignement. */
    public boolean aUnProfesseur() {
        // Any value of 0 or below, negatives included, counts as having no teacher.
        return idProf > 0;
    }

    public int getIdMatiere() {
        return idMatiere;
    }

    public void setIdMatiere(int idMatiere) {
        this.idMatiere = idMatiere;
    }

    public int getCoefficient() {
        return coefficient;
    }

    public void setCoefficient(int coefficient) {
        this.coefficient = coefficient;
    }

    public int getVolumeHoraireHebdo() {
        return volumeHoraireHebdo;
    }

    public void setVolumeHoraireHebdo(int volumeHoraireHebdo) {
        this.volumeHoraireHebdo = volumeHoraireHebdo;
    }

    public boolean isSupprime() {
        return supprime;
    }

    public void setSupprime(boolean supprime) {
        this.supprime = supprime;
    }
}
