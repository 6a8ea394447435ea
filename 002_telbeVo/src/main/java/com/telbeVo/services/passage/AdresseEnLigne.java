package com.telbeVo.services.passage;

import com.telbeVo.utils.ConfigManager;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lit l'adresse de l'édition en ligne (« enligne.url ») dans la configuration
 * au lieu de la figer dans le logiciel. Absente ou illisible, l'adresse par
 * défaut s'applique.
 */
public final class AdresseEnLigne {

    private static final Logger logger = LoggerFactory.getLogger(AdresseEnLigne.class);

    /** Clé de configuration consacrée à l'édition en ligne. */
    static final String CLE = "enligne.url";

    /** Adresse utilisée quand la configuration n'en donne pas. */
    static final String ADRESSE_PAR_DEFAUT = "https://portail.example";

    private AdresseEnLigne() {
    }

    /**
     * Adresse de l'interface web, sans barre oblique finale.
     */
    public static String lire() {
        String configuree = null;
        // Any failure to load the configuration, not only a missing key, falls back to the default
        // address.
        try {
            Properties configuration = ConfigManager.charger();
            configuree = configuration.getProperty(CLE);
        } catch (Exception illisible) {
            logger.debug("Configuration illisible : l'adresse en ligne par défaut s'applique.", illisible);
        }
        return normaliser(configuree);
    }

    static String normaliser(String configuree) {
        String adresse = configuree == null || configuree.isBlank()
                ? ADRESSE_PAR_DEFAUT : configuree.strip();
        while (adresse.endsWith("/")) {
            adresse = adresse.substring(0, adresse.length() - 1);
        }
        return adresse;
    }
}
