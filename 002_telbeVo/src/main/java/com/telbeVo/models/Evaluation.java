/*
 * Describes one graded evaluation tied to a teaching assignment and a semester, with a title, a
 * DEVOIR or COMPOSITION type and a calendar date.
 */
package com.telbeVo.models;

import java.time.LocalDate;

public class Evaluation {
    private int id;
    private int idEnseignement;
    private int idSemestre;
    private String titre;
    /**
     * Left null until setType is called; nothing here supplies a default kind.
     */
    private TypeEvaluation type;
    /**
     * A LocalDate, so no time of day is kept.
     */
    private LocalDate dateEval;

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

	public String getTitre() {
		return titre;
	}

	public void setTitre(String titre) {
		this.titre = titre;
	}

	public TypeEvaluation getType() {
		return type;
	}

	public void setType(TypeEvaluation type) {
		this.type = type;
	}

	public LocalDate getDateEval() {
		return dateEval;
	}

	public void setDateEval(LocalDate dateEval) {
		this.dateEval = dateEval;
	}

}
