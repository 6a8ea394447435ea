/*
 * Stores and reads planned spending amounts in the budgetdepense table, each tied to a category id
 * and a year id. saveBudget inserts a row and writes the generated key back onto the object.
 * updateBudget changes only the planned amount of an existing row. The two getters fetch one
 * budget by category and year, or every budget of a year, both through mapper. Each method opens
 * and closes its own connection and turns SQLException into a logged, rethrown
 * DataAccessException.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.BudgetDepenseDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.BudgetDepense;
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

/**
 * Implémentation JDBC du DAO des budgets de dépenses provisionnels.
 */
public class BudgetDepenseDAOImpl implements BudgetDepenseDAO {

    private static final Logger logger = LoggerFactory.getLogger(BudgetDepenseDAOImpl.class);

    @Override
    public boolean saveBudget(BudgetDepense budget) {
        String sql = "INSERT INTO budgetdepense (idCategorie, idAnnee, montantPrevu) VALUES (?, ?, ?)";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            preparedStatement.setInt(1, budget.getIdCategorie());
            preparedStatement.setInt(2, budget.getIdAnnee());
            // The amount is bound as given, with no range check, so zero or negative values reach
            // the database unchanged.
            preparedStatement.setDouble(3, budget.getMontantPrevu());

            int rowsAffected = preparedStatement.executeUpdate();
            // The generated key is read only after a row was inserted. It is copied into the
            // budget's id, so a later updateBudget call on the same object targets this row.
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        budget.setId(generatedKeys.getInt(1));
                    }
                }
            }
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans BudgetDepenseDAOImpl.saveBudget() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean updateBudget(BudgetDepense budget) {
        // Category and year are never changed by an update; only montantPrevu of the row with the
        // budget's id is rewritten, and an unknown id gives false.
        String sql = "UPDATE budgetdepense SET montantPrevu = ? WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setDouble(1, budget.getMontantPrevu());
            preparedStatement.setInt(2, budget.getId());
            return preparedStatement.executeUpdate() > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans BudgetDepenseDAOImpl.updateBudget() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public BudgetDepense getBudgetByCategorieEtAnnee(int idCategorie, int idAnnee) {
        // If several rows share this category and year, only the first one returned is mapped;
        // null is returned when none match.
        String sql = "SELECT * FROM budgetdepense WHERE idCategorie = ? AND idAnnee = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idCategorie);
            preparedStatement.setInt(2, idAnnee);
            ResultSet resultSet = preparedStatement.executeQuery();
            // next() both tests for a row and positions on it, so mapper runs only when a first
            // row exists.
            return resultSet.next() ? mapper(resultSet) : null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans BudgetDepenseDAOImpl.getBudgetByCategorieEtAnnee() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<BudgetDepense> getBudgetsByAnnee(int idAnnee) {
        String sql = "SELECT * FROM budgetdepense WHERE idAnnee = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idAnnee);
            ResultSet resultSet = preparedStatement.executeQuery();

            // A year without budgets yields an empty list, not null. Row order is the database's,
            // as there is no ORDER BY.
            List<BudgetDepense> budgets = new ArrayList<>();
            while (resultSet.next()) {
                budgets.add(mapper(resultSet));
            }
            return budgets;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans BudgetDepenseDAOImpl.getBudgetsByAnnee() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Shared by both getters, so these column names must match the budgetdepense table. It reads
     * only the current row and does not move the cursor.
     */
    private BudgetDepense mapper(ResultSet resultSet) throws SQLException {
        BudgetDepense budget = new BudgetDepense();
        budget.setId(resultSet.getInt("id"));
        budget.setIdCategorie(resultSet.getInt("idCategorie"));
        budget.setIdAnnee(resultSet.getInt("idAnnee"));
        budget.setMontantPrevu(resultSet.getDouble("montantPrevu"));
        return budget;
    }
}
