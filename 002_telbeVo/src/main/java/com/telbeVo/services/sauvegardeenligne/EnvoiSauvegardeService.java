package com.telbeVo.services.sauvegardeenligne;

import com.telbeVo.dao.LicenceDAO;
import com.telbeVo.dao.daoImpl.LicenceDAOImpl;
import com.telbeVo.models.Licence;
import com.telbeVo.services.SauvegardeService;
import com.telbeVo.services.licence.LicenceService;
import com.telbeVo.services.licence.PreuveLicence;
import com.telbeVo.utils.CheminDocumentsProfil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Envoie les sauvegardes de l'école sur la plateforme.
 *
 * <p>En cas d'échec, la sauvegarde locale reste intacte et l'envoi reprendra
 * à la prochaine tentative.</p>
 *
 * <p><b>Reprise après coupure.</b> Chaque envoi est suivi par un journal ;
 * les envois inachevés sont repris, dans l'ordre de leurs journaux, avant
 * chaque nouvel envoi ou par {@link #reprendreLesEnvoisInacheves()}.</p>
 */
public class EnvoiSauvegardeService {
    
    private static final Logger logger = LoggerFactory.getLogger(EnvoiSauvegardeService.class);

    /**
     * Sous-dossier du dossier des sauvegardes qui accueille les conteneurs en
     * attente d'envoi.
     */
    static final String NOM_DOSSIER_ENVOIS = "envois";

    /**
     * Fichier qui porte la date de la dernière sauvegarde <em>réellement</em>
     * déposée sur la plateforme.
     */
    static final String NOM_MARQUE_DERNIER_ENVOI = "dernier-envoi";

    /**
     * Taille d'une tranche d'envoi : deux mégaoctets, c'est 64 requêtes pour
     * un conteneur de 128 Mio, et une reprise qui ne perd jamais plus de deux
     * mégaoctets de travail.
     */
    static final int TAILLE_TRANCHE = 1024 * 1024 * 2;

    /**
     * Échecs consécutifs tolérés avant de rendre les armes <b>pour l'instant</b>.
     * Au-delà : l'envoi est interrompu sans être abandonné, et la prochaine
     * tentative reprendra depuis l'avancement connu du serveur.
     */
    private static final int TENTATIVES_PAR_TRANCHE = 3;

    /**
     * Au-delà, <b>on abandonne</b> l'envoi — mais la sauvegarde <i>locale</i>,
     * elle, demeure.
     *
     * <p>Sans ce disjoncteur, un envoi durablement refusé serait retenté
     * indéfiniment et les conteneurs en attente finiraient par encombrer le
     * disque de l'école.</p>
     */
    static final int JOURS_AVANT_ABANDON = 7;

    /** Nombre maximal d'identifiants de justificatifs par requête. */
    static final int MAX_IDS_PAR_DEMANDE = 2000;
    
     // ─── Collaborateurs ─────────────────────────────────────────

    /** Client de la plateforme. */
    private final ClientSauvegardeEnLigne client;
    private final LicenceDAO licenceDAO;
    private final LicenceService licenceService;
    private final SauvegardeService sauvegardeService;

    /** Où reposent les conteneurs en attente d'envoi et leurs journaux. */
    private final Path dossierEnvois;

    /** Fichier contenant la clé de l'école. */
    private final Path fichierCleEcole;
    
    /** Service d'envoi pointé sur la plateforme donnée. */
    public EnvoiSauvegardeService(String urlPlateforme) {
        this(new ClientSauvegardeEnLigne(urlPlateforme), new LicenceDAOImpl(), new LicenceService(), new SauvegardeService(), CheminDocumentsProfil.getDossierSauvegardes().resolve(NOM_DOSSIER_ENVOIS), CleSauvegardeEcole.chemin());
    }

    /** Service d'envoi aux collaborateurs fournis. */
    EnvoiSauvegardeService(ClientSauvegardeEnLigne client, LicenceDAO licenceDAO, LicenceService licenceService, SauvegardeService sauvegardeService, Path dossierEnvois, Path fichierCleEcole) {
        this.client = client;
        this.licenceDAO = licenceDAO;
        this.licenceService = licenceService;
        this.sauvegardeService = sauvegardeService;
        this.dossierEnvois = dossierEnvois;
        this.fichierCleEcole = fichierCleEcole;
    }

    /**
     * Envoie une archive locale, après avoir repris les autres envois
     * inachevés.
     */
    public void envoyer(Path archiveLocale) throws IOException {
        // The workstation check comes before reading the licence, so a non-server workstation
        // fails without touching it.
        exigerLePosteServeur();
        Identite identite = identifier();
        Path conteneur = dossierEnvois.resolve(nomDuConteneur(archiveLocale));
        // The current container is excluded here because it is pushed just below. Without the
        // exclusion it would be pushed twice in the same call.
        reprendreLesAutres(identite, conteneur);
        poursuivre(identite, preparer(archiveLocale, identite.licence(), conteneur), conteneur);
    }

    /**
     * Comme {@link #envoyer(Path)}, mais tout échec est journalisé au lieu
     * d'être propagé.
     *
     * @return {@code true} si l'envoi a abouti
     */
    public boolean envoyerSansJamaisEchouer(Path archiveLocale) {
        try {
            envoyer(archiveLocale);
            return true;
        } catch (Exception e) {
            logger.warn("Envoi en ligne de « {} » non abouti : il reprendra à la prochaine tentative. La sauvegarde locale, elle, est intacte.", archiveLocale.getFileName(), e);
            return false;
        }
    }

    /** Reprend tous les envois inachevés. */
    public void reprendreLesEnvoisInacheves() throws IOException {
       exigerLePosteServeur();
       reprendreLesAutres(identifier(), null);
    }

    // ─── La préparation : une archive en conteneur chiffré ──────

    /**
     * Prépare le conteneur chiffré d'une archive, ou reprend celui d'un essai
     * précédent s'il correspond encore à son journal.
     *
     * <p>La clé de données est générée ici et n'est conservée qu'enveloppée,
     * dans l'en-tête du conteneur.</p>
     */
    private EnvoiEnCours preparer(Path archiveLocale, Licence licence, Path conteneur) throws IOException {
        // Un conteneur déjà préparé et conforme à son journal est repris tel quel.
        Path journal = EnvoiEnCours.journalDe(conteneur);
        Optional<EnvoiEnCours> deja = EnvoiEnCours.lire(journal);

        // A journal alone is not enough to reuse the container: its size must match the size the
        // journal recorded. Any other size means the container was cut short or replaced, so
        // everything is discarded and rebuilt.
        if (deja.isPresent() && Files.isRegularFile(conteneur) && Files.size(conteneur) == deja.get().tailleOctets()) {
            logger.info("Envoi déjà préparé pour « {} » : reprise.", conteneur.getFileName());
            return deja.get();
        }
        if (deja.isPresent()) {
            logger.warn("Le conteneur de « {} » ne correspond plus à son journal : l'envoi est repris de zéro.", conteneur.getFileName());
            abandonner(conteneur);
        }

        Instant dateArchive = Files.getLastModifiedTime(archiveLocale).toInstant();
        SecretKey cleEcole = CleSauvegardeEcole.obtenir(fichierCleEcole);

        // (1) L'archive réduite, dans un fichier temporaire.
        Files.createDirectories(dossierEnvois);
        Path allegee = Files.createTempFile(dossierEnvois, "allegee_", ".zip");
        ManifesteJustificatifs manifeste;
        try {
            manifeste = ArchiveReduite.construire(archiveLocale, allegee, cleEcole);
        } catch (IOException e) {
            // The temporary file is removed on failure so failed attempts do not pile up in the
            // envois folder.
            Files.deleteIfExists(allegee);
            throw e;
        }

        // (2) La clé de données, enveloppée pour l'école puis, si possible,
        // pour le recouvrement.
        SecretKey cleDeDonnees = EnveloppeCles.genererCleDeDonnees();
        String cleParEcole = EnveloppeCles.envelopperParEcole(cleDeDonnees, cleEcole);
        Optional<PublicKey> recouvrement = CleRecouvrementEditeur.lire();
        // This is null when no recovery key is embedded, and the header then carries no recovery
        // envelopes.
        String cleParRecouvrement = recouvrement.map(publique -> EnveloppeCles.envelopperParRecouvrement(cleDeDonnees, publique)).orElse(null);
        
        // ... et la clé de l'école elle-même, pour le même recours.
        String cleEcoleParRecouvrement = recouvrement.map(publique -> EnveloppeCles.envelopperParRecouvrement(cleEcole, publique)).orElse(null);
        
        if (recouvrement.isEmpty()) {
            logger.warn("Aucune clé de recouvrement embarquée : cette archive ne pourra être rouverte que par l'école, avec sa clé ou son code imprimé.");
        }

        // (3) Le conteneur chiffré.
        EnTeteConteneur enTete = new EnTeteConteneur(2, licence.idLicence(), licence.titulaire(), dateArchive.toString(), CleRecouvrementEditeur.kid().orElse(null), cleParEcole, cleParRecouvrement, cleEcoleParRecouvrement);
        try {
            ConteneurChiffre.chiffrer(allegee, conteneur, enTete, cleDeDonnees);
        } finally {
            Files.deleteIfExists(allegee);
        }

        // The manifest is written before the journal, and the journal is written last. A journal
        // on disk therefore means its container and manifest were complete. A crash before this
        // point leaves no journal, and the next attempt rebuilds from scratch.
        Files.write(EnvoiEnCours.manifesteDe(conteneur), manifeste.serialiser());

        // The fingerprint covers the encrypted container, which is the exact byte sequence
        // announced to the platform.
        EnvoiEnCours envoi = EnvoiEnCours.prepare(conteneur, Files.size(conteneur), empreinte(conteneur), dateArchive, archiveLocale);
        envoi.ecrire(journal);

        logger.info("Sauvegarde « {} » chiffrée pour envoi : {} octets, {} justificatif(s) référencé(s).", archiveLocale.getFileName(), envoi.tailleOctets(), manifeste.entrees().size());
        return envoi;
    }

    /** Le nom d'un conteneur : celui de l'archive locale, extension changée. */
    private static String nomDuConteneur(Path archiveLocale) {
        String nom = archiveLocale.getFileName().toString();
        int point = nom.lastIndexOf('.');
        
        // Only the last extension is replaced, and a leading dot is not treated as one. "a.zip"
        // becomes "a.gesauv" and ".zip" becomes ".zip.gesauv".
        return (point > 0 ? nom.substring(0, point) : nom) + ".gesauv";
    }

    // ─── L'envoi : ouverture, justificatifs, tranches, clôture ──

    /** Pousse une archive préparée jusqu'à sa clôture sur la plateforme. */
    private void poursuivre(Identite identite, EnvoiEnCours envoiInitial, Path conteneur) throws IOException {
        Path journal = EnvoiEnCours.journalDe(conteneur);
        EnvoiEnCours envoi = envoiInitial;

        // (6) Ouverture de l'envoi — s'il n'est pas déjà ouvert.
        if (!envoi.estOuvert()) {
            long id = client.ouvrir(identite.preuve(), conteneur.getFileName().toString(),
                                    envoi.tailleOctets(), envoi.sha256(), envoi.date()).id();
            // The identifier goes into the journal at once, so an interrupted run resumes this
            // same envoi instead of opening another one.
            envoi = envoi.avecId(id);
            envoi.ecrire(journal);
        }

        // (7) Les justificatifs — seuls ceux que la plateforme ne détient pas.
        deposerLesJustificatifs(identite, envoi, conteneur);

        // (8) Le conteneur, par tranches.
        pousser(identite, envoi, conteneur);

        // (9) La clôture.
        ClientSauvegardeEnLigne.EtatEnvoi finale;
        try {
            // When closing fails, the journal loses its identifier but keeps the container, so the
            // next pass opens a new envoi for the same bytes.
            finale = client.finaliser(identite.preuve(), envoi.idEnvoi());
        } catch (IOException e) {
            // Clôture refusée : un envoi neuf sera ouvert au prochain passage.
            throw repartirSurUnEnvoiNeuf(envoi, journal, e.getMessage(), e);
        }

        if (!finale.estComplete()) {
            throw repartirSurUnEnvoiNeuf(envoi, journal, "la plateforme laisse l'archive dans l'état « " + finale.etat() + " »", null);
        }

        // (10) L'envoi est acquis : plus rien ne doit le conserver.
        terminer(conteneur, journal);
        noterLaReussite(envoi.date());
        logger.info("Sauvegarde « {} » déposée et vérifiée sur la plateforme (envoi {}).", conteneur.getFileName(), envoi.idEnvoi());
    }

    /**
     * Indique si <b>un envoi attend</b> — et rien d'autre.
     *
     * <p>Distinct de {@link #dateDeLaDerniereArchiveEnvoyee()} : celle-ci ne
     * bouge qu'à un envoi abouti ; celle-là dit s'il reste quelque chose à
     * faire <em>maintenant</em>.</p>
     */
    public boolean unEnvoiEstEnAttente() {
        try {
            // Any regular file ending in ".envoi" counts as pending, even one whose journal cannot
            // be read.
            return !journaux().isEmpty();
        } catch (IOException e) {
            // Dossier illisible : on ne peut rien affirmer.
            logger.debug("Envois en attente indéterminables.", e);
            return false;
        }
    }

    /**
     * Date de <b>la sauvegarde la plus récente envoyée avec succès</b> depuis
     * ce poste, lue dans la marque locale. Vide si la marque est absente ou
     * illisible.
     */
    public Optional<Instant> dateDeLaDerniereArchiveEnvoyee() {
        Path marque = dossierEnvois.resolve(NOM_MARQUE_DERNIER_ENVOI);
        try {
            // The mark holds an ISO-8601 instant. strip tolerates a trailing newline, and any read
            // or parse failure gives an empty result.
            return Optional.of(Instant.parse(Files.readString(marque).strip()));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * Inscrit la date du dernier envoi abouti si elle est la plus récente
     * connue.
     *
     * <p>Un échec d'inscription n'annule rien : l'envoi a abouti. Il est
     * seulement journalisé.</p>
     */
    private void noterLaReussite(Instant dateArchive) {
        Optional<Instant> connue = dateDeLaDerniereArchiveEnvoyee();
        // Seul le maximum compte : les envois n'arrivent pas forcément en ordre.
        if (connue.isPresent() && !dateArchive.isAfter(connue.get())) {
            return;
        }
        try {
            Files.writeString(dossierEnvois.resolve(NOM_MARQUE_DERNIER_ENVOI), dateArchive.toString());
        } catch (IOException e) {
            logger.warn("Date du dernier envoi non enregistrée.", e);
        }
    }

    /**
     * Étape (7) : dépose les justificatifs que la plateforme ne détient pas,
     * puis déclare à l'envoi tous ceux que référence le manifeste.
     */
    private void deposerLesJustificatifs(Identite identite, EnvoiEnCours envoi, Path conteneur) throws IOException {
        ManifesteJustificatifs manifeste = ManifesteJustificatifs.lire(Files.readAllBytes(EnvoiEnCours.manifesteDe(conteneur)));
        // An empty manifest skips both uploading and declaring.
        if (manifeste.estVide()) {
            // Aucun justificatif : rien à déposer.
            return;
        }

        List<String> identifiants = manifeste.identifiants();

        // La plateforme dit ce qui lui manque, par lots.
        Set<String> aDeposer = new LinkedHashSet<>();
        // Requests are sent in batches. For example, 4500 identifiers make three requests: 2000,
        // 2000 and 500.
        for (int debut = 0; debut < identifiants.size(); debut += MAX_IDS_PAR_DEMANDE) {
            aDeposer.addAll(client.justificatifsManquants(identite.preuve(), identifiants.subList(debut, Math.min(debut + MAX_IDS_PAR_DEMANDE, identifiants.size()))));
        }
        
        // When nothing is missing, the local archive is not opened at all, so its deletion does
        // not block the envoi.
        if (!aDeposer.isEmpty()) {
            deposer(identite, envoi, manifeste, aDeposer);
        }
        logger.info("Justificatifs de « {} » : {} référencé(s), {} déposé(s) cette fois.", conteneur.getFileName(), identifiants.size(), aDeposer.size());
        
        // (7 bis) Puis tous les justificatifs référencés sont déclarés à l'envoi.
        for (int debut = 0; debut < identifiants.size(); debut += MAX_IDS_PAR_DEMANDE) {
            client.declarerJustificatifs(identite.preuve(), envoi.idEnvoi(), identifiants.subList(debut, Math.min(debut + MAX_IDS_PAR_DEMANDE, identifiants.size())));
        }
    }

    /** Chiffre et dépose les blobs demandés depuis la sauvegarde locale. */
    private void deposer(Identite identite, EnvoiEnCours envoi, ManifesteJustificatifs manifeste, Set<String> aDeposer) throws IOException {
        Path archiveLocale = Path.of(envoi.archiveLocale());
        if (!Files.isRegularFile(archiveLocale)) {
            throw new IOException("La sauvegarde locale « " + archiveLocale.getFileName() +
                    " » n'existe plus, et " + aDeposer.size() + " justificatif(s) n'étaient pas encore déposés : cet envoi ne peut plus être complété.");
        }

        SecretKey cleEcole = CleSauvegardeEcole.obtenir(fichierCleEcole);
        // This is a copy, because aDeposer still has to hold its full size for the log line
        // written by the caller.
        Set<String> restants = new LinkedHashSet<>(aDeposer);

        try (ZipFile locale = new ZipFile(archiveLocale.toFile())) {
            for (ManifesteJustificatifs.Entree entree : manifeste.entrees()) {
                // remove returns false for identifiers not requested or already uploaded. Several
                // entries sharing one blob are therefore uploaded only once.
                if (!restants.remove(entree.idBlob())) {
                    continue; // déjà chez la plateforme, ou déjà déposé
                }

                // L'adresse du blob est dérivée de l'empreinte de son contenu.
                AdressageParContenu.AdresseBlob adresse = AdressageParContenu.adresser(entree.empreinte(), cleEcole);
                byte[] chiffre;
                try (InputStream clair = ArchiveReduite.ouvrir(locale, entree.chemin())) {
                    chiffre = BlobChiffre.chiffrer(clair, adresse);
                }
                client.deposerJustificatif(identite.preuve(), adresse.idBlob(), empreinte(chiffre), chiffre);
            }
        }

        // Anything left over was requested by the platform but has no entry in this manifest to
        // upload it from.
        if (!restants.isEmpty()) {
            throw new IOException(restants.size() + " justificatif(s) réclamés par la plateforme sont absents du manifeste de cette archive.");
        }
    }

    /** Pousse le conteneur tranche par tranche, jusqu'à atteindre la fin. */
    private void pousser(Identite identite, EnvoiEnCours envoi, Path conteneur) throws IOException {
        // Point de départ lu sur la plateforme : c'est elle qui sait jusqu'où
        // le conteneur a été reçu.
        long recus = client.avancement(identite.preuve(), envoi.idEnvoi()).octetsRecus();
        int echecs = 0;

        while (recus < envoi.tailleOctets()) {
            long avant = recus;
            // The cast cannot overflow because the length never exceeds TAILLE_TRANCHE. For
            // example, a 5 MiB container goes out as 2 MiB, 2 MiB and 1 MiB.
            int longueur = (int) Math.min(TAILLE_TRANCHE, envoi.tailleOctets() - recus);
            try {
                byte[] tranche = lireTranche(conteneur, recus, longueur);
                recus = client.ajouter(identite.preuve(), envoi.idEnvoi(), recus, tranche).octetsRecus();
                // The counter resets after every accepted slice, so the limit counts consecutive
                // failures only.
                echecs = 0;
            } catch (IOException e) {
                // Tranche refusée ou perdue : on redemande l'avancement et
                // l'on reprend là où le serveur le dit.
                echecs++;
                // With a limit of 3, the fourth consecutive failure throws; the first three only
                // re-read the progress.
                if (echecs > TENTATIVES_PAR_TRANCHE) {
                    throw new IOException("Envoi interrompu à " + recus + " octets sur " + envoi.tailleOctets() + " : " + e.getMessage() + " Il reprendra à cet endroit à la prochaine tentative.", e);
                }
                logger.info("Tranche refusée ou perdue à {} octets (tentative {} sur {}) : avancement redemandé au serveur.", recus, echecs, TENTATIVES_PAR_TRANCHE);
                recus = client.avancement(identite.preuve(), envoi.idEnvoi()).octetsRecus();
                continue;
            }
            // A reply that does not move the offset forward would loop forever, so it ends the
            // envoi instead.
            if (recus <= avant) {
                // Un envoi qui n'avance pas : boucler ne servirait à rien.
                throw new IOException("La plateforme n'a retenu aucun octet de la tranche envoyée à " + avant + " : envoi interrompu.");
            }
        }
    }

    /** Lit un intervalle du conteneur. */
    private static byte[] lireTranche(Path conteneur, long offset, int longueur) throws IOException {
        ByteBuffer tampon = ByteBuffer.allocate(longueur);
        try (SeekableByteChannel canal = Files.newByteChannel(conteneur, StandardOpenOption.READ)) {
            canal.position(offset);
            // A single read may fill only part of the buffer, so reading repeats until the whole
            // slice is in.
            while (tampon.hasRemaining()) {
                if (canal.read(tampon) < 0) {
                    throw new IOException("Le conteneur « " + conteneur.getFileName() +
                            " » est plus court que son journal ne l'annonce.");
                }
            }
        }
        return tampon.array();
    }

    // ─── La reprise des envois inachevés ────────────────────────

    /**
     * Reprend les envois inachevés, dans l'ordre des journaux, en abandonnant
     * ceux qui ont trop longtemps refusé de partir.
     *
     * @param exclu le conteneur à laisser de côté, car traité par l'appelant ;
     *              {@code null} pour n'en exclure aucun
     */
    private void reprendreLesAutres(Identite identite, Path exclu) throws IOException {
        for (Path journal : journaux()) {
            Optional<EnvoiEnCours> lu = EnvoiEnCours.lire(journal);
            // Without a readable journal, the container name can only come from the journal's file
            // name.
            if (lu.isEmpty()) {
                // Journal illisible : on le jette, avec ce qu'il annonce.
                abandonner(conteneurDe(journal));
                continue;
            }

            Path conteneur = lu.get().conteneurDans(dossierEnvois);
            // Only file names are compared, so the same container reached through another
            // directory is still excluded.
            if (exclu != null && conteneur.getFileName().equals(exclu.getFileName())) {
                continue; // traité par l'appelant
            }
            if (!Files.isRegularFile(conteneur)) {
                logger.warn("Envoi « {} » sans conteneur : abandonné.", lu.get().conteneur());
                abandonner(conteneur);
                continue;
            }

            if (tropVieux(lu.get())) {
                logger.error("La sauvegarde du {} n'a pas pu être envoyée en {} jours : elle est abandonnée pour ne pas immobiliser le disque de l'école. La sauvegarde locale correspondante, elle, est intacte.", lu.get().dateArchive(), JOURS_AVANT_ABANDON);
                abandonner(conteneur);
                continue;
            }

            // Only IOException is caught here, so any other exception stops the remaining
            // resumptions.
            try {
                poursuivre(identite, lu.get(), conteneur);
            } catch (IOException e) {
                // Un échec n'empêche pas de passer aux envois suivants.
                logger.warn("Reprise de l'envoi « {} » non aboutie : elle sera retentée.", lu.get().conteneur(), e);
            }
        }
    }

    /** Tous les journaux d'envoi en cours, triés par nom. */
    private List<Path> journaux() throws IOException {
        if (!Files.isDirectory(dossierEnvois)) {
            return List.of();
        }
        try (Stream<Path> flux = Files.list(dossierEnvois)) {
            List<Path> trouves = new ArrayList<>(flux
                    .filter(p -> p.getFileName().toString().endsWith(".envoi"))
                    .filter(Files::isRegularFile)
                    .toList());
            // Sorting by file name fixes the resumption order, since Files.list guarantees no
            // order.
            trouves.sort(Comparator.comparing(p -> p.getFileName().toString()));
            return trouves;
        }
    }

    /** Le conteneur correspondant à un journal, à partir de son seul nom. */
    private static Path conteneurDe(Path journal) {
        String nom = journal.getFileName().toString();
        // This is only called on names ending in ".envoi", so the substring is in range. For
        // example, "a.gesauv.envoi" gives "a.gesauv".
        return journal.resolveSibling(nom.substring(0, nom.length() - ".envoi".length()));
    }

    /** Au-delà de {@link #JOURS_AVANT_ABANDON} jours, l'envoi n'est plus repris. */
    private static boolean tropVieux(EnvoiEnCours envoi) {
        // An envoi exactly 7 days old is still resumed; it has to be strictly older to be
        // abandoned.
        return envoi.date().isBefore(Instant.now().minus(Duration.ofDays(JOURS_AVANT_ABANDON)));
    }

    /**
     * La plateforme a refusé de clore l'envoi : le journal oublie son
     * identifiant, pour qu'un envoi <b>neuf</b> soit ouvert au prochain
     * passage. Le conteneur, lui, est gardé.
     *
     * @return l'exception à lever
     */
    private IOException repartirSurUnEnvoiNeuf(EnvoiEnCours envoi, Path journal, String cause, Throwable origine) throws IOException {
        // The journal is rewritten before the exception is built. If that write fails, its own
        // IOException replaces this one.
        envoi.sansId().ecrire(journal);
        logger.error("La plateforme a refusé de clore l'envoi {} de « {} » : {}. Un envoi neuf sera ouvert à la prochaine tentative.", envoi.idEnvoi(), envoi.conteneur(), cause);
        String message = "L'archive déposée ne correspond pas à ce qui était annoncé (" + cause + "). Elle n'est pas comptée comme une sauvegarde en ligne valide.";
        return origine == null ? new IOException(message) : new IOException(message, origine);
    }

    /** Efface le conteneur, son journal et son manifeste. */
    private static void terminer(Path conteneur, Path journal) throws IOException {
        // The container is deleted first. If the run stops midway, the remaining journal points to
        // a missing container and is abandoned on the next pass.
        Files.deleteIfExists(conteneur);
        Files.deleteIfExists(journal);
        Files.deleteIfExists(EnvoiEnCours.manifesteDe(conteneur));
    }

    /** Abandon d'un envoi : tout est effacé ; un échec est seulement journalisé. */
    private static void abandonner(Path conteneur) {
        try {
            terminer(conteneur, EnvoiEnCours.journalDe(conteneur));
        } catch (IOException e) {
            logger.warn("Impossible d'effacer l'envoi abandonné « {} ».", conteneur, e);
        }
    }

    // ─── Les preuves ────────────────────────────────────────────

    /** La preuve de licence portée sur chaque requête, et la licence active. */
    private record Identite(PreuveLicence preuve, Licence licence) {}

    /**
     * Construit la preuve portée sur chaque requête vers la plateforme, à
     * partir de la licence enregistrée sur cette installation.
     */
    private Identite identifier() throws IOException {
        LicenceDAO.LigneLicence ligne = licenceDAO.lire();
        // A missing licence row is rejected before the active licence is loaded.
        if (ligne == null) {
            throw new IOException("Aucune licence n'est enregistrée sur cette installation : la plateforme n'a aucun moyen de savoir de quelle école vient l'archive.");
        }
        Licence licence = licenceService.chargerLicenceActive();
        return new Identite(new PreuveLicence(ligne.chargeBase64(), ligne.signatureBase64(), licence.kid()), licence);
    }

    /** L'envoi ne peut partir que du poste serveur de l'école. */
    private void exigerLePosteServeur() throws IOException {
        if (!sauvegardeService.estPosteServeur()) {
            throw new IOException("L'envoi des sauvegardes en ligne se fait depuis le poste serveur de l'école — celui qui porte la base de données et la clé de sauvegarde.");
        }
    }

    // ─── Les empreintes ─────────────────────────────────────────

    private static String empreinte(byte[] octets) {
        try {
            // The result is 64 lowercase hexadecimal characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(octets));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 indisponible sur cette JVM.", e);
        }
    }

    private static String empreinte(Path fichier) throws IOException {
        try {
            MessageDigest condensat = MessageDigest.getInstance("SHA-256");
            byte[] tampon = new byte[65536];
            try (InputStream entree = Files.newInputStream(fichier);
                 DigestInputStream surveille = new DigestInputStream(entree, condensat)) {
                // DigestInputStream updates the digest as bytes are read. The 64 KiB buffer keeps
                // memory flat whatever the container's size.
                while (surveille.read(tampon) != -1) { /* l'empreinte se fait toute seule */ }
            }
            return HexFormat.of().formatHex(condensat.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 indisponible sur cette JVM.", e);
        }
    }
}
