package com.telbeVo.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exécuteur de migrations de schéma maison.
 * - Détecte les scripts {@code db/migration/V<n>__<description>.sql} sur le classpath.
 * - Suit les versions déjà appliquées dans {@code schema_version} (MySQL).
 * - Applique chaque script en attente dans l'ordre, avec enregistrement de la version.
 * - Calcule un SHA-256 du contenu pour détecter toute modification a posteriori.
 */
public final class MigrationRunner {

    private static final Logger logger = LoggerFactory.getLogger(MigrationRunner.class);

    private static final String DOSSIER_CLASSPATH = "db/migration";
    private static final Pattern PATTERN_NOM_SCRIPT = Pattern.compile("^V(\\d+)__(.+)\\.sql$");

    /** Marque d’ordre d’octets UTF-8. */
    private static final String BOM_UTF8 = Character.toString(0xFEFF);

    /**
     * Sommes de contrôle d'anciennes révisions déclarées équivalentes à la révision
     * actuelle, par numéro de version de migration.
     *
     * <p>Une somme enregistrée en base qui figure ici est mise à niveau vers la somme
     * actuelle par {@link #verifierAucunScriptHistoriqueModifie}, sans modifier le schéma.
     */
    private static final Map<Integer, Set<String>> SOMMES_EQUIVALENTES_DECLAREES = Map.of(
            1, Set.of(
                    "357a44f3b545f67825e5e4dca491c7f0476bca93aa916b475ae0257bbdcad54a",
                    "8a228759b1489d578d2f76e61fd62ecd8098479ae437108f79227298cfac8f8e",
                    "6f27e433dba9fcaf6650b647961ee7c617682becf8d4a4f750cbfaa011d29b64",
                    "679fb88d834a07448a50d385444cefbb37421435b2c9afe5871ba79e95d451a1",
                    "09f7e1652ddb7d774d9dce25a611f655d0a59f9564208e1d353acab3e87942d7",
                    "fe0117a6b399ae389572cd70eb3a5c7dd2853b1258b9d247dd5ce5cfa19b32f1"));

    /** Préfixe du nom du verrou : voir {@link #nomDuVerrou(Connection)}. */
    private static final String PREFIXE_VERROU = "gestionecole_migrations";

    /**
     * Délai d'attente, en secondes, pour obtenir le verrou de migration.
     */
    private static final int DELAI_VERROU_SECONDES = 60;

    /**
     * Représentation en mémoire d'un script de migration trouvé sur le classpath.
     *
     * @param version     numéro de version extrait du nom du fichier
     * @param description description lisible extraite du nom du fichier
     * @param contenu     contenu SQL brut du script
     * @param sommeControle empreinte SHA-256 (hexadécimal) du contenu
     */
    record ScriptMigration(int version, String description, String contenu, String sommeControle) {
    }

    private MigrationRunner() {
    }

    /**
     * État des migrations à l'instant où on le demande.
     *
     * @param versionsEnAttente les versions livrées avec ce poste mais absentes de la
     *                          base, dans l'ordre où elles seront appliquées
     * @param baseDejaInitialisee {@code true} si la base porte déjà des versions :
     *                          appliquer des migrations ne sera donc pas sans effet
     *                          définitif sur des données existantes
     */
    public record EtatMigrations(List<Integer> versionsEnAttente, boolean baseDejaInitialisee) {

        public boolean aDesMigrationsEnAttente() {
            return !versionsEnAttente.isEmpty();
        }

        /**
         * Le cas où appliquer les migrations touche réellement des données :
         * une base existante est mise à niveau, par opposition à une base fraîche
         * ou à un poste déjà à jour.
         */
        public boolean estUneMiseAJourDeBaseExistante() {
            return aDesMigrationsEnAttente() && baseDejaInitialisee;
        }
    }

    /**
     * Lit l'état des migrations sans rien appliquer, pour permettre à l'interface de
     * demander confirmation avant de modifier une base de données existante.
     *
     * <p>Crée la table {@code schema_version} si elle manque : c'est une opération de
     * structure, jamais une modification des données de l'école.
     */
    public static EtatMigrations inspecter() {
        try (Connection connexion = DBConnexion.getConnection()) {
            // Inspection takes no migration lock, so another poste may change the registry between
            // this reading and the actual migration.
            creerTableVersionSiAbsente(connexion);

            Map<Integer, String> deja = lireSommesControleAppliquees(connexion);

            // decouvrirScripts returns a TreeMap, so pending versions are listed in the ascending
            // order in which they will be applied.
            List<Integer> enAttente = decouvrirScripts().keySet().stream()
                    .filter(version -> !deja.containsKey(version))
                    .toList();

            // Any row in schema_version, including one for a version no longer shipped, counts as
            // an initialised base.
            return new EtatMigrations(enAttente, !deja.isEmpty());

        } catch (SQLException e) {
            throw new MigrationException(
                    "Échec technique lors de l'inspection des migrations à appliquer.", e);
        }
    }

