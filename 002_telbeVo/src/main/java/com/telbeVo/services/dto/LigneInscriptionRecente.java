/*
 * Holds one row of the recent enrolments list: the pupil's name, first name and phone, the class
 * name and the enrolment date-time, set once in the constructor and exposed read-only by getters
 * with no formatting or checks.
 */
package com.telbeVo.services.dto;

import java.time.LocalDateTime;

/**
 * Représente une ligne dans la liste des inscriptions récentes
 */
public class LigneInscriptionRecente {
    private final String nomEleve;
    private final String prenomEleve;
    private final String telephoneEleve;
    private final String nomClasse;
    private final LocalDateTime dateInscription;

    /**
     * Arguments are stored as passed, so a null name, phone or date reaches the getters unchanged.
     */
    public LigneInscriptionRecente(String nomEleve, String prenomEleve,
                                   String telephoneEleve, String nomClasse,
                                   LocalDateTime dateInscription) {
        this.nomEleve = nomEleve;
        this.prenomEleve = prenomEleve;
        this.telephoneEleve = telephoneEleve;
        this.nomClasse = nomClasse;
        this.dateInscription = dateInscription;
    }

    public String getNomEleve() { return nomEleve; }
    public String getPrenomEleve() { return prenomEleve; }
    public String getTelephoneEleve() { return telephoneEleve; }
    public String getNomClasse() { return nomClasse; }
    public LocalDateTime getDateInscription() { return dateInscription; }
}
