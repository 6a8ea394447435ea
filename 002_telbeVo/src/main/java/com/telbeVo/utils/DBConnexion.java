package com.telbeVo.utils;

import com.telbeVo.contexte.Contexte;
import com.telbeVo.contexte.Ecole;
import com.telbeVo.exceptions.AuthentificationRefuseeException;
import com.telbeVo.exceptions.ConnexionIndisponibleException;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source de connexions : chaque appel emprunte une connexion au pool HikariCP
 * de l'école de la session courante.
 */
public class DBConnexion {
    private static final Logger logger = LoggerFactory.getLogger(DBConnexion.class);

    /**
     * Obtient une connexion au pool ; la fermer la restitue au pool.
     *
     * <p>Une panne d'exploitation est traduite ici en
     * {@link ConnexionIndisponibleException} ou {@link AuthentificationRefuseeException} selon
     * qu'elle vient du réseau ou des identifiants. L'erreur de programmation (session
     * absente ou fermée) demeure en revanche une {@link IllegalStateException}.
     *
     * @return connexion au pool
     * @throws ConnexionIndisponibleException si le serveur de base de données
     *         ne répond pas
     * @throws AuthentificationRefuseeException si le serveur répond mais refuse les identifiants
     */
    public static Connection getConnection() {
        try {
            return Contexte.ecole().source().getConnection();
        } catch (IllegalStateException e) {
            // This catch must stay before the RuntimeException one, or a missing session would be
            // reported as a server failure.
            throw e; // session absente ou fermée : erreur de programmation
        } catch (SQLException e) {
            throw aLever(e);
        } catch (RuntimeException e) {
            // HikariCP peut encapsuler l'échec de création du pool dans une
            // exception non vérifiée qui conserve la SQLException d'origine.
            throw aLever(e);
        }
    }

    /**
     * Traduit un échec de connexion en l'exception utile à l'utilisateur : un
     * refus d'identifiants et un serveur injoignable n'appellent pas la même
     * réponse.
     */
    private static ConnexionIndisponibleException aLever(Throwable cause) {
        // AuthentificationRefuseeException is returned through this type, so it must remain a
        // subclass of ConnexionIndisponibleException.
        return estUnRefusDIdentifiants(cause) ? authentificationRefusee(cause) : connexionIndisponible(cause);
    }

    /**
     * Distingue le serveur qui refuse de celui qui ne répond pas : un SQLState de
     * classe {@code 28} signale un refus d'authentification. La chaîne des causes
     * est parcourue sur 20 niveaux au plus.
     */
    static boolean estUnRefusDIdentifiants(Throwable cause) {
        int profondeur = 0;
        // The 20-level limit ends the walk even if a cause chain loops back on itself.
        for (Throwable courante = cause; courante != null && profondeur < 20; courante = courante.getCause(), profondeur++) {
            if (courante instanceof SQLException) {
                String etat = ((SQLException) courante).getSQLState();
                // Example: SQLState "28000" counts as a credentials refusal. A null state never
                // does.
                if (etat != null && etat.startsWith("28")) return true;
            }
        }
        return false;
    }

    /** Le serveur répond ; les identifiants enregistrés ne sont plus les bons. */
    private static AuthentificationRefuseeException authentificationRefusee(Throwable cause) {
        String url = urlCourante();
        logger.warn("Identifiants refusés par le serveur de base de données ({}).", url, cause);
        return new AuthentificationRefuseeException(
            "Le serveur de base de données (" + url + ") a répondu, et il a refusé"
            + " les identifiants enregistrés sur ce poste.\n\n"
            + "Ce n'est donc ni une panne de réseau, ni un serveur arrêté : le mot de passe"
            + " de la base a changé depuis la dernière configuration de ce poste.",
            cause);
    }

