package com.telbeVo.services;

import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.services.dto.DisponibiliteMysqldump;
import com.telbeVo.services.dto.InfoSauvegarde;
import com.telbeVo.utils.CheminDocumentsProfil;
import com.telbeVo.utils.ConfigManager;
import com.telbeVo.utils.ExecuteurProcessus;
import com.telbeVo.utils.IdentiteDuPoste;
import com.telbeVo.utils.LocalisateurExecutableMysql;
import com.telbeVo.utils.MigrationRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sauvegarde et restauration de la base MySQL de l'école.
 * <p>
 * La sauvegarde pilote l'outil standard {@code mysqldump}, puis compresse le dump dans
 * une archive horodatée {@code GestionEcole_sauvegarde_YYYY-MM-DD_HHmmss.zip} stockée
 * dans le dossier de sauvegardes du profil. La restauration fait l'opération
 * inverse à partir d'une archive.
 * </p>
 *
 * <h2>Contenu de l'archive</h2>
 * <p>L'archive contient :
 * <ul>
 *   <li><b>le dump de la base MySQL</b> ({@code dump.sql}) ;</li>
 *   <li><b>les fichiers attenants</b> : documents générés et justificatifs, s'ils
 *       existent sur le poste.</li>
 * </ul>
 * La restauration rejoue ensuite les migrations pour remettre le schéma à niveau.
 * </p>
 *
 * <h2>Sécurité des identifiants</h2>
 * <p>Le mot de passe MySQL <b>n'est jamais transmis en argument</b> de ligne de commande
 * (donc invisible dans {@code ps}/le gestionnaire des tâches). Il transite par un fichier
 * d'options temporaire ({@code --defaults-extra-file}), créé juste le temps de l'exécution
 * puis supprimé.</p>
 *
 * <p><b>Restauration réservée au poste serveur.</b> Ce critère s'appuie sur l'hôte MySQL
 * de la configuration : la restauration n'est autorisée que si cet hôte désigne
 * <em>ce poste</em>.</p>
 *
 * <p>L'exécution de {@code mysqldump}/{@code mysql} passe par l'indirection
 * {@link ExecuteurProcessus} (et la lecture de la configuration par un
 * {@link Callable}), ce qui permet aux tests unitaires d'observer la commande
 * construite sans lancer réellement le binaire.</p>
 *
 * <h2>Lecture des dumps récents : les statistiques de colonnes</h2>
 * <p>Le client {@code mysqldump} <b>8.x et plus</b> inclut par défaut les
 * <em>statistiques de colonnes</em> : des blocs
 * {@code ANALYZE TABLE … UPDATE HISTOGRAM ON …;} qui n'ajoutent rien à la sauvegarde et
 * dont l'application à la restauration coûte du temps. Elles sont donc
 * désactivées ({@code --column-statistics=0}), mais <b>seulement lorsqu'on sait qu'on
 * parle à un client MySQL 8 ou plus</b> : l'option étant <em>inconnue</em> des clients
 * antérieurs (5.7, MariaDB), la passer à l'aveugle ferait échouer la
 * sauvegarde. La version du client est donc lue avant chaque sauvegarde
 * ({@code mysqldump --version}) et la commande adaptée en conséquence.</p>
 */
public class SauvegardeService {

    private static final Logger logger = LoggerFactory.getLogger(SauvegardeService.class);

    /** Format d'horodatage des archives, sûr pour un nom de fichier (pas de ':'). */
    private static final DateTimeFormatter FORMAT_HORODATAGE = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss");
    private static final String PREFIXE_ARCHIVE = "GestionEcole_sauvegarde_";
    private static final String SUFFIXE_ARCHIVE = ".zip";
    private static final String NOM_DUMP_DANS_ARCHIVE = "dump.sql";

    /** Nom du dossier contenant les documents générés, à la racine de l'archive. */
    public static final String NOM_DOSSIER_DOCUMENTS_DANS_ARCHIVE = "documents_generes";

    /** Nom du dossier contenant les justificatifs, à la racine de l'archive. */
    public static final String NOM_DOSSIER_JUSTIFICATIFS_DANS_ARCHIVE = "justificatifs";

    /**
     * Option désactivant les statistiques de colonnes, accessoires et coûteuses à
     * restaurer ({@code ANALYZE TABLE … UPDATE HISTOGRAM}). N'est passée au client qu'à
     * condition de savoir qu'il accepte l'option (client MySQL 8 ou plus).
     */
    private static final String OPTION_SANS_STATISTIQUES_DE_COLONNES = "--column-statistics=0";

    /**
     * Nombre d'archives de sauvegardes automatiques conservées (rotation par défaut).
     */
    public static final int NOMBRE_SAUVEGARDES_AUTOMATIQUES_A_CONSERVER = 7;

    private final ExecuteurProcessus executeurProcessus;
    private final Callable<Properties> chargeurConfiguration;
    private final LocalisateurExecutableMysql localisateur;

    /** Constructeur de production : exécution réelle et configuration lue depuis le disque. */
    public SauvegardeService() {
        // In production the locator gets its own ProcessBuilder::start executor, separate from the
        // field.
        this(ProcessBuilder::start, ConfigManager::charger, new LocalisateurExecutableMysql(ProcessBuilder::start));
    }

