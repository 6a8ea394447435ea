package com.telbeVo.services;

import com.telbeVo.dao.AuditDAO;
import com.telbeVo.dao.daoImpl.AuditDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.EvenementAudit;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.utils.FormatMonnaie;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service métier du journal d'audit.
 *
 * <p>Les services métier appellent ici après chaque opération réussie pour
 * consigner un événement.</p>
 *
 * <ul>
 *   <li>{@link #journaliser} est silencieux sans session ouverte : l'appel est
 *   alors sans effet ;</li>
 *   <li>l'écriture est encadrée d'un <code>try/catch</code> — une panne du journal
 *   est consignée mais ne fait jamais échouer l'opération métier.</li>
 * </ul>
 *
 * <p>La consultation exige l'autorisation de l'écran du journal d'audit.</p>
 */
public class AuditService {

    /**
     * Failures that the static entry points swallow are reported only through this logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(AuditService.class);

    /** Plafond de l'historique remonté par une consultation. */
    public static final int LIMITE_CONSULTATION = 2000;

    // --- Libellés des événements journalisés ------------------------------- //

    public static final String CONNEXION = "CONNEXION";
    public static final String DECONNEXION = "DECONNEXION";
    public static final String COMPTE_VERROUILLE = "COMPTE_VERROUILLE";
    public static final String PAIEMENT_CREE = "PAIEMENT_CREE";
    public static final String PAIEMENT_MODIFIE = "PAIEMENT_MODIFIE";
    public static final String PAIEMENT_SUPPRIME = "PAIEMENT_SUPPRIME";
    public static final String ELEVE_CHANGE_DE_CLASSE = "ELEVE_CHANGE_DE_CLASSE";
    public static final String ELEVE_SUPPRIME = "ELEVE_SUPPRIME";
    public static final String PAIEMENT_PROFESSEUR_CREE = "PAIEMENT_PROFESSEUR_CREE";
    public static final String ABSENCE_PROFESSEUR_ENREGISTREE = "ABSENCE_PROFESSEUR_ENREGISTREE";
    public static final String ABSENCE_PROFESSEUR_MODIFIEE = "ABSENCE_PROFESSEUR_MODIFIEE";
    public static final String ABSENCE_PROFESSEUR_SUPPRIMEE = "ABSENCE_PROFESSEUR_SUPPRIMEE";
    public static final String DEPENSE_CREEE = "DEPENSE_CREEE";
    public static final String DEPENSE_MODIFIEE = "DEPENSE_MODIFIEE";
    public static final String COMPTE_CREE = "COMPTE_CREE";
    public static final String COMPTE_MODIFIE = "COMPTE_MODIFIE";
    public static final String COMPTE_STATUT_CHANGE = "COMPTE_STATUT_CHANGE";
    public static final String COMPTE_DEBLOQUE = "COMPTE_DEBLOQUE";
    public static final String CODE_RECUPERATION_REMIS = "CODE_RECUPERATION_REMIS";
    public static final String COMPTE_REPRIS_PAR_CODE = "COMPTE_REPRIS_PAR_CODE";
    public static final String ANNEE_ACTIVEE = "ANNEE_ACTIVEE";
    public static final String SAUVEGARDE = "SAUVEGARDE";
    public static final String RESTAURATION = "RESTAURATION";
    public static final String ETABLISSEMENT_MODIFIE = "ETABLISSEMENT_MODIFIE";
    public static final String ECOLE_PASSEE_EN_LIGNE = "ECOLE_PASSEE_EN_LIGNE";
    public static final String ECOLE_ACTIVEE = "ECOLE_ACTIVEE";
    public static final String SECOND_FACTEUR_ACTIVE = "SECOND_FACTEUR_ACTIVE";
    public static final String SECOND_FACTEUR_CODE_SECOURS = "SECOND_FACTEUR_CODE_SECOURS";
    public static final String SECOND_FACTEUR_CODES_REMPLACES = "SECOND_FACTEUR_CODES_REMPLACES";
    public static final String SECOND_FACTEUR_APPAREILS_OUBLIES
            = "SECOND_FACTEUR_APPAREILS_OUBLIES";

    /** Liste des actions reconnues par le journal. */
    private static final List<String> ACTIONS_CONNUES = List.of(CONNEXION, DECONNEXION,
            COMPTE_VERROUILLE, PAIEMENT_CREE, PAIEMENT_MODIFIE, PAIEMENT_SUPPRIME,
            PAIEMENT_PROFESSEUR_CREE,
            ELEVE_CHANGE_DE_CLASSE, ELEVE_SUPPRIME, ABSENCE_PROFESSEUR_ENREGISTREE,
            ABSENCE_PROFESSEUR_MODIFIEE, ABSENCE_PROFESSEUR_SUPPRIMEE, DEPENSE_CREEE,
            DEPENSE_MODIFIEE, COMPTE_CREE, COMPTE_MODIFIE, COMPTE_STATUT_CHANGE,
            COMPTE_DEBLOQUE, CODE_RECUPERATION_REMIS, COMPTE_REPRIS_PAR_CODE,
            ANNEE_ACTIVEE,
            SAUVEGARDE, RESTAURATION, ETABLISSEMENT_MODIFIE, ECOLE_PASSEE_EN_LIGNE,
            ECOLE_ACTIVEE,
            SECOND_FACTEUR_ACTIVE, SECOND_FACTEUR_CODE_SECOURS,
            SECOND_FACTEUR_CODES_REMPLACES, SECOND_FACTEUR_APPAREILS_OUBLIES);

    /** Liste des événements reconnus. */
    public static List<String> actionsConnues() {
        return ACTIONS_CONNUES;
    }

    /**
     * Montant tel qu'il figure dans une phrase destinée à l'audit,
     * avec l'espace comme séparateur des milliers.
     */
    static String formaterMontant(double montant) {
        // The separator is fixed to a space for audit messages. How the rest of the number is
        // written depends on FormatMonnaie.
        return FormatMonnaie.formater(montant, ' ');
    }

    private final AuditDAO auditDAO;
    private final Supplier<Set<String>> fournisseurRoles;

    public AuditService() {
        this(new AuditDAOImpl(), null);
    }

    /** Injection du DAO ; les rôles viennent de la session courante. */
    public AuditService(AuditDAO auditDAO) {
        this(auditDAO, null);
    }

    public AuditService(AuditDAO auditDAO, Supplier<Set<String>> fournisseurRoles) {
        this.auditDAO = auditDAO;
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
    }

    /** Instance unique, partagée par les points d'entrée statiques. */
    private static volatile AuditService instance;

    /**
     * Synchronized, so concurrent first calls create only one instance. The static entry points
     * always go through this default instance, never through an AuditService built with another
     * DAO.
     */
    static synchronized AuditService getInstance() {
        if (instance == null) {
            instance = new AuditService();
        }
        return instance;
    }

    /**
     * Journalise une opération métier auprès de la session courante.
     *
     * <p>L'acteur est l'utilisateur connecté selon {@link AuthService}. Sans
     * session ouverte, l'appel ne fait rien et ne lève pas d'exception.</p>
     *
     * @param action      un des libellés de cette classe
     * @param entite      type d'objet concerné
     * @param idEntite    identifiant de l'objet concerné
     * @param details     phrase libre décrivant l'opération
     */
    public static void journaliser(String action, String entite, Integer idEntite, String details) {
        // Every RuntimeException is caught here, so journaliser never throws one into the business
        // operation that called it.
        try {
            AuthService session = AuthService.getInstance();
            // With no session there is no actor to record, so the event is dropped with only a
            // debug message.
            if (!session.estConnecte()) {
                logger.debug("Opération {} non journalisée : aucune session ouverte.", action);
                return;
            }
            journaliserPour(session.getUtilisateurConnecte(), action, entite, idEntite, details);
        } catch (RuntimeException e) {
            avalerEchecJournal(action, e);
        }
    }

    /**
     * Variante qui désigne explicitement l'acteur. {@code utilisateur} peut être
     * {@code null} : l'événement est alors enregistré sans acteur.
     */
    public static void journaliserPour(Utilisateur utilisateur, String action, String entite,
                                       Integer idEntite, String details) {
        try {
            EvenementAudit evenement = new EvenementAudit();
            evenement.setDateHeure(LocalDateTime.now());
            // A null user leaves the actor fields empty instead of throwing, so events with no
            // actor are still written.
            if (utilisateur != null) {
                evenement.setIdUtilisateur(utilisateur.getId());
                evenement.setNomUtilisateur(utilisateur.getUsername());
                evenement.setRole(utilisateur.getRolesLibelle());
            }
            evenement.setAction(action);
            evenement.setEntite(entite);
            evenement.setIdEntite(idEntite);
            evenement.setDetails(details);
            getInstance().enregistrer(evenement);
        } catch (RuntimeException e) {
            // Une panne du journal ne doit pas faire échouer l'opération métier.
            avalerEchecJournal(action, e);
        }
    }

    /**
     * Failures are logged at error level but never rethrown. The business operation stays
     * committed even when its audit line is lost.
     */
    private static void avalerEchecJournal(String action, RuntimeException e) {
        logger.error("Échec de l'écriture du journal d'audit pour l'action {}. "
                + "L'opération métier n'est PAS annulée pour autant.", action, e);
    }

    /** Écriture d'un événement déjà construit. */
    public boolean enregistrer(EvenementAudit evenement) {
        try {
            // A missing or blank action is refused with false rather than an exception, in line
            // with the rule that the journal never interrupts its caller.
            if (evenement == null || evenement.getAction() == null
                    || evenement.getAction().isBlank()) {
                logger.error("Événement d'audit sans action : ligne ignorée.");
                return false;
            }
            // Fills in the time when the caller did not set one, so every stored event has a date.
            if (evenement.getDateHeure() == null) {
                evenement.setDateHeure(LocalDateTime.now());
            }
            return auditDAO.enregistrer(evenement);
        } catch (RuntimeException e) {
            // The event itself may be null here, so a placeholder name is logged instead.
            avalerEchecJournal(evenement == null ? "(inconnue)" : evenement.getAction(), e);
            return false;
        }
    }

    /**
     * Consulte le journal, sous réserve de l'autorisation de l'écran du journal d'audit.
     *
     * @param debut          borne basse sur la date/heure, {@code null} pour l'ouvert
     * @param fin            borne haute sur la date/heure, {@code null} pour l'ouvert
     * @param nomUtilisateur filtre sur l'utilisateur
     * @param action         filtre sur l'action
     * @return les événements trouvés, au plus {@link #LIMITE_CONSULTATION}
     */
    public List<EvenementAudit> consulter(LocalDateTime debut, LocalDateTime fin,
                                          String nomUtilisateur, String action) {
        // Permission is checked before the date range, so a refused caller never reaches the
        // search.
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.JOURNAL_AUDIT);
        // Only a start strictly after the end is refused. Equal bounds are allowed, and so is a
        // null on either side, which leaves that side open.
        if (debut != null && fin != null && debut.isAfter(fin)) {
            throw new ServiceException(Messages.texte("service.audit.datesIncoherentes"));
        }
        return auditDAO.rechercher(debut, fin, nomUtilisateur, action, LIMITE_CONSULTATION);
    }
}
