package com.telbeVo.services.licence;

import com.telbeVo.dao.LicenceDAO;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * La licence que présentent les tests à la plateforme de remplacement : une charge lisible
 * et sa signature. Aucune clé privée n'existe : c'est le test qui tient lieu de vérificateur,
 * par le constructeur injectable de {@link LicenceService}, et il n'accepte que cette paire.
 */
public final class LicenceDeTest {

    public static final String ID = "LIC-TEST";
    public static final String KID = "kid-de-test";

    private static final byte[] CHARGE = ("{\"formatLicence\":1,\"idLicence\":\"" + ID + "\","
            + "\"titulaire\":\"École test\",\"dateEmission\":\"2025-01-01\",\"versionMax\":99}")
            .getBytes(StandardCharsets.UTF_8);
    private static final byte[] SIGNATURE = "signature de test".getBytes(StandardCharsets.UTF_8);

    private LicenceDeTest() {
    }

    /** La ligne de licence du poste, telle que l'activation l'aurait enregistrée. */
    public static LicenceDAO dao() {
        return new LicenceDAO() {
            @Override
            public LigneLicence lire() {
                return new LigneLicence(Base64.getEncoder().encodeToString(CHARGE),
                        Base64.getEncoder().encodeToString(SIGNATURE), null);
            }

            @Override
            public boolean enregistrer(String chargeBase64, String signatureBase64) {
                return false;
            }
        };
    }

    /** Le service des licences, dont la vérification n'accepte que la paire du test. */
    public static LicenceService service() {
        return new LicenceService(dao(), () -> 1,
                (charge, signature, kid) -> Arrays.equals(charge, CHARGE)
                        && Arrays.equals(signature, SIGNATURE) ? KID : null);
    }
}
