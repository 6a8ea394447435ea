package com.telbeVo.exceptions;

/**
 * La base de données n'a pas répondu.
 */
public class ConnexionIndisponibleException extends RuntimeException {

    /**
     * @param message description technique à consigner
     * @param cause   l'exception rencontrée
     */
    public ConnexionIndisponibleException(String message, Throwable cause) {
        // This exception is unchecked, so callers need not declare it.
        super(message, cause);
    }
}
