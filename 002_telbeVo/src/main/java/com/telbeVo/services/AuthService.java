package com.telbeVo.services;

import com.telbeVo.contexte.Contexte;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Langue;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Utilisateur;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Authentification des utilisateurs, verrouillage temporaire après des échecs répétés
 * et reprise de compte par code de récupération.
 */
public final class AuthService {

    private static AuthService instance;

    /** Nombre d'échecs consécutifs à partir duquel le compte est verrouillé temporairement. */
    public static final int MAX_ECHECS_CONSECUTIFS = 5;

    /** Durée du verrouillage. */
    public static final Duration DUREE_VERROUILLAGE = Duration.ofMinutes(5);

    private final UtilisateurService utilisateurService;

    /**
     * L'horloge d'où vient « maintenant ». Par défaut c'est l'heure du poste ; une autre
     * peut être injectée.
     */
    private final Supplier<LocalDateTime> horloge;

    /** Utilisateur actuellement connecté (null si aucun). */
    private Utilisateur utilisateurConnecte;

    public static String messageIdentifiantsInvalides() {
        return Messages.texte("service.auth.identifiantsInvalides");
    }

    /**
     * Constructeur privé pour le Singleton.
     */
    private AuthService() {
        this(new UtilisateurService());
    }

    /**
     * Constructeur injectable.
     */
    AuthService(UtilisateurService utilisateurService) {
        this(utilisateurService, null);
    }

    AuthService(UtilisateurService utilisateurService, Supplier<LocalDateTime> horloge) {
        this.utilisateurService = utilisateurService;
        // A null clock falls back to the system clock, so the one-argument constructor and the
        // singleton use real time.
        this.horloge = horloge != null ? horloge : LocalDateTime::now;
    }

    /**
     * Renvoie l'instance unique du service.
     *
     * @return l'instance de {@link AuthService}
     */
    public static synchronized AuthService getInstance() {
        // The instance is created lazily under the class lock. Instances built with the
        // package-private constructors are never stored in this field.
        if (instance == null) {
            instance = new AuthService();
        }
        return instance;
    }

    // =====================================================================
    // Connexion
    // =====================================================================

    /**
     * Résultat d'une connexion : l'appelant affiche le message s'il y a échec, sinon
     * l'utilisateur est connecté.
     */
    public record ResultatConnexion(boolean reussie, String message) {
        static ResultatConnexion succes() {
            return new ResultatConnexion(true, null);
        }

        static ResultatConnexion echec(String message) {
            return new ResultatConnexion(false, message);
        }
    }

    /**
     * Tente de connecter un utilisateur.
     *
     * <p>L'entrée est refusée si les identifiants sont faux ou si le compte est verrouillé :
     * à partir de {@value #MAX_ECHECS_CONSECUTIFS} essais ratés consécutifs, le compte est
     * bloqué cinq minutes.</p>
     *
     * @param username identifiant de connexion
     * @param password mot de passe en clair
     * @return le résultat détaillé de la connexion
     */
    public ResultatConnexion login(String username, String password) {

        // This runs first, so in the online edition nothing is checked, counted or stored before
        // the refusal.
        exigerLeRegimeDuPoste();

        Verification verification = verifierIdentifiants(username, password);

        if (!verification.reussie()) {
            return ResultatConnexion.echec(verification.message());
        }

        Utilisateur utilisateur = verification.utilisateur();
        // The session and language are set only on success, and the language is set after the
        // session.
        utilisateurConnecte = utilisateur;
        appliquerSaLangue(utilisateur);
        return ResultatConnexion.succes();
    }

    /**
     * Résultat de la vérification des identifiants.
     *
     * @param utilisateur le compte authentifié, ou {@code null} en cas d'échec
     * @param message     le motif du refus, ou {@code null} en cas de succès
     */
    public record Verification(Utilisateur utilisateur, String message) {
        /** Vrai si les identifiants sont bons. */
        public boolean reussie() {
            return utilisateur != null;
        }
    }

    /**
     * Vérifie des identifiants, sans connecter personne.
     *
     * <p>C'est le même contrôle que pour ouvrir une session : un compte verrouillé est refusé,
     * un mauvais mot de passe compte comme un échec.</p>
     *
     * @param username identifiant de connexion
     * @param password mot de passe en clair
     * @return le verdict et, s'il est favorable, l'utilisateur authentifié
     */
    public Verification verifierIdentifiants(String username, String password) {
        return verifierIdentifiants(username, password, false);
    }

