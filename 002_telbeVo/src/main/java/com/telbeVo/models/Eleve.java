/*
 * Mutable bean for a pupil: matricule, names, email, sex, phone, birth date and place, address,
 * the tutor's name and phone, ien and a deletion flag. Every field has a getter and setter that
 * store the value exactly as given, with no format or presence check. The id stays 0 and all
 * String and date fields stay null until they are set.
 */
package com.telbeVo.models;

import java.time.LocalDate;

/**
 * Élève : identité, coordonnées et tuteur.
 */
public class Eleve {
    private int id;
    /**
     * Kept as free text; uniqueness, if any, is not enforced by this class.
     */
    private String matricule;
    private String nom;
    private String prenom;
    private String email;
    /**
     * A free String, so any value is accepted.
     */
    private String sexe;
    private String telephone;
    /**
     * May stay null, since the setter accepts any value, including null.
     */
    private LocalDate dateNaissance;
    private String adresse;
    private String nomTuteur;
    private String telephoneTuteur;
    private String lieuNaissance;
    private String ien;
    /**
     * Starts false for a new pupil and, unlike on some other models, can be read back here through
     * isSupprime.
     */
    private boolean supprime = false;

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

    public String getSexe() {
        return sexe;
    }

    public void setSexe(String sexe) {
        this.sexe = sexe;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public LocalDate getDateNaissance() {
        return dateNaissance;
    }

    public void setDateNaissance(LocalDate dateNaissance) {
        this.dateNaissance = dateNaissance;
    }

    public String getAdresse() {
        return adresse;
    }

    public void setAdresse(String adresse) {
        this.adresse = adresse;
    }

    public String getNomTuteur() {
        return nomTuteur;
    }

    public void setNomTuteur(String nomTuteur) {
        this.nomTuteur = nomTuteur;
    }

    public String getTelephoneTuteur() {
        return telephoneTuteur;
    }

    public void setTelephoneTuteur(String telephoneTuteur) {
        this.telephoneTuteur = telephoneTuteur;
    }

    public String getLieuNaissance() {
        return lieuNaissance;
    }

    public void setLieuNaissance(String lieuNaissance) {
        this.lieuNaissance = lieuNaissance;
    }

    public String getIen() {
        return ien;
    }

    public void setIen(String ien) {
        this.ien = ien;
    }

    public boolean isSupprime() {
        return supprime;
    }

    public void setSupprime(boolean supprime) {
        this.supprime = supprime;
    }
}
