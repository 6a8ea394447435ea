package com.telbeVo.services.miseajour;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbeVo.BaseDeTest;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.services.SauvegardeService;
import com.telbeVo.services.licence.LicenceDeTest;
import com.telbeVo.stubs.plateforme.PlateformeDeTest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** La recherche de mise à jour, contre la plateforme de remplacement. */
class MiseAJourEnLigneTest {

    @Test
    void trouveLaVersionDeposeeEtLaTelechargeEmpreinteVerifiee(@TempDir Path dossier) throws Exception {
        BaseDeTest.preparer();
        String adresse = PlateformeDeTest.demarrer(dossier.resolve("plateforme"));
        Path version = Files.createDirectories(dossier.resolve("plateforme/releases/1.4.0"));
        byte[] octets = "installeur de la 1.4.0".getBytes(StandardCharsets.UTF_8);
        Files.write(version.resolve("GestionEcole-1.4.0.msi"), octets);
        Files.writeString(version.resolve("notes.txt"), "Corrections diverses.");
        Path telechargements = Files.createDirectories(dossier.resolve("telechargements"));

        MiseAJourService service = service(adresse, "1.0.0");
        MiseAJourDisponible trouvee = service.chercher().orElseThrow();
        assertEquals("1.4.0", trouvee.version());
        assertEquals("Corrections diverses.", trouvee.notes());
        Path installeur = service.preparer(trouvee, telechargements);
        assertArrayEquals(octets, Files.readAllBytes(installeur));

        // Une empreinte qui ne correspond pas : le téléchargement est refusé et détruit.
        MiseAJourDisponible alteree = new MiseAJourDisponible(trouvee.version(), trouvee.notes(),
                "0".repeat(64), trouvee.tailleOctets(), trouvee.nomFichier(), trouvee.urlInstalleur());
        assertThrows(ServiceException.class, () -> service.preparer(alteree, telechargements));
        assertFalse(Files.exists(installeur));

        assertTrue(service(adresse, "1.4.0").chercher().isEmpty());
    }

    private static MiseAJourService service(String adresse, String versionCourante) {
        return new MiseAJourService(new ClientPlateforme(adresse), LicenceDeTest.dao(),
                LicenceDeTest.service(), new SauvegardeService(), () -> versionCourante);
    }
}
