package com.telbeVo.models;

import java.time.LocalDate;
import java.util.List;

/**
 * Professeur de l'école. Ses spécialités sont rangées dans une liste
 * ordonnée ; {@code specialite} reflète la colonne héritée de la table.
 */
public class Professeur {
    private int id;
    private String matricule;
    private String nom;
    private String prenom;
    private String email;
    private String telephone;
    private String specialite;
    /**
     * Starts as an empty immutable list, so reading it never returns null before a setter runs.
     */
    private List<String> specialites = List.of();
    private LocalDate dateEmbauche;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMatricule() {
        return matricule;
    }

    public void setMatricule(String matricule) {
        this.matricule = matricule;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    /** Spécialité de la colonne héritée : la première de la liste. */
    public String getSpecialite() {
        return specialite;
    }

    /**
     * Setting this alone leaves the list untouched, so the two can disagree afterwards.
     */
    public void setSpecialite(String specialite) {
        this.specialite = specialite;
    }

    /** Spécialités du professeur, dans l'ordre ; vide par défaut. */
    public List<String> getSpecialites() {
        return specialites;
    }

    /** Remplace la liste et aligne la colonne héritée sur sa première valeur. */
    public void setSpecialites(List<String> specialites) {
        // The list is kept as passed, not copied; a null list throws NullPointerException on the
        // next line.
        this.specialites = specialites;
        // Keeps the single-value column in step: ["Maths", "Physique"] gives "Maths", and an empty
        // list clears it to null.
        this.specialite = specialites.isEmpty() ? null : specialites.get(0);
    }

    public LocalDate getDateEmbauche() {
        return dateEmbauche;
    }

    public void setDateEmbauche(LocalDate dateEmbauche) {
        this.dateEmbauche = dateEmbauche;
    }
}
