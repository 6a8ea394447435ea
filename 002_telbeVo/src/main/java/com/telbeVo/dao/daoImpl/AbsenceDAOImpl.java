/*
 * JDBC data access for pupil attendance records (absences and late arrivals) stored in the absence
 * table. Each public method opens its own connection from DBConnexion, runs one prepared statement
 * and closes everything through try-with-resources, so no state is shared between calls. Deletion
 * is soft: a flag is set, and every read here filters it out. Rows are turned into Absence objects
 * by mapper, with lister shared by the two list queries. Any SQLException is wrapped into a
 * DataAccessException by journaliser, which also logs it.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.AbsenceDAO;
import com.telbeVo.dao.dto.VieScolaireAgregee;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.Absence;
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

/**
 * DAO JDBC de la vie scolaire élève.
 */
public class AbsenceDAOImpl implements AbsenceDAO {
    private static final Logger logger = LoggerFactory.getLogger(AbsenceDAOImpl.class);

    /**
     * Inserts a new row and, only when a row was inserted and the driver returned a key, writes
     * the generated id back into the given object. Date.valueOf throws a NullPointerException on a
     * null date, so dateFait must be set before calling.
     */
    @Override
    public boolean save(Absence absence) {
        String sql = "INSERT INTO absence (idEleve, idClasse, idSemestre, dateFait, type, " +
                "dureeMinutes, justifie, motif) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            preparedStatement.setInt(1, absence.getIdEleve());
            preparedStatement.setInt(2, absence.getIdClasse());
            preparedStatement.setInt(3, absence.getIdSemestre());
            preparedStatement.setDate(4, Date.valueOf(absence.getDateFait()));
            preparedStatement.setString(5, absence.getType());
            preparedStatement.setInt(6, absence.getDureeMinutes());
            preparedStatement.setBoolean(7, absence.isJustifie());
            preparedStatement.setString(8, absence.getMotif());

            // The generated key is read only after a successful insert, so a zero count leaves the
            // object's id untouched.
            int lignesAffectees = preparedStatement.executeUpdate();
            if (lignesAffectees > 0) {
                try (ResultSet clesGenerees = preparedStatement.getGeneratedKeys()) {
                    if (clesGenerees.next()) {
                        absence.setId(clesGenerees.getInt(1));
                    }
                }
            }
            return lignesAffectees > 0;
        } catch (SQLException e) { throw journaliser("save", e); }
    }

    /**
     * Overwrites every business column of the row with the given id; supprime is neither written
     * nor checked, so a soft-deleted row is updated as well. Returns false when no row has that
     * id.
     */
    @Override
    public boolean update(Absence absence) {
        String sql = "UPDATE absence " +
                     "SET idEleve = ?, idClasse = ?, idSemestre = ?, dateFait = ?, " +
                     "type = ?, dureeMinutes = ?, justifie = ?, motif = ? " +
                     "WHERE id = ?";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, absence.getIdEleve());
            preparedStatement.setInt(2, absence.getIdClasse());
            preparedStatement.setInt(3, absence.getIdSemestre());
            preparedStatement.setDate(4, Date.valueOf(absence.getDateFait()));
            preparedStatement.setString(5, absence.getType());
            preparedStatement.setInt(6, absence.getDureeMinutes());
            preparedStatement.setBoolean(7, absence.isJustifie());
            preparedStatement.setString(8, absence.getMotif());
            preparedStatement.setInt(9, absence.getId());
            return preparedStatement.executeUpdate() > 0;
        } catch (SQLException e) { throw journaliser("update", e); }
    }

    /**
     * Soft delete: the row stays in the table with supprime set to TRUE, after which findById and
     * the list queries no longer return it.
     */
    @Override
    public boolean delete(int id) {
        String sql = "UPDATE absence SET supprime = TRUE WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            return preparedStatement.executeUpdate() > 0;
        } catch (SQLException e) { throw journaliser("delete", e); }
    }

    @Override
    public Absence findById(int id) {
        String sql = "SELECT * FROM absence WHERE id = ? AND supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // Returns null both when the id does not exist and when the row is soft-deleted.
                return resultSet.next() ? mapper(resultSet) : null;
            }
        } catch (SQLException e) { throw journaliser("findById", e); }
    }

    @Override
    public List<Absence> findByClasseEtSemestre(int idClasse, int idSemestre) {
        // Newest facts first; id DESC keeps a stable order among records sharing the same date.
        String sql = "SELECT * FROM absence WHERE idClasse = ? AND idSemestre = ? " +
                     "AND supprime = FALSE ORDER BY dateFait DESC, id DESC";
        return lister(sql, idClasse, idSemestre, "findByClasseEtSemestre");
    }

    @Override
    public List<Absence> findByEleveEtSemestre(int idEleve, int idSemestre) {
        String sql = "SELECT * FROM absence WHERE idEleve = ? AND idSemestre = ? " +
                     "AND supprime = FALSE ORDER BY dateFait DESC, id DESC";
        return lister(sql, idEleve, idSemestre, "findByEleveEtSemestre");
    }

    @Override
    public List<VieScolaireAgregee> getAgregatsParClasseEtSemestre(int idClasse, int idSemestre) {
        // One row per pupil, built with conditional counts: COUNT ignores the NULL that a CASE
        // without ELSE yields, so only matching rows are counted. For a pupil with a justified
        // ABSENCE, an unjustified ABSENCE and an unjustified 15-minute RETARD the result is 2
        // absences, 1 justified, 1 late arrival, 0 justified, 15 minutes. SUM over no RETARD rows
        // gives NULL, hence COALESCE to 0. Pupils with no rows do not appear, and types other than
        // ABSENCE and RETARD are counted nowhere.
        String sql = "SELECT idEleve, " +
                "       COUNT(CASE WHEN type = 'ABSENCE' THEN 1 END) AS nombreAbsences, " +
                "       COUNT(CASE WHEN type = 'ABSENCE' AND justifie = TRUE THEN 1 END) AS nombreAbsencesJustifiees, " +
                "       COUNT(CASE WHEN type = 'RETARD' THEN 1 END) AS nombreRetards, " +
                "       COUNT(CASE WHEN type = 'RETARD' AND justifie = TRUE THEN 1 END) AS nombreRetardsJustifies, " +
                "       COALESCE(SUM(CASE WHEN type = 'RETARD' THEN dureeMinutes END), 0) AS minutesRetard " +
                "FROM absence WHERE idClasse = ? AND idSemestre = ? AND supprime = FALSE GROUP BY idEleve";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idClasse);
            preparedStatement.setInt(2, idSemestre);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                List<VieScolaireAgregee> agregats = new ArrayList<>();
                while (resultSet.next()) {
                    agregats.add(new VieScolaireAgregee(
                            resultSet.getInt("idEleve"), resultSet.getInt("nombreAbsences"),
                            resultSet.getInt("nombreAbsencesJustifiees"), resultSet.getInt("nombreRetards"),
                            resultSet.getInt("nombreRetardsJustifies"), resultSet.getInt("minutesRetard")));
                }
                return agregats;
            }
        } catch (SQLException e) { throw journaliser("getAgregatsParClasseEtSemestre", e); }
    }

    /**
     * Shared by the two list queries: the SQL must hold exactly two int placeholders, bound in the
     * order given. The method name is used only in the log message.
     */
    private List<Absence> lister(String sql, int premierParametre, int secondParametre, String methode) {
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, premierParametre);
            preparedStatement.setInt(2, secondParametre);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                List<Absence> absences = new ArrayList<>();
                while (resultSet.next()) { absences.add(mapper(resultSet)); }
                return absences;
            }
        } catch (SQLException e) { throw journaliser(methode, e); }
    }

    /**
     * Reads columns by name, so the query must return every column listed here, supprime included.
     * getInt and getBoolean turn a NULL into 0 or false, while a NULL dateFait becomes a null
     * LocalDate.
     */
    private Absence mapper(ResultSet resultSet) throws SQLException {
        Absence absence = new Absence();
        absence.setId(resultSet.getInt("id"));
        absence.setIdEleve(resultSet.getInt("idEleve"));
        absence.setIdClasse(resultSet.getInt("idClasse"));
        absence.setIdSemestre(resultSet.getInt("idSemestre"));
        Date dateFait = resultSet.getDate("dateFait");
        absence.setDateFait(dateFait != null ? dateFait.toLocalDate() : null);
        absence.setType(resultSet.getString("type"));
        absence.setDureeMinutes(resultSet.getInt("dureeMinutes"));
        absence.setJustifie(resultSet.getBoolean("justifie"));
        absence.setMotif(resultSet.getString("motif"));
        absence.setSupprime(resultSet.getBoolean("supprime"));
        return absence;
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw journaliser(...) and
     * the compiler sees that the catch block ends. The exception carries only a generic message;
     * the incident identifier, method name, driver message and stack trace go to the log. SLF4J
     * treats the trailing exception argument as the throwable to print.
     */
    private DataAccessException journaliser(String methode, SQLException cause) {
        DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", cause);
        logger.error("Erreur technique [{}] dans AbsenceDAOImpl.{}() : {}",
                erreur.getIdentifiantIncident(), methode, cause.getMessage(), cause);
        return erreur;
    }
}