    /**
     * Constructeur de test : permet de substituer l'exécution des processus et la
     * lecture de la configuration. Le localisateur reçoit l'exécuteur injecté et une
     * liste vide de chemins supplémentaires.
     */
    public SauvegardeService(ExecuteurProcessus executeurProcessus, Callable<Properties> chargeurConfiguration) {
        // The injected executor is shared with the locator, so tests also observe the version and
        // path probes. The empty array adds no extra search paths.
        this(executeurProcessus, chargeurConfiguration,
                new LocalisateurExecutableMysql(executeurProcessus, new String[0]));
    }

    private SauvegardeService(ExecuteurProcessus executeurProcessus, Callable<Properties> chargeurConfiguration,
                              LocalisateurExecutableMysql localisateur) {
        this.executeurProcessus = executeurProcessus;
        this.chargeurConfiguration = chargeurConfiguration;
        this.localisateur = localisateur;
    }

    /**
     * Indique si ce poste assure le rôle de <b>serveur</b>, c'est-à-dire si l'hôte MySQL
     * désigne ce poste plutôt qu'une autre machine. La décision est déléguée à
     * {@link IdentiteDuPoste#designeCePoste(String)}.
     * Une configuration illisible est traitée prudemment comme « pas le serveur », de sorte
     * que la restauration (acte destructeur) n'est jamais autorisée par défaut.
     */
    public boolean estPosteServeur() {
        Properties config;
        try {
            config = chargerConfiguration();
        } catch (ServiceException e) {
            logger.warn("Impossible de déterminer si ce poste est le serveur : configuration illisible.", e);
            // An unreadable configuration answers false, which blocks restore and automatic
            // backup.
            return false;
        }
        return IdentiteDuPoste.deCePoste().designeCePoste(ConfigManager.getHote(config));
    }

    /** Indique si l'outil {@code mysqldump} est utilisable depuis cette JVM. */
    public boolean mysqldumpDisponible() {
        return disponibiliteMysqldump().isDisponible();
    }

    /**
     * Vérifie la disponibilité de {@code mysqldump} et, si nécessaire, fournit un message
     * d'aide.
     */
    public DisponibiliteMysqldump disponibiliteMysqldump() {
        return verifierDisponibilite("mysqldump");
    }

    /** Indique si l'outil {@code mysql} (utilisé pour les restaurations) est utilisable. */
    public DisponibiliteMysqldump disponibiliteMysql() {
        return verifierDisponibilite("mysql");
    }

    /**
     * Applique un dump {@code .sql} (déjà décompressé en fichier sur le disque) sur une base
     * <b>jetable</b> dont on fournit le nom, et non sur la base de l'école.
     * <p>
     * Réemploie la mécanique de la restauration (fichier d'options temporaire,
     * redirection de l'entrée de {@code mysql}) mais remplace la base cible. Contrairement à
     * {@link #restaurer(Path)}, cette opération n'écrase pas la base de l'école : la base
     * de l'école (ou un nom absent) est refusée par sécurité.
     *
     * @param dump     le fichier {@code .sql} déjà décompressé
     * @param nomBase  la base jetable cible ; ne doit pas être celle de l'école
     * @throws IOException si l'outil échoue
     */
    public void appliquerDumpDansUneBase(Path dump, String nomBase) throws IOException {
        Properties config = chargerConfiguration();
        String baseDeLEcole = ConfigManager.getNomBase(config);
        // The comparison ignores case, so a different capitalization of the school database name
        // is also refused. A null name is refused before equalsIgnoreCase is called.
        if (nomBase == null || nomBase.equalsIgnoreCase(baseDeLEcole)) {
            throw new ServiceException("Refus d'appliquer un dump dans « " + nomBase
                    + " » : c'est la base de l'école. Cette méthode ne sert qu'aux bases jetables.");
        }
        DisponibiliteMysqldump disponibilite = disponibiliteMysql();
        if (!disponibilite.isDisponible()) {
            throw new ServiceException(disponibilite.getMessageAide());
        }
        appliquerDump(disponibilite.getCheminResolu(), dump, ConfigManager.getHote(config),
                ConfigManager.getPort(config), nomBase, ConfigManager.getUtilisateur(config),
                ConfigManager.getMotDePasse(config));
    }

    private DisponibiliteMysqldump verifierDisponibilite(String nomExecutable) {
        String cheminConfigure = null;
        try {
            // If the configuration cannot be read, cheminConfigure stays null and the locator
            // searches without a configured path.
            cheminConfigure = ConfigManager.getCheminMysqldumpConfigure(chargerConfiguration());
        } catch (ServiceException e) {
            // Configuration illisible : on poursuit la recherche automatique, sans propager.
            logger.warn("Configuration illisible lors de la recherche de '{}' ; recherche poursuivie sans chemin configuré.",
                    nomExecutable, e);
        }
        Optional<Path> resolu = localisateur.localiser(nomExecutable, cheminConfigure);
        return resolu.map(DisponibiliteMysqldump::disponible)
                .orElseGet(() -> DisponibiliteMysqldump.indisponible(
                        localisateur.messageAideIntrouvable(nomExecutable)));
    }

