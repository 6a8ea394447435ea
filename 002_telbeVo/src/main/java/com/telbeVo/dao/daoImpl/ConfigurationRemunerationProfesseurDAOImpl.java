/*
 * Stores and reads one remuneration configuration per teacher in
 * configuration_remuneration_professeur. sauvegarder binds the teacher id, mode and fixed amount
 * through renseignerParametres and runs a MySQL upsert, copying a generated key back into the
 * object when its id is 0. The two getByProfesseur variants run the same lookup and turn the first
 * row into an object through mapper. Every SQLException is wrapped in an unchecked
 * DataAccessException whose incident identifier is logged before it is rethrown, so callers never
 * handle checked SQL exceptions.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.ConfigurationRemunerationProfesseurDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.ConfigurationRemunerationProfesseur;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implémentation DAO de la configuration de rémunération (table {@code configuration_remuneration_professeur}).
 *
 * <p>La table garantit un seul enregistrement de configuration par professeur grâce à une contrainte
 * d'unicité. La sauvegarde est par conséquent atomique pour chaque professeur
 * dans la base de données via {@code INSERT ... ON DUPLICATE KEY UPDATE}.
 */
public class ConfigurationRemunerationProfesseurDAOImpl implements ConfigurationRemunerationProfesseurDAO {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationRemunerationProfesseurDAOImpl.class);

    // Ceci est atomique : exactement un enregistrement par professeur par l'intermédiaire de la contrainte d'unicité. Réexécuter remplace
    // le mode et le montant sans créer de doublon ; l'identifiant n'est jamais écrasé.
    private static final String SQL_UPSERT =
            "INSERT INTO configuration_remuneration_professeur "
                    + "(idProfesseur, modeRemuneration, montantSalaireFixe) VALUES (?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE modeRemuneration = VALUES(modeRemuneration), "
                    + "montantSalaireFixe = VALUES(montantSalaireFixe)";

    /**
     * Filters on idProfesseur alone; the lookups map only the first row returned and give null
     * when the teacher has no configuration.
     */
    private static final String SQL_BY_PROFESSEUR =
            "SELECT * FROM configuration_remuneration_professeur WHERE idProfesseur = ?";

    @Override
    public boolean sauvegarder(ConfigurationRemunerationProfesseur configuration) {
        // The connection and statement are opened for this call only and closed by
        // try-with-resources, so each save runs on its own connection.
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(SQL_UPSERT,
                     PreparedStatement.RETURN_GENERATED_KEYS)) {
            renseignerParametres(preparedStatement, configuration);
            int rowsAffected = preparedStatement.executeUpdate();
            // Only a new object (id 0) takes the generated key; an object that already has an id
            // keeps it, and if the driver returns no key the id stays 0.
            if (configuration.getId() == 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        configuration.setId(generatedKeys.getInt(1));
                    }
                }
            }
            // Un UPSERT affecte une ligne (insertée) ou deux (mise à jour) ; les deux sont un succès.
            return rowsAffected >= 0;
        } catch (SQLException e) {
            // The SQLException is kept as the cause, and the incident identifier written to the
            // log lets that log entry be matched with the exception thrown to the caller.
            DataAccessException erreur = new DataAccessException("Impossible d'acc\u00e9der aux donn\u00e9es.", e);
            logger.error("Erreur technique [{}] dans ConfigurationRemunerationProfesseurDAOImpl.sauvegarder() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public ConfigurationRemunerationProfesseur getByProfesseur(int idProfesseur) {
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(SQL_BY_PROFESSEUR)) {
            preparedStatement.setInt(1, idProfesseur);
            ResultSet resultSet = preparedStatement.executeQuery();
            return resultSet.next() ? mapper(resultSet) : null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'acc\u00e9der aux donn\u00e9es.", e);
            logger.error("Erreur technique [{}] dans ConfigurationRemunerationProfesseurDAOImpl.getByProfesseur() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Works on the connection the caller passes and does not close it, so the lookup can share a
     * connection the caller controls, for example one in an open transaction; only the statement
     * and result set are closed here.
     */
    @Override
    public ConfigurationRemunerationProfesseur getByProfesseur(Connection connexion, int idProfesseur) {
        try (PreparedStatement preparedStatement = connexion.prepareStatement(SQL_BY_PROFESSEUR)) {
            preparedStatement.setInt(1, idProfesseur);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                return resultSet.next() ? mapper(resultSet) : null;
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'acc\u00e9der aux donn\u00e9es.", e);
            logger.error("Erreur technique [{}] dans ConfigurationRemunerationProfesseurDAOImpl.getByProfesseur(Connection) : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Parameter positions must match the column list of SQL_UPSERT: teacher id first, then mode,
     * then fixed amount.
     */
    private void renseignerParametres(PreparedStatement preparedStatement,
                                      ConfigurationRemunerationProfesseur configuration) throws SQLException {
        preparedStatement.setInt(1, configuration.getIdProfesseur());
        preparedStatement.setString(2, configuration.getModeRemuneration());
        // A missing amount is written as SQL NULL rather than 0, so no amount stays distinct from
        // an amount of zero; for example 150000.0 is bound as a double, while null is bound as
        // NULL of type DOUBLE.
        if (configuration.getMontantSalaireFixe() != null) {
            preparedStatement.setDouble(3, configuration.getMontantSalaireFixe());
        } else {
            preparedStatement.setNull(3, java.sql.Types.DOUBLE);
        }
    }

    private ConfigurationRemunerationProfesseur mapper(ResultSet resultSet) throws SQLException {
        ConfigurationRemunerationProfesseur configuration = new ConfigurationRemunerationProfesseur();
        configuration.setId(resultSet.getInt("id"));
        configuration.setIdProfesseur(resultSet.getInt("idProfesseur"));
        configuration.setModeRemuneration(resultSet.getString("modeRemuneration"));
        // getDouble returns 0.0 for a SQL NULL, so wasNull must be checked right after it: a NULL
        // column yields a null amount, while a stored 0 yields 0.0.
        double montant = resultSet.getDouble("montantSalaireFixe");
        configuration.setMontantSalaireFixe(resultSet.wasNull() ? null : montant);
        return configuration;
    }
}