    /**
     * Point d'entrée : ouvre une connexion via {@link DBConnexion}, puis délègue.
     *
     * @throws MigrationException si n'importe quelle migration échoue
     */
    public static void executer() {
        // Closing the connection also ends the MySQL session, which frees the named lock if
        // RELEASE_LOCK failed.
        try (Connection connexion = DBConnexion.getConnection()) {
            executer(connexion);
        } catch (SQLException e) {
            throw new MigrationException(
                    "Échec technique lors de la préparation des migrations.", e);
        }
    }

    /**
     * Point d'entrée testable : applique les migrations en attente du dossier
     * {@value #DOSSIER_CLASSPATH} sur la connexion fournie.
     *
     * @param connexion connexion JDBC ouverte (non fermée par cette méthode)
     */
    public static void executer(Connection connexion) {
        executer(connexion, DOSSIER_CLASSPATH);
    }

    /**
     * Applique les migrations découvertes dans le dossier de classpath donné.
     *
     * @param dossierClasspath dossier contenant les scripts SQL à découvrir
     */
    public static void executer(Connection connexion, String dossierClasspath) {
        try {
            creerTableVersionSiAbsente(connexion);
            Map<Integer, ScriptMigration> scriptsDisponibles = decouvrirScripts(dossierClasspath);
            appliquerMigrations(connexion, scriptsDisponibles);
        } catch (SQLException e) {
            throw new MigrationException(
                    "Échec technique lors de l'application des migrations.", e);
        }
    }

    /**
     * Applique en sécurité les migrations fournies, dans l'ordre des versions.
     *
     * <p>Pour chaque script dont la version n'est pas encore enregistrée dans
     * {@code schema_version} : ouvre une transaction, exécute le SQL (instruction par
     * instruction), enregistre la ligne de version, puis commit. En cas d'erreur, la
     * transaction est rollback et une {@link MigrationException} est levée qui interrompt
     * le démarrage de l'application : on ne joue jamais sur un schéma demi-migré.
     *
     * @param connexion connexion JDBC sur laquelle les migrations sont appliquées
     * @param scriptsDisponibles scripts à comparer au registre {@code schema_version}
     */
    static void appliquerMigrations(Connection connexion,
                                    Map<Integer, ScriptMigration> scriptsDisponibles) throws SQLException {
        // Le verrou couvre la lecture du registre, les contrôles et l'application :
        // deux postes ne peuvent pas migrer la même base en même temps.
        acquerirVerrou(connexion);
        try {
            // Copying into a TreeMap makes the application order ascending by version, whatever
            // map the caller passes. V2 always runs before V10.
            Map<Integer, ScriptMigration> scripts = new TreeMap<>(scriptsDisponibles);
            Map<Integer, String> sommesDejaAppliquees = lireSommesControleAppliquees(connexion);

            // The schema-ahead check runs before the checksum check. A poste that is behind is
            // therefore refused before it writes any checksum update to schema_version.
            verifierQueCePosteConnaitLeSchema(scripts, sommesDejaAppliquees);
            verifierAucunScriptHistoriqueModifie(connexion, scripts, sommesDejaAppliquees);

            for (ScriptMigration script : scripts.values()) {
                if (!sommesDejaAppliquees.containsKey(script.version())) {
                    appliquerScript(connexion, script);
                }
            }
        } finally {
            libererVerrou(connexion);
        }
    }

