/*
 * Links one pupil's photo bytes to the date they were added.
 */
package com.telbeVo.models;

import java.time.LocalDate;

public class PhotoEleve {
	private int idEleve;
	private byte[] photo;
	private LocalDate dateAjout;

	public int getIdEleve() {
		return idEleve;
	}
	public void setIdEleve(int idEleve) {
		this.idEleve = idEleve;
	}
	public byte[] getPhoto() {
		return photo;
	}
	/**
	 * Keeps the array reference itself, so later writes to the caller's array show through
	 * getPhoto.
	 */
	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}
	public LocalDate getDateAjout() {
		return dateAjout;
	}
	public void setDateAjout(LocalDate dateAjout) {
		this.dateAjout = dateAjout;
	}
}
