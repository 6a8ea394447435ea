/*
 * Creates a temporary database on the school's server, hands out connections to it, and drops it
 * when closed. creer loads the configuration, builds a timestamped name, checks it with
 * exigerLaForme, runs CREATE DATABASE and only then marks the instance as created. close drops the
 * database only if that mark is set, and checks the name again before the DROP. The name is built
 * into SQL by string concatenation, so exigerLaForme is the only gate on what reaches the server.
 */
package com.telbeVo.services.sauvegardeenligne;

import com.telbeVo.utils.ConfigManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base d'essai temporaire créée sur le serveur de l'école pour vérifier une sauvegarde,
 * détruite à la fermeture.
 */
final class BaseJetable implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(BaseJetable.class);

    static final String PREFIXE = "gestionecole_verif_";

    /**
     * Requires the prefix followed by exactly 14 digits, the length of a yyyyMMddHHmmss timestamp.
     */
    private static final String FORME_ATTENDUE = PREFIXE + "\\d{14}";
    private static final DateTimeFormatter HORODATAGE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final String nom;
    private final Properties configuration;
    /**
     * Set only after CREATE succeeds, so close never sends a DROP for a creation that failed.
     */
    private boolean creee;

    private BaseJetable(String nom, Properties configuration) {
        this.nom = nom;
        this.configuration = configuration;
    }

    /**
     * Crée la base sur le serveur de l'école.
     */
    static BaseJetable creer() throws IOException {
        Properties configuration;
        try {
            configuration = ConfigManager.charger();
        } catch (Exception e) {
            throw new IOException("Configuration de connexion illisible.", e);
        }
        // Precision is one second: two creations within the same second get the same name, and the
        // second CREATE would fail with an IOException.
        String nom = PREFIXE + LocalDateTime.now().format(HORODATAGE);
        // The name is checked before any SQL runs, because it is placed between backticks in the
        // statement text.
        BaseJetable base = new BaseJetable(exigerLaForme(nom, configuration), configuration);
        try (Connection connexion = base.connecterAuServeur();
                Statement statement = connexion.createStatement()) {
            statement.executeUpdate("CREATE DATABASE `" + base.nom + "`");
        } catch (SQLException e) {
            throw new IOException("Impossible de créer une base d'essai sur le serveur de "
                    + "l'école. Le compte « " + ConfigManager.getUtilisateur(configuration)
                    + " » doit avoir le droit CREATE pour que la vérification des "
                    + "sauvegardes soit possible.", e);
        }
        base.creee = true;
        logger.info("Base d'essai {} créée pour la vérification d'une sauvegarde.", base.nom);
        return base;
    }

    String nom() {
        return nom;
    }

    /**
     * Appends the name to the server URL to target the temporary database; connecterAuServeur
     * omits it, since CREATE and DROP run without a selected database.
     */
    Connection connecter() throws SQLException {
        return DriverManager.getConnection(
            ConfigManager.avecChiffrement(ConfigManager.construireUrlServeur(configuration) + nom),
            ConfigManager.getUtilisateur(configuration),
            ConfigManager.getMotDePasse(configuration));
    }

    private Connection connecterAuServeur() throws SQLException {
        return DriverManager.getConnection(
            ConfigManager.avecChiffrement(ConfigManager.construireUrlServeur(configuration)),
            ConfigManager.getUtilisateur(configuration),
            ConfigManager.getMotDePasse(configuration));
    }

    @Override
    public void close() {
        if (!creee) {
            return;
        }
        try {
            // Checked again just before the DROP, so the statement can only name a database that
            // follows the convention and differs from the school's database.
            String aDetruire = exigerLaForme(nom, configuration);
            try (Connection connexion = connecterAuServeur();
                    Statement statement = connexion.createStatement()) {
                statement.executeUpdate("DROP DATABASE `" + aDetruire + "`");
            }
            logger.info("Base d'essai {} détruite.", nom);
        } catch (Exception e) {
            // L'échec de la destruction est seulement journalisé
            logger.error("Base d'essai {} non détruite : supprimez-la à la main si elle "
                    + "traîne.", nom, e);
        }
    }

    /**
     * Un nom peut partir vers le serveur uniquement s'il ressemble à ceux créés ici.
     */
    static boolean estUnNomJetable(String nom) {
        // A null name is rejected, and matches requires the whole string to fit the pattern, not
        // just a part of it.
        return nom != null && nom.matches(FORME_ATTENDUE);
    }

    private static String exigerLaForme(String nom, Properties configuration) {
        if (!estUnNomJetable(nom)) {
            throw new IllegalStateException("Nom de base jetable hors convention : « " + nom
                    + " ». Aucune instruction ne sera exécutée avec ce nom.");
        }
        // The comparison ignores case, so a name differing from the configured school database
        // only by case is also refused.
        if (nom.equalsIgnoreCase(ConfigManager.getNomBase(configuration))) {
            throw new IllegalStateException("Le nom de base jetable coïncide avec la base de "
                    + "l'école : refus absolu.");
        }
        return nom;
    }
}