    // ---------------------------------------------------------------------
    // Sauvegarde
    // ---------------------------------------------------------------------

    /**
     * Crée une archive de sauvegarde (dump + fichiers attenants) dans le dossier
     * de sauvegardes du poste.
     * @return le chemin de l'archive créée
     * @throws IOException si {@code mysqldump} échoue ou si l'archive
     *                     ne peut être écrite
     */
    public Path sauvegarder() throws IOException {
        return sauvegarder(CheminDocumentsProfil.getDossierSauvegardes());
    }

    /**
     * Crée une archive de sauvegarde (dump + fichiers attenants) dans le dossier
     * fourni, qui est créé s'il n'existe pas.
     *
     * @param dossierDestination le dossier où écrire l'archive (créé si besoin)
     * @return le chemin de l'archive créée
     * @throws IOException si {@code mysqldump} échoue ou si l'archive
     *                     ne peut être écrite
     */
    public Path sauvegarder(Path dossierDestination) throws IOException {
        // Tool availability is checked before the configuration is loaded and before the
        // destination folder is created. A missing mysqldump therefore creates nothing.
        DisponibiliteMysqldump disponibilite = disponibiliteMysqldump();
        if (!disponibilite.isDisponible()) {
            throw new ServiceException(disponibilite.getMessageAide());
        }

        Properties config = chargerConfiguration();
        String hote = ConfigManager.getHote(config);
        String port = ConfigManager.getPort(config);
        String nomBase = ConfigManager.getNomBase(config);
        String utilisateur = ConfigManager.getUtilisateur(config);
        String motDePasse = ConfigManager.getMotDePasse(config);

        Files.createDirectories(dossierDestination);

        // The name has one-second precision, and the pattern contains no ':', which Windows file
        // names do not allow.
        String nomArchive = PREFIXE_ARCHIVE + LocalDateTime.now().format(FORMAT_HORODATAGE) + SUFFIXE_ARCHIVE;
        Path archive = dossierDestination.resolve(nomArchive);

        // The dump goes into a private temporary folder, never into the destination folder. Only
        // the finished archive appears among the backups.
        Path dossierTemp = Files.createTempDirectory("gestionEcole_sauvegarde_");
        try {
            Path fichierDump = dossierTemp.resolve(NOM_DUMP_DANS_ARCHIVE);
            executerMysqldump(disponibilite.getCheminResolu(), hote, port, nomBase, utilisateur, motDePasse, fichierDump);
            creerArchive(archive, fichierDump);
            logger.info("Sauvegarde créée : {}", archive);
            AuditService.journaliser("SAUVEGARDE", null, null,
                    "Sauvegarde de la base créée : " + archive.getFileName() + ".");
            return archive;
        } finally {
            // The temporary folder is removed whether the dump and archive succeed or fail, so no
            // plain-text dump is left on disk.
            supprimerRecursivement(dossierTemp);
        }
    }

    private void executerMysqldump(Path cheminMysqldump, String hote, String port, String nomBase,
                                   String utilisateur, String motDePasse, Path fichierSortie) throws IOException {
        Path fichierOptions = ecrireFichierOptionsTemporaire(utilisateur, motDePasse);
        try {
            // On ne désactive les statistiques de colonnes que si le client sait les
            // reconnaître (MySQL 8+) — sinon l'option inconnue ferait échouer mysqldump.
            List<String> commande = construireCommandeMysqldump(
                    cheminMysqldump, fichierOptions, hote, port, nomBase,
                    clientExigeDesactivationDesStatistiques(cheminMysqldump));
            // Standard output goes straight to the dump file, so the dump never passes through JVM
            // memory.
            ProcessBuilder builder = new ProcessBuilder(commande)
                    .redirectOutput(fichierSortie.toFile());
            executerEtVerifier(builder, "mysqldump");
        } finally {
            // The options file holding the password is deleted even when mysqldump fails or the
            // command cannot be built.
            Files.deleteIfExists(fichierOptions);
        }
    }

    /**
     * Construit la commande {@code mysqldump} complète (ordre des arguments compris). Le
     * mot de passe n'y figure jamais : il transite par le fichier d'options. L'option
     * {@code --column-statistics=0} n'est incluse que si le client a été reconnu
     * compatible. Visible dans le paquetage afin d'être testable directement.
     */
    List<String> construireCommandeMysqldump(Path cheminMysqldump, Path fichierOptions, String hote,
                                             String port, String nomBase, boolean clientMysql8) {
        // The defaults-extra-file option comes right after the executable because the MySQL
        // clients only accept it as the first option. The database name stays last as the
        // positional argument. The single-transaction option takes a consistent snapshot of
        // transactional tables without locking them for the duration of the dump.
        List<String> commande = new ArrayList<>(List.of(cheminMysqldump.toString(),
                "--defaults-extra-file=" + fichierOptions,
                "--single-transaction",
                "--routines",
                "--triggers"));
        if (clientMysql8) {
            commande.add(OPTION_SANS_STATISTIQUES_DE_COLONNES);
        }
        commande.add("--host=" + hote);
        commande.add("--port=" + port);
        commande.add(nomBase);
        return List.copyOf(commande);
    }

