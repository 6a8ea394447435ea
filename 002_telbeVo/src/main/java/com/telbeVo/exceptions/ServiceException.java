package com.telbeVo.exceptions;

/**
 * Erreur métier levée par les services : son message s'adresse à l'utilisateur
 * (champ vide, doublon, règle non respectée).
 */
public class ServiceException extends RuntimeException {

	/**
	 * The message is shown to the user as is.
	 */
	public ServiceException(String message) {
		super(message);
	}

	/**
	 * The underlying cause stays attached, while the user still sees only the message.
	 */
	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
