package com.telbeVo.services.licence;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vérification de la signature asymétrique Ed25519 d'une licence.
 * <p>
 * L'application vérifie la signature avec une des clés publiques de
 * {@link RegistreClesPubliques} : <strong>aucun secret de signature n'est donc embarqué
 * dans le binaire</strong>.
 * </p>
 *
 * <h2>Plusieurs clés, un choix</h2>
 * Le registre contient plusieurs clés et une licence peut porter un champ {@code kid}
 * indiquant laquelle. Quand ce champ désigne une clé connue, seule celle-ci est essayée ;
 * quand il désigne une clé inconnue, la licence n'est pas reconnue. Quand il est absent,
 * on essaie les clés connues l'une après l'autre.
 */
public final class VerificateurSignature {

    private static final Logger logger = LoggerFactory.getLogger(VerificateurSignature.class);

    private VerificateurSignature() {
    }

    /**
     * Vérifie une signature et identifie la clé qui l'a produite.
     *
     * @param octetsCharge    octets de la charge canonique signée
     * @param octetsSignature signature Ed25519
     * @param kidIndice       champ {@code kid} lu dans le jeton, ou {@code null} s'il est absent
     * @return l'<strong>empreinte réelle</strong> ({@code kid} calculé, pas celui indiqué)
     *         de la clé qui a signé la charge, ou {@code null} si aucune ne l'a fait
     */
    public static String verifierEtIdentifier(byte[] octetsCharge,
                                              byte[] octetsSignature,
                                              String kidIndice) {
        // A non-blank hint selects exactly one key. A signature that fails with that key is not
        // retried with the others.
        if (kidIndice != null && !kidIndice.isBlank()) {
            // The lookup ignores case and surrounding spaces.
            String cle = RegistreClesPubliques.cleParKid(kidIndice);
            if (cle == null) {
                // L'indice ne désigne aucune de nos clés : licence non reconnue.
                logger.debug("Licence signée par une clé inconnue de cette version : kid « {} ».",
                        kidIndice);
                return null;
            }
            // The returned kid is computed from the key that verified, so it is always in
            // lowercase, whatever case the hint was written in.
            return verifier(octetsCharge, octetsSignature, cle)
                    ? RegistreClesPubliques.empreinte(cle)
                    : null;
        }

        // Pas d'indice : à défaut de savoir qui a signé, chaque clé connue a sa chance.
        for (String cle : RegistreClesPubliques.toutesLesCles()) {
            // Keys are tried newest first, and the first one that verifies wins. Each failed
            // attempt costs a full verification, so the cost grows with the number of known keys.
            if (verifier(octetsCharge, octetsSignature, cle)) {
                return RegistreClesPubliques.empreinte(cle);
            }
        }
        return null;
    }

    /**
     * Vérifie une signature Ed25519 contre une clé précise.
     *
     * @param octetsCharge      octets de la charge canonique signée
     * @param octetsSignature   signature Ed25519
     * @param clePubliqueBase64 clé publique X.509 encodée en Base64
     * @return {@code true} si la signature est valide pour cette charge avec cette clé
     */
    static boolean verifier(byte[] octetsCharge,
                            byte[] octetsSignature,
                            String clePubliqueBase64) {
        // Null or empty input is refused before any cryptographic work. It is reported as an
        // invalid signature, not as an error.
        if (octetsCharge == null || octetsCharge.length == 0
                || octetsSignature == null || octetsSignature.length == 0) {
            return false;
        }
        try {
            // A key that is not valid Base64, or not an Ed25519 X.509 key, ends in the catch below
            // and simply counts as a non-matching key.
            KeyFactory fabrique = KeyFactory.getInstance("Ed25519");
            PublicKey clePublique = fabrique.generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(clePubliqueBase64)));

            Signature verificateur = Signature.getInstance("Ed25519");
            verificateur.initVerify(clePublique);
            verificateur.update(octetsCharge);
            // verify returns false for a wrong signature. A signature of the wrong length may
            // instead throw SignatureException, which the catch also turns into false.
            return verificateur.verify(octetsSignature);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logger.debug("Signature de licence refusée.", e);
            return false;
        }
    }
}
