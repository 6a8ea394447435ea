package com.telbeVo.services.sauvegardeenligne;

import com.telbeVo.langues.Messages;
import com.telbeVo.utils.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conservateur de la clé de sauvegarde <b>de l'établissement</b>.
 *
 * <p>La clé est créée au premier besoin, enregistrée en Base64 à côté du fichier de
 * configuration, puis réutilisée. Son code imprimé ({@link CodeImprimable}) permet de la recréer
 * à l'identique sur un poste neuf.
 *
 * @see CodeImprimable
 */
public final class CleSauvegardeEcole {

    private static final Logger logger = LoggerFactory.getLogger(CleSauvegardeEcole.class);

    private static final String NOM_FICHIER = "sauvegarde.key";
    private static final String ALGORITHME = "AES";

    /** 256 bits. */
    public static final int TAILLE_OCTETS = 32;

    /**
     * One shared generator serves every key this class creates.
     */
    private static final SecureRandom ALEA = new SecureRandom();

    private CleSauvegardeEcole() {
    }

    /** Emplacement du fichier de clé, à côté du fichier de configuration. */
    public static Path chemin() {
        // The key file sits in the same directory as the configuration file, so both are found in
        // the same place.
        return ConfigManager.getCheminFichierConfig().resolveSibling(NOM_FICHIER);
    }

    /** Indique si l'établissement dispose déjà d'une clé de sauvegarde. */
    public static boolean existe() {
        return Files.isRegularFile(chemin());
    }

    /**
     * Donne la clé de l'établissement, en la créant si elle n'existe pas encore.
     *
     * @return une clé AES-256
     * @throws IOException si le fichier de clé existe mais est illisible ou corrompu
     */
    public static SecretKey obtenir() throws IOException {
        return obtenir(chemin());
    }

    /** Comme {@link #obtenir()}, sur un emplacement explicite. */
    static SecretKey obtenir(Path fichier) throws IOException {
        // An existing file is always read and never replaced: if it is unreadable or has the wrong
        // size, lire throws and no new key is generated over it.
        if (Files.isRegularFile(fichier)) {
            return lire(fichier);
        }
        // A new key is 32 random bytes. It is written to disk before it is returned, so later
        // calls read back the same key.
        byte[] brute = new byte[TAILLE_OCTETS];
        ALEA.nextBytes(brute);
        ecrire(fichier, brute);

        logger.warn("Clé de sauvegarde créée pour cette installation. Tant que son code n'est pas"
                + " imprimé et rangé hors de l'établissement, un sinistre sur ce poste rendra les"
                + " sauvegardes irrécupérables par l'école elle-même.");
        return new SecretKeySpec(brute, ALGORITHME);
    }

    /**
     * Code à imprimer pour conserver la clé hors de l'établissement.
     *
     * <p>Crée la clé si elle n'existe pas encore.
     */
    public static String codeAImprimer() throws IOException {
        return codeAImprimer(chemin());
    }

    /** Comme {@link #codeAImprimer()}, sur un emplacement explicite. */
    static String codeAImprimer(Path fichier) throws IOException {
        return CodeImprimable.encoder(obtenir(fichier).getEncoded());
    }

    /**
     * Reprend une clé existante à partir de son code imprimé.
     *
     * <p>Écrase toute clé déjà présente.
     *
     * @throws IllegalArgumentException code mal recopié
     */
    public static SecretKey restaurerDepuisCode(String code) throws IOException {
        return restaurerDepuisCode(code, chemin());
    }

    /** Comme {@link #restaurerDepuisCode(String)}, sur un emplacement explicite. */
    static SecretKey restaurerDepuisCode(String code, Path fichier) throws IOException {
        // The code is decoded and checked before the file is touched, so a miscopied code throws
        // IllegalArgumentException and leaves the existing key in place.
        byte[] brute = CodeImprimable.decoder(code, TAILLE_OCTETS);
        if (Files.isRegularFile(fichier)) {
            logger.warn("La clé de sauvegarde de cette installation est remplacée par un code"
                    + " imprimé. Les archives chiffrées sous l'ancienne clé ne s'ouvriront plus"
                    + " avec celle-ci.");
        }
        ecrire(fichier, brute);
        return new SecretKeySpec(brute, ALGORITHME);
    }

    private static SecretKey lire(Path fichier) throws IOException {
        byte[] brute;
        try {
            // strip() tolerates surrounding whitespace such as a trailing newline. Invalid Base64
            // is reported as an IOException, like any other read failure.
            brute = Base64.getDecoder().decode(Files.readString(fichier, StandardCharsets.UTF_8).strip());
        } catch (IllegalArgumentException e) {
            throw new IOException(Messages.texte("service.cleSauvegarde.fichierIllisible", fichier), e);
        }
        // 32 bytes are written as 44 Base64 characters; any other decoded length is refused.
        if (brute.length != TAILLE_OCTETS) {
            throw new IOException(Messages.texte("service.cleSauvegarde.fichierCorrompu",
                    fichier, brute.length, TAILLE_OCTETS));
        }
        return new SecretKeySpec(brute, ALGORITHME);
    }

    private static void ecrire(Path fichier, byte[] brute) throws IOException {
        // The configuration directory is created if needed. An existing key file is overwritten by
        // the write below.
        Files.createDirectories(fichier.getParent());
        Files.writeString(fichier, Base64.getEncoder().encodeToString(brute), StandardCharsets.UTF_8);
        restreindreAccesAuProprietaireSeul(fichier);
    }

    /**
     * Réduit l'accès au fichier de clé à son propriétaire.
     *
     * <p>Un échec est consigné sans être bloquant.
     */
    private static void restreindreAccesAuProprietaireSeul(Path fichier) {
        try {
            // Permissions are tightened only after the write. Without POSIX views, read and write
            // are first removed for everyone, then given back to the owner alone.
            if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(fichier, PosixFilePermissions.fromString("rw-------"));
            } else {
                File brut = fichier.toFile();
                brut.setReadable(false, false);
                brut.setReadable(true, true);
                brut.setWritable(false, false);
                brut.setWritable(true, true);
            }
        } catch (Exception e) {
            // Any failure, including an unsupported operation, only reaches the debug log; the key
            // is still returned.
            logger.debug("Restriction d'accès au fichier de clé de sauvegarde impossible.", e);
        }
    }
}