    /**
     * @param appareilReconnu vrai lorsque la demande vient d'un appareil reconnu : le
     *                        verrouillage est alors ignoré, mais un échec compte toujours.
     */
    public Verification verifierIdentifiants(String username, String password,
                                             boolean appareilReconnu) {
        Utilisateur compte = utilisateurService.getUtilisateurByUsername(username);
        LocalDateTime maintenant = horloge.get();
        boolean verrouille = estVerrouille(compte, maintenant);

        // The lock is checked before the password. A locked account is refused without a new
        // failure date, so further attempts do not push the lock's end later.
        if (verrouille && !appareilReconnu) {
            // Compte verrouillé : le mot de passe n'est pas essayé et aucun échec n'est compté
            return new Verification(null, messageVerrouillage(compte, maintenant));
        }

        Utilisateur utilisateur = utilisateurService.authentifier(username, password);

        if (utilisateur == null) {
            // Mauvais identifiants : l'échec est compté et peut verrouiller le compte
            return new Verification(null, enregistrerEchec(compte, maintenant).message());
        }

        // The reset is skipped when there is nothing to clear. The object is updated too, so the
        // returned user shows zero failures.
        if (utilisateur.getNbEchecsConnexion() > 0 || utilisateur.getDateDernierEchecConnexion() != null) {
            // Un bon mot de passe remet le compteur à zéro
            utilisateurService.reinitialiserEchecsConnexion(utilisateur.getId());
            utilisateur.setNbEchecsConnexion(0);
            utilisateur.setDateDernierEchecConnexion(null);
        }

        AuditService.journaliserPour(utilisateur, "CONNEXION", "utilisateur", utilisateur.getId(),
                "Connexion de " + utilisateur.getNomComplet()
                        + " (" + utilisateur.getRolesLibelle() + ")"
                        + (verrouille ? ", depuis un appareil reconnu, alors que le compte était verrouillé par des essais ratés." : "."));

        return new Verification(utilisateur, null);
    }

    /**
     * Fait parler l'application dans la langue du compte qui vient de s'authentifier,
     * sans l'enregistrer.
     */
    private void appliquerSaLangue(Utilisateur utilisateur) {
        if (utilisateur.getLangue() == null) {
            return;
        }
        Langue langue = Langue.parCode(utilisateur.getLangue());
        if (!langue.estDisponible()) {
            // Une langue pas encore disponible ne doit pas empêcher la connexion :
            // la langue courante est conservée
            return;
        }
        Messages.appliquerSansEnregistrer(langue);
    }

    /**
     * Compte un nouvel échec et, s'il atteint le seuil, enregistre le verrouillage.
     */
    private ResultatConnexion enregistrerEchec(Utilisateur compte, LocalDateTime maintenant) {
        return enregistrerEchec(compte, maintenant, messageIdentifiantsInvalides());
    }

    /**
     * Variante pour les refus qui ne sont pas des identifiants erronés : le message de
     * refus est fourni par l'appelant.
     */
    private ResultatConnexion enregistrerEchec(Utilisateur compte, LocalDateTime maintenant,
                                               String messageDeRefus) {
        if (compte == null) {
            // Personne n'a cet identifiant : rien à verrouiller, rien d'autre à dire
            return ResultatConnexion.echec(messageDeRefus);
        }

        // Un verrouillage échu ne compte plus : on repart alors de un
        int echecsAnterieurs = decompteEnCours(compte, maintenant);
        // On a recognised device a locked account still counts failures. 5 + 1 = 6 stays at or
        // above the threshold, so the lock restarts from now.
        int nouveauCompte = echecsAnterieurs + 1;
        utilisateurService.enregistrerEchecConnexion(compte.getUsername(), nouveauCompte, maintenant);

        if (nouveauCompte < MAX_ECHECS_CONSECUTIFS) {
            return ResultatConnexion.echec(messageDeRefus);
        }

        // messageVerrouillage below reads the failure date from this object, so the date must be
        // set on it before that call.
        compte.setNbEchecsConnexion(nouveauCompte);
        compte.setDateDernierEchecConnexion(maintenant);

        AuditService.journaliserPour(compte, "COMPTE_VERROUILLE", "utilisateur", compte.getId(),
                "Compte verrouillé après " + nouveauCompte + " échecs de connexion consécutifs.");

        return ResultatConnexion.echec(messageVerrouillage(compte, maintenant));
    }

