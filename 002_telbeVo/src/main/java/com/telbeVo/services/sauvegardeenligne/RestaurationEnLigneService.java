package com.telbeVo.services.sauvegardeenligne;

import com.telbeVo.dao.LicenceDAO;
import com.telbeVo.dao.daoImpl.LicenceDAOImpl;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Licence;
import com.telbeVo.services.SauvegardeService;
import com.telbeVo.services.licence.LicenceService;
import com.telbeVo.services.licence.PreuveLicence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.Instant;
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
 * Remet une sauvegarde de la plateforme au clair, prête à être restaurée par {@link
 * com.telbeVo.services.SauvegardeService}.
 *
 * <p>L'enveloppe est ouverte avec la clé de l'école, le corps chiffré déchiffré, puis chaque
 * justificatif est redemandé à la plateforme et <b>vérifié par son empreinte</b> avant d'être
 * remis en place dans l'archive.
 *
 * <p>Un justificatif introuvable ou altéré fait échouer la reconstitution de toute l'archive.
 *
 * <p>Pour n'avoir besoin que du volet déchiffrage — par exemple pour contrôler une sauvegarde sans
 * la recomposer —, utiliser {@link #telechargerEtDechiffrer}.
 */
public class RestaurationEnLigneService {

    private static final Logger logger = LoggerFactory.getLogger(RestaurationEnLigneService.class);

    private final ClientSauvegardeEnLigne client;
    private final LicenceDAO licenceDAO;
    private final LicenceService licenceService;
    private final SauvegardeService sauvegardeService;
    private final Path fichierCleEcole;

    public RestaurationEnLigneService(String urlPlateforme) {
        this(new ClientSauvegardeEnLigne(urlPlateforme), new LicenceDAOImpl(),
                new LicenceService(), new SauvegardeService(), CleSauvegardeEcole.chemin());
    }

    /** Constructeur de test : sépare l'accès réseau, base et système de fichiers. */
    RestaurationEnLigneService(ClientSauvegardeEnLigne client,
                               LicenceDAO licenceDAO,
                               LicenceService licenceService,
                               SauvegardeService sauvegardeService,
                               Path fichierCleEcole) {
        this.client = client;
        this.licenceDAO = licenceDAO;
        this.licenceService = licenceService;
        this.sauvegardeService = sauvegardeService;
        this.fichierCleEcole = fichierCleEcole;
    }

    /** Une archive disponible sur la plateforme, vue depuis l'application. */
    public record ArchiveEnLigne(long id, String nom, Instant date, long tailleOctets) { }

    /** Les archives complètes conservées pour cette école, demandées avec la preuve de licence. */
    public List<ArchiveEnLigne> lister() throws IOException {
        List<ArchiveEnLigne> archives = new ArrayList<>();
        for (ClientSauvegardeEnLigne.EtatEnvoi etat : client.listerArchives(preuve())) {
            if (!etat.estComplete()) continue;    // une archive interrompue n'a rien à restaurer
            // The date must parse as an ISO-8601 instant; a single unparseable date throws and
            // aborts the whole listing.
            archives.add(new ArchiveEnLigne(
                    etat.id(), etat.nom(),
                    Instant.parse(etat.dateArchive()), etat.tailleAnnoncee()));
        }
        return archives;
    }

    /**
     * Télécharge une archive, la reconstitue au clair et la vérifie justificatif par justificatif.
     *
     * @return l'archive au format de {@link SauvegardeService}, prête pour {@link #restaurer}
     * @throws IOException si le téléchargement, le déchiffrage ou la vérification échoue
     */
    public Path reconstituer(ArchiveEnLigne archive, Path dossierDeTravail) throws IOException {
        // Decryption comes first and yields the light ZIP; recomposition then needs the school key
        // again to address each piece.
        Path allegee = telechargerEtDechiffrer(archive, dossierDeTravail);
        Path reconstituee = dossierDeTravail.resolve(nomDeRestauration(archive));
        try {
            recomposer(allegee, reconstituee, CleSauvegardeEcole.obtenir(fichierCleEcole));
        } finally {
            // L'archive allégée n'a plus de raison d'exister une fois recomposée.
            Files.deleteIfExists(allegee);
        }
        logger.warn("Sauvegarde du {} reconstituée depuis la plateforme : {}",
                archive.date(), reconstituee);
        return reconstituee;
    }

    /**
     * S'arrête là : télécharge et déchiffre, mais ne recompose pas.
     *
     * <p>L'appelant récupère donc un <b>ZIP allégé</b>, sans les justificatifs.
     *
     * @return le chemin de l'archive déchiffrée
     * @throws IOException si le téléchargement ou le déchiffrage échoue
     */
    public Path telechargerEtDechiffrer(ArchiveEnLigne archive, Path dossierDeTravail)
            throws IOException {
        Files.createDirectories(dossierDeTravail);

        // Files are named by archive id, not by name, so two archives sharing a name do not
        // overwrite each other in the work folder.
        Path conteneur = dossierDeTravail.resolve(archive.id() + ".gesauv");
        long recus = client.telechargerArchive(preuve(), archive.id(), conteneur);
        // The received byte count must equal the size announced in the listing exactly; a short or
        // overlong download stops here, before any key is used.
        if (recus != archive.tailleOctets()) {
            throw new IOException(Messages.texte(
                    "service.restaurationEnLigne.telechargementIncomplet",
                    recus, archive.tailleOctets()));
        }

        SecretKey cleEcole = CleSauvegardeEcole.obtenir(fichierCleEcole);
        // The data key comes out of the envelope; a wrong school key fails here as an IOException,
        // before anything is decrypted to disk.
        SecretKey cleDeDonnees = ouvrirLEnveloppe(conteneur, cleEcole);

        Path allegee = dossierDeTravail.resolve(archive.id() + "-allegee.zip");
        try {
            ConteneurChiffre.dechiffrer(conteneur, allegee, cleDeDonnees);
        } finally {
            // Le conteneur téléchargé n'est plus utile, que le déchiffrage ait réussi ou non.
            Files.deleteIfExists(conteneur);
        }
        return allegee;
    }

    /**
     * Restaure une archive reconstituée par {@link #reconstituer}.
     *
     * <p>Simple délégation à {@link SauvegardeService}.
     *
     * @throws IOException si l'archive est invalide ou la restauration échoue
     */
    public void restaurer(Path archiveReconstituee) throws IOException {
        sauvegardeService.restaurer(archiveReconstituee);
    }

    /**
     * Dit à la plateforme si cette sauvegarde est réellement restaurable.
     *
     * @param verdict l'un des noms portés par {@code VerificationRestaurationService.Verdict}
     */
    public void rapporterVerification(String verdict, String message) throws IOException {
        client.rapporterVerification(preuve(), verdict, message);
    }

    // ─── Détail ──────────────────────────────────────────────────────────────

    /** Recompose l'archive à partir de l'allégée, en tirant les justificatifs à la plateforme. */
    private void recomposer(Path allegee, Path destination, SecretKey cleEcole) throws IOException {
        try (ZipFile source = new ZipFile(allegee.toFile());
             ZipOutputStream sortie = new ZipOutputStream(Files.newOutputStream(destination))) {

            // The manifest is parsed before any copying, so a malformed one fails before any entry
            // is written.
            ManifesteJustificatifs manifeste = lireLeManifeste(source);

            // Le corps de l'archive, recopié tel quel, sauf le manifeste des justificatifs.
            Enumeration<? extends ZipEntry> entrees = source.entries();
            while (entrees.hasMoreElements()) {
                ZipEntry entree = entrees.nextElement();
                if (entree.isDirectory()) continue;
                // The manifest is left out: the restored archive carries the pieces themselves,
                // not their list.
                if (entree.getName().equals("justificatifs.json")) continue;

                // A fresh entry carrying only the name is used, so the source's compressed size
                // and method are not applied to data recompressed here.
                sortie.putNextEntry(new ZipEntry(entree.getName()));
                try (InputStream contenu = source.getInputStream(entree)) {
                    contenu.transferTo(sortie);
                }
                sortie.closeEntry();
            }

            // Les justificatifs, tirés un à un et contrôlés à l'entrée.
            for (ManifesteJustificatifs.Entree entree : manifeste.entrees()) {
                // If a piece's path equals a body entry already written, ZipOutputStream throws a
                // duplicate-entry ZipException and the whole recomposition fails.
                sortie.putNextEntry(new ZipEntry(entree.chemin()));
                // Each piece is held fully in memory, once encrypted and once in clear.
                sortie.write(recupererLaPiece(entree, cleEcole));
                sortie.closeEntry();
            }

            logger.info("Archive recomposée : {} justificatif(s) remis en place.",
                    manifeste.entrees().size());
        }
    }

    /** Demande une pièce à la plateforme, la déchiffre et vérifie qu'elle est bien celle attendue. */
    private byte[] recupererLaPiece(ManifesteJustificatifs.Entree entree, SecretKey cleEcole)
            throws IOException {
        // The blob id is derived from the fingerprint and the school key, so the platform is asked
        // by that id, never by the piece's path.
        AdressageParContenu.AdresseBlob adresse =
                AdressageParContenu.adresser(entree.empreinte(), cleEcole);

        byte[] chiffre;
        try {
            // preuve() reads the licence again for every piece.
            chiffre = client.lireJustificatif(preuve(), adresse.idBlob());
        } catch (IOException e) {
            // Le message nomme la pièce par son chemin plutôt que par l'identifiant de blob.
            throw new IOException(Messages.texte(
                    "service.restaurationEnLigne.justificatifIntrouvable", entree.chemin()), e);
        }

        ByteArrayOutputStream clair = new ByteArrayOutputStream();
        BlobChiffre.dechiffrer(new ByteArrayInputStream(chiffre), clair, adresse);

        // ─── Point clé : ne jamais réinjecter une pièce sans s'être assuré de son identité ───
        String obtenue = AdressageParContenu.empreinte(
                new ByteArrayInputStream(clair.toByteArray()));
        // Fingerprints are compared as exact strings, so the recomputed one must be in the same
        // textual form as the manifest's.
        if (!obtenue.equals(entree.empreinte())) {
            // L'empreinte ne correspond pas au manifeste : la pièce est refusée.
            throw new IOException(Messages.texte(
                    "service.restaurationEnLigne.justificatifAltere", entree.chemin()));
        }
        return clair.toByteArray();
    }

    /** Une archive sans justificatifs n'a pas de manifeste : c'est normal, pas une anomalie. */
    private static ManifesteJustificatifs lireLeManifeste(ZipFile allegee) throws IOException {
        ZipEntry entree = allegee.getEntry("justificatifs.json");
        // No manifest gives an empty list: the body is copied and no piece is fetched.
        if (entree == null) return ManifesteJustificatifs.de(List.of());
        try (InputStream contenu = allegee.getInputStream(entree)) {
            return ManifesteJustificatifs.lire(contenu.readAllBytes());
        }
    }

    /** Ouvre l'enveloppe avec la clé de l'école obtenue au départ. */
    private static SecretKey ouvrirLEnveloppe(Path conteneur, SecretKey cleEcole) throws IOException {
        EnTeteConteneur enTete = ConteneurChiffre.lireEnTete(conteneur);
        try {
            return EnveloppeCles.ouvrirParEcole(enTete.cleParEcole(), cleEcole);
        } catch (GeneralSecurityException e) {
            throw new IOException(Messages.texte("service.restaurationEnLigne.mauvaiseCle"), e);
        }
    }

    /** Nom de l'archive reconstituée : le suffixe {@code .gesauv} est remplacé par {@code .zip}. */
    private static String nomDeRestauration(ArchiveEnLigne archive) {
        String nom = archive.nom();
        // For example "ecole.gesauv" gives "ecole.zip"; a name without that suffix just gets
        // ".zip" appended.
        if (nom.endsWith(".gesauv")) nom = nom.substring(0, nom.length() - ".gesauv".length());
        return nom + ".zip";
    }

    /** Preuve de licence construite à chaque appel à la plateforme. */
    private PreuveLicence preuve() throws IOException {
        LicenceDAO.LigneLicence ligne = licenceDAO.lire();
        // Without a stored licence row, nothing is sent to the platform.
        if (ligne == null) {
            throw new IOException(Messages.texte("service.restaurationEnLigne.aucuneLicence"));
        }
        Licence licence = licenceService.chargerLicenceActive();
        // The payload and signature come from the stored row; the key id comes from the active
        // licence.
        return new PreuveLicence(ligne.chargeBase64(), ligne.signatureBase64(), licence.kid());
    }
}
