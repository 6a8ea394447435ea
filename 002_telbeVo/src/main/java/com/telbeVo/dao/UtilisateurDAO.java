/*
 * Declares user account storage, lookups by id, user name, role or active state, authentication
 * from a plaintext password, and updates of login failures, language and recovery code.
 */
package com.telbeVo.dao;

import com.telbeVo.models.Utilisateur;

import java.time.LocalDateTime;
import java.util.List;

public interface UtilisateurDAO {

    boolean saveUtilisateur(Utilisateur utilisateur);

    boolean updateUtilisateur(Utilisateur utilisateur);

    boolean deleteUtilisateur(int utilisateurId);

    Utilisateur getUtilisateurById(int utilisateurId);

    List<Utilisateur> getAllUtilisateurs();

    Utilisateur getUtilisateurByUsername(String nomUtilisateur);

    Utilisateur authenticate(String nomUtilisateur, String motDePasseEnClair);

    List<Utilisateur> getUtilisateursByRole(String role);

    List<Utilisateur> getUtilisateursActifs();

    /** Enregistre un échec de connexion pour ce nom d'utilisateur. */
    boolean enregistrerEchecConnexion(String nomUtilisateur, int nbEchecs, LocalDateTime dateDernierEchec);

    /**
     * Resets failures by user id, while enregistrerEchecConnexion works by user name and takes the
     * failure count and time from the caller.
     */
    boolean reinitialiserEchecsConnexion(int utilisateurId);

    boolean mettreAJourLangue(int utilisateurId, String codeLangue);

    /**
     * Takes the recovery code already hashed, unlike authenticate, which takes the plaintext
     * password.
     */
    boolean mettreAJourCodeRecuperation(int utilisateurId, String codeRecuperationHache);
}