    /**
     * Nombre d'échecs encore en cours pour ce compte.
     *
     * <p>C'est ici que le verrouillage se purge : un compte qui a passé ses cinq minutes
     * repart de zéro, et son prochain mot de passe faux n'annonce pas un nouveau blocage
     * immédiat.</p>
     */
    private static int decompteEnCours(Utilisateur compte, LocalDateTime maintenant) {
        LocalDateTime dernierEchec = compte.getDateDernierEchecConnexion();
        if (dernierEchec == null) {
            return 0;
        }
        // The purge test is the exact opposite of the lock test in estVerrouille. With 5 failures
        // at 10:00, the account is locked until just before 10:05:00 and purged from 10:05:00 on,
        // so no instant is both locked and purged.
        boolean verrouillagePurge = compte.getNbEchecsConnexion() >= MAX_ECHECS_CONSECUTIFS
                && !maintenant.isBefore(dernierEchec.plus(DUREE_VERROUILLAGE));
        // Below the threshold the count never expires with time. Three failures from a day ago
        // still count, and the next one makes four. Only a correct password or a purged lock
        // starts again from zero.
        return verrouillagePurge ? 0 : compte.getNbEchecsConnexion();
    }

    /**
     * Indique si un compte est actuellement verrouillé après des échecs de connexion répétés.
     *
     * <p>L'état du compte se lit dans deux compteurs : le nombre d'échecs consécutifs et l'instant
     * du dernier d'entre eux. Passé la durée de verrouillage, le compte n'est plus verrouillé.</p>
     *
     * @param utilisateur le compte à examiner (ou {@code null})
     * @return {@code true} si le compte est bloqué à l'instant présent
     */
    public static boolean estVerrouille(Utilisateur utilisateur) {
        // This overload reads the system clock, not the injected horloge.
        return estVerrouille(utilisateur, LocalDateTime.now());
    }

    /**
     * La même lecture, à l'instant donné.
     */
    private static boolean estVerrouille(Utilisateur utilisateur, LocalDateTime maintenant) {
        if (utilisateur == null || utilisateur.getDateDernierEchecConnexion() == null) {
            return false;
        }
        return utilisateur.getNbEchecsConnexion() >= MAX_ECHECS_CONSECUTIFS
                && maintenant.isBefore(utilisateur.getDateDernierEchecConnexion().plus(DUREE_VERROUILLAGE));
    }

    /**
     * Le message de verrouillage, avec le temps restant arrondi à la minute supérieure.
     */
    private static String messageVerrouillage(Utilisateur compte, LocalDateTime maintenant) {
        // Every caller has either just seen the account locked or just stored its failure date, so
        // the date is never null here.
        Duration restant = Duration.between(maintenant, compte.getDateDernierEchecConnexion().plus(DUREE_VERROUILLAGE));
        // The remaining time is rounded up to whole minutes, with a floor of 1. 61 s gives (61 +
        // 59) / 60 = 2, 300 s gives 5, and 0 s or less still shows 1.
        long minutes = Math.max(1, (restant.toSeconds() + 59) / 60);
        return Messages.texte("service.auth.compteVerrouille", MAX_ECHECS_CONSECUTIFS, minutes);
    }

    /**
     * Déconnecte l'utilisateur courant.
     */
    public void logout() {
        exigerLeRegimeDuPoste();
        // The audit entry is written only when someone was connected, but the field is cleared
        // either way.
        if (utilisateurConnecte != null) {
            AuditService.journaliserPour(utilisateurConnecte, "DECONNEXION", "utilisateur",
                    utilisateurConnecte.getId(), "Déconnexion de " + utilisateurConnecte.getNomComplet() + ".");
        }
        utilisateurConnecte = null;
    }

    /**
     * @return {@code true} si un utilisateur est connecté
     */
    public boolean estConnecte() {
        return courant() != null;
    }

