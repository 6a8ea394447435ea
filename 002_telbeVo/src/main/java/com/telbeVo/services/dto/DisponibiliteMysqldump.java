/*
 * Result of checking whether mysqldump can be found, which pairs its fields: an available result
 * holds a resolved path and no help message, an unavailable one holds a help message and no path.
 */
package com.telbeVo.services.dto;

import java.nio.file.Path;

/**
 * Résultat de la vérification de la disponibilité de mysqldump
 */
public class DisponibiliteMysqldump {
    private final boolean disponible;
    private final Path cheminResolu;
    private final String messageAide;

    /**
     * Private, so results come only from the two factory methods below.
     */
    private DisponibiliteMysqldump(boolean disponible, Path cheminResolu, String messageAide) {
        this.disponible = disponible;
        this.cheminResolu = cheminResolu;
        this.messageAide = messageAide;
    }

    public static DisponibiliteMysqldump disponible(Path cheminResolu) {
        return new DisponibiliteMysqldump(true, cheminResolu, null);
    }

    public static DisponibiliteMysqldump indisponible(String messageAide) {
        return new DisponibiliteMysqldump(false, null, messageAide);
    }

    public boolean isDisponible() { return disponible; }
    public Path getCheminResolu() { return cheminResolu; }
    public String getMessageAide() { return messageAide; }
}
