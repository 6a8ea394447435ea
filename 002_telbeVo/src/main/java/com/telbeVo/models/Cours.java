/*
 * Describes one timetabled lesson: which teaching assignment, semester and room, on which weekday
 * and between which two times, with lock and deletion flags. A non-null idSeanceCommune ties the
 * lesson to a shared session, which estCommune reports.
 */
package com.telbeVo.models;

public class Cours {
    private int id;
    private int idEnseignement;
    private int idSemestre;
    private int idSalle;
    private String jourSemaine;
    /**
     * java.sql.Time values are stored and returned as the same object, so changing one obtained
     * from the getter changes this lesson's time too.
     */
    private java.sql.Time heureDebut;
    private java.sql.Time heureFin;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean verrouille = false;
    private boolean supprime   = false;
    // Rattachement à une séance commune (enseignement partagé) ; null = cours ordinaire.
    private Integer idSeanceCommune;

    public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIdEnseignement() {
		return idEnseignement;
	}

	public void setIdEnseignement(int idEnseignement) {
		this.idEnseignement = idEnseignement;
	}

	public int getIdSemestre() {
		return idSemestre;
	}

	public void setIdSemestre(int idSemestre) {
		this.idSemestre = idSemestre;
	}

	public int getIdSalle() {
		return idSalle;
	}

	public void setIdSalle(int idSalle) {
		this.idSalle = idSalle;
	}

	public String getJourSemaine() {
		return jourSemaine;
	}

	public void setJourSemaine(String jourSemaine) {
		this.jourSemaine = jourSemaine;
	}

	public java.sql.Time getHeureDebut() {
		return heureDebut;
	}

	public void setHeureDebut(java.sql.Time heureDebut) {
		this.heureDebut = heureDebut;
	}

	public java.sql.Time getHeureFin() {
		return heureFin;
	}

	public void setHeureFin(java.sql.Time heureFin) {
		this.heureFin = heureFin;
	}

	public boolean isVerrouille() {
		return verrouille;
	}

	public void setVerrouille(boolean verrouille) {
		this.verrouille = verrouille;
	}

	public boolean isSupprime() {
		return supprime;
	}

	public void setSupprime(boolean supprime) {
		this.supprime = supprime;
	}

	/**
	 * Returns null for an ordinary lesson; unboxing that into an int throws NullPointerException,
	 * so check estCommune first.
	 */
	public Integer getIdSeanceCommune() {
		return idSeanceCommune;
	}

	public void setIdSeanceCommune(Integer idSeanceCommune) {
		this.idSeanceCommune = idSeanceCommune;
	}

	/** {@code true} si ce cours est une séance commune (enseignement partagé). */
	public boolean estCommune() {
		return idSeanceCommune != null;
	}
}
