package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.ParametresEtablissementDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.ParametresEtablissement;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implémentation JDBC de {@link ParametresEtablissementDAO}.
 *
 * <p>Le singleton d'établissement ne vit que sur la ligne
 * {@code id = }{@value #ID_LIGNE_UNIQUE}. L'enregistrement passe par un
 * {@code INSERT ... ON DUPLICATE KEY UPDATE} : il crée la ligne au tout premier
 * usage, puis la mettra à jour sans jamais la dupliquer.
 */
public class ParametresEtablissementDAOImpl implements ParametresEtablissementDAO {

    private static final Logger logger = LoggerFactory.getLogger(ParametresEtablissementDAOImpl.class);

    /** Identifiant de l'unique ligne de la table (singleton). */
    private static final int ID_LIGNE_UNIQUE = 1;

    /**
     * Returns null when the single row does not exist yet; any SQL failure is logged and rethrown
     * as DataAccessException.
     */
    @Override
    public ParametresEtablissement charger() {
        String sql = "SELECT nom, sous_titre, adresse, telephone, email, site_web, logo, "
                + "date_modification, date_naissance_obligatoire "
                + "FROM parametres_etablissement WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            // Always row 1, the only row that enregistrer ever writes.
            preparedStatement.setInt(1, ID_LIGNE_UNIQUE);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (!resultSet.next()) {
                    // La ligne n'a encore jamais été créée (première utilisation) :
                    // l'absence d'établissement n'est pas un état erroné, on le laisse
                    // remonter comme une simple absence de valeur.
                    return null;
                }

                ParametresEtablissement parametres = new ParametresEtablissement();
                parametres.setNom(resultSet.getString("nom"));
                parametres.setSousTitre(resultSet.getString("sous_titre"));
                parametres.setAdresse(resultSet.getString("adresse"));
                parametres.setTelephone(resultSet.getString("telephone"));
                parametres.setEmail(resultSet.getString("email"));
                parametres.setSiteWeb(resultSet.getString("site_web"));
                // getBytes renvoie directement null si la colonne LOGO est NULL.
                parametres.setLogo(resultSet.getBytes("logo"));
                // JDBC getBoolean yields false for an SQL NULL, so a missing flag reads as "not
                // required".
                parametres.setDateNaissanceObligatoire(resultSet.getBoolean("date_naissance_obligatoire"));

                // A NULL date_modification stays null instead of failing in toLocalDateTime.
                Timestamp dateModification = resultSet.getTimestamp("date_modification");
                parametres.setDateModification(dateModification == null ? null : dateModification.toLocalDateTime());

                return parametres;
            }

        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            // The log line carries the same incident identifier as the thrown exception, so a
            // user-facing error can be matched to this trace.
            logger.error("Erreur technique [{}] dans ParametresEtablissementDAOImpl.charger() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean enregistrer(ParametresEtablissement parametres) {
        // VALUES(col) in the update part refers to the value this INSERT tried to write, so every
        // column is overwritten. A null field in the object therefore clears the stored value.
        String sql = "INSERT INTO parametres_etablissement (id, nom, sous_titre, adresse, telephone, email, "
                + "site_web, logo, date_modification, date_naissance_obligatoire) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE nom = VALUES(nom), sous_titre = VALUES(sous_titre), "
                + "adresse = VALUES(adresse), telephone = VALUES(telephone), email = VALUES(email), "
                + "site_web = VALUES(site_web), logo = VALUES(logo), "
                + "date_modification = VALUES(date_modification), "
                + "date_naissance_obligatoire = VALUES(date_naissance_obligatoire)";
        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            // The fixed id is what makes the upsert collide on the key and update row 1 instead of
            // adding a row.
            preparedStatement.setInt(1, ID_LIGNE_UNIQUE);
            preparedStatement.setString(2, parametres.getNom());
            preparedStatement.setString(3, parametres.getSousTitre());
            preparedStatement.setString(4, parametres.getAdresse());
            preparedStatement.setString(5, parametres.getTelephone());
            preparedStatement.setString(6, parametres.getEmail());
            preparedStatement.setString(7, parametres.getSiteWeb());
            // setBytes(null) pose un NULL en base pour la colonne du logo.
            preparedStatement.setBytes(8, parametres.getLogo());
            // A null date is written as NULL rather than passed to Timestamp.valueOf.
            preparedStatement.setTimestamp(9,
                    parametres.getDateModification() == null ? null : Timestamp.valueOf(parametres.getDateModification()));
            preparedStatement.setBoolean(10, parametres.isDateNaissanceObligatoire());
            // 1 ligne insérée OU 2 lignes mises à jour (comportement MySQL d'un
            // ON DUPLICATE KEY UPDATE) : dans les deux cas l'écriture a réussi.
            return preparedStatement.executeUpdate() > 0;

        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ParametresEtablissementDAOImpl.enregistrer() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }
}
