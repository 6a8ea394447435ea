/*
 * Reads and writes the paiement table through JDBC, turning rows into Paiement objects and back.
 * It covers inserts, updates, permanent deletes, lookups by student, enrolment, month, type or
 * receipt reference, and the sums and counts used to check tuition. Most methods open their own
 * connection from DBConnexion and close it with try-with-resources. The overloads that take a
 * Connection use the caller's connection and leave it open, so they can run inside a transaction
 * the caller manages. The history queries share the HISTORIQUE joins, build their WHERE clause
 * with conditionsDeLHistorique and bind its values with lierLHistorique, so both helpers must
 * receive the same words and filter for the placeholder positions to line up. Each SQLException is
 * wrapped in a DataAccessException, logged with that exception's incident identifier and rethrown.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.PaiementDAO;
import com.telbeVo.dao.dto.FiltrePaiements;
import com.telbeVo.dao.dto.PaiementDeLHistorique;
import com.telbeVo.dao.dto.TotalDesPaiements;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.Paiement;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state, so one instance can serve any number of calls. Every read except
 * getPaiementById leaves out rows whose supprime flag is set.
 */
public class PaiementDAOImpl implements PaiementDAO {

    private static final Logger logger = LoggerFactory.getLogger(PaiementDAOImpl.class);

    /** Jointures et filtre communs aux requêtes de l'historique des paiements. */
    private static final String HISTORIQUE =
        " FROM paiement p JOIN eleve e ON e.id = p.idEleve"
            + " LEFT JOIN inscription i ON i.id = p.idInscription"
            + " LEFT JOIN classescolaire c ON c.id = i.idClasse"
            + " LEFT JOIN anneescolaire a ON a.id = i.idAnnee"
            + " WHERE p.supprime = FALSE";

    /**
     * Nothing to set up: each method gets its connection from DBConnexion or from its caller.
     */
    public PaiementDAOImpl() {
    }

