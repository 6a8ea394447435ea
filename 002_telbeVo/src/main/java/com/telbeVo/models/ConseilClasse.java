/*
 * Carries one class council outcome for a pupil in a semester: the passing decision, a proposed
 * series and free observations.
 */
package com.telbeVo.models;

public class ConseilClasse {
    private int    id;
    private int    idEleve;
    private int    idSemestre;
    private String decisionPassage;  // PASSE | REDOUBLE | EXCLU
    private String serieProposee;
    private String observations;

    public ConseilClasse() {}

    /**
     * Sets every field except id, which stays 0 until setId is called.
     */
    public ConseilClasse(int idEleve, int idSemestre,
                         String decisionPassage, String serieProposee,
                         String observations) {
        this.idEleve          = idEleve;
        this.idSemestre       = idSemestre;
        this.decisionPassage  = decisionPassage;
        this.serieProposee    = serieProposee;
        this.observations     = observations;
    }

    // getters / setters
    public int    getId()                        { return id; }
    public void   setId(int id)                  { this.id = id; }
    public int    getIdEleve()                   { return idEleve; }
    public void   setIdEleve(int idEleve)        { this.idEleve = idEleve; }
    public int    getIdSemestre()                { return idSemestre; }
    public void   setIdSemestre(int idSemestre)  { this.idSemestre = idSemestre; }
    public String getDecisionPassage()           { return decisionPassage; }
    /**
     * Stores the text as given; nothing here checks it against PASSE, REDOUBLE or EXCLU, the codes
     * listed in DecisionPassage.VALEURS.
     */
    public void   setDecisionPassage(String v)   { this.decisionPassage = v; }
    public String getSerieProposee()             { return serieProposee; }
    public void   setSerieProposee(String v)     { this.serieProposee = v; }
    public String getObservations()              { return observations; }
    public void   setObservations(String v)      { this.observations = v; }
}
