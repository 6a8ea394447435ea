/*
 * Reads and writes the anneescolaire table for AnneeScolaire objects. It supports insert, update,
 * a soft delete that sets the supprime flag, and lookups by id, by libelle, or of all rows not
 * flagged. Each method gets its own connection from DBConnexion.getConnection() and closes it with
 * its statement through try-with-resources, so the class holds no state beyond its logger and
 * calls need no order. Every SQLException is wrapped in a DataAccessException, logged with that
 * exception's incident identifier, the method name and the cause, then rethrown. No method
 * declares it, so DataAccessException is unchecked and callers never see a raw SQLException.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.AnneeScolaireDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnneeScolaireDAOImpl implements AnneeScolaireDAO {

    private static final Logger logger = LoggerFactory.getLogger(AnneeScolaireDAOImpl.class);


    @Override
    public boolean save(AnneeScolaire anneeScolaire) {
        // Only these four columns are written. The database supplies id, and supprime gets
        // whatever the table provides for an omitted column.
        String sql = "INSERT INTO anneescolaire (libelle, dateDebut, dateFin, active) VALUES (?, ?, ?, ?)";
        try (Connection connection = DBConnexion.getConnection();
          PreparedStatement preparedStatement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            preparedStatement.setString(1, anneeScolaire.getLibelle());
            // Date.valueOf needs a non-null LocalDate, so dateDebut and dateFin must both be set
            // before saving. Otherwise a NullPointerException escapes, which the SQLException
            // handler below does not catch.
            preparedStatement.setDate(2, Date.valueOf(anneeScolaire.getDateDebut()));
            preparedStatement.setDate(3, Date.valueOf(anneeScolaire.getDateFin()));
            preparedStatement.setBoolean(4, anneeScolaire.isActive());

            int rowsAffected = preparedStatement.executeUpdate();

            // The generated key is read only after a row was actually inserted. The new id is
            // written back into the passed object, so a key of 7 makes the caller's
            // anneeScolaire.getId() return 7.
            if (rowsAffected > 0){
                try(ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()){
                        anneeScolaire.setId(generatedKeys.getInt(1));
                    }
                }
            }
            // True when a row was inserted; database failures surface as a DataAccessException,
            // never as false.
            return rowsAffected > 0;

        } catch (SQLException e) {
            // The exception message stays generic; the SQL error text goes only to the log, linked
            // to the exception by its incident identifier.
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans AnneeScolaireDAOImpl.save() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean update(AnneeScolaire anneeScolaire) {
        // Every editable column is overwritten, so the object must carry all current values, not
        // only the changed ones. supprime is not part of the SET, so an update leaves a
        // soft-deleted row flagged.
        String sql = "UPDATE anneescolaire SET libelle = ?, dateDebut = ?, dateFin = ?, active = ? WHERE id = ?";
        try (Connection connection = DBConnexion.getConnection();
          PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

            preparedStatement.setString(1, anneeScolaire.getLibelle());
            preparedStatement.setDate(2, Date.valueOf(anneeScolaire.getDateDebut()));
            preparedStatement.setDate(3, Date.valueOf(anneeScolaire.getDateFin()));
            preparedStatement.setBoolean(4, anneeScolaire.isActive());
            // The id selects the row; if no row has it, executeUpdate returns 0 and the method
            // returns false rather than throwing.
            preparedStatement.setInt(5, anneeScolaire.getId());

            int rowsAffected = preparedStatement.executeUpdate();
            return rowsAffected > 0;

        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans AnneeScolaireDAOImpl.update() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean delete(int id) {
        // Rows are never physically removed here. delete only sets supprime, which is the flag
        // findAll filters on; an unknown id gives 0 affected rows and false.
        String sql = "UPDATE anneescolaire SET supprime = TRUE WHERE id = ?";
        try (
          Connection connection = DBConnexion.getConnection();
          PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

            preparedStatement.setInt(1, id);
            int rowsAffected = preparedStatement.executeUpdate();
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans AnneeScolaireDAOImpl.delete() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public AnneeScolaire findById(int id) {
        // Unlike findAll, this query has no supprime condition, so a row flagged by delete is
        // still returned for its id.
        String sql = "SELECT * FROM anneescolaire WHERE id = ?";
        try (
          Connection connection = DBConnexion.getConnection();
          PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

            preparedStatement.setInt(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();

            // Only the first row is read; when no row has the id the method returns null, so
            // callers must check for it.
            if (resultSet.next()) {
                AnneeScolaire anneeScolaire = new AnneeScolaire();
                anneeScolaire.setId(resultSet.getInt("id"));
                anneeScolaire.setLibelle(resultSet.getString("libelle"));
                // toLocalDate is called directly on getDate's result, so stored rows must have
                // non-null dateDebut and dateFin for mapping to succeed.
                anneeScolaire.setDateDebut(resultSet.getDate("dateDebut").toLocalDate());
                anneeScolaire.setDateFin(resultSet.getDate("dateFin").toLocalDate());
                anneeScolaire.setActive(resultSet.getBoolean("active"));
                return anneeScolaire;
            }
            return null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans AnneeScolaireDAOImpl.findById() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<AnneeScolaire> findAll() {
        // Only rows not flagged by delete are listed, in whatever order the database returns them,
        // since there is no ORDER BY.
        String sql = "SELECT * FROM anneescolaire WHERE supprime = FALSE";
        try (
          Connection connection = DBConnexion.getConnection();
          PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

            ResultSet resultSet = preparedStatement.executeQuery();
            // An empty or fully flagged table yields an empty list, never null.
            List<AnneeScolaire> anneeScolaires = new ArrayList<>();

            while (resultSet.next()) {
                AnneeScolaire anneeScolaire = new AnneeScolaire();
                anneeScolaire.setId(resultSet.getInt("id"));
                anneeScolaire.setLibelle(resultSet.getString("libelle"));
                anneeScolaire.setDateDebut(resultSet.getDate("dateDebut").toLocalDate());
                anneeScolaire.setDateFin(resultSet.getDate("dateFin").toLocalDate());
                anneeScolaire.setActive(resultSet.getBoolean("active"));
                anneeScolaires.add(anneeScolaire);
            }
            return anneeScolaires;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans AnneeScolaireDAOImpl.findAll() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public AnneeScolaire findByLibelle(String libelle) {
        // The libelle must match exactly and supprime is not checked. If several rows share a
        // libelle, only the first the database returns is mapped; null comes back when none match.
        String sql = "SELECT * FROM anneescolaire WHERE libelle = ?";
        try (
          Connection connection = DBConnexion.getConnection();
          PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

            preparedStatement.setString(1, libelle);
            ResultSet resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                AnneeScolaire anneeScolaire = new AnneeScolaire();
                anneeScolaire.setId(resultSet.getInt("id"));
                anneeScolaire.setLibelle(resultSet.getString("libelle"));
                anneeScolaire.setDateDebut(resultSet.getDate("dateDebut").toLocalDate());
                anneeScolaire.setDateFin(resultSet.getDate("dateFin").toLocalDate());
                anneeScolaire.setActive(resultSet.getBoolean("active"));
                return anneeScolaire;
            }
            return null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans AnneeScolaireDAOImpl.findByLibelle() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

}
