package com.telbeVo.services.miseajour;

import com.telbeVo.utils.ConfigManager;

import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Où trouver la plateforme d'éditeur.
 *
 * <h2>Une adresse omise vaut la plateforme de l'éditeur</h2>
 * Sans adresse configurée, l'adresse par défaut est utilisée. Une adresse présente
 * mais vide est une adresse par défaut elle aussi ; ce qui est paramétrable, c'est
 * l'adresse, pas le fait de s'en servir.
 */
public final class AdressePlateforme {

    private static final Logger logger = LoggerFactory.getLogger(AdressePlateforme.class);

    /** Clé de {@code config.properties}. */
    private static final String CLE = "plateforme.url";

    /** La plateforme de l'éditeur, utilisée quand la configuration n'en donne pas. */
    private static final String ADRESSE_PAR_DEFAUT = "https://plateforme.example";

    private AdressePlateforme() {
    }

    /**
     * L'adresse à interroger.
     *
     * @return l'URL de la plateforme d'éditeur, ou {@link Optional#empty()}
     */
    public static Optional<String> lire() {
        String configuree = lireDepuisLaConfiguration();
        // Null, empty and whitespace-only values all fall back to the default. A configured value
        // is stripped, so surrounding spaces never reach the URL.
        String adresse = (configuree == null || configuree.isBlank())
                ? ADRESSE_PAR_DEFAUT
                : configuree.strip();
        if (adresse.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(adresse);
    }

    private static String lireDepuisLaConfiguration() {
        // Any failure to load the configuration, including runtime exceptions, is logged at debug
        // level. It then behaves exactly like a missing key, so the default address is used.
        try {
            Properties configuration = ConfigManager.charger();
            return configuration.getProperty(CLE);
        } catch (Exception e) {
            // Pas de configuration lisible : pas d'adresse configurée, et surtout pas
            // de plantage.
            logger.debug("Configuration illisible : aucune adresse de plateforme.", e);
            return null;
        }
    }
}
