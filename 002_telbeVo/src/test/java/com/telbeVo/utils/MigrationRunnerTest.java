/*
 * Creates a separate empty database on the test server for each test and points the shared
 * connection at it. MigrationRunner then works through that connection. Afterwards the connection
 * goes back to its original database, the empty one is dropped, and the connection is closed. The
 * tests check that migrating twice changes nothing, and that a tampered checksum or an unknown
 * future version is refused.
 */
package com.telbeVo.utils;

import com.telbeVo.BaseDeTest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Le schéma V1 sur une base vide, puis les refus du registre {@code schema_version}. */
class MigrationRunnerTest {

    /**
     * Dropped and recreated before each test, so a leftover from a failed run is cleared.
     */
    private static final String BASE_VIDE = "gestion_ecole_test_migration";

    private Connection connexion;
    private String baseDeTest;

    @BeforeEach
    void ouvrirUneBaseVide() throws Exception {
        BaseDeTest.preparer();
        connexion = DBConnexion.getConnection();
        // The original database is remembered so it can be switched back before the drop.
        baseDeTest = connexion.getCatalog();
        executer("DROP DATABASE IF EXISTS " + BASE_VIDE);
        executer("CREATE DATABASE " + BASE_VIDE + " CHARACTER SET utf8mb4");
        connexion.setCatalog(BASE_VIDE);
    }

    @AfterEach
    void supprimerLaBase() throws SQLException {
        connexion.setCatalog(baseDeTest);
        executer("DROP DATABASE IF EXISTS " + BASE_VIDE);
        connexion.close();
    }

    private void executer(String sql) throws SQLException {
        try (Statement instruction = connexion.createStatement()) {
            instruction.execute(sql);
        }
    }

    /**
     * Returns the first column of the first row, so it expects a single-row count query.
     */
    private int compter(String sql) throws SQLException {
        try (Statement instruction = connexion.createStatement(); ResultSet resultat = instruction.executeQuery(sql)) {
            resultat.next();
            return resultat.getInt(1);
        }
    }

    @Test
    void v1CreeLeSchemaPuisUnSecondPassageNAppliqueRien() throws SQLException {
        MigrationRunner.executer(connexion);
        int tables = compter("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = '" + BASE_VIDE + "'");

        // The second run must add neither a version row nor a table.
        MigrationRunner.executer(connexion);

        assertEquals(1, compter("SELECT COUNT(*) FROM schema_version"));
        assertEquals(tables, compter("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = '"
                + BASE_VIDE + "'"));
    }

    @Test
    void baseEnAvanceOuScriptModifieRefuses() throws SQLException {
        MigrationRunner.executer(connexion);

        // A changed checksum is refused until the repair accepts the current scripts' checksums.
        // After the repair, the run passes again.
        executer("UPDATE schema_version SET somme_controle = 'autre' WHERE version = 1");
        assertThrows(SommeControleDivergenteException.class, () -> MigrationRunner.executer(connexion));

        MigrationRunner.reparerSommesControleApresSauvegarde(connexion);
        MigrationRunner.executer(connexion);

        // Copies version 1's row as version 99, a version these migrations don't contain, so the
        // run refuses because this machine is behind.
        executer("INSERT INTO schema_version (version, description, date_application, somme_controle) "
                + "SELECT 99, 'future', date_application, somme_controle FROM schema_version WHERE version = 1");
        assertThrows(PosteEnRetardException.class, () -> MigrationRunner.executer(connexion));
    }
}
