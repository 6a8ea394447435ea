/*
 * Stores and reads rows of the note table through JDBC, turning each row into a Note and each
 * group of a class and semester's rows into NotesAgregees. Most methods open their own connection
 * from DBConnexion and close it before returning. The saveNote, updateNote and deleteNote
 * overloads that take a Connection run on the caller's connection and leave it open, so several
 * writes can run in one transaction the caller commits or rolls back. Every read that builds Note
 * objects goes through mapResultSetToNote. Each SQLException is wrapped in a DataAccessException,
 * logged with that exception's incident identifier and rethrown.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.NoteDAO;
import com.telbeVo.dao.dto.NotesAgregees;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.Note;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoteDAOImpl implements NoteDAO {

    private static final Logger logger = LoggerFactory.getLogger(NoteDAOImpl.class);

    /**
     * Inserts the note on a connection of its own and, on success, writes the database-generated
     * key back into the same Note object, so the caller can read note.getId() after the call.
     */
    @Override
    public boolean saveNote(Note note) {
        // The id column is left out so the database assigns it; the four placeholders are filled
        // below in this exact column order.
        String sql = "INSERT INTO note (idEval, idEleve, valeur, appreciation) VALUES (?, ?, ?, ?)";

        // Connection and statement are both closed when the try block ends, whether it returns or
        // throws.
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            preparedStatement.setInt(1, note.getIdEval());
            preparedStatement.setInt(2, note.getIdEleve());
            preparedStatement.setDouble(3, note.getValeur());
            preparedStatement.setString(4, note.getAppreciation());

            int rowsAffected = preparedStatement.executeUpdate();

            // Generated keys are read only when a row was actually inserted; if the driver returns
            // no key row, the note's id is left as it was.
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        note.setId(generatedKeys.getInt(1));
                    }
                }
            }

            return rowsAffected > 0;
        } catch (SQLException e) {
            // Wrapping the SQLException keeps JDBC types out of callers, and logging the same
            // erreur's incident identifier that is thrown lets a reported incident be matched to
            // this log line, which also carries the SQL message and stack trace.
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans NoteDAOImpl.saveNote() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Overwrites every column of the row whose id is note.getId(); all four fields are written, so
     * a field left unset on the Note replaces the stored value.
     */
    @Override
    public boolean updateNote(Note note) {
        String sql = "UPDATE note SET idEval = ?, idEleve = ?, valeur = ?, appreciation = ? WHERE id = ?";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, note.getIdEval());
            preparedStatement.setInt(2, note.getIdEleve());
            preparedStatement.setDouble(3, note.getValeur());
            preparedStatement.setString(4, note.getAppreciation());
            // The id goes in the fifth placeholder because it belongs to the WHERE clause that
            // follows the four SET values.
            preparedStatement.setInt(5, note.getId());

            int rowsAffected = preparedStatement.executeUpdate();
            // Returns false rather than throwing when no row has that id, for example an id of 0
            // on a Note that was never saved.
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans NoteDAOImpl.updateNote() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Deletes by primary key; a missing id gives 0 affected rows and so false, not an exception.
     */
    @Override
    public boolean deleteNote(int id) {
        String sql = "DELETE FROM note WHERE id = ?";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, id);

            int rowsAffected = preparedStatement.executeUpdate();
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans NoteDAOImpl.deleteNote() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /** Variante utilisant une connexion fournie par l'appelant. */
    @Override
    public boolean saveNote(Connection connexion, Note note) {
        String sql = "INSERT INTO note (idEval, idEleve, valeur, appreciation) VALUES (?, ?, ?, ?)";
        // Only the statement is in the try-with-resources, so the caller's connection stays open
        // and its commit or rollback stays with the caller; on failure the exception propagates
        // and the caller decides what to do with its transaction.
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            preparedStatement.setInt(1, note.getIdEval());
            preparedStatement.setInt(2, note.getIdEleve());
            preparedStatement.setDouble(3, note.getValeur());
            preparedStatement.setString(4, note.getAppreciation());
            int rowsAffected = preparedStatement.executeUpdate();
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        // As in the self-connecting saveNote, the generated key is copied into the
                        // caller's Note.
                        note.setId(generatedKeys.getInt(1));
                    }
                }
            }
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans NoteDAOImpl.saveNote(Connection) : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean updateNote(Connection connexion, Note note) {
        // Same statement and parameter order as updateNote(Note), but run on the caller's
        // connection, which is not closed here.
        String sql = "UPDATE note SET idEval = ?, idEleve = ?, valeur = ?, appreciation = ? WHERE id = ?";
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, note.getIdEval());
            preparedStatement.setInt(2, note.getIdEleve());
            preparedStatement.setDouble(3, note.getValeur());
            preparedStatement.setString(4, note.getAppreciation());
            preparedStatement.setInt(5, note.getId());
            return preparedStatement.executeUpdate() > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans NoteDAOImpl.updateNote(Connection) : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean deleteNote(Connection connexion, int id) {
        // Deletes on the caller's connection; like the other overloads, false means no row matched
        // the id.
        String sql = "DELETE FROM note WHERE id = ?";
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            return preparedStatement.executeUpdate() > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans NoteDAOImpl.deleteNote(Connection) : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public Note getNoteById(int id) {
        // SELECT * returns every column of note, including the id, idEval, idEleve, valeur and
        // appreciation names that mapResultSetToNote reads.
        String sql = "SELECT * FROM note WHERE id = ?";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, id);

            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return mapResultSetToNote(resultSet);
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans NoteDAOImpl.getNoteById() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }

        // Reached only when no row matched, so callers must handle a null result for an unknown
        // id.
        return null;
    }

    @Override
    public List<Note> getAllNotes() {
        // No WHERE clause, so every row of the table is loaded; an empty table yields an empty
        // list, not null.
        String sql = "SELECT * FROM note";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {

            List<Note> notes = new ArrayList<>();
            while (resultSet.next()) {
                notes.add(mapResultSetToNote(resultSet));
            }
            return notes;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans NoteDAOImpl.getAllNotes() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Note> getNotesByEvaluationId(int idEval) {
        // Returns all notes of one evaluation, or an empty list if it has none.
        String sql = "SELECT * FROM note WHERE idEval = ?";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idEval);

            ResultSet resultSet = preparedStatement.executeQuery();
            List<Note> notes = new ArrayList<>();
            while (resultSet.next()) {
                notes.add(mapResultSetToNote(resultSet));
            }
            return notes;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans NoteDAOImpl.getNotesByEvaluationId() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Note> getNotesByEleveId(int idEleve) {
        // Returns all notes of one student across all evaluations, or an empty list.
        String sql = "SELECT * FROM note WHERE idEleve = ?";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idEleve);

            ResultSet resultSet = preparedStatement.executeQuery();
            List<Note> notes = new ArrayList<>();
            while (resultSet.next()) {
                notes.add(mapResultSetToNote(resultSet));
            }
            return notes;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans NoteDAOImpl.getNotesByEleveId() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public Note getNoteByEvaluationAndEleve(int idEval, int idEleve) {
        // Looks up a student's note for one evaluation by the two foreign keys.
        String sql = "SELECT * FROM note WHERE idEval = ? AND idEleve = ?";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idEval);
            preparedStatement.setInt(2, idEleve);

            ResultSet resultSet = preparedStatement.executeQuery();
            // Only one row is read; if several rows match the pair, one of them is returned and
            // the others are ignored, and null comes back when none match.
            if (resultSet.next()) {
                return mapResultSetToNote(resultSet);
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans NoteDAOImpl.getNoteByEvaluationAndEleve() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }

        return null;
    }

    @Override
    public List<Note> getNotesByEleveIdAndMatiereId(int idEleve, int idMatiere) {
        // Reaches the subject through note, then evaluation, then enseignement; selecting only n.*
        // keeps the result's columns the same as a plain note row, so mapResultSetToNote can map
        // it.
        String sql = "SELECT n.* FROM note n " +
                     "JOIN evaluation ev ON n.idEval = ev.id " +
                     "JOIN enseignement en ON ev.idEnseignement = en.id " +
                     "WHERE n.idEleve = ? AND en.idMatiere = ?";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idEleve);
            preparedStatement.setInt(2, idMatiere);

            ResultSet resultSet = preparedStatement.executeQuery();
            List<Note> notes = new ArrayList<>();
            while (resultSet.next()) {
                notes.add(mapResultSetToNote(resultSet));
            }
            return notes;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans NoteDAOImpl.getNotesByEleveIdAndMatiereId() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Calcul SQL des agrégats : moyenne des devoirs, compteurs et note de
     * composition pour chaque couple (enseignement, élève) de la classe/semestre.
     */
    @Override
    public List<NotesAgregees> getAgregatsParClasseEtSemestre(int idClasse, int idSemestre) {
        // Groups per (enseignement, student) and splits evaluations by type with CASE inside the
        // aggregates. For a student with two DEVOIR notes 12 and 14 and one COMPOSITION 15, the
        // row holds moyenneDevoirs 13.0, nombreDevoirs 2, noteComposition 15.0, nombreCompositions
        // 1. With two compositions 11 and 16, MAX keeps 16 and the count is 2. With no DEVOIR, AVG
        // of only NULLs gives NULL while COUNT gives 0. Rows whose enseignement has supprime =
        // TRUE are excluded.
        String sql =
            "SELECT ev.idEnseignement, n.idEleve, " +
            "       AVG(CASE WHEN ev.type = 'DEVOIR' THEN n.valeur END)      AS moyenneDevoirs, " +
            "       COUNT(CASE WHEN ev.type = 'DEVOIR' THEN 1 END)          AS nombreDevoirs, " +
            "       MAX(CASE WHEN ev.type = 'COMPOSITION' THEN n.valeur END) AS noteComposition, " +
            "       COUNT(CASE WHEN ev.type = 'COMPOSITION' THEN 1 END)     AS nombreCompositions " +
            "FROM note n " +
            "JOIN evaluation ev  ON ev.id = n.idEval " +
            "JOIN enseignement e ON e.id  = ev.idEnseignement " +
            "WHERE e.idClasse = ? AND ev.idSemestre = ? AND e.supprime = FALSE " +
            "GROUP BY ev.idEnseignement, n.idEleve";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idClasse);
            preparedStatement.setInt(2, idSemestre);

            ResultSet resultSet = preparedStatement.executeQuery();
            List<NotesAgregees> agregats = new ArrayList<>();
            while (resultSet.next()) {
                // The two averages are read with getObject(..., Double.class) so an SQL NULL stays
                // null, telling "no mark" apart from a mark of 0, while the counts use getInt
                // since COUNT is never NULL.
                agregats.add(new NotesAgregees(
                        resultSet.getInt("idEnseignement"),
                        resultSet.getInt("idEleve"),
                        resultSet.getObject("moyenneDevoirs", Double.class),
                        resultSet.getInt("nombreDevoirs"),
                        resultSet.getObject("noteComposition", Double.class),
                        resultSet.getInt("nombreCompositions")
                ));
            }
            return agregats;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans NoteDAOImpl.getAgregatsParClasseEtSemestre() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Builds a Note from the current row without moving the cursor; the caller must already have
     * called next().
     */
    private Note mapResultSetToNote(ResultSet resultSet) throws SQLException {
        Note note = new Note();
        note.setId(resultSet.getInt("id"));
        note.setIdEval(resultSet.getInt("idEval"));
        note.setIdEleve(resultSet.getInt("idEleve"));
        // getDouble returns 0.0 for an SQL NULL valeur, so a missing value reads as 0, and a NULL
        // appreciation comes back as null.
        note.setValeur(resultSet.getDouble("valeur"));
        note.setAppreciation(resultSet.getString("appreciation"));
        return note;
    }
}
