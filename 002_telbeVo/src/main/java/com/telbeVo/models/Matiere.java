/*
 * Mutable record of a subject with an id, a name and a code; the setters store values as given, so
 * this class does not enforce that the code is unique.
 */
package com.telbeVo.models;

/**
 * Matière enseignée, identifiée par un nom et un code unique.
 */
public class Matiere {
    private int id;
    private String nom;
    private String code;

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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
