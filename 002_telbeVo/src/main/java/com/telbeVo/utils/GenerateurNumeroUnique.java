/*
 * Produces increasing integers for each named counter stored in the compteurs table, using
 * MySQL-style INSERT IGNORE and LAST_INSERT_ID. The one-argument overload opens and closes its own
 * connection. The two-argument overload uses the caller's connection, so it runs inside whatever
 * transaction the caller has open.
 */
package com.telbeVo.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class GenerateurNumeroUnique {

    private GenerateurNumeroUnique() {}

    public static int prochainNumero(String nomCompteur) {
        try (Connection connexion = DBConnexion.getConnection()) {
            return prochainNumero(connexion, nomCompteur);
        } catch (SQLException e) {
            throw new RuntimeException(
                    "Échec de la génération du numéro unique pour '" + nomCompteur + "'.", e);
        }
    }

    public static int prochainNumero(Connection connexion, String nomCompteur) {
        try {
            // Creates the counter at 0 the first time a name is used; when the key already exists,
            // INSERT IGNORE leaves the row as it is.
            try (PreparedStatement creerSiAbsent = connexion.prepareStatement(
                    "INSERT IGNORE INTO compteurs (nom_compteur, valeur) VALUES (?, 0)")) {
                creerSiAbsent.setString(1, nomCompteur);
                creerSiAbsent.executeUpdate();
            }

            // LAST_INSERT_ID(expr) garde la nouvelle valeur pour cette connexion, relue juste après
            try (PreparedStatement incrementer = connexion.prepareStatement(
                    "UPDATE compteurs SET valeur = LAST_INSERT_ID(valeur + 1) WHERE nom_compteur = ?")) {
                incrementer.setString(1, nomCompteur);
                incrementer.executeUpdate();
            }

            // Must run on the same connection as the UPDATE, since LAST_INSERT_ID is per
            // connection; the first call for a new name returns 1.
            try (Statement statement = connexion.createStatement();
                 ResultSet resultSet = statement.executeQuery("SELECT LAST_INSERT_ID() AS valeur")) {
                if (resultSet.next()) {
                    return resultSet.getInt("valeur");
                }
            }
            // Reached only when the SELECT returns no row.
            throw new IllegalStateException(
                    "Impossible de lire le compteur '" + nomCompteur + "' après incrémentation.");
        } catch (SQLException e) {
            throw new RuntimeException(
                    "Échec de la génération du numéro unique pour '" + nomCompteur + "'.", e);
        }
    }
}
