/*
 * Records how one professor, identified by idProfesseur, is paid: by the hour or at a fixed
 * salary, with the fixed amount kept as a nullable Double.
 */
package com.telbeVo.models;

/**
 * Mode de rémunération d'un professeur : horaire ou salaire fixe.
 */
public class ConfigurationRemunerationProfesseur {

    public static final String MODE_HORAIRE = "HORAIRE";
    public static final String MODE_SALAIRE_FIXE = "SALAIRE_FIXE";

    private int id;
    private int idProfesseur;
    private String modeRemuneration;
    private Double montantSalaireFixe;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getIdProfesseur() { return idProfesseur; }
    public void setIdProfesseur(int idProfesseur) { this.idProfesseur = idProfesseur; }
    public String getModeRemuneration() { return modeRemuneration; }
    public void setModeRemuneration(String modeRemuneration) { this.modeRemuneration = modeRemuneration; }
    public Double getMontantSalaireFixe() { return montantSalaireFixe; }
    public void setMontantSalaireFixe(Double montantSalaireFixe) {
        this.montantSalaireFixe = montantSalaireFixe;
    }
    /**
     * Calls equals on the constant, so a null or unrecognised mode makes both estHoraire and
     * estSalaireFixe return false rather than throw.
     */
    public boolean estHoraire() { return MODE_HORAIRE.equals(modeRemuneration); }
    public boolean estSalaireFixe() { return MODE_SALAIRE_FIXE.equals(modeRemuneration); }
}
