/*
 * Reads and writes rows of the inscription table through JDBC, turning each row into an
 * Inscription or, for the joined recent-enrolment query, into a LigneInscriptionRecente. Methods
 * without a Connection parameter open one from DBConnexion and close it themselves. Several of
 * them delegate to an overload that takes a Connection and closes only its statement, so a caller
 * can chain calls on one connection, for example locking a row with verrouillerPourMiseAJour and
 * then calling changerDeClasse. Deletion is logical: a supprime flag is set, and every list query
 * skips flagged rows. Every failure is logged with the incident identifier of a new
 * DataAccessException, which is then thrown.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.InscriptionDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.Inscription;
import com.telbeVo.services.dto.LigneInscriptionRecente;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// C'est ici qu'on parle à la base pour les inscriptions.
// Chaque méthode fait une requête SQL précise et renvoie le résultat tel quel.
// Pas de calcul métier ici — on se contente de lire, écrire, modifier ou supprimer.
public class InscriptionDAOImpl implements InscriptionDAO {
    /**
     * Shared by every catch block. The SQLException is passed after the two placeholder values, so
     * SLF4J records it as the throwable and logs the stack trace next to the incident identifier
     * that the thrown DataAccessException carries to the caller.
     */
    private static final Logger logger = LoggerFactory.getLogger(InscriptionDAOImpl.class);

    // Enregistre une nouvelle inscription en base.
    // Ouvre sa propre connexion — à utiliser si l'inscription n'est pas dans une transaction plus grande.
    @Override
    public boolean saveInscription(Inscription inscription) {
        // Only opening or closing the connection can raise SQLException here. Errors inside the
        // two-argument version are already wrapped and pass through unchanged, and
        // try-with-resources still closes the connection.
        try (Connection connection = DBConnexion.getConnection()) {
            return saveInscription(connection, inscription);
        } catch (SQLException erreurSql) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans InscriptionDAOImpl.saveInscription() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }

    // Version acceptant une connexion déjà ouverte.
    // On sauvegarde l'inscription et on récupère l'id généré pour le renseigner sur l'objet inscription.
    @Override
    public boolean saveInscription(Connection connexion, Inscription inscription) {
        // The five placeholders are bound by position in the order of the column list. id is left
        // out so the database generates it.
        String sql = "INSERT INTO inscription (idAnnee, idClasse, idEleve, dateInscription , status) VALUES (?, ?, ?, ?, ?)";

        // RETURN_GENERATED_KEYS must be requested when preparing, or getGeneratedKeys would not
        // yield the new id. Only the statement is closed here; the connection belongs to the
        // caller, who decides on commit or rollback.
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            preparedStatement.setInt(1, inscription.getIdAnnee());
            preparedStatement.setInt(2, inscription.getIdClasse());
            preparedStatement.setInt(3, inscription.getIdEleve());
            // Timestamp.valueOf throws NullPointerException for a null date; the broad catch below
            // turns that into a DataAccessException too.
            preparedStatement.setTimestamp(4, Timestamp.valueOf(inscription.getDateInscription()));
            preparedStatement.setString(5, inscription.getStatus());

            int rowsAffected = preparedStatement.executeUpdate();
            // The id is written back only when a row was inserted and a key came back. Otherwise
            // the object keeps whatever id it had, so the boolean result, not the id, tells
            // whether the insert happened.
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        inscription.setId(generatedKeys.getInt(1)); // Set the generated id
                    }
                }
            }
            return rowsAffected > 0;

        } catch (Exception erreurSql) {
            // Catching Exception rather than SQLException also wraps runtime errors from the
            // bindings, such as a null date, so callers of this insert see a single exception
            // type.
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans InscriptionDAOImpl.saveInscription() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }

    // Met à jour les champs d'une inscription existante dans la base.
    @Override
    public boolean updateInscription(Inscription inscription) {
        // Overwrites all five data columns of the row with this id. supprime is not touched, so a
        // logically deleted row can still be updated and stays deleted.
        String sql = "UPDATE inscription SET idAnnee = ?, idClasse = ?, idEleve = ?, dateInscription = ?, status = ? WHERE id = ?";

        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, inscription.getIdAnnee());
            preparedStatement.setInt(2, inscription.getIdClasse());
            preparedStatement.setInt(3, inscription.getIdEleve());
            // Here a null date makes Timestamp.valueOf throw NullPointerException, which leaves
            // the method as is because only SQLException is caught.
            preparedStatement.setTimestamp(4, Timestamp.valueOf(inscription.getDateInscription()));
            preparedStatement.setString(5, inscription.getStatus());
            preparedStatement.setInt(6, inscription.getId());

            int rowsAffected = preparedStatement.executeUpdate();
            // false when no row has this id.
            return rowsAffected > 0;

        } catch (SQLException erreurSql) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans InscriptionDAOImpl.updateInscription() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }

    // Déplace un élève vers une autre classe.
    // On modifie uniquement le champ idClasse sans toucher au reste.
    // Prend une connexion déjà ouverte.
    @Override
    public boolean changerDeClasse(Connection connexion, int idInscription, int idNouvelleClasse) {
        // Only idClasse changes, and supprime is not checked, so a flagged row is moved too. A
        // caller can first lock the row with verrouillerPourMiseAJour on the same connection
        // inside its transaction.
        String sql = "UPDATE inscription SET idClasse = ? WHERE id = ?";

        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idNouvelleClasse);
            preparedStatement.setInt(2, idInscription);
            // false when idInscription matches no row. The connection stays open, and commit or
            // rollback is left to the caller.
            return preparedStatement.executeUpdate() > 0;
        } catch (SQLException erreurSql) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans InscriptionDAOImpl.changerDeClasse() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }

    /**
     * Logical delete: the row stays in the table with supprime set to TRUE. Every list query here
     * filters it out, while getInscriptionById still finds it. Returns false when no row has this
     * id.
     */
    @Override
    public boolean deleteInscription(int id) {
        String sql = "UPDATE inscription SET supprime = TRUE WHERE id = ?";
        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            int rowsAffected = preparedStatement.executeUpdate();
            return rowsAffected > 0;
        } catch (SQLException erreurSql) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans InscriptionDAOImpl.deleteInscription() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }

    @Override
    public Inscription getInscriptionById(int id) {
        // There is no supprime filter here, so a logically deleted inscription is still returned.
        String sql = "SELECT * FROM inscription WHERE id = ?";
        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();
            // Only the first row is read. null, not an exception, signals that no row matched.
            if (resultSet.next()) {
                Inscription inscription = new Inscription();
                inscription.setId(resultSet.getInt("id"));
                inscription.setIdAnnee(resultSet.getInt("idAnnee"));
                inscription.setIdClasse(resultSet.getInt("idClasse"));
                inscription.setIdEleve(resultSet.getInt("idEleve"));
                // Goes through lireDateInscription so a NULL date becomes null instead of failing.
                inscription.setDateInscription(lireDateInscription(resultSet));
                inscription.setStatus(resultSet.getString("status"));
                return inscription;
            }
            return null;
        } catch (SQLException erreurSql) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans InscriptionDAOImpl.getInscriptionById() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }

    @Override
    public List<Inscription> getAllInscriptions() {
        // Returns every non-deleted inscription of every year. There is no ORDER BY, so the order
        // is unspecified. An empty table gives an empty mutable list.
        String sql = "SELECT * FROM inscription WHERE supprime = FALSE";
        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {

            List<Inscription> inscriptions = new ArrayList<>();
            // Each row is copied field by field. This same mapping is repeated in all seven
            // single-table queries of this class, so a new column has to be added to every copy.
            while (resultSet.next()) {
                Inscription inscription = new Inscription();
                inscription.setId(resultSet.getInt("id"));
                inscription.setIdAnnee(resultSet.getInt("idAnnee"));
                inscription.setIdClasse(resultSet.getInt("idClasse"));
                inscription.setIdEleve(resultSet.getInt("idEleve"));
                inscription.setDateInscription(lireDateInscription(resultSet));
                inscription.setStatus(resultSet.getString("status"));


                inscriptions.add(inscription);
            }
            return inscriptions;
        } catch (SQLException erreurSql) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans InscriptionDAOImpl.getAllInscriptions() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }

    /**
     * Fetches the non-deleted inscriptions of several pupils with a single IN query.
     */
    @Override
    public List<Inscription> getInscriptionsDesEleves(Collection<Integer> idsEleves) {
        // An empty collection returns at once because "IN ()" is not valid SQL. The immutable
        // List.of() differs from the mutable ArrayList returned otherwise.
        if (idsEleves.isEmpty()) return List.of();
        // One placeholder per id: for ids {4, 9, 12} this gives "?, ?, ?", and the query ends in
        // IN (?, ?, ?). Only the ? markers are concatenated into the SQL; the ids themselves are
        // bound below.
        String placeholders = String.join(", ", Collections.nCopies(idsEleves.size(), "?"));
        String sql = "SELECT * FROM inscription WHERE supprime = FALSE AND idEleve IN (" + placeholders + ")";
        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement stmt = connection.prepareStatement(sql)) {
            int i = 1;
            // Parameter indexes start at 1 and follow the collection's iteration order, which
            // covers exactly the size() placeholders built above. A null element throws
            // NullPointerException when unboxed. Duplicate ids add placeholders, but each matching
            // row still comes back once.
            for (int id : idsEleves) stmt.setInt(i++, id);
            ResultSet resultSet = stmt.executeQuery();
            List<Inscription> inscriptions = new ArrayList<>();
            // A pupil can appear in several rows, one per inscription across years.
            while (resultSet.next()) {
                Inscription inscription = new Inscription();
                inscription.setId(resultSet.getInt("id"));
                inscription.setIdAnnee(resultSet.getInt("idAnnee"));
                inscription.setIdClasse(resultSet.getInt("idClasse"));
                inscription.setIdEleve(resultSet.getInt("idEleve"));
                inscription.setDateInscription(lireDateInscription(resultSet));
                inscription.setStatus(resultSet.getString("status"));
                inscriptions.add(inscription);
            }
            return inscriptions;
        } catch (SQLException erreurSql) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans InscriptionDAOImpl.getInscriptionsDesEleves() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }

    @Override
    public List<Inscription> getInscriptionsByClasse(int idClasse, int idAnnee) {
        try (Connection connection = DBConnexion.getConnection()) {
            // Delegates with a fresh connection that is closed afterwards; errors from the query
            // itself are already wrapped by the overload.
            return getInscriptionsByClasse(connection, idClasse, idAnnee);
        } catch (SQLException erreurSql) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans InscriptionDAOImpl.getInscriptionsByClasse() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }

    @Override
    public List<Inscription> getInscriptionsByClasse(Connection connexion, int idClasse, int idAnnee) {
        // Both class and year must match, so the same class id in another year gives nothing.
        // Deleted rows are excluded.
        String sql = "SELECT * FROM inscription WHERE idClasse = ? AND idAnnee = ? AND supprime = FALSE";
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idClasse);
            preparedStatement.setInt(2, idAnnee);
            ResultSet resultSet = preparedStatement.executeQuery();

            List<Inscription> inscriptions = new ArrayList<>();
            while (resultSet.next()) {
                Inscription inscription = new Inscription();
                inscription.setId(resultSet.getInt("id"));
                inscription.setIdAnnee(resultSet.getInt("idAnnee"));
                inscription.setIdClasse(resultSet.getInt("idClasse"));
                inscription.setIdEleve(resultSet.getInt("idEleve"));
                inscription.setDateInscription(lireDateInscription(resultSet));
                inscription.setStatus(resultSet.getString("status"));
                inscriptions.add(inscription);
            }
            return inscriptions;
        } catch (SQLException erreurSql) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans InscriptionDAOImpl.getInscriptionsByClasse() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }

    // Renvoie toutes les inscriptions d'un élève sans filtrer par année.
    // Ouvre sa propre connexion.
    @Override
    public List<Inscription> getInscriptionsByEleve(int idEleve){
        try (Connection connection = DBConnexion.getConnection()) {
            // Same pattern as above: the overload wraps query errors, and this catch only covers
            // opening or closing the connection.
            return getInscriptionsByEleve(connection, idEleve);
        } catch (SQLException erreurSql) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans InscriptionDAOImpl.getInscriptionsByEleve() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }

    // Version avec connexion existante.
    // Ne filtre pas par année : on obtient tout l'historique de l'élève.
    @Override
    public List<Inscription> getInscriptionsByEleve(Connection connexion, int idEleve) {
        // Deleted inscriptions are left out, so the history holds only rows with supprime = FALSE,
        // in unspecified order.
        String sql = "SELECT * FROM inscription WHERE idEleve = ? AND supprime = FALSE";
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idEleve);
            ResultSet resultSet = preparedStatement.executeQuery();

            List<Inscription> inscriptions = new ArrayList<>();
            while (resultSet.next()) {
                Inscription inscription = new Inscription();
                inscription.setId(resultSet.getInt("id"));
                inscription.setIdAnnee(resultSet.getInt("idAnnee"));
                inscription.setIdClasse(resultSet.getInt("idClasse"));
                inscription.setIdEleve(resultSet.getInt("idEleve"));
                inscription.setDateInscription(lireDateInscription(resultSet));
                inscription.setStatus(resultSet.getString("status"));
                inscriptions.add(inscription);
            }
            return inscriptions;
        } catch (SQLException erreurSql) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans InscriptionDAOImpl.getInscriptionsByEleve() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }

    @Override
    public List<Inscription> getInscriptionsByAnnee(int idAnnee) {
        // Every class of one year, with deleted rows excluded and no defined order.
        String sql = "SELECT * FROM inscription WHERE idAnnee = ? AND supprime = FALSE";
        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, idAnnee);
            ResultSet resultSet = preparedStatement.executeQuery();

            List<Inscription> inscriptions = new ArrayList<>();
            while (resultSet.next()) {
                Inscription inscription = new Inscription();
                inscription.setId(resultSet.getInt("id"));
                inscription.setIdAnnee(resultSet.getInt("idAnnee"));
                inscription.setIdClasse(resultSet.getInt("idClasse"));
                inscription.setIdEleve(resultSet.getInt("idEleve"));
                inscription.setDateInscription(lireDateInscription(resultSet));
                inscription.setStatus(resultSet.getString("status"));
                inscriptions.add(inscription);
            }
            return inscriptions;
        } catch (SQLException erreurSql) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans InscriptionDAOImpl.getInscriptionsByAnnee() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }

    // Renvoie les N inscriptions les plus récentes.
    @Override
    public List<Inscription> getDernieresInscriptions(int limite) {
        // Newest first by dateInscription. LIMIT is bound as a parameter, so limite = 5 yields at
        // most five rows, and fewer when fewer non-deleted rows exist. Rows with the same date
        // come back in no defined order.
        String sql = "SELECT * FROM inscription WHERE supprime = FALSE ORDER BY dateInscription DESC LIMIT ?";
        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, limite);
            ResultSet resultSet = preparedStatement.executeQuery();

            List<Inscription> inscriptions = new ArrayList<>();
            while (resultSet.next()) {
                Inscription inscription = new Inscription();
                inscription.setId(resultSet.getInt("id"));
                inscription.setIdAnnee(resultSet.getInt("idAnnee"));
                inscription.setIdClasse(resultSet.getInt("idClasse"));
                inscription.setIdEleve(resultSet.getInt("idEleve"));
                inscription.setDateInscription(lireDateInscription(resultSet));
                inscription.setStatus(resultSet.getString("status"));
                inscriptions.add(inscription);
            }
            return inscriptions;
        } catch (SQLException erreurSql) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans InscriptionDAOImpl.getDernieresInscriptions() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }

    // Renvoie les N inscriptions les plus récentes avec le nom de l'élève et la classe.
    // On fait une jointure directement en SQL sur l'élève et la classe.
    @Override
    public List<LigneInscriptionRecente> getDernieresInscriptionsAvecDetails(int limite) {
        // The inner joins drop any inscription whose pupil or class row is missing, so fewer than
        // limite rows may come back even when enough inscriptions exist. The aliases give the
        // columns the names read below, including dateInscription, which lets lireDateInscription
        // work on this result set too.
        String sql = "SELECT e.nom AS nomEleve, e.prenom AS prenomEleve, e.telephone AS telephoneEleve, c.nom AS nomClasse, i.dateInscription AS dateInscription FROM inscription i JOIN eleve e ON e.id = i.idEleve JOIN classescolaire c ON c.id = i.idClasse WHERE i.supprime = FALSE ORDER BY i.dateInscription DESC LIMIT ?";
        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, limite);
            ResultSet resultSet = preparedStatement.executeQuery();

            List<LigneInscriptionRecente> lignes = new ArrayList<>();
            while (resultSet.next()) {
                // Constructor arguments are positional: the pupil's nom, prenom and telephone,
                // then the class nom, then the date.
                lignes.add(new LigneInscriptionRecente(
                        resultSet.getString("nomEleve"),
                        resultSet.getString("prenomEleve"),
                        resultSet.getString("telephoneEleve"),
                        resultSet.getString("nomClasse"),
                        lireDateInscription(resultSet)
                ));
            }
            return lignes;
        } catch (SQLException erreurSql) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans InscriptionDAOImpl.getDernieresInscriptionsAvecDetails() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }

    // Utilitaire pour convertir le champ date MySQL en LocalDateTime Java, en gérant le cas null.
    private LocalDateTime lireDateInscription(ResultSet resultSet) throws SQLException {
        // Reads by column label, so every query that feeds this method must expose a column named
        // dateInscription.
        Timestamp dateInscription = resultSet.getTimestamp("dateInscription");
        return dateInscription != null ? dateInscription.toLocalDateTime() : null;
    }

    // Verrouille la ligne avec SELECT ... FOR UPDATE jusqu'à la fin de la transaction en cours.
    // Retourne true si l'inscription existe dans la base.
    @Override
    public boolean verrouillerPourMiseAJour(Connection connexion, int idInscription) {
        // With autocommit on, the lock is released as soon as this statement ends. It only
        // protects later updates when the caller has begun a transaction on this connection and
        // makes those updates on the same connection.
        String sql = "SELECT id FROM inscription WHERE id = ? FOR UPDATE";
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idInscription);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // true only when a row exists. supprime is not checked, so a deleted inscription
                // still counts as found.
                return resultSet.next();
            }
        } catch (SQLException erreurSql) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", erreurSql);
            logger.error("Erreur technique [{}] dans InscriptionDAOImpl.verrouillerPourMiseAJour() : {}", erreur.getIdentifiantIncident(), erreurSql.getMessage(), erreurSql);
            throw erreur;
        }
    }
}
