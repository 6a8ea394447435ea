package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.UtilisateurDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.services.PermissionService;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation JDBC de la couche d'acces aux donnees des comptes. Ce DAO persiste les comptes,
 * relit leurs informations de securite et traduit les erreurs SQL en exceptions techniques.
 * La colonne de role peut contenir une ou plusieurs permissions separees par des virgules.
 */
public class UtilisateurDAOImpl implements UtilisateurDAO {
    private static final Logger logger = LoggerFactory.getLogger(UtilisateurDAOImpl.class);

    /**
     * Separateur des roles dans la colonne de role.
     */
    private static final String SEPARATEUR_ROLES = ",";

    /**
     * Persiste un nouvel utilisateur. L'identifiant genere par la base est recopie sur l'objet.
     *
     * @param utilisateur compte a creer, sans identifiant technique.
     * @return true si la ligne a ete inseree.
     */
    @Override
    public boolean saveUtilisateur(Utilisateur utilisateur) {
        String sql = "INSERT INTO utilisateur (username, password, role, nomComplet, actif) VALUES (?, ?, ?, ?, ?)";

        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement preparedStatement = connexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            preparedStatement.setString(1, utilisateur.getUsername());
            preparedStatement.setString(2, utilisateur.getPassword());
            preparedStatement.setString(3, serialiserRoles(utilisateur));
            preparedStatement.setString(4, utilisateur.getNomComplet());
            preparedStatement.setBoolean(5, utilisateur.isActif());

            int rowsAffected = preparedStatement.executeUpdate();
            // The generated key is only requested once a row was inserted. If the driver returns
            // no key, the id already on the object is left as it was.
            if (rowsAffected > 0) {
                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        utilisateur.setId(generatedKeys.getInt(1));
                    }
                }
            }
            return rowsAffected > 0;

        } catch (SQLException e) {
            // The thrown exception carries only a generic message. Its incident identifier is
            // logged together with the SQL cause, so an identifier reported by a user can be
            // matched to the stack trace. The other methods handle errors the same way.
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans UtilisateurDAOImpl.saveUtilisateur() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Remplace les informations modifiables d'un compte, y compris ses droits. L'identifiant
     * sert uniquement de cible a la mise a jour.
     *
     * @param utilisateur compte modifie.
     * @return true si une ligne a ete mise a jour.
     */
    @Override
    public boolean updateUtilisateur(Utilisateur utilisateur) {
        // Every listed column is overwritten, including password and role, so the caller must pass
        // the full current state of the account. An empty role set writes NULL.
        String sql = "UPDATE utilisateur SET username = ?, password = ?, role = ?, nomComplet = ?, actif = ? WHERE id = ?";

        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setString(1, utilisateur.getUsername());
            preparedStatement.setString(2, utilisateur.getPassword());
            preparedStatement.setString(3, serialiserRoles(utilisateur));
            preparedStatement.setString(4, utilisateur.getNomComplet());
            preparedStatement.setBoolean(5, utilisateur.isActif());
            preparedStatement.setInt(6, utilisateur.getId());

            int rowsAffected = preparedStatement.executeUpdate();
            // This returns false when no row has the given id.
            return rowsAffected > 0;

        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans UtilisateurDAOImpl.updateUtilisateur() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Supprime physiquement le compte identifie.
     *
     * @param id identifiant du compte cible.
     * @return true si une ligne a ete supprimee.
     */
    @Override
    public boolean deleteUtilisateur(int id) {
        String sql = "DELETE FROM utilisateur WHERE id = ?";

        try (Connection connexion = DBConnexion.getConnection();
                PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {

            preparedStatement.setInt(1, id);

            int rowsAffected = preparedStatement.executeUpdate();
            return rowsAffected > 0;

        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans UtilisateurDAOImpl.deleteUtilisateur() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Recherche l'utilisateur a partir de son identifiant technique (PK).
     *
     * @param id identifiant primaire du compte.
     * @return l'objet {@link Utilisateur} trouve, ou {@code null} autrement.
     */
    @Override
    public Utilisateur getUtilisateurById(int id) {
        String sql = "SELECT * FROM utilisateur WHERE id = ?";
        
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            
            preparedStatement.setInt(1, id);
            
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return mapResultSetToUtilisateur(resultSet);
                }
            }
            
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans UtilisateurDAOImpl.getUtilisateurById() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
        
        // Null means only that no row matched; SQL errors are thrown as DataAccessException
        // instead.
        return null;
    }

    /**
     * Charge tous les comptes enregistres.
     *
     * @return liste complete des utilisateurs; vide si aucun compte.
     */
    @Override
    public List<Utilisateur> getAllUtilisateurs() {
        String sql = "SELECT * FROM utilisateur";
        
        // The result set is opened in the same try-with-resources, so it is closed before the
        // statement and the connection.
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            
            List<Utilisateur> utilisateurs = new ArrayList<>();
            
            while (resultSet.next()) {
                utilisateurs.add(mapResultSetToUtilisateur(resultSet));
            }
            
            return utilisateurs;
            
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans UtilisateurDAOImpl.getAllUtilisateurs() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Recherche un compte par son identifiant de connexion.
     *
     * @param username identifiant de connexion recherche.
     * @return l'utilisateur correspondant ou {@code null}.
     */
    @Override
    public Utilisateur getUtilisateurByUsername(String username) {
        String sql = "SELECT * FROM utilisateur WHERE username = ?";
        
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            
            preparedStatement.setString(1, username);
            
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // If several rows share this username, only the first one returned is mapped.
                if (resultSet.next()) {
                    return mapResultSetToUtilisateur(resultSet);
                }
            }
            
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans UtilisateurDAOImpl.getUtilisateurByUsername() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
        
        return null;
    }

    /**
     * Cherche un compte actif dont les informations d'identification correspondent exactement.
     *
     * @param username identifiant saisi par l'utilisateur.
     * @param password mot de passe saisi associe.
     * @return l'utilisateur authentifie, ou {@code null} en cas d'echec.
     */
    @Override 
    public Utilisateur authenticate(String username, String password) {
        // Only rows with actif set to true can match. A wrong password, an unknown username and an
        // inactive account all return the same null result.
        String sql = "SELECT * FROM utilisateur WHERE username = ? AND password = ? AND actif = ?";
        
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            
            preparedStatement.setString(1, username);
            preparedStatement.setString(2, password); 
            preparedStatement.setBoolean(3, true); 
            
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return mapResultSetToUtilisateur(resultSet);
                }
            }
            
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans UtilisateurDAOImpl.authenticate() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
        
        return null;
    }

    /**
     * Retourne les comptes disposant du role demande, actifs ou non. La méthode accepte les
     * valeurs unitaires et les attributions multiples stockees dans la méme colonne.
     *
     * @param role permission recherchee.
     * @return liste des utilisateurs correspondant au role.
     */
    @Override
    public List<Utilisateur> getUtilisateursByRole(String role) {
        // FIND_IN_SET ne reconnait que le role exact dans la liste separee par des virgules,
        // sans correspondance partielle avec un autre role.
        String sql = "SELECT * FROM utilisateur WHERE FIND_IN_SET(?, role) > 0";
        
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            
            // A null role is bound as an empty string. Any other value is trimmed and upper-cased,
            // as desserialiserRoles does when reading, so " agent" is searched as AGENT.
            preparedStatement.setString(1, role == null ? "" : role.trim().toUpperCase());
            
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                List<Utilisateur> utilisateurs = new ArrayList<>();
                while (resultSet.next()) {
                    utilisateurs.add(mapResultSetToUtilisateur(resultSet));
                }
                return utilisateurs;
            }
            
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans UtilisateurDAOImpl.getUtilisateursByRole() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Retourne uniquement les comptes actifs.
     *
     * @return liste des comptes actifs, eventuellement vide.
     */
    @Override
    public List<Utilisateur> getUtilisateursActifs() {
        String sql = "SELECT * FROM utilisateur WHERE actif = ?";
        
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            
            preparedStatement.setBoolean(1, true); // Filtre sur le statut actif
            
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                List<Utilisateur> utilisateurs = new ArrayList<>();
                while (resultSet.next()) {
                    utilisateurs.add(mapResultSetToUtilisateur(resultSet));
                }
                return utilisateurs;
            }
            
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans UtilisateurDAOImpl.getUtilisateursActifs() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Enregistre le nombre d'echecs et l'horodatage du dernier echec pour le compte identifie
     * par son username.
     *
     * @param username utilisateur vise par la tentative.
     * @param nbEchecs nombre d'echecs a enregistrer.
     * @param dateDernierEchec horodatage du dernier echec, ou null pour l'effacer.
     * @return true si le compte existe et a ete mis a jour.
     */
    @Override
    public boolean enregistrerEchecConnexion(String username, int nbEchecs, LocalDateTime dateDernierEchec) {
        // The count is written exactly as given and is not incremented here, so the caller
        // computes the new total. The row is matched by username, while the reset below is matched
        // by id.
        String sql = "UPDATE utilisateur SET nb_echecs_connexion = ?, date_dernier_echec_connexion = ? WHERE username = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, nbEchecs);
            // A null date clears the column. A non-null value is read back through toLocalDateTime
            // in mapResultSetToUtilisateur.
            preparedStatement.setTimestamp(2, dateDernierEchec == null ? null : Timestamp.valueOf(dateDernierEchec));
            preparedStatement.setString(3, username);
            return preparedStatement.executeUpdate() > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans UtilisateurDAOImpl.enregistrerEchecConnexion() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Remet le compteur d'echecs a zero et efface la date de dernier échec du compte.
     *
     * @param id identifiant du compte concerne.
     * @return true si le compte a ete mis a jour.
     */
    @Override
    public boolean reinitialiserEchecsConnexion(int id) {
        // The reset writes both columns in one statement, so the counter and the date cannot be
        // left out of step by this call.
        String sql = "UPDATE utilisateur SET nb_echecs_connexion = 0, date_dernier_echec_connexion = NULL WHERE id = ?";
        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setInt(1, id);
            return preparedStatement.executeUpdate() > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans UtilisateurDAOImpl.reinitialiserEchecsConnexion() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Met a jour la preference linguistique de l'utilisateur.
     */
    @Override
    public boolean mettreAJourLangue(int id, String codeLangue) {
        String sql = "UPDATE utilisateur SET langue = ? WHERE id = ?";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            preparedStatement.setString(1, codeLangue);
            preparedStatement.setInt(2, id);
            return preparedStatement.executeUpdate() > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans UtilisateurDAOImpl.mettreAJourLangue() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Enregistre l'empreinte du code de recuperation du compte.
     */
    @Override
    public boolean mettreAJourCodeRecuperation(int id, String codeRecuperationHache) {
        String sql = "UPDATE utilisateur SET hash_code_recuperation = ? WHERE id = ?";

        try (Connection connexion = DBConnexion.getConnection();
             PreparedStatement preparedStatement = connexion.prepareStatement(sql)) {
            // The value is written as received; no hashing is done in this method.
            preparedStatement.setString(1, codeRecuperationHache);
            preparedStatement.setInt(2, id);
            return preparedStatement.executeUpdate() > 0;
        } catch (SQLException e) {
            DataAccessException erreur = new DataAccessException(
                    "Impossible d'accéder aux données.", e);
            logger.error("Erreur technique [{}] dans UtilisateurDAOImpl.mettreAJourCodeRecuperation() : {}",
                    erreur.getIdentifiantIncident(), e.getMessage(), e);
            throw erreur;
        }
    }

    /**
     * Convertit la ligne courante en entite {@link Utilisateur}.
     */
    private Utilisateur mapResultSetToUtilisateur(ResultSet resultSet) throws SQLException {
        Utilisateur utilisateur = new Utilisateur();
        utilisateur.setId(resultSet.getInt("id"));
        utilisateur.setUsername(resultSet.getString("username"));
        utilisateur.setPassword(resultSet.getString("password"));
        utilisateur.setRoles(desserialiserRoles(resultSet.getString("role")));
        utilisateur.setNomComplet(resultSet.getString("nomComplet"));
        // getBoolean returns false when the column is SQL NULL, so such an account reads as
        // inactive.
        utilisateur.setActif(resultSet.getBoolean("actif"));
        // getInt returns 0 when the column is SQL NULL, so a missing counter reads as zero
        // failures.
        utilisateur.setNbEchecsConnexion(resultSet.getInt("nb_echecs_connexion"));
        utilisateur.setLangue(resultSet.getString("langue"));
        utilisateur.setHashCodeRecuperation(resultSet.getString("hash_code_recuperation"));
        /*
         * Le timestamp JDBC peut être null; il est alors transmis tel quel au modèle.
         */
        Timestamp dernierEchec = resultSet.getTimestamp("date_dernier_echec_connexion");
        utilisateur.setDateDernierEchecConnexion(dernierEchec == null ? null : dernierEchec.toLocalDateTime());
        return utilisateur;
    }

    /**
     * Les rôles connus de PermissionService gardent leur ordre. Les autres sont ajoutes en fin de
     * ligne par ordre alphabétique afin que l'enregistrement reste predictible.
     */
    private static final Comparator<String> ORDRE_DE_STOCKAGE = Comparator
            .comparingInt((String role) -> {
                // Roles listed by PermissionService.rolesConnus() are ranked by their position in
                // that list. Any other role gets a rank equal to the list size, so it sorts after
                // every known role. For example, with three known roles, every unknown role gets
                // rank 3.
                int rang = PermissionService.rolesConnus().indexOf(role);
                // Distinct known roles always have distinct ranks, so only unknown roles can tie.
                // The alphabetical tie-break then fixes their order, and the same set of roles
                // always produces the same column text.
                return rang < 0 ? PermissionService.rolesConnus().size() : rang;
            })
            .thenComparing(Comparator.naturalOrder());

    /**
     * The rank of each role comes from ORDRE_DE_STOCKAGE, so known roles are written first in the
     * order PermissionService gives them.
     */
    static String serialiserRoles(Utilisateur utilisateur) {
        String roles = utilisateur.getRoles().stream()
                .sorted(ORDRE_DE_STOCKAGE)
                .collect(Collectors.joining(SEPARATEUR_ROLES));
        // An account with no roles is stored as SQL NULL, not as an empty string.
        // desserialiserRoles turns both NULL and blank text back into an empty set, so the round
        // trip gives the same result.
        return roles.isEmpty() ? null : roles;
    }

    public static Set<String> desserialiserRoles(String valeurStockee) {
        if (valeurStockee == null || valeurStockee.isBlank()) {
            // The empty result is the immutable Set.of(), while a non-empty result is a mutable
            // LinkedHashSet. A caller that adds roles to the returned value must not assume it can
            // modify it.
            return Set.of();
        }
        Set<String> roles = new LinkedHashSet<>();
        // Blank segments are dropped, and each role is trimmed and upper-cased. The set keeps
        // first-seen order and collapses duplicates, so " admin,,Agent,ADMIN" gives [ADMIN,
        // AGENT].
        for (String role : valeurStockee.split(SEPARATEUR_ROLES)) {
            if (!role.isBlank()) {
                roles.add(role.trim().toUpperCase());
            }
        }
        return roles;
    }
}
