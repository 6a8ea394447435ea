package com.telbeVo.services.sauvegardeenligne;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbeVo.BaseDeTest;
import com.telbeVo.dao.LicenceDAO;
import com.telbeVo.services.SauvegardeService;
import com.telbeVo.services.licence.LicenceDeTest;
import com.telbeVo.services.licence.LicenceService;
import com.telbeVo.services.licence.PreuveLicence;
import com.telbeVo.stubs.plateforme.PlateformeDeTest;
import com.telbeVo.utils.CheminDocumentsProfil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** La sauvegarde en ligne, contre la plateforme de remplacement. */
class SauvegardeEnLigneTest {

    @Test
    void envoyeeListeeRestaureeVerifiee(@TempDir Path dossier) throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        String adresse = PlateformeDeTest.demarrer(dossier.resolve("plateforme"));
        Path justificatif = Files.createDirectories(CheminDocumentsProfil.getDossierJustificatifs()).resolve("recu-1.pdf");
        Files.writeString(justificatif, "pièce justificative");
        SauvegardeService sauvegardes = new SauvegardeService();
        Path archive = sauvegardes.sauvegarder(dossier.resolve("locales"));

        ClientSauvegardeEnLigne client = new ClientSauvegardeEnLigne(adresse);
        LicenceDAO licence = LicenceDeTest.dao();
        LicenceService licences = LicenceDeTest.service();
        Path cle = dossier.resolve("sauvegarde.key");
        new EnvoiSauvegardeService(client, licence, licences, sauvegardes, dossier.resolve("envois"), cle).envoyer(archive);

        RestaurationEnLigneService restauration = new RestaurationEnLigneService(client, licence, licences, sauvegardes, cle);
        List<RestaurationEnLigneService.ArchiveEnLigne> enLigne = restauration.lister();
        assertEquals(1, enLigne.size());

        // Récupérée d'abord sans la bonne clé, puis avec : la même récupération aboutit.
        Path travail = dossier.resolve("depuis-la-ligne");
        assertThrows(IOException.class, () -> new RestaurationEnLigneService(client, licence, licences,
                sauvegardes, dossier.resolve("autre.key")).reconstituer(enLigne.get(0), travail));
        Path reconstituee = restauration.reconstituer(enLigne.get(0), travail);
        try (ZipFile zip = new ZipFile(reconstituee.toFile())) {
            assertNotNull(zip.getEntry("dump.sql"));
            assertEquals("pièce justificative", new String(zip.getInputStream(
                    zip.getEntry("justificatifs/recu-1.pdf")).readAllBytes(), StandardCharsets.UTF_8));
        }
        Files.delete(justificatif);
        restauration.restaurer(reconstituee);
        assertEquals("pièce justificative", Files.readString(justificatif));

        VerificationRestaurationService.Rapport rapport = new VerificationRestaurationService(restauration, sauvegardes)
                .verifier(dossier.resolve("verification"));
        assertEquals(VerificationRestaurationService.Verdict.SUCCES, rapport.verdict(), rapport.message());
        assertTrue(Files.readString(dossier.resolve("plateforme/licences/" + LicenceDeTest.ID + "/verifications.jsonl"))
                .contains("SUCCES"));

        // Une preuve qui ne nomme aucune licence : refus 401.
        PreuveLicence sansLicence = new PreuveLicence(Base64.getEncoder().encodeToString("{}".getBytes()), "c2ln", null);
        assertTrue(assertThrows(IOException.class, () -> client.listerArchives(sansLicence)).getMessage().contains("code 401"));
    }
}
