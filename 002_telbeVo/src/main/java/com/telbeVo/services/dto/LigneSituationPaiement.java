package com.telbeVo.services.dto;

/**
 * Situation de paiement d'un élève pour une année scolaire.
 * Regroupe les informations nécessaires à l'affichage sur l'écran.
 */
public class LigneSituationPaiement {

    /**
     * All six values are stored as given, with no checks, and cannot change afterwards.
     */
    private final String nom;
    private final String prenom;
    private final String telephoneTuteur;
    private final String classe;
    /** {@code true} si l'élève est en règle. */
    private final boolean enRegle;
    /** Montant dû par l'élève. */
    private final double montantDu;

    /**
     * Nothing is checked here. A null name or phone number stays null and reaches the screen that
     * displays the row.
     */
    public LigneSituationPaiement(String nom, String prenom, String telephoneTuteur,
                                  String classe, boolean enRegle, double montantDu) {
        this.nom             = nom;
        this.prenom          = prenom;
        this.telephoneTuteur = telephoneTuteur;
        this.classe          = classe;
        this.enRegle         = enRegle;
        this.montantDu       = montantDu;
    }

    public String getNom() {
        return nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public String getTelephoneTuteur() {
        return telephoneTuteur;
    }

    public String getClasse() {
        return classe;
    }

    /** {@code true} si l'élève est en règle. */
    public boolean isEnRegle() {
        return enRegle;
    }

    /** Montant dû par l'élève. */
    public double getMontantDu() {
        return montantDu;
    }
}
