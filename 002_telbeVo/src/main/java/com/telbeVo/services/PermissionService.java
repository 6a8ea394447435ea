package com.telbeVo.services;

import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ModuleFonctionnel;
import com.telbeVo.services.licence.ContexteLicence;
import com.telbeVo.services.licence.EtatLicence;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Autorisations par rôle : quel rôle a accès à quel <strong>écran</strong>.
 *
 * <p>Rôles de l'application :
 * <ul>
 *   <li><b>ADMIN</b> — accès à tout (y compris la gestion des utilisateurs,
 *       et la suppression définitive).</li>
 *   <li><b>SECRETAIRE</b> — gestion courante : élèves, classes,
 *       paiements…</li>
 *   <li><b>SG</b> — fonctions <i>pédagogiques</i> : élèves, matières,
 *       salles, semestres, enseignements, horaires, bulletins.</li>
 *   <li><b>COMPTABLE</b> — paiements et opérations financières.</li>
 * </ul>
 *
 * <p>Matrice écran → rôles autorisés (la liste fait autorité) :
 * <pre>
 *   Écran                  | ADMIN | SECRETAIRE | SG | COMPTABLE
 *   -----------------------+-------+------------+----+----------
 *   Accueil                |   ✔   |     ✔      | ✔  |    ✔
 *   Élèves (inscription…)  |   ✔   |     ✔      |    |
 *   Classes, Matières      |   ✔   |     ✔      | ✔  |
 *   Semestres              |   ✔   |     ✔      | ✔  |
 *   Enseignements          |   ✔   |     ✔      | ✔  |    (affectation prof/classe/matière)
 *   Emploi du temps        |   ✔   |     ✔      | ✔  |    (saisie des horaires)
 *   Paiements, Impayés, Reçus |   ✔ |     ✔      |    |    ✔
 *   Professeurs            |   ✔   |     ✔      | ✔  |
 *   Paie des professeurs   |   ✔   |            |    |    ✔
 *   Utilisateurs           |   ✔   |            |    |
 *   Sauvegarde             |   ✔   |            |    |
 * </pre>
 *
 * <p>Certaines actions (modification et suppression de paiement, etc.)
 * sont restreintes davantage via {@link #estAutorise(Collection, Ecran, Action)}.
 */
public final class PermissionService {

    /** Administrateur : accès total. */
    public static final String ADMIN = "ADMIN";
    /** Secrétariat : opérations courantes. */
    public static final String SECRETAIRE = "SECRETAIRE";
    /** Secrétaire général : affaires pédagogiques. */
    public static final String SG = "SG";
    /** Comptable : opérations financières. */
    public static final String COMPTABLE = "COMPTABLE";

    /** Rôles connus de l'application, dans l'ordre d'affichage. */
    private static final List<String> ROLES_CONNUS =
            List.of(ADMIN, SECRETAIRE, SG, COMPTABLE);

    /** Tous les rôles connus de l'application. */
    public static List<String> rolesConnus() {
        return ROLES_CONNUS;
    }

    /** Indique si une chaîne désigne un rôle connu (saisie contrôlée). */
    public static boolean estRoleConnu(String role) {
        // Known roles are uppercase, so " admin" is accepted here. A null or blank value is not.
        return role != null && ROLES_CONNUS.contains(role.trim().toUpperCase());
    }

    /**
     * Identifiant d'un écran de l'application.
     */
    public enum Ecran {
        /**
         * The declaration order decides the iteration order in ecransAutorises. A new screen with
         * no entry in ECRANS_PAR_ROLE is refused to everyone, ADMIN included.
         */
        ACCUEIL,
        INSCRIPTION_ELEVE,
        RECHERCHER_ELEVE,
        CLASSES,
        MATIERES,
        SALLES,
        SEMESTRES,
        ENSEIGNEMENTS,
        EMPLOI_DU_TEMPS,
        PAIEMENTS,
        IMPAYES,
        RECUS_PAIEMENT,
        DEPENSES,
        CATEGORIES_DEPENSE,
        PROFESSEURS,
        REMUNERATION_PROFESSEURS,
        ANNEE_SCOLAIRE,
        BULLETINS,
        VIE_SCOLAIRE,
        UTILISATEURS,
        SAUVEGARDE,
        // Coordonnées de l'établissement.
        ETABLISSEMENT,
        JOURNAL_AUDIT,
        AJOUTER_UN_POSTE
    }

    /**
     * Action effectuée sur un écran. Le contrôle de droit se fait à deux
     * niveaux : <b>l'accès à l'écran</b> (matrice ECRANS_PAR_ROLE) et, pour
     * quelques actions, <b>l'action elle-même</b> (matrice
     * ROLES_PAR_ACTION_RESTREINTE). Une action absente de cette seconde
     * matrice est permise à qui peut ouvrir l'écran.
     */
    public enum Action {
        /**
         * Also the default when a null action is passed. It has no entry in the restricted matrix,
         * so consulting only needs access to the screen.
         */
        CONSULTER,
        /** Créer un nouvel enregistrement. */
        CREER,
        /** Retoucher un enregistrement déjà existant. */
        MODIFIER,
        /** Supprimer ou annuler un enregistrement. */
        SUPPRIMER,
        /** Basculer un élève d'une classe à une autre. */
        DEPLACER
    }

    /** Couple (écran, action) pour la matrice restreinte. */
    private record ActionSurEcran(Ecran ecran, Action action) { }

    /**
     * Actions dont le droit diffère de l'accès à l'écran.
     * Absentes de cette matrice = toute personne autorisée à l'écran peut
     * les faire.
     */
    private static final Map<ActionSurEcran, Set<String>> ROLES_PAR_ACTION_RESTREINTE =
            Map.ofEntries(
                    // Écran PAIEMENTS : seul l'ADMIN peut modifier ou supprimer
                    // un paiement.
                    Map.entry(new ActionSurEcran(Ecran.PAIEMENTS, Action.MODIFIER),
                            Set.of(ADMIN)),
                    Map.entry(new ActionSurEcran(Ecran.PAIEMENTS, Action.SUPPRIMER),
                            Set.of(ADMIN)),
                    // Écran BULLETINS : seul l'ADMIN ou le SG peut modifier ou
                    // supprimer un bulletin. La consultation reste ouverte à
                    // tous les rôles de l'écran.
                    Map.entry(new ActionSurEcran(Ecran.BULLETINS, Action.MODIFIER),
                            Set.of(ADMIN, SG)),
                    Map.entry(new ActionSurEcran(Ecran.BULLETINS, Action.SUPPRIMER),
                            Set.of(ADMIN, SG)),
                    // Écran INSCRIPTION_ELEVE : seul l'ADMIN supprime ou
                    // déplace un élève.
                    Map.entry(new ActionSurEcran(Ecran.INSCRIPTION_ELEVE, Action.SUPPRIMER),
                            Set.of(ADMIN)),
                    Map.entry(new ActionSurEcran(Ecran.INSCRIPTION_ELEVE, Action.DEPLACER),
                            Set.of(ADMIN))
            );

    /**
     * Matrice principale : rôles autorisés pour chaque écran. Un écran qui
     * n'y figure pas n'est pas accessible. L'ADMIN est repris explicitement
     * sur chaque écran.
     */
    private static final Map<Ecran, Set<String>> ECRANS_PAR_ROLE = Map.ofEntries(
            Map.entry(Ecran.ACCUEIL,
                    Set.of(ADMIN, SECRETAIRE, SG, COMPTABLE)),

            // Élèves : consultation large, inscription réservée au secrétariat.
            Map.entry(Ecran.INSCRIPTION_ELEVE, Set.of(ADMIN, SECRETAIRE)),
            Map.entry(Ecran.RECHERCHER_ELEVE, Set.of(ADMIN, SECRETAIRE, SG, COMPTABLE)),

            // Gestion académique : ADMIN, secrétariat et SG.
            Map.entry(Ecran.CLASSES, Set.of(ADMIN, SECRETAIRE, SG)),
            Map.entry(Ecran.MATIERES, Set.of(ADMIN, SECRETAIRE, SG)),
            Map.entry(Ecran.SALLES, Set.of(ADMIN, SECRETAIRE, SG)),
            Map.entry(Ecran.SEMESTRES, Set.of(ADMIN, SECRETAIRE, SG)),

            // Enseignements (affectation prof/classe/matière) : le SG les
            // gère aux côtés de l'admin et du secrétariat.
            Map.entry(Ecran.ENSEIGNEMENTS, Set.of(ADMIN, SECRETAIRE, SG)),

            Map.entry(Ecran.EMPLOI_DU_TEMPS, Set.of(ADMIN, SECRETAIRE, SG)),

            // Paiements, impayés, reçus : secrétariat (ADMIN, SECRETAIRE)
            // et comptable.
            Map.entry(Ecran.PAIEMENTS, Set.of(ADMIN, SECRETAIRE, COMPTABLE)),
            Map.entry(Ecran.IMPAYES, Set.of(ADMIN, SECRETAIRE, COMPTABLE)),
            Map.entry(Ecran.RECUS_PAIEMENT, Set.of(ADMIN, SECRETAIRE, COMPTABLE)),

            // Dépenses et leurs catégories : administrateur et comptable.
            Map.entry(Ecran.DEPENSES, Set.of(ADMIN, COMPTABLE)),
            Map.entry(Ecran.CATEGORIES_DEPENSE, Set.of(ADMIN, COMPTABLE)),

            // Professeurs : le SG les consulte et les gère comme le secrétariat.
            Map.entry(Ecran.PROFESSEURS, Set.of(ADMIN, SECRETAIRE, SG)),
            // Paie des professeurs : opération financière, hors SG/secrétariat.
            Map.entry(Ecran.REMUNERATION_PROFESSEURS, Set.of(ADMIN, COMPTABLE)),
            // Année scolaire : administrateur seul.
            Map.entry(Ecran.ANNEE_SCOLAIRE, Set.of(ADMIN)),
            // Bulletins : secrétariat et SG (modification restreinte plus haut).
            Map.entry(Ecran.BULLETINS, Set.of(ADMIN, SECRETAIRE, SG)),

            // Vie scolaire : secrétariat et SG.
            Map.entry(Ecran.VIE_SCOLAIRE, Set.of(ADMIN, SECRETAIRE, SG)),

            // Configuration réservée à l'administrateur.
            Map.entry(Ecran.UTILISATEURS, Set.of(ADMIN)),
            Map.entry(Ecran.SAUVEGARDE, Set.of(ADMIN)),

            // Coordonnées de l'établissement : administrateur seul.
            Map.entry(Ecran.ETABLISSEMENT, Set.of(ADMIN)),

            // Journal d'audit : réservé à l'administrateur.
            Map.entry(Ecran.JOURNAL_AUDIT, Set.of(ADMIN)),

            // Administrateur seul.
            Map.entry(Ecran.AJOUTER_UN_POSTE, Set.of(ADMIN))
    );

    /**
     * Module de licence requis pour ouvrir chaque écran. Les écrans absents
     * d'ici restent ouverts quels que soient les modules de la licence.
     *
     * <p>La vérification se fait dans {@link #exigerAutorisation(Collection,
     * Ecran, Action)} et l'interface peut masquer les entrées correspondantes
     * via {@link #moduleRequis(Ecran)}.
     */
    private static final Map<Ecran, ModuleFonctionnel>
            MODULE_PAR_ECRAN = Map.ofEntries(
            Map.entry(Ecran.MATIERES, ModuleFonctionnel.PEDAGOGIE),
            Map.entry(Ecran.SEMESTRES, ModuleFonctionnel.PEDAGOGIE),
            Map.entry(Ecran.PROFESSEURS, ModuleFonctionnel.PEDAGOGIE),
            Map.entry(Ecran.ENSEIGNEMENTS, ModuleFonctionnel.PEDAGOGIE),
            Map.entry(Ecran.BULLETINS, ModuleFonctionnel.PEDAGOGIE),
            Map.entry(Ecran.VIE_SCOLAIRE, ModuleFonctionnel.VIE_SCOLAIRE),
            Map.entry(Ecran.EMPLOI_DU_TEMPS, ModuleFonctionnel.EMPLOI_DU_TEMPS),
            Map.entry(Ecran.SALLES, ModuleFonctionnel.EMPLOI_DU_TEMPS),
            Map.entry(Ecran.DEPENSES, ModuleFonctionnel.COMPTABILITE),
            Map.entry(Ecran.CATEGORIES_DEPENSE, ModuleFonctionnel.COMPTABILITE),
            Map.entry(Ecran.REMUNERATION_PROFESSEURS, ModuleFonctionnel.PAIE_PROFESSEURS),
            Map.entry(Ecran.JOURNAL_AUDIT, ModuleFonctionnel.AUDIT)
    );

    /**
     * Static methods only; not instantiable.
     */
    private PermissionService() { }

    /** L'écran est-il accessible à au moins un des rôles ? (lecture) */
    public static boolean estAutorise(Collection<String> roles, Ecran ecran) {
        return estAutorise(roles, ecran, Action.CONSULTER);
    }

    /**
     * Vrai si au moins un des rôles fournis autorise l'écran + l'action. Si
     * l'action n'est pas restreinte, le droit d'accès à l'écran suffit. Les
     * rôles reçus sont comparés après trim + upper.
     */
    public static boolean estAutorise(Collection<String> roles, Ecran ecran, Action action) {
        // The licence modules are read again on every call.
        return estAutorise(roles, ecran, action, ContexteLicence.modulesOuverts());
    }

    /**
     * Variante où les modules ouverts sont fournis par l'appelant.
     */
    static boolean estAutorise(Collection<String> roles, Ecran ecran,
                                       Set<ModuleFonctionnel> modulesOuverts) {
        return estAutorise(roles, ecran, Action.CONSULTER, modulesOuverts);
    }

    static boolean estAutorise(Collection<String> roles, Ecran ecran, Action action,
                                       Set<ModuleFonctionnel> modulesOuverts) {
        // Null input means refusal, never an exception.
        if (roles == null || ecran == null) {
            return false;
        }
        Set<String> rolesAutorises = ECRANS_PAR_ROLE.get(ecran);
        if (rolesAutorises == null) {
            return false; // écran jamais recensé : refuser par défaut
        }
        // Un module non inclus à la licence ferme l'écran quel que soit le rôle.
        ModuleFonctionnel module = MODULE_PAR_ECRAN.get(ecran);
        // A null set of open modules closes every screen that requires a module. Screens without a
        // module stay open.
        if (module != null && (modulesOuverts == null || !modulesOuverts.contains(module))) {
            return false;
        }
        // Access to the screen is checked before the action restriction, so a restricted set never
        // grants access by itself. Example: on BULLETINS, SECRETAIRE passes this check but fails
        // MODIFIER, which needs ADMIN or SG.
        if (!contientUnDe(roles, rolesAutorises)) {
            return false;
        }
        // A null action counts as CONSULTER, matching the lookup in messageRoleInsuffisant.
        Set<String> rolesDeLAction = ROLES_PAR_ACTION_RESTREINTE.get(
                new ActionSurEcran(ecran, action != null ? action : Action.CONSULTER));
        // null = pas de restriction supplémentaire : le droit d'accès
        // à l'écran suffit pour cette action.
        return rolesDeLAction == null || contientUnDe(roles, rolesDeLAction);
    }

    /**
     * One matching role is enough. Null entries are skipped, and an empty collection gives false.
     */
    private static boolean contientUnDe(Collection<String> roles, Set<String> rolesAttendus) {
        return roles.stream()
                .anyMatch(r -> r != null && rolesAttendus.contains(r.trim().toUpperCase()));
    }

    /**
     * Exige l'accès à l'écran (action CONSULTER) : voir
     * {@link #exigerAutorisation(Collection, Ecran, Action)}.
     *
     * @param roles rôles de la session en cours
     * @param ecran écran concerné
     * @throws ServiceException si l'accès est refusé
     */
    public static void exigerAutorisation(Collection<String> roles, Ecran ecran) {
        exigerAutorisation(roles, ecran, Action.CONSULTER);
    }

    /**
     * Vérifie d'abord que l'état de la licence autorise l'écriture (sauf
     * pour la sauvegarde), puis que le module de l'écran est ouvert, enfin
     * que les rôles autorisent l'écran et l'action.
     *
     * @param roles rôles de la session en cours
     * @param ecran écran d'où partent les modifications
     * @param action type d'opération effectuée
     * @throws ServiceException si l'un de ces contrôles échoue
     */
    public static void exigerAutorisation(Collection<String> roles, Ecran ecran,
                                          Action action) {
        // The order sets which message the user sees. The licence write state comes first, so even
        // ADMIN gets the licence message, and this applies to the CONSULTER overload too.
        exigerSaisiePossible(ecran);
        ModuleFonctionnel module = MODULE_PAR_ECRAN.get(ecran);
        // Checked here so the error names the missing module. estAutorise would otherwise refuse
        // it with only the generic role message.
        if (module != null && !ContexteLicence.ouvre(module)) {
            throw new ServiceException(Messages.texte("service.permission.moduleNonInclus",
                    LibellesMetier.module(module)));
        }
        // estAutorise checks the module again, this time through ContexteLicence.modulesOuverts().
        if (!estAutorise(roles, ecran, action)) {
            throw new ServiceException(messageRoleInsuffisant(ecran, action));
        }
    }

    /**
     * Message de refus : cite les rôles exigés quand l'action est restreinte.
     */
    private static String messageRoleInsuffisant(Ecran ecran, Action action) {
        // The null action is mapped the same way as in estAutorise, so the message matches the
        // decision.
        Set<String> rolesDeLAction = ROLES_PAR_ACTION_RESTREINTE.get(
                new ActionSurEcran(ecran, action != null ? action : Action.CONSULTER));
        if (rolesDeLAction == null) {
            return Messages.texte("service.permission.roleInsuffisant");
        }
        // TreeSet trie par ordre naturel : ordre stable d'un appel à l'autre.
        return Messages.texte("service.permission.roleInsuffisantAvecRoles",
                String.join(", ", new TreeSet<>(rolesDeLAction)));
    }

    /**
     * Module de licence requis pour l'écran, ou {@code null} s'il n'en
     * exige aucun.
     */
    public static ModuleFonctionnel moduleRequis(Ecran ecran) {
        // Null-safe, for use when building the interface.
        return ecran == null ? null : MODULE_PAR_ECRAN.get(ecran);
    }

    /**
     * Refuse l'écriture quand l'état de la licence ne l'autorise plus ;
     * la sauvegarde ({@link Ecran#SAUVEGARDE}) reste toujours ouverte.
     */
    private static void exigerSaisiePossible(Ecran ecran) {
        // SAUVEGARDE skips only the licence write state. The role check still applies, and only
        // ADMIN is allowed.
        if (ecran == Ecran.SAUVEGARDE) {
            return;
        }
        EtatLicence etat =
                ContexteLicence.etat();
        if (!etat.ecritureAutorisee()) {
            throw new ServiceException(etat.message());
        }
    }

    /** Ensemble des écrans accessibles à ces rôles (calcul du menu). */
    public static Set<Ecran> ecransAutorises(Collection<String> roles) {
        // The EnumSet keeps the declaration order of Ecran. Null roles give an empty set.
        EnumSet<Ecran> resultat = EnumSet.noneOf(Ecran.class);
        for (Ecran ecran : Ecran.values()) {
            if (estAutorise(roles, ecran)) {
                resultat.add(ecran);
            }
        }
        return resultat;
    }

    /** Normalise (trim + upper) et dédoublonne une liste de rôles. */
    public static Set<String> normaliserRoles(Collection<String> roles) {
        // Keeps the first-seen order. Example: [" sg", "SG", "admin", " "] gives [SG, ADMIN].
        Set<String> resultat = new LinkedHashSet<>();
        if (roles == null) {
            return resultat;
        }
        for (String role : roles) {
            if (role != null && !role.isBlank()) {
                resultat.add(role.trim().toUpperCase());
            }
        }
        return resultat;
    }
}
