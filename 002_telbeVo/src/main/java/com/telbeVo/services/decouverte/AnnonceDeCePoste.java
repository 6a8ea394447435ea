package com.telbeVo.services.decouverte;

import com.telbeVo.services.ParametresEtablissementService;
import com.telbeVo.utils.ConfigManager;
import com.telbeVo.utils.IdentiteDuPoste;

import java.io.IOException;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lance l'annonce du poste principal à son démarrage, s'il en est un.
 * <p>
 * Ce poste le sait de sa configuration : il garde la base si l'hôte configuré
 * le désigne. Chaque défaut se dégrade en une annonce absente, jamais en
 * erreur : les autres postes devront alors saisir son nom à la main.
 */
public final class AnnonceDeCePoste {

    private static final Logger logger = LoggerFactory.getLogger(AnnonceDeCePoste.class);

    private AnnonceDeCePoste() {
    }

    /**
     * Lance l'écoute de ce poste si c'est lui qui garde la base, et la
     * renvoie pour la tenir ouverte.
     *
     * @return l'annonce en écoute, ou {@code null} si ce poste ne garde pas la
     *         base, si sa configuration est illisible ou si le port est occupé
     */
    public static AnnonceDuPostePrincipal demarrerSiPostePrincipal() {
        Properties configuration;
        try {
            // A read failure yields no announcement rather than an error, so startup carries on.
            configuration = ConfigManager.charger();
        } catch (IOException illisible) {
            logger.warn("Configuration illisible : ce poste ne s'annoncera pas sur le réseau.", illisible);
            return null;
        }

        // Only a post whose configured database host designates itself will answer the discovery
        // question.
        boolean cePosteGardeLaBase = IdentiteDuPoste.deCePoste()
                .designeCePoste(ConfigManager.getHote(configuration));

        // The announcement is built once here, and the supplier always returns that same value. A
        // school name changed later is only announced after a restart. The caller must keep the
        // returned object to keep listening, and close it to free the port.
        return annonceDe(configuration,
                cePosteGardeLaBase,
                IdentiteDuPoste.nomDeCePoste(),
                nomDeLEcole())
                .map(annonce -> AnnonceDuPostePrincipal.demarrerSiPossible(() -> annonce))
                .orElse(null);
    }

    /**
     * Ce que ce poste dit de lui-même, ou rien s'il ne garde pas la base : seul
     * le poste principal répond à {@link ProtocoleDecouverte#QUESTION}.
     */
    static Optional<AnnonceDuPostePrincipal.Annonce> annonceDe(Properties configuration,
                                                               boolean cePosteGardeLaBase,
                                                               String nomDuPoste,
                                                               String nomEcole) {
        if (!cePosteGardeLaBase) {
            logger.debug("Ce poste ne garde pas la base : il ne s'annonce pas.");
            return Optional.empty();
        }
        // The port is passed on as the string read from the configuration, without parsing.
        return Optional.of(new AnnonceDuPostePrincipal.Annonce(
                nomDuPoste,
                ConfigManager.getPort(configuration),
                nomEcole));
    }

    /**
     * Le nom de l'établissement, à dire au poste qui cherchera ; vide s'il est
     * absent ou illisible, sans empêcher l'annonce.
     */
    private static String nomDeLEcole() {
        try {
            // Only runtime exceptions are caught. A null name becomes empty so the announcement
            // still goes out.
            String nom = new ParametresEtablissementService().charger().getNom();
            return nom == null ? "" : nom;
        } catch (RuntimeException table) {
            logger.warn("Nom de l'établissement illisible : l'annonce se fera sans lui.", table);
            return "";
        }
    }
}
