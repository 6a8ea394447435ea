/*
 * Runs against the prepared test database. It checks startup schema checks (checksum mismatch,
 * pending versions, versions unknown to this machine), licence rejection, and where backups go. It
 * also checks that the closing backup runs only on the database host and prunes old archives. Each
 * test starts from BaseDeTest.preparer(). The history test restores the schema_version rows it
 * altered, then reruns migrations.
 */
package com.telbeVo.utils;

import com.telbeVo.BaseDeTest;
import com.telbeVo.controllers.LicenceController;
import com.telbeVo.controllers.SauvegardeController;
import com.telbeVo.exceptions.LicenceInvalideException;
import com.telbeVo.services.SauvegardeService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Mise à jour du schéma au démarrage, écran de licence et sauvegardes (préalable, choisie, de fermeture). */
class DemarrageEtSauvegardeTest {

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparer();
    }

    /**
     * Opens a new connection for each statement and closes it straight after.
     */
    private static void executer(String sql) throws Exception {
        try (Connection connexion = DBConnexion.getConnection(); Statement instruction = connexion.createStatement()) {
            instruction.executeUpdate(sql);
        }
    }

    /**
     * Returns null when there is no version 1 row.
     */
    private static String sommeV1() throws Exception {
        try (Connection connexion = DBConnexion.getConnection(); Statement instruction = connexion.createStatement();
             ResultSet resultat = instruction.executeQuery("SELECT somme_controle FROM schema_version WHERE version = 1")) {
            return resultat.next() ? resultat.getString(1) : null;
        }
    }

    /**
     * Lists the entry names in a backup zip, used to check that dump.sql is present.
     */
    private static List<String> entrees(Path archive) throws Exception {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            return zip.stream().map(e -> e.getName()).toList();
        }
    }

    @Test
    void miseAJour_sommeDivergenteSauvegardeeEtReparee() throws Exception {
        // Keeps the real checksum so the repair can be checked against it at the end.
        String somme = sommeV1();
        // A freshly prepared base isn't counted as an update of an existing base.
        assertFalse(MigrationRunner.inspecter().estUneMiseAJourDeBaseExistante());

        // Replacing the checksum with 64 'a' characters makes the next run refuse with a checksum
        // mismatch.
        executer("UPDATE schema_version SET somme_controle = REPEAT('a', 64) WHERE version = 1");
        assertThrows(SommeControleDivergenteException.class, MigrationRunner::executer);
        // The order is: back up, repair, then migrate. After the repair, the next run passes and
        // version 1's checksum is the original one again.
        Path archive = new SauvegardeService().sauvegarder();
        assertTrue(entrees(archive).contains("dump.sql"));
        MigrationRunner.reparerSommesControleApresSauvegarde();
        MigrationRunner.executer();
        assertEquals(somme, sommeV1());
    }

    @Test
    void historique_versionEnAttenteSurBaseExistanteOuVersionInconnueDeCePoste() throws Exception {
        try {
            // Adding a row for version 0 and renumbering 1 to 1000 makes version 1 look pending on
            // a base that already has history. Version 1000 is a version this machine doesn't
            // carry.
            executer("INSERT INTO schema_version VALUES (0, 'ancienne', NOW(), 'x')");
            executer("UPDATE schema_version SET version = 1000 WHERE version = 1");
            MigrationRunner.EtatMigrations etat = MigrationRunner.inspecter();
            assertEquals(List.of(1), etat.versionsEnAttente());
            assertTrue(etat.estUneMiseAJourDeBaseExistante());
            // La base porte une version que ce poste n'embarque pas : démarrage refusé.
            assertEquals(List.of(1000), assertThrows(PosteEnRetardException.class, MigrationRunner::executer).versionsEnAvance());
        } finally {
            // Puts the rows back even if an assertion fails, so the final run can check that the
            // base migrates cleanly again.
            executer("DELETE FROM schema_version WHERE version = 0");
            executer("UPDATE schema_version SET version = 1 WHERE version = 1000");
        }
        MigrationRunner.executer();
    }

    @Test
    void licence_toutFichierRefuse_sauvegardeDansLeDossierChoisi(@TempDir Path dossier) throws Exception {
        LicenceController licences = new LicenceController();
        Path illisible = Files.writeString(dossier.resolve("illisible.lic"), "pas une licence");
        String charge = Base64.getEncoder().encodeToString("{\"idLicence\":\"X\"}".getBytes(StandardCharsets.UTF_8));
        // This file follows the start/end marker layout with format, payload, signature and key id
        // lines. Like the unreadable file, it must be refused, and the licence stays inactive.
        Path signatureForgee = Files.writeString(dossier.resolve("forgee.lic"), "-----DEBUT LICENCE GESTIONECOLE-----\n"
                + "format: 1\ncharge: " + charge + "\nsignature: " + Base64.getEncoder().encodeToString(new byte[64])
                + "\nkid: k1\n-----FIN LICENCE GESTIONECOLE-----\n");
        assertThrows(LicenceInvalideException.class, () -> licences.activer(illisible));
        assertThrows(LicenceInvalideException.class, () -> licences.activer(signatureForgee));
        assertFalse(licences.estActivee());

        // The test never creates the target folder, and its name contains a space. The archive
        // must still land directly inside it.
        Path archive = new SauvegardeController().sauvegarder(dossier.resolve("cle USB"));
        assertEquals(dossier.resolve("cle USB"), archive.getParent());
        assertTrue(entrees(archive).contains("dump.sql"));
    }

    @Test
    void fermeture_sauvegardeSurLePosteDeLaBaseSeulement_septArchivesGardees() throws Exception {
        // The backups folder is emptied, then filled with eight dummy archives dated 2020-01-01 to
        // 2020-01-08.
        Path sauvegardes = CheminDocumentsProfil.getDossierSauvegardes();
        Files.createDirectories(sauvegardes);
        try (Stream<Path> anciennes = Files.list(sauvegardes)) {
            for (Path archive : anciennes.toList()) {
                Files.delete(archive);
            }
        }
        for (int jour = 1; jour <= 8; jour++) {
            Files.writeString(sauvegardes.resolve("GestionEcole_sauvegarde_2020-01-0" + jour + "_120000.zip"), "x");
        }

        // With db.host pointing to another machine, the closing backup does nothing: no new
        // archive is written and none are pruned, so eight remain.
        Properties ailleurs = ConfigManager.charger();
        ailleurs.setProperty("db.host", "10.0.0.99");
        new SauvegardeService(ProcessBuilder::start, () -> ailleurs).executerSauvegardeAutomatiqueSiPosteServeur();
        try (Stream<Path> archives = Files.list(sauvegardes)) {
            assertEquals(8, archives.count());
        }

        // On the database host, a new archive brings the count to nine and pruning leaves seven.
        // The 2020-01-02 file being gone shows that more than the single oldest was removed. The
        // new archive's name doesn't start with the 2020 prefix.
        new SauvegardeService().executerSauvegardeAutomatiqueSiPosteServeur();
        try (Stream<Path> archives = Files.list(sauvegardes)) {
            List<String> noms = archives.map(p -> p.getFileName().toString()).sorted().toList();
            assertEquals(7, noms.size());
            assertFalse(noms.contains("GestionEcole_sauvegarde_2020-01-02_120000.zip"));
            assertNotNull(noms.stream().filter(n -> !n.startsWith("GestionEcole_sauvegarde_2020")).findFirst().orElse(null));
        }
    }
}
