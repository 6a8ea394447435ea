package com.telbeVo.services.sauvegardeenligne;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clé publique de recouvrement, livrée avec l'application.
 */
public final class CleRecouvrementEditeur {

    private static final Logger logger = LoggerFactory.getLogger(CleRecouvrementEditeur.class);

    /**
     * Clé publique SubjectPublicKeyInfo RSA en base64 (une seule ligne, sans espace).
     * Chaîne vide : pas de recouvrement.
     */
    private static final String CLE_PUBLIQUE_BASE64 = "";

    private CleRecouvrementEditeur() {}

    /**
     * @return la clé de recouvrement, ou rien si l'application n'en a pas été dotée ou si
     *         elle est illisible
     */
    public static Optional<PublicKey> lire() {
        // A blank constant means no recovery key and is not logged as an error.
        if (CLE_PUBLIQUE_BASE64.isBlank()) {
            return Optional.empty();
        }
        try {
            // The basic decoder rejects line breaks and spaces, which is why the value must be a
            // single line.
            byte[] octets = Base64.getDecoder().decode(CLE_PUBLIQUE_BASE64);
            return Optional.of(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(octets)));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            logger.error("La clé publique de recouvrement embarquée est illisible : les "
                + "sauvegardes seront chiffrées sans enveloppe de recouvrement. Voir "
                + "CleRecouvrementEditeur.CLE_PUBLIQUE_BASE64.", e);
            return Optional.empty();
        }
    }

    /** Empreinte de la clé de recouvrement en service, si elle existe. */
    public static Optional<String> kid() {
        // The key is parsed on each call, so an unreadable key logs its error every time.
        return lire().map(EnveloppeCles::empreinte);
    }
}
