/*
 * Plain bean for an expense category holding a name, an accounting code and a deletion flag.
 */
package com.telbeVo.models;

/**
 * Catégorie de dépense, avec son code comptable.
 */
public class CategorieDepense {
    private int id;
    private String nom;
    private String codeComptable;
    /**
     * Starts false for a new category and can be read back through isSupprime, so callers can
     * filter on it.
     */
    private boolean supprime = false;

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

    public String getCodeComptable() {
        return codeComptable;
    }

    public void setCodeComptable(String codeComptable) {
        this.codeComptable = codeComptable;
    }

    public boolean isSupprime() {
        return supprime;
    }

    public void setSupprime(boolean supprime) {
        this.supprime = supprime;
    }
}
