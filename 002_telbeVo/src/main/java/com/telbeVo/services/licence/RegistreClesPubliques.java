package com.telbeVo.services.licence;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Les clés publiques de vérification de licence que <strong>cette version de
 * l'application connaît</strong>.
 *
 * <p>Elles permettent de vérifier une licence <strong>hors ligne, sans jamais
 * appeler le serveur</strong>.</p>
 *
 * <h2>Rotation de clé</h2>
 * Ajouter une nouvelle clé publique en tête de {@link #CLES_CONNUES} pour que
 * les nouvelles versions la reconnaissent. Ne <strong>jamais</strong> retirer une
 * clé encore apte à signer des licences valides.
 */
public final class RegistreClesPubliques {

    /**
     * This must stay declared above PAR_KID. Static fields initialise in source order, and indexer
     * may log while PAR_KID is being built.
     */
    private static final Logger logger = LoggerFactory.getLogger(RegistreClesPubliques.class);

    /**
     * Clé publique actuelle d'émission des licences : Ed25519, X.509 encodée en Base64.
     */
    private static final String CLE_ACTUELLE =
            "MCowBQYDK2VwAyEAd3BGztXSIRTXWGtpWEEtYo2H8Qpxbv/bfEY/BoqsjgY=";

    /**
     * Clé publique de réserve, même format, reconnue elle aussi.
     */
    private static final String CLE_RESERVE =
            "MCowBQYDK2VwAyEAPlxatKDfnE1ZbBVK/Dka5tr3WXUtZS7aQ3pd0FaXTv0=";

    /** Clés actuellement reconnues, plus récente en tête. Voir {@link #CLE_ACTUELLE}. */
    private static final List<String> CLES_CONNUES = List.of(
            CLE_ACTUELLE,
            CLE_RESERVE
    );

    /** Longueur d'un {@code kid} : les 16 premiers caractères hexadécimaux du SHA-256. */
    static final int LONGUEUR_KID = 16;

    /** Index empreinte → clé, construit une fois. */
    private static final Map<String, String> PAR_KID = indexer(CLES_CONNUES);

    private RegistreClesPubliques() {
    }

    /**
     * Empreinte d'une clé publique X.509 Base64 — le {@code kid} sous lequel le
     * serveur la range : premiers caractères hexadécimaux du SHA-256 de la clé encodée.
     *
     * @param clePubliqueBase64 clé publique X.509 encodée en Base64
     * @return les {@value #LONGUEUR_KID} premiers caractères hexadécimaux
     */
    public static String empreinte(String clePubliqueBase64) {
        // A key that is not valid Base64 throws IllegalArgumentException here. For an embedded key
        // this happens during class initialisation, which makes the whole class unusable.
        byte[] octets = Base64.getDecoder().decode(clePubliqueBase64);
        try {
            byte[] condensat = MessageDigest.getInstance("SHA-256").digest(octets);
            // The SHA-256 digest is 32 bytes, or 64 lowercase hex characters. Keeping 16
            // characters means the kid is the hex of the first 8 bytes.
            return HexFormat.of().formatHex(condensat).substring(0, LONGUEUR_KID);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 indisponible sur cette JVM.", e);
        }
    }

    /**
     * Clé publique ciblée par un {@code kid} indiqué en tête du jeton.
     *
     * @param kid empreinte indiquée par le jeton ; toléré dans n'importe quelle casse
     * @return la clé Base64, ou {@code null} si aucune de nos clés n'a cette empreinte
     */
    public static String cleParKid(String kid) {
        if (kid == null || kid.isBlank()) {
            return null;
        }
        // Stored kids are lowercase because HexFormat.of() formats in lowercase. The hint is
        // stripped and lowercased so an upper-case hint finds the same key.
        return PAR_KID.get(kid.strip().toLowerCase());
    }

    /** Les clés que cette version de l'application sait reconnaître, plus récentes en tête. */
    static Collection<String> toutesLesCles() {
        // This returns the immutable list itself, so callers see the newest key first.
        return CLES_CONNUES;
    }

    /** Empreinte de la clé actuelle. */
    public static String kidActuel() {
        return empreinte(CLE_ACTUELLE);
    }

    /**
     * Blank entries are skipped. If two keys had the same kid, only the later one would stay in
     * the index.
     */
    private static Map<String, String> indexer(List<String> cles) {
        Map<String, String> index = new LinkedHashMap<>();
        for (String cle : cles) {
            if (cle != null && !cle.isBlank()) {
                index.put(empreinte(cle), cle);
            }
        }
        if (index.isEmpty()) {
            // Jamais silencieux : c'est un défaut de build, pas une configuration
            // normale. Le message dit exactement où se renseigner la clé.
            logger.error("Aucune clé publique n'est embarquée dans cette version : "
                    + "toute licence sera refusée. Voir RegistreClesPubliques.CLE_ACTUELLE.");
        }
        // Map.copyOf gives an immutable map that does not keep insertion order. Only toutesLesCles
        // preserves the newest-first order.
        return Map.copyOf(index);
    }
}