    /**
     * Renvoie l'utilisateur connecté de la requête, ou (version installée) celui connecté par
     * {@link #login}.
     *
     * @return l'utilisateur courant
     * @throws ServiceException si aucun utilisateur n'est connecté
     */
    public Utilisateur getUtilisateurConnecte() {
        Utilisateur utilisateur = courant();
        if (utilisateur == null) {
            throw new ServiceException(Messages.texte("service.auth.aucunUtilisateurConnecte"));
        }
        return utilisateur;
    }

    /**
     * L'utilisateur connecté — version sans exception.
     */
    private Utilisateur courant() {
        Contexte.Portee portee = Contexte.porteeCourante();
        // A request scope takes priority over the field. When a scope is required but absent,
        // nobody is connected, even if login set the field earlier.
        if (portee != null) {
            return portee.utilisateur();
        }
        // Quand une portée est exigée, on ne se replie jamais sur le champ du service
        return Contexte.porteeEstExigee() ? null : utilisateurConnecte;
    }

    /**
     * En ligne, l'utilisateur appartient à la portée de la requête : ce service, partagé par
     * toutes les requêtes, ne doit ni connecter ni déconnecter personne.
     */
    private static void exigerLeRegimeDuPoste() {
        if (Contexte.porteeEstExigee()) {
            throw new IllegalStateException(
                    "login et logout ne servent qu'à la version installée : dans l'édition en ligne, "
                            + "l'utilisateur appartient à la portée de la requête.");
        }
    }

    /**
     * Teste le rôle de l'utilisateur courant.
     *
     * @param role le rôle à tester
     * @return {@code true} si l'utilisateur possède ce rôle
     */
    public boolean aLeRole(String role) {
        Utilisateur utilisateur = courant();
        return utilisateur != null && utilisateur.aLeRole(role);
    }

    /**
     * Renvoie l'ensemble des rôles de l'utilisateur courant.
     *
     * @return le jeu des rôles, possiblement vide
     */
    public Set<String> getRolesConnectes() {
        Utilisateur utilisateur = courant();
        return utilisateur == null ? Set.of() : utilisateur.getRoles();
    }

    // =====================================================================
    // Mot de passe oublié : le code de récupération
    // =====================================================================

    private static final SecureRandom HASARD = new SecureRandom();

    /**
     * Résultat d'une reprise de compte. Calqué sur {@link ResultatConnexion} : pas
     * d'exception pour un code erroné.
     *
     * @param nouveauCode le nouveau code remis au propriétaire : le précédent ne
     *                    vaut plus rien. Null si la reprise a échoué
     */
    public record ResultatReprise(boolean reussie, String message, String nouveauCode) {
    }

    /**
     * Remet un nouveau code de récupération à l'administrateur connecté ; le précédent
     * ne vaut plus.
     *
     * @return le nouveau code
     * @throws ServiceException si l'appelant n'est pas administrateur
     */
    public String genererCodeDeRecuperation() {
        Utilisateur moi = getUtilisateurConnecte();
        // Only an administrator can get a code, and only for their own account.
        if (!moi.aLeRole("ADMIN")) {
            throw new ServiceException(Messages.texte("service.codeRecuperation.reserveAdministrateur"));
        }

        String code = utilisateurService.poserCodeDeRecuperation(moi.getId(), HASARD);

        AuditService.journaliserPour(moi, "CODE_RECUPERATION_REMIS", "utilisateur", moi.getId(),
                "Nouveau code de récupération remis à '" + moi.getUsername()
                        + "' ; le précédent ne vaut plus.");

        return code;
    }

