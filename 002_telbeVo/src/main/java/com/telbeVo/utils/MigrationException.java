package com.telbeVo.utils;

/**
 * Échec de la mise à jour du schéma : script illisible ou en échec, base en avance
 * sur cette version, somme de contrôle divergente.
 */
public class MigrationException extends RuntimeException {

    /**
     * Unchecked, so callers do not have to declare it.
     */
    public MigrationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }

}