    /**
     * Indique si le client {@code mysqldump} désigné exige {@code --column-statistics=0}.
     * La version est lue via {@code mysqldump --version} ; une version illisible laisse
     * l'option de côté.
     */
    private boolean clientExigeDesactivationDesStatistiques(Path cheminMysqldump) {
        String banniere = lireBanniereDeVersion(cheminMysqldump);
        boolean mysql8 = estClientMysql8OuPlus(banniere);
        logger.debug("Client de sauvegarde : {} — statistiques de colonnes {}.",
                banniere.isBlank() ? "version inconnue" : banniere.strip(),
                mysql8 ? "désactivées" : "laissées telles quelles");
        return mysql8;
    }

    /** Lit la bannière de version produite par {@code mysqldump --version}. */
    private String lireBanniereDeVersion(Path cheminMysqldump) {
        try {
            // Merging the error stream means the banner is read whichever stream the client writes
            // it to. A single read is also enough to drain both.
            ProcessBuilder builder = new ProcessBuilder(cheminMysqldump.toString(), "--version")
                    .redirectErrorStream(true);
            Process processus = executeurProcessus.demarrer(builder);
            String banniere = new String(processus.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The read above only returns once the output is closed. The wait is bounded to five
            // seconds and its result is not used.
            processus.waitFor(5, TimeUnit.SECONDS);
            return banniere;
        } catch (IOException e) {
            logger.warn("Version de '{}' illisible ; sauvegarde tentée sans adaptation.", cheminMysqldump, e);
            return "";
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller. The empty banner then leaves the
            // statistics option out.
            Thread.currentThread().interrupt();
            return "";
        }
    }

    /**
     * Décide, à partir de la bannière de {@code mysqldump --version}, si le client cible
     * un MySQL 8 ou plus — le seul cas où l'option {@code --column-statistics} existe.
     * Un client MariaDB ne la comprend pas, même lorsqu'il revendique un numéro 10.
     */
    static boolean estClientMysql8OuPlus(String banniereVersion) {
        if (banniereVersion == null || banniereVersion.isBlank()) {
            return false;
        }
        // Locale.ROOT keeps the lower-casing independent of the JVM locale, so the markers below
        // match on every system.
        String banniere = banniereVersion.toLowerCase(Locale.ROOT);
        // This must run before any number is parsed. A MariaDB banner carries a version of 10 or
        // more, which would otherwise pass the ">= 8" test even though the client rejects the
        // option.
        if (banniere.contains("mariadb")) {
            return false;
        }
        // The "distrib" marker is checked before "ver" because a MySQL 5.7 banner reads like "Ver
        // 10.13 Distrib 5.7.44". Distrib gives 5, so the result is false. Reading "Ver" first
        // would give 10 and wrongly pass the option. A MySQL 8 banner such as "Ver 8.0.36 for
        // Linux" has no distrib, so the "ver" branch yields 8.
        int distrib = banniere.indexOf("distrib ");
        if (distrib >= 0) {
            return versionMajeure(banniere.substring(distrib + "distrib ".length())) >= 8;
        }
        int ver = banniere.indexOf("ver ");
        if (ver >= 0) {
            return versionMajeure(banniere.substring(ver + "ver ".length())) >= 8;
        }
        return false;
    }

    /** Extrait le numéro majeur de version en tête de texte, -1 si absent. */
    private static int versionMajeure(String texte) {
        // Leading spaces are skipped, then only the first run of digits is read. Example: "8.0.36
        // for Linux" gives 8, " 5.7.44, for" gives 5, and "x8" gives -1.
        String reste = texte.stripLeading();
        int fin = 0;
        while (fin < reste.length() && Character.isDigit(reste.charAt(fin))) {
            fin++;
        }
        if (fin == 0) {
            return -1;
        }
        try {
            // The digit run can be too long for an int, for example "99999999999". Overflow is
            // reported as -1, the same as having no digits.
            return Integer.parseInt(reste.substring(0, fin));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Crée un fichier d'options MySQL temporaire protégé, contenant le mot de passe. */
    private Path ecrireFichierOptionsTemporaire(String utilisateur, String motDePasse) throws IOException {
        Path fichier = Files.createTempFile("gestionEcole_mysqlopt_", ".cnf");
        // Permissions are narrowed while the file is still empty, so the password is never written
        // to a file that still has the default access rights.
        restreindreAccesAuProprietaireSeul(fichier);
        Files.writeString(fichier, contenuFichierOptions(utilisateur, motDePasse), StandardCharsets.UTF_8);
        return fichier;
    }

    /**
     * Contenu du fichier d'options transmis à mysqldump/mysql via {@code --defaults-extra-file}, au format INI.
     * <p>Les valeurs sont <b>citées et échappées</b> par {@link #citer(String)} : un mot de
     * passe contenant un {@code #} ou un espace serait
     * autrement interprété comme un commentaire ou tronqué, et la connexion échouerait.</p>
     */
    static String contenuFichierOptions(String utilisateur, String motDePasse) {
        // The [client] group is read by both mysql and mysqldump, so one file serves backup and
        // restore.
        return "[client]\nuser=" + citer(utilisateur) + "\npassword=" + citer(motDePasse) + "\n";
    }

    /**
     * Encadre une valeur de guillemets et échappe ce qui doit l'être selon les
     * règles de lecture des fichiers d'options MySQL/MariaDB :
     * guillemet interne précédé d'une barre oblique inverse, barre oblique inverse
     * doublée (sans quoi elle engloutirait le guillemet suivant).
     */
    private static String citer(String valeur) {
        // Backslashes are doubled before quotes are escaped. The other order would double the
        // backslash just added in front of each quote. Example: the value a"b\c becomes "a\"b\\c".
        // A value such as p#ss w is written "p#ss w", so the # and the space stay part of the
        // value.
        return "\"" + valeur.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Restreint l'accès du fichier temporaire au seul propriétaire, afin de protéger le mot
     * de passe qu'il contient.
     * <p>Sous Unix, on applique les permissions {@code rw-------} ({@code 600}) au fichier.
     * </p>
     * <p>Ailleurs (Windows), on retire les droits de lecture et
     * d'écriture à tous les utilisateurs, puis on les rend au seul propriétaire.
     * </p>
     */
    private void restreindreAccesAuProprietaireSeul(Path fichier) {
        try {
            // POSIX permissions are used whenever the default file system supports them. The
            // File-based calls are the fallback.
            if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(fichier, PosixFilePermissions.fromString("rw-------"));
            } else {
                File f = fichier.toFile();
                // Each pair first removes the right for everybody, owner included, then grants it
                // back to the owner only. Reversing a pair would leave the owner without access.
                // The boolean results are not checked.
                f.setReadable(false, false);
                f.setReadable(true, true);
                f.setWritable(false, false);
                f.setWritable(true, true);
            }
        } catch (IOException | UnsupportedOperationException e) {
            // Durcissement best-effort : un échec ne bloque pas la sauvegarde (le fichier est
            // supprimé en fin d'exécution).
        }
    }

    /**
     * Écrit l'archive de sauvegarde : le dump {@code dump.sql} et les éventuels
     * dossiers documents générés et justificatifs.
     */
    private void creerArchive(Path archive, Path fichierDump) throws IOException {
        // Documents and supporting files are read from the profile folders at archive time. The
        // archive holds whatever those folders contain at that moment.
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(archive))) {
            ajouterFichierAuZip(zos, fichierDump, NOM_DUMP_DANS_ARCHIVE);
            ajouterDossierAuZipSiExistant(zos, CheminDocumentsProfil.getDossierDocumentsGeneres(),
                    NOM_DOSSIER_DOCUMENTS_DANS_ARCHIVE);
            ajouterDossierAuZipSiExistant(zos, CheminDocumentsProfil.getDossierJustificatifs(),
                    NOM_DOSSIER_JUSTIFICATIFS_DANS_ARCHIVE);
        } catch (IOException | RuntimeException e) {
            // Archive incomplète : elle ne doit pas rester parmi les sauvegardes.
            try {
                // This catch runs after try-with-resources has closed the stream, so the file
                // handle is released before the deletion. A failed deletion is attached to the
                // original error instead of replacing it.
                Files.deleteIfExists(archive);
            } catch (IOException suppression) {
                e.addSuppressed(suppression);
            }
            throw e;
        }
    }

    private void ajouterFichierAuZip(ZipOutputStream zos, Path fichier, String nomDansArchive) throws IOException {
        zos.putNextEntry(new ZipEntry(nomDansArchive));
        Files.copy(fichier, zos);
        zos.closeEntry();
    }

    private void ajouterDossierAuZipSiExistant(ZipOutputStream zos, Path dossier, String prefixeDansArchive) throws IOException {
        // Only regular files are stored, so empty subfolders are not recreated on restore.
        if (!Files.isDirectory(dossier)) {
            return; // Dossier absent : rien à sauvegarder pour ce poste.
        }
        try (Stream<Path> flux = Files.walk(dossier)) {
            List<Path> fichiers = flux.filter(Files::isRegularFile).collect(Collectors.toList());
            for (Path fichier : fichiers) {
                // Entry names always use "/" as separator, whatever the platform separator, so an
                // archive made on Windows extracts into the same layout elsewhere.
                String nomRelatif = prefixeDansArchive + "/"
                        + dossier.relativize(fichier).toString().replace(File.separatorChar, '/');
                zos.putNextEntry(new ZipEntry(nomRelatif));
                Files.copy(fichier, zos);
                zos.closeEntry();
            }
        }
    }

    // ---------------------------------------------------------------------
    // Restauration
    // ---------------------------------------------------------------------

    /**
     * Restaure la base de données depuis une archive de sauvegarde.
     * <p>
     * <b>Réservé au poste serveur</b> (voir {@link #estPosteServeur()}).
     * </p>
     *
     * @param archive l'archive {@code .zip} produite par {@link #sauvegarder()}
     * @throws IOException si la restauration échoue (archive illisible, outil interrompu…)
     */
    public void restaurer(Path archive) throws IOException {
        // The server check comes first, so a client workstation is refused before the archive, the
        // tool or the credentials are touched.
        if (!estPosteServeur()) {
            throw new ServiceException(Messages.texte("service.sauvegarde.restaurationHorsPosteServeur"));
        }
        if (!Files.isRegularFile(archive)) {
            throw new ServiceException(Messages.texte("service.sauvegarde.archiveIntrouvable", archive));
        }

        DisponibiliteMysqldump disponibiliteMysql = verifierDisponibilite("mysql");
        if (!disponibiliteMysql.isDisponible()) {
            throw new ServiceException(disponibiliteMysql.getMessageAide());
        }

        logger.warn("Début de la restauration de la base depuis l'archive {}", archive);

        Properties config = chargerConfiguration();
        String hote = ConfigManager.getHote(config);
        String port = ConfigManager.getPort(config);
        String nomBase = ConfigManager.getNomBase(config);
        String utilisateur = ConfigManager.getUtilisateur(config);
        String motDePasse = ConfigManager.getMotDePasse(config);

        Path dossierTemp = Files.createTempDirectory("gestionEcole_restauration_");
        try {
            // Extraction happens inside a new temporary folder. The dump is therefore never read
            // directly from the archive, and all extracted files are removed in the finally block.
            extraireArchive(archive, dossierTemp);
            Path dump = dossierTemp.resolve(NOM_DUMP_DANS_ARCHIVE);
            if (!Files.isRegularFile(dump)) {
                // L'archive ne contient pas de dump : rien à restaurer.
                throw new ServiceException(Messages.texte("service.sauvegarde.archiveSansDump", NOM_DUMP_DANS_ARCHIVE));
            }

            // 1. Application du dump dans la base active.
            appliquerDump(disponibiliteMysql.getCheminResolu(), dump, hote, port, nomBase, utilisateur, motDePasse);

            // 2. Remise à niveau du schéma : les migrations en attente sont rejouées, la base
            //    reflétant l'état au moment de la sauvegarde.
            rejouerMigrationsApresRestauration();

            // 3. Restauration des documents et justificatifs (s'ils sont présents dans l'archive).
            restaurerDossierSiPresent(dossierTemp.resolve(NOM_DOSSIER_DOCUMENTS_DANS_ARCHIVE),
                    CheminDocumentsProfil.getDossierDocumentsGeneres());
            // Documents are copied only after the database and schema steps have succeeded. A
            // failed database restore therefore leaves the profile folders untouched.
            restaurerDossierSiPresent(dossierTemp.resolve(NOM_DOSSIER_JUSTIFICATIFS_DANS_ARCHIVE),
                    CheminDocumentsProfil.getDossierJustificatifs());

            logger.warn("Restauration terminée avec succès depuis l'archive {}", archive);
            AuditService.journaliser("RESTAURATION", null, null,
                    "Restauration de la base depuis l'archive " + archive.getFileName() + ".");
        } finally {
            supprimerRecursivement(dossierTemp);
        }
    }

    /**
     * Rejoue les migrations de schéma en attente après l'application du dump, afin de remettre le schéma à niveau si l'archive provenait d'une version antérieure.
     * <p>
     * Sans cette étape, une archive plus ancienne laisserait la base <em>avec le dump</em> mais <em>sans les tables des évolutions ultérieures</em>.
     * Un échec est remonté sous forme de {@link ServiceException}.
     * </p>
     */
    private void rejouerMigrationsApresRestauration() {
        logger.warn("Application des migrations de schéma en attente après restauration...");
        try {
            // Migrations run only after the dump has been applied, because they start from the
            // schema the dump restored. If they fail, the database still holds the dump contents.
            MigrationRunner.executer();
            logger.warn("Schéma remis à niveau après restauration.");
        } catch (RuntimeException e) {
            logger.error("Échec de la remise à niveau du schéma après restauration.", e);
            throw new ServiceException(Messages.texte("service.sauvegarde.schemaNonRemisANiveau", e.getMessage()), e);
        }
    }

    private void appliquerDump(Path cheminMysql, Path dump, String hote, String port, String nomBase,
                               String utilisateur, String motDePasse) throws IOException {
        Path fichierOptions = ecrireFichierOptionsTemporaire(utilisateur, motDePasse);
        try {
            List<String> commande = List.of(
                    cheminMysql.toString(),
                    "--defaults-extra-file=" + fichierOptions,
                    "--host=" + hote,
                    "--port=" + port,
                    nomBase);
            // mysql reads the statements from its standard input, which is fed directly from the
            // dump file.
            ProcessBuilder builder = new ProcessBuilder(commande)
                    .redirectInput(dump.toFile());
            executerEtVerifier(builder, "mysql");
        } finally {
            // As with the dump, the options file is deleted whatever the outcome of mysql.
            Files.deleteIfExists(fichierOptions);
        }
    }

    /**
     * Exécute le processus puis vérifie son code de retour (0 = succès). Lève une
     * {@link ServiceException} porteuse de la sortie d'erreur en cas d'échec, et une
     * {@link IOException} si l'attente est interrompue.
     */
    private void executerEtVerifier(ProcessBuilder builder, String nomOutil) throws IOException {
        Process processus = executeurProcessus.demarrer(builder);
        // Standard error is read to its end before waiting. A tool that writes a lot of errors
        // would otherwise fill the pipe and block, and waitFor would never return.
        String erreurs = new String(processus.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        int code;
        try {
            code = processus.waitFor();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting to IOException, so callers can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException(Messages.texte("service.sauvegarde.outilInterrompu", nomOutil), e);
        }
        // Only exit code 0 counts as success. The error text is trimmed, or replaced by a generic
        // message when blank.
        if (code != 0) {
            logger.error("Échec de '{}' (code {}) : {}", nomOutil, code, erreurs);
            throw new ServiceException(Messages.texte("service.sauvegarde.echecOutil", nomOutil, code,
                    erreurs.isBlank() ? Messages.texte("service.sauvegarde.echecOutilSansDetail") : erreurs.trim()));
        }
    }

    private void extraireArchive(Path archive, Path dossierDestination) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entree;
            while ((entree = zis.getNextEntry()) != null) {
                // The name is normalized before the containment check. An entry such as "../x"
                // resolves to a sibling of the temporary folder and is rejected. A plain
                // "dump.sql" stays inside it.
                Path cible = dossierDestination.resolve(entree.getName()).normalize();
                // Protection « zip slip » : aucune entrée ne doit s'échapper du dossier cible.
                if (!cible.startsWith(dossierDestination)) {
                    throw new IOException(Messages.texte("service.sauvegarde.entreeArchiveInvalide", entree.getName()));
                }
                if (entree.isDirectory()) {
                    Files.createDirectories(cible);
                } else {
                    Files.createDirectories(cible.getParent());
                    // Any earlier copy of the same path is replaced, so if an archive repeats an
                    // entry name the last one wins.
                    Files.copy(zis, cible, StandardCopyOption.REPLACE_EXISTING);
                }
                zis.closeEntry();
            }
        }
    }

