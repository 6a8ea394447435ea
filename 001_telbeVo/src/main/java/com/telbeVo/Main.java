package com.telbeVo;

import com.telbeVo.controllers.LicenceController;
import com.telbeVo.exceptions.AuthentificationRefuseeException;
import com.telbeVo.exceptions.ConnexionIndisponibleException;
import com.telbeVo.exceptions.LicenceInvalideException;
import com.telbeVo.langues.SensDeLecture;
import com.telbeVo.models.Licence;
import com.telbeVo.services.AuthService;
import com.telbeVo.services.SauvegardeService;
import com.telbeVo.services.decouverte.AnnonceDeCePoste;
import com.telbeVo.services.decouverte.AnnonceDuPostePrincipal;
import com.telbeVo.services.licence.ContexteLicence;
import com.telbeVo.services.licence.EtatLicence;
import com.telbeVo.services.licence.HorlogeApplicative;
import com.telbeVo.services.passage.BasculeEnLigne;
import com.telbeVo.services.sauvegardeenligne.PlanificateurEnvoiSauvegarde;
import com.telbeVo.services.sauvegardeenligne.PlanificateurVerification;
import com.telbeVo.utils.CheminJournaux;
import com.telbeVo.utils.ConfigManager;
import com.telbeVo.utils.DBConnexion;
import com.telbeVo.utils.DeplacementDocumentsGeneres;
import com.telbeVo.utils.IdentiteDuPoste;
import com.telbeVo.utils.MigrationException;
import com.telbeVo.utils.MigrationRunner;
import com.telbeVo.utils.PosteEnRetardException;
import com.telbeVo.utils.SommeControleDivergenteException;
import com.telbeVo.views.MyFrame;
import com.telbeVo.views.auth.LoginDialog;
import com.telbeVo.views.config.ConfigurationInitialeDialog;
import com.telbeVo.views.enrolement.PremierDemarrageDialog;
import com.telbeVo.views.enrolement.RaccorderCePosteDialog;
import com.telbeVo.views.enrolement.RetrouverLePostePrincipalDialog;
import com.telbeVo.views.licence.ActivationDialog;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.AttenteModale;
import com.telbeVo.views.reusables.FiletExceptions;

import java.io.IOException;
import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Point d'entrée de l'application.
 *
 * <p>Toute l'initialisation doit se terminer <strong>avant</strong> la création
 * de la fenêtre principale :
 * <pre>
 *  1. Dossier de journalisation (CheminJournaux.getDossierJournaux)
 *  2. Gestionnaires de fautes globaux (FiletExceptions.installer)
 *  3. Apparence Swing (AppTheme.install)
 *  4. Direction de lecture du poste (SensDeLecture.suivreLesFenetresQuiSOuvrent)
 *  5. Configuration + enrôlement du poste
 *  6. Migrations de la base (MigrationRunner.executer)
 *  7. Licence / activation (EtatLicence + ContexteLicence.definirEtat)
 *  8. Authentification
 *  9. Fenêtre principale (MyFrame)
 * 10. Services secondaires (envoi et vérification des sauvegardes en ligne)
 * </pre>
 */
public class Main {

    private static final Logger logger;

    static {
        // Sets the log directory property before the first LoggerFactory call, because the logging
        // backend starts when the first logger is obtained and reads its settings then. This is
        // why the logger is assigned in this static block and not where it is declared.
        System.setProperty("gestionEcole.logDir",
                CheminJournaux.getDossierJournaux().toString()
        );
        logger = LoggerFactory.getLogger(Main.class);
    }

    public static void main(String[] args) {
        // Gestionnaires de fautes globaux
        FiletExceptions.installer();

        logger.info("Démarrage de l'application GestionEcole.");

        // Sauvegarde automatique de fermeture : déclenchée par la jvm lorsque l'arrêt
        // est demandé (fermeture de fenêtre, Quitter). Elle n'agit que sur le poste
        // qui héberge la base.
        Runtime.getRuntime().addShutdownHook(new Thread(
                () -> new SauvegardeService().executerSauvegardeAutomatiqueSiPosteServeur(),
                "sauvegarde-automatique-fermeture"));

        // Déplacement discret des documents générés.
        DeplacementDocumentsGeneres.lancerEnArrierePlan();

        // Apparence Swing, puis suivi du sens de lecture sur les fenêtres qui
        // s'ouvrent, puis démarrage.
        SwingUtilities.invokeLater(() -> {
            // Runs on the event thread. The theme is installed before any window exists, and
            // window tracking starts before the first dialog in demarrerApplication opens.
            AppTheme.install();
            SensDeLecture.suivreLesFenetresQuiSOuvrent();
            demarrerApplication();
        });
    }

