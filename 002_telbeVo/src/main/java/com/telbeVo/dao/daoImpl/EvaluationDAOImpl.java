/*
 * Persists evaluations in the evaluation table over JDBC: a titled assessment tied to one teaching
 * assignment and one semester, with a type and an optional date. Every method except the
 * saveEvaluation overload taking a Connection opens and closes its own DBConnexion connection.
 * That overload runs on the caller's connection and leaves it open, so its insert joins whatever
 * transaction the caller manages. Filtered reads bind one id and hand the statement to
 * executerEtMapper, which maps rows through mapResultSetToEvaluation. The type is stored as the
 * enum constant name, and the date passes between LocalDate and java.sql.Date with NULL allowed
 * both ways.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.EvaluationDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.Evaluation;
import com.telbeVo.models.TypeEvaluation;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvaluationDAOImpl implements EvaluationDAO {

    private static final Logger logger = LoggerFactory.getLogger(EvaluationDAOImpl.class);

    @Override
    public boolean saveEvaluation(Evaluation e) {
        // Placeholders follow this column list. When the insert succeeds, the key generated for id
        // is copied back into the passed evaluation.
        String sql = "INSERT INTO evaluation (idEnseignement, idSemestre, titre, type, dateEval) VALUES (?, ?, ?, ?, ?)";
        try (Connection cnx = DBConnexion.getConnection();
             PreparedStatement ps = cnx.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, e.getIdEnseignement());
            ps.setInt(2, e.getIdSemestre());
            ps.setString(3, e.getTitre());
            // getType() must not be null, since name() is called on it. The stored text is the
            // constant name, which mapResultSetToEvaluation turns back into the enum with valueOf.
            ps.setString(4, e.getType().name());
            setDateEvalNullable(ps,5, e);

            int rowAffected = ps.executeUpdate();
            if (rowAffected > 0) {
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) e.setId(rs.getInt(1));
                }
            }
            return rowAffected > 0;
        } catch (SQLException ex) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", ex);
            logger.error("Erreur technique [{}] dans EvaluationDAOImpl.saveEvaluation() : {}", erreur.getIdentifiantIncident(), ex.getMessage(), ex);
            throw erreur;
        }
    }

    @Override
    public boolean saveEvaluation(Connection cnx, Evaluation e) {
        String sql = "INSERT INTO evaluation (idEnseignement, idSemestre, titre, type, dateEval) VALUES (?, ?, ?, ?, ?)";
        // Only the statement is in try-with-resources, so this method neither closes the caller's
        // connection nor calls commit or rollback on it. Those steps stay with the caller.
        try (PreparedStatement ps = cnx.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, e.getIdEnseignement());
            ps.setInt(2, e.getIdSemestre());
            ps.setString(3, e.getTitre());
            ps.setString(4, e.getType().name());
            setDateEvalNullable(ps,5, e);

            int rowAffected = ps.executeUpdate();
            if (rowAffected > 0) {
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) e.setId(rs.getInt(1));
                }
            }
            return rowAffected > 0;
        } catch (SQLException ex) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", ex);
            // The SQLException is wrapped and rethrown as in the other methods. Any rollback of
            // the surrounding transaction is up to the caller that catches the
            // DataAccessException.
            logger.error("Erreur technique [{}] dans EvaluationDAOImpl.saveEvaluation(Connection) : {}", erreur.getIdentifiantIncident(), ex.getMessage(), ex);
            throw erreur;
        }
    }

    @Override
    public boolean updateEvaluation(Evaluation e) {
        // All five data columns are overwritten from the object, so a null date clears the stored
        // one. The method returns false when no row has this id.
        String sql = "UPDATE evaluation SET idEnseignement = ?, idSemestre = ?, titre = ?, type = ?, dateEval = ? WHERE id = ?";
        try (Connection cnx = DBConnexion.getConnection();
             PreparedStatement ps = cnx.prepareStatement(sql)) {
            ps.setInt(1, e.getIdEnseignement());
            ps.setInt(2, e.getIdSemestre());
            ps.setString(3, e.getTitre());
            ps.setString(4, e.getType().name());
            setDateEvalNullable(ps,5,e);
            ps.setInt(6, e.getId());

            int rowAffected = ps.executeUpdate();
            return rowAffected > 0;
        } catch (SQLException ex) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", ex);
            logger.error("Erreur technique [{}] dans EvaluationDAOImpl.updateEvaluation() : {}", erreur.getIdentifiantIncident(), ex.getMessage(), ex);
            throw erreur;
        }
    }

    @Override
    public boolean deleteEvaluation(int id) {
        // Unlike rows in the enseignement table, evaluations are removed physically, not flagged.
        // A false result means no row had this id.
        String sql = "DELETE FROM evaluation WHERE id = ?";
        try (Connection cnx = DBConnexion.getConnection();
             PreparedStatement ps = cnx.prepareStatement(sql)) {
            ps.setInt(1, id);
            int rowAffected = ps.executeUpdate();
            return rowAffected > 0;
        } catch (SQLException ex) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", ex);
            logger.error("Erreur technique [{}] dans EvaluationDAOImpl.deleteEvaluation() : {}", erreur.getIdentifiantIncident(), ex.getMessage(), ex);
            throw erreur;
        }
    }

    @Override
    public Evaluation getEvaluationById(int id) {
        String sql = "SELECT * FROM evaluation WHERE id = ?";
        try (Connection cnx = DBConnexion.getConnection();
             PreparedStatement ps = cnx.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return mapResultSetToEvaluation(rs);
                // An absent id yields null.
                return null;
            }
        } catch (SQLException ex) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", ex);
            logger.error("Erreur technique [{}] dans EvaluationDAOImpl.getEvaluationById() : {}", erreur.getIdentifiantIncident(), ex.getMessage(), ex);
            throw erreur;
        }
    }

    @Override
    public List<Evaluation> getAllEvaluations() {
        // Returns every row, with no filter or ordering. The nested try closes the statement
        // before the connection, the same as the combined form in the other methods.
        String sql = "SELECT * FROM evaluation";
        try (Connection cnx = DBConnexion.getConnection()) {
            try(PreparedStatement ps = cnx.prepareStatement(sql)) {
                return executerEtMapper(ps);
            }
        } catch (SQLException ex) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", ex);
            logger.error("Erreur technique [{}] dans EvaluationDAOImpl.getAllEvaluations() : {}", erreur.getIdentifiantIncident(), ex.getMessage(), ex);
            throw erreur;
        }
    }

    @Override
    public List<Evaluation> getEvaluationByEnseignement(int idEnseignement) {
        String sql = "SELECT * FROM evaluation WHERE idEnseignement = ?";
        try (Connection cnx = DBConnexion.getConnection();
             PreparedStatement ps = cnx.prepareStatement(sql)) {
            ps.setInt(1, idEnseignement);
            return executerEtMapper(ps);
        } catch (SQLException ex) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", ex);
            logger.error("Erreur technique [{}] dans EvaluationDAOImpl.getEvaluationByEnseignement() : {}", erreur.getIdentifiantIncident(), ex.getMessage(), ex);
            throw erreur;
        }
    }

    @Override
    public List<Evaluation> getEvaluationByClasse(int idClasse) {
        // Joins through enseignement to filter by class. The join does not test en.supprime, so
        // evaluations of flagged assignments are still listed, and the same holds for the subject
        // and professor variants below.
        String sql = "SELECT e.* FROM evaluation e JOIN enseignement en ON e.idEnseignement = en.id WHERE en.idClasse = ?";
        try (Connection cnx = DBConnexion.getConnection();
             PreparedStatement ps = cnx.prepareStatement(sql)) {
            ps.setInt(1, idClasse);
            return executerEtMapper(ps);
        } catch (SQLException ex) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", ex);
            logger.error("Erreur technique [{}] dans EvaluationDAOImpl.getEvaluationByClasse() : {}", erreur.getIdentifiantIncident(), ex.getMessage(), ex);
            throw erreur;
        }
    }

    @Override
    public List<Evaluation> getEvaluationByMatiere(int idMatiere) {
        String sql = "SELECT e.* FROM evaluation e JOIN enseignement en ON e.idEnseignement = en.id WHERE en.idMatiere = ?";
        try (Connection cnx = DBConnexion.getConnection();
             PreparedStatement ps = cnx.prepareStatement(sql)) {
            ps.setInt(1, idMatiere);
            return executerEtMapper(ps);
        } catch (SQLException ex) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", ex);
            logger.error("Erreur technique [{}] dans EvaluationDAOImpl.getEvaluationByMatiere() : {}", erreur.getIdentifiantIncident(), ex.getMessage(), ex);
            throw erreur;
        }
    }

    @Override
    public List<Evaluation> getEvaluationByProf(int idProf) {
        String sql = "SELECT e.* FROM evaluation e JOIN enseignement en ON e.idEnseignement = en.id WHERE en.idProf = ?";
        try (Connection cnx = DBConnexion.getConnection();
             PreparedStatement ps = cnx.prepareStatement(sql)) {
            ps.setInt(1, idProf);
            return executerEtMapper(ps);
        } catch (SQLException ex) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", ex);
            logger.error("Erreur technique [{}] dans EvaluationDAOImpl.getEvaluationByProf() : {}", erreur.getIdentifiantIncident(), ex.getMessage(), ex);
            throw erreur;
        }
    }

    @Override
    public List<Evaluation> getEvaluationBySemestre(int idSemestre) {
        // Filters on the evaluation's own semester column, with no join.
        String sql = "SELECT * FROM evaluation WHERE idSemestre = ?";
        try (Connection cnx = DBConnexion.getConnection();
             PreparedStatement ps = cnx.prepareStatement(sql)) {
            ps.setInt(1, idSemestre);
            return executerEtMapper(ps);
        } catch (SQLException ex) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", ex);
            logger.error("Erreur technique [{}] dans EvaluationDAOImpl.getEvaluationBySemestre() : {}", erreur.getIdentifiantIncident(), ex.getMessage(), ex);
            throw erreur;
        }
    }

    // Outils
    private List<Evaluation> executerEtMapper(PreparedStatement ps) throws SQLException {
        // Runs a statement whose parameters are already bound and maps each row; no rows gives an
        // empty list. The result set is closed here, while the statement is closed by the caller's
        // try-with-resources.
        List<Evaluation> evaluations = new ArrayList<>();
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) evaluations.add(mapResultSetToEvaluation(rs));
        }
        return evaluations;
    }

    /**
     * Binds the date as a typed SQL NULL when it is absent, otherwise converts the LocalDate with
     * Date.valueOf. Both inserts and the update use it at index 5.
     */
    private void setDateEvalNullable(PreparedStatement ps, int index, Evaluation e) throws SQLException {
        if (e.getDateEval() == null) {
            ps.setNull(index, Types.DATE);
        } else {
            ps.setDate(index, Date.valueOf(e.getDateEval()));
        }
    }

    private Evaluation mapResultSetToEvaluation(ResultSet rs) throws SQLException {
        Evaluation e = new Evaluation();
        e.setId(rs.getInt("id"));
        e.setIdEnseignement(rs.getInt("idEnseignement"));
        e.setIdSemestre(rs.getInt("idSemestre"));
        e.setTitre(rs.getString("titre"));
        // A stored type text that matches no TypeEvaluation constant makes valueOf throw
        // IllegalArgumentException, and a NULL type makes it throw NullPointerException. Neither
        // is a SQLException, so both pass through the callers unwrapped and unlogged.
        e.setType(TypeEvaluation.valueOf(rs.getString("type")));
        Date d = rs.getDate("dateEval");
        // getDate returns null for SQL NULL, which is kept as a null LocalDate rather than
        // converted.
        e.setDateEval(d != null ? d.toLocalDate() : null);
        return e;
    }
}
