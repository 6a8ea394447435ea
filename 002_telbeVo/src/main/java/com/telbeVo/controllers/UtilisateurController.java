/*
 * Handles user accounts through UtilisateurService: creation with a clear-text password, updates,
 * password change and reset, activation, deletion, unlocking, lookups, listings and a check for
 * active administrators. Each method wraps its call in executer, so callers receive only
 * ServiceException or DataAccessException. The service is the controller's only state.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.services.UtilisateurService;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur de la gestion des utilisateurs.
 *
 * <p>Délègue toute la logique au {@link UtilisateurService}, traduit
 * d'éventuels problèmes techniques inattendus en {@link ServiceException}.</p>
 */
public class UtilisateurController {

    private final UtilisateurService utilisateurService;

    public UtilisateurController() {
        // The default constructor creates a dedicated UtilisateurService for this controller.
        this(new UtilisateurService());
    }

    /** Constructeur injectable. */
    public UtilisateurController(UtilisateurService utilisateurService) {
        this.utilisateurService = utilisateurService;
    }

    public Utilisateur creerUtilisateur(Utilisateur utilisateur, String motDePasseClair) {
        // The clear-text password travels next to the user object; the controller neither checks
        // it nor transforms it.
        return executer(() -> utilisateurService.creerUtilisateur(utilisateur, motDePasseClair));
    }

    public void modifierUtilisateur(Utilisateur utilisateur) {
        executer(() -> { utilisateurService.modifierUtilisateur(utilisateur); return null; });
    }

    public void changerMotDePasse(int idUtilisateur, String ancienMotDePasseClair, String nouveauMotDePasseClair) {
        // Both the old and the new password are forwarded. Any comparison with the stored password
        // is left to the service.
        executer(() -> { utilisateurService.changerMotDePasse(idUtilisateur, ancienMotDePasseClair, nouveauMotDePasseClair); return null; });
    }

    public void reinitialiserMotDePasse(int idUtilisateur, String nouveauMotDePasseClair) {
        // Unlike changerMotDePasse, no previous password is passed, only the new one.
        executer(() -> { utilisateurService.reinitialiserMotDePasse(idUtilisateur, nouveauMotDePasseClair); return null; });
    }

    public void changerStatutActif(int idUtilisateur, boolean actif) {
        // The boolean is forwarded as is, so the same method serves both activation and
        // deactivation.
        executer(() -> { utilisateurService.changerStatutActif(idUtilisateur, actif); return null; });
    }

    public void supprimerUtilisateur(int id) {
        executer(() -> { utilisateurService.supprimerUtilisateur(id); return null; });
    }

    public void deverrouillerCompte(int idUtilisateur) {
        executer(() -> { utilisateurService.deverrouillerCompte(idUtilisateur); return null; });
    }

    public Utilisateur getUtilisateurById(int id) {
        return executer(() -> utilisateurService.getUtilisateurById(id));
    }

    public Utilisateur getUtilisateurByUsername(String username) {
        // The username is passed on unchanged, whatever it contains, null included.
        return executer(() -> utilisateurService.getUtilisateurByUsername(username));
    }

    public List<Utilisateur> listerUtilisateurs() {
        return executer(utilisateurService::listerUtilisateurs);
    }

    public List<Utilisateur> listerParRole(String role) {
        // The role is a free String that is not validated here.
        return executer(() -> utilisateurService.listerParRole(role));
    }

    public List<Utilisateur> listerActifs() {
        return executer(utilisateurService::listerActifs);
    }

    public boolean aucunAdministrateurActif() {
        // The service's boolean is boxed through the generic executer and unboxed again on return.
        return executer(utilisateurService::aucunAdministrateurActif);
    }

    /** Traduit les exceptions vérifiées inattendues en runtime. */
    private <T> T executer(Callable<T> operation) {
        // Lets the two domain exceptions pass unchanged and wraps every other Exception in a
        // ServiceException with the cause kept. Errors are not caught.
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            // A cause with message "x" becomes "Une erreur technique est survenue : x", and a null
            // message shows as "null".
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