    @Override
    public boolean savePaiement(Paiement paiement) {
        // The supprime column is not listed, so a new row takes whatever default the table
        // defines, and the id is left for the database to generate.
        String sql = "INSERT INTO paiement (idEleve, idInscription, typePaiement, mois, montant, datePaiement, modePaiement, reference, referenceVersement) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // RETURN_GENERATED_KEYS is what lets the new id be read back below; without it
        // getGeneratedKeys has nothing to return.
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS)) {

            preparedStatement.setInt(1, paiement.getIdEleve());
            preparedStatement.setInt(2, paiement.getIdInscription());
            preparedStatement.setString(3, paiement.getTypePaiement());
            preparedStatement.setInt(4, paiement.getMois());
            preparedStatement.setDouble(5, paiement.getMontant());
            // datePaiement must be set, because Timestamp.valueOf throws NullPointerException on
            // null, and only SQLException is caught here.
            preparedStatement.setTimestamp(6, Timestamp.valueOf(paiement.getDatePaiement()));
            preparedStatement.setString(7, paiement.getModePaiement());
            preparedStatement.setString(8, paiement.getReference());
            preparedStatement.setString(9, paiement.getReferenceVersement());

            int rowsAffected = preparedStatement.executeUpdate();
            // The generated id is written into the caller's Paiement object, and only when a row
            // was actually inserted and the driver returned a key.
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        paiement.setId(generatedKeys.getInt(1));
                    }
                }
            }
            // True exactly when at least one row was inserted.
            return rowsAffected > 0;
        } catch (SQLException e) {
            // The SQLException is kept as the cause, so the logged stack trace still shows the
            // driver's error.
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.savePaiement() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean savePaiement(Connection connexion, Paiement paiement) {
        String sql = "INSERT INTO paiement (idEleve, idInscription, typePaiement, mois, montant, datePaiement, modePaiement, reference, referenceVersement) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS)) {

            preparedStatement.setInt(1, paiement.getIdEleve());
            preparedStatement.setInt(2, paiement.getIdInscription());
            preparedStatement.setString(3, paiement.getTypePaiement());
            preparedStatement.setInt(4, paiement.getMois());
            preparedStatement.setDouble(5, paiement.getMontant());
            preparedStatement.setTimestamp(6, Timestamp.valueOf(paiement.getDatePaiement()));
            preparedStatement.setString(7, paiement.getModePaiement());
            preparedStatement.setString(8, paiement.getReference());
            preparedStatement.setString(9, paiement.getReferenceVersement());

            // As above, the new id is copied into paiement only if the insert produced a row and a
            // key.
            int rowsAffected = preparedStatement.executeUpdate();
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        paiement.setId(generatedKeys.getInt(1));
                    }
                }
            }
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            // The "(Connection)" suffix in the message tells this overload's failures apart from
            // the other savePaiement in the log.
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.savePaiement(Connection) : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean updatePaiement(Paiement paiement) {
        // Overwrites every editable column of the row whose id matches; referenceVersement and
        // supprime are left as they are.
        String sql = "UPDATE paiement SET idEleve = ?, idInscription = ?, typePaiement = ?, mois = ?, montant = ?, datePaiement = ?, modePaiement = ?, reference = ? WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, paiement.getIdEleve());
            preparedStatement.setInt(2, paiement.getIdInscription());
            preparedStatement.setString(3, paiement.getTypePaiement());
            preparedStatement.setInt(4, paiement.getMois());
            preparedStatement.setDouble(5, paiement.getMontant());
            preparedStatement.setTimestamp(6, Timestamp.valueOf(paiement.getDatePaiement()));
            preparedStatement.setString(7, paiement.getModePaiement());
            preparedStatement.setString(8, paiement.getReference());
            // The id goes in the ninth placeholder because it belongs to the WHERE clause, which
            // comes after the eight SET values.
            preparedStatement.setInt(9, paiement.getId());

            int rowsAffected = preparedStatement.executeUpdate();
            // False when no row has that id.
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.updatePaiement() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public int supprimerDefinitivement(List<Integer> ids) {
        // A null or empty list returns 0 without touching the database, since "IN ()" with no
        // placeholders is not valid SQL.
        if (ids == null || ids.isEmpty()) {
            return 0;
        }

        // One placeholder per id: for three ids this gives "?, ?, ?". A repeated id matches its
        // row only once, so the returned count can be smaller than the list size.
        String marqueurs = String.join(", ", Collections.nCopies(ids.size(), "?"));
        String sql = "DELETE FROM paiement WHERE id IN (" + marqueurs + ")";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            for (int i = 0; i < ids.size(); i++) {
                // JDBC placeholders are numbered from 1, hence i + 1.
                preparedStatement.setInt(i + 1, ids.get(i));
            }
            return preparedStatement.executeUpdate();
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.supprimerDefinitivement() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public Paiement getPaiementById(int id) {
        // Unlike the other reads, this one does not filter on supprime, so a row flagged as
        // deleted is still returned.
        String sql = "SELECT * FROM paiement WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, id);
            // The ResultSet is not in the try header; JDBC closes it when the statement is closed.
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return mapResultSetToPaiement(resultSet);
            }
            // Null means that no row has this id.
            return null;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.getPaiementById() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Paiement> getAllPaiements() {
        // Returns an empty list, never null, when nothing matches; the same holds for the list
        // queries below.
        String sql = "SELECT * FROM paiement WHERE supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {

            List<Paiement> paiements = new ArrayList<>();
            while (resultSet.next()) {
                paiements.add(mapResultSetToPaiement(resultSet));
            }
            return paiements;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.getAllPaiements() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Paiement> getPaiementsByEleveId(int idEleve) {
        // Matches on the student only, across every enrolment and year.
        String sql = "SELECT * FROM paiement WHERE idEleve = ? AND supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idEleve);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<Paiement> paiements = new ArrayList<>();
            while (resultSet.next()) {
                paiements.add(mapResultSetToPaiement(resultSet));
            }
            return paiements;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.getPaiementsByEleveId() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Paiement> getPaiementsByInscriptionId(int idInscription) {
        // Payments whose idInscription differs are not returned, even if they belong to the same
        // student.
        String sql = "SELECT * FROM paiement WHERE idInscription = ? AND supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idInscription);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<Paiement> paiements = new ArrayList<>();
            while (resultSet.next()) {
                paiements.add(mapResultSetToPaiement(resultSet));
            }
            return paiements;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.getPaiementsByInscriptionId() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Paiement> getPaiementsByEleveIdAndMois(int idEleve, int mois) {
        // The month is compared as the stored integer, with no year, so the same month of
        // different school years is returned together.
        String sql = "SELECT * FROM paiement WHERE idEleve = ? AND mois = ? AND supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idEleve);
            preparedStatement.setInt(2, mois);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<Paiement> paiements = new ArrayList<>();
            while (resultSet.next()) {
                paiements.add(mapResultSetToPaiement(resultSet));
            }
            return paiements;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.getPaiementsByEleveIdAndMois() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Paiement> getPaiementsByMois(int mois) {
        // Returns that month's payments for every student.
        String sql = "SELECT * FROM paiement WHERE mois = ? AND supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, mois);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<Paiement> paiements = new ArrayList<>();
            while (resultSet.next()) {
                paiements.add(mapResultSetToPaiement(resultSet));
            }
            return paiements;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.getPaiementsByMois() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Paiement> getPaiementsByType(String typePaiement) {
        // typePaiement is compared exactly; the other methods use values such as 'SCOLARITE' and
        // 'SCOLARITE_ANNUELLE'.
        String sql = "SELECT * FROM paiement WHERE typePaiement = ? AND supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setString(1, typePaiement);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<Paiement> paiements = new ArrayList<>();
            while (resultSet.next()) {
                paiements.add(mapResultSetToPaiement(resultSet));
            }
            return paiements;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.getPaiementsByType() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Paiement> getPaiementsDuVersement(String referenceVersement) {
        // Ordered by id so the lines of one versement come back in the order they were inserted.
        String sql = "SELECT * FROM paiement WHERE referenceVersement = ? AND supprime = FALSE ORDER BY id";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setString(1, referenceVersement);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<Paiement> paiements = new ArrayList<>();
            while (resultSet.next()) {
                paiements.add(mapResultSetToPaiement(resultSet));
            }
            return paiements;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.getPaiementsDuVersement() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Paiement> getPaiementsParNumeroDeRecu(String numero) {
        // A receipt number can be a payment's own reference or a shared versement reference, so
        // the same value is tested against both columns.
        String sql = "SELECT * FROM paiement WHERE (reference = ? OR referenceVersement = ?) AND supprime = FALSE ORDER BY id";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setString(1, numero);
            // The second placeholder receives the same number for the referenceVersement side of
            // the OR.
            preparedStatement.setString(2, numero);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<Paiement> paiements = new ArrayList<>();
            while (resultSet.next()) {
                paiements.add(mapResultSetToPaiement(resultSet));
            }
            return paiements;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.getPaiementsParNumeroDeRecu() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /** Colonnes de tête (clé et libellés) selon la façon de regrouper l'historique. */
    private static String groupement(TotalDesPaiements.Regroupement regroupement) {
        // The column list is the same for every case, so totauxHistorique can always read cle,
        // nomClasse and libelleAnnee. JOUR and MOIS give a zero-padded year-month-day or
        // year-month text key. CLASSE gives the class id as text, and payments with no class end
        // up in a single group whose key is null. The switch expression must cover every
        // Regroupement constant, so adding a constant will not compile until a case is written for
        // it.
        return switch (regroupement) {
            case JOUR -> "SELECT DATE_FORMAT(p.datePaiement, '%Y-%m-%d') AS cle, NULL AS nomClasse, NULL AS libelleAnnee";
            case MOIS -> "SELECT DATE_FORMAT(p.datePaiement, '%Y-%m') AS cle, NULL AS nomClasse, NULL AS libelleAnnee";
            case CLASSE -> "SELECT CAST(c.id AS CHAR) AS cle, c.nom AS nomClasse, a.libelle AS libelleAnnee";
        };
    }

    /** Regroupement et ordre des groupes ; les clés de jour et de mois se trient comme du texte, les plus récentes en tête. */
    private static String ordreDesGroupes(TotalDesPaiements.Regroupement regroupement) {
        return switch (regroupement) {
            // The zero-padded date text sorts in the same order as the dates, so DESC puts the
            // most recent day or month first.
            case JOUR, MOIS -> " GROUP BY cle ORDER BY cle DESC";
            // The name and year label are in the GROUP BY as well as the id so they can be
            // selected. "c.id IS NULL" evaluates to false for classed groups, so the group of
            // payments without a class sorts last, and the year label then orders the remaining
            // groups newest first.
            case CLASSE -> " GROUP BY c.id, c.nom, a.libelle"
                + " ORDER BY c.id IS NULL, a.libelle DESC, c.nom, c.id";
        };
    }

    @Override
    public List<PaiementDeLHistorique> historique(List<String> mots, FiltrePaiements filtre, int debut, int nombre) {
        // LEFT JOINs on enrolment, class and year keep payments that have no enrolment; their
        // nomClasse and libelleAnnee come back null. Undated payments sort last, newest first
        // otherwise, and "p.id DESC" breaks ties so pages don't overlap or skip rows between
        // calls.
        String sql = "SELECT p.*, e.nom AS nomEleve, e.prenom AS prenomEleve, e.matricule AS matriculeEleve,"
            + " c.nom AS nomClasse, a.libelle AS libelleAnnee"
            + HISTORIQUE + conditionsDeLHistorique(mots, filtre)
            + " ORDER BY p.datePaiement IS NULL, p.datePaiement DESC, p.id DESC LIMIT ? OFFSET ?";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            // position is the first placeholder after the word and filter values. With two words
            // and only idAnnee set, those take 1 to 3, so LIMIT gets 4 and OFFSET gets 5.
            int position = lierLHistorique(preparedStatement, mots, filtre);
            // nombre is the page size and debut the number of rows skipped, in the
            // LIMIT-then-OFFSET order of the SQL.
            preparedStatement.setInt(position, nombre);
            preparedStatement.setInt(position + 1, debut);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                List<PaiementDeLHistorique> lignes = new ArrayList<>();
                while (resultSet.next()) {
                    lignes.add(new PaiementDeLHistorique(
                        mapResultSetToPaiement(resultSet),
                        resultSet.getString("nomEleve"),
                        resultSet.getString("prenomEleve"),
                        resultSet.getString("matriculeEleve"),
                        resultSet.getString("nomClasse"),
                        resultSet.getString("libelleAnnee")));
                }
                return lignes;
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.historique() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public TotalDesPaiements totalHistorique(List<String> mots, FiltrePaiements filtre) {
        // Uses the same joins and conditions as historique, so the count matches the rows that
        // paging can reach. COALESCE turns the SUM of zero rows into 0 instead of NULL.
        String sql = "SELECT COUNT(*) AS nombre, COALESCE(SUM(p.montant), 0) AS montant"
            + HISTORIQUE + conditionsDeLHistorique(mots, filtre);

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            // The returned position is not needed here, because this query has no LIMIT.
            lierLHistorique(preparedStatement, mots, filtre);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // An aggregate without GROUP BY always yields exactly one row, so next() is not
                // checked.
                resultSet.next();
                // Key and label are null because this is one total over the whole filtered
                // history.
                return new TotalDesPaiements(null, null, resultSet.getLong("nombre"), resultSet.getDouble("montant"));
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.totalHistorique() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<TotalDesPaiements> totauxHistorique(List<String> mots, FiltrePaiements filtre,
                                                    TotalDesPaiements.Regroupement regroupement, int limite) {
        // The column list from groupement and the GROUP BY from ordreDesGroupes must use the same
        // Regroupement, since the select refers to the grouped columns.
        String sql = groupement(regroupement)
            + ", COUNT(*) AS nombre, SUM(p.montant) AS montant"
            + HISTORIQUE + conditionsDeLHistorique(mots, filtre)
            + ordreDesGroupes(regroupement) + " LIMIT ?";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            int position = lierLHistorique(preparedStatement, mots, filtre);
            // limite caps the number of groups, not the number of payments.
            preparedStatement.setInt(position, limite);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                List<TotalDesPaiements> groupes = new ArrayList<>();
                while (resultSet.next()) {
                    String classe = resultSet.getString("nomClasse");
                    String annee = resultSet.getString("libelleAnnee");
                    // A class named CM1 with year label L gives "CM1 (L)"; with no year it gives
                    // just "CM1". JOUR and MOIS groups select NULL for nomClasse, so their label
                    // is null.
                    String libelle = classe == null ? null : (annee == null ? classe : classe + " (" + annee + ")");
                    groupes.add(new TotalDesPaiements(resultSet.getString("cle"), libelle,
                            resultSet.getLong("nombre"), resultSet.getDouble("montant")));
                }
                return groupes;
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.totauxHistorique() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Une condition LIKE par mot, cherché dans les références du paiement et du versement,
     * le matricule, le nom et le prénom de l'élève ; puis une condition par champ renseigné du filtre.
     */
    private static String conditionsDeLHistorique(List<String> mots, FiltrePaiements filtre) {
        // One LIKE per word, joined with AND, so every word must appear somewhere in the joined
        // text, in any order. CONCAT_WS skips null columns, so a missing reference does not make
        // the whole text null. ESCAPE '!' matches the escaping done in lierLHistorique. An empty
        // word list adds no condition. Neither mots nor filtre may be null.
        StringBuilder conditions = new StringBuilder(
            (" AND CONCAT_WS(' ', p.reference, p.referenceVersement, e.matricule, e.nom, e.prenom)"
                + " LIKE ? ESCAPE '!'").repeat(mots.size()));
        // The order of these appends must stay exactly the order in which lierLHistorique binds
        // the values, or values land in the wrong placeholders.
        if (filtre.idAnnee() != null) conditions.append(" AND i.idAnnee = ?");
        if (filtre.idClasse() != null) conditions.append(" AND i.idClasse = ?");
        if (filtre.du() != null) conditions.append(" AND p.datePaiement >= ?");
        // Strict less-than, because lierLHistorique binds the day after au at midnight.
        if (filtre.au() != null) conditions.append(" AND p.datePaiement < ?");
        if (filtre.type() != null) conditions.append(" AND p.typePaiement = ?");
        if (filtre.mois() != null) conditions.append(" AND p.mois = ?");
        return conditions.toString();
    }

    /**
     * Lie les valeurs dans l'ordre des conditions ; la borne « au » est incluse en comparant
     * au lendemain à minuit. Rend la position du paramètre suivant.
     */
    private static int lierLHistorique(PreparedStatement preparedStatement, List<String> mots,
                                       FiltrePaiements filtre) throws SQLException {
        // JDBC placeholder positions start at 1.
        int position = 1;
        for (String mot : mots) {
            // "!" is doubled first; done later, it would also double the "!" just added before "%"
            // and "_". For example, 50%_x becomes 50!%!_x and is bound as %50!%!_x%, so % and _ in
            // the word are matched literally.
            String echappe = mot.replace("!", "!!").replace("%", "!%").replace("_", "!_");
            preparedStatement.setString(position++, "%" + echappe + "%");
        }
        if (filtre.idAnnee() != null) preparedStatement.setInt(position++, filtre.idAnnee());
        if (filtre.idClasse() != null) preparedStatement.setInt(position++, filtre.idClasse());
        // du is inclusive from midnight at the start of that day.
        if (filtre.du() != null) preparedStatement.setTimestamp(position++, Timestamp.valueOf(filtre.du().atStartOfDay()));
        // For an au day D, the bound is D+1 at 00:00 compared with "<", so every time on day D is
        // included and nothing from D+1.
        if (filtre.au() != null) preparedStatement.setTimestamp(position++, Timestamp.valueOf(filtre.au().plusDays(1).atStartOfDay()));
        if (filtre.type() != null) preparedStatement.setString(position++, filtre.type());
        if (filtre.mois() != null) preparedStatement.setInt(position++, filtre.mois());
        // With no words and no filter set, this returns 1.
        return position;
    }

    @Override
    public double getMontantTotalByEleve(int idEleve) {
        // A student with no payments gives SUM = NULL, which getDouble reads as 0.0.
        String sql = "SELECT SUM(montant) AS total FROM paiement WHERE idEleve = ? AND supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idEleve);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getDouble("total");
            }
            return 0.0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.getMontantTotalByEleve() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public double getMontantTotalByAnnee(int idAnnee) {
        // Inner JOIN: payments with no matching enrolment are left out of the year's total.
        String sql = "SELECT SUM(p.montant) AS total FROM paiement p JOIN inscription i ON p.idInscription = i.id WHERE i.idAnnee = ? AND p.supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idAnnee);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getDouble("total");
            }
            return 0.0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.getMontantTotalByAnnee() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Reads columns by name, so any SELECT fed to it must return the full paiement column set (p.*
     * or *). getInt and getDouble read SQL NULL as 0, so a missing idInscription comes back as 0.
     */
    private Paiement mapResultSetToPaiement(ResultSet resultSet) throws SQLException {
        Paiement paiement = new Paiement();
        paiement.setId(resultSet.getInt("id"));
        paiement.setIdEleve(resultSet.getInt("idEleve"));
        paiement.setIdInscription(resultSet.getInt("idInscription"));
        paiement.setTypePaiement(resultSet.getString("typePaiement"));
        paiement.setMois(resultSet.getInt("mois"));
        paiement.setMontant(resultSet.getDouble("montant"));
        // A null date leaves datePaiement unset on the object instead of failing on
        // toLocalDateTime.
        Timestamp datePaiement = resultSet.getTimestamp("datePaiement");
        if (datePaiement != null) {
            paiement.setDatePaiement(datePaiement.toLocalDateTime());
        }
        paiement.setModePaiement(resultSet.getString("modePaiement"));
        paiement.setReference(resultSet.getString("reference"));
        paiement.setReferenceVersement(resultSet.getString("referenceVersement"));
        // Copied even though most queries already exclude flagged rows, because getPaiementById
        // can return one.
        paiement.setSupprime(resultSet.getBoolean("supprime"));
        return paiement;
    }

    @Override
    public double getMontantPayeParEleveMoisEtAnnee(int idEleve, int mois, int idAnnee) {
        String sql = "SELECT SUM(p.montant) AS total FROM paiement p "
                   + "JOIN inscription i ON p.idInscription = i.id "
                   + "WHERE p.idEleve = ? AND p.mois = ? AND i.idAnnee = ? AND p.typePaiement = 'SCOLARITE' AND p.supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idEleve);
            preparedStatement.setInt(2, mois);
            preparedStatement.setInt(3, idAnnee);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getDouble("total");
            }
            return 0.0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.getMontantPayeParEleveMoisEtAnnee() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public double getMontantPayeParEleveMoisEtAnnee(Connection connexion, int idEleve, int mois, int idAnnee) {
        String sql = "SELECT SUM(p.montant) AS total FROM paiement p "
                   + "JOIN inscription i ON p.idInscription = i.id "
                   + "WHERE p.idEleve = ? AND p.mois = ? AND i.idAnnee = ? AND p.typePaiement = 'SCOLARITE' AND p.supprime = FALSE";
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idEleve);
            preparedStatement.setInt(2, mois);
            preparedStatement.setInt(3, idAnnee);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getDouble("total");
            }
            return 0.0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.getMontantPayeParEleveMoisEtAnnee(Connection) : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public int compterElevesNonEnRegleMois(int mois, int idAnnee) {
        // Un élève d'une classe MENSUEL est en règle pour le mois si ses paiements de
        // scolarité du mois atteignent la mensualité ; un élève d'une classe ANNUEL l'est
        // si ses versements annuels atteignent le montant annuel. Les classes sans montant
        // sont ignorées.
        String sql = "SELECT COUNT(*) AS nbr FROM ("
                + " SELECT i.idEleve FROM inscription i"
                + " JOIN classescolaire c ON c.id = i.idClasse AND c.supprime = FALSE"
                + " JOIN eleve e ON e.id = i.idEleve AND e.supprime = FALSE"
                + " LEFT JOIN paiement p ON p.idInscription = i.id AND p.typePaiement = 'SCOLARITE' AND p.mois = ? AND p.supprime = FALSE"
                + " WHERE i.idAnnee = ? AND i.status = ? AND c.montantMensualite > 0 AND c.modalitePaiement = 'MENSUEL'"
                + " GROUP BY i.idEleve, c.montantMensualite"
                + " HAVING COALESCE(SUM(p.montant), 0) < c.montantMensualite"
                + " UNION ALL"
                + " SELECT i.idEleve FROM inscription i"
                + " JOIN classescolaire c ON c.id = i.idClasse AND c.supprime = FALSE"
                + " JOIN eleve e ON e.id = i.idEleve AND e.supprime = FALSE"
                + " LEFT JOIN paiement p ON p.idInscription = i.id AND p.typePaiement = 'SCOLARITE_ANNUELLE' AND p.supprime = FALSE"
                + " WHERE i.idAnnee = ? AND i.status = ? AND c.modalitePaiement = 'ANNUEL' AND c.montantAnnuel > 0"
                + " GROUP BY i.idEleve, c.montantAnnuel"
                + " HAVING COALESCE(SUM(p.montant), 0) < c.montantAnnuel"
                + " ) non_en_regle";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            // Bind order follows the text: the month in the monthly branch's ON clause, then year
            // and status for the monthly WHERE, then year and status for the annual WHERE.
            preparedStatement.setInt(1, mois);
            preparedStatement.setInt(2, idAnnee);
            preparedStatement.setString(3, "COMPLETED");
            preparedStatement.setInt(4, idAnnee);
            preparedStatement.setString(5, "COMPLETED");
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt("nbr");
            }
            return 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.compterElevesNonEnRegleMois() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public double getMontantScolariteAnnuellePaye(Connection connexion, int idEleve, int idAnnee) {
        // COALESCE makes the result 0 when nothing was paid; the caller's connection is not closed
        // here.
        String sql = "SELECT COALESCE(SUM(p.montant), 0) AS total FROM paiement p"
                   + " JOIN inscription i ON p.idInscription = i.id"
                   + " WHERE p.idEleve = ? AND i.idAnnee = ? AND p.typePaiement = 'SCOLARITE_ANNUELLE' AND p.supprime = FALSE";
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idEleve);
            preparedStatement.setInt(2, idAnnee);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                return resultSet.next() ? resultSet.getDouble("total") : 0.0;
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.getMontantScolariteAnnuellePaye() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Paiement> getVersementsAnnuels(int idEleve, int idAnnee) {
        // Oldest first, with id breaking ties between payments of the same instant.
        String sql = "SELECT p.* FROM paiement p"
                   + " JOIN inscription i ON p.idInscription = i.id"
                   + " WHERE p.idEleve = ? AND i.idAnnee = ? AND p.typePaiement = 'SCOLARITE_ANNUELLE' AND p.supprime = FALSE"
                   + " ORDER BY p.datePaiement, p.id";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idEleve);
            preparedStatement.setInt(2, idAnnee);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                List<Paiement> versements = new ArrayList<>();
                while (resultSet.next()) {
                    versements.add(mapResultSetToPaiement(resultSet));
                }
                return versements;
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.getVersementsAnnuels() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public Map<Integer, Double> getMontantsScolariteAnnuellePayesParEleve(int idAnnee) {
        // Only enrolments with status COMPLETED count. A student with no annual payment has no
        // row, so a missing key in the map means nothing paid.
        String sql = "SELECT i.idEleve AS idEleve, SUM(p.montant) AS totalPaye"
                + " FROM paiement p"
                + " JOIN inscription i ON i.id = p.idInscription"
                + " WHERE i.idAnnee = ? AND i.status = ? AND p.typePaiement = 'SCOLARITE_ANNUELLE' AND p.supprime = FALSE"
                + " GROUP BY i.idEleve";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idAnnee);
            preparedStatement.setString(2, "COMPLETED");
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                Map<Integer, Double> montants = new HashMap<>();
                while (resultSet.next()) {
                    // Rows are grouped by student, so two COMPLETED enrolments of one student in
                    // the same year are summed under a single key.
                    montants.put(resultSet.getInt("idEleve"), resultSet.getDouble("totalPaye"));
                }
                return montants;
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.getMontantsScolariteAnnuellePayesParEleve() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public int compterPaiementsDeLaClasse(int idClasse, String typePaiement) {
        // Not limited to one year: every non-deleted payment of this type on any enrolment in the
        // class is counted. Payments without a matching enrolment are not counted.
        String sql = "SELECT COUNT(*) AS nbr FROM paiement p"
                + " JOIN inscription i ON i.id = p.idInscription"
                + " WHERE i.idClasse = ? AND p.typePaiement = ? AND p.supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idClasse);
            preparedStatement.setString(2, typePaiement);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                return resultSet.next() ? resultSet.getInt("nbr") : 0;
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.compterPaiementsDeLaClasse() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public Map<Integer, Map<Integer, Double>> getMontantsScolaritePayesParEleveEtMois(int idAnnee) {
        // "p.mois > 0" leaves out rows with month 0 or below. The result maps student to month to
        // total: payments of 5000 and 3000 by student 7 in month 2 give {7: {2: 8000.0}}. Months
        // without any payment are absent from the inner map.
        String sql = "SELECT i.idEleve AS idEleve, p.mois AS mois, SUM(p.montant) AS totalPaye"
                + " FROM paiement p"
                + " JOIN inscription i ON i.id = p.idInscription"
                + " WHERE i.idAnnee = ? AND i.status = ? AND p.typePaiement = 'SCOLARITE'"
                + " AND p.supprime = FALSE AND p.mois > 0"
                + " GROUP BY i.idEleve, p.mois";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, idAnnee);
            preparedStatement.setString(2, "COMPLETED");
            ResultSet resultSet = preparedStatement.executeQuery();

            Map<Integer, Map<Integer, Double>> montants = new HashMap<>();
            while (resultSet.next()) {
                // computeIfAbsent creates a student's inner map on that student's first row, and
                // later rows add their months to the same map.
                montants.computeIfAbsent(resultSet.getInt("idEleve"), idEleve -> new HashMap<>())
                        .put(resultSet.getInt("mois"), resultSet.getDouble("totalPaye"));
            }
            return montants;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans PaiementDAOImpl.getMontantsScolaritePayesParEleveEtMois() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }
}