    private void restaurerDossierSiPresent(Path dossierSource, Path dossierCible) throws IOException {
        if (!Files.isDirectory(dossierSource)) {
            return;
        }
        // The target folder is created only when the archive actually contains the matching
        // folder.
        Files.createDirectories(dossierCible);
        try (Stream<Path> flux = Files.walk(dossierSource)) {
            List<Path> fichiers = flux.filter(Files::isRegularFile).collect(Collectors.toList());
            for (Path fichier : fichiers) {
                // Files from the archive overwrite their existing counterparts. Files present on
                // the workstation but absent from the archive are kept.
                Path destination = dossierCible.resolve(dossierSource.relativize(fichier));
                Files.createDirectories(destination.getParent());
                Files.copy(fichier, destination, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private void supprimerRecursivement(Path dossier) {
        if (!Files.exists(dossier)) {
            return;
        }
        try (Stream<Path> flux = Files.walk(dossier)) {
            // In reverse order, a path sorts before the folder that contains it. Files and
            // subfolders are therefore deleted before their parent, which could not be removed
            // while non-empty. Failures are only logged, so cleanup in a finally block never hides
            // the original exception.
            flux.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    logger.warn("Impossible de supprimer le fichier temporaire {}", p, e);
                }
            });
        } catch (IOException e) {
            logger.warn("Impossible de nettoyer le dossier temporaire {}", dossier, e);
        }
    }

    // ---------------------------------------------------------------------
    // Historique des sauvegardes (local au poste)
    // ---------------------------------------------------------------------

    /**
     * Retourne la liste des sauvegardes locales présentes dans le dossier de sauvegardes
     * du poste, les plus récentes en premier.
     */
    public List<InfoSauvegarde> listerSauvegardes() {
        return listerSauvegardes(CheminDocumentsProfil.getDossierSauvegardes());
    }

    /**
     * Retourne la liste des sauvegardes locales présentes dans le dossier fourni, les
     * plus récentes en premier. Retourne une liste vide si le dossier n'existe pas encore.
     *
     * @param dossier le dossier dans lequel lister les sauvegardes
     * @return les sauvegardes du dossier, triées de la plus récente à la plus ancienne
     */
    public List<InfoSauvegarde> listerSauvegardes(Path dossier) {
        if (!Files.isDirectory(dossier)) {
            // A folder that does not exist yet yields an empty, unmodifiable list rather than an
            // error.
            return List.of();
        }
        try (Stream<Path> flux = Files.list(dossier)) {
            // Sorting by file name, reversed, puts the newest first because the timestamp fields
            // are zero-padded from year down to second. Archives whose date comes from the
            // modification time are still placed by their name.
            return flux
                    .filter(this::estFichierArchive)
                    .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed())
                    .map(this::construireInfoSauvegarde)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new ServiceException(Messages.texte("service.sauvegarde.listeImpossible"), e);
        }
    }

