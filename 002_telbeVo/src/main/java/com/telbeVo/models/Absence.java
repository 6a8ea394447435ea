/*
 * Stores one attendance entry for a pupil as a mutable bean: pupil, class and term ids, a date, a
 * type string, a duration in minutes, a justified flag, a reason and a deletion flag. No setter
 * checks its value, so ids and the duration stay 0 and the object fields stay null until they are
 * set.
 */
package com.telbeVo.models;

import java.time.LocalDate;

/**
 * Entrée de la vie scolaire d'un élève : absence ou retard
 * (voir {@link TypeVieScolaire}), rattachée à une classe et à un semestre.
 */
public class Absence {
    private int id;
    private int idEleve;
    private int idClasse;
    private int idSemestre;
    private LocalDate dateFait;
    private String type;       // ABSENCE | RETARD
    /**
     * Defaults to 0, and nothing here limits its range or ties it to the type.
     */
    private int dureeMinutes;
    private boolean justifie;
    private String motif;
    /**
     * Starts false and has a setter but no getter in this class, so it can be written here but not
     * read back through it.
     */
    private boolean supprime = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdEleve() {
        return idEleve;
    }

    public void setIdEleve(int idEleve) {
        this.idEleve = idEleve;
    }

    public int getIdClasse() {
        return idClasse;
    }

    public void setIdClasse(int idClasse) {
        this.idClasse = idClasse;
    }

    public int getIdSemestre() {
        return idSemestre;
    }

    public void setIdSemestre(int idSemestre) {
        this.idSemestre = idSemestre;
    }

    public LocalDate getDateFait() {
        return dateFait;
    }

    public void setDateFait(LocalDate dateFait) {
        this.dateFait = dateFait;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getDureeMinutes() {
        return dureeMinutes;
    }

    public void setDureeMinutes(int dureeMinutes) {
        this.dureeMinutes = dureeMinutes;
    }

    public boolean isJustifie() {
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

    public void setSupprime(boolean supprime) {
        this.supprime = supprime;
    }
}
