/*
 * Moves expenses between the depense table and Depense objects through JDBC. Each public method
 * opens its own connection from DBConnexion and closes it with try-with-resources, so no state is
 * shared between calls besides the static logger. Writes bind Depense fields to positional
 * parameters, and reads turn each row into a new Depense through the private mapper. Deletion only
 * sets the supprime flag; the list and sum queries filter on supprime = FALSE, but the lookup by
 * id does not. Each method wraps a SQLException in a DataAccessException, logs it with that
 * exception's incident identifier and rethrows it, so callers see no checked exception.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.DepenseDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.Depense;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implémentation JDBC de l'interface DepenseDAO.
 *
 * Gère les opérations CRUD sur la table 'depense' :
 *
 *   - saveDepense                      → INSERT
 *   - updateDepense                    → UPDATE
 *   - deleteDepense                    → SUPPRESSION LOGIQUE
 *   - getDepenseById                   → SELECT par id
 *   - getAllDepenses                   → SELECT tout
 *   - getDepensesByCategorieEtAnnee()  → SELECT par catégorie + année
 *   - getDepensesByAnnee()             → SELECT par année
 *   - getMontantTotalByCategorieEtAnnee() → SELECT SUM par catégorie + année
 */
public class DepenseDAOImpl implements DepenseDAO {
    /**
     * Static and shared by all instances; each error line carries the incident identifier so a log
     * entry can be matched to the exception the caller received.
     */
    private static final Logger logger = LoggerFactory.getLogger(DepenseDAOImpl.class);

    // ==================================================================================
    // CRÉATION
    // ==================================================================================

