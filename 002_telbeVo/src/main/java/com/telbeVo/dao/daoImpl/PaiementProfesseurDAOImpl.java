/*
 * Stores and reads teacher payment rows in the paiement_professeur table through JDBC. Inserts
 * bind eight columns through renseignerParametres and write the generated key back into the
 * object. Reads turn each row into an object through mapper, and the list queries skip rows
 * flagged supprime, newest datePaiement first. Two methods take the caller's Connection so they
 * can run inside one transaction, while the others open and close their own connection from
 * DBConnexion. Every SQLException is wrapped in a DataAccessException whose incident identifier is
 * logged before the exception is rethrown.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.PaiementProfesseurDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.PaiementProfesseur;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implémentation JDBC de l'accès à la table {@code paiement_professeur}.
 */
public class PaiementProfesseurDAOImpl implements PaiementProfesseurDAO {

    private static final Logger logger = LoggerFactory.getLogger(PaiementProfesseurDAOImpl.class);

    /**
     * The column order here fixes parameter indexes 1 to 8 as set in renseignerParametres, so the
     * two must change together.
     */
    private static final String SQL_INSERT = "INSERT INTO paiement_professeur "
            + "(idProfesseur, modeRemuneration, periodeDebut, periodeFin, montant, "
            + "datePaiement, modePaiement, reference) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Uses its own connection from DBConnexion, closed when the try ends, so this insert cannot
     * join a caller's transaction. Returns true when at least one row was inserted.
     */
    @Override
    public boolean savePaiement(PaiementProfesseur p) {
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(SQL_INSERT, Statement.RETURN_GENERATED_KEYS)) {
            renseignerParametres(preparedStatement, p);
            int rowsAffected = preparedStatement.executeUpdate();
            // Keys are read only after a successful insert; if the driver returns no key row, the
            // id on p keeps its previous value.
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        p.setId(generatedKeys.getInt(1));
                    }
                }
            }
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementProfesseurDAOImpl.savePaiement() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Same insert on the caller's connection, which is neither closed nor committed here, so the
     * caller decides when the transaction ends. This lets it follow
     * existePaiementSalaireFixePourMois on the same connection and lock.
     */
    @Override
    public boolean savePaiement(Connection connexion, PaiementProfesseur p) {
        try (PreparedStatement preparedStatement = connexion.prepareStatement(SQL_INSERT, Statement.RETURN_GENERATED_KEYS)) {
            renseignerParametres(preparedStatement, p);
            int rowsAffected = preparedStatement.executeUpdate();
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        p.setId(generatedKeys.getInt(1));
                    }
                }
            }
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementProfesseurDAOImpl.savePaiement(Connection) : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Returns null when no row has this id. Unlike the list queries, it does not filter on
     * supprime, so a soft-deleted payment is still returned.
     */
    @Override
    public PaiementProfesseur getPaiementById(int id) {
        String sql = "SELECT * FROM paiement_professeur WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();
            return resultSet.next() ? mapper(resultSet) : null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementProfesseurDAOImpl.getPaiementById() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Returns an empty list, never null, when nothing matches.
     */
    @Override
    public List<PaiementProfesseur> getAllPaiements() {
        String sql = "SELECT * FROM paiement_professeur WHERE supprime = FALSE ORDER BY datePaiement DESC";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            List<PaiementProfesseur> paiements = new ArrayList<>();
            while (resultSet.next()) {
                paiements.add(mapper(resultSet));
            }
            return paiements;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementProfesseurDAOImpl.getAllPaiements() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Same filter and order as getAllPaiements, limited to one teacher; an unknown id gives an
     * empty list.
     */
    @Override
    public List<PaiementProfesseur> getPaiementsByProfesseur(int idProfesseur) {
        String sql = "SELECT * FROM paiement_professeur WHERE idProfesseur = ? AND supprime = FALSE ORDER BY datePaiement DESC";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idProfesseur);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<PaiementProfesseur> paiements = new ArrayList<>();
            while (resultSet.next()) {
                paiements.add(mapper(resultSet));
            }
            return paiements;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementProfesseurDAOImpl.getPaiementsByProfesseur() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Counts non-deleted SALAIRE_FIXE payments whose periodeDebut falls in the given month and
     * year, with mois on the 1 to 12 scale that MONTH returns. Example: mois 3 matches any period
     * starting in the third month of annee, whatever its periodeFin.
     */
    @Override
    public boolean existePaiementSalaireFixePourMois(Connection connexion, int idProfesseur, int mois, int annee) {
        // Connexion fournie par l'appelant : le verrou FOR UPDATE dure jusqu'à la fin de sa transaction.
        String sql = "SELECT COUNT(*) AS total FROM paiement_professeur "
                + "WHERE idProfesseur = ? AND modeRemuneration = 'SALAIRE_FIXE' AND supprime = FALSE "
                + "AND MONTH(periodeDebut) = ? AND YEAR(periodeDebut) = ? FOR UPDATE";
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idProfesseur);
            preparedStatement.setInt(2, mois);
            preparedStatement.setInt(3, annee);
            ResultSet resultSet = preparedStatement.executeQuery();
            // COUNT(*) always yields exactly one row, so next() is true here; the result depends
            // only on whether the count is above zero.
            return resultSet.next() && resultSet.getInt("total") > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementProfesseurDAOImpl.existePaiementSalaireFixePourMois() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Date.valueOf and Timestamp.valueOf throw NullPointerException on null input, so
     * periodeDebut, periodeFin and datePaiement must be set before saving. supprime is not among
     * the inserted columns.
     */
    private void renseignerParametres(PreparedStatement preparedStatement, PaiementProfesseur p) throws SQLException {
        preparedStatement.setInt(1, p.getIdProfesseur());
        preparedStatement.setString(2, p.getModeRemuneration());
        preparedStatement.setDate(3, Date.valueOf(p.getPeriodeDebut()));
        preparedStatement.setDate(4, Date.valueOf(p.getPeriodeFin()));
        preparedStatement.setDouble(5, p.getMontant());
        preparedStatement.setTimestamp(6, Timestamp.valueOf(p.getDatePaiement()));
        preparedStatement.setString(7, p.getModePaiement());
        preparedStatement.setString(8, p.getReference());
    }

    /**
     * Builds a PaiementProfesseur from the current row without advancing the cursor. A NULL date
     * column leaves that field unset instead of failing.
     */
    private PaiementProfesseur mapper(ResultSet resultSet) throws SQLException {
        PaiementProfesseur p = new PaiementProfesseur();
        p.setId(resultSet.getInt("id"));
        p.setIdProfesseur(resultSet.getInt("idProfesseur"));
        p.setModeRemuneration(resultSet.getString("modeRemuneration"));
        Date periodeDebut = resultSet.getDate("periodeDebut");
        if (periodeDebut != null) {
            p.setPeriodeDebut(periodeDebut.toLocalDate());
        }
        Date periodeFin = resultSet.getDate("periodeFin");
        if (periodeFin != null) {
            p.setPeriodeFin(periodeFin.toLocalDate());
        }
        // getDouble and getBoolean return 0 and false for SQL NULL, so a missing montant or
        // supprime cannot be told apart from those values.
        p.setMontant(resultSet.getDouble("montant"));
        Timestamp datePaiement = resultSet.getTimestamp("datePaiement");
        if (datePaiement != null) {
            p.setDatePaiement(datePaiement.toLocalDateTime());
        }
        p.setModePaiement(resultSet.getString("modePaiement"));
        p.setReference(resultSet.getString("reference"));
        p.setSupprime(resultSet.getBoolean("supprime"));
        return p;
    }
}
