/*
 * Mutable bean for one expense: category and year ids, label, amount, date, payment mode,
 * reference, a path to a supporting file and a deletion flag. No setter checks its input, and
 * every String field stays null until set.
 */
package com.telbeVo.models;

import java.time.LocalDate;

/**
 * Dépense de l'établissement, rattachée à une catégorie et à une année scolaire.
 */
public class Depense {
    private int id;
    /**
     * Category and year ids default to 0 until set; nothing here checks that they refer to
     * existing rows.
     */
    private int idCategorie;
    private int idAnnee;
    private String libelle;
    /**
     * A double, so amounts are kept as binary floating-point values, and any sign is accepted.
     */
    private double montant;
    private LocalDate date;
    private String modePaiement;
    private String reference;
    /**
     * Kept as a plain String rather than a Path, so it is not checked to be a valid or existing
     * file.
     */
    private String cheminJustificatif;
    /**
     * Starts false and has only a setter in this class, so the flag cannot be read back through
     * this type.
     */
    private boolean supprime = false;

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

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public double getMontant() {
        return montant;
    }

    public void setMontant(double montant) {
        this.montant = montant;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public String getModePaiement() {
        return modePaiement;
    }

    public void setModePaiement(String modePaiement) {
        this.modePaiement = modePaiement;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getCheminJustificatif() {
        return cheminJustificatif;
    }

    public void setCheminJustificatif(String cheminJustificatif) {
        this.cheminJustificatif = cheminJustificatif;
    }

    public void setSupprime(boolean supprime) {
        this.supprime = supprime;
    }
}
