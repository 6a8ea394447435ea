package com.telbeVo.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lit, écrit et chiffre le fichier {@code config.properties} dans le dossier de
 * l'utilisateur.
 *
 * <p>{@code config.properties} et {@code config.key} sont <b>propres à chaque
 * poste</b>.
 */
public final class ConfigManager {

    /**
     * Nom du dossier créé avec une majuscule, selon la convention des dossiers
     * dédiés sous Windows.
     */
    private static final String NOM_DOSSIER_WINDOWS = "GestionEcole";

    /**
     * Dossier caché du répertoire personnel, repli hors Windows. Sous Unix, le
     * point masque par défaut le dossier dans les gestionnaires de fichiers et
     * dans les complétions du shell.
     */
    private static final String NOM_DOSSIER_AUTRE = ".gestionEcole";

    /**
     * Nom du fichier de configuration stocké dans le dossier de l'utilisateur.
     */
    private static final String NOM_FICHIER = "config.properties";

    /**
     * Nom de la clé locale AES-GCM, créée au premier chiffrement du mot de passe.
     */
    private static final String NOM_FICHIER_CLE = "config.key";
    private static final Logger logger = LoggerFactory.getLogger(ConfigManager.class);

    // ── Noms des clés dans le fichier properties ────────────────────────────

    private static final String CLE_HOTE           = "db.host";
    private static final String CLE_PORT           = "db.port";
    private static final String CLE_NOM_BASE       = "db.name";
    private static final String CLE_UTILISATEUR    = "db.user";
    private static final String CLE_MOT_DE_PASSE   = "db.password";

    /** Chemin du dossier des outils de sauvegarde MariaDB. */
    private static final String CLE_CHEMIN_MYSQLDUMP = "mysqldump.chemin";

    // ── Réglage imposé aux tests ─────────────────────────────────────────────

    /** Propriété système imposant le nom de la base, prioritaire sur la configuration. */
    public static final String PROPRIETE_BASE_DE_TEST = "gestionEcole.db.baseDeTest";

    /** Propriété système interdisant l'ouverture de la base du poste dans ce processus. */
    public static final String PROPRIETE_BASE_DU_POSTE_INTERDITE = "gestionEcole.db.baseDuPosteInterdite";

    /** Préfixe versionné indiquant qu'une valeur stockée est chiffrée. */
    private static final String PREFIXE_CHIFFRE = "ENC:v1:";

    /** Algorithme de la clé locale. */
    private static final String ALGORITHME_CLE = "AES";

    /**
     * AES-GCM fournit la même primitive de chiffrement authentifié sous Windows,
     * macOS et Linux.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * 32 bytes is a 256-bit AES key. The key file is read back as-is, and a length AES rejects
     * fails later at cipher.init.
     */
    private static final int TAILLE_CLE_OCTETS = 32;
    /**
     * 12 bytes is the standard GCM nonce size. dechiffrer splits the stored value at exactly this
     * offset, so both methods must use the same constant.
     */
    private static final int TAILLE_IV_OCTETS = 12;
    /**
     * The 128-bit tag is appended to the ciphertext by doFinal. Example: a 10-byte password gives
     * 26 bytes, 38 with the IV, 52 Base64 characters and 59 with the prefix.
     */
    private static final int TAILLE_TAG_BITS = 128;

    /** Active le chiffrement TLS de MariaDB Connector/J, sans vérification du certificat du serveur. */
    public static final String OPTION_CHIFFREMENT = "sslMode=trust";

    private ConfigManager() {}

    // ── Chemin du fichier ────────────────────────────────────────────────────

    /**
     * Retourne le chemin absolu du fichier de configuration. Le fichier n'est
     * créé qu'à la première sauvegarde.
     *
     * @return chemin absolu du fichier de configuration
     */
    public static Path getCheminFichierConfig() {
        // Nothing is cached: APPDATA and user.home are read again on every call.
        return getDossierConfig().resolve(NOM_FICHIER);
    }

