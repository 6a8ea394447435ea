/*
 * Remembers the input signature of the last successful connection test, so saving is allowed only
 * while the current signature matches it exactly.
 */
package com.telbeVo.views.config;

import java.util.Objects;

/** Succès lié à la signature exacte du formulaire testé. */
final class EtatTestConnexion {
    private String signatureValidee;

    void enregistrerSucces(String signatureTestee) {
        signatureValidee = signatureTestee;
    }

    void invalider() {
        signatureValidee = null;
    }

    boolean estValidePour(String signatureCourante) {
        // Null means no valid test, so nothing matches until a success is recorded.
        return signatureValidee != null && Objects.equals(signatureValidee, signatureCourante);
    }
}
