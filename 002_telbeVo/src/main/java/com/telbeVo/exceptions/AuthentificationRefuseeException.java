package com.telbeVo.exceptions;

/**
 * L'authentification a été refusée. Type à part de {@link ConnexionIndisponibleException}
 * pour distinguer un refus d'identifiants d'une base injoignable.
 */
public class AuthentificationRefuseeException extends ConnexionIndisponibleException {

    /**
     * @param message la phrase à afficher
     * @param cause   l'exception d'origine, éventuellement {@code null}
     */
    public AuthentificationRefuseeException(String message, Throwable cause) {
        // Because this is a subclass, a catch of ConnexionIndisponibleException also catches
        // refused credentials unless this type is caught first.
        super(message, cause);
    }
}
