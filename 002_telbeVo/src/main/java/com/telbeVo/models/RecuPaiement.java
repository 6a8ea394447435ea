/*
 * Gathers every value printed on a payment receipt: school identity, school year, receipt number
 * and dates, remaining balances, the pupil's name and class, amounts, payment mode and reference,
 * and who received the money. Almost everything is held as ready-made text; only Montant and
 * MontantTotal are numbers.
 */
package com.telbeVo.models;

/**
 * Données d'un reçu de paiement : école, élève et détails du paiement.
 */
public class RecuPaiement {

	/**
	 * Fields start with a capital letter while setter parameters do not, which is what lets each
	 * setter assign without this.; giving a parameter the field's exact name would turn the
	 * assignment into a self-assignment that leaves the field unchanged.
	 */
	private String NomEcole;
	private String SousTitreEcole;
	private String AdresseEcole;
	private String TelephoneEcole;
	private String EmailEcole;
	private String SiteWebEcole;

	private String AnneeScolaire;

	/**
	 * The receipt number and both dates are plain strings, so their format is whatever the caller
	 * writes in.
	 */
	private String NumeroRecu;
	private String DateEmission;
	private String DatePaiement;

	/**
	 * The remaining balances are stored as text rather than numbers, so nothing in this class
	 * derives them from Montant or MontantTotal.
	 */
	private String LibelleResteMois;
	private String ResteDuMois;
	private String ResteDuAnnee;

	/**
	 * All pupil fields are strings, Matricule included, so leading zeros in it are kept as typed.
	 */
	private String NomComplet;
	private String Matricule;
	private String Classe;
	private String Niveau;

	/**
	 * The two numeric fields start at 0.0 and keep that value unless their setters are called.
	 */
	private double Montant;
	private double MontantTotal;

	/**
	 * Mode, reference and type are free text here; the class does not check them against
	 * ValeursPaiement.MODES or ValeursPaiement.TYPES.
	 */
	private String ModePaiement;
	private String ReferencePaiement;
	private String TypePaiement;

	private String RecuParNom;
	private String RecuParFonction;

	/**
	 * Mois is a string too, with no check on its form.
	 */
	private String Mois;

	public String getNomEcole() {
		return NomEcole;
	}

	public void setNomEcole(String nomEcole) {
		NomEcole = nomEcole;
	}

	public String getSousTitreEcole() {
		return SousTitreEcole;
	}

	public void setSousTitreEcole(String sousTitreEcole) {
		SousTitreEcole = sousTitreEcole;
	}

	public String getAdresseEcole() {
		return AdresseEcole;
	}

	public void setAdresseEcole(String adresseEcole) {
		AdresseEcole = adresseEcole;
	}

	public String getTelephoneEcole() {
		return TelephoneEcole;
	}

	public void setTelephoneEcole(String telephoneEcole) {
		TelephoneEcole = telephoneEcole;
	}

	public String getEmailEcole() {
		return EmailEcole;
	}

	public void setEmailEcole(String emailEcole) {
		EmailEcole = emailEcole;
	}

	public String getSiteWebEcole() {
		return SiteWebEcole;
	}

	public void setSiteWebEcole(String siteWebEcole) {
		SiteWebEcole = siteWebEcole;
	}

	public String getAnneeScolaire() {
		return AnneeScolaire;
	}

	public void setAnneeScolaire(String anneeScolaire) {
		AnneeScolaire = anneeScolaire;
	}

	public String getNumeroRecu() {
		return NumeroRecu;
	}

	public void setNumeroRecu(String numeroRecu) {
		NumeroRecu = numeroRecu;
	}

	public String getDateEmission() {
		return DateEmission;
	}

	public void setDateEmission(String dateEmission) {
		DateEmission = dateEmission;
	}

	public String getDatePaiement() {
		return DatePaiement;
	}

	public void setDatePaiement(String datePaiement) {
		DatePaiement = datePaiement;
	}

	public String getLibelleResteMois() {
		return LibelleResteMois;
	}

	public void setLibelleResteMois(String libelleResteMois) {
		LibelleResteMois = libelleResteMois;
	}

	public String getResteDuMois() {
		return ResteDuMois;
	}

	public void setResteDuMois(String resteDuMois) {
		ResteDuMois = resteDuMois;
	}

	public String getResteDuAnnee() {
		return ResteDuAnnee;
	}

	public void setResteDuAnnee(String resteDuAnnee) {
		ResteDuAnnee = resteDuAnnee;
	}

	public String getNomComplet() {
		return NomComplet;
	}

	public void setNomComplet(String nomComplet) {
		NomComplet = nomComplet;
	}

	public String getMatricule() {
		return Matricule;
	}

	public void setMatricule(String matricule) {
		Matricule = matricule;
	}

	public String getClasse() {
		return Classe;
	}

	public void setClasse(String classe) {
		Classe = classe;
	}

	public String getNiveau() {
		return Niveau;
	}

	public void setNiveau(String niveau) {
		Niveau = niveau;
	}

	public double getMontant() {
		return Montant;
	}

	public void setMontant(double montant) {
		Montant = montant;
	}

	public double getMontantTotal() {
		return MontantTotal;
	}

	public void setMontantTotal(double montantTotal) {
		MontantTotal = montantTotal;
	}

	public String getModePaiement() {
		return ModePaiement;
	}

	public void setModePaiement(String modePaiement) {
		ModePaiement = modePaiement;
	}

	public String getReferencePaiement() {
		return ReferencePaiement;
	}

	public void setReferencePaiement(String referencePaiement) {
		ReferencePaiement = referencePaiement;
	}

	public String getTypePaiement() {
		return TypePaiement;
	}

	public void setTypePaiement(String typePaiement) {
		TypePaiement = typePaiement;
	}

	public String getRecuParNom() {
		return RecuParNom;
	}

	public void setRecuParNom(String recuParNom) {
		RecuParNom = recuParNom;
	}

	public String getRecuParFonction() {
		return RecuParFonction;
	}

	public void setRecuParFonction(String recuParFonction) {
		RecuParFonction = recuParFonction;
	}

	public String getMois() {
		return Mois;
	}

	public void setMois(String mois) {
		Mois = mois;
	}
}
