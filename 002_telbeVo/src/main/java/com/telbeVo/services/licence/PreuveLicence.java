package com.telbeVo.services.licence;

import java.net.http.HttpRequest;

/**
 * La preuve de droit d'usage telle qu'elle est présentée à la plateforme
 * d'éditeur : la charge de la licence et sa signature.
 *
 * <p>L'identifiant {@code kid} de la clé d'émission est facultatif : il aide le
 * serveur à choisir la bonne clé.</p>
 *
 * @param chargeBase64    charge de la licence, encodée en Base64 (telle qu'émise)
 * @param signatureBase64 signature Ed25519 de la charge, encodée en Base64
 * @param kid             empreinte de la clé d'émission, ou {@code null} si le jeton
 *                        n'en portait pas
 */
public record PreuveLicence(String chargeBase64, String signatureBase64, String kid) {

    /** En-tête HTTP portant la charge de la licence. */
    public static final String EN_TETE_CHARGE = "X-Licence-Charge";

    /** En-tête HTTP portant la signature Ed25519 de la charge. */
    public static final String EN_TETE_SIGNATURE = "X-Licence-Signature";

    /** En-tête HTTP portant l'empreinte de la clé d'émission. */
    public static final String EN_TETE_KID = "X-Licence-Kid";

    /**
     * Both the charge and the signature are required, so a proof is never sent half-built. Blank
     * strings count as absent. The kid alone may be null or blank.
     */
    public PreuveLicence {
        if (chargeBase64 == null || chargeBase64.isBlank()) {
            throw new IllegalArgumentException("Charge de licence absente : rien à présenter.");
        }
        if (signatureBase64 == null || signatureBase64.isBlank()) {
            throw new IllegalArgumentException("Signature de licence absente : rien à présenter.");
        }
    }

    /**
     * Pose les en-têtes de la preuve sur une requête en cours de construction.
     *
     * @param requete constructeur de requête JDK {@link HttpRequest}
     * @return le même constructeur, pour le chaînage
     */
    public HttpRequest.Builder appliquerA(HttpRequest.Builder requete) {
        // The builder is changed in place and returned. header adds a value instead of replacing
        // one, so calling this twice on one builder sends each header twice.
        requete.header(EN_TETE_CHARGE, chargeBase64)
                .header(EN_TETE_SIGNATURE, signatureBase64);
        // A blank kid is treated like a missing one: no header is sent rather than an empty one.
        if (kid != null && !kid.isBlank()) {
            requete.header(EN_TETE_KID, kid);
        }
        return requete;
    }
}