    /**
     * Obtient le verrou nommé MySQL des migrations, ou lève une
     * {@link MigrationException} si un autre poste le tient encore au terme du délai.
     *
     * <p>Le verrou nommé dure le temps de la session MySQL : il suit donc la
     * connexion, pas la seule transaction de migration.
     */
    private static void acquerirVerrou(Connection connexion) throws SQLException {
        String nom = nomDuVerrou(connexion);
        try (PreparedStatement requete = connexion.prepareStatement("SELECT GET_LOCK(?, ?)")) {
            requete.setString(1, nom);
            requete.setInt(2, DELAI_VERROU_SECONDES);
            try (ResultSet resultat = requete.executeQuery()) {
                // GET_LOCK returns 1 when the lock is obtained, 0 on timeout and NULL on error.
                // getInt reads NULL as 0, so both failure cases fall through to the exception, as
                // does an empty result.
                if (resultat.next() && resultat.getInt(1) == 1) {
                    return;
                }
            }
        }
        // This exception is thrown after the statement and result set are closed, and no lock is
        // held on this path. The finally of appliquerMigrations is not reached, because
        // acquerirVerrou is called before its try.
        throw new MigrationException("""
                La mise à jour des dossiers de l'école est déjà en cours sur un autre poste.

                Patientez une minute, puis relancez l'application.

                Les dossiers de l'école ne sont pas en cause et n'ont rien perdu.""");
    }

    private static void libererVerrou(Connection connexion) {
        try (PreparedStatement requete = connexion.prepareStatement("SELECT RELEASE_LOCK(?)")) {
            // A MySQL named lock belongs to the session that took it. It must be released on the
            // same connection and under the same name, recomputed here from the catalog.
            requete.setString(1, nomDuVerrou(connexion));
            requete.executeQuery().close();
        } catch (SQLException e) {
            // Non bloquant : la fermeture de la connexion libère le verrou par défaut.
            logger.warn("Le verrou de migration n'a pas pu être rendu explicitement ; "
                    + "il le sera à la fermeture de la connexion.", e);
        }
    }

    /**
     * Le verrou nomme la base, et non le seul préfixe, pour ne jamais bloquer deux
     * bases distinctes sur une même instance serveur.
     */
    private static String nomDuVerrou(Connection connexion) {
        String catalogue = null;
        try {
            catalogue = connexion.getCatalog();
        } catch (SQLException e) {
            logger.debug("Catalogue de la connexion indisponible pour nommer le verrou de migration.", e);
        }
        // With catalog "ecole" the name is PREFIXE_VERROU + "_ecole". A null or blank catalog, or
        // a failure to read it, falls back to the bare prefix, which every such connection then
        // shares.
        return catalogue != null && !catalogue.isBlank()
                ? PREFIXE_VERROU + "_" + catalogue
                : PREFIXE_VERROU;
    }

    /**
     * Empêche un ancien poste de démarrer sur une base issue d'une version plus récente.
     *
     * <p>Ce poste ignore les tables et colonnes ajoutées par ces migrations : les
     * appliquer, ou même simplement lire les dossiers, reviendrait à modifier un
     * schéma qu'il ne comprend pas. Exécuté dans le verrou, ce contrôle porte sur un
     * état certain de la base et non sur une lecture dépassée par un autre poste.
     */
    private static void verifierQueCePosteConnaitLeSchema(Map<Integer, ScriptMigration> scriptsDisponibles,
                                                          Map<Integer, String> sommesDejaAppliquees) {
        // An empty registry means a fresh base, so nothing recorded can be ahead of this poste.
        if (sommesDejaAppliquees.isEmpty()) {
            return;
        }
        // With no embedded scripts the maximum is 0, so any recorded version counts as ahead.
        int versionMaxEmbarquee = scriptsDisponibles.keySet().stream()
                .mapToInt(Integer::intValue)
                .max()
                .orElse(0);

        // Example: with embedded scripts up to V5 and recorded versions 1 to 7, enAvance is [6,
        // 7].
        List<Integer> enAvance = sommesDejaAppliquees.keySet().stream()
                .filter(version -> version > versionMaxEmbarquee)
                .sorted()
                .toList();
        if (enAvance.isEmpty()) {
            return;
        }

        logger.error("Ce poste embarque les migrations jusqu'à V{} ; la base en porte {} de plus : {}. "
                        + "Démarrage refusé pour ne pas travailler sur un schéma inconnu.",
                versionMaxEmbarquee, enAvance.size(), enAvance);
        throw new PosteEnRetardException("""
                Ce poste doit être mis à jour.

                Les dossiers de l'école ont été mis à jour depuis un autre poste, et cette \
                version-ci ne sait pas encore les lire. Continuer risquerait de les abîmer.

                Installez sur ce poste la même version de GestionEcole que celle du poste \
                principal, puis relancez l'application.

                Les dossiers de l'école ne sont pas en cause et n'ont rien perdu.""", enAvance);
    }

