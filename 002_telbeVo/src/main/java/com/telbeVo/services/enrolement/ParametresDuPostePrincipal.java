package com.telbeVo.services.enrolement;

import com.telbeVo.utils.ConfigManager;
import com.telbeVo.utils.IdentiteDuPoste;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lit les informations de connexion de ce poste pour les remettre à un poste
 * qui se raccorde à l'école.
 *
 * <p>Le jeu est refusé tant que la base n'est pas gardée sur ce poste.
 *
 * @see ServiceEnrolement
 */
public final class ParametresDuPostePrincipal {

    private static final Logger logger =
            LoggerFactory.getLogger(ParametresDuPostePrincipal.class);

    private ParametresDuPostePrincipal() {}

    /**
     * Le jeu d'informations de ce poste, contrôlé prêt à partir.
     *
     * @throws EnrolementException si la configuration de ce poste ne peut pas
     *     être lue, si la base est gardée sur un autre poste, ou si les
     *     informations de connexion sont incomplètes
     */
    public static ParametresEnrolement lire() {
        Properties config;
        try {
            config = ConfigManager.charger();
        } catch (IOException e) {
            throw new EnrolementException("""
                    Les informations de connexion de ce poste n'ont pas pu être lues.

                    Raccorder un nouveau poste n'est possible que depuis le \
                    poste principal de l'école, une fois qu'il fonctionne.""", e);
        }
        String hote = ConfigManager.getHote(config);
        boolean cePosteHebergeLaBase =
                IdentiteDuPoste.deCePoste().designeCePoste(hote);
        return depuis(config, cePosteHebergeLaBase,
                IdentiteDuPoste.nomDeCePoste());
    }

    /**
     * Variante où l'on indique explicitement si ce poste héberge la base et
     * sous quel nom il se présente.
     */
    static ParametresEnrolement depuis(
            Properties config, boolean cePosteHebergeLaBase, String nomDeCePoste) {

        if (!cePosteHebergeLaBase) {
            throw new EnrolementException("""
                    Les dossiers de l'école ne sont pas gardés sur ce poste.

                    Pour raccorder un nouveau poste, ouvrez GestionEcole sur \
                    le poste principal de l'école, celui où les dossiers sont \
                    gardés.""");
        }

        String nomBase = ConfigManager.getNomBase(config);
        String utilisateur = ConfigManager.getUtilisateur(config);
        String motDePasse = ConfigManager.getMotDePasse(config);
        if (nomBase.isBlank() || utilisateur.isBlank() || motDePasse.isBlank()) {
            throw new EnrolementException("""
                    Les informations de connexion de ce poste sont \
                    incomplètes.

                    Ouvrez la configuration de ce poste, vérifiez la \
                    connexion, puis recommencez.""");
        }

        ParametresEnrolement parametres = new ParametresEnrolement(
                ConfigManager.getPort(config), nomBase, utilisateur, motDePasse,
                nomDeCePoste);
        logger.info("Ce poste peut remettre ses identifiants : {}", parametres);
        return parametres;
    }
}
