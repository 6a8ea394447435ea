/*
 * Keeps a time reference that only moves forward. dernierHorodatageConstate returns the latest
 * timestamp found across the application's dated tables, including the stored reference.
 * avancerCliquet upserts the single reference row, keeping the larger of the stored and given
 * values. Each method opens its own connection, and SQL errors are logged with an incident id and
 * rethrown as DataAccessException.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.HorlogeDAO;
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
 * Implémentation JDBC de {@link HorlogeDAO}. Le cliquet temporel est une
 * ligne unique de la table `cliquet_temporel` (l'identifiant est toujours 1).
 */
public class HorlogeDAOImpl implements HorlogeDAO {

    private static final Logger logger = LoggerFactory.getLogger(HorlogeDAOImpl.class);

    /**
     * Every write from this class uses this id, so all advances land on the same row.
     */
    private static final int ID_LIGNE_UNIQUE = 1;

    /**
     * Le plus grand des horodatages enregistrés dans les tables datées de
     * l'application : journal d'audit, paiements, inscriptions, licences et
     * cliquet lui-même.
     */
    private static final String SQL_DERNIER_HORODATAGE =
            "SELECT MAX(instant) FROM (\n"
                    + "    SELECT MAX(date_heure)      AS instant FROM journal_audit\n"
                    + "    UNION ALL SELECT MAX(datePaiement)     FROM paiement\n"
                    + "    UNION ALL SELECT MAX(datePaiement)     FROM paiement_professeur\n"
                    + "    UNION ALL SELECT MAX(dateInscription)  FROM inscription\n"
                    + "    UNION ALL SELECT MAX(date_activation)  FROM licence\n"
                    + "    UNION ALL SELECT MAX(date_reference)   FROM cliquet_temporel\n"
                    + ") AS sources\n";

    /**
     * The first call inserts the row; later calls hit the duplicate key, and GREATEST keeps the
     * larger value. For example, stored 10:00 and new 09:00 leaves 10:00.
     */
    private static final String SQL_AVANCER_CLIQUET =
            "INSERT INTO cliquet_temporel (id, date_reference) VALUES (?, ?) "
                    + "ON DUPLICATE KEY UPDATE date_reference = GREATEST(date_reference, VALUES(date_reference))";

    @Override
    public LocalDateTime dernierHorodatageConstate() {
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(SQL_DERNIER_HORODATAGE);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            // An aggregate without GROUP BY returns one row, so this branch is only a guard. The
            // value is null when every source table is empty, since MAX over no rows is NULL.
            if (!resultSet.next()) {
                return null;
            }
            Timestamp instant = resultSet.getTimestamp(1);
            return instant == null ? null : instant.toLocalDateTime();
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans HorlogeDAOImpl.dernierHorodatageConstate() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public void avancerCliquet(LocalDateTime reference) {
        // A null reference is ignored rather than written, so the stored value can never be
        // cleared through this method.
        if (reference == null) {
            return;
        }
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(SQL_AVANCER_CLIQUET)) {
            preparedStatement.setInt(1, ID_LIGNE_UNIQUE);
            preparedStatement.setTimestamp(2, Timestamp.valueOf(reference));
            // The affected-row count is not checked, because leaving an already later reference
            // unchanged is a normal outcome.
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans HorlogeDAOImpl.avancerCliquet() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }
}
