/*
 * Holds one school class: its year, name, level, cycle, series and capacity, plus its fee amounts
 * and payment mode. The payment mode decides which stored amount counts as the entry fee, so
 * setModalitePaiement, estAnnuelle and tarifDEntree work together, and the setter keeps the mode
 * from becoming null.
 */
package com.telbeVo.models;

public class ClasseScolaire {
	/**
	 * Starts false, and only setSupprime changes it; isSupprime reports it.
	 */
	private boolean supprime = false;
    private int id;
    private int idAnnee;
    private String nom;
    private String niveau;
    private String cycle;
    private String serie;
    private int effectifMax;
    private double montantMensualite;
    private double montantInscription;
    /**
     * Defaults to MENSUEL, so a class built by either constructor reads as monthly until a mode is
     * set.
     */
    private ModalitePaiement modalitePaiement = ModalitePaiement.MENSUEL;
    private double montantAnnuel; // Scolarité annuelle (0 si non défini)
    private double montantPremierVersement; // Versement d'entrée en mode ANNUEL

    /**
     * Leaves id at 0 and every amount at 0.0, so the id and the fees have to be set afterwards
     * through the setters.
     */
    public ClasseScolaire(int idAnnee, String nom, String niveau,
                   String cycle, String serie, int effectifMax) {
    	this.idAnnee         = idAnnee;
    	this.nom            = nom;
    	this.niveau          = niveau;
    	this.cycle           = cycle;
    	this.serie           = serie;
    	this.effectifMax      = effectifMax;
    }
    
    public ClasseScolaire() {
	}
    
    public int getId() { 
    	return id; } 
    
    public void setId(int id) { 
    	this.id = id; } 
    
    public int getIdAnnee() { 
    	return idAnnee; } 
    
    public void setIdAnnee(int idAnnee) { 
    	this.idAnnee = idAnnee; } 
    
    public String getNom() { 
    	return nom; } 
    
    public void setNom(String nom) { 
    	this.nom = nom; } 
    
    public String getNiveau() { 
    	return niveau; } 
    
    public void setNiveau(String niveau) { 
    	this.niveau = niveau; }

	public String getCycle() {
		return cycle;
	}

	public void setCycle(String cycle) {
		this.cycle = cycle;
	}

	public String getSerie() {
		return serie;
	}

	public void setSerie(String serie) {
		this.serie = serie;
	} 
    
    public int getEffectifMax() { 
    	return effectifMax; } 
    
    public void setEffectifMax(int effectifMax) { 
    	this.effectifMax = effectifMax; }

	public double getMontantInscription() {
		return montantInscription;
	}

	public void setMontantInscription(double montantInscription) {
		this.montantInscription = montantInscription;
	}

	public ModalitePaiement getModalitePaiement() {
		return modalitePaiement;
	}

	/** Modalité nulle = mensuel, jamais de null côté applicatif. */
	public void setModalitePaiement(ModalitePaiement modalitePaiement) {
		// A null argument is replaced by MENSUEL rather than stored, so through this path the
		// field never becomes null and estAnnuelle then returns false.
		this.modalitePaiement = modalitePaiement != null ? modalitePaiement : ModalitePaiement.MENSUEL;
	}

	/** {@code true} si la classe est en paiement annuel. */
	public boolean estAnnuelle() {
		return modalitePaiement == ModalitePaiement.ANNUEL;
	}

	/** Montant des frais d'entrée selon la modalité : versement
	 *  d'entrée en mode annuel, montant d'inscription sinon. */
	public double tarifDEntree() {
		// Example: with ANNUEL, montantPremierVersement 50000 and montantInscription 20000, this
		// returns 50000; switched to MENSUEL it returns 20000, and the other amount is ignored.
		return estAnnuelle() ? montantPremierVersement : montantInscription;
	}

	public double getMontantAnnuel() {
		return montantAnnuel;
	}

	public void setMontantAnnuel(double montantAnnuel) {
		this.montantAnnuel = montantAnnuel;
	}

	public double getMontantPremierVersement() {
		return montantPremierVersement;
	}

	public void setMontantPremierVersement(double montantPremierVersement) {
		this.montantPremierVersement = montantPremierVersement;
	}

	public double getMontantMensualite() {
		return montantMensualite;
	}

	public void setMontantMensualite(double montantMensualite) {
		this.montantMensualite = montantMensualite;
	}

	public boolean isSupprime() {
		return supprime;
	}

	public void setSupprime(boolean supprime) {
		this.supprime = supprime;
	}
}