    /**
     * Vérifie qu'aucun script déjà enregistré dans {@code schema_version} n'a été
     * modifié depuis son application (somme de contrôle SHA-256 différente).
     *
     * <p>Un script déjà appliqué ne doit JAMAIS être modifié : la moindre modification
     * a posteriori est détectée ici et interrompt le démarrage. Les cas légitimes
     * n'appellent pas d'interruption :
     *
     * <ol>
     *   <li>Un script dont la version n'est pas encore en base n'a pas encore été
     *       appliqué : il n'a rien à vérifier.</li>
     *   <li>Un script absent du classpath mais déjà appliqué : son intégrité ne peut
     *       pas être vérifiée, on le signale simplement et on ne bloque pas le
     *       démarrage.</li>
     *   <li>Une somme historisée correspondant au même SQL sous un autre encodage de
     *       fin de ligne ou avec un BOM UTF-8 est mise à niveau automatiquement : le
     *       schéma et les données ne changent pas.</li>
     *   <li>Une somme déclarée équivalente dans {@link #SOMMES_EQUIVALENTES_DECLAREES}
     *       est mise à niveau de la même façon.</li>
     *   <li>Toute autre divergence interrompt le démarrage avec
     *       {@link SommeControleDivergenteException}.</li>
     * </ol>
     */
    private static void verifierAucunScriptHistoriqueModifie(Connection connexion,
                                                             Map<Integer, ScriptMigration> scriptsDisponibles,
                                                             Map<Integer, String> sommesDejaAppliquees) throws SQLException {
        // Versions are visited in ascending order. Checksum upgrades for earlier versions belong
        // to no transaction opened here, so they stay written if a later version throws.
        for (Map.Entry<Integer, String> entree : sommesDejaAppliquees.entrySet()) {
            int version = entree.getKey();
            String sommeEnBase = entree.getValue();

            ScriptMigration script = scriptsDisponibles.get(version);
            if (script == null) {
                // Script introuvable sur le classpath mais déjà appliqué.
                logger.warn("Le script de migration V{} a déjà été appliqué mais n'est plus présent "
                        + "sur le classpath : son intégrité ne peut plus être vérifiée.", version);
                continue;
            }

            // The exact match is tested first, so the historic hashes are only computed when the
            // sums differ.
            if (script.sommeControle().equals(sommeEnBase)) {
                continue; // Intégrité préservée : rien à faire.
            }

            // Encoding variants of the current file are tried before the declared list. A sum
            // accepted by either path is rewritten to the current reference sum, so later starts
            // match exactly.
            if (sommesControleHistoriques(script.contenu()).contains(sommeEnBase)) {
                logger.warn("Somme de contrôle de la migration V{} enregistrée sous un ancien format "
                                + "(encodage différent, SQL identique) : mise à niveau {} -> {}.",
                        version, sommeEnBase, script.sommeControle());
                mettreAJourSommeControle(connexion, version, script.sommeControle());
                continue;
            }

            // Versions without declared sums get an empty set and fall through to the exception.
            if (SOMMES_EQUIVALENTES_DECLAREES.getOrDefault(version, Set.of()).contains(sommeEnBase)) {
                logger.warn("Somme de contrôle de la migration V{} correspondant à une révision "
                                + "antérieure déclarée équivalente : mise à niveau {} -> {}. "
                                + "Le schéma n'est pas modifié.",
                        version, sommeEnBase, script.sommeControle());
                mettreAJourSommeControle(connexion, version, script.sommeControle());
                continue;
            }

            // Tout autre écart signifie que le SQL du fichier diffère de celui qui a été appliqué.
            throw new SommeControleDivergenteException("Le script de migration V" + version + "__"
                    + script.description() + " a été modifié depuis son application initiale "
                    + "(somme de contrôle différente). Un script déjà appliqué ne doit jamais "
                    + "être modifié : créez un nouveau script de migration à la place. "
                    + "L'application refuse de démarrer.\n"
                    + "Somme enregistrée en base : " + sommeEnBase + "\n"
                    + "Somme recalculée maintenant : " + script.sommeControle()
                    + " (fichier lu : " + DOSSIER_CLASSPATH + "/V" + version + "__"
                    + script.description() + ".sql)\n"
                    + "Les écarts dus uniquement à l'encodage (fins de ligne CRLF/LF, BOM UTF-8) "
                    + "sont corrigés automatiquement et ne peuvent donc pas être la cause de ce "
                    + "message : le contenu SQL lui-même diffère réellement. Cela pointe vers un "
                    + "artefact de build obsolète (essayez un build propre), une base de données "
                    + "différente de celle attendue, ou une restauration de sauvegarde antérieure "
                    + "à ce script.\n"
                    + "NE RECRÉEZ PAS LA BASE pour sortir de cet écran : vos données n'y sont "
                    + "pour rien. L'application vous propose de sauvegarder puis de réaligner les "
                    + "sommes enregistrées, une opération qui ne touche ni au schéma ni aux "
                    + "données.");
        }
    }