    /**
     * Sauvegarde préalable exigée avant l'application de migrations sur une base
     * existante. Refuse de poursuivre si la sauvegarde est impossible, sauf choix
     * explicite de l'utilisateur.
     *
     * @return {@code true} si la mise à jour peut se poursuivre.
     */
    private static boolean sauvegarderAvantMigrationsSiNecessaire() {
        // Inspected before any script runs. Creating a new database never asks for a backup.
        MigrationRunner.EtatMigrations etat = MigrationRunner.inspecter();
        if (!etat.estUneMiseAJourDeBaseExistante()) {
            return true;
        }
        // Example: 1 gives "1 script", 3 gives "3 scripts".
        int nombre = etat.versionsEnAttente().size();
        logger.info("{} migration(s) en attente sur une base existante : sauvegarde préalable.", nombre);

        return sauvegarderAvantOperationSensible(
                "Cette mise à jour va modifier la structure de la base de données ("
                        + nombre + " script" + (nombre > 1 ? "s" : "") + " à appliquer).",
                "Mise à jour de la base de données");
    }

    /**
     * Crée une sauvegarde de la base avant une opération sensible (migrations,
     * réparation de la table d'historique), sous attente modale. Refuse de
     * poursuivre si la sauvegarde est impossible, sauf choix explicite de
     * l'utilisateur. Mémorise l'archive créée.
     *
     * @return {@code true} si l'opération peut se poursuivre.
     */
    private static boolean sauvegarderAvantOperationSensible(String contexte, String titre) {
        try {
            // Any exception from the backup, including one raised inside the wait dialog, leads to
            // the quit/continue choice.
            Path archive = AttenteModale.executer(
                    null,
                    titre,
                    "Sauvegarde de la base de données en cours...",
                    () -> new SauvegardeService().sauvegarder()
            );
            // Kept so the MigrationException message can name the archive. The checksum repair
            // path also sets it, so a migration failure after a repair restart cites the repair
            // backup.
            derniereSauvegardePrealable = archive;
            logger.info("Sauvegarde préalable créée : {}", archive);
            JOptionPane.showMessageDialog(null,
                    contexte + "\n\n"
                            + "Une sauvegarde vient d'être créée :\n"
                            + archive + "\n\n"
                            + "En cas de problème, cette copie permet de revenir à l'état actuel.",
                    titre,
                    JOptionPane.INFORMATION_MESSAGE);
            return true;
        } catch (Exception e) {
            logger.error("Échec de la sauvegarde préalable.", e);
            Object[] options = {"Quitter", "Continuer sans sauvegarde"};
            // "Quitter" is the default button.
            int choix = JOptionPane.showOptionDialog(null,
                    contexte + "\n\n"
                            + "La sauvegarde de sécurité n'a PAS pu être créée :\n\n"
                            + e.getMessage() + "\n\n"
                            + "Sans elle, cette opération ne pourra pas être annulée. "
                            + "Vous pouvez quitter, faire vérifier ce point, puis relancer.",
                    titre,
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null, options, options[0]);
            // Only index 1 continues. "Quitter" (0) and closing the dialog (CLOSED_OPTION, -1)
            // both refuse.
            if (choix == 1) {
                logger.warn("Opération poursuivie SANS sauvegarde préalable, sur décision de l'utilisateur.");
                return true;
            }
            return false;
        }
    }

    /** Archive de la dernière sauvegarde préalable, citée dans le message d'erreur de migration. */
    private static Path derniereSauvegardePrealable;

    /** Annonce de ce poste, démarrée une seule fois. */
    private static AnnonceDuPostePrincipal annonceDeCePoste;

