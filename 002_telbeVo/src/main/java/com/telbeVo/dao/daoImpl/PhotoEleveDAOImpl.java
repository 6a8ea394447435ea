/*
 * Stores at most one photo row per student id in the photoeleve table: saving inserts the row or,
 * when the key already exists, replaces its bytes and date; reading returns the bytes; deleting
 * removes the row. Each method opens its own connection through DBConnexion, runs a single
 * prepared statement and closes both. Any SQLException is wrapped in a DataAccessException, whose
 * incident identifier is logged before the exception is rethrown.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.PhotoEleveDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhotoEleveDAOImpl implements PhotoEleveDAO {

    private static final Logger logger = LoggerFactory.getLogger(PhotoEleveDAOImpl.class);

    @Override
    public boolean enregistrerPhoto(int idEleve, byte[] donnees) {
        // CURDATE() takes the day from the database clock. On a duplicate key, the update reuses
        // the VALUES of the attempted insert, so the new bytes and today's date replace the old
        // ones.
        String sql = "INSERT INTO photoeleve (idEleve, photo, dateAjout) "
                + "VALUES (?, ?, CURDATE()) "
                + "ON DUPLICATE KEY UPDATE photo = VALUES(photo), dateAjout = VALUES(dateAjout)";
        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idEleve);
            preparedStatement.setBytes(2, donnees);

            // MySQL reports 1 affected row for a fresh insert and 2 for a replaced row, so both
            // cases give true.
            return preparedStatement.executeUpdate() > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PhotoEleveDAOImpl.enregistrerPhoto() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public byte[] getPhoto(int idEleve) {
        String sql = "SELECT photo FROM photoeleve WHERE idEleve = ?";
        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idEleve);
            ResultSet resultSet = preparedStatement.executeQuery();
            // A student without a row gives null rather than an exception. A row whose photo is
            // SQL NULL also gives null, because getBytes returns null for NULL.
            return resultSet.next() ? resultSet.getBytes("photo") : null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PhotoEleveDAOImpl.getPhoto() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean supprimerPhoto(int idEleve) {
        String sql = "DELETE FROM photoeleve WHERE idEleve = ?";
        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idEleve);
            // This is a physical delete, true only when a row existed for that student id.
            return preparedStatement.executeUpdate() > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PhotoEleveDAOImpl.supprimerPhoto() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }
}
