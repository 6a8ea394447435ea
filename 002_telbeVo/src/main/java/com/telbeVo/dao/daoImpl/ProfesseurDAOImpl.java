/*
 * Persists teachers in the professeur table along with an ordered list of specialities kept in
 * professeur_specialite. Create and update run the main statement and then replace the speciality
 * rows inside one transaction through dansUneTransaction, so a failure rolls both back. Reads map
 * each row with mapResultSetToProfesseur, then fill in every teacher's specialities with a single
 * extra query in completerSpecialites, falling back to the legacy specialite column when a teacher
 * has no rows there. Deletion only sets the supprime flag, and the list, search, speciality and
 * count queries skip flagged rows. SQL failures are logged with an incident id and rethrown as
 * DataAccessException.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.ProfesseurDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.Professeur;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfesseurDAOImpl implements ProfesseurDAO {

    private static final Logger logger = LoggerFactory.getLogger(ProfesseurDAOImpl.class);

    @Override
    public boolean saveProfesseur(Professeur professeur) {
        String sql = "INSERT INTO professeur (matricule, nom, prenom, email, telephone, specialite, dateEmbauche) VALUES (?, ?, ?, ?, ?, ?, ?)";
        // The helper and the lambda share this one connection, so the insert and the speciality
        // writes commit or roll back together.
        try (Connection connexion = DBConnexion.getConnection()) {
            return dansUneTransaction(connexion, () -> {
                int rowsAffected;
                try (PreparedStatement preparedStatement = connexion.prepareStatement(sql,
                        Statement.RETURN_GENERATED_KEYS)) {
                    preparedStatement.setString(1, professeur.getMatricule());
                    preparedStatement.setString(2, professeur.getNom());
                    preparedStatement.setString(3, professeur.getPrenom());
                    preparedStatement.setString(4, professeur.getEmail());
                    preparedStatement.setString(5, professeur.getTelephone());
                    preparedStatement.setString(6, professeur.getSpecialite());
                    // Date.valueOf needs a non-null date. A missing dateEmbauche throws a
                    // NullPointerException inside the transaction, which is rolled back, and the
                    // exception reaches the caller unwrapped.
                    preparedStatement.setDate(7, Date.valueOf(professeur.getDateEmbauche()));
                    rowsAffected = preparedStatement.executeUpdate();
                    if (rowsAffected > 0) {
                        try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                            if (generatedKeys.next()) {
                                // The id must be set before ecrireSpecialites runs, because the
                                // speciality rows are keyed by it.
                                professeur.setId(generatedKeys.getInt(1));
                            }
                        }
                    }
                }
                if (rowsAffected > 0) {
                    // Specialities are written only when the teacher row was actually inserted.
                    ecrireSpecialites(connexion, professeur);
                }
                return rowsAffected > 0;
            });
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ProfesseurDAOImpl.saveProfesseur() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean updateProfesseur(Professeur professeur) {
        String sql = "UPDATE professeur SET matricule = ?, nom = ?, prenom = ?, email = ?, telephone = ?, specialite = ?, dateEmbauche = ? WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection()) {
            return dansUneTransaction(connexion, () -> {
                int rowsAffected;
                try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
                    preparedStatement.setString(1, professeur.getMatricule());
                    preparedStatement.setString(2, professeur.getNom());
                    preparedStatement.setString(3, professeur.getPrenom());
                    preparedStatement.setString(4, professeur.getEmail());
                    preparedStatement.setString(5, professeur.getTelephone());
                    preparedStatement.setString(6, professeur.getSpecialite());
                    // Unlike saveProfesseur, a null hiring date is accepted here and stored as SQL
                    // NULL.
                    preparedStatement.setDate(7, professeur.getDateEmbauche() == null ? null
                            : Date.valueOf(professeur.getDateEmbauche()));
                    preparedStatement.setInt(8, professeur.getId());
                    rowsAffected = preparedStatement.executeUpdate();
                }
                // When the UPDATE reports no affected row, the speciality rows are left as they
                // were and false is returned.
                if (rowsAffected > 0) {
                    ecrireSpecialites(connexion, professeur);
                }
                return rowsAffected > 0;
            });
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ProfesseurDAOImpl.updateProfesseur() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean deleteProfesseur(int id) {
        // Suppression logique : le professeur disparaît des listes
        // mais son enregistrement reste en base.
        String sql = "UPDATE professeur SET supprime = TRUE WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            // Only the flag changes. Speciality rows stay in place, and the result is true when
            // the UPDATE reports an affected row.
            preparedStatement.setInt(1, id);
            int rowsAffected = preparedStatement.executeUpdate();
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ProfesseurDAOImpl.deleteProfesseur() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public Professeur getProfesseurById(int id) {
        // There is no supprime filter here, so a logically deleted teacher is still found by id.
        String sql = "SELECT * FROM professeur WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                // The single mapped teacher is wrapped in a one-element list so the batched
                // speciality loader can be reused. List.of is immutable, but only its element gets
                // modified.
                return completerSpecialites(connexion, List.of(mapResultSetToProfesseur(resultSet))).get(0);
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ProfesseurDAOImpl.getProfesseurById() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
        return null;
    }

    @Override
    public List<Professeur> getAllProfesseurs() {
        String sql = "SELECT * FROM professeur WHERE supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement preparedStatement = connexion.prepareStatement(sql);
                ResultSet resultSet = preparedStatement.executeQuery()) {

            List<Professeur> professeurs = new ArrayList<>();
            while (resultSet.next()) {
                professeurs.add(mapResultSetToProfesseur(resultSet));
            }
            // Specialities for all listed teachers come from one extra query on the still-open
            // connection, not one query per teacher.
            return completerSpecialites(connexion, professeurs);
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ProfesseurDAOImpl.getAllProfesseurs() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public Professeur getProfesseurByMatricule(String matricule) {
        // There is no supprime filter, and if several rows share the matricule, only the first one
        // returned is used.
        String sql = "SELECT * FROM professeur WHERE matricule = ?";
        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setString(1, matricule);
            ResultSet resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                return completerSpecialites(connexion, List.of(mapResultSetToProfesseur(resultSet))).get(0);
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ProfesseurDAOImpl.getProfesseurByMatricule() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
        return null;
    }

    @Override
    public List<Professeur> findByNomOrPrenom(String nom, String prenom) {
        String sql = "SELECT * FROM professeur WHERE (nom LIKE ? OR prenom LIKE ?) AND supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            // Both terms are wrapped in % for a substring match, and either one is enough. For
            // example, nom "ur" matches Durand whatever the first name. A % or _ typed in a term
            // acts as a LIKE wildcard.
            preparedStatement.setString(1, "%" + nom + "%");
            preparedStatement.setString(2, "%" + prenom + "%");
            ResultSet resultSet = preparedStatement.executeQuery();

            List<Professeur> professeurs = new ArrayList<>();
            while (resultSet.next()) {
                professeurs.add(mapResultSetToProfesseur(resultSet));
            }
            return completerSpecialites(connexion, professeurs);
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ProfesseurDAOImpl.findByNomOrPrenom() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Professeur> getProfesseursBySpecialite(String specialite) {
        // Un professeur correspond s'il détient la spécialité dans sa liste
        // — ou, s'il n'a aucune ligne dans la table annexe, dans sa colonne héritée.
        String sql = "SELECT * FROM professeur p WHERE p.supprime = FALSE AND ("
                + "EXISTS (SELECT 1 FROM professeur_specialite s"
                + " WHERE s.idProfesseur = p.id AND s.specialite = ?)"
                + " OR (p.specialite = ? AND NOT EXISTS (SELECT 1 FROM professeur_specialite s2"
                + " WHERE s2.idProfesseur = p.id)))";
        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            // The same value fills both placeholders: the first tests the speciality table, the
            // second the legacy column. For example, a teacher with rows Maths and Physique and
            // column Chimie matches Physique but not Chimie. A teacher with no rows and column
            // Chimie matches Chimie.
            preparedStatement.setString(1, specialite);
            preparedStatement.setString(2, specialite);
            ResultSet resultSet = preparedStatement.executeQuery();

            List<Professeur> professeurs = new ArrayList<>();
            while (resultSet.next()) {
                professeurs.add(mapResultSetToProfesseur(resultSet));
            }
            return completerSpecialites(connexion, professeurs);
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ProfesseurDAOImpl.getProfesseursBySpecialite() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public int getNombreDeProf() {
        String sql = "SELECT COUNT(*) AS total FROM professeur WHERE supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement preparedStatement = connexion.prepareStatement(sql);
                ResultSet resultSet = preparedStatement.executeQuery()) {

            // COUNT(*) always yields one row, so the fallback return 0 below is only reached if
            // the result set comes back empty.
            if (resultSet.next()) {
                return resultSet.getInt("total");
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans ProfesseurDAOImpl.getNombreDeProf() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
        return 0;
    }

    /**
     * Exécute {@code ecritures} dans une même transaction (auto-commit coupé le
     * temps de l'opération, rollback si l'opération échoue).
     */
    private static boolean dansUneTransaction(Connection connexion, Ecritures ecritures) throws SQLException {
        // The caller's auto-commit mode is saved so the finally block can leave the connection in
        // its previous mode, whatever the outcome.
        boolean autoCommit = connexion.getAutoCommit();
        connexion.setAutoCommit(false);
        try {
            boolean resultat = ecritures.executer();
            // If the operation returns false, the transaction still commits, which changes nothing
            // because the writes only run when a row was affected.
            connexion.commit();
            return resultat;
        } catch (SQLException | RuntimeException e) {
            try {
                connexion.rollback();
            } catch (SQLException erreurRollback) {
                // A failing rollback must not hide the original error, so it is attached as
                // suppressed and the first exception is rethrown.
                e.addSuppressed(erreurRollback);
            }
            // Multi-catch rethrow keeps the precise type: an SQLException reaches the caller's
            // catch block, while a RuntimeException passes through unchanged.
            throw e;
        } finally {
            connexion.setAutoCommit(autoCommit);
        }
    }

    /** Remplace la liste de spécialités du professeur (effacement + réinsertion ordonnée). */
    private static void ecrireSpecialites(Connection connexion, Professeur professeur) throws SQLException {
        // Deleting first makes the write a full replacement: specialities dropped from the list
        // disappear, and saving the same list again leaves no duplicates.
        try (PreparedStatement effacement = connexion
                .prepareStatement("DELETE FROM professeur_specialite WHERE idProfesseur = ?")) {
            effacement.setInt(1, professeur.getId());
            effacement.executeUpdate();
        }
        // The list must not be null. An empty list leaves the teacher with no rows, so reads fall
        // back to the legacy column.
        List<String> specialites = professeur.getSpecialites();
        if (specialites.isEmpty()) {
            return;
        }
        try (PreparedStatement ajout = connexion
                .prepareStatement("INSERT INTO professeur_specialite (idProfesseur, specialite, rang) VALUES (?, ?, ?)")) {
            // The list index becomes rang, starting at 0, which the reader uses to restore the
            // same order. For example, [Maths, Physique] is stored with ranks 0 and 1.
            for (int rang = 0; rang < specialites.size(); rang++) {
                ajout.setInt(1, professeur.getId());
                ajout.setString(2, specialites.get(rang));
                ajout.setInt(3, rang);
                ajout.addBatch();
            }
            // All inserts go out as one batch on the transactional connection.
            ajout.executeBatch();
        }
    }

    /**
     * Charge les spécialités de la table annexe pour la liste de professeurs
     * donnée (une requête unique) et les injecte dans chaque fiche.
     *
     * <p>Une fiche sans aucune ligne dans la table annexe retombe sur sa
     * colonne héritée {@code specialite}.
     */
    private static List<Professeur> completerSpecialites(Connection connexion, List<Professeur> professeurs)
            throws SQLException {
        // The early return also avoids building an empty IN () clause.
        if (professeurs.isEmpty()) {
            return professeurs;
        }
        // There is one placeholder per teacher, so three teachers give IN (?, ?, ?), bound in list
        // order below.
        StringJoiner marques = new StringJoiner(", ", "(", ")");
        professeurs.forEach(p -> marques.add("?"));
        // Ordering by idProfesseur, then rang, keeps each teacher's specialities in stored order;
        // specialite only breaks ties between equal ranks.
        String sql = "SELECT idProfesseur, specialite FROM professeur_specialite WHERE idProfesseur IN "
                + marques + " ORDER BY idProfesseur, rang, specialite";
        Map<Integer, List<String>> parProfesseur = new HashMap<>();
        try (PreparedStatement requete = connexion.prepareStatement(sql)) {
            for (int i = 0; i < professeurs.size(); i++) {
                requete.setInt(i + 1, professeurs.get(i).getId());
            }
            try (ResultSet lignes = requete.executeQuery()) {
                while (lignes.next()) {
                    // Rows are grouped by teacher id. A teacher missing from the result has no
                    // entry, so the map lookup below returns null.
                    parProfesseur.computeIfAbsent(lignes.getInt("idProfesseur"), cle -> new ArrayList<>())
                            .add(lignes.getString("specialite"));
                }
            }
        }
        for (Professeur professeur : professeurs) {
            // Every teacher gets a list, including those without speciality rows, through the
            // fallback resolution.
            professeur.setSpecialites(
                    specialitesOuColonne(parProfesseur.get(professeur.getId()), professeur.getSpecialite()));
        }
        return professeurs;
    }

    /**
     * Résout la liste effective d'un professeur : la table annexe si elle
     * contient au moins une ligne, sinon la colonne héritée, sinon une liste vide.
     */
    static List<String> specialitesOuColonne(List<String> lues, String colonne) {
        // For example, lues [Maths] with column Chimie gives [Maths]; lues null with column Chimie
        // gives [Chimie]; lues null with a blank or null column gives an empty list. The fallback
        // lists are immutable.
        if (lues != null && !lues.isEmpty()) {
            return lues;
        }
        return colonne == null || colonne.isBlank() ? List.of() : List.of(colonne);
    }

    /** Opération d'écritures JDBC transactionnelles ; {@code true} si les données ont été modifiées. */
    @FunctionalInterface
    private interface Ecritures {
        /**
         * It may throw SQLException, so JDBC calls inside the lambda need no wrapping.
         */
        boolean executer() throws SQLException;
    }

    private Professeur mapResultSetToProfesseur(ResultSet resultSet) throws SQLException {
        Professeur professeur = new Professeur();
        // getInt yields 0 for SQL NULL. Specialities are not read here; callers fill them in
        // through completerSpecialites.
        professeur.setId(resultSet.getInt("id"));
        professeur.setMatricule(resultSet.getString("matricule"));
        professeur.setNom(resultSet.getString("nom"));
        professeur.setPrenom(resultSet.getString("prenom"));
        professeur.setEmail(resultSet.getString("email"));
        professeur.setTelephone(resultSet.getString("telephone"));
        professeur.setSpecialite(resultSet.getString("specialite"));

        Date dateEmbauche = resultSet.getDate("dateEmbauche");
        // A NULL hiring date leaves the field at its default instead of failing on toLocalDate.
        if (dateEmbauche != null) {
            professeur.setDateEmbauche(dateEmbauche.toLocalDate());
        }
        return professeur;
    }
}