    private static void demarrerApplication() {

        // Première exécution : aucune configuration n'existe encore.
        if (!ConfigManager.configExiste()) {
            // Cancelling first-run setup exits with status 0.
            boolean configuree = PremierDemarrageDialog.afficherEtConfigurer(null);
            if (!configuree) {
                // L'utilisateur a annulé la configuration.
                System.exit(0);
                return;
            }
        }

        // demarrerApplication is entered again by the retry, repair and reconfigure paths below.
        // Each time it reruns the config check, backup, migrations, licence and login. Each of
        // these restarts adds one level to the call stack.
        try {
            // Sauvegarde préalable avant toute mise à jour de schéma sur une base
            // existante (jamais sur une création à neuf).
            if (!sauvegarderAvantMigrationsSiNecessaire()) {
                // The user declined to go on without a backup, so exit with status 0.
                System.exit(0);
                return;
            }

            // Applique les scripts SQL en attente avant tout accès aux données.
            MigrationRunner.executer();

            // Surveillance du passage en ligne.
            BasculeEnLigne.surveiller();

            // Licence vérifiée avant l'écran de connexion ; le contexte de licence
            // est publié pour la session.
            if (!verifierLicence()) {
                System.exit(0);
                return;
            }

            // Authentification (une session déjà ouverte suffit : relance après une
            // erreur au démarrage, par exemple).
            if (!AuthService.getInstance().estConnecte()) {
                boolean connecte = LoginDialog.afficherEtConnecter(null);
                if (!connecte) {
                    System.exit(0);
                    return;
                }
            }

            // Created only after configuration, migrations, licence and login have all succeeded.
            MyFrame frame = new MyFrame();
            frame.setVisible(true);

            // Services secondaires, démarrés seulement s'ils sont configurés.
            PlanificateurEnvoiSauvegarde.demarrerSiConfiguree();
            PlanificateurVerification.demarrerSiConfiguree();

            // Annonce du poste principal sur le réseau, lancée une seule fois.
            demarrerLAnnonceUneSeuleFois();

        } catch (AuthentificationRefuseeException e) {
            logger.warn("Identifiants refusés par la base au démarrage.", e);
            if (!traiterAuthentificationRefusee(e)) {
                // Refusing to recover from rejected credentials exits with status 1, while an
                // unreachable server exits with 0.
                System.exit(1);
            }

        } catch (ConnexionIndisponibleException e) {
            logger.warn("Serveur de base de données injoignable au démarrage.", e);
            if (!traiterServeurInjoignable(e)) {
                System.exit(0);
            }

        } catch (PosteEnRetardException e) {
            logger.error("Ce poste est en retard sur le schéma de la base (migrations en avance : {}).",
                    e.versionsEnAvance(), e);
            JOptionPane.showMessageDialog(null,
                    e.getMessage(),
                    "Mise à jour nécessaire",
                    JOptionPane.WARNING_MESSAGE);
            System.exit(1);

        } catch (SommeControleDivergenteException e) {
            logger.error("Divergence de somme de contrôle au démarrage.", e);
            Object[] options = {"Sauvegarder puis réparer", "Quitter"};
            int choix = JOptionPane.showOptionDialog(null,
                    "La base de données ne peut pas être vérifiée :\n\n" + e.getMessage(),
                    "Vérification de la base de données",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
                    null, options, options[0]);
            // The backup runs only if "repair" was chosen. It is short-circuited otherwise, and a
            // closed dialog (-1) counts as quit.
            if (choix == 0
                    && sauvegarderAvantOperationSensible(
                    "L'historique des mises à jour de la base va être réaligné sur "
                            + "les scripts de cette version. Ni le schéma ni les données "
                            + "ne sont modifiés.",
                    "Réparation de l'historique des mises à jour")) {
                try {
                    MigrationRunner.reparerSommesControleApresSauvegarde();
                    // The return skips the exit(1) below once the restarted startup has finished.
                    demarrerApplication();
                    return;
                } catch (RuntimeException erreurReparation) {
                    logger.error("Échec de la réparation des sommes de contrôle.", erreurReparation);
                    JOptionPane.showMessageDialog(null,
                            "La réparation a échoué :\n\n" + erreurReparation.getMessage()
                                    + "\n\n"
                                    + "Ne recréez pas la base : contactez le support avec "
                                    + "le fichier de journal de l'application.",
                            "Réparation impossible",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
            // Reached on quit, on a refused or failed backup, and on a failed repair.
            System.exit(1);

        } catch (MigrationException e) {
            logger.error("Échec de l'application des migrations de base de données.", e);
            JOptionPane.showMessageDialog(null,
                    "La mise à jour de la base de données a échoué :\n\n"
                            + e.getMessage() + "\n\n"
                            + "L'application ne peut pas démarrer tant que ce problème "
                            + "n'est pas résolu.\n\n"
                            + (derniereSauvegardePrealable != null
                            ? "Une sauvegarde a été créée juste avant cette tentative :\n"
                            + derniereSauvegardePrealable + "\n"
                            + "Elle permet de revenir à l'état d'avant la mise à jour."
                            : "Aucune sauvegarde n'a pu être créée avant cette tentative.") + "\n"
                            + "Ne recréez pas la base : contactez le support avec le "
                            + "fichier de journal.",
                    "Erreur de migration de la base de données",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(1);

        } catch (RuntimeException e) {
            logger.error("Échec du démarrage de l'application.", e);
            // Closing the dialog gives CLOSED_OPTION, not YES, and leads to exit(1).
            int choix = JOptionPane.showConfirmDialog(null,
                    e.getMessage() + "\n\nVoulez-vous reconfigurer la connexion à la base de données ?",
                    "Erreur au démarrage",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
            if (choix == JOptionPane.YES_OPTION) {
                boolean configuree = ConfigurationInitialeDialog.afficherEtConfigurer(null);
                if (configuree) {
                    demarrerApplication();
                    return;
                }
            }
            System.exit(1);
        }
    }

    /**
     * L'hôte configuré ne répond pas. Sur le poste serveur, le problème est local
     * (MySQL/MariaDB arrêté) : réessayer suffit. Sur un autre poste, l'adresse du
     * serveur a pu changer : l'utilisateur peut relancer la recherche réseau pour
     * retrouver le poste principal.
     *
     * @return {@code true} si le démarrage doit reprendre, {@code false} pour quitter.
     */
    private static boolean traiterServeurInjoignable(ConnexionIndisponibleException cause) {
        // An unreadable configuration counts as a secondary post, so the three-option dialog with
        // the network search is shown.
        boolean cePosteGardeLaBase = cePosteHebergeLaBase();

        Object[] options = cePosteGardeLaBase
                ? new Object[]{"Réessayer", "Quitter"}
                : new Object[]{"Réessayer", "Chercher le poste principal sur le réseau", "Quitter"};
        String complement = cePosteGardeLaBase
                ? "\n\nDémarrez le serveur MySQL/MariaDB, puis cliquez sur \"Réessayer\"."
                : "\n\nSi le poste principal a été redémarré, son adresse a pu changer : "
                + "\"Chercher le poste principal sur le réseau\" la retrouve.";

        int choix = JOptionPane.showOptionDialog(null,
                cause.getMessage() + complement,
                "Serveur de base de données injoignable",
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                null, options, options[0]);

        // The nested start handles its own outcome. Returning true only tells the caller not to
        // exit.
        if (choix == 0) {
            demarrerApplication();
            return true;
        }
        // Index 1 means "search" only on a secondary post. On the post holding the database, index
        // 1 is "Quitter", so the host check must come first.
        if (!cePosteGardeLaBase && choix == 1
                && RetrouverLePostePrincipalDialog.afficherEtRetrouver(null)) {
            demarrerApplication();
            return true;
        }
        return false;
    }

    /**
     * Les identifiants enregistrés ne passent plus. Pour le poste qui garde la
     * base, l'installateur a déposé les identifiants à jour sur ce disque : un clic
     * suffit à les reprendre. Un poste secondaire doit être raccordé à nouveau.
     *
     * @return {@code true} si le démarrage doit reprendre, {@code false} pour quitter.
     */
    private static boolean traiterAuthentificationRefusee(AuthentificationRefuseeException cause) {

        if (cePosteHebergeLaBase()) {
            Object[] options = {"Reprendre les identifiants de l'installation", "Quitter"};
            int choix = JOptionPane.showOptionDialog(null,
                    cause.getMessage()
                            + "\n\n"
                            + "Ce poste garde les dossiers de l'école, et les identifiants "
                            + "à jour sont sur ce disque : l'installateur les y a déposés.",
                    "Identifiants refusés",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
                    null, options, options[0]);

            // Restarts only if the stored credentials were actually taken over.
            if (choix == 0 && ConfigurationInitialeDialog.afficherEtReprendreLAmorce(null)) {
                repartirSurLaNouvelleConfiguration();
                return true;
            }
            return false;
        }

        Object[] options = {"Raccorder ce poste à nouveau", "Quitter"};
        int choix = JOptionPane.showOptionDialog(null,
                cause.getMessage()
                        + "\n\n"
                        + "Ce poste consulte les dossiers gardés par le poste principal. "
                        + "Pour lui redonner l'accès, raccordez-le à nouveau : il vous "
                        + "faudra le poste principal allumé, avec GestionEcole ouvert "
                        + "sur « Ajouter un poste à l'école ».",
                "Identifiants refusés",
                JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
                null, options, options[0]);

        // Restarts only if reconnecting this post succeeded.
        if (choix == 0 && RaccorderCePosteDialog.afficherEtRaccorder(null)) {
            repartirSurLaNouvelleConfiguration();
            return true;
        }
        return false;
    }

    /**
     * Ferme les connexions ouvertes avec l'ancienne configuration puis relance le
     * démarrage. Une annonce déjà lancée n'est pas relancée.
     */
    private static void repartirSurLaNouvelleConfiguration() {
        // Closes connections opened with the old configuration before restarting, so the new
        // credentials are used for every later connection.
        DBConnexion.fermer();
        demarrerApplication();
    }

    /**
     * Indique si l'hôte configuré désigne ce poste ; faux si la configuration est
     * illisible, la cause étant consignée.
     */
    private static boolean cePosteHebergeLaBase() {
        try {
            return IdentiteDuPoste.deCePoste().designeCePoste(ConfigManager.getHote(ConfigManager.charger()));
        } catch (IOException e) {
            logger.warn("Configuration illisible : ce poste est traité comme un poste secondaire.", e);
            return false;
        }
    }

    /**
     * Démarre l'annonce de ce poste s'il est le poste principal, une seule fois par
     * exécution.
     */
    private static void demarrerLAnnonceUneSeuleFois() {
        // Repeated starts must not launch a second announcement. If the call below returns null, a
        // later restart calls it again.
        if (annonceDeCePoste != null) {
            return;
        }
        annonceDeCePoste = AnnonceDeCePoste.demarrerSiPostePrincipal();
    }

    /**
     * Exécute la vérification de licence au démarrage.
     *
     * <p>Cas 1 : aucune licence enregistrée → écran d'activation. Si une licence
     * est activée, son échéance est évaluée.
     *
     * <p>Cas 2 : une licence valide est déjà enregistrée → contrôle de compatibilité
     * de la version installée, puis évaluation de l'échéance. Une version non
     * couverte par le contrat de maintenance refuse le démarrage.
     *
     * @return {@code true} si l'application peut poursuivre son démarrage.
     */
    private static boolean verifierLicence() {
        LicenceController licenceController = new LicenceController();

        if (licenceController.estActivee()) {
            Licence licence = licenceController.chargerLicenceActive();

            // Refuse une version non couverte par le contrat de maintenance.
            try {
                // Compatibility is checked before definir, so an incompatible licence is never
                // published in the context.
                licenceController.verifierCompatibiliteVersion(licence);
                // Contexte de licence publié pour la session.
                ContexteLicence.definir(licence);
            } catch (LicenceInvalideException e) {
                logger.warn("Version installée non couverte par le contrat de maintenance : {}", e.getMessage());
                JOptionPane.showMessageDialog(null, e.getMessage(),
                        "Contrat de maintenance", JOptionPane.WARNING_MESSAGE);
                return false;
            }

            logger.info("Licence {} vérifiée pour « {} ».", licence.idLicence(), licence.titulaire());
            return evaluerEcheance(licence);
        }

        // Aucune licence enregistrée : on ouvre l'écran d'activation.
        logger.info("Aucune licence valide enregistrée : écran d'activation demandé.");
        // Null means the user cancelled, so stop without an error message.
        Licence activee = ActivationDialog.afficherEtActiver(null);
        if (activee == null) {
            // Annulation volontaire : arrêt propre, sans message d'erreur.
            return false;
        }
        // A licence just activated is published without the version compatibility check used for a
        // stored one.
        ContexteLicence.definir(activee);
        return evaluerEcheance(activee);
    }

    /**
     * Évalue l'échéance licence/maintenance et publie l'état en session. Au-delà
     * du délai de grâce (30 jours), le démarrage est refusé avec un message.
     */
    private static boolean evaluerEcheance(Licence licence) {
        EtatLicence etat;
        try {
            // Any RuntimeException lets the session start without restriction. definirEtat is then
            // never called, so no state is published for this session.
            etat = EtatLicence.evaluer(licence, new HorlogeApplicative().dateDuJour());
        } catch (RuntimeException e) {
            // Échéance non évaluable : la session s'ouvre sans restriction et
            // l'incident est consigné.
            logger.error("Échéance de licence non évaluable : la session démarre sans restriction.", e);
            return true;
        }
        ContexteLicence.definirEtat(etat);
        // Reads back what the context now holds and uses that value from here on, not the local
        // one.
        etat = ContexteLicence.etat();

        if (!etat.demarrageAutorise()) {
            // This 30 only feeds the log message. The refusal itself comes from
            // etat.demarrageAutorise().
            logger.warn("Licence expirée depuis plus de {} jours : démarrage refusé.",
                    30);
            JOptionPane.showMessageDialog(null, etat.message(),
                    "Licence expirée", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // A null message means nothing to report, and nothing is logged.
        if (etat.message() != null) {
            logger.info("Licence en phase {} — {} jour(s) restant(s).", etat.phase(), etat.joursRestants());
        }
        return true;
    }
}