    /**
     * Point d'entrée de la réparation des sommes de contrôle : ouvre sa propre
     * connexion via {@link DBConnexion}, puis délègue.
     *
     * @throws MigrationException si la réparation échoue
     */
    public static void reparerSommesControleApresSauvegarde() {
        try (Connection connexion = DBConnexion.getConnection()) {
            reparerSommesControleApresSauvegarde(connexion);
        } catch (SQLException e) {
            throw new MigrationException(
                    "Échec technique lors de la réparation des sommes de contrôle.", e);
        }
    }

    /**
     * Met à niveau les empreintes enregistrées pour les scripts déjà appliqués.
     * Elle ne crée, ne supprime et ne modifie aucune table ou colonne métier.
     */
    static void reparerSommesControleApresSauvegarde(Connection connexion) {
        logger.warn("Réparation des sommes de contrôle demandée depuis l'application, après sauvegarde.");
        appliquerReparation(connexion);
    }

    /**
     * Unlike the startup verification, this realigns every differing sum to the current one with
     * no equivalence check and without taking the migration lock. Versions missing from the
     * classpath keep their sum.
     */
    private static void appliquerReparation(Connection connexion) {
        try {
            creerTableVersionSiAbsente(connexion);

            // This always reads the default folder, whatever folder was used when migrating.
            Map<Integer, ScriptMigration> scripts = decouvrirScripts();
            int reparees = 0;

            for (Map.Entry<Integer, String> entree : lireSommesControleAppliquees(connexion).entrySet()) {
                int version = entree.getKey();
                ScriptMigration script = scripts.get(version);

                if (script == null) {
                    logger.warn("Réparation : la migration V{} est enregistrée en base mais absente "
                            + "du classpath, sa somme est laissée inchangée.", version);
                    continue;
                }
                if (script.sommeControle().equals(entree.getValue())) {
                    continue;
                }

                logger.warn("Réparation de la somme de contrôle de V{}__{} : {} -> {}. "
                                + "Le schéma en base n'est PAS modifié.",
                        version, script.description(), entree.getValue(), script.sommeControle());
                mettreAJourSommeControle(connexion, version, script.sommeControle());
                reparees++;
            }

            logger.warn("Réparation terminée : {} somme(s) de contrôle réalignée(s).", reparees);

        } catch (SQLException e) {
            throw new MigrationException("Échec de la réparation des sommes de contrôle.", e);
        }
    }

