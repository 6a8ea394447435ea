package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.SalleDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.Salle;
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
 * Implémentation de l'interface SalleDAO.
 * Contient les méthodes pour interagir avec la base de données pour les opérations CRUD sur les salles.
 * Utilise JDBC pour se connecter à la base de données et exécuter les requêtes SQL.
 * Les exceptions SQL sont capturées et transformées en DataAccessException pour être
 * gérées par les couches supérieures de l'application.
 */

public class SalleDAOImpl implements SalleDAO {
    /**
     * One logger per class. Each failure logs the incident identifier of the DataAccessException
     * it then throws, so a logged error can be matched to the exception the caller receives.
     */
    private static final Logger logger = LoggerFactory.getLogger(SalleDAOImpl.class);
    /**
     * Insère une nouvelle salle dans la base de données.
     *
     * @param salle La salle à sauvegarder
     * @return true si l'insertion a réussi, false sinon
     */
    @Override
    public boolean saveSalle(Salle salle) {
        String sql = "INSERT INTO salle (nom, capacite, batiment) VALUES (?, ?, ?)";
        // Each method opens its own connection, and try-with-resources closes it on return or on
        // exception, so no transaction spans two DAO calls.
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            preparedStatement.setString(1, salle.getNom());
            preparedStatement.setInt(2, salle.getCapacite());
            preparedStatement.setString(3, salle.getBatiment());
            int rowsAffected = preparedStatement.executeUpdate();
            // Keys are read only after a row was actually inserted. If the driver returns no key
            // row, the salle keeps its previous id while the method still returns true.
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        salle.setId(generatedKeys.getInt(1));
                    }
                }
            }
            return rowsAffected > 0;
        } catch (SQLException e) {
            // DataAccessException is unchecked, since these methods declare no throws. Every
            // SQLException leaves the DAO wrapped in it, with the original kept as cause.
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            // SLF4J fills the two placeholders with the incident id and the message, then treats
            // the trailing e as the throwable and logs its stack trace.
            logger.error("Erreur technique [{}] dans SalleDAOImpl.saveSalle() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Met à jour les informations d'une salle existante dans la base de données.
     *
     * @param salle La salle avec les nouvelles informations
     * @return true si la mise à jour a réussi, false sinon
     */
    @Override
    public boolean updateSalle(Salle salle) {
        String sql = "UPDATE salle SET nom = ?, capacite = ?, batiment = ? WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setString(1, salle.getNom());
            preparedStatement.setInt(2, salle.getCapacite());
            preparedStatement.setString(3, salle.getBatiment());
            // The id is bound last because it fills the WHERE placeholder. If no row has this id,
            // nothing changes and false is returned.
            preparedStatement.setInt(4, salle.getId());

            int rowsAffected = preparedStatement.executeUpdate();
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans SalleDAOImpl.updateSalle() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Supprime une salle de la base de données.
     *
     * @param id L'ID de la salle à supprimer
     * @return true si la suppression a réussi, false sinon
     */
    @Override
    public boolean deleteSalle(int id) {
        String sql = "DELETE FROM salle WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            int rowsAffected = preparedStatement.executeUpdate();
            // False when no salle has this id. This method does not consult estUtilisee, so rows
            // in cours that point at the salle are not checked here.
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans SalleDAOImpl.deleteSalle() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Récupère une salle par son ID.
     *
     * @param id L'ID de la salle à récupérer
     * @return La salle correspondante si elle existe, null sinon
     */
    @Override
    public Salle getSalleById(int id) {
        // Rows are mapped by column name, so the table must expose id, nom, capacite and batiment.
        String sql = "SELECT * FROM salle WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                Salle salle = new Salle();
                salle.setId(resultSet.getInt("id"));
                salle.setNom(resultSet.getString("nom"));
                // JDBC getInt returns 0 for SQL NULL, so a salle with no stored capacity reads as
                // capacity 0.
                salle.setCapacite(resultSet.getInt("capacite"));
                salle.setBatiment(resultSet.getString("batiment"));
                return salle;
            }
            return null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans SalleDAOImpl.getSalleById() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Récupère toutes les salles de la base de données.
     *
     * @return Liste des salles
     */
    @Override
    public List<Salle> getAllSalles() {
        String sql = "SELECT * FROM salle";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            // An empty table gives an empty list, never null.
            List<Salle> salles = new ArrayList<>();
            while (resultSet.next()) {
                Salle salle = new Salle();
                salle.setId(resultSet.getInt("id"));
                salle.setNom(resultSet.getString("nom"));
                salle.setCapacite(resultSet.getInt("capacite"));
                salle.setBatiment(resultSet.getString("batiment"));
                salles.add(salle);
            }
            return salles;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans SalleDAOImpl.getAllSalles() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Récupère une salle par son nom.
     *
     * @param nom Le nom de la salle à récupérer
     * @return La salle correspondante si elle existe, null sinon
     */
    @Override
    public Salle getSalleByNom(String nom) {
        // If several salles share this name, only the first row returned is used. Without ORDER
        // BY, which one that is is not fixed.
        String sql = "SELECT * FROM salle WHERE nom = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setString(1, nom);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                Salle salle = new Salle();
                salle.setId(resultSet.getInt("id"));
                salle.setNom(resultSet.getString("nom"));
                salle.setCapacite(resultSet.getInt("capacite"));
                salle.setBatiment(resultSet.getString("batiment"));
                return salle;
            }
            return null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans SalleDAOImpl.getSalleByNom() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Récupère toutes les salles dans un bâtiment spécifique.
     *
     * @param batiment Le nom du bâtiment
     * @return Liste des salles dans ce bâtiment
     */
    @Override
    public List<Salle> getSallesByBatiment(String batiment) {
        // Plain equality, so a null argument matches no row, because "= NULL" is never true in
        // SQL.
        String sql = "SELECT * FROM salle WHERE batiment = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setString(1, batiment);
            ResultSet resultSet = preparedStatement.executeQuery();

            List<Salle> salles = new ArrayList<>();
            while (resultSet.next()) {
                Salle salle = new Salle();
                salle.setId(resultSet.getInt("id"));
                salle.setNom(resultSet.getString("nom"));
                salle.setCapacite(resultSet.getInt("capacite"));
                salle.setBatiment(resultSet.getString("batiment"));
                salles.add(salle);
            }
            return salles;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans SalleDAOImpl.getSallesByBatiment() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Récupère toutes les salles de capacité minimale donnée.
     *
     * @param capacite Le nombre minimal de places souhaité
     * @return Liste des salles avec au moins la capacité demandée
     */
    @Override
    public List<Salle> getSallesByCapaciteMin(int capacite) {
        // The bound is inclusive: with capacite 30, rooms of 30 and 45 match, 29 does not. Rows
        // with a NULL capacity never match.
        String sql = "SELECT * FROM salle WHERE capacite >= ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, capacite);
            ResultSet resultSet = preparedStatement.executeQuery();

            List<Salle> salles = new ArrayList<>();
            while (resultSet.next()) {
                Salle salle = new Salle();
                salle.setId(resultSet.getInt("id"));
                salle.setNom(resultSet.getString("nom"));
                salle.setCapacite(resultSet.getInt("capacite"));
                salle.setBatiment(resultSet.getString("batiment"));
                salles.add(salle);
            }
            return salles;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans SalleDAOImpl.getSallesByCapaciteMin() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Vérifie si une salle est utilisée dans des cours.
     *
     * @param id L'ID de la salle à vérifier
     * @return true si la salle est référencée dans au moins un cours
     */
    @Override
    public boolean estUtilisee(int id) {
        // EXISTS always yields exactly one boolean row, true as soon as one cours references the
        // salle.
        String sql = "SELECT EXISTS (SELECT 1 FROM cours WHERE idSalle = ?)";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // The next() guard makes the result false rather than an exception if no row comes
                // back.
                return resultSet.next() && resultSet.getBoolean(1);
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans SalleDAOImpl.estUtilisee() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

}
