package com.telbeVo.utils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * L'amorce déposée par le raccordement d'un poste ; l'écriture élevée (Windows) est remplacée
 * par une écriture simple, l'emplacement par {@code gestionEcole.amorce}.
 */
class AmorceInstallationTest {

    @AfterEach
    void oublierLEmplacement() {
        // A JVM-wide system property; cleared so later tests read from the default location.
        System.clearProperty(AmorceInstallation.PROPRIETE_CHEMIN);
    }

    /** L'amorce écrite après le raccordement est relue telle quelle par l'assistant du premier démarrage. */
    @Test
    void amorceEcriteApresRaccordementEstRelue(@TempDir Path dossier) {
        System.setProperty(AmorceInstallation.PROPRIETE_CHEMIN, dossier.resolve("amorce.properties").toString());
        AmorceInstallation.Amorce remise = new AmorceInstallation.Amorce(
                "127.0.0.1", "3306", "gestion_ecole", "gestion", "mot #de passe=\\é");

        // poser stands in for the elevated Windows write.
        AmorceInstallation.ecrireApresEnrolement(remise, "/opt/GestionEcole/outils-base", AmorceInstallationTest::poser);

        // What is read back carries the tool folder as a sixth field.
        assertEquals(Optional.of(new AmorceInstallation.Amorce("127.0.0.1", "3306", "gestion_ecole", "gestion",
                "mot #de passe=\\é", "/opt/GestionEcole/outils-base")), AmorceInstallation.lire());
    }

    /** Une amorce sans base ni utilisateur est ignorée : l'assistant garde ses valeurs par défaut. */
    @Test
    void amorceSansBaseNiUtilisateurEstIgnoree(@TempDir Path dossier) {
        System.setProperty(AmorceInstallation.PROPRIETE_CHEMIN, dossier.resolve("amorce.properties").toString());
        // A null tool folder is accepted on write.
        AmorceInstallation.ecrireApresEnrolement(new AmorceInstallation.Amorce("127.0.0.1", "3306", "", "", ""),
                null, AmorceInstallationTest::poser);

        assertEquals(Optional.empty(), AmorceInstallation.lire());
    }

    private static void poser(Path chemin, String contenu) {
        try {
            // Written in ISO-8859-1; the é in the password must still be read back as é.
            Files.writeString(chemin, contenu, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