    /** URL de la source déjà créée, sinon celle de la configuration, pour les messages. */
    private static String urlCourante() {
        // sourceSiCreee ne crée pas la source.
        DataSource source = null;
        try {
            // sourceSiCreee throws IllegalStateException when there is no session.
            source = Contexte.ecole().sourceSiCreee();
        } catch (IllegalStateException ignore) {
            // Aucune session : repli sur la configuration.
        }
        // A null or non-Hikari source falls back to reading the configuration file, which may
        // migrate the password.
        return source instanceof HikariDataSource hikari
            ? hikari.getJdbcUrl() : ConfigManager.construireUrlSiConfigureeSinonInconnue();
    }

    /** Le serveur ne répond pas : panne d'infrastructure ou délai de connexion dépassé. */
    private static ConnexionIndisponibleException connexionIndisponible(Throwable cause) {
        String url = urlCourante();
        logger.warn("Serveur de base de données injoignable ({}).", url, cause);
        return new ConnexionIndisponibleException(
            "Le serveur de base de données (" + url + ") n'est pas joignable. Vérifiez qu'il est"
            + " démarré et accessible sur le réseau, puis réessayez.", cause);
    }

    // ── École du poste ───────────────────────────────────────────────────────

    /** École de ce poste, créée au premier appel de {@link #ecoleDuPoste()}. */
    private static volatile Ecole ecoleDuPoste;

    /**
     * Crée le pool HikariCP de la base du poste à partir de {@code config.properties}.
     *
     * @throws IllegalStateException si la base du poste est interdite dans ce processus
     *         ou si la configuration est introuvable
     */
    private static HikariDataSource creerDataSource() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        if (Boolean.getBoolean(ConfigManager.PROPRIETE_BASE_DU_POSTE_INTERDITE)) {
            throw new IllegalStateException("La base du poste est interdite dans ce processus (" + ConfigManager.PROPRIETE_BASE_DU_POSTE_INTERDITE + ") : un test a voulu l'ouvrir.");
        }
        Properties config;
        try {
            config = ConfigManager.charger();
        } catch (IOException e) {
            throw new IllegalStateException(
                    "Configuration de la base de données introuvable ("
                    + ConfigManager.getCheminFichierConfig()
                    + "). Relancez l'application pour lancer l'assistant de configuration.", e
            );
        }

        HikariConfig hikariConfig = new HikariConfig();
        // The URL already includes the test base override from getNomBase.
        hikariConfig.setJdbcUrl(ConfigManager.construireUrl(config));
        hikariConfig.setUsername(ConfigManager.getUtilisateur(config));
        // A password that cannot be decrypted raises an IllegalStateException here.
        hikariConfig.setPassword(ConfigManager.getMotDePasse(config));
        hikariConfig.setMaximumPoolSize(10); // Limite : nombre de connexions physiques simultanées max
        hikariConfig.setMinimumIdle(2); // Garder au moins 2 connexions inactives
        hikariConfig.setConnectionTimeout(20000L); // Délai attente : 20 sec -> arrêter attente et considérer la base morte
        hikariConfig.setPoolName("GestionEcolePool");
        // La création du pool échoue aussitôt si la première connexion ne peut être obtenue.
        hikariConfig.setInitializationFailTimeout(1L);

        return new HikariDataSource(hikariConfig);
    }

    /**
     * L'école de ce poste : créée au premier appel, puis toujours la même.
     */
    public static Ecole ecoleDuPoste() {
        // Double-checked locking relies on the field being volatile.
        Ecole resultat = ecoleDuPoste;
        if (resultat == null) {
            synchronized (DBConnexion.class) {
                resultat = ecoleDuPoste;
                if (resultat == null) {
                    // creerDataSource is passed as a method reference and is not called here.
                    resultat = ecoleDuPoste = new Ecole("poste", DBConnexion::creerDataSource);
                }
            }
        }
        return resultat;
    }

    /**
     * À l'arrêt de l'application, ferme le pool HikariCP de la base du poste.
     */
    public static void fermer() {
        Ecole école = ecoleDuPoste;
        // If the school was never created, there is nothing to close. The field is not cleared, so
        // later calls return the same instance.
        if (école != null) école.fermerSource();
    }

}
