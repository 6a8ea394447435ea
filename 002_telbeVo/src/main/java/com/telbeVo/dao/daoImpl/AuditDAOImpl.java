/*
 * Records audit events in the journal_audit table and reads them back with optional filters.
 * enregistrer binds each field of an EvenementAudit, using the current time when none is given and
 * SQL NULL for absent integer ids, then stores the generated key on the event. rechercher builds
 * its WHERE clause and its parameter list together, one condition at a time, and maps each row
 * through mapResultSetToEvenement, which turns SQL NULL ids back into null. Both methods open
 * their own connection and convert SQLException into a logged, rethrown DataAccessException.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.AuditDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.EvenementAudit;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implémentation JDBC du DAO d'audit.
 */
public class AuditDAOImpl implements AuditDAO {

    private static final Logger logger = LoggerFactory.getLogger(AuditDAOImpl.class);

    @Override
    public boolean enregistrer(EvenementAudit evenement) {
        String sql = "INSERT INTO journal_audit (date_heure, id_utilisateur, nom_utilisateur, role, "
                + "action, entite, id_entite, details) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement preparedStatement = connexion.prepareStatement(
                        sql, Statement.RETURN_GENERATED_KEYS)) {

            // A null dateHeure is replaced by LocalDateTime.now() only for the bound value. The
            // event object itself keeps null; only the stored row gets the time.
            preparedStatement.setTimestamp(1, Timestamp.valueOf(
                    evenement.getDateHeure() == null ? LocalDateTime.now() : evenement.getDateHeure()));
            // The ids are Integer and may be null. setInt would throw while unboxing null, so
            // setEntierNullable writes SQL NULL instead.
            setEntierNullable(preparedStatement, 2, evenement.getIdUtilisateur());
            preparedStatement.setString(3, evenement.getNomUtilisateur());
            preparedStatement.setString(4, evenement.getRole());
            preparedStatement.setString(5, evenement.getAction());
            preparedStatement.setString(6, evenement.getEntite());
            setEntierNullable(preparedStatement, 7, evenement.getIdEntite());
            preparedStatement.setString(8, evenement.getDetails());

            int rowsAffected = preparedStatement.executeUpdate();
            // On success the generated key becomes the event's id, so the caller's object matches
            // the inserted row.
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        evenement.setId(generatedKeys.getInt(1));
                    }
                }
            }
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans AuditDAOImpl.enregistrer() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<EvenementAudit> rechercher(LocalDateTime debut, LocalDateTime fin,
            String nomUtilisateur, String action, int limite) {
        // "1 = 1" is always true and gives every optional filter a WHERE to follow with " AND
        // ...", whether or not an earlier filter was added.
        StringBuilder sql = new StringBuilder("SELECT * FROM journal_audit WHERE 1 = 1");
        // Each placeholder appended to sql gets its value added here in the same branch, so list
        // position i matches placeholder i + 1. For example, debut and action with limite 50 yield
        // "... WHERE 1 = 1 AND date_heure >= ? AND action = ? ORDER BY date_heure DESC, id DESC
        // LIMIT ?" with parameters [debut, action, 50].
        List<Object> parametres = new ArrayList<>();

        if (debut != null) {
            sql.append(" AND date_heure >= ?");
            parametres.add(Timestamp.valueOf(debut));
        }
        if (fin != null) {
            sql.append(" AND date_heure <= ?");
            parametres.add(Timestamp.valueOf(fin));
        }
        // Null or blank names skip the filter. Otherwise the trimmed value must equal
        // nom_utilisateur exactly, so "  admin " matches "admin".
        if (nomUtilisateur != null && !nomUtilisateur.isBlank()) {
            sql.append(" AND nom_utilisateur = ?");
            parametres.add(nomUtilisateur.trim());
        }
        if (action != null && !action.isBlank()) {
            sql.append(" AND action = ?");
            parametres.add(action.trim());
        }
        // Newest first, with id DESC ordering events that share a date_heure. limite is always
        // bound, so it must be a value the database accepts for LIMIT.
        sql.append(" ORDER BY date_heure DESC, id DESC LIMIT ?");
        parametres.add(limite);

        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement preparedStatement = connexion.prepareStatement(sql.toString())) {
            // setObject lets the driver take the SQL type from each value: Timestamp for the
            // dates, String for name and action, Integer for the limit.
            for (int i = 0; i < parametres.size(); i++) {
                preparedStatement.setObject(i + 1, parametres.get(i));
            }

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                List<EvenementAudit> evenements = new ArrayList<>();
                while (resultSet.next()) {
                    evenements.add(mapResultSetToEvenement(resultSet));
                }
                return evenements;
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans AuditDAOImpl.rechercher() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Binds an optional integer: SQL NULL of type INTEGER when valeur is null, otherwise its int
     * value.
     */
    private static void setEntierNullable(PreparedStatement preparedStatement, int index, Integer valeur)
            throws SQLException {
        if (valeur == null) {
            preparedStatement.setNull(index, Types.INTEGER);
        } else {
            preparedStatement.setInt(index, valeur);
        }
    }

    private EvenementAudit mapResultSetToEvenement(ResultSet resultSet) throws SQLException {
        EvenementAudit evenement = new EvenementAudit();
        evenement.setId(resultSet.getInt("id"));
        Timestamp dateHeure = resultSet.getTimestamp("date_heure");
        // A NULL date_heure maps to null instead of failing on toLocalDateTime.
        evenement.setDateHeure(dateHeure == null ? null : dateHeure.toLocalDateTime());
        // getInt returns 0 for SQL NULL, so wasNull is checked right after, before any other
        // column is read, to map NULL to null rather than 0.
        int idUtilisateur = resultSet.getInt("id_utilisateur");
        evenement.setIdUtilisateur(resultSet.wasNull() ? null : idUtilisateur);
        evenement.setNomUtilisateur(resultSet.getString("nom_utilisateur"));
        evenement.setRole(resultSet.getString("role"));
        evenement.setAction(resultSet.getString("action"));
        evenement.setEntite(resultSet.getString("entite"));
        int idEntite = resultSet.getInt("id_entite");
        evenement.setIdEntite(resultSet.wasNull() ? null : idEntite);
        evenement.setDetails(resultSet.getString("details"));
        return evenement;
    }
}
