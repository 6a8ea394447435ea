package com.telbeVo.services.enrolement;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Poignée de main de l'enrôlement : accord de clés X25519 puis canal chiffré
 * en AES-GCM.
 *
 * <p>L'accord de clés offre la confidentialité, pas l'identité : rien ici ne
 * distingue le vrai poste d'en face d'un intermédiaire. C'est le rôle de la
 * comparaison de {@link #motDeVerification()} par l'humain.
 */
public final class CanalEnrolement {

    /**
     * The same curve name is used for the key pair, the key factory and the agreement, so all
     * three must change together.
     */
    private static final String COURBE = "X25519";
    private static final String ALGORITHME_CHIFFREMENT = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * 12-byte IV. Each frame starts with these bytes, and dechiffrer reads the same count back.
     */
    private static final int TAILLE_IV_OCTETS = 12;
    /**
     * doFinal appends a 16-byte tag to the ciphertext. Any change to the frame makes the tag check
     * fail.
     */
    private static final int TAILLE_TAG_BITS = 128;

    /** Étiquettes de dérivation : clé de session et mots de vérification sont tirés séparément du secret. */
    private static final byte[] ETIQUETTE_CLE = "GestionEcole-enrolement-cle"
            .getBytes(StandardCharsets.UTF_8);
    /**
     * The two labels must stay different, and the same on both machines. Otherwise the session key
     * or the words would not match.
     */
    private static final byte[] ETIQUETTE_MOTS = "GestionEcole-enrolement-mots"
            .getBytes(StandardCharsets.UTF_8);

    /**
     * A single generator shared by every channel, for key pairs, IVs and codes.
     */
    private static final SecureRandom ALEA = new SecureRandom();

    private final KeyPair paire;
    /**
     * Stays null until etablir succeeds. exigerEtabli relies on it to refuse use before the key
     * exchange.
     */
    private SecretKey cle;
    private String motDeVerification;

    private CanalEnrolement(KeyPair paire) {
        this.paire = paire;
    }

    /**
     * Each channel gets a new key pair. Throws IllegalStateException if this JVM has no X25519
     * support.
     */
    public static CanalEnrolement ouvrir() {
        try {
            return new CanalEnrolement(KeyPairGenerator.getInstance(COURBE).generateKeyPair());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Accord de clés X25519 indisponible sur cette machine.", e);
        }
    }

    /** Clé publique de ce poste, telle qu'envoyée au poste d'en face. */
    public byte[] clePubliqueEncodee() {
        return paire.getPublic().getEncoded();
    }

    /**
     * Termine l'accord à partir de la clé publique reçue de l'autre poste et
     * calcule, dans la foulée, la clé de session et les mots de vérification.
     */
    public void etablir(byte[] clePubliqueDistante) {
        // Call once with the peer's key. Until then, chiffrer, dechiffrer and motDeVerification
        // throw IllegalStateException.
        try {
            PublicKey distante = KeyFactory.getInstance(COURBE)
                    .generatePublic(new X509EncodedKeySpec(clePubliqueDistante));
            KeyAgreement accord = KeyAgreement.getInstance(COURBE);
            accord.init(paire.getPrivate());
            accord.doPhase(distante, true);
            // The raw shared secret is never used as a key directly. It only feeds the two
            // derivations below.
            byte[] secret = accord.generateSecret();

            this.cle = new SecretKeySpec(deriver(secret, ETIQUETTE_CLE), ALGORITHME_CHIFFREMENT);
            this.motDeVerification = MotDeVerification.depuis(deriver(secret, ETIQUETTE_MOTS));
            // Cleared once both values are derived, so the secret does not stay in memory.
            Arrays.fill(secret, (byte) 0);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Clé publique illisible ou accord impossible : le raccordement s'arrête.
            throw new EnrolementException("Le poste d'en face n'a pas répondu comme GestionEcole le fait. "
                    + "Vérifiez que l'adresse saisie est bien celle du poste principal de l'école.", e);
        }
    }

    /**
     * Les mots que les deux écrans doivent afficher identiques.
     * Un intermédiaire qui négocie son propre canal avec chaque poste produit
     * des mots différents de part et d'autre.
     */
    public String motDeVerification() {
        exigerEtabli();
        return motDeVerification;
    }

    /** Chiffre un clair pour ce canal. La sortie préfixe l'IV au chiffré. */
    public byte[] chiffrer(byte[] clair) {
        // The output is laid out as IV, then ciphertext, then tag. A 5-byte plaintext gives 12 + 5
        // + 16 = 33 bytes.
        exigerEtabli();
        try {
            // A new random IV for every message. With GCM, repeating an IV under the same key
            // exposes the plaintexts.
            byte[] iv = new byte[TAILLE_IV_OCTETS];
            ALEA.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, cle, new GCMParameterSpec(TAILLE_TAG_BITS, iv));
            byte[] chiffre = cipher.doFinal(clair);
            byte[] resultat = new byte[iv.length + chiffre.length];
            System.arraycopy(iv, 0, resultat, 0, iv.length);
            System.arraycopy(chiffre, 0, resultat, iv.length, chiffre.length);
            return resultat;
        } catch (GeneralSecurityException e) {
            throw new EnrolementException("Le message n'a pas pu être chiffré.", e);
        }
    }

    /** Déchiffre une trame produite par l'autre poste. Une trame altérée lance une exception. */
    public byte[] dechiffrer(byte[] chiffre) {
        exigerEtabli();
        // A frame needs more than the IV to hold anything. A frame with an IV but a short tag
        // fails in doFinal and is reported the same way as an altered one.
        if (chiffre == null || chiffre.length <= TAILLE_IV_OCTETS) {
            throw new EnrolementException("Message d'enrôlement tronqué.");
        }
        try {
            byte[] iv = Arrays.copyOfRange(chiffre, 0, TAILLE_IV_OCTETS);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, cle, new GCMParameterSpec(TAILLE_TAG_BITS, iv));
            // Decrypts only what follows the IV. This returns nothing until the tag checks out.
            return cipher.doFinal(chiffre, TAILLE_IV_OCTETS, chiffre.length - TAILLE_IV_OCTETS);
        } catch (GeneralSecurityException e) {
            throw new EnrolementException("Le message reçu n'a pas pu être lu. "
                    + "Reprenez le raccordement depuis le début.", e);
        }
    }

    private void exigerEtabli() {
        if (cle == null) {
            throw new IllegalStateException("Le canal d'enrôlement n'a pas encore échangé ses clés.");
        }
    }

    /**
     * SHA-256 of the label followed by the secret gives 32 bytes. That makes an AES-256 key, or
     * the input for MotDeVerification.
     */
    private static byte[] deriver(byte[] secret, byte[] etiquette) throws GeneralSecurityException {
        MessageDigest empreinte = MessageDigest.getInstance("SHA-256");
        empreinte.update(etiquette);
        empreinte.update(secret);
        return empreinte.digest();
    }
}
