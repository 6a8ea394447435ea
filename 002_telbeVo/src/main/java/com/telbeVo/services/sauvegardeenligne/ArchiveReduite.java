package com.telbeVo.services.sauvegardeenligne;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copie d'une archive locale allégée pour l'envoi : les justificatifs y sont remplacés
 * par un manifeste de références et les documents générés en sont écartés.
 *
 * <p>
 * L'archive locale, elle, n'est jamais modifiée.
 */
final class ArchiveReduite {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveReduite.class);

    private static final String PREFIXE_JUSTIFICATIFS = "justificatifs/";
    private static final String PREFIXE_DOCUMENTS_GENERES = "documents_generes/";

    private ArchiveReduite() {
    }

    /**
     * Écrit dans {@code destination} la version allégée de {@code archiveLocale}.
     *
     * <p>
     * Les justificatifs vides sont recopiés tels quels au lieu d'être référencés.
     *
     * @param archiveLocale archive de la sauvegarde locale
     * @param destination emplacement où écrire la copie
     * @param cleEcole clé secrète de l'école
     * @return le manifeste des justificatifs, identique à celui écrit dans la copie
     */
    static ManifesteJustificatifs construire(Path archiveLocale, Path destination, SecretKey cleEcole)
            throws IOException {
        List<ManifesteJustificatifs.Entree> entrees = new ArrayList<>();
        int documentsEcartes = 0;
        // Resources close in reverse order, so the output ZIP is finished before the source is
        // closed.
        try (ZipFile source = new ZipFile(archiveLocale.toFile());
                ZipOutputStream sortie = new ZipOutputStream(Files.newOutputStream(destination))) {
            Enumeration<? extends ZipEntry> lues = source.entries();
            while (lues.hasMoreElements()) {
                ZipEntry entree = lues.nextElement();
                // Directory entries are not reproduced in the copy.
                if (entree.isDirectory()) {
                    continue;
                }
                if (estUnDocumentGenere(entree)) {
                    // Les documents générés ne font pas partie de la copie envoyée
                    documentsEcartes++;
                    continue;
                }
                // getSize() is -1 when the size is unknown. Such entries are referenced too, and
                // the manifest records -1.
                if (estUnJustificatif(entree) && entree.getSize() != 0L) {
                    entrees.add(referencer(source, entree, cleEcole));
                } else {
                    recopier(source, entree, sortie);
                }
            }
            // This entry is written last. A source entry already named justificatifs.json has been
            // recopied above, so putNextEntry would then fail with a duplicate-entry ZipException.
            ManifesteJustificatifs manifeste = ManifesteJustificatifs.de(entrees);
            sortie.putNextEntry(new ZipEntry("justificatifs.json"));
            sortie.write(manifeste.serialiser());
            sortie.closeEntry();
            logger.info("Archive allégée pour l'envoi : {} justificatif(s) remplacé(s) par une "
                    + "référence, {} document(s) généré(s) écarté(s).",
                entrees.size(), documentsEcartes);
            return manifeste;
        }
    }

    /**
     * Calcule l'empreinte de l'entrée et en dérive l'identifiant de son blob.
     */
    private static ManifesteJustificatifs.Entree referencer(ZipFile source, ZipEntry entree,
            SecretKey cleEcole) throws IOException {
        String empreinte;
        // The fingerprint covers the uncompressed content. The stream is closed before the address
        // is derived.
        try (InputStream contenu = source.getInputStream(entree)) {
            empreinte = AdressageParContenu.empreinte(contenu);
        }
        return new ManifesteJustificatifs.Entree(
            entree.getName(),
            AdressageParContenu.adresser(empreinte, cleEcole).idBlob(),
            empreinte,
            entree.getSize()
        );
    }

    private static void recopier(ZipFile source, ZipEntry entree, ZipOutputStream sortie)
            throws IOException {
        // A new entry carries only the name, so sizes recorded in the source are not imposed on
        // the recompressed data. Timestamps are not kept.
        sortie.putNextEntry(new ZipEntry(entree.getName()));
        try (InputStream contenu = source.getInputStream(entree)) {
            contenu.transferTo(sortie);
        }
        sortie.closeEntry();
    }

    /**
     * A case-sensitive prefix match, which also catches paths nested under the folder.
     */
    private static boolean estUnJustificatif(ZipEntry entree) {
        return entree.getName().startsWith(PREFIXE_JUSTIFICATIFS);
    }

    private static boolean estUnDocumentGenere(ZipEntry entree) {
        return entree.getName().startsWith(PREFIXE_DOCUMENTS_GENERES);
    }

    /**
     * Ouvre le contenu en clair d'une entrée du ZIP local, pour le chiffrer.
     *
     * @param chemin chemin relatif dans l'archive
     * @throws IOException si l'entrée n'existe pas dans l'archive locale
     */
    static InputStream ouvrir(ZipFile archive, String chemin) throws IOException {
        // The caller owns the archive and the returned stream and must close both.
        ZipEntry entree = archive.getEntry(chemin);
        if (entree == null) {
            throw new IOException("Le justificatif « " + chemin + " » a disparu de la "
                    + "sauvegarde locale : l'archive en ligne ne peut pas être complétée.");
        }
        return archive.getInputStream(entree);
    }
}
