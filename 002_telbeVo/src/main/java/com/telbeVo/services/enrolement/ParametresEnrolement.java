package com.telbeVo.services.enrolement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Ce qui circule entre deux postes pour qu'un nouveau poste puisse lire les
 * dossiers de l'école : le jeu d'informations de connexion à la base gardée
 * sur le poste principal.
 *
 * <p>Ces informations circulent par {@link #serialiser()} et
 * {@link #deserialiser(byte[])} ; {@link #toString()} ne montre pas le mot
 * de passe.
 */
public record ParametresEnrolement(
        String port,
        String nomBase,
        String utilisateur,
        String motDePasse,
        String nomDuPostePrincipal) {

    private static final String CLE_PORT = "db.port";
    private static final String CLE_NOM_BASE = "db.name";
    private static final String CLE_UTILISATEUR = "db.user";
    private static final String CLE_MOT_DE_PASSE = "db.password";
    private static final String CLE_NOM_POSTE = "poste.nom";

    /**
     * Met les informations de connexion sous forme de {@code properties}.
     *
     * @return les octets à chiffrer pour remise au nouveau poste
     * @throws UncheckedIOException en cas d'échec d'écriture en mémoire
     */
    public byte[] serialiser() {
        Properties proprietes = new Properties();
        proprietes.setProperty(CLE_PORT, port);
        proprietes.setProperty(CLE_NOM_BASE, nomBase);
        proprietes.setProperty(CLE_UTILISATEUR, utilisateur);
        proprietes.setProperty(CLE_MOT_DE_PASSE, motDePasse);
        proprietes.setProperty(CLE_NOM_POSTE, nomDuPostePrincipal);
        ByteArrayOutputStream tampon = new ByteArrayOutputStream();
        try {
            proprietes.store(tampon, null);
        } catch (IOException e) {
            throw new UncheckedIOException("Écriture en mémoire impossible.", e);
        }
        return tampon.toByteArray();
    }

    /**
     * Relit une réponse d'enrôlement déchiffrée.
     *
     * @throws EnrolementException si la réponse est illisible ou incomplète
     */
    public static ParametresEnrolement deserialiser(byte[] octets) {
        Properties proprietes = new Properties();
        try (ByteArrayInputStream flux = new ByteArrayInputStream(octets)) {
            proprietes.load(flux);
        } catch (IOException | IllegalArgumentException e) {
            throw new EnrolementException("""
                    La réponse du poste principal n'a pas pu être lue. \
                    Reprenez le raccordement depuis le début.""", e);
        }
        ParametresEnrolement parametres = new ParametresEnrolement(
                proprietes.getProperty(CLE_PORT, ""),
                proprietes.getProperty(CLE_NOM_BASE, ""),
                proprietes.getProperty(CLE_UTILISATEUR, ""),
                proprietes.getProperty(CLE_MOT_DE_PASSE, ""),
                proprietes.getProperty(CLE_NOM_POSTE, ""));
        if (parametres.nomBase().isBlank() || parametres.utilisateur().isBlank()) {
            throw new EnrolementException("""
                    Le poste principal n'a pas transmis les informations \
                    attendues. Reprenez le raccordement depuis le début.""");
        }
        return parametres;
    }

    /** Sans le mot de passe, pour pouvoir être journalisé. */
    @Override
    public String toString() {
        return "ParametresEnrolement[base " + nomBase + " sur le port " + port
                + ", utilisateur " + utilisateur + ", poste " + nomDuPostePrincipal
                + "]";
    }
}
