package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.CoursDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.Cours;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoursDAOImpl implements CoursDAO {

    private static final Logger logger = LoggerFactory.getLogger(CoursDAOImpl.class);

    /**
     * Cette méthode insère un cours seul et renseigne son identifiant généré sur l'objet passé.
     */
    @Override
    public boolean save(Cours cours) {
        try (Connection connexion = DBConnexion.getConnection()) {
            return inserer(connexion, cours);
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CoursDAOImpl.save() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    // Cette méthode partagée porte la même logique pour une insertion seule ou multiple, sur n'importe quelle connexion.
    private static boolean inserer(Connection connexion, Cours cours) throws SQLException {
        // Les valeurs viennent du cours lui-même via la requête préparée, jamais collées dans le texte, pour qu'aucune saisie ne puisse s'y échapper.
        String sql = "INSERT INTO cours (idEnseignement, idSemestre, idSalle, jourSemaine, heureDebut, heureFin, verrouille, supprime, idSeanceCommune) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            preparedStatement.setInt(1, cours.getIdEnseignement());
            preparedStatement.setInt(2, cours.getIdSemestre());
            preparedStatement.setInt(3, cours.getIdSalle());
            preparedStatement.setString(4, cours.getJourSemaine());
            // Les heures sont transmises au format TIME, sans passer par un horodatage.
            preparedStatement.setTime(5, cours.getHeureDebut());
            preparedStatement.setTime(6, cours.getHeureFin());
            preparedStatement.setBoolean(7, cours.isVerrouille());
            preparedStatement.setBoolean(8, cours.isSupprime());
            // L'identifiant de séance commune reste absent tant que le cours n'appartient à aucune séance partagée, d'où un entier déclaré NULL quand il manque.
            preparedStatement.setObject(9, cours.getIdSeanceCommune(), Types.INTEGER);

            int rowsAffected = preparedStatement.executeUpdate();
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        cours.setId(generatedKeys.getInt(1));
                    }
                }
            }
            return rowsAffected > 0;
        }
    }

    // Cette méthode partagée applique la même modification pour une mise à jour seule ou multiple, sur n'importe quelle connexion.
    private static boolean mettreAJour(Connection connexion, Cours cours) throws SQLException {
        String sql = "UPDATE cours SET idEnseignement = ?, idSemestre = ?, idSalle = ?, jourSemaine = ?, " +
                "heureDebut = ?, heureFin = ?, verrouille = ? WHERE id = ?";
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, cours.getIdEnseignement());
            preparedStatement.setInt(2, cours.getIdSemestre());
            preparedStatement.setInt(3, cours.getIdSalle());
            preparedStatement.setString(4, cours.getJourSemaine());
            preparedStatement.setTime(5, cours.getHeureDebut());
            preparedStatement.setTime(6, cours.getHeureFin());
            preparedStatement.setBoolean(7, cours.isVerrouille());
            preparedStatement.setInt(8, cours.getId());

            return preparedStatement.executeUpdate() > 0;
        }
    }

    /**
     * Cette méthode met à jour un cours déjà enregistré, identifié par son identifiant.
     */
    @Override
    public boolean update(Cours cours) {
        try (Connection connexion = DBConnexion.getConnection()) {
            return mettreAJour(connexion, cours);
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CoursDAOImpl.update() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Cette méthode masque un cours par suppression logique.
     */
    @Override
    public boolean delete(int id) {
        try (Connection connexion = DBConnexion.getConnection()) {
            return masquer(connexion, id);
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CoursDAOImpl.delete() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    // Cette méthode partagée masque un cours, seul ou au sein d'un remplacement, sur n'importe quelle connexion.
    private static boolean masquer(Connection connexion, int id) throws SQLException {
        // La suppression ne détruit pas la ligne : on lève seulement le drapeau.
        String sql = "UPDATE cours SET supprime = TRUE WHERE id = ?";
        try (PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            return preparedStatement.executeUpdate() > 0;
        }
    }

    /**
     * Cette méthode cherche un cours à partir de son identifiant.
     */
    @Override
    public Cours getById(int id) {
        String sql = "SELECT * FROM cours WHERE id = ? AND supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return mapResultSetToCours(resultSet);
                }
                return null;
            }
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CoursDAOImpl.getById() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Cette méthode retourne les cours actifs d'un enseignement donné dans un semestre donné.
     */
    @Override
    public List<Cours> getByEnseignementEtSemestre(int idEnseignement, int idSemestre) {
        // Cette condition ne retient que les lignes actives : une ligne masquée ne doit jamais remonter comme un cours vivant.
        String sql = "SELECT * FROM cours WHERE idEnseignement = ? AND idSemestre = ? AND supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idEnseignement);
            preparedStatement.setInt(2, idSemestre);
            return executerEtMapper(preparedStatement);
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CoursDAOImpl.getByEnseignementEtSemestre() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Cette méthode retourne les cours actifs d'une classe donnée dans un semestre donné.
     */
    @Override
    public List<Cours> getByClasseEtSemestre(int idClasse, int idSemestre) {
        // On passe par la table enseignement, qui porte la classe, car le cours ne la porte pas directement.
        String sql = "SELECT c.* FROM cours c JOIN enseignement e ON e.id = c.idEnseignement " +
                "WHERE e.idClasse = ? AND c.idSemestre = ? AND c.supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idClasse);
            preparedStatement.setInt(2, idSemestre);
            return executerEtMapper(preparedStatement);
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CoursDAOImpl.getByClasseEtSemestre() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Cette méthode retourne les cours actifs d'un professeur donné dans un semestre donné.
     */
    @Override
    public List<Cours> getByProfesseurEtSemestre(int idProfesseur, int idSemestre) {
        // On passe par la table enseignement, qui porte le professeur, car le cours ne le porte pas directement.
        String sql = "SELECT c.* FROM cours c JOIN enseignement e ON e.id = c.idEnseignement " +
                "WHERE e.idProf = ? AND c.idSemestre = ? AND c.supprime = FALSE";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idProfesseur);
            preparedStatement.setInt(2, idSemestre);
            return executerEtMapper(preparedStatement);
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CoursDAOImpl.getByProfesseurEtSemestre() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Cette méthode cherche les cours actifs qui entrent en collision avec une plage horaire.
     */
    @Override
    public List<Cours> trouverConflits(int idSemestre, String jourSemaine, Time debut, Time fin,
                                       int idClasse, int idProfesseur, int idSalle,
                                       int idCoursAIgnorer) {
        // Deux plages se chevauchent quand chacune commence avant que l'autre ne finisse.
        // La condition sur l'identifiant écarte le cours à ignorer, pour qu'un cours modifié ne se heurte pas à lui-même.
        // La collision vaut dès que la classe, le professeur ou la salle est déjà prise sur ce créneau.
        String sql = "SELECT c.* FROM cours c JOIN enseignement e ON e.id = c.idEnseignement " +
                "WHERE c.supprime = FALSE AND c.idSemestre = ? AND c.jourSemaine = ? " +
                "AND c.heureDebut < ? AND c.heureFin > ? AND c.id <> ? " +
                "AND (e.idClasse = ? OR e.idProf = ? OR c.idSalle = ?)";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idSemestre);
            preparedStatement.setString(2, jourSemaine);
            preparedStatement.setTime(3, fin);
            preparedStatement.setTime(4, debut);
            preparedStatement.setInt(5, idCoursAIgnorer);
            preparedStatement.setInt(6, idClasse);
            preparedStatement.setInt(7, idProfesseur);
            preparedStatement.setInt(8, idSalle);
            return executerEtMapper(preparedStatement);
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CoursDAOImpl.trouverConflits() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Cette méthode enregistre les lignes d'une séance commune, puis les relie par un identifiant partagé.
     */
    @Override
    public boolean saveSeanceCommune(List<Cours> lignes) {
        // Cette unité de travail enregistre toutes les lignes puis leur rattache le même identifiant, celui de la première ligne enregistrée.
        try (Connection connexion = DBConnexion.getConnection()) {
            return dansUneTransaction(connexion, () -> {
                for (Cours ligne : lignes) {
                    if (!inserer(connexion, ligne)) {
                        return false;
                    }
                }

                int idSeanceCommune = lignes.get(0).getId();
                try (PreparedStatement preparedStatement = connexion.prepareStatement(
                        "UPDATE cours SET idSeanceCommune = ? WHERE id = ?")) {
                    for (Cours ligne : lignes) {
                        preparedStatement.setInt(1, idSeanceCommune);
                        preparedStatement.setInt(2, ligne.getId());
                        preparedStatement.addBatch();
                    }
                    preparedStatement.executeBatch();
                }
                lignes.forEach(ligne -> ligne.setIdSeanceCommune(idSeanceCommune));
                return true;
            });
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CoursDAOImpl.saveSeanceCommune() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Cette méthode modifie les lignes d'une séance commune.
     */
    @Override
    public boolean updateSeanceCommune(List<Cours> lignes) {
        try (Connection connexion = DBConnexion.getConnection()) {
            return dansUneTransaction(connexion, () -> {
                for (Cours ligne : lignes) {
                    if (!mettreAJour(connexion, ligne)) {
                        return false;
                    }
                }
                return true;
            });
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CoursDAOImpl.updateSeanceCommune() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Cette méthode retourne les lignes actives d'une séance commune.
     */
    @Override
    public List<Cours> getBySeanceCommune(int idSeanceCommune) {
        String sql = "SELECT * FROM cours WHERE idSeanceCommune = ? AND supprime = FALSE ORDER BY id";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, idSeanceCommune);
            return executerEtMapper(preparedStatement);
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CoursDAOImpl.getBySeanceCommune() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Cette méthode remplace des cours par d'autres : les anciens sont masqués et les nouveaux
     * enregistrés comme un tout, pour qu'une panne en cours de route ne laisse ni trou ni demi-emploi du temps.
     */
    @Override
    public boolean remplacer(Collection<Integer> idsARemplacer, List<Cours> nouveaux) {
        try (Connection connexion = DBConnexion.getConnection()) {
            return dansUneTransaction(connexion, () -> {
                for (int id : idsARemplacer) {
                    masquer(connexion, id);
                }
                for (Cours cours : nouveaux) {
                    if (!inserer(connexion, cours)) {
                        return false;
                    }
                }
                return true;
            });
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException("Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans CoursDAOImpl.remplacer() : {}", erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    // Cette méthode partagée exécute une suite d'écritures comme un tout indivisible : soit tout réussit, soit rien ne reste, avec un arrêt immédiat au premier échec.
    // Sans elle, une erreur en plein milieu laisserait une partie des lignes écrites et l'autre non.
    private static boolean dansUneTransaction(Connection connexion, Ecritures ecritures) throws SQLException {
        boolean autoCommit = connexion.getAutoCommit();
        connexion.setAutoCommit(false);
        try {
            if (ecritures.executer()) {
                connexion.commit();
                return true;
            }
            connexion.rollback();
            return false;
        } catch (SQLException | RuntimeException e) {
            try {
                connexion.rollback();
            } catch (SQLException erreurRollback) {
                e.addSuppressed(erreurRollback);
            }
            throw e;
        } finally {
            connexion.setAutoCommit(autoCommit);
        }
    }

    /**
     * Cette interface représente les écritures SQL qui doivent réussir ou échouer comme un tout.
     */
    @FunctionalInterface
    private interface Ecritures {
        boolean executer() throws SQLException;
    }

    // Cette méthode partagée exécute une requête puis déroule ses lignes en liste de cours, pour toutes les lectures de listes ci-dessus.
    private List<Cours> executerEtMapper(PreparedStatement preparedStatement) throws SQLException {
        List<Cours> cours = new ArrayList<>();
        try (ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                cours.add(mapResultSetToCours(resultSet));
            }
        }
        return cours;
    }

    // Les heures sont lues avec getTime, sans passer par un horodatage.
    private Cours mapResultSetToCours(ResultSet resultSet) throws SQLException {
        Cours cours = new Cours();
        cours.setId(resultSet.getInt("id"));
        cours.setIdEnseignement(resultSet.getInt("idEnseignement"));
        cours.setIdSemestre(resultSet.getInt("idSemestre"));
        cours.setIdSalle(resultSet.getInt("idSalle"));
        cours.setJourSemaine(resultSet.getString("jourSemaine"));
        cours.setHeureDebut(resultSet.getTime("heureDebut"));
        cours.setHeureFin(resultSet.getTime("heureFin"));
        cours.setVerrouille(resultSet.getBoolean("verrouille"));
        cours.setSupprime(resultSet.getBoolean("supprime"));
        cours.setIdSeanceCommune(resultSet.getObject("idSeanceCommune", Integer.class));
        return cours;
    }
}