    private boolean estFichierArchive(Path chemin) {
        String nom = chemin.getFileName().toString();
        return Files.isRegularFile(chemin)
                && nom.startsWith(PREFIXE_ARCHIVE)
                && nom.endsWith(SUFFIXE_ARCHIVE);
    }

    private InfoSauvegarde construireInfoSauvegarde(Path chemin) {
        try {
            long taille = Files.size(chemin);
            Optional<LocalDateTime> dateDepuisNom = extraireHorodatage(chemin.getFileName().toString());
            // The modification time is used only when the name does not parse as a timestamp.
            LocalDateTime date = dateDepuisNom.isPresent()
                    ? dateDepuisNom.get()
                    : LocalDateTime.ofInstant(Files.getLastModifiedTime(chemin).toInstant(), ZoneId.systemDefault());
            return new InfoSauvegarde(chemin, taille, date);
        } catch (IOException e) {
            // IOException is wrapped in the unchecked ServiceException because this method is
            // called from a stream lambda.
            throw new ServiceException(Messages.texte("service.sauvegarde.lectureImpossible", chemin.getFileName()), e);
        }
    }

    /** Extrait la date/heure de création depuis le nom {@code GestionEcole_sauvegarde_YYYY-MM-DD_HHmmss.zip}. */
    private Optional<LocalDateTime> extraireHorodatage(String nomFichier) {
        // This substring cannot go out of bounds here because estFichierArchive has already
        // guaranteed the prefix and suffix. The prefix ends with "_" and the suffix starts with
        // ".", so they cannot overlap. A bare "GestionEcole_sauvegarde_.zip" leaves an empty
        // string, which fails to parse and yields empty.
        String partieHorodatage = nomFichier.substring(PREFIXE_ARCHIVE.length(),
                nomFichier.length() - SUFFIXE_ARCHIVE.length());
        try {
            return Optional.of(LocalDateTime.parse(partieHorodatage, FORMAT_HORODATAGE));
        } catch (DateTimeParseException e) {
            return Optional.empty();
        }
    }

