/*
 * JDBC data access for teacher absences in absence_professeur: a date, an optional time range (a
 * full day is stored as NULL times), a withheld amount and, once deducted, the id of a payment.
 * Most methods open and close their own connection. getRetenuesNonDeduitesPourMiseAJour and
 * marquerCommeDeduites instead run on a connection the caller supplies, so the rows they lock and
 * mark belong to the caller's transaction; the caller locks pending deductions first and then
 * links them to a payment. Deletion is soft, through the supprime flag. Each method wraps an
 * SQLException into a DataAccessException and logs it with the incident identifier.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.AbsenceProfesseurDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.AbsenceProfesseur;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbsenceProfesseurDAOImpl implements AbsenceProfesseurDAO {
    private static final Logger logger = LoggerFactory.getLogger(AbsenceProfesseurDAOImpl.class);

    /**
     * Inserts an absence and writes the generated id back into the object when a row was inserted
     * and a key came back. idPaiement is not written here. Date.valueOf throws on a null date, so
     * the date must be set.
     */
    @Override
    public boolean saveAbsence(AbsenceProfesseur absence) {
        String sql = "INSERT INTO absence_professeur (idProfesseur, date, heureDebut, heureFin, " +
                     "justifie, motif, montantRetenue) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            preparedStatement.setInt(1, absence.getIdProfesseur());
            preparedStatement.setDate(2, Date.valueOf(absence.getDate()));
            // Fills placeholders 3 and 4 (heureDebut, heureFin), which is why the next index used
            // is 5.
            poserHoraires(preparedStatement, 3, absence);
            preparedStatement.setBoolean(5, absence.estJustifie());
            preparedStatement.setString(6, absence.getMotif());
            preparedStatement.setDouble(7, absence.getMontantRetenue());

            int rowsAffected = preparedStatement.executeUpdate();
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) { absence.setId(generatedKeys.getInt(1)); }
                }
            }
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans AbsenceProfesseurDAOImpl.saveAbsence() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Changes the date, times, justification, reason and amount of the row with the given id.
     * idProfesseur and idPaiement are left unchanged, and soft-deleted rows are not excluded.
     */
    @Override
    public boolean updateAbsence(AbsenceProfesseur absence) {
        String sql = "UPDATE absence_professeur " +
                     "SET date = ?, heureDebut = ?, heureFin = ?, justifie = ?, motif = ?, montantRetenue = ? " +
                     "WHERE id = ?";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setDate(1, Date.valueOf(absence.getDate()));
            // Fills placeholders 2 and 3, so justifie follows at index 4.
            poserHoraires(preparedStatement, 2, absence);
            preparedStatement.setBoolean(4, absence.estJustifie());
            preparedStatement.setString(5, absence.getMotif());
            preparedStatement.setDouble(6, absence.getMontantRetenue());
            preparedStatement.setInt(7, absence.getId());
            return preparedStatement.executeUpdate() > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans AbsenceProfesseurDAOImpl.updateAbsence() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Soft delete: the row is kept with supprime set to TRUE, and the list queries then skip it.
     */
    @Override
    public boolean deleteAbsence(int id) {
        String sql = "UPDATE absence_professeur SET supprime = TRUE WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            return preparedStatement.executeUpdate() > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans AbsenceProfesseurDAOImpl.deleteAbsence() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Unlike the list queries, this lookup does not filter on supprime; the supprime field of the
     * result tells the caller whether the row was deleted. Returns null when no row has the id.
     */
    @Override
    public AbsenceProfesseur getAbsenceById(int id) {
        String sql = "SELECT * FROM absence_professeur WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            // The result set is not declared in the try; JDBC closes it when its statement is
            // closed.
            ResultSet resultSet = preparedStatement.executeQuery();
            return resultSet.next() ? mapper(resultSet) : null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans AbsenceProfesseurDAOImpl.getAbsenceById() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<AbsenceProfesseur> getAbsencesByProfesseur(int idProfesseur) {
        // Chronological order: by date, then by start time within a day.
        String sql = "SELECT * FROM absence_professeur WHERE idProfesseur = ? AND supprime = FALSE ORDER BY date, heureDebut";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idProfesseur);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<AbsenceProfesseur> absences = new ArrayList<>();
            while (resultSet.next()) { absences.add(mapper(resultSet)); }
            return absences;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans AbsenceProfesseurDAOImpl.getAbsencesByProfesseur() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<AbsenceProfesseur> getAbsencesByProfesseurEtPeriode(int idProfesseur, LocalDate debut, LocalDate fin) {
        // BETWEEN includes both bounds, so a period running from the first to the last day of a
        // month returns absences on both of those days.
        String sql = "SELECT * FROM absence_professeur WHERE idProfesseur = ? AND date BETWEEN ? AND ? AND supprime = FALSE ORDER BY date, heureDebut";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idProfesseur);
            preparedStatement.setDate(2, Date.valueOf(debut));
            preparedStatement.setDate(3, Date.valueOf(fin));
            ResultSet resultSet = preparedStatement.executeQuery();
            List<AbsenceProfesseur> absences = new ArrayList<>();
            while (resultSet.next()) { absences.add(mapper(resultSet)); }
            return absences;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans AbsenceProfesseurDAOImpl.getAbsencesByProfesseurEtPeriode() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Picks only live absences that carry a positive withheld amount and are not yet linked to a
     * payment. The connection is neither opened nor closed here; its lifetime and commit belong to
     * the caller.
     */
    @Override
    public List<AbsenceProfesseur> getRetenuesNonDeduitesPourMiseAJour(
            Connection connexion, int idProfesseur, LocalDate debut, LocalDate fin) {

        // Connexion fournie par l'appelant : le verrou FOR UPDATE dure jusqu'à la fin de sa transaction.
        String sql = "SELECT * FROM absence_professeur " +
                "WHERE idProfesseur = ? AND date BETWEEN ? AND ? " +
                "AND idPaiement IS NULL AND montantRetenue > 0 " +
                "AND supprime = FALSE " +
                "ORDER BY date, heureDebut FOR UPDATE";
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idProfesseur);
            preparedStatement.setDate(2, Date.valueOf(debut));
            preparedStatement.setDate(3, Date.valueOf(fin));
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                List<AbsenceProfesseur> absences = new ArrayList<>();
                while (resultSet.next()) { absences.add(mapper(resultSet)); }
                return absences;
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans AbsenceProfesseurDAOImpl.getRetenuesNonDeduitesPourMiseAJour() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Links the given absences to a payment inside the caller's transaction. A null or empty list
     * returns true without touching the database. The update filters on id only, not on supprime
     * or idPaiement.
     */
    @Override
    public boolean marquerCommeDeduites(Connection connexion, List<Integer> idsAbsences, int idPaiement) {
        if (idsAbsences == null || idsAbsences.isEmpty()) return true;
        // One placeholder per id: for ids 4, 9 and 12 the list is "?,?,?", the payment id is bound
        // at index 1 and the ids at indexes 2, 3 and 4.
        String placeholders = String.join(",", idsAbsences.stream().map(id -> "?").toArray(String[]::new));
        String sql = "UPDATE absence_professeur SET idPaiement = ? WHERE id IN (" + placeholders + ")";
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idPaiement);
            int index = 2;
            for (Integer idAbsence : idsAbsences) { preparedStatement.setInt(index++, idAbsence); }
            // True only when every listed id matched one row. A missing id, or the same id listed
            // twice (one row matched for two entries), gives false. Rows already updated stay
            // updated; whether to commit is up to the caller.
            return preparedStatement.executeUpdate() == idsAbsences.size();
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans AbsenceProfesseurDAOImpl.marquerCommeDeduites() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Writes the two time placeholders at premierIndex and premierIndex + 1. A full-day absence
     * stores both as SQL NULL of type TIME. Otherwise both times are bound, and Time.valueOf
     * throws a NullPointerException if either is null.
     */
    private void poserHoraires(PreparedStatement preparedStatement, int premierIndex, AbsenceProfesseur absence)
            throws SQLException {
        if (absence.estJourneeEntiere()) {
            preparedStatement.setNull(premierIndex, Types.TIME);
            preparedStatement.setNull(premierIndex + 1, Types.TIME);
        } else {
            preparedStatement.setTime(premierIndex, Time.valueOf(absence.getHeureDebut()));
            preparedStatement.setTime(premierIndex + 1, Time.valueOf(absence.getHeureFin()));
        }
    }

    /**
     * Reads every column by name, so the query must select the full row, including idPaiement and
     * supprime.
     */
    private AbsenceProfesseur mapper(ResultSet resultSet) throws SQLException {
        AbsenceProfesseur absence = new AbsenceProfesseur();
        absence.setId(resultSet.getInt("id"));
        absence.setIdProfesseur(resultSet.getInt("idProfesseur"));
        Date date = resultSet.getDate("date");
        if (date != null) { absence.setDate(date.toLocalDate()); }
        Time heureDebut = resultSet.getTime("heureDebut");
        // A NULL time, as stored for a full-day absence, leaves the field at whatever a new
        // AbsenceProfesseur holds.
        if (heureDebut != null) { absence.setHeureDebut(heureDebut.toLocalTime()); }
        Time heureFin = resultSet.getTime("heureFin");
        if (heureFin != null) { absence.setHeureFin(heureFin.toLocalTime()); }
        absence.setJustifie(resultSet.getBoolean("justifie"));
        absence.setMotif(resultSet.getString("motif"));
        absence.setMontantRetenue(resultSet.getDouble("montantRetenue"));
        // getInt returns 0 for NULL, so wasNull is checked right after it to turn a missing
        // payment into null instead of a payment id of 0.
        int idPaiement = resultSet.getInt("idPaiement");
        absence.setIdPaiement(resultSet.wasNull() ? null : idPaiement);
        absence.setSupprime(resultSet.getBoolean("supprime"));
        return absence;
    }
}