    /**
     * Sauvegarde une nouvelle dépense dans la base de données.
     * en utilisant Statement.RETURN_GENERATED_KEYS pour récupérer l'id.
     */
    @Override
    public boolean saveDepense(Depense depense) {
        // The eight placeholders are bound by position, so the column order here must match
        // setters 1 to 8 below; id and supprime are not listed and are left to the database.
        String sql = "INSERT INTO depense " +
                "(idCategorie, idAnnee, libelle, montant, date, modePaiement, reference, cheminJustificatif) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        // RETURN_GENERATED_KEYS asks the driver to hand back the new row's key, which is read
        // after executeUpdate to fill in the Depense id.
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {

            preparedStatement.setInt(1, depense.getIdCategorie());
            preparedStatement.setInt(2, depense.getIdAnnee());
            preparedStatement.setString(3, depense.getLibelle());
            preparedStatement.setDouble(4, depense.getMontant());
            // Date.valueOf throws NullPointerException when the LocalDate is null; that is not a
            // SQLException, so it leaves the method without being wrapped or logged.
            preparedStatement.setDate(5, Date.valueOf(depense.getDate()));
            preparedStatement.setString(6, depense.getModePaiement());
            preparedStatement.setString(7, depense.getReference());
            preparedStatement.setString(8, depense.getCheminJustificatif());

            int rowsAffected = preparedStatement.executeUpdate();

            // The key is read only when a row was inserted; if the driver returns no key, the id
            // on the Depense stays unchanged while the method still returns true.
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        depense.setId(generatedKeys.getInt(1));
                    }
                }
            }
            return rowsAffected > 0;

        } catch (SQLException e) {
            // The SQLException is passed as the last logger argument, so SLF4J prints its stack
            // trace, while the same exception also becomes the cause of the one thrown.
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans DepenseDAOImpl.saveDepense() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    // ==================================================================================
    // MODIFICATION
    // ==================================================================================

    @Override
    public boolean updateDepense(Depense depense) {
        // idAnnee, reference and supprime are not in the SET list, so an update keeps their stored
        // values whatever the Depense holds; the row is chosen by id alone.
        String sql = "UPDATE depense SET idCategorie = ?, libelle = ?, montant = ?, " +
                "date = ?, modePaiement = ?, cheminJustificatif = ? WHERE id = ?";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, depense.getIdCategorie());
            preparedStatement.setString(2, depense.getLibelle());
            preparedStatement.setDouble(3, depense.getMontant());
            preparedStatement.setDate(4, Date.valueOf(depense.getDate()));
            preparedStatement.setString(5, depense.getModePaiement());
            preparedStatement.setString(6, depense.getCheminJustificatif());
            // The id goes into the seventh placeholder, the one in the WHERE clause, after the six
            // SET values.
            preparedStatement.setInt(7, depense.getId());

            // Returns false when no row matched the id, for example an id of 0 on a Depense that
            // was never saved.
            return preparedStatement.executeUpdate() > 0;

        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans DepenseDAOImpl.updateDepense() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    // ==================================================================================
    // SUPPRESSION LOGIQUE
    // ==================================================================================

    @Override
    public boolean deleteDepense(int id) {
        // Suppression logique : supprime = TRUE au lieu de supprimer physiquement
        String sql = "UPDATE depense SET supprime = TRUE WHERE id = ?";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            // The row stays in the table with its flag set, and the list and sum methods then skip
            // it; false means no row was affected.
            preparedStatement.setInt(1, id);
            return preparedStatement.executeUpdate() > 0;

        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans DepenseDAOImpl.deleteDepense() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    // ==================================================================================
    // LECTURE
    // ==================================================================================

    /**
     * Récupère une dépense par son identifiant.
     * @return la dépense si trouvée, null sinon
     */
    @Override
    public Depense getDepenseById(int id) {
        // There is no supprime filter here, so a logically deleted expense is still returned by
        // its id.
        String sql = "SELECT * FROM depense WHERE id = ?";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, id);
            // This ResultSet is not in the resource list; it is closed when the statement that
            // produced it is closed.
            ResultSet resultSet = preparedStatement.executeQuery();

            // Only the first row is mapped, and the result is null when the id matches nothing.
            return resultSet.next() ? mapper(resultSet) : null;

        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans DepenseDAOImpl.getDepenseById() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Récupère toutes les dépenses non supprimées.
     */
    @Override
    public List<Depense> getAllDepenses() {
        String sql = "SELECT * FROM depense WHERE supprime = FALSE";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {

            // With no matching rows the loop never runs and an empty list is returned, not null.
            List<Depense> depenses = new ArrayList<>();
            while (resultSet.next()) {
                depenses.add(mapper(resultSet));
            }
            return depenses;

        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans DepenseDAOImpl.getAllDepenses() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Récupère les dépenses d'une catégorie pour une année donnée.
     */
    @Override
    public List<Depense> getDepensesByCategorieEtAnnee(int idCategorie, int idAnnee) {
        String sql = "SELECT * FROM depense WHERE idCategorie = ? AND idAnnee = ? AND supprime = FALSE";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idCategorie);
            preparedStatement.setInt(2, idAnnee);

            // The statement must be created and its parameters bound before the query runs, which
            // is why the ResultSet is opened inside the block instead of in the resource list.
            ResultSet resultSet = preparedStatement.executeQuery();
            List<Depense> depenses = new ArrayList<>();
            while (resultSet.next()) {
                depenses.add(mapper(resultSet));
            }
            return depenses;

        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans DepenseDAOImpl.getDepensesByCategorieEtAnnee() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Récupère toutes les dépenses d'une année donnée (toutes catégories).
     */
    @Override
    public List<Depense> getDepensesByAnnee(int idAnnee) {
        // Same pattern as the category query, without the idCategorie condition, so every category
        // of the year is returned.
        String sql = "SELECT * FROM depense WHERE idAnnee = ? AND supprime = FALSE";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idAnnee);
            ResultSet resultSet = preparedStatement.executeQuery();

            List<Depense> depenses = new ArrayList<>();
            while (resultSet.next()) {
                depenses.add(mapper(resultSet));
            }
            return depenses;

        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans DepenseDAOImpl.getDepensesByAnnee() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Calcule le montant total des dépenses d'une catégorie pour une année.
     * @return le montant total (0 si aucune dépense)
     */
    @Override
    public double getMontantTotalByCategorieEtAnnee(int idCategorie, int idAnnee) {
        // SUM over no rows gives SQL NULL in a single row; for amounts 120.5 and 79.5 the total is
        // 200.0.
        String sql = "SELECT SUM(montant) AS total FROM depense " +
                "WHERE idCategorie = ? AND idAnnee = ? AND supprime = FALSE";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idCategorie);
            preparedStatement.setInt(2, idAnnee);

            ResultSet resultSet = preparedStatement.executeQuery();
            // getDouble returns 0 for a SQL NULL, so a year and category with no expense yields
            // 0.0 through the first branch as well.
            return resultSet.next() ? resultSet.getDouble("total") : 0.0;

        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans DepenseDAOImpl.getMontantTotalByCategorieEtAnnee() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    // ==================================================================================
    // MAPPEUR ResultSet → Depense
    // ==================================================================================

    private Depense mapper(ResultSet resultSet) throws SQLException {
        // Reads the row the cursor is on by column name; callers must already have moved it there
        // with next().
        Depense depense = new Depense();

        // getInt returns 0 for a NULL column, so a missing key shows up as 0, not null.
        depense.setId(resultSet.getInt("id"));
        depense.setIdCategorie(resultSet.getInt("idCategorie"));
        depense.setIdAnnee(resultSet.getInt("idAnnee"));
        depense.setLibelle(resultSet.getString("libelle"));
        depense.setMontant(resultSet.getDouble("montant"));

        // The null check is needed because calling toLocalDate on a null date would throw; the
        // Depense date then keeps whatever its constructor left.
        Date date = resultSet.getDate("date");
        if (date != null) depense.setDate(date.toLocalDate());

        depense.setModePaiement(resultSet.getString("modePaiement"));
        depense.setReference(resultSet.getString("reference"));
        depense.setCheminJustificatif(resultSet.getString("cheminJustificatif"));
        // getBoolean returns false for NULL, so a row with no flag is read as not deleted.
        depense.setSupprime(resultSet.getBoolean("supprime"));

        return depense;
    }
}
