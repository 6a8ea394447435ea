/*
 * Persists and reads school classes in the classescolaire table over JDBC, including their fees
 * and payment terms. Most methods open and close their own DBConnexion connection.
 * verrouillerPourMiseAJour instead uses the caller's connection and takes a row lock that lasts
 * until that transaction ends. Deletion is logical through the supprime flag: findAll,
 * findByAnneeScolaire and compterInscritsParClasse skip flagged rows, while findById and
 * verrouillerPourMiseAJour do not. save and update share ecrireModalite for the three payment-term
 * columns, and every read path builds objects through mapper. Any exception is logged with an
 * incident identifier and rethrown as a DataAccessException.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.ClasseScolaireDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.ModalitePaiement;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClasseScolaireDAOImpl implements ClasseScolaireDAO {

    private static final Logger logger = LoggerFactory.getLogger(ClasseScolaireDAOImpl.class);

    @Override
    public boolean save(ClasseScolaire classeScolaire) {
        // There are eleven placeholders, and their order must match the column list. Positions 1
        // to 8 are bound inline and positions 9 to 11 by ecrireModalite.
        String sql = "INSERT INTO classescolaire (nom, niveau, cycle, serie, effectifMax, idAnnee, montantMensualite, montantInscription, modalitePaiement, montantAnnuel, montantPremierVersement) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            preparedStatement.setString(1, classeScolaire.getNom());
            preparedStatement.setString(2, classeScolaire.getNiveau());
            preparedStatement.setString(3, classeScolaire.getCycle());
            preparedStatement.setString(4, classeScolaire.getSerie());
            preparedStatement.setInt(5, classeScolaire.getEffectifMax());
            preparedStatement.setInt(6, classeScolaire.getIdAnnee());
            preparedStatement.setDouble(7, classeScolaire.getMontantMensualite());
            preparedStatement.setDouble(8, classeScolaire.getMontantInscription());
            // With premier = 9, this fills modalitePaiement at 9, montantAnnuel at 10 and
            // montantPremierVersement at 11.
            ecrireModalite(preparedStatement, 9, classeScolaire);

            int rowsAffected = preparedStatement.executeUpdate();
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        // The generated id is written back into the caller's instance. If the
                        // driver reports no key, the id stays unchanged.
                        classeScolaire.setId(generatedKeys.getInt(1));
                    }
                }
            }
            return rowsAffected > 0;
        } catch (Exception e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ClasseScolaireDAOImpl.save() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean update(ClasseScolaire classeScolaire) {
        String sql = "UPDATE classescolaire SET nom = ?, niveau = ?, cycle = ?, serie = ?, effectifMax = ?, idAnnee = ?, montantMensualite = ?, montantInscription = ?, modalitePaiement = ?, montantAnnuel = ?, montantPremierVersement = ? WHERE id = ?";
        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, classeScolaire.getNom());
            preparedStatement.setString(2, classeScolaire.getNiveau());
            preparedStatement.setString(3, classeScolaire.getCycle());
            preparedStatement.setString(4, classeScolaire.getSerie());
            preparedStatement.setInt(5, classeScolaire.getEffectifMax());
            preparedStatement.setInt(6, classeScolaire.getIdAnnee());
            preparedStatement.setDouble(7, classeScolaire.getMontantMensualite());
            preparedStatement.setDouble(8, classeScolaire.getMontantInscription());
            ecrireModalite(preparedStatement, 9, classeScolaire);
            // ecrireModalite ends at position 11, so the WHERE id takes 12. Adding a column before
            // it shifts this index.
            preparedStatement.setInt(12, classeScolaire.getId());

            int rowsAffected = preparedStatement.executeUpdate();
            return rowsAffected > 0;
        } catch (Exception e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ClasseScolaireDAOImpl.update() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean delete(int id) {
        // A flagged class remains readable through findById but drops out of the per-year and
        // global listings.
        String sql = "UPDATE classescolaire SET supprime = TRUE WHERE id = ?";
        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);

            int rowsAffected = preparedStatement.executeUpdate();
            return rowsAffected > 0;
        } catch (Exception e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ClasseScolaireDAOImpl.delete() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public ClasseScolaire findById(int id) {
        String sql = "SELECT * FROM classescolaire WHERE id = ?";
        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();

            // If no row matches, execution leaves the try block and reaches the null return below.
            // A logically deleted class is still returned.
            if (resultSet.next()) {
                return mapper(resultSet);
            }
        } catch (Exception e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ClasseScolaireDAOImpl.findById() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
        return null;
    }

    @Override
    public List<ClasseScolaire> findAll() {
        String sql = "SELECT * FROM classescolaire WHERE supprime = FALSE";
        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            ResultSet resultSet = preparedStatement.executeQuery();
            // When no active class exists, the result is an empty list, never null.
            List<ClasseScolaire> classes = new ArrayList<>();

            while (resultSet.next()) {
                ClasseScolaire classeScolaire = mapper(resultSet);
                classes.add(classeScolaire);
            }

            return classes;
        } catch (Exception e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ClasseScolaireDAOImpl.findAll() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<ClasseScolaire> findByAnneeScolaire(int anneeScolaireId) {
        // Only active classes of the given year are returned. An unknown year id yields an empty
        // list.
        String sql = "SELECT * FROM classescolaire WHERE idAnnee = ? AND supprime = FALSE";
        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, anneeScolaireId);
            ResultSet resultSet = preparedStatement.executeQuery();
            List<ClasseScolaire> classes = new ArrayList<>();

            while (resultSet.next()) {
                ClasseScolaire classeScolaire = mapper(resultSet);
                classes.add(classeScolaire);
            }
            return classes;
        } catch (Exception e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ClasseScolaireDAOImpl.findByAnneeScolaire() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public Map<Integer, Integer> compterInscritsParClasse(int anneeScolaireId) {
        // On compte uniquement les inscriptions 'COMPLETED' non supprimées.
        // Lecture toujours en base (pas de cache).
        String sql = "SELECT c.id AS idClasse, "
                + "(SELECT COUNT(*) FROM inscription i "
                + " WHERE i.idClasse = c.id AND i.idAnnee = c.idAnnee "
                + "   AND i.supprime = FALSE AND i.status = ?) AS effectif "
                + "FROM classescolaire c "
                + "WHERE c.idAnnee = ? AND c.supprime = FALSE";
        try (Connection connection = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            // The status is bound as a parameter instead of being written into the SQL, and it is
            // the first placeholder because the subquery comes before the outer WHERE.
            preparedStatement.setString(1, "COMPLETED");
            preparedStatement.setInt(2, anneeScolaireId);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // Each active class of the year gets an entry, and a class with no matching
                // inscription maps to 0 because COUNT over no rows yields 0. An inscription counts
                // only if both its class and its year match the class's own. The map keeps the
                // order in which rows are returned, which the query does not fix.
                Map<Integer, Integer> effectifs = new LinkedHashMap<>();
                while (resultSet.next()) {
                    effectifs.put(resultSet.getInt("idClasse"), resultSet.getInt("effectif"));
                }
                return effectifs;
            }
        } catch (Exception e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ClasseScolaireDAOImpl.compterInscritsParClasse() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public ClasseScolaire verrouillerPourMiseAJour(Connection connexion, int id) {
        // "SELECT ... FOR UPDATE" pose un verrou sur la ligne de cette classe pour la
        // durée de la transaction : toute autre transaction voulant verrouiller la
        // même classe attend la fin de la nôtre. Cette méthode ne ferme jamais la
        // connexion reçue : sa durée de vie est celle de la transaction.
        String sql = "SELECT * FROM classescolaire WHERE id = ? FOR UPDATE";
        // Only the statement is closed here. The connection belongs to the caller, who must commit
        // or roll back to release the lock.
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // Returns null if no row has this id, so no class is locked. With auto-commit
                // enabled on the connection, the lock is released as soon as the statement
                // completes.
                return resultSet.next() ? mapper(resultSet) : null;
            }
        } catch (Exception e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ClasseScolaireDAOImpl.verrouillerPourMiseAJour() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Reads the current cursor row, so the caller must already have called next() and got true. It
     * is shared by every read path, so a new column must be added here to reach the model.
     */
    private static ClasseScolaire mapper(ResultSet resultSet) throws SQLException {
        ClasseScolaire classeScolaire = new ClasseScolaire();

        classeScolaire.setId(resultSet.getInt("id"));
        classeScolaire.setNom(resultSet.getString("nom"));
        classeScolaire.setNiveau(resultSet.getString("niveau"));
        classeScolaire.setCycle(resultSet.getString("cycle"));
        classeScolaire.setSerie(resultSet.getString("serie"));
        classeScolaire.setEffectifMax(resultSet.getInt("effectifMax"));
        classeScolaire.setIdAnnee(resultSet.getInt("idAnnee"));
        classeScolaire.setMontantMensualite(resultSet.getDouble("montantMensualite"));
        classeScolaire.setMontantInscription(resultSet.getDouble("montantInscription"));
        // The stored text is the enum constant's name written by ecrireModalite, and parCode turns
        // it back into a ModalitePaiement.
        classeScolaire.setModalitePaiement(
                ModalitePaiement.parCode(resultSet.getString("modalitePaiement")));
        classeScolaire.setMontantAnnuel(resultSet.getDouble("montantAnnuel"));
        classeScolaire.setMontantPremierVersement(resultSet.getDouble("montantPremierVersement"));

        return classeScolaire;
    }

    /** Écrit les trois paramètres de la modalité à partir de la position {@code premier}. */
    private static void ecrireModalite(PreparedStatement preparedStatement, int premier, ClasseScolaire classeScolaire)
            throws SQLException {
        // The enum constant's name is what gets stored, so renaming a constant changes the stored
        // value. A null payment mode throws here, before the statement executes.
        preparedStatement.setString(premier, classeScolaire.getModalitePaiement().name());
        preparedStatement.setDouble(premier + 1, classeScolaire.getMontantAnnuel());
        preparedStatement.setDouble(premier + 2, classeScolaire.getMontantPremierVersement());
    }
}
