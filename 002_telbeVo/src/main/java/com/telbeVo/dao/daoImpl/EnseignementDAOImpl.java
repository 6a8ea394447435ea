/*
 * Stores and reads teaching assignments (a class, a subject, an optional professor, a coefficient
 * and weekly hours) in the enseignement table over JDBC. Each public method opens its own
 * connection from DBConnexion and closes it with try-with-resources, so calls share no state
 * beyond the logger. Deletion only flags rows with supprime, and every read filters on supprime =
 * FALSE, so flagged rows vanish from lookups. Writes bind the professor column through
 * poserProfesseur, and reads build objects through mapResultSetToEnseignement. Any SQLException
 * becomes a logged, rethrown DataAccessException.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.EnseignementDAO;
import com.telbeVo.dao.dto.EnseignementDetaille;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.Enseignement;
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

public class EnseignementDAOImpl implements EnseignementDAO {

    private static final Logger logger = LoggerFactory.getLogger(EnseignementDAOImpl.class);

    @Override
    public boolean save(Enseignement enseignement) {
        // Placeholders 1 to 5 follow this column list, so the setInt indices below must stay in
        // step with it. The id column is left to the database and read back through the generated
        // keys.
        String sql = "INSERT INTO enseignement (idClasse, idProf, idMatiere, coefficient, volumeHoraireHebdo) VALUES (?, ?, ?, ?, ?)";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement ps = connexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, enseignement.getIdClasse());
            // Index 2 is idProf. poserProfesseur writes SQL NULL there when the assignment has no
            // professor, instead of an int.
            poserProfesseur(ps, 2, enseignement);
            ps.setInt(3, enseignement.getIdMatiere());
            ps.setInt(4, enseignement.getCoefficient());
            ps.setInt(5, enseignement.getVolumeHoraireHebdo());

            int rowsAffected = ps.executeUpdate();
            if (rowsAffected > 0) {
                // The generated id is written into the passed object only after a row was
                // inserted, so on success the caller's instance carries its new primary key. If
                // the driver returns no key, the id keeps its earlier value.
                try (ResultSet generatedKeys = ps.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        enseignement.setId(generatedKeys.getInt(1));
                    }
                }
            }
            return rowsAffected > 0;
        } catch (SQLException e) {
            // The incident identifier logged here is the one carried by the thrown exception,
            // which links this log line to the error the caller receives. The exception is
            // unchecked, since the method declares no throws clause.
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EnseignementDAOImpl.save() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean update(Enseignement enseignement) {
        // Every column is overwritten from the object, so a field left unset on it replaces the
        // stored value. The WHERE clause has no supprime condition, so a flagged row is updated
        // too.
        String sql = "UPDATE enseignement SET idClasse = ?, idProf = ?, idMatiere = ?, coefficient = ?, volumeHoraireHebdo = ? WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement ps = connexion.prepareStatement(sql)) {
            ps.setInt(1, enseignement.getIdClasse());
            poserProfesseur(ps, 2, enseignement);
            ps.setInt(3, enseignement.getIdMatiere());
            ps.setInt(4, enseignement.getCoefficient());
            ps.setInt(5, enseignement.getVolumeHoraireHebdo());
            // The id goes last because WHERE id = ? is the sixth placeholder. The method returns
            // false when no row has this id.
            ps.setInt(6, enseignement.getId());

            int rowsAffected = ps.executeUpdate();
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EnseignementDAOImpl.update() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public boolean delete(int id) {
        // This is a soft delete: the row stays in the table with supprime set, and the read
        // methods exclude it. The method returns false when no row has this id.
        String sql = "UPDATE enseignement SET supprime = TRUE WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement ps = connexion.prepareStatement(sql)) {
            ps.setInt(1, id);
            int rowsAffected = ps.executeUpdate();
            return rowsAffected > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EnseignementDAOImpl.delete() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public Enseignement getById(int id) {
        String sql = "SELECT * FROM enseignement WHERE id = ? AND supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement ps = connexion.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return mapResultSetToEnseignement(rs);
                }
                // A missing row, or one flagged as deleted, yields null rather than an exception.
                return null;
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EnseignementDAOImpl.getById() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Enseignement> getByClasse(int idClasse) {
        String sql = "SELECT * FROM enseignement WHERE idClasse = ? AND supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement ps = connexion.prepareStatement(sql)) {
            ps.setInt(1, idClasse);
            // No match yields an empty list, never null.
            List<Enseignement> enseignements = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    enseignements.add(mapResultSetToEnseignement(rs));
                }
            }
            return enseignements;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EnseignementDAOImpl.getByClasse() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<Enseignement> getByProfesseur(int idProfesseur) {
        String sql = "SELECT * FROM enseignement WHERE idProf = ? AND supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement ps = connexion.prepareStatement(sql)) {
            ps.setInt(1, idProfesseur);
            List<Enseignement> enseignements = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    enseignements.add(mapResultSetToEnseignement(rs));
                }
            }
            return enseignements;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EnseignementDAOImpl.getByProfesseur() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public Enseignement getByClasseEtMatiere(int idClasse, int idMatiere) {
        // If several non-deleted rows share this class and subject, only the first row the
        // database returns is mapped. There is no ORDER BY, so which row comes first is not fixed.
        String sql = "SELECT * FROM enseignement WHERE idClasse = ? AND idMatiere = ? AND supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement ps = connexion.prepareStatement(sql)) {
            ps.setInt(1, idClasse);
            ps.setInt(2, idMatiere);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return mapResultSetToEnseignement(rs);
                }
                return null;
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EnseignementDAOImpl.getByClasseEtMatiere() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    @Override
    public List<EnseignementDetaille> getCurriculumDeClasse(int idClasse) {
        // The inner JOIN drops assignments whose subject row is missing. The LEFT JOIN keeps
        // assignments without a professor, giving null professor names. Results are sorted by
        // subject name.
        String sql = "SELECT e.id AS idEnseignement, e.idClasse, e.idMatiere, m.nom AS nomMatiere, "
                + "e.idProf AS idProfesseur, p.nom AS nomProfesseur, p.prenom AS prenomProfesseur, "
                + "e.coefficient, e.volumeHoraireHebdo "
                + "FROM enseignement e "
                + "JOIN matiere m ON m.id = e.idMatiere "
                + "LEFT JOIN professeur p ON p.id = e.idProf "
                + "WHERE e.idClasse = ? AND e.supprime = FALSE "
                + "ORDER BY m.nom";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement ps = connexion.prepareStatement(sql)) {
            ps.setInt(1, idClasse);
            List<EnseignementDetaille> lignes = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // For a row without a professor, the joined idProfesseur is SQL NULL, which
                    // getInt reads as 0, while nomProfesseur and prenomProfesseur come back as
                    // null.
                    lignes.add(new EnseignementDetaille(
                            rs.getInt("idEnseignement"),
                            rs.getInt("idClasse"),
                            rs.getInt("idMatiere"),
                            rs.getString("nomMatiere"),
                            rs.getInt("idProfesseur"),
                            rs.getString("nomProfesseur"),
                            rs.getString("prenomProfesseur"),
                            rs.getInt("coefficient"),
                            rs.getInt("volumeHoraireHebdo")
                    ));
                }
            }
            return lignes;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans EnseignementDAOImpl.getCurriculumDeClasse() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Binds the professor column: the id when aUnProfesseur() is true, otherwise a typed SQL NULL.
     * The index must therefore be the idProf placeholder of the caller's statement.
     */
    private static void poserProfesseur(PreparedStatement ps, int index, Enseignement enseignement) throws SQLException {
        if (enseignement.aUnProfesseur()) {
            ps.setInt(index, enseignement.getIdProf());
        } else {
            ps.setNull(index, java.sql.Types.INTEGER);
        }
    }

    /**
     * Expects a row from SELECT * on enseignement and reads columns by name. A NULL idProf comes
     * back as 0 through getInt, so an object read back holds 0, not null, for a missing professor.
     */
    private Enseignement mapResultSetToEnseignement(ResultSet rs) throws SQLException {
        Enseignement e = new Enseignement();
        e.setId(rs.getInt("id"));
        e.setIdClasse(rs.getInt("idClasse"));
        e.setIdProf(rs.getInt("idProf"));
        e.setIdMatiere(rs.getInt("idMatiere"));
        e.setCoefficient(rs.getInt("coefficient"));
        e.setVolumeHoraireHebdo(rs.getInt("volumeHoraireHebdo"));
        e.setSupprime(rs.getBoolean("supprime"));
        return e;
    }
}
