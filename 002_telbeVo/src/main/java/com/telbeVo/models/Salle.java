/*
 * Mutable record of a classroom with its id, name, seating capacity and building; nothing here
 * checks the values.
 */
package com.telbeVo.models;

/**
 * Salle de cours : nom, capacité et bâtiment.
 */
public class Salle {
    private int id;
    private String nom;
    /**
     * An int capacity that defaults to 0; setCapacite also accepts zero or negative values.
     */
    private int capacite;
    private String batiment;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public int getCapacite() {
        return capacite;
    }

    public void setCapacite(int capacite) {
        this.capacite = capacite;
    }

    public String getBatiment() {
        return batiment;
    }

    public void setBatiment(String batiment) {
        this.batiment = batiment;
    }
}
