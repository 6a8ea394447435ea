package com.telbeVo;

import com.telbeVo.controllers.UtilisateurController;
import com.telbeVo.models.Licence;
import com.telbeVo.models.ModuleFonctionnel;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.services.AuthService;
import com.telbeVo.services.licence.ContexteLicence;
import com.telbeVo.utils.ConfigManager;
import com.telbeVo.utils.DBConnexion;
import com.telbeVo.utils.MigrationRunner;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Aide des tests qui passent par la base : la base de test du serveur MariaDB local
 * (propriété {@code gestionEcole.db.baseDeTest}), mise au schéma puis vidée, et une
 * session ouverte derrière la licence comme l'aurait laissée une licence valide.
 */
public final class BaseDeTest {

    public static final String ADMIN = "admin";
    public static final String MOT_DE_PASSE = "secret123";

    private BaseDeTest() {
    }

    /** Configuration du poste vers la base de test, schéma à jour, tables vidées. */
    public static void preparer() throws Exception {
        // An existing configuration is kept unchanged, and the base it names is the one emptied
        // below.
        if (!ConfigManager.configExiste()) {
            ConfigManager.sauvegarder("127.0.0.1", "3306", "gestion_ecole_test", "gestion", "gestion");
        }
        // Migrations run before emptying, so every expected table exists when the list is read.
        MigrationRunner.executer();
        try (Connection connexion = DBConnexion.getConnection(); Statement instruction = connexion.createStatement()) {
            List<String> tables = new ArrayList<>();
            // Names are collected first and deleted afterwards. Running executeUpdate on the same
            // Statement closes any ResultSet still open on it.
            try (ResultSet resultat = instruction.executeQuery("SHOW TABLES")) {
                while (resultat.next()) {
                    tables.add(resultat.getString(1));
                }
            }
            for (String table : tables) {
                // The schema version table keeps its rows, so the recorded schema state still
                // matches the migrated tables.
                if (!table.equals("schema_version")) {
                    instruction.executeUpdate("DELETE FROM " + table);
                }
            }
        }
    }

    /** Base vidée, licence définie, premier administrateur créé puis connecté. */
    public static Utilisateur preparerAvecAdministrateur() throws Exception {
        preparer();
        // The licence is set before any controller call, because the session sits behind it.
        ContexteLicence.definir(new Licence(3, "TEST", "École test", "2025-01-01", 99, "PREMIUM",
                ModuleFonctionnel.tous(), null, null));
        // Logging out first means the login below is the only session left.
        AuthService.getInstance().logout();
        Utilisateur admin = new Utilisateur();
        admin.setUsername(ADMIN);
        admin.setNomComplet("Administrateur Test");
        admin.setRoles(Set.of("ADMIN"));
        new UtilisateurController().creerUtilisateur(admin, MOT_DE_PASSE);
        // Fails fast: a refused login would otherwise surface later as confusing permission
        // errors.
        if (!AuthService.getInstance().login(ADMIN, MOT_DE_PASSE).reussie()) {
            throw new IllegalStateException("Connexion de l'administrateur de test refusée.");
        }
        return admin;
    }

    /** Résultat d'un {@code SELECT COUNT(*)} (ou d'une autre valeur entière) sur la base de test. */
    public static int compter(String sql) throws Exception {
        try (Connection connexion = DBConnexion.getConnection();
             Statement instruction = connexion.createStatement();
             ResultSet resultat = instruction.executeQuery(sql)) {
            // The result of next() is not checked, so the query must return at least one row.
            // COUNT(*) always does.
            resultat.next();
            return resultat.getInt(1);
        }
    }
}
