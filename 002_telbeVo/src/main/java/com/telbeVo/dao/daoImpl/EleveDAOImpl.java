/*
 * Stores and reads student records in the eleve table over plain JDBC: insert, update, lookups by
 * id, registration number, name, class or school year, a paged keyword search with its matching
 * count, a summary taken before erasure, and a hard delete of a student and every linked row.
 * Methods that take no Connection open one from DBConnexion and close it when done. The overloads
 * that receive a Connection leave it open, so the caller can run several calls on one connection
 * and decide when to commit. Every public method wraps a SQLException in a DataAccessException,
 * logs its incident identifier, then rethrows it. Result rows become Eleve objects through mapper.
 * The search builds its SQL text in conditionsDeRecherche and binds its values in lierLesCriteres,
 * and both must follow the same order.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.EleveDAO;
import com.telbeVo.dao.dto.BilanEffacementEleve;
import com.telbeVo.dao.dto.FiltreEleves;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.Eleve;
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

/**
 * Holds no instance fields. Each call works only with the connection it opens or the one it is
 * given.
 */
public class EleveDAOImpl implements EleveDAO {

    private static final Logger logger = LoggerFactory.getLogger(EleveDAOImpl.class);

    @Override
    public boolean saveEleve(Eleve eleve) {
        try (Connection connection = DBConnexion.getConnection()) {
            return saveEleve(connection, eleve);
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EleveDAOImpl.saveEleve() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean saveEleve(Connection connexion, Eleve eleve) {
        String sql = "INSERT INTO eleve (matricule, nom, prenom, email, sexe, telephone, dateNaissance, adresse, nomTuteur, telephoneTuteur, lieuNaissance, ien) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // RETURN_GENERATED_KEYS is needed for getGeneratedKeys below to return the new id.
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            preparedStatement.setString(1, eleve.getMatricule());
            preparedStatement.setString(2, eleve.getNom());
            preparedStatement.setString(3, eleve.getPrenom());
            preparedStatement.setString(4, eleve.getEmail());
            preparedStatement.setString(5, eleve.getSexe());
            preparedStatement.setString(6, eleve.getTelephone());
            // A missing birth date is stored as SQL NULL rather than passed to Date.valueOf.
            preparedStatement.setDate(7, dateOuNull(eleve.getDateNaissance()));
            preparedStatement.setString(8, eleve.getAdresse());
            preparedStatement.setString(9, eleve.getNomTuteur());
            preparedStatement.setString(10, eleve.getTelephoneTuteur());
            preparedStatement.setString(11, eleve.getLieuNaissance());
            preparedStatement.setString(12, eleve.getIen());

            int rowsAffected = preparedStatement.executeUpdate();

            // The generated id is written back into the Eleve passed in, so the caller's object
            // carries its database id after a successful insert. If no key comes back, the id is
            // left as it was.
            if (rowsAffected > 0) {
                // Récupérer l'ID généré et l'assigner à l'élève
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        eleve.setId(generatedKeys.getInt(1));
                    }
                }
            }

            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EleveDAOImpl.saveEleve() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public Eleve getEleveById(int id) {
        try (Connection connection = DBConnexion.getConnection()) {
            return getEleveById(connection, id);
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EleveDAOImpl.getEleveById() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public Eleve getEleveById(Connection connexion, int id) {
        String sql = "SELECT * FROM eleve WHERE id = ?";

        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);

            ResultSet resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                return mapper(resultSet);
            } else {
                return null;
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EleveDAOImpl.getEleveById() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean updateEleve(Eleve eleve) {
        String sql = "UPDATE eleve SET matricule = ?, nom = ?, prenom = ?, email = ?, sexe = ?, telephone = ?, dateNaissance = ?, adresse = ?, nomTuteur = ?, telephoneTuteur = ?, lieuNaissance = ?, ien = ? WHERE id = ?";

        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, eleve.getMatricule());
            preparedStatement.setString(2, eleve.getNom());
            preparedStatement.setString(3, eleve.getPrenom());
            preparedStatement.setString(4, eleve.getEmail());
            preparedStatement.setString(5, eleve.getSexe());
            preparedStatement.setString(6, eleve.getTelephone());
            preparedStatement.setDate(7, dateOuNull(eleve.getDateNaissance()));
            preparedStatement.setString(8, eleve.getAdresse());
            preparedStatement.setString(9, eleve.getNomTuteur());
            preparedStatement.setString(10, eleve.getTelephoneTuteur());
            preparedStatement.setString(11, eleve.getLieuNaissance());
            preparedStatement.setString(12, eleve.getIen());
            preparedStatement.setInt(13, eleve.getId());

            int rowsAffected = preparedStatement.executeUpdate();
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EleveDAOImpl.updateEleve() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /*
     * Tables qui référencent un élève par idEleve. Elles sont vidées
     * avant l'élève lui-même dans supprimerDefinitivement().
     */
    static final List<String> TABLES_RATTACHEES = List.of(
            "note", "absence", "conseil_classe", "paiement",
            "photoeleve", "inscription");

    /* Fragments de conditionsDeRecherche() portant sur les inscriptions. */
    private static final String CONDITION_INSCRIT = " AND EXISTS (SELECT 1 FROM inscription i WHERE i.idEleve = eleve.id AND i.supprime = FALSE AND i.status = ?";
    /**
     * Finds, for each student, the latest non-deleted inscription. Rows are ranked per idEleve:
     * dated rows come before undated ones because "IS NULL" is false for them, then the newest
     * date wins, then the highest id breaks ties. Only rank 1 is then checked against the class.
     * Example: (date 2022, class 3, id 5), (date 2023, class 7, id 9) and (no date, class 4) give
     * rank 1 to class 7. So idDerniereClasse = 7 matches this student and 3 does not. The bare id
     * refers to eleve.id in the outer query.
     */
    private static final String CONDITION_DERNIERE_CLASSE = " AND id IN (SELECT idEleve FROM (SELECT idEleve, idClasse, ROW_NUMBER() OVER (PARTITION BY idEleve ORDER BY dateInscription IS NULL, dateInscription DESC, id DESC) AS rang FROM inscription WHERE supprime = FALSE) dernieres WHERE rang = 1 AND idClasse = ?)";

    @Override
    public BilanEffacementEleve bilanEffacement(int idEleve) {
        String sql =
                "SELECT (SELECT COUNT(*) FROM inscription WHERE idEleve = ?) AS inscriptions,"
                        + " (SELECT COUNT(*) FROM paiement WHERE idEleve = ? AND supprime = FALSE) AS paiements,"
                        + " (SELECT COALESCE(SUM(montant), 0) FROM paiement"
                        + " WHERE idEleve = ? AND supprime = FALSE) AS montant,"
                        + " (SELECT COUNT(*) FROM note WHERE idEleve = ?) AS notes,"
                        + " (SELECT COUNT(*) FROM absence WHERE idEleve = ?) AS absences,"
                        + " (SELECT COUNT(*) FROM conseil_classe"
                        + " WHERE idEleve = ?) AS decisions";
        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

            // The same idEleve fills all six placeholders, one per subquery, in positions 1 to 6.
            for (int position = 1; position <= 6; position++) {
                preparedStatement.setInt(position, idEleve);
            }

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // A SELECT without FROM returns a single row, so this all-zero result is only a
                // guard.
                if (!resultSet.next()) {
                    return new BilanEffacementEleve(0, 0, 0d, 0, 0, 0);
                }
                return new BilanEffacementEleve(
                        resultSet.getInt("inscriptions"),
                        resultSet.getInt("paiements"),
                        resultSet.getDouble("montant"),
                        resultSet.getInt("notes"),
                        resultSet.getInt("absences"),
                        resultSet.getInt("decisions")
                );
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EleveDAOImpl.bilanEffacement() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean supprimerDefinitivement(Connection connexion, int idEleve) {
        try {
            // Linked rows are removed first, in list order, so rows that still point at the
            // student do not block the final DELETE. The table name is put into the SQL text
            // because placeholders cannot stand for identifiers. It always comes from the fixed
            // TABLES_RATTACHEES list.
            for (String table : TABLES_RATTACHEES) {
                try (PreparedStatement statement =
                             connexion.prepareStatement("DELETE FROM " + table + " WHERE idEleve = ?")) {
                    statement.setInt(1, idEleve);
                    statement.executeUpdate();
                }
            }

            try (PreparedStatement statement =
                         connexion.prepareStatement("DELETE FROM eleve WHERE id = ?")) {
                statement.setInt(1, idEleve);
                // The result reflects only the eleve row: true if it existed. How many linked rows
                // were deleted is ignored.
                return statement.executeUpdate() > 0;
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EleveDAOImpl.supprimerDefinitivement() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Eleve> findAll() {
        String sql = "SELECT * FROM eleve WHERE supprime = FALSE ORDER BY nom, prenom";

        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {

            List<Eleve> eleves = new ArrayList<>();
            while (resultSet.next()) {
                Eleve eleve = mapper(resultSet);
                eleves.add(eleve);
            }
            return eleves;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EleveDAOImpl.findAll() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Eleve> findByClasseId(int classeId) {
        String sql = "SELECT e.* FROM eleve e " +
                "INNER JOIN inscription i ON i.idEleve = e.id " +
                "WHERE i.idClasse = ? AND i.supprime = FALSE AND e.supprime = FALSE ORDER BY e.nom, e.prenom";

        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, classeId);
            ResultSet resultSet = preparedStatement.executeQuery();

            List<Eleve> eleves = new ArrayList<>();
            while (resultSet.next()) {
                Eleve eleve = mapper(resultSet);
                eleves.add(eleve);
            }
            return eleves;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EleveDAOImpl.findByClasseId() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public Eleve findByMatricule(String matricule) {
        try (Connection connection = DBConnexion.getConnection()) {
            return findByMatricule(connection, matricule);
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EleveDAOImpl.findByMatricule() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public Eleve findByMatricule(Connection connexion, String matricule) {
        String sql = "SELECT * FROM eleve WHERE matricule = ?";

        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setString(1, matricule);

            ResultSet resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                return mapper(resultSet);
            } else {
                return null;
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EleveDAOImpl.findByMatricule() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Eleve> findByNomOrPrenom(String nom, String prenom) {
        String sql = "SELECT * FROM eleve WHERE (nom LIKE ? OR prenom LIKE ?) AND supprime = FALSE ORDER BY nom, prenom";

        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, "%" + nom + "%");
            preparedStatement.setString(2, "%" + prenom + "%");

            ResultSet resultSet = preparedStatement.executeQuery();

            List<Eleve> eleves = new ArrayList<>();
            while (resultSet.next()) {
                Eleve eleve = mapper(resultSet);
                eleves.add(eleve);
            }
            return eleves;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EleveDAOImpl.findByNomOrPrenom() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Eleve> findByNomOrPrenomAndClasseId(String nom, String prenom, int classeId) {
        String sql = "SELECT e.* FROM eleve e " +
                "INNER JOIN inscription i ON i.idEleve = e.id " +
                "WHERE (e.nom LIKE ? OR e.prenom LIKE ?) AND i.idClasse = ? AND i.supprime = FALSE AND e.supprime = FALSE " +
                "ORDER BY e.nom, e.prenom";

        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, "%" + nom + "%");
            preparedStatement.setString(2, "%" + prenom + "%");
            preparedStatement.setInt(3, classeId);

            ResultSet resultSet = preparedStatement.executeQuery();

            List<Eleve> eleves = new ArrayList<>();
            while (resultSet.next()) {
                Eleve eleve = mapper(resultSet);
                eleves.add(eleve);
            }
            return eleves;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EleveDAOImpl.findByNomOrPrenomAndClasseId() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Eleve> findByAnneeScolaireId(int anneeScolaireId) {
        String sql = "SELECT e.* FROM eleve e " +
                "INNER JOIN inscription i ON i.idEleve = e.id " +
                "WHERE i.idAnnee = ? AND i.status = ? AND i.supprime = FALSE AND e.supprime = FALSE " +
                "ORDER BY e.nom, e.prenom";

        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, anneeScolaireId);
            preparedStatement.setString(2, "COMPLETED");

            ResultSet resultSet = preparedStatement.executeQuery();

            List<Eleve> eleves = new ArrayList<>();
            while (resultSet.next()) {
                Eleve eleve = mapper(resultSet);
                eleves.add(eleve);
            }
            return eleves;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EleveDAOImpl.findByAnneeScolaireId() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Eleve> findByClasseIdAndAnneeScolaireId(int classeId, int anneeScolaireId) {
        String sql = "SELECT e.* FROM eleve e " +
                "INNER JOIN inscription i ON i.idEleve = e.id " +
                "WHERE i.idClasse = ? AND i.idAnnee = ? AND i.status = ? AND i.supprime = FALSE AND e.supprime = FALSE " +
                "ORDER BY e.nom, e.prenom";

        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, classeId);
            preparedStatement.setInt(2, anneeScolaireId);
            preparedStatement.setString(3, "COMPLETED");

            ResultSet resultSet = preparedStatement.executeQuery();

            List<Eleve> eleves = new ArrayList<>();
            while (resultSet.next()) {
                Eleve eleve = mapper(resultSet);
                eleves.add(eleve);
            }
            return eleves;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EleveDAOImpl.findByClasseIdAndAnneeScolaireId() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Eleve> rechercher(List<String> mots, FiltreEleves filtre, int debut, int nombre) {
        String sql = "SELECT * FROM eleve WHERE supprime = FALSE"
                + conditionsDeRecherche(mots, filtre)
                + " ORDER BY nom, prenom, id LIMIT ? OFFSET ?";

        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

            int position = lierLesCriteres(preparedStatement, mots, filtre);
            preparedStatement.setInt(position, nombre);
            preparedStatement.setInt(position + 1, debut);

            ResultSet resultSet = preparedStatement.executeQuery();

            List<Eleve> eleves = new ArrayList<>();
            while (resultSet.next()) {
                eleves.add(mapper(resultSet));
            }
            return eleves;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EleveDAOImpl.rechercher() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public long compter(List<String> mots, FiltreEleves filtre) {
        String sql = "SELECT COUNT(*) FROM eleve WHERE supprime = FALSE"
                + conditionsDeRecherche(mots, filtre);

        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

            lierLesCriteres(preparedStatement, mots, filtre);

            ResultSet resultSet = preparedStatement.executeQuery();
            resultSet.next();
            return resultSet.getLong(1);
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EleveDAOImpl.compter() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /*
     * Chaque mot doit apparaître dans le matricule, le nom ou le prénom.
     * CONCAT_WS ignore les colonnes NULL, là où CONCAT renverrait NULL dès
     * qu'un seul champ est absent. Le ESCAPE explicite ne dépend pas du
     * mode NO_BACKSLASH_ESCAPES du serveur.
     */
    private static String conditionsDeRecherche(List<String> mots, FiltreEleves filtre) {
        // Adds one LIKE clause per word, and the clauses are joined by AND. An empty list gives an
        // empty string, which leaves only supprime = FALSE. Example: words "ba" and "12" both
        // match a student whose text is "E12 Ba Fatou".
        StringBuilder conditions = new StringBuilder((" AND CONCAT_WS(' ', matricule, nom, prenom)"
                + " LIKE ? ESCAPE '!'").repeat(mots.size()));

        // The EXISTS tests one inscription row, so when both year and class are given they must be
        // true of the same inscription.
        if (filtre.idAnnee() != null || filtre.idClasse() != null) {
            conditions.append(CONDITION_INSCRIT);
            if (filtre.idAnnee() != null) {
                conditions.append(" AND i.idAnnee = ?");
            }
            if (filtre.idClasse() != null) {
                conditions.append(" AND i.idClasse = ?");
            }
            // Closes the parenthesis that CONDITION_INSCRIT leaves open.
            conditions.append(')');
        }

        // Independent of the EXISTS above, so both filters can apply together.
        if (filtre.idDerniereClasse() != null) {
            conditions.append(CONDITION_DERNIERE_CLASSE);
        }

        return conditions.toString();
    }

    /**
     * Les valeurs doivent être liées dans le même ordre que les marqueurs :
     * les mots, puis les paramètres du filtre sur les inscriptions.
     */
    private static int lierLesCriteres(PreparedStatement preparedStatement,
                                       List<String> mots, FiltreEleves filtre) throws SQLException {
        // Word patterns take positions 1 to n before any filter value.
        int position = lierLesMots(preparedStatement, mots);
        if (filtre.idAnnee() != null || filtre.idClasse() != null) {
            // COMPLETED is bound first because the status placeholder sits inside
            // CONDITION_INSCRIT, ahead of the year and class placeholders.
            preparedStatement.setString(position++, "COMPLETED");
            if (filtre.idAnnee() != null) {
                preparedStatement.setInt(position++, filtre.idAnnee());
            }
            if (filtre.idClasse() != null) {
                preparedStatement.setInt(position++, filtre.idClasse());
            }
        }
        if (filtre.idDerniereClasse() != null) {
            preparedStatement.setInt(position++, filtre.idDerniereClasse());
        }
        // Returns the next free index. It is 1 when there are no words and no filter is set.
        return position;
    }

    private static int lierLesMots(PreparedStatement preparedStatement, List<String> mots) throws SQLException {
        // JDBC parameter indexes start at 1.
        int position = 1;
        for (String mot : mots) {
            // On échappe le caractère d'échappement avant les métacaractères.
            String echappe = mot.replace("!", "!!").replace("%", "!%").replace("_", "!_");
            preparedStatement.setString(position++, "%" + echappe + "%");
        }
        return position;
    }

    /**
     * Date.valueOf does not accept null, so a missing date maps to SQL NULL here.
     */
    private static Date dateOuNull(LocalDate date) {
        return date != null ? Date.valueOf(date) : null;
    }

    /**
     * Reads columns by name, so it needs every eleve column in the result, as SELECT * or e.*
     * provide. A NULL supprime reads as false. getDate gives null for a missing birth date, which
     * is checked before conversion.
     */
    private Eleve mapper(ResultSet resultSet) throws SQLException {
        Eleve eleve = new Eleve();
        eleve.setId(resultSet.getInt("id"));
        eleve.setMatricule(resultSet.getString("matricule"));
        eleve.setNom(resultSet.getString("nom"));
        eleve.setPrenom(resultSet.getString("prenom"));
        eleve.setEmail(resultSet.getString("email"));
        eleve.setSexe(resultSet.getString("sexe"));
        eleve.setTelephone(resultSet.getString("telephone"));
        Date dateNaissance = resultSet.getDate("dateNaissance");
        eleve.setDateNaissance(dateNaissance != null ? dateNaissance.toLocalDate() : null);
        eleve.setAdresse(resultSet.getString("adresse"));
        eleve.setNomTuteur(resultSet.getString("nomTuteur"));
        eleve.setTelephoneTuteur(resultSet.getString("telephoneTuteur"));
        eleve.setLieuNaissance(resultSet.getString("lieuNaissance"));
        eleve.setIen(resultSet.getString("ien"));
        eleve.setSupprime(resultSet.getBoolean("supprime"));
        return eleve;
    }
}
