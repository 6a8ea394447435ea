package com.telbeVo.services.sauvegardeenligne;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Conversion déterministe entre empreinte claire et adresse aveugle du blob.
 *
 * <p>
 * L'identifiant du blob, sa clé de chiffrement et son nonce viennent d'une PRF
 * HMAC-SHA256 sous la clé d'école, appliquée à l'empreinte SHA-256 du contenu clair :
 * sans cette clé, l'identifiant ne révèle pas le contenu. {@link #empreinte(InputStream)}
 * fournit l'empreinte SHA-256 conservée dans le manifeste.
 */
public final class AdressageParContenu {

    private static final String ALGORITHME_HMAC = "HmacSHA256";
    private static final String ALGORITHME_SYMETRIQUE = "AES";
    /**
     * GCM nonce length: only the first 12 of the 32 HMAC bytes are kept.
     */
    private static final int TAILLE_NONCE = 12;
    private static final int TAILLE_TAMPON = 64 * 1024;

    /**
     * Distinct labels make the three values derived from one fingerprint differ. Changing a label
     * changes every address, key and nonce, so blobs already sent could no longer be found or
     * decrypted.
     */
    private static final byte[] DOMAINE_ID = "gesauv-blob-id-v1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] DOMAINE_CLE = "gesauv-blob-cle-v1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] DOMAINE_NONCE = "gesauv-blob-nonce-v1".getBytes(StandardCharsets.UTF_8);

    private AdressageParContenu() {}

    /**
     * Adresse complète d'un blob ayant une empreinte factuelle déterminée.
     *
     * @param idBlob identifiant public, PRF sous la clé d'école du contenu clair
     * @param cle clé AES-256 dérivée de cette empreinte et de la clé d'école
     * @param nonce nonce GCM déterministe, dérivé aussi du contenu clair
     */
    public record AdresseBlob(String idBlob, SecretKey cle, byte[] nonce) {
    }

    /**
     * Lit un flux jusqu'à sa fin et renvoie son empreinte SHA-256 en hexadécimal minuscule.
     * Le flux n'est pas fermé : sa possession reste celle de l'appelant.
     *
     * @param contenu octets à identifier
     * @return 64 caractères hexadécimaux
     * @throws IOException si le flux ne peut pas être lu
     */
    public static String empreinte(InputStream contenu) throws IOException {
        try {
            MessageDigest condensat = MessageDigest.getInstance("SHA-256");
            byte[] tampon = new byte[TAILLE_TAMPON];
            int lus;
            while ((lus = contenu.read(tampon)) != -1) {
                condensat.update(tampon, 0, lus);
            }
            return HexFormat.of().formatHex(condensat.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 indisponible sur cette JVM.", e);
        }
    }

    /**
     * Dérive l'adresse complète et les éléments de chiffrement symétrique, sans aléa,
     * d'une empreinte factuelle.
     *
     * @param empreinteClair SHA-256 de 64 caractères hexadécimaux
     * @param cleEcole clé secrète de cette école
     */
    public static AdresseBlob adresser(String empreinteClair, SecretKey cleEcole) {
        // parseHex throws IllegalArgumentException on an odd length or non-hex characters. The
        // 64-character length itself is not checked.
        byte[] empreinte = HexFormat.of().parseHex(empreinteClair);
        byte[] identifiant = hmac(cleEcole, DOMAINE_ID, empreinte);
        // The full 32-byte HMAC output becomes the AES-256 key.
        byte[] cle = hmac(cleEcole, DOMAINE_CLE, empreinte);
        // A given fingerprint always yields the same key and nonce pair.
        byte[] nonce = Arrays.copyOf(hmac(cleEcole, DOMAINE_NONCE, empreinte), TAILLE_NONCE);
        return new AdresseBlob(
            HexFormat.of().formatHex(identifiant),
            new SecretKeySpec(cle, ALGORITHME_SYMETRIQUE),
            nonce
        );
    }

    private static byte[] hmac(SecretKey cleEcole, byte[] domaine, byte[] donnees) {
        try {
            Mac mac = Mac.getInstance(ALGORITHME_HMAC);
            // The raw bytes of the school key are rewrapped for HmacSHA256, whatever algorithm the
            // SecretKey declares.
            mac.init(new SecretKeySpec(cleEcole.getEncoded(), ALGORITHME_HMAC));
            // One MAC covers the label followed by the fingerprint bytes.
            mac.update(domaine);
            mac.update(donnees);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA256 indisponible sur cette JVM.", e);
        }
    }
}
