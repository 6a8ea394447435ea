package com.telbeVo.services;

import com.telbeVo.dao.UtilisateurDAO;
import com.telbeVo.dao.daoImpl.UtilisateurDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Langue;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.utils.PasswordUtils;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public class UtilisateurService {

    private final UtilisateurDAO utilisateurDAO;
    /** Rôles de l'opérateur connecté, pour les contrôles d'autorisation. */
    private final Supplier<Set<String>> fournisseurRoles;

    public UtilisateurService() {
        this(new UtilisateurDAOImpl());
    }

    public UtilisateurService(UtilisateurDAO utilisateurDAO) {
        this(utilisateurDAO, null);
    }

    public UtilisateurService(UtilisateurDAO utilisateurDAO, Supplier<Set<String>> fournisseurRoles) {
        this.utilisateurDAO = utilisateurDAO;
        // The default supplier reads the connected roles at each call, not once at construction.
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
    }

    /**
     * Crée un compte actif au mot de passe haché.
     * Validation : username + nomComplet obligatoires, rôles valides, username unique, mot de passe >= 6 caractères.
     */
    public Utilisateur creerUtilisateur(Utilisateur utilisateur, String motDePasseClair) {
        // The permission check runs before any field validation. While no active administrator
        // exists, it is skipped entirely.
        exigerAutorisationSaufBootstrap();
        if (utilisateur.getUsername() == null || utilisateur.getUsername().isBlank()) {
            throw new ServiceException(Messages.texte("service.utilisateur.nomUtilisateurObligatoire"));
        }
        if (utilisateur.getNomComplet() == null || utilisateur.getNomComplet().isBlank()) {
            throw new ServiceException(Messages.texte("service.utilisateur.nomCompletObligatoire"));
        }
        // The stored roles are replaced by the normalised set.
        utilisateur.setRoles(validerRoles(utilisateur.getRoles()));
        if (motDePasseClair == null || motDePasseClair.length() < 6) {
            throw new ServiceException(Messages.texte("service.utilisateur.motDePasseTropCourt"));
        }
        if (utilisateurDAO.getUtilisateurByUsername(utilisateur.getUsername()) != null) {
            throw new ServiceException(Messages.texte("service.utilisateur.nomUtilisateurPris", utilisateur.getUsername()));
        }

        // Only the hash is stored; the plain password is not kept on the object.
        utilisateur.setPassword(PasswordUtils.hash(motDePasseClair));
        utilisateur.setActif(true);
        if (!utilisateurDAO.saveUtilisateur(utilisateur)) {
            throw new ServiceException(Messages.texte("service.utilisateur.echecCreation"));
        }
        AuditService.journaliser("COMPTE_CREE", "utilisateur", utilisateur.getId(),
                "Création du compte '" + utilisateur.getUsername() + "' ("
                        + utilisateur.getRolesLibelle() + ").");
        return utilisateur;
    }

    /** Mise à jour d'un compte en conservant son mot de passe haché existant. */
    public void modifierUtilisateur(Utilisateur utilisateur) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.UTILISATEURS);
        Utilisateur existant = utilisateurDAO.getUtilisateurById(utilisateur.getId());
        if (existant == null) {
            throw new ServiceException(Messages.texte("service.utilisateur.introuvable", utilisateur.getId()));
        }
        utilisateur.setRoles(validerRoles(utilisateur.getRoles()));
        // On préserve le password existant (déjà haché)
        utilisateur.setPassword(existant.getPassword());
        if (!utilisateurDAO.updateUtilisateur(utilisateur)) {
            throw new ServiceException(Messages.texte("service.utilisateur.echecMiseAJour"));
        }
        AuditService.journaliser("COMPTE_MODIFIE", "utilisateur", utilisateur.getId(),
                "Modification du compte '" + utilisateur.getUsername()
                        + "' — rôles : " + existant.getRolesLibelle()
                        + " -> " + utilisateur.getRolesLibelle() + ".");
    }

    /**
     * No role is required here, only the current password.
     */
    public void changerMotDePasse(int idUtilisateur, String ancienMotDePasse, String nouveauMotDePasse) {
        Utilisateur utilisateur = utilisateurDAO.getUtilisateurById(idUtilisateur);
        if (utilisateur == null) {
            throw new ServiceException(Messages.texte("service.utilisateur.introuvable", idUtilisateur));
        }
        // The old password is checked before the new one's length, so a wrong old password is the
        // error reported first.
        if (!PasswordUtils.matches(ancienMotDePasse, utilisateur.getPassword())) {
            throw new ServiceException(Messages.texte("service.utilisateur.ancienMotDePasseIncorrect"));
        }
        if (nouveauMotDePasse == null || nouveauMotDePasse.length() < 6) {
            throw new ServiceException(Messages.texte("service.utilisateur.nouveauMotDePasseTropCourt"));
        }
        utilisateur.setPassword(PasswordUtils.hash(nouveauMotDePasse));
        if (!utilisateurDAO.updateUtilisateur(utilisateur)) {
            throw new ServiceException(Messages.texte("service.utilisateur.echecChangementMotDePasse"));
        }
    }

    /** Réinitialise le mot de passe d'un compte par un administrateur, sans demander l'ancien. */
    public void reinitialiserMotDePasse(int idUtilisateur, String nouveauMotDePasse) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.UTILISATEURS);
        Utilisateur utilisateur = utilisateurDAO.getUtilisateurById(idUtilisateur);
        if (utilisateur == null) {
            throw new ServiceException(Messages.texte("service.utilisateur.introuvable", idUtilisateur));
        }
        if (nouveauMotDePasse == null || nouveauMotDePasse.length() < 6) {
            throw new ServiceException(Messages.texte("service.utilisateur.nouveauMotDePasseTropCourt"));
        }
        utilisateur.setPassword(PasswordUtils.hash(nouveauMotDePasse));
        if (!utilisateurDAO.updateUtilisateur(utilisateur)) {
            throw new ServiceException(Messages.texte("service.utilisateur.echecReinitialisationMotDePasse"));
        }
    }

    public void changerStatutActif(int id, boolean actif) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.UTILISATEURS);
        Utilisateur utilisateur = utilisateurDAO.getUtilisateurById(id);
        if (utilisateur == null) {
            throw new ServiceException(Messages.texte("service.utilisateur.introuvable", id));
        }
        // An inactive account can no longer sign in: authentifier returns null for it.
        utilisateur.setActif(actif);
        if (!utilisateurDAO.updateUtilisateur(utilisateur)) {
            throw new ServiceException(Messages.texte("service.utilisateur.echecMiseAJourStatut"));
        }
        AuditService.journaliser("COMPTE_STATUT_CHANGE", "utilisateur", id,
                (actif ? "Réactivation" : "Désactivation") + " du compte '"
                        + utilisateur.getUsername() + "'.");
    }

    public void supprimerUtilisateur(int id) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.UTILISATEURS);
        // Existence is checked first, so an unknown id reports "not found" rather than a generic
        // deletion failure.
        if (utilisateurDAO.getUtilisateurById(id) == null) {
            throw new ServiceException(Messages.texte("service.utilisateur.introuvable", id));
        }
        if (!utilisateurDAO.deleteUtilisateur(id)) {
            throw new ServiceException(Messages.texte("service.utilisateur.echecSuppression"));
        }
    }

    /**
     * Authentifie un utilisateur. Retourne l'utilisateur si username/mdp corrects
     * et compte actif ; null sinon, sans distinguer les cas.
     */
    public Utilisateur authentifier(String username, String motDePasseClair) {
        Utilisateur utilisateur = utilisateurDAO.getUtilisateurByUsername(username);
        // An inactive account is rejected before the password hash is compared. Both failures
        // return the same null.
        if (utilisateur == null || !utilisateur.isActif()) {
            return null;
        }
        if (!PasswordUtils.matches(motDePasseClair, utilisateur.getPassword())) {
            return null;
        }
        return utilisateur;
    }

    /** Persiste le compteur d'échecs et la date du dernier échec de connexion. */
    public void enregistrerEchecConnexion(String username, int nbEchecs, LocalDateTime dateDernierEchec) {
        // The counter is stored exactly as the caller computed it.
        utilisateurDAO.enregistrerEchecConnexion(username, nbEchecs, dateDernierEchec);
    }

    /** Remet à zéro le compteur d'échecs de connexion. */
    public void reinitialiserEchecsConnexion(int idUtilisateur) {
        utilisateurDAO.reinitialiserEchecsConnexion(idUtilisateur);
    }

    /**
     * Mémorise la langue choisie par le compte. Sans effet sur l'interface en cours :
     * c'est l'appelant qui rebascule l'interface.
     */
    public void changerLangue(int idUtilisateur, Langue langue) {
        utilisateurDAO.mettreAJourLangue(idUtilisateur, langue.code());
    }

    /** Déverrouille un compte bloqué pour trop d'échecs en remettant son compteur à zéro. */
    public void deverrouillerCompte(int idUtilisateur) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.UTILISATEURS);
        Utilisateur utilisateur = utilisateurDAO.getUtilisateurById(idUtilisateur);
        if (utilisateur == null) {
            throw new ServiceException(Messages.texte("service.utilisateur.introuvable", idUtilisateur));
        }
        // Unlocking only resets the failure counter and does not change the active flag.
        if (!utilisateurDAO.reinitialiserEchecsConnexion(idUtilisateur)) {
            throw new ServiceException(Messages.texte("service.utilisateur.echecDeblocage"));
        }
        AuditService.journaliser("COMPTE_DEBLOQUE", "utilisateur", idUtilisateur,
                "Déblocage du compte '" + utilisateur.getUsername() + "'.");
    }

    /**
     * Tire un code de récupération et en persiste l'empreinte hachée sur la fiche de
     * l'utilisateur, en remplaçant la précédente. Le code en clair n'est renvoyé
     * qu'ici : la base n'en garde que l'empreinte.
     */
    String poserCodeDeRecuperation(int idUtilisateur, SecureRandom hasard) {
        // Each call overwrites the stored hash, so only the most recently issued code can match.
        String code = CodeDeRecuperation.tirer(hasard);
        if (!utilisateurDAO.mettreAJourCodeRecuperation(idUtilisateur, PasswordUtils.hash(code))) {
            throw new ServiceException(Messages.texte("service.codeRecuperation.echecEnregistrement"));
        }
        return code;
    }

    /**
     * Vrai si le compte existe, est actif et que le code correspond à l'empreinte
     * enregistrée ; faux sinon, sans distinguer les cas.
     */
    static boolean codeDeRecuperationValide(Utilisateur compte, String codeCanonique) {
        // The code is compared as received; this method does no normalisation.
        return compte != null && compte.isActif()
                && PasswordUtils.matches(codeCanonique, compte.getHashCodeRecuperation());
    }

    /** Remplace le mot de passe d'un compte après récupération, sans demander l'ancien. */
    void remplacerMotDePasseApresRecuperation(Utilisateur compte, String nouveauMotDePasse) {
        // This method checks neither role nor recovery code; only the six-character minimum is
        // enforced.
        if (nouveauMotDePasse == null || nouveauMotDePasse.length() < 6) {
            throw new ServiceException(Messages.texte("service.utilisateur.nouveauMotDePasseTropCourt"));
        }
        compte.setPassword(PasswordUtils.hash(nouveauMotDePasse));
        if (!utilisateurDAO.updateUtilisateur(compte)) {
            throw new ServiceException(Messages.texte("service.utilisateur.echecReinitialisationMotDePasse"));
        }
    }

    public Utilisateur getUtilisateurById(int id) {
        return utilisateurDAO.getUtilisateurById(id);
    }

    public Utilisateur getUtilisateurByUsername(String username) {
        return utilisateurDAO.getUtilisateurByUsername(username);
    }

    public List<Utilisateur> listerUtilisateurs() {
        return utilisateurDAO.getAllUtilisateurs();
    }

    /** Comptes détenant le rôle donné. */
    public List<Utilisateur> listerParRole(String role) {
        return utilisateurDAO.getUtilisateursByRole(role);
    }

    public List<Utilisateur> listerActifs() {
        return utilisateurDAO.getUtilisateursActifs();
    }

    /**
     * Vrai quand aucun compte administrateur <em>actif</em> n'existe : la création du
     * premier compte reste alors possible sans autorisation.
     * Un administrateur désactivé ne compte pas.
     */
    public boolean aucunAdministrateurActif() {
        // An empty list of administrators also gives true.
        return utilisateurDAO.getUtilisateursByRole("ADMIN").stream().noneMatch(Utilisateur::isActif);
    }

    /**
     * Exige l'autorisation sur l'écran des utilisateurs, sauf tant qu'aucun
     * administrateur actif n'existe.
     */
    private void exigerAutorisationSaufBootstrap() {
        if (aucunAdministrateurActif()) {
            return;
        }
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.UTILISATEURS);
    }

    /** Rôles inconnus → refus ; ensemble vide → refus (un compte doit détenir au moins un rôle). */
    private Set<String> validerRoles(Set<String> roles) {
        // Roles are normalised before the emptiness check, so a set that normalises to nothing is
        // refused.
        Set<String> normalises = PermissionService.normaliserRoles(roles);
        if (normalises.isEmpty()) {
            throw new ServiceException(Messages.texte("service.utilisateur.roleObligatoire"));
        }
        // Validation stops at the first unknown role and reports its name.
        for (String role : normalises) {
            if (!PermissionService.estRoleConnu(role)) {
                throw new ServiceException(Messages.texte("service.utilisateur.roleInconnu", role));
            }
        }
        return normalises;
    }
}