    // ---------------------------------------------------------------------
    // Sauvegarde automatique à la fermeture
    // ---------------------------------------------------------------------

    /**
     * Applique la rotation : ne conserve que les {@code nombreAConserver} archives de
     * sauvegarde les plus récentes du dossier.
     * <p>
     * Le tri repose sur le nom des fichiers, dont l'horodatage
     * {@code yyyy-MM-dd_HHmmss} trie naturellement par date. Seules les archives
     * (préfixe {@code GestionEcole_sauvegarde_}, suffixe {@code .zip}) sont candidates au retrait.
     * </p>
     *
     * @param dossier             le dossier à « dégraisser »
     * @param nombreAConserver    nombre d'archives à garder
     * @throws IOException              si un retrait ou la lecture du dossier échoue
     */
    void appliquerRetention(Path dossier, int nombreAConserver) throws IOException {
        // A missing folder means there is nothing to trim. It is not an error.
        if (!Files.isDirectory(dossier)) {
            return;
        }
        List<Path> archives;
        try (Stream<Path> flux = Files.list(dossier)) {
            archives = flux
                    .filter(this::estFichierArchive)
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .collect(Collectors.toList());
        }
        // Example: with 9 archives and a quota of 7, the value is 2, and the two smallest names
        // are deleted, which are the two oldest. With 7 or fewer archives the loop does not run. A
        // quota of 0 deletes every archive.
        int nombreASupprimer = archives.size() - nombreAConserver;
        for (int i = 0; i < nombreASupprimer; i++) {
            Path ancienneArchive = archives.get(i);
            Files.deleteIfExists(ancienneArchive);
            logger.info("Sauvegarde automatique : ancienne archive supprimée par rétention ({} conservées) : {}",
                    nombreAConserver, ancienneArchive);
        }
    }

