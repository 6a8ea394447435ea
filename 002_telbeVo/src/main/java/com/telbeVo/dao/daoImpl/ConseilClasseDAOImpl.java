/*
 * Records and reads class council decisions in conseil_classe, identified by student and semester.
 * enregistrer upserts the decision, proposed series and observations with MySQL ON DUPLICATE KEY
 * UPDATE and copies any returned key into the object. findByEleveEtSemestre returns one decision
 * or null, and findBySemestre collects every row of a semester. All three open their own
 * connection and share mapper for rows and journaliser for turning SQL errors into logged
 * DataAccessExceptions.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.ConseilClasseDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.ConseilClasse;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConseilClasseDAOImpl implements ConseilClasseDAO {

    private static final Logger logger = LoggerFactory.getLogger(ConseilClasseDAOImpl.class);

    // Une décision par élève et par semestre : la décision enregistrée remplace la
    // précédente (décision, série proposée, observations) via ON DUPLICATE KEY UPDATE.
    @Override
    public boolean enregistrer(ConseilClasse conseil) {
        // The key columns and id are not in the UPDATE list, so an existing row keeps its id,
        // student and semester and only the three text columns change.
        String sql = "INSERT INTO conseil_classe (idEleve, idSemestre, decisionPassage, serieProposee, observations) "
                + "VALUES (?, ?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE decisionPassage = VALUES(decisionPassage), "
                + "                        serieProposee   = VALUES(serieProposee), "
                + "                        observations    = VALUES(observations)";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
            // Values are bound in the INSERT column order: student, semester, decision, series,
            // observations.
            preparedStatement.setInt(1, conseil.getIdEleve());
            preparedStatement.setInt(2, conseil.getIdSemestre());
            preparedStatement.setString(3, conseil.getDecisionPassage());
            preparedStatement.setString(4, conseil.getSerieProposee());
            preparedStatement.setString(5, conseil.getObservations());
            int lignesAffectees = preparedStatement.executeUpdate();
            // Keys are read only when at least one row was affected; if the driver returns none,
            // the object's id is left unchanged.
            if (lignesAffectees > 0) {
                try (ResultSet clesGenerees = preparedStatement.getGeneratedKeys()) {
                    if (clesGenerees.next()) {
                        conseil.setId(clesGenerees.getInt(1));
                    }
                }
            }
            // Un ON DUPLICATE KEY UPDATE renvoie 1 ou 2 selon l'INSERT ou l'UPDATE, les deux sont des succès.
            return lignesAffectees >= 0;
        } catch (SQLException e) {
            throw journaliser("enregistrer", e);
        }
    }

    @Override
    public ConseilClasse findByEleveEtSemestre(int idEleve, int idSemestre) {
        // Only the first matching row is mapped, and null means no decision is recorded for that
        // student and semester.
        String sql = "SELECT * FROM conseil_classe WHERE idEleve = ? AND idSemestre = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idEleve);
            preparedStatement.setInt(2, idSemestre);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                return resultSet.next() ? mapper(resultSet) : null;
            }
        } catch (SQLException e) {
            throw journaliser("findByEleveEtSemestre", e);
        }
    }

    @Override
    public List<ConseilClasse> findBySemestre(int idSemestre) {
        String sql = "SELECT * FROM conseil_classe WHERE idSemestre = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idSemestre);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // A semester with no decisions gives an empty list, not null.
                List<ConseilClasse> decisions = new ArrayList<>();
                while (resultSet.next()) {
                    decisions.add(mapper(resultSet));
                }
                return decisions;
            }
        } catch (SQLException e) {
            throw journaliser("findBySemestre", e);
        }
    }

    /**
     * Reads the row the cursor is already on and never moves it, so callers must call next()
     * first; column names must match conseil_classe.
     */
    private ConseilClasse mapper(ResultSet resultSet) throws SQLException {
        ConseilClasse conseil = new ConseilClasse();
        conseil.setId(resultSet.getInt("id"));
        conseil.setIdEleve(resultSet.getInt("idEleve"));
        conseil.setIdSemestre(resultSet.getInt("idSemestre"));
        conseil.setDecisionPassage(resultSet.getString("decisionPassage"));
        conseil.setSerieProposee(resultSet.getString("serieProposee"));
        conseil.setObservations(resultSet.getString("observations"));
        return conseil;
    }

    // Journalise la SQLException avec un identifiant d'incident, puis la transforme en
    // DataAccessException non contrôlée.
    private DataAccessException journaliser(String methode, SQLException cause) {
        // The exception is returned rather than thrown so callers can write throw
        // journaliser(...), which lets the compiler see every catch block end in a throw.
        DataAccessException erreur = new DataAccessException("Impossible d'acc\u00e9der aux donn\u00e9es.", cause);
        logger.error("Erreur technique [{}] dans ConseilClasseDAOImpl.{}() : {}",
                erreur.getIdentifiantIncident(), methode, cause.getMessage(), cause);
        return erreur;
    }

}