    /** Remplace la somme de contrôle enregistrée pour une migration déjà appliquée. */
    private static void mettreAJourSommeControle(Connection connexion, int version,
                                                 String nouvelleSomme) throws SQLException {
        String sql = "UPDATE schema_version SET somme_controle = ? WHERE version = ?";
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setString(1, nouvelleSomme);
            preparedStatement.setInt(2, version);
            preparedStatement.executeUpdate();
        }
    }

    /**
     * Applique un script dans une transaction puis enregistre son numéro de version.
     */
    private static void appliquerScript(Connection connexion, ScriptMigration script) {
        logger.info("Application de la migration V{} ({})...", script.version(), script.description());

        // État autocommit mémorisé pour être restauré à la fin, quel que soit le résultat.
        final boolean autoCommitInitial;
        // The state is read before the try so that the finally always has a value to restore. If
        // this read fails, nothing has been changed yet.
        try {
            autoCommitInitial = connexion.getAutoCommit();
        } catch (SQLException e) {
            throw new MigrationException(
                    "Impossible de lire l'état autocommit avant d'appliquer la migration V"
                            + script.version() + ".", e);
        }

        try {
            connexion.setAutoCommit(false);

            try (Statement statement = connexion.createStatement()) {
                for (String instruction : decouperInstructions(script.contenu())) {
                    statement.execute(instruction);
                }
            }

            // The version row is inserted in the same transaction as the script's statements. A
            // failure in either rolls back both, and the version stays pending for the next start.
            enregistrerVersionAppliquee(connexion, script);
            connexion.commit();

            logger.info("Migration V{} appliquée avec succès.", script.version());

        } catch (SQLException e) {
            // A rollback failure is only logged, so the exception thrown is always the one from
            // the migration itself.
            try {
                connexion.rollback();
            } catch (SQLException erreurRollback) {
                logger.error("Échec du rollback après l'échec de la migration V{}.",
                        script.version(), erreurRollback);
            }
            throw new MigrationException("Échec de l'application du script de migration V"
                    + script.version() + "__" + script.description() + " : " + e.getMessage()
                    + ". L'application refuse de démarrer sur un schéma potentiellement "
                    + "à moitié migré.", e);
        } finally {
            try {
                // The state is restored on success and on failure alike, so the caller gets the
                // connection back in the autocommit state it passed in.
                connexion.setAutoCommit(autoCommitInitial);
            } catch (SQLException e) {
                logger.warn("Impossible de restaurer l'état autocommit après la migration V{}.",
                        script.version(), e);
            }
        }
    }

    /**
     * Enregistre une version appliquée dans la table de suivi.
     */
    private static void enregistrerVersionAppliquee(Connection connexion, ScriptMigration script)
            throws SQLException {
        String sql = "INSERT INTO schema_version (version, description, date_application, som"
                + "me_controle) VALUES (?, ?, ?, ?)";
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, script.version());
            preparedStatement.setString(2, script.description());
            // The timestamp uses the local clock and time zone of this poste.
            preparedStatement.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            preparedStatement.setString(4, script.sommeControle());
            preparedStatement.executeUpdate();
        }
    }

    /**
     * Crée la table de suivi des versions si elle n'existe pas encore.
     */
    private static void creerTableVersionSiAbsente(Connection connexion) throws SQLException {
        // somme_controle holds exactly the 64 hex characters of a SHA-256. version is the primary
        // key, so inserting the same version twice fails.
        String sql = "CREATE TABLE IF NOT EXISTS schema_version ("
                + "version INT NOT NULL PRIMARY KEY, "
                + "description VARCHAR(255) NOT NULL, "
                + "date_application DATETIME NOT NULL, "
                + "somme_controle VARCHAR(64) NOT NULL"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci";
        try (Statement statement = connexion.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * @return couples (version, sommeControle) déjà enregistrés dans {@code schema_version},
     *         triés par version croissante
     */
    private static Map<Integer, String> lireSommesControleAppliquees(Connection connexion)
            throws SQLException {
        // The TreeMap keeps versions ascending, which both verifications and EtatMigrations rely
        // on for their order.
        Map<Integer, String> resultat = new TreeMap<>();
        String sql = "SELECT version, somme_controle FROM schema_version";
        // Statement non préparé : instruction constante, sans paramètre d'entrée.
        try (Statement statement = connexion.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                resultat.put(resultSet.getInt("version"), resultSet.getString("somme_controle"));
            }
        }
        return resultat;
    }

    /**
     * Découvre les scripts {@code V<n>__<description>.sql} sur le classpath, lit leur contenu
     * et calcule leur somme de contrôle SHA-256.
     *
     * @return scripts triés par numéro de version croissant
     */
    static Map<Integer, ScriptMigration> decouvrirScripts() {
        return decouvrirScripts(DOSSIER_CLASSPATH);
    }

    static Map<Integer, ScriptMigration> decouvrirScripts(String dossier) {
        try {
            Map<Integer, ScriptMigration> resultat = new TreeMap<>();
            for (String nomFichier : listerFichiersDuDossierClasspath(dossier)) {
                Matcher matcher = PATTERN_NOM_SCRIPT.matcher(nomFichier);
                // Names not matching V<n>__<description>.sql, such as v1__a.sql or V1_a.sql, are
                // skipped without warning.
                if (!matcher.matches()) {
                    continue;
                }
                // Leading zeros collapse: V01__a.sql and V1__b.sql both give 1 and hit the
                // duplicate check below. Digits beyond int range make parseInt throw
                // NumberFormatException, which propagates out of this method.
                int version = Integer.parseInt(matcher.group(1));
                // The description is everything between the first "__" and ".sql":
                // V3__add__col.sql gives "add__col".
                String description = matcher.group(2);
                String contenu = lireContenu(dossier + "/" + nomFichier);
                String sommeControle = calculerSommeControle(contenu);
                // putIfAbsent returns the script already stored, so a second file with the same
                // version is refused instead of replacing the first.
                ScriptMigration existant = resultat.putIfAbsent(version,
                        new ScriptMigration(version, description, contenu, sommeControle));
                if (existant != null) {
                    throw new MigrationException("Deux scripts de migration partagent le même numéro de version : "
                            + version + " (" + existant.description() + " / " + description + ").");
                }
            }
            return resultat;
        } catch (IOException e) {
            throw new MigrationException("Impossible de lire les scripts de migration sur le classpath ("
                    + dossier + ").", e);
        }
    }

    /**
     * Liste les noms de fichiers directement présents dans le dossier donné
     * sur le classpath.
     *
     * <p>Gère deux types de ressources :
     * <ul>
     *   <li>{@code file://} (IDE et tests) : lecture directe du système de fichiers ;</li>
     *   <li>{@code jar://} (application packagée) : lecture des entrées du JAR.</li>
     * </ul>
     * Les répertoires sont ignorés.
     *
     * @return noms simples (sans le préfixe de dossier) des fichiers du dossier
     */
    private static List<String> listerFichiersDuDossierClasspath(String dossier) throws IOException {
        List<String> noms = new ArrayList<>();
        URL url = MigrationRunner.class.getClassLoader().getResource(dossier);
        // A missing migration folder is an error, not an empty list of scripts.
        if (url == null) {
            throw new MigrationException("Dossier de migrations introuvable sur le classpath : " + dossier);
        }

        switch (url.getProtocol()) {
            case "file" -> {
                try {
                    File repertoire = new File(url.toURI());
                    File[] fichiers = repertoire.listFiles();
                    // listFiles returns null when the path is not a readable directory, and the
                    // folder is then treated as empty.
                    if (fichiers != null) {
                        for (File fichier : fichiers) {
                            if (fichier.isFile()) {
                                noms.add(fichier.getName());
                            }
                        }
                    }
                } catch (URISyntaxException e) {
                    throw new IOException("URL de classpath invalide pour " + dossier, e);
                }
            }
            case "jar" -> {
                JarURLConnection connexionJar = (JarURLConnection) url.openConnection();
                try (JarFile jarFile = connexionJar.getJarFile()) {
                    String prefixe = dossier.endsWith("/") ? dossier : dossier + "/";
                    Enumeration<JarEntry> entrees = jarFile.entries();
                    while (entrees.hasMoreElements()) {
                        JarEntry entree = entrees.nextElement();
                        String nom = entree.getName();
                        // Ignore les répertoires et ne garde que les fichiers directs du dossier.
                        if (!entree.isDirectory() && nom.startsWith(prefixe)) {
                            String nomRelatif = nom.substring(prefixe.length());
                            // Only direct children are kept. "db/migration/old/V1__a.sql" is
                            // skipped, as is the folder entry itself.
                            if (!nomRelatif.isEmpty() && !nomRelatif.contains("/")) {
                                noms.add(nomRelatif);
                            }
                        }
                    }
                }
            }
            default -> throw new MigrationException(
                    "Protocole de classpath non supporté pour les migrations : " + url.getProtocol());
        }
        return noms;
    }

    /**
     * Lit le contenu d'une ressource classpath en UTF-8.
     */
    private static String lireContenu(String cheminClasspath) throws IOException {
        try (InputStream flux = MigrationRunner.class.getClassLoader().getResourceAsStream(cheminClasspath)) {
            if (flux == null) {
                throw new IOException("Ressource introuvable sur le classpath : " + cheminClasspath);
            }
            // The content is decoded as UTF-8. A leading BOM survives as the character U+FEFF,
            // which normaliserFinsDeLigne removes before hashing.
            return new String(flux.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Calcule l'empreinte SHA-256 (hexadécimal minuscule) du contenu de référence d'un script.
     */
    static String calculerSommeControle(String contenu) {
        // The reference sum is taken after stripping a leading BOM, turning CRLF and lone CR into
        // LF and dropping trailing whitespace. So "SELECT 1;\r\n", "SELECT 1;\n" and BOM + "SELECT
        // 1;" all give the same 64-character lowercase hex value.
        return hacher(normaliserFinsDeLigne(contenu).stripTrailing());
    }

    /**
     * Formes encodage reconnues pour une somme déjà historisée.
     *
     * <p>Cette liste est volontairement limitée : elle n'accepte pas un SQL différent,
     * elle reconnaît seulement le même texte lorsque les fins de ligne ou le BOM ont
     * changé selon l'éditeur utilisé pour enregistrer le fichier.
     *
     * @param contenu contenu SQL lu sur le classpath
     * @return hachages du même SQL sous les encodages historiques acceptés
     */
    private static Set<String> sommesControleHistoriques(String contenu) {
        // Unlike calculerSommeControle, these forms keep trailing whitespace, so they match sums
        // recorded from the raw file text. They cover the LF and CRLF variants, each with and
        // without BOM: four distinct hashes at most.
        String enLf = normaliserFinsDeLigne(contenu);
        String enCrlf = enLf.replace("\n", "\r\n");
        return new HashSet<>(List.of(
                hacher(enLf),
                hacher(enCrlf),
                hacher(BOM_UTF8 + enLf),
                hacher(BOM_UTF8 + enCrlf)));
    }

    /** Normalise seulement les occurrences CR, CRLF et BOM, sans toucher au texte SQL. */
    private static String normaliserFinsDeLigne(String contenu) {
        String sansBom = contenu.startsWith(BOM_UTF8) ? contenu.substring(BOM_UTF8.length()) : contenu;
        // CRLF must be replaced before the lone CR. In the other order "a\r\nb" would become
        // "a\n\nb" and the hash would change.
        return sansBom.replace("\r\n", "\n").replace('\r', '\n');
    }

    private static String hacher(String contenu) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(contenu.getBytes(StandardCharsets.UTF_8));
            // The result is lowercase hex, 64 characters long, matching the width of
            // somme_controle.
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 est garanti présent sur toute JVM standard.
            throw new MigrationException("SHA-256 indisponible sur cette JVM.", e);
        }
    }

    /**
     * Découpe un script SQL en instructions individuelles, chacune pouvant être exécutée
     * via {@link Statement#execute(String)}.
     *
     * <p>Gère :
     * <ul>
     *   <li>commentaires en fin de ligne ({@code -- ...}) et en bloc ({@code /* ... *&#47;}) ;</li>
     *   <li>points-virgules à l'intérieur d'une chaîne entre apostrophes ou guillemets ;</li>
     *   <li>fins de ligne ignorées hors d'une instruction grâce au trim et au garde
     *       sur l'instruction vide.</li>
     * </ul>
     *
     * @param script contenu SQL brut
     * @return instructions non vides, dans l'ordre du script
     */
    private static List<String> decouperInstructions(String script) {
        List<String> instructions = new ArrayList<>();
        StringBuilder courante = new StringBuilder();

        boolean dansChaineSimple = false;
        boolean dansChaineDouble = false;
        boolean dansCommentaireLigne = false;
        boolean dansCommentaireBloc = false;

        int longueur = script.length();
        for (int i = 0; i < longueur; i++) {
            char c = script.charAt(i);
            // '\0' stands for "no next character", so a '-' or '/' in the last position never
            // opens a comment.
            char suivant = (i + 1 < longueur) ? script.charAt(i + 1) : '\0';

            // Gestion des commentaires (reconnus seulement hors d'une chaîne).
            if (dansCommentaireLigne) {
                if (c == '\n') {
                    // The newline that ends a line comment is dropped along with the comment.
                    dansCommentaireLigne = false;
                }
                continue;
            }
            if (dansCommentaireBloc) {
                if (c == '*' && suivant == '/') {
                    dansCommentaireBloc = false;
                    i++; // consomme le '/' de fermeture
                }
                continue;
            }
            if (!dansChaineSimple && !dansChaineDouble) {
                if (c == '-' && suivant == '-') {
                    dansCommentaireLigne = true;
                    i++;
                    continue;
                }
                if (c == '/' && suivant == '*') {
                    dansCommentaireBloc = true;
                    i++;
                    continue;
                }
            }

            // Bascule d'état des chaînes (une chaîne protège les points-virgules).
            if (!dansChaineDouble && c == '\'') {
                // A doubled quote toggles twice and leaves the state unchanged. So 'it''s; fine'
                // stays a single string, and its semicolon does not split the statement.
                dansChaineSimple = !dansChaineSimple;
            } else if (!dansChaineSimple && c == '"') {
                dansChaineDouble = !dansChaineDouble;
            }

            if (c == ';' && !dansChaineSimple && !dansChaineDouble) {
                // Empty statements, such as ";;" or a comment followed by ";", are dropped.
                String instruction = courante.toString().trim();
                if (!instruction.isEmpty()) {
                    instructions.add(instruction);
                }
                courante.setLength(0);
                continue;
            }

            courante.append(c);
        }

        // Dernière instruction éventuellement sans point-virgule final.
        String reste = courante.toString().trim();
        // A last statement without a trailing semicolon is still executed.
        if (!reste.isEmpty()) {
            instructions.add(reste);
        }
        return instructions;
    }

}