    /**
     * Déclenche la sauvegarde, à condition que ce poste soit serveur, dans
     * le dossier de sauvegardes du poste, puis applique la rétention — le quota étant
     * de {@link #NOMBRE_SAUVEGARDES_AUTOMATIQUES_A_CONSERVER} archives.
     * <b>Aucune exception ne remonte</b> : tout échec est journalisé.
     */
    public void executerSauvegardeAutomatiqueSiPosteServeur() {
        // Seul le poste assurant le rôle de serveur déclenche la sauvegarde automatique
        // à la fermeture. Un poste client s'abstient sans bruit.
        if (!estPosteServeur()) {
            return;
        }
        try {
            Path dossier = CheminDocumentsProfil.getDossierSauvegardes();
            // Retention runs only if the backup succeeded. A failed backup throws before old
            // archives are trimmed, so the previous archives remain.
            sauvegarder(dossier);
            appliquerRetention(dossier, NOMBRE_SAUVEGARDES_AUTOMATIQUES_A_CONSERVER);
        } catch (Exception e) {
            logger.error("Échec de la sauvegarde automatique de fermeture.", e);
        }
    }

    private Properties chargerConfiguration() {
        try {
            // Callable.call declares Exception, so any failure, checked or not, reaches callers as
            // a ServiceException.
            return chargeurConfiguration.call();
        } catch (Exception e) {
            throw new ServiceException(Messages.texte("service.sauvegarde.configurationIllisible"), e);
        }
    }
}
