/*
 * Persists and reads expense categories in the categoriedepense table over JDBC. Every method
 * opens its own connection through DBConnexion and closes it before returning, so no transaction
 * spans two calls. Deletion is logical: a row gets supprime = TRUE and stays in the table. Lookups
 * that filter on supprime = FALSE hide such rows, while getCategorieById and
 * getCategorieByNomMemeSupprimee still return them. Every SQLException is logged with an incident
 * identifier and rethrown as an unchecked DataAccessException, so callers see no checked SQL
 * errors.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.CategorieDepenseDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.CategorieDepense;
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

public class CategorieDepenseDAOImpl implements CategorieDepenseDAO {

    private static final Logger logger = LoggerFactory.getLogger(CategorieDepenseDAOImpl.class);

    @Override
    public boolean saveCategorie(CategorieDepense categorie) {
        // Insertion de la catégorie dans la base de données
        String sql = "INSERT INTO categoriedepense (nom, codeComptable) VALUES (?, ?)";
        // Both resources close in reverse order when the block exits, whether it returns normally
        // or throws.
        try (Connection connexion = DBConnexion.getConnection();
            PreparedStatement preparedStatement = connexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            
            preparedStatement.setString(1, categorie.getNom());
            preparedStatement.setString(2, categorie.getCodeComptable());

            // RETURN_GENERATED_KEYS, passed when the statement was prepared, is what makes
            // getGeneratedKeys usable below.
            int rowsAffected = preparedStatement.executeUpdate();
            if (rowsAffected > 0) {
                // Keys are read only when a row was inserted. If the driver reports no key, the
                // category's id is left as it was while the method still returns true.
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        // The caller's object is updated in place, so after a successful save the
                        // same instance carries the database id.
                        categorie.setId(generatedKeys.getInt(1));
                    }
                }
            }
            return rowsAffected > 0;
        }catch(SQLException e){
            // The same identifier goes into the log line and stays on the thrown exception, so a
            // reported incident can be matched to its stack trace. Every method in this class
            // follows this pattern.
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CategorieDepenseDAOImpl.saveCategorie() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean updateCategorie(CategorieDepense categorie) {
        // Mise à jour de la catégorie dans la base de données
        String sql = "UPDATE categoriedepense SET nom = ?, codeComptable = ? WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
            PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setString(1, categorie.getNom());
            preparedStatement.setString(2, categorie.getCodeComptable());
            // The id binds the WHERE clause. If no row has this id, nothing is updated and false
            // is returned rather than an exception.
            preparedStatement.setInt(3, categorie.getId());

            return preparedStatement.executeUpdate() > 0;
        }catch(SQLException e){
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CategorieDepenseDAOImpl.updateCategorie() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean deleteCategorie(int id) {
        // Suppression logique de la catégorie dans la base de données (marquage comme supprimé)
        String sql = "UPDATE categoriedepense SET supprime = TRUE WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
            PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            // The row is kept and only flagged, so a second delete of the same id still matches
            // it. Its result depends on how the driver counts matched rows.
            preparedStatement.setInt(1, id);

            return preparedStatement.executeUpdate() > 0;
        }catch(SQLException e){
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CategorieDepenseDAOImpl.deleteCategorie() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public CategorieDepense getCategorieById(int id) {
        // Récupération de la catégorie par son ID dans la base de données
        String sql = "SELECT * FROM categoriedepense WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
            PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();

            // Returns null when no row matches. A logically deleted row is still returned here,
            // with supprime set to true.
            return resultSet.next() ? mapper(resultSet) : null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CategorieDepenseDAOImpl.getCategorieById() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<CategorieDepense> getAllCategories() {
        // Récupération de toutes les catégories marquées comme non supprimées
        String sql = "SELECT * FROM categoriedepense WHERE supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
            PreparedStatement preparedStatement = connexion.prepareStatement(sql);
            ResultSet resultSet = preparedStatement.executeQuery()) {

            // When no active category exists, the result is an empty list, never null.
            List<CategorieDepense> categories = new ArrayList<>();
            while (resultSet.next()) {
                categories.add(mapper(resultSet));
            }
            return categories;
        }catch(SQLException e){
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CategorieDepenseDAOImpl.getAllCategories() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public CategorieDepense getCategorieByNom(String nom) {
        // Récupération de la catégorie par son nom parmi les catégories non supprimées
        String sql = "SELECT * FROM categoriedepense WHERE nom = ? AND supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
            PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setString(1, nom);
            ResultSet resultSet = preparedStatement.executeQuery();

            // Only the first returned row is mapped. If several active rows share a name, which
            // one comes first is not fixed, because the query has no ORDER BY.
            return resultSet.next() ? mapper(resultSet) : null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CategorieDepenseDAOImpl.getCategorieByNom() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }
    
    @Override
    public CategorieDepense getCategorieByNomMemeSupprimee(String nom) {
        // Récupération de la catégorie par son nom, qu'elle soit supprimée ou non
        String sql = "SELECT * FROM categoriedepense WHERE nom = ?";
        try (Connection connexion = DBConnexion.getConnection();
            PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setString(1, nom);
            ResultSet resultSet = preparedStatement.executeQuery();

            // Unlike getCategorieByNom, this also finds a flagged row, which lets a caller detect
            // a name that is taken only by a deleted category.
            return resultSet.next() ? mapper(resultSet) : null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CategorieDepenseDAOImpl.getCategorieByNomMemeSupprimee() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Reads the row the cursor is currently on, so the caller must already have called next() and
     * got true. The column labels must match the table's column names.
     */
    private CategorieDepense mapper(ResultSet resultSet) throws SQLException {
        // Mapping du ResultSet vers un objet CategorieDepense
        CategorieDepense categorie = new CategorieDepense();
        categorie.setId(resultSet.getInt("id"));
        categorie.setNom(resultSet.getString("nom"));
        categorie.setCodeComptable(resultSet.getString("codeComptable"));
        // Carrying the flag on the model lets callers of the unfiltered lookups tell deleted
        // categories from active ones.
        categorie.setSupprime(resultSet.getBoolean("supprime"));
        return categorie;
    }
}
