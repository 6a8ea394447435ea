package com.telbeVo.exceptions;

/**
 * Exception fonctionnelle : la licence n'autorise plus l'accès à l'application.
 *
 * <p>Le {@code message} porte un texte prêt à afficher. Elle hérite de
 * {@link ServiceException}.</p>
 */
public class LicenceInvalideException extends ServiceException {

	/**
	 * @param message message lisible à afficher (état de la licence et remède)
	 */
	public LicenceInvalideException(String message) {
		// The message is shown to the user as it is, so it must be readable text rather than a
		// technical detail.
		super(message);
	}

	/**
	 * @param message message lisible à afficher
	 * @param cause   exception d'origine
	 */
	public LicenceInvalideException(String message, Throwable cause) {
		super(message, cause);
	}
}
