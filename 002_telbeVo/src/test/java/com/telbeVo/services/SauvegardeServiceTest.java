/*
 * Tests local backup and restore. A backup is a zip archive that holds a mysqldump dump and the
 * two document folders, and a restore puts back both the base and the files. Before each test two
 * rooms are created as known database state. Changes made after a backup, such as a third room and
 * deleted files, must be undone by the restore. Other tests build SauvegardeService with an
 * altered configuration supplier to reach the refusal paths: a station that does not hold the
 * base, and a failed dump.
 */
package com.telbeVo.services;

import com.telbeVo.BaseDeTest;
import com.telbeVo.controllers.SalleController;
import com.telbeVo.controllers.SauvegardeController;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Salle;
import com.telbeVo.utils.CheminDocumentsProfil;
import com.telbeVo.utils.ConfigManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sauvegarde locale et restauration par {@code mysqldump}/{@code mysql}, sur la base de test
 * seulement (le nom de base est imposé par {@code gestionEcole.db.baseDeTest}).
 */
class SauvegardeServiceTest {

    private final SalleController salles = new SalleController();
    private final SauvegardeController sauvegardes = new SauvegardeController();

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        // These two rooms are the state a restore must bring back.
        salles.creerSalle(salle("Salle A"));
        salles.creerSalle(salle("Salle B"));
    }

    /** L'archive porte le dump et les deux dossiers ; la restaurer remet la base et les fichiers. */
    @Test
    void sauvegarderPuisRestaurerRemetLaBaseEtLesFichiers() throws Exception {
        // The returned paths are kept so the same files can be read again after the restore.
        Path recu = ecrire(CheminDocumentsProfil.getDossierDocumentsGeneres().resolve("recus/recu-1.pdf"), "reçu 1");
        Path facture = ecrire(CheminDocumentsProfil.getDossierJustificatifs().resolve("facture-eau.jpg"), "facture");

        Path archive = sauvegardes.sauvegarder();

        assertTrue(sauvegardes.listerSauvegardes().stream().anyMatch(info -> info.getChemin().equals(archive)));
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            // dump.sql sits at the root of the archive. Files go under documents_generes/ or
            // justificatifs/, followed by their relative path.
            assertNotNull(zip.getEntry("dump.sql"));
            assertNotNull(zip.getEntry("documents_generes/recus/recu-1.pdf"));
            assertNotNull(zip.getEntry("justificatifs/facture-eau.jpg"));
        }
        // These three changes come after the backup, so the restore must undo them.
        salles.creerSalle(salle("Salle C"));
        Files.delete(recu);
        Files.delete(facture);

        sauvegardes.restaurer(archive);

        // Names are sorted because the listing order is not what is being tested. "Salle C" must
        // be gone.
        assertEquals(List.of("Salle A", "Salle B"), salles.listerSalles().stream().map(Salle::getNom).sorted().toList());
        assertEquals("reçu 1", Files.readString(recu));
        assertEquals("facture", Files.readString(facture));
    }

    /** Une archive sans dump, une entrée qui sort du dossier, un fichier absent : refus, base intacte. */
    @Test
    void restaurerRefuseCeQuiNEstPasUneSauvegarde(@TempDir Path dossier) throws Exception {
        // The first archive lacks dump.sql. The second names its entry "../dump.sql", which points
        // outside the extraction folder.
        Path sansDump = zip(dossier.resolve("notes.zip"), "notes.txt");
        Path evasion = zip(dossier.resolve("evasion.zip"), "../dump.sql");

        // The third path points to a file that was never created. Each case must throw
        // ServiceException, and the path is used as the failure message.
        for (Path archive : List.of(sansDump, evasion, dossier.resolve("absente.zip"))) {
            assertThrows(ServiceException.class, () -> sauvegardes.restaurer(archive), archive.toString());
        }
        // Checks that the escaping entry did not place dump.sql directly in the system temporary
        // directory.
        assertFalse(Files.exists(Path.of(System.getProperty("java.io.tmpdir"), "dump.sql")));
        assertEquals(2, salles.listerSalles().size());
    }

    /** Hors du poste qui garde la base, pas de restauration ; un mysqldump refusé ne laisse aucune archive. */
    @Test
    void restaurationHorsPosteServeurEtDumpRefuseSontArretes(@TempDir Path dossier) throws Exception {
        Properties distante = ConfigManager.charger();
        distante.setProperty("db.host", "poste-du-secretariat");
        // ProcessBuilder::start launches real processes. Only the configuration differs: the host
        // names another machine, so this service does not count as the server station.
        SauvegardeService posteSecondaire = new SauvegardeService(ProcessBuilder::start, () -> distante);
        assertFalse(posteSecondaire.estPosteServeur());
        // The regular controller can still produce the archive, but this service refuses to
        // restore it.
        assertThrows(ServiceException.class, () -> posteSecondaire.restaurer(sauvegardes.sauvegarder()));

        Properties mauvaisMotDePasse = ConfigManager.charger();
        mauvaisMotDePasse.setProperty("db.password", "pas-le-bon");
        // With a wrong password, mysqldump fails. The check below shows that the failed backup
        // leaves no archive in the folder.
        SauvegardeService refusee = new SauvegardeService(ProcessBuilder::start, () -> mauvaisMotDePasse);
        assertThrows(ServiceException.class, () -> refusee.sauvegarder(dossier));
        assertEquals(List.of(), refusee.listerSauvegardes(dossier));
    }

    private static Salle salle(String nom) {
        Salle salle = new Salle();
        salle.setNom(nom);
        salle.setCapacite(30);
        return salle;
    }

    private static Path ecrire(Path fichier, String contenu) throws Exception {
        Files.createDirectories(fichier.getParent());
        return Files.writeString(fichier, contenu);
    }

    private static Path zip(Path archive, String entree) throws Exception {
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(archive))) {
            zos.putNextEntry(new ZipEntry(entree));
            // The content is the same in both archives, so only the entry name makes them differ.
            zos.write("SELECT 1;".getBytes());
            zos.closeEntry();
        }
        return archive;
    }
}
