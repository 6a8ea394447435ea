package com.telbeVo.services.enrolement;

import com.telbeVo.utils.AmorceInstallation;
import com.telbeVo.utils.ConfigManager;
import com.telbeVo.utils.EcritureElevee;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enregistre, chez le nouveau poste, les informations de connexion remises
 * par le poste principal : d'abord l'amorce d'installation, puis la
 * configuration de session.
 *
 * @see ServiceEnrolement
 */
public final class RaccordementDuPoste {

    private static final Logger logger =
            LoggerFactory.getLogger(RaccordementDuPoste.class);

    private RaccordementDuPoste() {}

    /**
     * Écrit l'amorce d'installation et la configuration de session de ce
     * poste.
     *
     * @param parametres les informations remises par le poste principal
     * @param postePrincipal le poste principal auquel ce poste se connectera
     * @throws EnrolementException si l'écriture de l'amorce est refusée, ou
     *     si la configuration de session ne peut pas être enregistrée
     */
    public static void enregistrer(
            ParametresEnrolement parametres, String postePrincipal) {

        AmorceInstallation.Amorce amorce = new AmorceInstallation.Amorce(
                postePrincipal, parametres.port(), parametres.nomBase(),
                parametres.utilisateur(), parametres.motDePasse());

        try {
            AmorceInstallation.ecrireApresEnrolement(
                    amorce, AmorceInstallation.dossierDesOutilsDeSauvegarde());
        } catch (EcritureElevee.RefusException e) {
            throw new EnrolementException(e.getMessage(), e);
        }
        try {
            ConfigManager.sauvegarder(postePrincipal, parametres.port(),
                    parametres.nomBase(), parametres.utilisateur(),
                    parametres.motDePasse());
        } catch (IOException e) {
            // L'amorce est déjà écrite ; seule la configuration de session
            // manque.
            throw new EnrolementException("""
                    Ce poste est raccordé, mais la configuration de votre \
                    session n'a pas pu être enregistrée.

                    Redémarrez GestionEcole : il retrouvera seul les \
                    informations du poste principal.""", e);
        }
        logger.info("Poste raccordé à {} : amorce et configuration de session écrites.",
                postePrincipal);
    }
}
