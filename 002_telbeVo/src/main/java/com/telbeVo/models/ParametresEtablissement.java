/*
 * Holds the school's identity and contact details, its logo as raw bytes, the time of the last
 * change and whether a birth date is required at enrolment. The copy constructor lets a caller
 * edit a copy without touching the source. Strings and the date are shared because they are
 * immutable, while the logo array is cloned.
 */
package com.telbeVo.models;

import java.time.LocalDateTime;

/**
 * Coordonnées de l'établissement (ligne unique) : nom, sous-titre, adresse,
 * contacts, logo, et le caractère obligatoire de la date de naissance à
 * l'inscription.
 */
public class ParametresEtablissement {
    private String nom;
    private String sousTitre;
    private String adresse;
    private String telephone;
    private String email;
    private String siteWeb;
    private byte[] logo;
    private LocalDateTime dateModification;
    /**
     * Defaults to true, so a freshly built empty instance requires the birth date until it is set
     * otherwise.
     */
    private boolean dateNaissanceObligatoire = true;

    /** Paramètres vides (rien encore saisi). */
    public ParametresEtablissement() {
    }

    /** Copie indépendante : le logo est dupliqué. */
    public ParametresEtablissement(ParametresEtablissement autre) {
        this.nom = autre.nom;
        this.sousTitre = autre.sousTitre;
        this.adresse = autre.adresse;
        this.telephone = autre.telephone;
        this.email = autre.email;
        this.siteWeb = autre.siteWeb;
        // Cloning stops a later change to one object's logo bytes from showing in the other; a
        // null logo stays null instead of failing.
        this.logo = autre.logo != null ? autre.logo.clone() : null;
        this.dateModification = autre.dateModification;
        this.dateNaissanceObligatoire = autre.dateNaissanceObligatoire;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getSousTitre() {
        return sousTitre;
    }

    public void setSousTitre(String sousTitre) {
        this.sousTitre = sousTitre;
    }

    public String getAdresse() {
        return adresse;
    }

    public void setAdresse(String adresse) {
        this.adresse = adresse;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSiteWeb() {
        return siteWeb;
    }

    public void setSiteWeb(String siteWeb) {
        this.siteWeb = siteWeb;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes this object's logo;
     * setLogo likewise keeps the caller's array as given.
     */
    public byte[] getLogo() {
        return logo;
    }

    public void setLogo(byte[] logo) {
        this.logo = logo;
    }

    public LocalDateTime getDateModification() {
        return dateModification;
    }

    public void setDateModification(LocalDateTime dateModification) {
        this.dateModification = dateModification;
    }

    public boolean isDateNaissanceObligatoire() {
        return dateNaissanceObligatoire;
    }

    public void setDateNaissanceObligatoire(boolean dateNaissanceObligatoire) {
        this.dateNaissanceObligatoire = dateNaissanceObligatoire;
    }
}