    /** Chemin local de la clé de chiffrement du mot de passe. */
    private static Path getCheminFichierCle() { return getDossierConfig().resolve(NOM_FICHIER_CLE); }

    /**
     * Dossier propre à l'application, évitant de mélanger la configuration avec les
     * autres données du profil de l'utilisateur.
     *
     * <p>Sous Windows, {@code %APPDATA%\GestionEcole}. Sous les autres systèmes,
     * un dossier caché du répertoire personnel joue le même rôle.
     */
    private static Path getDossierConfig() {
        // The presence of APPDATA, not the OS name, picks the location. Any system that defines a
        // non-blank APPDATA uses it.
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isBlank()) {
            return Path.of(appData, NOM_DOSSIER_WINDOWS);
        }
        return Path.of(System.getProperty("user.home"), NOM_DOSSIER_AUTRE);
    }

    // ── Lecture ──────────────────────────────────────────────────────────────

    /**
     * Indique si un fichier de configuration est déjà stocké dans le dossier de
     * l'utilisateur.
     *
     * @return {@code true} si le fichier de configuration existe
     */
    public static boolean configExiste() {
        return Files.exists(getCheminFichierConfig());
    }

    /**
     * Charge les propriétés du fichier de configuration.
     *
     * <p>Effectue une migration transparente : si le mot de passe est encore stocké
     * en clair, il est chiffré en place avant d'être retourné.
     *
     * @return les propriétés chargées
     * @throws IOException si la lecture du fichier échoue
     */
    public static Properties charger() throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(getCheminFichierConfig())) {
            props.load(in);
        }
        // Loading can rewrite the file, and can create the key file, when the password is still in
        // clear text.
        migrerVersMotDePasseChiffreSiNecessaire(props);
        return props;
    }

    private static void migrerVersMotDePasseChiffreSiNecessaire(Properties props) throws IOException {
        String valeurBrute = props.getProperty(CLE_MOT_DE_PASSE, "");
        // An empty password is never encrypted, so it never creates the key file. A value already
        // carrying the prefix is taken as encrypted and left untouched.
        if (valeurBrute.isEmpty() || estChiffre(valeurBrute)) return;
        props.setProperty(CLE_MOT_DE_PASSE, chiffrer(valeurBrute));
        // The whole file is rewritten from the loaded properties. Properties.store writes its own
        // header and timestamp, and earlier comments in the file are lost.
        ecrireProprietes(props);
    }

    // ── Écriture ─────────────────────────────────────────────────────────────

    /**
     * Sauvegarde les propriétés de connexion dans le fichier de configuration.
     * Crée le dossier s'il n'existe pas encore.
     *
     * @param hote        adresse du serveur MariaDB
     * @param port        port du serveur
     * @param nomBase     nom de la base
     * @param utilisateur identifiant MariaDB
     * @param motDePasse  mot de passe MariaDB (peut être vide)
     * @throws IOException si l'écriture échoue
     */
    public static void sauvegarder(String hote, String port, String nomBase,
                                   String utilisateur, String motDePasse) throws IOException {
        // A null tools path keeps the one already stored.
        sauvegarder(hote, port, nomBase, utilisateur, motDePasse, null);
    }

    /**
     * Sauvegarde les propriétés de connexion et, si {@code cheminOutils} est
     * renseigné, le chemin des outils de sauvegarde (sinon celui enregistré — voir
     * {@link #dossierAConserver}).
     *
     * @throws IOException si l'écriture échoue
     */
    public static void sauvegarder(String hote, String port, String nomBase,
                                   String utilisateur, String motDePasse,
                                   String cheminOutils) throws IOException {
        Properties props = new Properties();
        props.setProperty(CLE_HOTE,        hote);
        props.setProperty(CLE_PORT,        port);
        props.setProperty(CLE_NOM_BASE,    nomBase);
        props.setProperty(CLE_UTILISATEUR, utilisateur);
        // Un mot de passe vide reste vide : la clé locale n'est créée qu'au premier chiffrement.
        String valeurAEcrire = (motDePasse == null || motDePasse.isEmpty()) ? "" : chiffrer(motDePasse);
        props.setProperty(CLE_MOT_DE_PASSE, valeurAEcrire);
        // This must read the existing file before ecrireProprietes overwrites it. Otherwise the
        // stored tools path would be lost.
        String dossier = dossierAConserver(cheminOutils, cheminMysqldumpDejaEnregistre());
        if (dossier != null && !dossier.isBlank()) {
            props.setProperty(CLE_CHEMIN_MYSQLDUMP, dossier);
        }
        // Any key not set above disappears from the file, because it is replaced whole.
        ecrireProprietes(props);
    }

    /**
     * Dossier des outils de sauvegarde à enregistrer, ou {@code null} si aucun ne l'est.
     *
     * <p>On ne garde l'ancien que si la nouvelle demande n'en porte pas.
     */
    static String dossierAConserver(String demande, String dejaEnregistre) {
        // A blank request counts as none. Example: "  /opt/x " is stored as "/opt/x", and "   "
        // falls back to the stored value.
        if (demande != null && !demande.isBlank()) return demande.trim();
        return dejaEnregistre;
    }

    private static String cheminMysqldumpDejaEnregistre() {
        Path fichier = getCheminFichierConfig();
        // A missing file means nothing to keep, and no warning is logged.
        if (!Files.isRegularFile(fichier)) return null;
        Properties existantes = new Properties();
        try (InputStream in = Files.newInputStream(fichier)) {
            existantes.load(in);
        } catch (IOException | IllegalArgumentException e) {
            logger.warn("Configuration existante illisible : le dossier des outils de sauvegarde ne peut pas être conservé.", e);
            return null;
        }
        return existantes.getProperty(CLE_CHEMIN_MYSQLDUMP);
    }

    private static void ecrireProprietes(Properties props) throws IOException {
        Path dossier = getDossierConfig();
        // The folder must exist before the stream opens. newOutputStream truncates an existing
        // file.
        Files.createDirectories(dossier);
        try (OutputStream out = Files.newOutputStream(getCheminFichierConfig())) {
            props.store(out, "Configuration de connexion a la base de donnees GestionEcole");
        }
    }

    // ── Construction de l'URL JDBC ───────────────────────────────────────────

    /**
     * Construit l'URL JDBC MariaDB à partir des propriétés fournies. Le chiffrement
     * TLS est toujours imposé.
     *
     * @param props propriétés de configuration
     * @return URL JDBC (ex: {@code jdbc:mariadb://localhost:3306/gestion_ecole?sslMode=trust})
     */
    public static String construireUrl(Properties props) {
        return avecChiffrement(construireUrlServeur(props) + getNomBase(props));
    }

    /**
     * URL du serveur : mêmes paramètres, sans la base.
     */
    public static String construireUrlServeur(Properties props) {
        // Missing host or port fall back to localhost and 3306. The trailing slash is kept so a
        // base name can be appended directly.
        return "jdbc:mariadb://"
                + props.getProperty(CLE_HOTE,  "localhost") + ":"
                + props.getProperty(CLE_PORT,  "3306")      + "/";
    }

    /** Impose le chiffrement : une URL déjà chiffrée reste telle quelle. */
    public static String avecChiffrement(String url) {
        // A plain substring check makes the call idempotent: applying it twice adds the option
        // once.
        if (url.contains(OPTION_CHIFFREMENT)) return url;
        // Example: "…/b" becomes "…/b?sslMode=trust", and "…/b?x=1" becomes
        // "…/b?x=1&sslMode=trust".
        return url + (url.contains("?") ? "&" : "?") + OPTION_CHIFFREMENT;
    }

    /**
     * URL tolérante aux fichiers illisibles, pour les messages d'erreur.
     *
     * @return l'URL, ou {@code "?"} si la configuration est illisible
     */
    public static String construireUrlSiConfigureeSinonInconnue() {
        try {
            // Only IOException maps to "?". An IllegalArgumentException from a malformed file
            // still propagates, and loading may migrate the password on the way.
            return construireUrl(charger());
        } catch (IOException e) {
            return "?";
        }
    }

    // ── Accesseurs individuels ───────────────────────────────────────────────

    /** Nom d'utilisateur MariaDB issu des propriétés, défaut {@code "root"}. */
    public static String getUtilisateur(Properties props) {
        return props.getProperty(CLE_UTILISATEUR, "root");
    }

    /** Hôte du serveur MariaDB issu des propriétés, défaut {@code "localhost"}. */
    public static String getHote(Properties props) {
        return props.getProperty(CLE_HOTE, "localhost");
    }

    /** Port MariaDB issu des propriétés, défaut {@code "3306"}. */
    public static String getPort(Properties props) {
        return props.getProperty(CLE_PORT, "3306");
    }

    /**
     * Nom de la base de données : celui imposé par {@link #PROPRIETE_BASE_DE_TEST}
     * s'il est renseigné, sinon celui des propriétés, défaut {@code "gestion_ecole"}.
     */
    public static String getNomBase(Properties props) {
        String baseImposee = System.getProperty(PROPRIETE_BASE_DE_TEST);
        // A blank override is ignored, and a non-blank one is stripped before use.
        if (baseImposee != null && !baseImposee.isBlank()) return baseImposee.strip();
        return props.getProperty(CLE_NOM_BASE, "gestion_ecole");
    }

    /**
     * Chemin des outils de sauvegarde enregistré, ou {@code null} s'il n'y en a pas
     * encore.
     */
    public static String getCheminMysqldumpConfigure(Properties props) {
        return props.getProperty(CLE_CHEMIN_MYSQLDUMP);
    }

    /** Mot de passe MariaDB clair, exclusivement pour le pilote JDBC. */
    public static String getMotDePasse(Properties props) {
        String valeur = props.getProperty(CLE_MOT_DE_PASSE, "");
        if (valeur.isEmpty()) return "";
        // Properties passed in without going through charger may still hold a clear-text password,
        // which is returned unchanged.
        if (!estChiffre(valeur)) return valeur;
        try {
            return dechiffrer(valeur);
        } catch (IOException e) {
            // Decryption errors become unchecked here, so callers such as pool creation see an
            // IllegalStateException.
            throw new IllegalStateException(
                "Impossible de déchiffrer " + CLE_MOT_DE_PASSE + " : clé locale ("
                + getCheminFichierCle() + ") absente ou config.properties corrompu.", e);
        }
    }

    // ── Test de connexion ────────────────────────────────────────────────────

    /** Délai maximal (ms) accordé à la connexion et à chaque lecture du test. */
    private static final int DELAI_TEST_CONNEXION_MS = 5000;

    /**
     * Vérifie que les paramètres permettent de joindre le serveur. Lance
     * {@link SQLException} si la connexion échoue (le message contient la cause).
     *
     * <p>Le délai est borné pour ne pas attendre l'expiration TCP du système.
     */
    public static void testerConnexion(String hote, String port, String nomBase,
                                       String utilisateur, String motDePasse) throws SQLException {
        // The URL comes from the arguments only. The saved configuration and the test base
        // property play no part in it.
        String url = urlDeTest(hote, port, nomBase);
        // Connexion directe, hors pool, fermée aussitôt ouverte.
        Connection ignore = DriverManager.getConnection(
            url, utilisateur, (motDePasse != null ? motDePasse : ""));
        if (ignore != null) ignore.close();
    }

    /** URL du test : les délais seuls s'ajoutent au chiffrement imposé. */
    static String urlDeTest(String hote, String port, String nomBase) {
        return avecChiffrement("jdbc:mariadb://" + hote + ":" + port + "/" + nomBase
            + "?connectTimeout=" + DELAI_TEST_CONNEXION_MS
            + "&socketTimeout=" + DELAI_TEST_CONNEXION_MS);
    }

    // ── Chiffrement local du secret ─────────────────────────────────────────

    private static boolean estChiffre(String valeur) {
        return valeur.startsWith(PREFIXE_CHIFFRE);
    }

    private static String chiffrer(String texteClair) throws IOException {
        try {
            SecretKey cle = obtenirOuCreerCle();
            byte[] iv = new byte[TAILLE_IV_OCTETS];
            // A fresh random IV on every call, so the same password never yields the same stored
            // value twice.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, cle, new GCMParameterSpec(TAILLE_TAG_BITS, iv));
            byte[] chiffre = cipher.doFinal(texteClair.getBytes(StandardCharsets.UTF_8));
            // Stored layout is IV followed by ciphertext and tag. dechiffrer depends on this
            // order.
            byte[] ivEtChiffre = new byte[iv.length + chiffre.length];
            System.arraycopy(iv, 0, ivEtChiffre, 0, iv.length);
            System.arraycopy(chiffre, 0, ivEtChiffre, iv.length, chiffre.length);
            return PREFIXE_CHIFFRE + Base64.getEncoder().encodeToString(ivEtChiffre);
        } catch (GeneralSecurityException e) {
            throw new IOException("Échec du chiffrement de " + CLE_MOT_DE_PASSE, e);
        }
    }

    private static String dechiffrer(String valeurChiffree) throws IOException {
        try {
            // If the key file is missing, this creates a new key, and the tag check below then
            // fails for values encrypted under the old one.
            SecretKey cle = obtenirOuCreerCle();
            // A malformed Base64 value throws IllegalArgumentException, which is not turned into
            // an IOException.
            byte[] ivEtChiffre = Base64.getDecoder()
                .decode(valeurChiffree.substring(PREFIXE_CHIFFRE.length()));
            // At least one byte must follow the IV. A value too short to hold the tag is rejected
            // by GCM itself.
            if (ivEtChiffre.length <= TAILLE_IV_OCTETS) {
                throw new IOException("Valeur chiffrée invalide pour " + CLE_MOT_DE_PASSE);
            }
            byte[] iv = Arrays.copyOfRange(ivEtChiffre, 0, TAILLE_IV_OCTETS);
            byte[] chiffre = Arrays.copyOfRange(ivEtChiffre, TAILLE_IV_OCTETS, ivEtChiffre.length);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, cle, new GCMParameterSpec(TAILLE_TAG_BITS, iv));
            // The tag is verified here: a wrong key or an altered value throws
            // AEADBadTagException, reported as an IOException.
            byte[] clair = cipher.doFinal(chiffre);
            return new String(clair, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IOException("Échec du déchiffrement de " + CLE_MOT_DE_PASSE, e);
        }
    }

    private static SecretKey obtenirOuCreerCle() throws IOException {
        Path cheminCle = getCheminFichierCle();
        if (Files.exists(cheminCle)) {
            byte[] octetsCle = Files.readAllBytes(cheminCle);
            return new SecretKeySpec(octetsCle, ALGORITHME_CLE);
        }
        byte[] nouvelleCle = new byte[TAILLE_CLE_OCTETS];
        new SecureRandom().nextBytes(nouvelleCle);
        Files.createDirectories(getDossierConfig());
        // The key is written before the permissions are restricted. It is returned even if
        // restricting fails.
        Files.write(cheminCle, nouvelleCle);
        restreindreAccesAuProprietaireSeul(cheminCle);
        return new SecretKeySpec(nouvelleCle, ALGORITHME_CLE);
    }

    private static void restreindreAccesAuProprietaireSeul(Path cheminCle) {
        try {
            // Only the default file system is checked, which is where the configuration folder
            // resolves.
            if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(cheminCle,
                    PosixFilePermissions.fromString("rw-------"));
            } else {
                File fichier = cheminCle.toFile();
                // Access is first removed for everyone, then granted back to the owner only. The
                // boolean results are not checked.
                fichier.setReadable(false, false);
                fichier.setReadable(true, true);
                fichier.setWritable(false, false);
                fichier.setWritable(true, true);
            }
        } catch (IOException | UnsupportedOperationException ignorer) {
            // Restriction facultative : son échec ne bloque pas l'enregistrement.
        }
    }
}
