/*
 * Stores and reads the licence as one row, always under id 1, holding a base64 payload, its
 * signature and an activation timestamp. lire returns null until enregistrer has written that row
 * once. Each later enregistrer replaces both strings and resets the activation date. Each call
 * opens and closes its own connection, and SQL errors are logged with an incident identifier and
 * rethrown as DataAccessException.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.LicenceDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accès en lecture/écriture à la table {@code licence} (licence applicative). Ce DAO ne fait que
 * stocker et relire la ligne.
 */
public class LicenceDAOImpl implements LicenceDAO {

    private static final Logger logger = LoggerFactory.getLogger(LicenceDAOImpl.class);

    /** La table ne porte qu'une ligne, à cet identifiant fixe. */
    private static final int ID_LIGNE_UNIQUE = 1;

    /**
     * A null result means no row. A row with a NULL date_activation gives a LigneLicence whose
     * date is null, so callers need both checks.
     */
    @Override
    public LigneLicence lire() {
        final String sql = "SELECT charge_base64, signature_base64, date_activation FROM licence WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement requete = connexion.prepareStatement(sql)) {
            requete.setInt(1, ID_LIGNE_UNIQUE);
            try (ResultSet resultat = requete.executeQuery()) {
                if (!resultat.next()) {
                    return null; // aucune licence n'a encore été saisie
                }
                Timestamp activation = resultat.getTimestamp("date_activation");
                return new LigneLicence(
                        resultat.getString("charge_base64"),
                        resultat.getString("signature_base64"),
                        activation == null ? null : activation.toLocalDateTime());
            }
        } catch (SQLException erreurSql) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans LicenceDAOImpl.lire() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }

    @Override
    public boolean enregistrer(String chargeBase64, String signatureBase64) {
        // On écrase la licence précédente : un UPSERT sur la clé primaire fixe.
        final String sql = "INSERT INTO licence (id, charge_base64, signature_base64, date_activation)"
                + " VALUES (?, ?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE charge_base64 = VALUES(charge_base64),"
                + " signature_base64 = VALUES(signature_base64), date_activation = VALUES(date_activation)";
        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement requete = connexion.prepareStatement(sql)) {
            requete.setInt(1, ID_LIGNE_UNIQUE);
            requete.setString(2, chargeBase64);
            requete.setString(3, signatureBase64);
            // The activation date is the JVM's local time at each save, so saving the same licence
            // again moves the date forward.
            requete.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
            // MySQL reports 1 affected row for a fresh insert and 2 when the duplicate-key branch
            // updates the row, so > 0 accepts both.
            return requete.executeUpdate() > 0;
        } catch (SQLException erreurSql) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans LicenceDAOImpl.enregistrer() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }
}
