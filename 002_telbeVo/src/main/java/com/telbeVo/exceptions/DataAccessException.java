package com.telbeVo.exceptions;

import java.security.SecureRandom;

/**
 * Erreur d'accès aux données : elle masque la nature réelle de l'exception et porte un
 * <em>identifiant d'incident</em> destiné à être affiché à l'utilisateur.
 */
public class DataAccessException extends RuntimeException {

	/** Générateur pour l'identifiant d'incident. */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Caractères d'un suffixe hexadécimal. */
	private static final String CARACTERES_HEXA = "0123456789ABCDEF";

	/** Longueur du suffixe : six chiffres hexadécimaux. */
	private static final int LONGUEUR_IDENTIFIANT = 6;

	/** L'identifiant d'incident propre à cette exception (« INC-A3F9C2 »). */
	private final String identifiantIncident;

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
		// The identifier is drawn once, at construction, and the getter always returns that same
		// value.
		this.identifiantIncident = genererIdentifiantIncident();
	}

	/**
	 * L'identifiant d'incident de cette exception — à montrer à l'utilisateur pour relier
	 * un écran visible à l'erreur journalisée.
	 */
	public String getIdentifiantIncident() {
		return identifiantIncident;
	}

	/** Fabrique un identifiant d'incident lisible : « INC-A3F9C2 ». */
	public static String genererIdentifiantIncident() {
		StringBuilder suffixe = new StringBuilder(LONGUEUR_IDENTIFIANT);
		for (int i = 0; i < LONGUEUR_IDENTIFIANT; i++) {
			// Each of the six characters is drawn from sixteen. That gives 16^6 = 16,777,216
			// possible suffixes, so two incidents can share one, though rarely.
			suffixe.append(CARACTERES_HEXA.charAt(RANDOM.nextInt(CARACTERES_HEXA.length())));
		}
		return "INC-" + suffixe;
	}
	
}
