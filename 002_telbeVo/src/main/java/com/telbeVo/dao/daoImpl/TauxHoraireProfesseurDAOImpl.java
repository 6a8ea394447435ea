/*
 * Stores and reads teacher hourly rates, each a row holding a teacher id, an amount per hour and
 * an effective date. This keeps a rate history per teacher and resolves the rate in force on a
 * given day. Every method except the connection-taking lookup opens and closes its own connection
 * from DBConnexion. Rows become model objects through mapper, and any SQLException is logged with
 * an incident identifier and rethrown as a DataAccessException.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.TauxHoraireProfesseurDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.TauxHoraireProfesseur;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TauxHoraireProfesseurDAOImpl implements TauxHoraireProfesseurDAO {

    private static final Logger logger = LoggerFactory.getLogger(TauxHoraireProfesseurDAOImpl.class);

    // Requête partagée par les deux méthodes de résolution du taux applicable
    // (l'une ouvre sa propre connexion, l'autre réutilise celle fournie par l'appelant).
    // Si aucun taux n'existe pour le professeur à cette date, le résultat est vide.
    private static final String SQL_TAUX_APPLICABLE =
            "SELECT * FROM taux_horaire_professeur WHERE idProfesseur = ? AND dateEffet <= ? "
                    + "ORDER BY dateEffet DESC LIMIT 1";

    /**
     * Inserts one rate and writes the database-generated id back into the given object, so after a
     * true return taux.getId() holds the new row's id. When no key comes back, the id stays as it
     * was.
     */
    @Override
    public boolean saveTaux(TauxHoraireProfesseur taux) {
        String sql = "INSERT INTO taux_horaire_professeur (idProfesseur, montantParHeure, dateEffet) VALUES (?, ?, ?)";

        try (Connection conn = DBConnexion.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            stmt.setInt(1, taux.getIdProfesseur());
            stmt.setDouble(2, taux.getMontantParHeure());
            // Date.valueOf throws NullPointerException on a null date, so a rate without an
            // effective date fails before the insert and is not wrapped by the catch below.
            stmt.setDate(3, java.sql.Date.valueOf(taux.getDateEffet()));

            int affectedRows = stmt.executeUpdate();

            if (affectedRows > 0) {
                try (ResultSet keys = stmt.getGeneratedKeys()) {
                    if (keys.next()) {
                        taux.setId(keys.getInt(1));
                    }
                }
            }
            return affectedRows > 0;

        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans TauxHoraireProfesseurDAOImpl.saveTaux() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Returns null, not an exception, when no row has this id.
     */
    @Override
    public TauxHoraireProfesseur getTauxById(int id) {
        String sql = "SELECT * FROM taux_horaire_professeur WHERE id = ?";

        try (Connection conn = DBConnexion.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, id);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                return mapper(rs);
            }
            return null;

        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans TauxHoraireProfesseurDAOImpl.getTauxById() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Orders rates by newest effective date first. An unknown teacher gives an empty list, never
     * null.
     */
    @Override
    public List<TauxHoraireProfesseur> getHistoriqueByProfesseur(int idProfesseur) {
        String sql = "SELECT * FROM taux_horaire_professeur WHERE idProfesseur = ? ORDER BY dateEffet DESC";

        try (Connection conn = DBConnexion.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, idProfesseur);
            ResultSet rs = stmt.executeQuery();
            List<TauxHoraireProfesseur> historique = new ArrayList<>();
            while (rs.next()) {
                historique.add(mapper(rs));
            }
            return historique;

        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans TauxHoraireProfesseurDAOImpl.getHistoriqueByProfesseur() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Récupère le taux applicable : le plus récent dont la dateEffet est <= date donnée
     * (ordre décroissant + LIMIT 1 renvoie le taux le plus proche qui n'est pas dans le futur).
     */
    @Override
    public TauxHoraireProfesseur getTauxApplicable(int idProfesseur, LocalDate date) {
        try (Connection conn = DBConnexion.getConnection();
             PreparedStatement stmt = conn.prepareStatement(SQL_TAUX_APPLICABLE)) {
            stmt.setInt(1, idProfesseur);
            stmt.setDate(2, Date.valueOf(date));
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                return mapper(rs);
            }
            // Example: with rates effective on days 1, 10 and 20 of a month and a query date of
            // day 15, only days 1 and 10 pass the filter, and the descending order puts day 10
            // first. A query date before day 1 leaves no row and gives null.
            return null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans TauxHoraireProfesseurDAOImpl.getTauxApplicable() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Même résolution que {@link #getTauxApplicable(int, LocalDate)}, mais réutilise la connexion
     * fournie au lieu d'en ouvrir une nouvelle.
     *
     * Ne ferme PAS la connexion fournie : c'est l'appelant qui en est propriétaire.
     */
    @Override
    public TauxHoraireProfesseur getTauxApplicable(Connection connexion, int idProfesseur, LocalDate date) {
        // Only the statement and result set are resources here, so they close while connexion
        // stays open for the caller.
        try (PreparedStatement stmt = connexion.prepareStatement(SQL_TAUX_APPLICABLE)) {
            stmt.setInt(1, idProfesseur);
            stmt.setDate(2, Date.valueOf(date));
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return mapper(rs);
                }
                return null;
            }
        } catch (SQLException e) {
            // SQL errors are still wrapped and logged here. The method does not touch the caller's
            // connection, so rolling back or closing it stays the caller's job.
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans TauxHoraireProfesseurDAOImpl.getTauxApplicable(Connection) : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Reads the current row by column name, so the caller must have moved the cursor onto a row. A
     * NULL dateEffet leaves the model's date unset instead of failing on toLocalDate.
     */
    private TauxHoraireProfesseur mapper(ResultSet rs) throws SQLException {
        TauxHoraireProfesseur taux = new TauxHoraireProfesseur();
        taux.setId(rs.getInt("id"));
        taux.setIdProfesseur(rs.getInt("idProfesseur"));
        taux.setMontantParHeure(rs.getDouble("montantParHeure"));
        Date dateEffet = rs.getDate("dateEffet");
        if (dateEffet != null) {
            taux.setDateEffet(dateEffet.toLocalDate());
        }
        return taux;
    }
}
