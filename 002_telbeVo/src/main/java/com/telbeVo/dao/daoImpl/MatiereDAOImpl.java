/*
 * Stores and reads subjects in the matiere table over JDBC. Each method takes its own connection
 * from DBConnexion, runs one parameterized statement, copies the id, nom and code columns onto
 * Matiere objects, and lets try-with-resources close the connection and statement, so calls share
 * no state except the logger. Deletion is soft: it sets the supprime flag, and the full listing
 * and the searches by code, name, enseignement and classe keep only rows where that flag is false.
 * Every SQLException is wrapped in a DataAccessException whose incident identifier is logged
 * before the exception is thrown to the caller.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.MatiereDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.Matiere;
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

public class MatiereDAOImpl implements MatiereDAO {
    /**
     * Shared by all methods to record technical failures with their incident identifier; being
     * static, every instance of the DAO writes through the same logger.
     */
    private static final Logger logger =
            LoggerFactory.getLogger(MatiereDAOImpl.class);

    @Override
    public boolean saveMatiere(Matiere matiere) {
        // The id column is not given here; the database supplies it and it is read back below
        // through the generated keys.
        String sql = "INSERT INTO matiere (nom, code) VALUES (?, ?)";
        // RETURN_GENERATED_KEYS asks the driver, when the statement is prepared, to make the new
        // id available to getGeneratedKeys below.
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            preparedStatement.setString(1, matiere.getNom());
            preparedStatement.setString(2, matiere.getCode());
            int rowsAffected = preparedStatement.executeUpdate();
            // The key is only read when a row was inserted; the passed Matiere is updated in
            // place, so the caller can use its id afterwards, for example in updateMatiere.
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    // If the driver returns no key row, the insert still counts as success but the
                    // object's id stays as it was.
                    if (generatedKeys.next()) {
                        matiere.setId(generatedKeys.getInt(1));
                    }
                }
            }
            // A single-row INSERT reports 1 affected row, so true here means the subject was
            // written.
            return rowsAffected > 0;
        } catch (SQLException e) {
            // The SQLException is kept as the cause, so the driver's error stays attached to what
            // the caller receives.
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'acc\u00e9der aux donn\u00e9es.",
                    e
            );
            // The incident identifier is logged next to the driver message and stack trace, so a
            // reported error can be traced back to this entry.
            logger.error(
                    "Erreur technique [{}] dans MatiereDAOImpl.saveMatiere() : {}",
                    erreur.getIdentifiantIncident(),
                    e.getMessage(),
                    e
            );
            throw erreur;
        }
    }

    @Override
    public boolean updateMatiere(Matiere matiere) {
        // Matches on id alone, without checking supprime, so a soft-deleted subject can still be
        // renamed; the Matiere must carry the id of an existing row.
        String sql = "UPDATE matiere SET nom = ?, code = ? WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setString(1, matiere.getNom());
            preparedStatement.setString(2, matiere.getCode());
            preparedStatement.setInt(3, matiere.getId());
            int rowsAffected = preparedStatement.executeUpdate();
            // false means no row has that id; nothing is inserted in that case.
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'acc\u00e9der aux donn\u00e9es.",
                    e
            );
            logger.error(
                    "Erreur technique [{}] dans MatiereDAOImpl.updateMatiere() : {}",
                    erreur.getIdentifiantIncident(),
                    e.getMessage(),
                    e
            );
            throw erreur;
        }
    }

    @Override
    public boolean deleteMatiere(int id) {
        // The row stays in the table and keeps its id, so enseignement rows pointing to it still
        // resolve; only the reads that filter on supprime stop returning it.
        String sql = "UPDATE matiere SET supprime = TRUE WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            int rowsAffected = preparedStatement.executeUpdate();
            // false when no row has the given id.
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'acc\u00e9der aux donn\u00e9es.",
                    e
            );
            logger.error(
                    "Erreur technique [{}] dans MatiereDAOImpl.deleteMatiere() : {}",
                    erreur.getIdentifiantIncident(),
                    e.getMessage(),
                    e
            );
            throw erreur;
        }
    }

    @Override
    public Matiere getMatiereById(int id) {
        // Unlike the other reads, this lookup does not filter on supprime, so it also returns
        // subjects that were soft-deleted.
        String sql = "SELECT * FROM matiere WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();
            // Only the first row is used; with no match the method returns null rather than
            // throwing, so callers must check for null.
            if (resultSet.next()) {
                Matiere matiere = new Matiere();
                matiere.setId(resultSet.getInt("id"));
                matiere.setNom(resultSet.getString("nom"));
                matiere.setCode(resultSet.getString("code"));
                return matiere;
            }
            return null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'acc\u00e9der aux donn\u00e9es.",
                    e
            );
            logger.error(
                    "Erreur technique [{}] dans MatiereDAOImpl.getMatiereById() : {}",
                    erreur.getIdentifiantIncident(),
                    e.getMessage(),
                    e
            );
            throw erreur;
        }
    }

    @Override
    public List<Matiere> getAllMatieres() {
        // Only subjects not marked as deleted are listed.
        String sql = "SELECT * FROM matiere WHERE supprime = FALSE";
        // The query has no parameters, so the ResultSet can be opened in the resource list and is
        // closed together with the statement and connection.
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            List<Matiere> matieres = new ArrayList<>();
            while (resultSet.next()) {
                Matiere matiere = new Matiere();
                matiere.setId(resultSet.getInt("id"));
                matiere.setNom(resultSet.getString("nom"));
                matiere.setCode(resultSet.getString("code"));
                matieres.add(matiere);
            }
            // Returns an empty list, never null, when no active subject exists.
            return matieres;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'acc\u00e9der aux donn\u00e9es.",
                    e
            );
            logger.error(
                    "Erreur technique [{}] dans MatiereDAOImpl.getAllMatieres() : {}",
                    erreur.getIdentifiantIncident(),
                    e.getMessage(),
                    e
            );
            throw erreur;
        }
    }


    @Override
    public Matiere getMatiereByEnseignement(int idEnseignement) {
        // The join goes from the enseignement row with the given id to the subject it references;
        // if that subject is soft-deleted, the result is null even though the enseignement exists.
        String sql = "SELECT m.* FROM matiere m JOIN enseignement e ON m.id = e.idMatiere WHERE e.id = ? AND m.supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idEnseignement);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                Matiere matiere = new Matiere();
                matiere.setId(resultSet.getInt("id"));
                matiere.setNom(resultSet.getString("nom"));
                matiere.setCode(resultSet.getString("code"));
                return matiere;
            }
            return null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'acc\u00e9der aux donn\u00e9es.",
                    e
            );
            logger.error(
                    "Erreur technique [{}] dans MatiereDAOImpl.getMatiereByEnseignement() : {}",
                    erreur.getIdentifiantIncident(),
                    e.getMessage(),
                    e
            );
            throw erreur;
        }
    }

    @Override
    public Matiere getMatiereByCode(String code) {
        // Exact match on code among non-deleted subjects; if several such rows share a code, only
        // the first one returned is used, and the query fixes no order.
        String sql = "SELECT * FROM matiere WHERE code = ? AND supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setString(1, code);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                Matiere matiere = new Matiere();
                matiere.setId(resultSet.getInt("id"));
                matiere.setNom(resultSet.getString("nom"));
                matiere.setCode(resultSet.getString("code"));
                return matiere;
            }
            // null when no active subject has this code.
            return null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'acc\u00e9der aux donn\u00e9es.",
                    e
            );
            logger.error(
                    "Erreur technique [{}] dans MatiereDAOImpl.getMatiereByCode() : {}",
                    erreur.getIdentifiantIncident(),
                    e.getMessage(),
                    e
            );
            throw erreur;
        }
    }

    @Override
    public List<Matiere> findByNom(String nom) {
        String sql = "SELECT * FROM matiere WHERE nom LIKE ? AND supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            // The name is wrapped in % wildcards for a contains search: nom "math" becomes
            // "%math%", which matches both "mathematiques" and "algebre et math". Any % or _
            // inside nom is passed through and also acts as a wildcard, an empty nom gives "%%"
            // and matches every non-null name, and a null nom becomes the text "%null%".
            preparedStatement.setString(1, "%" + nom + "%");
            ResultSet resultSet = preparedStatement.executeQuery();
            List<Matiere> matieres = new ArrayList<>();
            while (resultSet.next()) {
                Matiere matiere = new Matiere();
                matiere.setId(resultSet.getInt("id"));
                matiere.setNom(resultSet.getString("nom"));
                matiere.setCode(resultSet.getString("code"));
                matieres.add(matiere);
            }
            return matieres;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'acc\u00e9der aux donn\u00e9es.",
                    e
            );
            logger.error(
                    "Erreur technique [{}] dans MatiereDAOImpl.findByNom() : {}",
                    erreur.getIdentifiantIncident(),
                    e.getMessage(),
                    e
            );
            throw erreur;
        }
    }

    @Override
    public List<Matiere> getMatieresByClasse(int idClasse) {
        // DISTINCT collapses duplicates when a subject has several enseignement rows in the same
        // classe, for example one per semester, so each subject appears once.
        String sql = "SELECT DISTINCT m.* FROM matiere m JOIN enseignement e ON m.id = e.idMatiere WHERE e.idClasse = ? AND m.supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idClasse);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<Matiere> matieres = new ArrayList<>();
            while (resultSet.next()) {
                Matiere matiere = new Matiere();
                matiere.setId(resultSet.getInt("id"));
                matiere.setNom(resultSet.getString("nom"));
                matiere.setCode(resultSet.getString("code"));
                matieres.add(matiere);
            }
            return matieres;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'acc\u00e9der aux donn\u00e9es.",
                    e
            );
            logger.error(
                    "Erreur technique [{}] dans MatiereDAOImpl.getMatieresByClasse() : {}",
                    erreur.getIdentifiantIncident(),
                    e.getMessage(),
                    e
            );
            throw erreur;
        }
    }

    @Override
    public List<Matiere> getMatieresByClasseAndSemestre(int idClasse, int idSemestre) {
        // Without DISTINCT, a subject with two enseignement rows for the same classe and semestre
        // appears twice in the list.
        String sql = "SELECT m.* FROM matiere m JOIN enseignement e ON m.id = e.idMatiere WHERE e.idClasse = ? AND e.idSemestre = ? AND m.supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idClasse);
            preparedStatement.setInt(2, idSemestre);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<Matiere> matieres = new ArrayList<>();
            while (resultSet.next()) {
                Matiere matiere = new Matiere();
                matiere.setId(resultSet.getInt("id"));
                matiere.setNom(resultSet.getString("nom"));
                matiere.setCode(resultSet.getString("code"));
                matieres.add(matiere);
            }
            // Empty list when the classe has no active subject in that semestre.
            return matieres;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'acc\u00e9der aux donn\u00e9es.",
                    e
            );
            logger.error(
                    "Erreur technique [{}] dans MatiereDAOImpl.getMatieresByClasseAndSemestre() : {}",
                    erreur.getIdentifiantIncident(),
                    e.getMessage(),
                    e
            );
            throw erreur;
        }
    }

}
