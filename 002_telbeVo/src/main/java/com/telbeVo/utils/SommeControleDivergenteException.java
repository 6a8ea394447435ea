package com.telbeVo.utils;

/**
 * Signale qu'une version déjà appliquée porte une somme de contrôle divergente.
 */
public class SommeControleDivergenteException extends MigrationException {

    /**
     * Adds no state of its own, so callers tell this case apart by type alone.
     */
    public SommeControleDivergenteException(String message) {
        super(message);
    }
}