    /**
     * Remplace le mot de passe d'un compte dont le propriétaire l'a perdu, sur présentation
     * de son code de récupération.
     *
     * <p>Un code refusé compte comme un échec de connexion et peut verrouiller le compte ;
     * un code accepté est aussitôt remplacé par un nouveau.</p>
     *
     * @param username          le compte à reprendre
     * @param code              le code de récupération
     * @param nouveauMotDePasse le mot de passe à poser à sa place
     */
    public ResultatReprise reprendreAvecCodeDeRecuperation(String username, String code,
                                                           String nouveauMotDePasse) {
        // Un code illisible échoue vite et ne compte pas comme un essai
        String canonique;
        // A code that cannot be put in canonical form is refused with the exception's own message
        // and no failure is counted.
        try {
            canonique = CodeDeRecuperation.canonique(code);
        } catch (ServiceException e) {
            return new ResultatReprise(false, e.getMessage(), null);
        }

        // Le nouveau mot de passe est contrôlé avant le code : un mot de passe trop court
        // ne consomme aucun essai
        if (nouveauMotDePasse == null || nouveauMotDePasse.length() < 6) {
            return new ResultatReprise(false,
                    Messages.texte("service.utilisateur.nouveauMotDePasseTropCourt"), null);
        }

        Utilisateur compte = utilisateurService.getUtilisateurByUsername(username);
        LocalDateTime maintenant = horloge.get();

        // Même verrou que pour la connexion
        if (estVerrouille(compte, maintenant)) {
            return new ResultatReprise(false, messageVerrouillage(compte, maintenant), null);
        }

        if (!UtilisateurService.codeDeRecuperationValide(compte, canonique)) {
            // When compte is null, enregistrerEchec only returns the refusal message and counts
            // nothing.
            ResultatConnexion refus = enregistrerEchec(compte, maintenant,
                    Messages.texte("service.codeRecuperation.refuse"));
            return new ResultatReprise(false, refus.message(), null);
        }

        // The steps run in order: password, then counters, then a fresh code. The code just used
        // must not stay valid once the password is replaced.
        utilisateurService.remplacerMotDePasseApresRecuperation(compte, nouveauMotDePasse);
        utilisateurService.reinitialiserEchecsConnexion(compte.getId());

        // Le code utilisé est remplacé par un nouveau
        String nouveauCode = utilisateurService.poserCodeDeRecuperation(compte.getId(), HASARD);

        AuditService.journaliserPour(compte, "COMPTE_REPRIS_PAR_CODE", "utilisateur", compte.getId(),
                "Mot de passe de '" + compte.getUsername()
                        + "' remplacé par code de récupération ; un nouveau code a été remis.");

        return new ResultatReprise(true, null, nouveauCode);
    }

    // =====================================================================
    // Confirmation d'une opération sensible
    // =====================================================================

    /**
     * Demande à l'utilisateur connecté de confirmer une opération par son mot de passe.
     *
     * <p>Une confirmation manquée compte comme un échec de connexion : cinq fautes d'affilée
     * verrouillent le compte aussi bien que cinq mauvais mots de passe à l'entrée.</p>
     *
     * @param motDePasse le mot de passe ressaisi
     * @throws ServiceException si le compte est verrouillé, ou si le mot de passe est vide ou erroné
     */
    public void exigerMotDePasse(String motDePasse) {
        Utilisateur moi = getUtilisateurConnecte();
        // The lock state comes from the account fetched again by username, not from the object
        // held since login.
        Utilisateur compte = utilisateurService.getUtilisateurByUsername(moi.getUsername());
        LocalDateTime maintenant = horloge.get();

        // Un compte verrouillé ne peut pas non plus confirmer d'opération
        if (estVerrouille(compte, maintenant)) {
            throw new ServiceException(messageVerrouillage(compte, maintenant));
        }

        // An empty password is refused after the lock check but before authentifier, so it counts
        // no failure.
        if (motDePasse == null || motDePasse.isEmpty()) {
            throw new ServiceException(Messages.texte("service.auth.motDePasseDeConfirmationVide"));
        }

        // Le mot de passe est vérifié pour le compte connecté
        if (utilisateurService.authentifier(moi.getUsername(), motDePasse) == null) {
            ResultatConnexion refus = enregistrerEchec(compte, maintenant,
                    Messages.texte("service.auth.motDePasseDeConfirmationRefuse"));
            throw new ServiceException(refus.message());
        }

        // Le bon mot de passe remet le compteur à zéro, comme à la connexion
        if (compte != null
                && (compte.getNbEchecsConnexion() > 0 || compte.getDateDernierEchecConnexion() != null)) {
            // Only the stored counters are reset here. The fetched compte object keeps its old
            // values.
            utilisateurService.reinitialiserEchecsConnexion(compte.getId());
        }
    }
}
