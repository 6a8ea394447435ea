package com.telbeVo.stubs.plateforme;

import com.telbeVo.services.passage.BilanDeLaBase;
import com.telbeVo.stubs.plateforme.ServeurPlateforme.Refus;
import com.telbeVo.utils.ConfigManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Pour le <b>remplaçant</b> de l'édition en ligne : une base MariaDB jetable où recharger le
 * {@code dump.sql} d'une copie, le temps d'en lire les chiffres avec le
 * {@link BilanDeLaBase#lire} du logiciel. La base est détruite aussitôt après.
 *
 * <p>Le dump est rechargé par le client {@code mysql} du PATH, comme le fait la
 * restauration du logiciel ; la lecture passe par JDBC, chiffrement {@code sslMode=trust}.</p>
 */
final class BaseDeTravail {

    /** Ce que la copie dit d'elle-même. */
    record Lecture(BilanDeLaBase bilan, String nomEcole) {
    }

    private static final DateTimeFormatter HORODATAGE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final String hote;
    private final String port;
    private final String utilisateur;
    private final String motDePasse;

    BaseDeTravail(String hote, String port, String utilisateur, String motDePasse) {
        this.hote = hote;
        this.port = port;
        this.utilisateur = utilisateur;
        this.motDePasse = motDePasse == null ? "" : motDePasse;
    }

    /** Recharge le dump dans une base jetable, en lit le bilan et le nom de l'école, la détruit. */
    Lecture lire(Path dump) throws IOException, SQLException {
        if (utilisateur == null || utilisateur.isBlank()) {
            throw new Refus(503, "La plateforme de remplacement n'a pas de base de travail "
                    + "(--db-utilisateur, --db-mot-de-passe) : aucune copie ne peut être lue.");
        }
        String nom = "ge_plateforme_copie_" + LocalDateTime.now().format(HORODATAGE)
                + "_" + ThreadLocalRandom.current().nextInt(1000, 10000);
        executer("CREATE DATABASE `" + nom + "` CHARACTER SET utf8mb4");
        try {
            recharger(dump, nom);
            try (Connection base = connecter(nom)) {
                return new Lecture(BilanDeLaBase.lire(base), nomEcole(base));
            }
        } finally {
            executer("DROP DATABASE IF EXISTS `" + nom + "`");
        }
    }

    private void recharger(Path dump, String nom) throws IOException {
        Path options = Files.createTempFile("plateforme_mysql_", ".cnf");
        try {
            Files.setPosixFilePermissions(options, PosixFilePermissions.fromString("rw-------"));
            Files.writeString(options, "[client]\nuser=\"" + citer(utilisateur)
                    + "\"\npassword=\"" + citer(motDePasse) + "\"\n");
            Process mysql = new ProcessBuilder("mysql", "--defaults-extra-file=" + options,
                    "--host=" + hote, "--port=" + port, nom)
                    .redirectInput(dump.toFile())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            String erreurs = new String(mysql.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            if (mysql.waitFor() != 0) {
                throw new Refus(422, "Le dump.sql de la copie ne se recharge pas : " + erreurs.strip());
            }
        } catch (InterruptedException interrompu) {
            Thread.currentThread().interrupt();
            throw new IOException("Rechargement du dump interrompu.", interrompu);
        } finally {
            Files.deleteIfExists(options);
        }
    }

    /** Le nom porté par les paramètres de l'établissement, ou vide s'il n'y en a pas. */
    private static String nomEcole(Connection base) {
        try (PreparedStatement requete = base.prepareStatement(
                "SELECT nom FROM parametres_etablissement WHERE id = 1");
             ResultSet resultat = requete.executeQuery()) {
            return resultat.next() && resultat.getString(1) != null ? resultat.getString(1).strip() : "";
        } catch (SQLException sansTable) {
            return "";
        }
    }

    private void executer(String sql) throws SQLException {
        try (Connection serveur = connecter(""); Statement instruction = serveur.createStatement()) {
            instruction.executeUpdate(sql);
        }
    }

    private Connection connecter(String nom) throws SQLException {
        return DriverManager.getConnection(
                ConfigManager.avecChiffrement("jdbc:mariadb://" + hote + ":" + port + "/" + nom),
                utilisateur, motDePasse);
    }

    private static String citer(String valeur) {
        return valeur.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
