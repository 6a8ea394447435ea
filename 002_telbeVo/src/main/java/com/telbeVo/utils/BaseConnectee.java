package com.telbeVo.utils;

import com.telbeVo.langues.Messages;

import java.io.IOException;
import java.util.Properties;

/**
 * La base à laquelle ce poste est branché, telle que la décrit {@code config.properties}
 * lue par {@link ConfigManager}.
 *
 * <p>Ce n'est pas un état de santé : rien ici ne vérifie que la base répond.
 */
public final class BaseConnectee {

    private final String hote;

    private final String port;

    private final String nomBase;

    private final boolean surCePoste;

    /**
     * No validation is done, and surCePoste is fixed at construction; a later config change needs
     * a new lire().
     */
    BaseConnectee(String hote, String port, String nomBase, boolean surCePoste) {
        this.hote = hote;
        this.port = port;
        this.nomBase = nomBase;
        this.surCePoste = surCePoste;
    }

    /**
     * La base telle qu'elle est configurée.
     *
     * @return la base, ou {@code null} si la configuration est absente ou illisible
     */
    public static BaseConnectee lire() {
        // A missing configuration returns null without attempting to read anything.
        if (!ConfigManager.configExiste()) {
            return null;
        }
        try {
            return depuis(ConfigManager.charger(), IdentiteDuPoste.deCePoste());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static BaseConnectee depuis(Properties configuration, IdentiteDuPoste cePoste) {
        // The host is read once, so the stored value and the one tested against this post are the
        // same.
        String hote = ConfigManager.getHote(configuration);
        return new BaseConnectee(hote, ConfigManager.getPort(configuration),
            ConfigManager.getNomBase(configuration), cePoste.designeCePoste(hote));
    }

    /**
     * Vrai quand l'hôte configuré désigne ce poste même.
     */
    public boolean estSurCePoste() {
        return surCePoste;
    }

    /**
     * Résumé court : l'hôte n'est cité que lorsque la base est sur un autre poste.
     */
    public String resume() {
        // The host is named only for a remote base.
        return surCePoste
            ? Messages.texte("baseConnectee.resume.cePoste")
            : Messages.texte("baseConnectee.resume.autrePoste", hote);
    }

    /**
     * Détail complet (hôte, port, nom de la base) destiné au support.
     */
    public String detailPourLeSupport() {
        return Messages.texte("baseConnectee.detail", hote, port, nomBase);
    }

    /**
     * Ce qui s'affiche quand aucune base n'est configurée.
     */
    public static String resumeNonConfigure() {
        return Messages.texte("baseConnectee.resume.nonConfigure");
    }

}
