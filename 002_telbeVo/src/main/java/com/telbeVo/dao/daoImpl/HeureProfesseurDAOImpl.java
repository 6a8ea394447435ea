/*
 * Stores and reads a teacher's worked time slots in the heure_professeur table over JDBC. Most
 * methods open their own connection from DBConnexion and close it on return. The two payment
 * methods instead use the caller's Connection, so that locking the unpaid rows and stamping them
 * with a payment id happen inside one transaction the caller owns. Deletion only sets the supprime
 * flag; the list queries skip flagged rows, but getHeureById does not. Each SQLException is
 * wrapped in a DataAccessException whose incident id is logged before it is rethrown, and rows
 * become objects through the private mapper.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.HeureProfesseurDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.HeureProfesseur;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeureProfesseurDAOImpl implements HeureProfesseurDAO {

    private static final Logger logger = LoggerFactory.getLogger(HeureProfesseurDAOImpl.class);

    @Override
    public boolean saveHeure(HeureProfesseur heure) {
        // The insert leaves idPaiement and supprime out, so a new slot takes the table's defaults
        // for both.
        String sql = "INSERT INTO heure_professeur (idProfesseur, date, heureDebut, heureFin) VALUES (?, ?, ?, ?)";
        // RETURN_GENERATED_KEYS is requested so the id the database assigns can be read back after
        // the insert.
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            preparedStatement.setInt(1, heure.getIdProfesseur());
            // The date and both times must be non-null, because valueOf throws
            // NullPointerException on null, and this catch only handles SQLException.
            preparedStatement.setDate(2, java.sql.Date.valueOf(heure.getDate()));
            preparedStatement.setTime(3, java.sql.Time.valueOf(heure.getHeureDebut()));
            preparedStatement.setTime(4, java.sql.Time.valueOf(heure.getHeureFin()));
            int rowsAffected = preparedStatement.executeUpdate();
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        // The generated id is written back into the caller's object, so after a
                        // successful save heure.getId() holds the new row's id.
                        heure.setId(generatedKeys.getInt(1));
                    }
                }
            }
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            // The incident id carried by the rethrown exception is also logged here, so the error
            // seen by the caller can be matched to this log entry with its stack trace.
            logger.error("Erreur technique [{}] dans HeureProfesseurDAOImpl.saveHeure() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean updateHeure(HeureProfesseur heure) {
        // idProfesseur and supprime are not in the SET list, so an update never moves a slot to
        // another teacher or restores a deleted one. A false result means no row had
        // heure.getId().
        String sql = "UPDATE heure_professeur SET date = ?, heureDebut = ?, heureFin = ? WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setDate(1, java.sql.Date.valueOf(heure.getDate()));
            preparedStatement.setTime(2, java.sql.Time.valueOf(heure.getHeureDebut()));
            preparedStatement.setTime(3, java.sql.Time.valueOf(heure.getHeureFin()));
            preparedStatement.setInt(4, heure.getId());
            return preparedStatement.executeUpdate() > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans HeureProfesseurDAOImpl.updateHeure() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean deleteHeure(int id) {
        // The row is kept and only flagged, so getHeureById can still return it afterwards. False
        // means no row matched the id.
        String sql = "UPDATE heure_professeur SET supprime = TRUE WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            return preparedStatement.executeUpdate() > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans HeureProfesseurDAOImpl.deleteHeure() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public HeureProfesseur getHeureById(int id) {
        String sql = "SELECT * FROM heure_professeur WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();
            // Returns null for an unknown id. This query has no supprime filter, so a soft-deleted
            // slot is returned too, with supprime set to true.
            return resultSet.next() ? mapper(resultSet) : null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans HeureProfesseurDAOImpl.getHeureById() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<HeureProfesseur> getHeuresByProfesseur(int idProfesseur) {
        // Results are ordered by date, then start time. An unknown teacher gives an empty list,
        // not null.
        String sql = "SELECT * FROM heure_professeur WHERE idProfesseur = ? AND supprime = FALSE ORDER BY date, heureDebut";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idProfesseur);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<HeureProfesseur> heures = new ArrayList<>();
            while (resultSet.next()) heures.add(mapper(resultSet));
            return heures;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans HeureProfesseurDAOImpl.getHeuresByProfesseur() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<HeureProfesseur> getHeuresByProfesseurEtPeriode(int idProfesseur, LocalDate debut, LocalDate fin) {
        // BETWEEN includes both ends, so slots dated exactly on debut or on fin are returned. If
        // debut is after fin, the list is empty.
        String sql = "SELECT * FROM heure_professeur WHERE idProfesseur = ? AND date BETWEEN ? AND ? AND supprime = FALSE ORDER BY date, heureDebut";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idProfesseur);
            preparedStatement.setDate(2, java.sql.Date.valueOf(debut));
            preparedStatement.setDate(3, java.sql.Date.valueOf(fin));
            ResultSet resultSet = preparedStatement.executeQuery();
            List<HeureProfesseur> heures = new ArrayList<>();
            while (resultSet.next()) heures.add(mapper(resultSet));
            return heures;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans HeureProfesseurDAOImpl.getHeuresByProfesseurEtPeriode() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<HeureProfesseur> getHeuresNonPayeesPourMiseAJour(Connection connexion, int idProfesseur,
                                                                 LocalDate debut, LocalDate fin) {
        // FOR UPDATE locks the matching unpaid rows until the caller's transaction ends, so two
        // concurrent payments cannot both pick the same slots. This only holds if auto-commit is
        // off on connexion.
        String sql = "SELECT * FROM heure_professeur WHERE idProfesseur = ? AND date BETWEEN ? AND ? "
                + "AND idPaiement IS NULL AND supprime = FALSE ORDER BY date, heureDebut FOR UPDATE";
        // Only the statement is closed here; the connection belongs to the caller, who commits or
        // rolls back after marquerCommePayees.
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idProfesseur);
            preparedStatement.setDate(2, java.sql.Date.valueOf(debut));
            preparedStatement.setDate(3, java.sql.Date.valueOf(fin));
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                List<HeureProfesseur> heures = new ArrayList<>();
                while (resultSet.next()) heures.add(mapper(resultSet));
                return heures;
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans HeureProfesseurDAOImpl.getHeuresNonPayeesPourMiseAJour() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean marquerCommePayees(Connection connexion, List<Integer> idsHeures, int idPaiement) {
        // A null or empty list counts as success without touching the database, so paying a period
        // with no slots does not fail.
        if (idsHeures == null || idsHeures.isEmpty()) return true;
        // Builds one placeholder per id; for example, three ids give "?,?,?", and the query ends
        // with IN (?,?,?).
        String placeholders = String.join(",", idsHeures.stream().map(id -> "?").toArray(String[]::new));
        String sql = "UPDATE heure_professeur SET idPaiement = ? WHERE id IN (" + placeholders + ")";
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idPaiement);
            // Parameter 1 is the payment id, so slot ids start at index 2. For ids [7, 9], they
            // fill parameters 2 and 3.
            int index = 2;
            for (Integer idHeure : idsHeures) preparedStatement.setInt(index++, idHeure);
            // True only if the updated count equals the list size. A missing id, or a duplicate
            // such as [7, 7] (one row updated, size 2), returns false, and the caller can roll
            // back.
            return preparedStatement.executeUpdate() == idsHeures.size();
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans HeureProfesseurDAOImpl.marquerCommePayees() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Builds a HeureProfesseur from the current row. A null date or time column leaves that field
     * unset instead of failing.
     */
    private HeureProfesseur mapper(ResultSet resultSet) throws SQLException {
        HeureProfesseur heure = new HeureProfesseur();
        heure.setId(resultSet.getInt("id"));
        heure.setIdProfesseur(resultSet.getInt("idProfesseur"));
        java.sql.Date date = resultSet.getDate("date");
        if (date != null) heure.setDate(date.toLocalDate());
        java.sql.Time heureDebut = resultSet.getTime("heureDebut");
        if (heureDebut != null) heure.setHeureDebut(heureDebut.toLocalTime());
        java.sql.Time heureFin = resultSet.getTime("heureFin");
        if (heureFin != null) heure.setHeureFin(heureFin.toLocalTime());
        // getInt returns 0 for SQL NULL, so wasNull is what separates an unpaid slot (null) from a
        // real payment id.
        int idPaiement = resultSet.getInt("idPaiement");
        heure.setIdPaiement(resultSet.wasNull() ? null : idPaiement);
        // supprime is mapped as-is, which is how callers of getHeureById can see that a slot was
        // soft-deleted.
        heure.setSupprime(resultSet.getBoolean("supprime"));
        return heure;
    }
}
