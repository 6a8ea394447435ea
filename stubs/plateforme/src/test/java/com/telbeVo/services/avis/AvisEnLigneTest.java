package com.telbeVo.services.avis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.services.licence.LicenceDeTest;
import com.telbeVo.stubs.plateforme.PlateformeDeTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** L'avis du bureau, contre la plateforme de remplacement. */
class AvisEnLigneTest {

    @Test
    void lAvisArriveEtUnAvisInvalideRecoitLeDetail(@TempDir Path dossier) throws Exception {
        ClientAvisEnLigne client = new ClientAvisEnLigne(PlateformeDeTest.demarrer(dossier));
        new AvisService(client, () -> AvisService.preuveDuPoste(LicenceDeTest.dao()),
                () -> "Administrateur (admin)", () -> "1.0.0")
                .envoyer(4, "  Très pratique pour les reçus.  ", "direction@ecole.test");

        List<Path> recus = Files.list(dossier.resolve("licences").resolve(LicenceDeTest.ID).resolve("avis")).toList();
        assertEquals(1, recus.size());
        JsonNode avis = new ObjectMapper().readTree(recus.get(0).toFile());
        assertEquals(4, avis.get("note").asInt());
        assertEquals("Très pratique pour les reçus.", avis.get("message").asText());
        assertEquals("Administrateur (admin)", avis.get("auteur").asText());

        ServiceException refus = assertThrows(ServiceException.class, () -> client.envoyer(
                AvisService.preuveDuPoste(LicenceDeTest.dao()),
                new AvisDuBureau(9, "Note hors bornes", null, null, "1.0.0")));
        assertEquals("La note doit aller de 1 à 5.", refus.getMessage());
    }
}
