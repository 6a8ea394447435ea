package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.SemestreDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.Semestre;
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
 * Implémentation de l'interface SemestreDAO.
 * Contient les méthodes pour interagir avec la base de données pour les opérations CRUD sur les semestres.
 * Utilise JDBC pour se connecter à la base de données et exécuter les requêtes SQL.
 * Les exceptions SQL sont capturées et transformées en DataAccessException pour être
 * gérées par les couches supérieures de l'application.
 */
public class SemestreDAOImpl implements SemestreDAO {
    /**
     * Same logging pattern as the other DAOs: the incident id in the log matches the one carried
     * by the thrown exception.
     */
    private static final Logger logger = LoggerFactory.getLogger(SemestreDAOImpl.class);
    /**
     * Insère un nouveau semestre dans la base de données.
     *
     * @param semestre Le semestre à sauvegarder
     * @return true si l'insertion a réussi, false sinon
     */
    @Override
    public boolean saveSemestre(Semestre semestre) {
        String sql = "INSERT INTO semestre (idAnnee, numero, dateDebut, dateFin) VALUES (?, ?, ?, ?)";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            preparedStatement.setInt(1, semestre.getIdAnnee());
            preparedStatement.setInt(2, semestre.getNumero());
            // Date.valueOf throws NullPointerException for a null LocalDate. That exception is not
            // an SQLException, so it escapes unwrapped; both dates must be set before saving.
            preparedStatement.setDate(3, Date.valueOf(semestre.getDateDebut()));
            preparedStatement.setDate(4, Date.valueOf(semestre.getDateFin()));

            int rowsAffected = preparedStatement.executeUpdate();
            // The generated id is written back into the semestre only when a row was inserted and
            // the driver returned a key.
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        semestre.setId(generatedKeys.getInt(1));
                    }
                }
            }
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans SemestreDAOImpl.saveSemestre() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Met à jour les informations d'un semestre existant dans la base de données.
     *
     * @param semestre Le semestre avec les nouvelles informations
     * @return true si la mise à jour a réussi, false sinon
     */
    @Override
    public boolean updateSemestre(Semestre semestre) {
        // Every column is overwritten, including idAnnee and numero, so the object must carry
        // complete values, not only the changed ones.
        String sql = "UPDATE semestre SET idAnnee = ?, numero = ?, dateDebut = ?, dateFin = ? WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, semestre.getIdAnnee());
            preparedStatement.setInt(2, semestre.getNumero());
            preparedStatement.setDate(3, Date.valueOf(semestre.getDateDebut()));
            preparedStatement.setDate(4, Date.valueOf(semestre.getDateFin()));
            // The id fills the fifth placeholder, the WHERE clause. If it matches no row, false is
            // returned.
            preparedStatement.setInt(5, semestre.getId());

            int rowsAffected = preparedStatement.executeUpdate();
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans SemestreDAOImpl.updateSemestre() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Supprime un semestre de la base de données.
     *
     * @param id L'ID du semestre à supprimer
     * @return true si la suppression a réussi, false sinon
     */
    @Override
    public boolean deleteSemestre(int id) {
        String sql = "DELETE FROM semestre WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            int rowsAffected = preparedStatement.executeUpdate();
            // False when no semestre has this id. This method does not consult estUtilise before
            // deleting.
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans SemestreDAOImpl.deleteSemestre() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Vérifie si un semestre est utilisé dans d'autres tables.
     *
     * @param id L'ID du semestre à vérifier
     * @return true si le semestre est utilisé, false sinon
     */
    @Override
    public boolean estUtilise(int id) {
        // A semester counts as used if any evaluation, cours, absence or conseil_classe row
        // references it. The whole expression yields one boolean row.
        String sql = "SELECT EXISTS (SELECT 1 FROM evaluation WHERE idSemestre = ?) " +
                "OR EXISTS (SELECT 1 FROM cours WHERE idSemestre = ?) " +
                "OR EXISTS (SELECT 1 FROM absence WHERE idSemestre = ?) " +
                "OR EXISTS (SELECT 1 FROM conseil_classe WHERE idSemestre = ?)";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            // There is one placeholder per subquery, all bound to the same id. If a table is added
            // to the query, this bound must grow with it, or execution fails on an unset
            // parameter.
            for (int i = 1; i <= 4; i++) {
                preparedStatement.setInt(i, id);
            }
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // Without a row, the result is false instead of an exception.
                return resultSet.next() && resultSet.getBoolean(1);
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans SemestreDAOImpl.estUtilise() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Récupère un semestre par son ID.
     *
     * @param id L'ID du semestre à récupérer
     * @return Le semestre correspondant si trouvé, null sinon
     */
    @Override
    public Semestre getSemestreById(int id) {
        String sql = "SELECT * FROM semestre WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            // A missing id returns null rather than throwing.
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return mapResultSetToSemestre(resultSet);
            }
            return null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans SemestreDAOImpl.getSemestreById() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Récupère tous les semestres de la base de données.
     *
     * @return Liste de tous les semestres
     */
    @Override
    public List<Semestre> getAllSemestres() {
        String sql = "SELECT * FROM semestre";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            // An empty table gives an empty list, never null.
            List<Semestre> semestres = new ArrayList<>();
            while (resultSet.next()) {
                semestres.add(mapResultSetToSemestre(resultSet));
            }
            return semestres;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans SemestreDAOImpl.getAllSemestres() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Récupère tous les semestres d'une année scolaire donnée.
     *
     * @param idAnnee ID de l'année scolaire
     * @return Liste des semestres pour cette année scolaire
     */
    @Override
    public List<Semestre> getSemestresByAnneeId(int idAnnee) {
        String sql = "SELECT * FROM semestre WHERE idAnnee = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idAnnee);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<Semestre> semestres = new ArrayList<>();
            while (resultSet.next()) {
                semestres.add(mapResultSetToSemestre(resultSet));
            }
            return semestres;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans SemestreDAOImpl.getSemestresByAnneeId() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Récupère un semestre spécifique d'une année scolaire donnée par son numero.
     *
     * @param idAnnee ID de l'année scolaire
     * @param numero Numero du semestre
     * @return Le semestre correspondant s'il existe, null sinon
     */
    @Override
    public Semestre getSemestreByAnneeIdAndNumero(int idAnnee, int numero) {
        // If several rows share idAnnee and numero, only the first returned is used. Without ORDER
        // BY, which one is not fixed.
        String sql = "SELECT * FROM semestre WHERE idAnnee = ? AND numero = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idAnnee);
            preparedStatement.setInt(2, numero);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return mapResultSetToSemestre(resultSet);
            }
            return null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans SemestreDAOImpl.getSemestreByAnneeIdAndNumero() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Convertit un ResultSet SQL en objet Semestre.
     *
     * @param resultSet ResultSet contenant les données d'un semestre
     * @return Objet Semestre complet
     * @throws SQLException En cas d'erreur d'accès aux données
     */
    private Semestre mapResultSetToSemestre(ResultSet resultSet) throws SQLException {
        // This is the shared mapper for every read in this class. The columns id, idAnnee, numero,
        // dateDebut and dateFin must exist under these names.
        Semestre semestre = new Semestre();
        semestre.setId(resultSet.getInt("id"));
        semestre.setIdAnnee(resultSet.getInt("idAnnee"));
        semestre.setNumero(resultSet.getInt("numero"));
        // getDate returns null for a NULL column, and toLocalDate would then throw
        // NullPointerException. Both date columns must therefore hold values.
        semestre.setDateDebut(resultSet.getDate("dateDebut").toLocalDate());
        semestre.setDateFin(resultSet.getDate("dateFin").toLocalDate());
        return semestre;
    }

}
