/*
 * Main window of a Swing school-management client: a menu bar, a toolbar and a left navigation
 * sidebar all open screens in a central content area that holds one screen at a time. Each screen
 * except the dashboard is created on first use by its getter and kept for the life of the window.
 * Every screen is shown through afficherPanel, which also highlights the matching sidebar entry by
 * looking up the screen's class. The user's roles are read once in the constructor and decide
 * which toolbar buttons, menu items and sidebar entries exist. A connection monitor pushes state
 * changes onto the event thread, where they update the footer label and the top banner. Changing
 * the theme or language, and logging out, dispose this frame and build a new MyFrame, because
 * labels, colours, roles and reading direction are only read during construction.
 */
package com.telbeVo.views;

import com.telbeVo.controllers.ParametresEtablissementController;
import com.telbeVo.langues.Langue;
import com.telbeVo.langues.Messages;
import com.telbeVo.langues.SensDeLecture;
import com.telbeVo.models.Licence;
import com.telbeVo.models.ParametresEtablissement;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.services.AuthService;
import com.telbeVo.services.PermissionService;
import com.telbeVo.services.UtilisateurService;
import com.telbeVo.services.licence.ContexteLicence;
import com.telbeVo.services.licence.EtatLicence;
import com.telbeVo.services.licence.HorlogeApplicative;
import com.telbeVo.services.licence.LienAchat;
import com.telbeVo.services.licence.VersionApplication;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.utils.BaseConnectee;
import com.telbeVo.utils.CheminDocumentsProfil;
import com.telbeVo.utils.ConnexionMonitor;
import com.telbeVo.views.anneeScolaireViews.AnneeScolairePane;
import com.telbeVo.views.auditViews.JournalAuditPane;
import com.telbeVo.views.auth.LoginDialog;
import com.telbeVo.views.avis.DonnerSonAvisDialog;
import com.telbeVo.views.bulletinViews.GenererBulletinPane;
import com.telbeVo.views.classeViews.ClasseScolairePane;
import com.telbeVo.views.depenseViews.CategorieDepensePane;
import com.telbeVo.views.depenseViews.DepensePane;
import com.telbeVo.views.eleveViews.ElevePane;
import com.telbeVo.views.emploiDuTempsViews.EmploiDuTempsPane;
import com.telbeVo.views.enrolement.AjouterUnPosteDialog;
import com.telbeVo.views.enseignementViews.EnseignementPane;
import com.telbeVo.views.etablissementViews.EtablissementPane;
import com.telbeVo.views.inscriptionViews.InscriptionPane;
import com.telbeVo.views.licence.ActivationDialog;
import com.telbeVo.views.licence.DecouvrirModulesDialog;
import com.telbeVo.views.matiereViews.MatierePane;
import com.telbeVo.views.miseajour.RechercheMiseAJour;
import com.telbeVo.views.noteViews.NotePane;
import com.telbeVo.views.noteViews.SaisieNotesClassePane;
import com.telbeVo.views.paiementViews.DetteAnnuellePane;
import com.telbeVo.views.paiementViews.GenererRecuPaiementPane;
import com.telbeVo.views.paiementViews.HistoriquePaiementPane;
import com.telbeVo.views.paiementViews.PaiementPane;
import com.telbeVo.views.paiementViews.SituationPaiementPane;
import com.telbeVo.views.professeurViews.ProfesseurPane;
import com.telbeVo.views.remunerationProfesseurViews.RemunerationProfesseurPane;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.DashBoardPanel;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.MenuLangue;
import com.telbeVo.views.reusables.ReglagesDialogue;
import com.telbeVo.views.salleViews.SallePane;
import com.telbeVo.views.sauvegardeViews.SauvegardePane;
import com.telbeVo.views.semestreViews.SemestrePane;
import com.telbeVo.views.utilisateurViews.ProfilDialog;
import com.telbeVo.views.utilisateurViews.ProfilPopup;
import com.telbeVo.views.utilisateurViews.UtilisateurPane;
import com.telbeVo.views.vieScolaireViews.VieScolairePane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each screen field below starts null and is filled by its getter. Because nothing is rebuilt in
 * place, a role, theme or language change takes effect only in a newly constructed frame.
 */
public class MyFrame extends JFrame {

    /**
     * Used only to log a licence deadline that cannot be re-evaluated after a new licence is
     * loaded.
     */
    private static final Logger logger = LoggerFactory.getLogger(MyFrame.class);
    /**
     * Holds the sidebar in the WEST slot and the content area in CENTER; the banners and toolbar
     * sit above it in the frame's NORTH slot.
     */
    private JPanel rootPanel;
    private JMenuBar jmenuBar;
    private JToolBar toolBar;
    private JPanel sidePanel;
    /**
     * Holds exactly one screen at a time, because afficherPanel empties it before adding the next
     * one.
     */
    private JPanel contentPanel;
    /**
     * Replaced as a whole by rafraichirIdentiteEtablissement, so other code must read this field
     * rather than keep a reference to the old header.
     */
    private JPanel sideHeadPane;
    private JPanel sideContentPane;
    private JPanel sideFooterPane;
    /**
     * Kept as a field so the profile popup can be anchored to it and afficherUtilisateurConnecte
     * can relabel it later.
     */
    private JButton boutonProfilToolbar;

    /**
     * Libellé de version affiché dans le pied de la barre latérale et la boîte « À propos ».
     */
    private static String version() {
        // Fills the "fenetre.version" message with the bare number; the result is shared by the
        // sidebar footer and the About dialog.
        return Messages.texte("fenetre.version", numeroDeVersion());
    }

    /** Numéro de version nu, ou le libellé « hors paquet » à défaut. */
    private static String numeroDeVersion() {
        String version = VersionApplication.courante();
        // A null or blank version, as when no version is available at run time, falls back to the
        // "out of package" label.
        return version != null && !version.isBlank() ? version : Messages.texte("fenetre.version.horsPaquet");
    }

    /**
     * Libellé de la base à laquelle l'instance est reliée, affiché en pied de fenêtre.
     * {@code avecDetail} ajoute le détail destiné au support à la version résumée — réservé à
     * la boîte « À propos ».
     */
    private static String texteBaseConnectee(boolean avecDetail) {
        BaseConnectee base = BaseConnectee.lire();
        // A null result means no base is configured; the non-configured summary is shown instead,
        // in both the footer and the About dialog.
        if (base == null) {
            return BaseConnectee.resumeNonConfigure();
        }
        // The support detail goes on its own line; only the About dialog asks for it, so the
        // footer stays one short line.
        return avecDetail ? base.resume() + "\n" + base.detailPourLeSupport() : base.resume();
    }

    /**
     * Created in construirePiedSidebar and still null before setSideBar runs, which is why
     * appliquerEtatConnexion checks it.
     */
    private JLabel labelEtatConnexion;

    /**
     * Created hidden; afficherBandeauConnexion shows it, and after a reconnection only the
     * one-shot timer hides it again.
     */
    private JPanel bandeauConnexion;
    /**
     * Built once in the constructor from the licence state known at that moment.
     */
    private JPanel bandeauLicence;
    private JLabel labelBandeauConnexion;
    private JButton boutonReessayerBandeau;
    /**
     * One-shot timer that hides the reconnection banner; it is replaced on each state change and
     * stopped in dispose.
     */
    private Timer minuterieBandeau;
    /**
     * Null until demarrerSurveillanceConnexion runs; the retry button checks for this before
     * asking for a check.
     */
    private ConnexionMonitor connexionMonitor;
    /**
     * Created with this frame as parent and triggered from the Help menu.
     */
    private RechercheMiseAJour rechercheMiseAJour;
    /**
     * Cache filled by parametresEtablissement(); setting it back to null forces the next read to
     * reload from storage.
     */
    private ParametresEtablissement parametresEtablissement;

    /** Rôles de l'utilisateur connecté — ils pilotent quels écrans et entrées de menu sont visibles. */
    private final Set<String> rolesConnectes;

    /** Entrées de la barre latérale : libellés rédigés une fois, restylés quand l'écran change. */
    private final List<JLabel> entreesSidebar = new ArrayList<>();
    /**
     * Entry currently drawn as active, or null when the shown screen has no sidebar entry. For
     * example, the payment history opened from the Finance menu has no entry, so nothing is
     * highlighted.
     */
    private JLabel entreeSidebarActive;
    /** Entrée de la barre latérale associée à chaque écran, pour souligner celui affiché. */
    private final Map<Class<?>, JLabel> entreeSidebarParEcran = new HashMap<>();
    /** Écran actuellement affiché — à partir de lui on retrouve quoi distinguer en barre latérale. */
    private Class<?> ecranAffiche;
    /**
     * The only screen built eagerly, because the constructor shows it first and the sidebar's home
     * entry targets it.
     */
    private DashBoardPanel dashBoardPanel;
    /**
     * This screen and the ones below stay null until their getter is first called, then the same
     * instance is reused for the rest of this frame's life.
     */
    private InscriptionPane inscriptionPane;
    private ProfesseurPane professeurPane;
    private RemunerationProfesseurPane remunerationProfesseurPane;
    private PaiementPane paiementPane;
    private HistoriquePaiementPane historiquePaiementPane;
    private ElevePane elevePane;
    private MatierePane matierePane;
    private SallePane sallePane;
    private SemestrePane semestrePane;
    private EnseignementPane enseignementPane;
    private EmploiDuTempsPane emploiDuTempsPane;
    private NotePane notePane;
    private SaisieNotesClassePane saisieNotesClassePane;
    private VieScolairePane vieScolairePane;
    private GenererBulletinPane genererBulletinPane;
    private GenererRecuPaiementPane genererRecuPaiementPane;
    private AnneeScolairePane anneeScolairePane;
    private ClasseScolairePane classeScolairePane;
    private SituationPaiementPane situationPaiementPane;
    private DetteAnnuellePane detteAnnuellePane;
    private CategorieDepensePane categorieDepensePane;
    private DepensePane depensePane;
    private UtilisateurPane utilisateurPane;
    private SauvegardePane sauvegardePane;
    private EtablissementPane etablissementPane;
    private JournalAuditPane journalAuditPane;

    /**
     * Category headers in the sidebar.
     */
    private final Font fontCategorie = new Font("Arial", Font.PLAIN, 11);
    /**
     * Sidebar entries and the establishment name under the logo.
     */
    private final Font fontEntree = new Font("Arial", Font.PLAIN, 13);
    /**
     * Footer lines: connection state, version, base and theme button.
     */
    private final Font fontPied = new Font("Arial", Font.PLAIN, 11);

    public MyFrame() {
        // The title carries the licence holder's name; ouvrirLicence rewrites it when a new
        // licence is loaded.
        setTitle(Messages.texte("fenetre.titre.principal", ContexteLicence.titulaire()));
        ReglagesDialogue.ajusterFenetrePrincipale(this, 1382, 784);//ajuster la taille
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Passing null centres the frame on the screen; this runs after the size is set so the
        // centring uses the adjusted size.
        setLocationRelativeTo(null);
        setIconImages(construireIconesFenetre());
        // Read before the toolbar, menus and sidebar are built, since every estAutorise call below
        // depends on it; roles are not re-read during this frame's life.
        rolesConnectes = AuthService.getInstance().getRolesConnectes();
        rootPanel = new JPanel();
        contentPanel = new JPanel();
        jmenuBar = new JMenuBar();
        toolBar = new JToolBar();
        sidePanel = new JPanel();
        dashBoardPanel = new DashBoardPanel();
        // Must exist before any call to afficherBandeauConnexion; building it also creates
        // labelBandeauConnexion and the retry button that the method restyles.
        bandeauConnexion = construireBandeauConnexion();
        bandeauLicence = construireBandeauLicence();
        rechercheMiseAJour = new RechercheMiseAJour(this);


        // setPanels builds the sidebar and fills entreeSidebarParEcran, so it has to run before
        // the first afficherPanel call for the home entry to be highlighted.
        setToolBar();
        setMenu();
        setJMenuBar(jmenuBar);
        setPanels();

        // The dashboard is the first screen; afficherPanel also sets ecranAffiche and highlights
        // the home entry.
        afficherPanel(dashBoardPanel);

        rootPanel.add(sidePanel, BorderLayout.WEST);
        rootPanel.add(contentPanel, BorderLayout.CENTER);
        // Stacks the connection banner above the licence banner; both then sit above the toolbar
        // in the frame's NORTH area.
        JPanel bandeaux = new JPanel(new BorderLayout());
        bandeaux.setOpaque(false);
        bandeaux.add(bandeauConnexion, BorderLayout.NORTH);
        bandeaux.add(bandeauLicence, BorderLayout.CENTER);
        JPanel panneauHaut = new JPanel(new BorderLayout());
        panneauHaut.setOpaque(false);
        panneauHaut.add(bandeaux, BorderLayout.NORTH);
        panneauHaut.add(toolBar, BorderLayout.CENTER);
        // The frame's content pane uses BorderLayout by default, so NORTH and CENTER place the top
        // stack and the main area.
        add(panneauHaut, BorderLayout.NORTH);
        add(rootPanel, BorderLayout.CENTER);
        // Applique le sens de lecture de la langue choisie à toute la fenêtre.
        SensDeLecture.appliquer(this);
        // Started only after the footer label and banner exist, because the listener updates both.
        demarrerSurveillanceConnexion();
        if (!EtatConnexionUI.estConnecte()) {
            // Démarrage hors ligne : le bandeau est affiché avant toute action de l'utilisateur.
            afficherBandeauConnexion(false);
        }
        // Installed last, once the frame has its final component tree.
        ToastNotifier.installer(this);
    }

    /**
     * Surveille la connexion avec le serveur : à chaque changement d'état, l'étiquette du
     * pied de fenêtre et le bandeau se mettent à jour.
     */
    private void demarrerSurveillanceConnexion() {
        connexionMonitor = ConnexionMonitor.creerPourBaseDeDonnees();
        connexionMonitor.ajouterListener(connecte -> SwingUtilities.invokeLater(() -> appliquerEtatConnexion(connecte)));
        connexionMonitor.demarrer();
    }

    /**
     * Every state change reshows the banner. A drop shows it in red with a retry button, and a
     * return shows it in green for 12 s.
     */
    private void appliquerEtatConnexion(boolean connecte) {
        if (labelEtatConnexion != null) {
            labelEtatConnexion.setText(Messages.texte(connecte ? "fenetre.statut.connecte" : "fenetre.statut.serveurInjoignable"));
            Color couleur = connecte ? AppTheme.SUCCESS_FG : AppTheme.DANGER_FG;
            labelEtatConnexion.setForeground(couleur);
            labelEtatConnexion.setIcon(IconeFactory.get(connecte ? "wifi" : "wifi-off", 14, couleur));
        }
        // Publishes the state through EtatConnexionUI, whose estConnecte the constructor reads for
        // the startup decision.
        EtatConnexionUI.appliquerEtat(connecte);
        afficherBandeauConnexion(connecte);
    }

    /** Bandeau étroit glissé sous le menu, contrairement au pied de fenêtre il est impossible à manquer. */
    private JPanel construireBandeauConnexion() {
        // Paints the PANEL colour, then the background colour over it, then the normal label
        // painting. Because the panel is non-opaque, super.paintComponent does not fill the
        // background, so this fill gives the banner its colour. A background colour with alpha
        // would blend over PANEL.
        JPanel bandeau = new JPanel(new FlowLayout(FlowLayout.CENTER, 14, 8)) {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(AppTheme.PANEL);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
                super.paintComponent(g);
            }
        };
        bandeau.setOpaque(false);
        bandeau.setBackground(AppTheme.DANGER_BG);
        // A one-pixel line along the bottom separates the banner from what lies below it.
        bandeau.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, AppTheme.BORDER));
        // Hidden at creation; the constructor shows it only if the application starts offline.
        bandeau.setVisible(false);
        labelBandeauConnexion = new JLabel();
        labelBandeauConnexion.setIconTextGap(8);
        labelBandeauConnexion.setFont(labelBandeauConnexion.getFont().deriveFont(Font.BOLD, 13f));
        boutonReessayerBandeau = new JButton(Messages.texte("fenetre.action.reessayerMaintenant"));
        boutonReessayerBandeau.setFocusable(false);
        // Asks the monitor for an immediate check instead of waiting for its next cycle; the
        // result arrives through the same listener as any other change.
        boutonReessayerBandeau.addActionListener(e -> {
            if (connexionMonitor != null) {
                connexionMonitor.verifierMaintenant();
            }
        });
        bandeau.add(labelBandeauConnexion);
        bandeau.add(boutonReessayerBandeau);
        return bandeau;
    }

    /**
     * Bandeau affiché quand l'état de la licence porte un message : il reste visible toute la
     * session, pour qu'un administrateur ne puisse pas perdre l'avertissement.
     */
    private JPanel construireBandeauLicence() {
        JPanel bandeau = new JPanel(new FlowLayout(FlowLayout.CENTER, 14, 8));
        bandeau.setOpaque(true);
        bandeau.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, AppTheme.BORDER));
        EtatLicence etat = ContexteLicence.etat();
        String message = etat.message();
        // With no message the hidden panel is still returned and placed in the layout, so the
        // constructor never needs a null check.
        if (message == null) {
            bandeau.setVisible(false);
            return bandeau;
        }
        // Urgent states use the danger colours; other messages use the accent colours, for both
        // the background and the text and icon.
        Color fond = etat.urgent() ? AppTheme.DANGER_BG : AppTheme.ACCENT_100;
        Color texte = etat.urgent() ? AppTheme.DANGER_FG : AppTheme.ACCENT_800;
        JLabel label = new JLabel(message);
        label.setIconTextGap(8);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 13f));
        label.setForeground(texte);
        label.setIcon(IconeFactory.get("alert-triangle", 16, texte));
        bandeau.setBackground(fond);
        bandeau.add(label);
        // The purchase button exists only when a purchase address is available; that same address
        // is shown in the fallback dialog.
        LienAchat.adresse().ifPresent(cible -> {
            JButton acheter = new JButton(Messages.texte("fenetre.action.acheterLicence"));
            acheter.setFont(acheter.getFont().deriveFont(Font.PLAIN, 12f));
            acheter.addActionListener(e -> {
                // ouvrir reports false when the address could not be opened, for example with no
                // browser; the dialog then prints the address in bold so it can be typed by hand.
                if (!LienAchat.ouvrir()) {
                    // Aucun navigateur : l'adresse suffit au client pour y accéder lui-même.
                    JOptionPane.showMessageDialog(this,
                            "<html>" + Messages.texte("fenetre.licence.ouvrirAilleurs") + "<br><br><b>" + cible + "</b></html>",
                            Messages.texte("fenetre.licence.titreAchat"),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            });
            bandeau.add(acheter);
        });
        return bandeau;
    }

    /** Affiche le bandeau ; après 12 s de connexion rétablie, il se retire seul. */
    private void afficherBandeauConnexion(boolean connecte) {
        if (minuterieBandeau != null && minuterieBandeau.isRunning()) {
            minuterieBandeau.stop();
        }
        if (connecte) {
            // Green colours and the wifi icon; the retry button is hidden because there is nothing
            // to retry.
            bandeauConnexion.setBackground(AppTheme.SUCCESS_BG);
            labelBandeauConnexion.setForeground(AppTheme.SUCCESS_FG);
            labelBandeauConnexion.setIcon(IconeFactory.get("wifi", 16, AppTheme.SUCCESS_FG));
            labelBandeauConnexion.setText(Messages.texte("fenetre.bandeau.connexionRetablie"));
            boutonReessayerBandeau.setVisible(false);
            // The delay constant is 12 000 ms; the timer removes the banner and re-lays out its
            // parent so the space it used is given back.
            minuterieBandeau = new Timer(DELAI_INVITATION_RAFRAICHIR_MS, e -> {
                bandeauConnexion.setVisible(false);
                bandeauConnexion.getParent().revalidate();
            });
            // One-shot: the banner is hidden once, not toggled every 12 s.
            minuterieBandeau.setRepeats(false);
            minuterieBandeau.start();
        } else {
            // Red colours with the retry button visible; no timer is started, so the banner stays
            // until the connection returns.
            bandeauConnexion.setBackground(AppTheme.DANGER_BG);
            labelBandeauConnexion.setForeground(AppTheme.DANGER_FG);
            labelBandeauConnexion.setIcon(IconeFactory.get("wifi-off", 16, AppTheme.DANGER_FG));
            labelBandeauConnexion.setText(Messages.texte("fenetre.bandeau.serveurInjoignable"));
            boutonReessayerBandeau.setVisible(true);
        }
        bandeauConnexion.setVisible(true);
        // The null check covers a call made before the banner is placed in the top panel; once
        // placed, revalidate makes the layout open or close its row.
        Container parent = bandeauConnexion.getParent();
        if (parent != null) {
            parent.revalidate();
            parent.repaint();
        }
    }

    @Override
    public void dispose() {
        if (connexionMonitor != null) {
            connexionMonitor.arreter();
        }
        if (minuterieBandeau != null) {
            minuterieBandeau.stop();
        }
        super.dispose();
    }

    /**
     * Single path for changing screens from the toolbar, menus, sidebar and dashboard. The
     * previous screen is only detached; its field keeps it for the next visit.
     */
    public void afficherPanel(JComponent panel) {
        contentPanel.removeAll();
        contentPanel.add(panel, BorderLayout.CENTER);
        // Applique le sens de lecture de la langue choisie au panneau affiché.
        SensDeLecture.appliquer(panel);
        contentPanel.revalidate();
        contentPanel.repaint();
        // Chaque ouverture de l'écran (menu ou carte du tableau de bord) passe ici :
        // la distinction de l'onglet actif en barre latérale ne peut donc rater aucun chemin.
        ecranAffiche = panel.getClass();
        // Looks up the entry by the exact runtime class. Screens with no entry get null, and
        // activerEntreeSidebar then clears the highlight.
        activerEntreeSidebar(entreeSidebarParEcran.get(ecranAffiche));
    }

    /**
     * Each getter creates its screen on first call and returns the same instance afterwards.
     * Callers call rafraichir or actualiserTable first, so data is reloaded while the screen's own
     * state is kept.
     */
    private InscriptionPane getInscriptionPane() {
        if (inscriptionPane == null) {
            inscriptionPane = new InscriptionPane();
        }
        return inscriptionPane;
    }

    private ProfesseurPane getProfesseurPane() {
        if (professeurPane == null) {
            professeurPane = new ProfesseurPane();
        }
        return professeurPane;
    }

    private RemunerationProfesseurPane getRemunerationProfesseurPane() {
        if (remunerationProfesseurPane == null) {
            remunerationProfesseurPane = new RemunerationProfesseurPane();
        }
        return remunerationProfesseurPane;
    }


    private PaiementPane getPaiementPane() {
        if (paiementPane == null) {
            paiementPane = new PaiementPane();
        }
        return paiementPane;
    }

    private HistoriquePaiementPane getHistoriquePaiementPane() {
        if (historiquePaiementPane == null) {
            historiquePaiementPane = new HistoriquePaiementPane();
        }
        return historiquePaiementPane;
    }

    private ElevePane getElevePane() {
        if (elevePane == null) {
            elevePane = new ElevePane();
        }
        return elevePane;
    }

    private MatierePane getMatierePane() {
        if (matierePane == null) {
            matierePane = new MatierePane();
        }
        return matierePane;
    }

    private SallePane getSallePane() {
        if (sallePane == null) {
            sallePane = new SallePane();
        }
        return sallePane;
    }

    private SemestrePane getSemestrePane() {
        if (semestrePane == null) {
            semestrePane = new SemestrePane();
        }
        return semestrePane;
    }

    private EnseignementPane getEnseignementPane() {
        if (enseignementPane == null) {
            enseignementPane = new EnseignementPane();
        }
        return enseignementPane;
    }

    private EmploiDuTempsPane getEmploiDuTempsPane() {
        if (emploiDuTempsPane == null) {
            emploiDuTempsPane = new EmploiDuTempsPane();
        }
        return emploiDuTempsPane;
    }

    private NotePane getNotePane() {
        if (notePane == null) {
            notePane = new NotePane();
        }
        return notePane;
    }

    private SaisieNotesClassePane getSaisieNotesClassePane() {
        if (saisieNotesClassePane == null) {
            saisieNotesClassePane = new SaisieNotesClassePane();
        }
        return saisieNotesClassePane;
    }

    private VieScolairePane getVieScolairePane() {
        if (vieScolairePane == null) {
            vieScolairePane = new VieScolairePane();
        }
        return vieScolairePane;
    }

    private GenererBulletinPane getGenererBulletinPane() {
        if (genererBulletinPane == null) {
            genererBulletinPane = new GenererBulletinPane();
        }
        return genererBulletinPane;
    }

    private GenererRecuPaiementPane getGenererRecuPaiementPane() {
        if (genererRecuPaiementPane == null) {
            genererRecuPaiementPane = new GenererRecuPaiementPane();
        }
        return genererRecuPaiementPane;
    }

    private AnneeScolairePane getAnneeScolairePane() {
        if (anneeScolairePane == null) {
            anneeScolairePane = new AnneeScolairePane();
        }
        return anneeScolairePane;
    }

    private ClasseScolairePane getClasseScolairePane() {
        if (classeScolairePane == null) {
            classeScolairePane = new ClasseScolairePane();
        }
        return classeScolairePane;
    }

    private SituationPaiementPane getSituationPaiementPane() {
        if (situationPaiementPane == null) {
            situationPaiementPane = new SituationPaiementPane();
        }
        return situationPaiementPane;
    }

    private DetteAnnuellePane getDetteAnnuellePane() {
        if (detteAnnuellePane == null) {
            detteAnnuellePane = new DetteAnnuellePane();
        }
        return detteAnnuellePane;
    }

    private CategorieDepensePane getCategorieDepensePane() {
        if (categorieDepensePane == null) {
            categorieDepensePane = new CategorieDepensePane();
        }
        return categorieDepensePane;
    }

    private DepensePane getDepensePane() {
        if (depensePane == null) {
            depensePane = new DepensePane();
        }
        return depensePane;
    }

    private UtilisateurPane getUtilisateurPane() {
        if (utilisateurPane == null) {
            utilisateurPane = new UtilisateurPane();
        }
        return utilisateurPane;
    }

    private SauvegardePane getSauvegardePane() {
        if (sauvegardePane == null) {
            sauvegardePane = new SauvegardePane();
        }
        return sauvegardePane;
    }

    private EtablissementPane getEtablissementPane() {
        if (etablissementPane == null) {
            EtablissementPane pane = new EtablissementPane();
            // Le logo et le nom configurés ici doivent changer aussitôt l'en-tête de la barre latérale.
            pane.setApresEnregistrement(this::rafraichirIdentiteEtablissement);
            etablissementPane = pane;
        }
        return etablissementPane;
    }

    private JournalAuditPane getJournalAuditPane() {
        if (journalAuditPane == null) {
            journalAuditPane = new JournalAuditPane();
        }
        return journalAuditPane;
    }

    /** Vrai si le rôle de l'utilisateur connecté ouvre cet écran — pilote la visibilité des menus et de la barre latérale. */
    private boolean estAutorise(PermissionService.Ecran ecran) {
        return PermissionService.estAutorise(rolesConnectes, ecran);
    }

    /**
     * décoration de la toolBar
     */
    private void setToolBar() {
        toolBar.setFloatable(false);
        toolBar.setBackground(AppTheme.PANEL);
        toolBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, AppTheme.BORDER),
                BorderFactory.createEmptyBorder(6, 8, 6, 8)
        ));

        // Boutons principaux, selon les droits du rôle connecté
        JButton boutonAccueil = creerBoutonOutil(Messages.texte("fenetre.nav.tableauDeBord"), "dashboard", e -> {
            // The dashboard is the one screen that is always built, so it is reloaded with
            // refreshData before being shown.
            dashBoardPanel.refreshData();
            afficherPanel(dashBoardPanel);
        });
        boutonAccueil.setToolTipText(Messages.texte("fenetre.outil.infobulle.tableauDeBord"));
        toolBar.add(boutonAccueil);

        // Shown only with the enrolment right; the menu and the sidebar use the same check, so all
        // three stay consistent.
        if (estAutorise(PermissionService.Ecran.INSCRIPTION_ELEVE)) {
            JButton boutonEleve = creerBoutonOutil(Messages.texte("fenetre.outil.nouvelEleve"), "user-plus", e -> {
                getInscriptionPane().rafraichir();
                afficherPanel(getInscriptionPane());
            });
            boutonEleve.setToolTipText(Messages.texte("fenetre.outil.infobulle.nouvelEleve"));
            toolBar.add(boutonEleve);
        }
        if (estAutorise(PermissionService.Ecran.PAIEMENTS)) {
            JButton boutonPaiement = creerBoutonOutil(Messages.texte("fenetre.outil.nouveauPaiement"), "credit-card", e -> {
                getPaiementPane().rafraichir();
                afficherPanel(getPaiementPane());
            });
            boutonPaiement.setToolTipText(Messages.texte("fenetre.outil.infobulle.nouveauPaiement"));
            toolBar.add(boutonPaiement);
        }

        // Separates the navigation buttons from quit, which asks for confirmation before ending
        // the process.
        toolBar.addSeparator();

        JButton boutonQuitter = creerBoutonOutil(Messages.texte("commun.action.quitter"), "x", e -> confirmerQuitter());
        boutonQuitter.setToolTipText(Messages.texte("fenetre.outil.infobulle.quitter"));
        toolBar.add(boutonQuitter);

        toolBar.add(Box.createHorizontalGlue());

        // The language button gets changerLangue as its callback, which rebuilds the whole frame
        // in the chosen language.
        toolBar.add(MenuLangue.bouton(this::changerLangue));

        // Bouton utilisateur à droite
        boutonProfilToolbar = creerBoutonOutil(libelleUtilisateurConnecte(), "user", e -> ProfilPopup.basculer(this, boutonProfilToolbar, this::seDeconnecter));
        toolBar.add(boutonProfilToolbar);
    }

    private JButton creerBoutonOutil(String texte, ActionListener action) {
        return creerBoutonOutil(texte, null, action);
    }

    /** Bouton d'outil avec icône facultative. */
    private JButton creerBoutonOutil(String texte, String nomIcone, ActionListener action) {
        // Not focusable, so clicking a toolbar button does not take keyboard focus away from the
        // screen being edited.
        JButton bouton = new JButton(texte);
        bouton.setFocusable(false);
        if (nomIcone != null) {
            bouton.setIcon(IconeFactory.get(nomIcone, 16));
        }
        bouton.addActionListener(action);
        return bouton;
    }

    /**
     * Only an explicit Yes ends the process with System.exit(0); No or closing the dialog leaves
     * everything as it was.
     */
    private void confirmerQuitter() {
        int confirmation = JOptionPane.showConfirmDialog(
                this,
                Messages.texte("fenetre.question.quitter"),
                Messages.texte("commun.titre.confirmation"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE
        );
        if (confirmation == JOptionPane.YES_OPTION) {
            System.exit(0);
        }
    }

    /**
     * Barre de menus rangée en grandes familles de métier. Chaque dossier métier n'apparaît que
     * si l'un de ses écrans est ouvert au rôle de l'utilisateur ; « Fichier », « Compte »,
     * « Affichage » et « Aide » sont toujours là.
     */
    public void setMenu() {
        jmenuBar.add(construireMenuFichier());

        // ajouterSiNonVide leaves out a business menu with no items, so a role without any school
        // screen does not see an empty Scolarité menu.
        ajouterSiNonVide(construireMenuScolarite());
        ajouterSiNonVide(construireMenuFinance());
        ajouterSiNonVide(construireMenuAdministration());
        // The Documents menu always holds the documents-folder shortcut, so it passes this check
        // even when neither bulletins nor receipts are allowed.
        ajouterSiNonVide(construireMenuDocuments());

        jmenuBar.add(construireMenuCompte());
        jmenuBar.add(construireMenuAffichage());
        jmenuBar.add(construireMenuAide());
    }

    /** Le menu « Compte » : qui on est, et la sortie de session. */
    private JMenu construireMenuCompte() {
        JMenu menu = new JMenu(Messages.texte("fenetre.menu.compte"));
        // Alt+M opens this menu; each top-level menu uses a different letter: F, S, N, A, D, M, G
        // and I.
        menu.setMnemonic(KeyEvent.VK_M);
        menu.add(creerMenuItem(Messages.texte("fenetre.menu.monProfil"), "user",
                e -> ProfilDialog.afficher(this)));
        menu.addSeparator();
        menu.add(creerMenuItem(Messages.texte("fenetre.menu.seDeconnecter"), "log-out", e -> seDeconnecter()));
        return menu;
    }

    /**
     * Ferme la session et redemande un identifiant ; l'application ne se ferme que si la
     * nouvelle connexion est abandonnée.
     */
    private void seDeconnecter() {
        int confirmation = JOptionPane.showConfirmDialog(
                this,
                Messages.texte("fenetre.question.deconnexion"),
                Messages.texte("fenetre.titre.confirmerDeconnexion"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE
        );
        if (confirmation != JOptionPane.YES_OPTION) {
            return;
        }

        AuthService.getInstance().logout();
        // Disposing before the login dialog opens keeps the old frame, with the old user's screens
        // and data, from staying on screen behind it.
        dispose();

        SwingUtilities.invokeLater(() -> {
            boolean connecte = LoginDialog.afficherEtConnecter(null);
            if (connecte) {
                MyFrame nouvelleFenetre = new MyFrame();
                nouvelleFenetre.setVisible(true);
            } else {
                System.exit(0);
            }
        });
    }

    /**
     * getItemCount also counts separators, but the business menus add separators only next to real
     * items, so a menu made only of separators cannot occur here.
     */
    private void ajouterSiNonVide(JMenu menu) {
        if (menu.getItemCount() > 0) {
            jmenuBar.add(menu);
        }
    }

    /** Le menu « Affichage » : choix du thème clair/sombre et de la langue, toujours disponible. */
    private JMenu construireMenuAffichage() {
        JMenu menu = new JMenu(Messages.texte("fenetre.menu.affichage"));
        menu.setMnemonic(KeyEvent.VK_G);
        menu.add(creerMenuItem(libelleBoutonTheme(), nomIconeTheme(), e -> basculerTheme()));
        menu.addSeparator();
        menu.add(MenuLangue.construire(this::changerLangue));
        return menu;
    }

    private JMenu construireMenuFichier() {
        JMenu menu = new JMenu(Messages.texte("fenetre.menu.fichier"));
        menu.setMnemonic(KeyEvent.VK_F);

        // Same action as the toolbar's home button: the dashboard is reloaded, then shown.
        menu.add(creerMenuItem(Messages.texte("fenetre.nav.tableauDeBord"), "dashboard", e -> {
            dashBoardPanel.refreshData();
            afficherPanel(dashBoardPanel);
        }));
        menu.addSeparator();
        menu.add(creerMenuItem(Messages.texte("commun.action.quitter"), "x", e -> confirmerQuitter()));
        return menu;
    }

    /** Menu « Scolarité » : inscrire, puis retrouver, puis structurer. */
    private JMenu construireMenuScolarite() {
        JMenu menu = new JMenu(Messages.texte("fenetre.menu.scolarite"));
        menu.setMnemonic(KeyEvent.VK_S);

        boolean inscription = estAutorise(PermissionService.Ecran.INSCRIPTION_ELEVE);
        boolean recherche = estAutorise(PermissionService.Ecran.RECHERCHER_ELEVE);
        boolean classes = estAutorise(PermissionService.Ecran.CLASSES);
        boolean matieres = estAutorise(PermissionService.Ecran.MATIERES);
        boolean salles = estAutorise(PermissionService.Ecran.SALLES);
        boolean semestres = estAutorise(PermissionService.Ecran.SEMESTRES);
        boolean enseignements = estAutorise(PermissionService.Ecran.ENSEIGNEMENTS);
        boolean emploiDuTemps = estAutorise(PermissionService.Ecran.EMPLOI_DU_TEMPS);
        // Both grade entries below depend on the bulletins right, the same right that controls
        // bulletin generation in the Documents menu.
        boolean notes = estAutorise(PermissionService.Ecran.BULLETINS);

        if (inscription) {
            menu.add(creerMenuItem(Messages.texte("fenetre.menu.inscrireEleve"), "user-plus", e -> {
                getInscriptionPane().rafraichir();
                afficherPanel(getInscriptionPane());
            }));
        }
        if (recherche) {
            menu.add(creerMenuItem(Messages.texte("fenetre.menu.rechercherUnEleve"), "search", e -> {
                getElevePane().rafraichir();
                afficherPanel(getElevePane());
            }));
        }
        // Not part of the separator test that follows. For example, with only enrolment and school
        // life allowed, the two entries appear with no separator between them.
        boolean vieScolaire = estAutorise(PermissionService.Ecran.VIE_SCOLAIRE);
        // A separator is added only when both groups have at least one entry, so the menu never
        // starts or ends with one. Example: search plus classes gives Search, separator, Classes;
        // search alone gives no separator.
        if ((inscription || recherche) && (classes || matieres || salles || semestres || enseignements || emploiDuTemps || notes)) {
            menu.addSeparator();
        }
        if (classes) {
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.classes"), "school", e -> {
                getClasseScolairePane().rafraichir();
                afficherPanel(getClasseScolairePane());
            }));
        }
        if (matieres) {
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.matieres"), "book", e -> {
                getMatierePane().rafraichir();
                afficherPanel(getMatierePane());
            }));
        }
        if (salles) {
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.salles"), "school", e -> {
                getSallePane().rafraichir();
                afficherPanel(getSallePane());
            }));
        }
        if (semestres) {
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.semestres"), "calendar", e -> {
                getSemestrePane().rafraichir();
                afficherPanel(getSemestrePane());
            }));
        }
        if (enseignements) {
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.enseignements"), "link", e -> {
                getEnseignementPane().rafraichir();
                afficherPanel(getEnseignementPane());
            }));
        }
        if (emploiDuTemps) {
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.emploiDuTemps"), "calendar", e -> {
                getEmploiDuTempsPane().rafraichir();
                afficherPanel(getEmploiDuTempsPane());
            }));
        }
        if (notes) {
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.notes"), "book", e -> {
                getNotePane().rafraichir();
                afficherPanel(getNotePane());
            }));
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.saisieNotesClasse"), "pencil", e -> {
                getSaisieNotesClassePane().rafraichir();
                afficherPanel(getSaisieNotesClassePane());
            }));
        }
        if (vieScolaire) {
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.vieScolaire"), "alert-triangle", e -> {
                getVieScolairePane().rafraichir();
                afficherPanel(getVieScolairePane());
            }));
        }
        return menu;
    }

    private JMenu construireMenuFinance() {
        JMenu menu = new JMenu(Messages.texte("fenetre.menu.finance"));
        menu.setMnemonic(KeyEvent.VK_N);

        // Each right below adds two entries: payments brings new payment and history, and unpaid
        // brings the unpaid situation and the year's dues.
        boolean paiements = estAutorise(PermissionService.Ecran.PAIEMENTS);
        boolean impayes = estAutorise(PermissionService.Ecran.IMPAYES);
        boolean depenses = estAutorise(PermissionService.Ecran.DEPENSES);
        boolean categoriesDepense = estAutorise(PermissionService.Ecran.CATEGORIES_DEPENSE);

        if (paiements) {
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.paiements"), "credit-card", e -> {
                getPaiementPane().rafraichir();
                afficherPanel(getPaiementPane());
            }));
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.historiquePaiements"), "receipt", e -> {
                getHistoriquePaiementPane().rafraichir();
                afficherPanel(getHistoriquePaiementPane());
            }));
        }
        if (impayes) {
            menu.add(creerMenuItem(Messages.texte("fenetre.menu.situationImpayes"), "alert-triangle", e -> {
                getSituationPaiementPane().rafraichir();
                afficherPanel(getSituationPaiementPane());
            }));
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.redevancesAnnee"), "receipt", e -> {
                getDetteAnnuellePane().rafraichir();
                afficherPanel(getDetteAnnuellePane());
            }));
        }
        // Same rule as in Scolarité: the separator appears only when both the payment side and the
        // expense side have an entry.
        if ((paiements || impayes) && (depenses || categoriesDepense)) {
            menu.addSeparator();
        }
        if (depenses) {
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.depenses"), "wallet", e -> {
                getDepensePane().rafraichir();
                afficherPanel(getDepensePane());
            }));
        }
        if (categoriesDepense) {
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.categoriesDepense"), "tag", e -> {
                getCategorieDepensePane().rafraichir();
                afficherPanel(getCategorieDepensePane());
            }));
        }
        return menu;
    }

    private JMenu construireMenuAdministration() {
        JMenu menu = new JMenu(Messages.texte("fenetre.menu.administration"));
        menu.setMnemonic(KeyEvent.VK_A);

        if (estAutorise(PermissionService.Ecran.PROFESSEURS)) {
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.professeurs"), "graduation-cap", e -> {
                // The teachers and users screens reload through actualiserTable, where the other
                // screens use rafraichir.
                getProfesseurPane().actualiserTable();
                afficherPanel(getProfesseurPane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.REMUNERATION_PROFESSEURS)) {
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.remunerationProfesseurs"), "credit-card", e -> {
                getRemunerationProfesseurPane().rafraichir();
                afficherPanel(getRemunerationProfesseurPane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.ANNEE_SCOLAIRE)) {
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.anneeScolaire"), "calendar", e -> {
                getAnneeScolairePane().rafraichir();
                afficherPanel(getAnneeScolairePane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.UTILISATEURS)) {
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.utilisateurs"), "users", e -> {
                getUtilisateurPane().actualiserTable();
                afficherPanel(getUtilisateurPane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.SAUVEGARDE)) {
            menu.add(creerMenuItem(Messages.texte("fenetre.menu.sauvegardeRestauration"), "save", e -> {
                getSauvegardePane().rafraichir();
                afficherPanel(getSauvegardePane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.AJOUTER_UN_POSTE)) {
            // Opens a dialog instead of a screen, so afficherPanel is not called and the current
            // screen and highlight stay as they are.
            menu.add(creerMenuItem(Messages.texte("fenetre.menu.ajouterUnPoste"), "link", e -> AjouterUnPosteDialog.afficher(this)));
        }
        if (estAutorise(PermissionService.Ecran.ETABLISSEMENT)) {
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.etablissement"), "school", e -> {
                getEtablissementPane().rafraichir();
                afficherPanel(getEtablissementPane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.JOURNAL_AUDIT)) {
            menu.add(creerMenuItem(Messages.texte("fenetre.nav.journalAudit"), "file-text", e -> {
                getJournalAuditPane().rafraichir();
                afficherPanel(getJournalAuditPane());
            }));
        }
        return menu;
    }

    private JMenu construireMenuDocuments() {
        JMenu menu = new JMenu(Messages.texte("fenetre.menu.documents"));
        menu.setMnemonic(KeyEvent.VK_D);

        // Each right adds one generator entry; the folder shortcut below is added whatever the
        // rights.
        boolean bulletins = estAutorise(PermissionService.Ecran.BULLETINS);
        boolean recus = estAutorise(PermissionService.Ecran.RECUS_PAIEMENT);

        if (bulletins) {
            menu.add(creerMenuItem(Messages.texte("fenetre.menu.genererBulletin"), "file-text", e -> {
                getGenererBulletinPane().rafraichir();
                afficherPanel(getGenererBulletinPane());
            }));
        }
        if (recus) {
            menu.add(creerMenuItem(Messages.texte("fenetre.menu.genererRecuPaiement"), "receipt", e -> {
                getGenererRecuPaiementPane().rafraichir();
                afficherPanel(getGenererRecuPaiementPane());
            }));
        }
        // Raccourci permanent vers le dossier où sont enregistrés les documents générés.
        menu.addSeparator();
        menu.add(creerMenuItem(Messages.texte("fenetre.menu.ouvrirDossierDocuments"), "file-text",
                e -> ouvrirDossierDesDocuments()));
        return menu;
    }

    /**
     * Ouvre le dossier où atterrissent les documents générés — créé juste avant si besoin, pour
     * que l'ouvrir le tout premier jour ne se solde pas par une erreur.
     */
    private void ouvrirDossierDesDocuments() {
        Path dossier = CheminDocumentsProfil.getDossierDocumentsGeneres();
        try {
            Files.createDirectories(dossier);
            Desktop.getDesktop().open(dossier.toFile());
        } catch (Exception ex) { // IOException + UnsupportedOperationException, Desktop absent
            JOptionPane.showMessageDialog(this,
                    Messages.texte("fenetre.dossierDocuments.impossible", dossier.toString()),
                    Messages.texte("fenetre.menu.ouvrirDossierDocuments"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private JMenu construireMenuAide() {
        JMenu menu = new JMenu(Messages.texte("fenetre.menu.aide"));
        menu.setMnemonic(KeyEvent.VK_I);
        // The About text joins the version label and the base summary with its support detail,
        // separated by a blank line.
        menu.add(creerMenuItem(Messages.texte("fenetre.menu.aPropos"), e ->
                JOptionPane.showMessageDialog(
                        this,
                        Messages.texte("fenetre.apropos.corps", version()) + "\n\n" + texteBaseConnectee(true),
                        Messages.texte("fenetre.menu.aPropos"),
                        JOptionPane.INFORMATION_MESSAGE
                )));
        menu.add(creerMenuItem(Messages.texte("fenetre.menu.decouvrirModules"), e -> DecouvrirModulesDialog.afficher(this)));
        menu.add(creerMenuItem(Messages.texte("fenetre.menu.licence"), e -> ouvrirLicence()));
        // Triggers the search object created in the constructor, which has this frame as its
        // parent.
        menu.add(creerMenuItem(Messages.texte("fenetre.menu.rechercherMisesAJour"), e -> rechercheMiseAJour.chercher()));
        menu.add(creerMenuItem(Messages.texte("fenetre.menu.donnerAvis"), e -> DonnerSonAvisDialog.afficher(this)));
        return menu;
    }

    /**
     * Ouvre la boîte d'activation pour renouveler la licence, puis applique la nouvelle licence
     * à la session en cours.
     */
    private void ouvrirLicence() {
        Licence nouvelle = ActivationDialog.afficherPourRenouvellement(this);
        if (nouvelle == null) {
            return;
        }
        ContexteLicence.definir(nouvelle);
        setTitle(Messages.texte("fenetre.titre.principal", nouvelle.titulaire()));

        // Réévalue l'échéance de la nouvelle licence à la date du jour.
        try {
            // The new state is set only if evaluation succeeds. On a RuntimeException the previous
            // state stays, the error is logged, and the confirmation below is still shown because
            // the licence itself is already stored.
            ContexteLicence.definirEtat(EtatLicence.evaluer(nouvelle, new HorlogeApplicative().dateDuJour()));
        } catch (RuntimeException e) {
            logger.error("Échéance non réévaluable après rechargement de licence.", e);
        }

        JOptionPane.showMessageDialog(this,
                Messages.texte("fenetre.licence.enregistree", nouvelle.titulaire()),
                Messages.texte("fenetre.licence.titreMiseAJour"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    private JMenuItem creerMenuItem(String texte, ActionListener action) {
        return creerMenuItem(texte, null, action);
    }

    /** Entrée de menu avec icône facultative. */
    private JMenuItem creerMenuItem(String texte, String nomIcone, ActionListener action) {
        JMenuItem item = new JMenuItem(texte);
        if (nomIcone != null) {
            item.setIcon(IconeFactory.get(nomIcone, 16));
        }
        item.addActionListener(action);
        return item;
    }

    /**
     *  DISPOSITION PRINCIPALE DU CONTENU (ROOT + PANEL CONTENT)
     */
    private void setPanels() {
        rootPanel.setLayout(new BorderLayout());
        rootPanel.setBackground(AppTheme.BACKGROUND);
        rootPanel.setPreferredSize(new Dimension(1024, 768));

        sidePanel.setPreferredSize(new Dimension(220, 768));
        sidePanel.setBorder(BorderFactory.createEmptyBorder());
        sidePanel.setBackground(AppTheme.PANEL);
        sidePanel.setLayout(new BorderLayout());

        // Built before the content area is styled. It also fills entreeSidebarParEcran, which
        // afficherPanel needs.
        setSideBar();

        contentPanel.setBackground(AppTheme.BACKGROUND);
        contentPanel.setBorder(BorderFactory.createEmptyBorder());
        contentPanel.setLayout(new BorderLayout());
    }

    /**
     * Barre de navigation latérale, colorée selon le thème ; le contenu défile, l'en-tête et le
     * pied restent fixes, et chaque entrée reçoit une icône.
     */
    public void setSideBar() {
        // En-tête fixe : logo + nom de l'établissement
        sideHeadPane = construireEnTeteSidebar();

        // Contenu défilant : les entrées groupées par catégories
        sideContentPane = new JPanel();
        sideContentPane.setBackground(AppTheme.PANEL);
        sideContentPane.setLayout(new BoxLayout(sideContentPane, BoxLayout.Y_AXIS));

        sideContentPane.add(creerEnTeteCategorie(Messages.texte("fenetre.categorie.tableauDeBord")));
        // The home entry has no permission check, so every role has at least this entry and the
        // dashboard.
        JLabel entreeAccueil = creerEntreeSidebar(Messages.texte("fenetre.nav.accueil"), "dashboard", DashBoardPanel.class, e -> {
            dashBoardPanel.refreshData();
            afficherPanel(dashBoardPanel);
        });
        sideContentPane.add(entreeAccueil);

        // These nine rights match the entries under the Scolarité header. School life has no
        // sidebar entry and is not part of this test.
        if (estAutorise(PermissionService.Ecran.INSCRIPTION_ELEVE)
                || estAutorise(PermissionService.Ecran.RECHERCHER_ELEVE)
                || estAutorise(PermissionService.Ecran.CLASSES)
                || estAutorise(PermissionService.Ecran.MATIERES)
                || estAutorise(PermissionService.Ecran.SALLES)
                || estAutorise(PermissionService.Ecran.SEMESTRES)
                || estAutorise(PermissionService.Ecran.ENSEIGNEMENTS)
                || estAutorise(PermissionService.Ecran.EMPLOI_DU_TEMPS)
                || estAutorise(PermissionService.Ecran.BULLETINS)) {
            sideContentPane.add(creerEnTeteCategorie(Messages.texte("fenetre.categorie.scolarite")));
        }
        if (estAutorise(PermissionService.Ecran.INSCRIPTION_ELEVE)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.inscriptionEleve"), "user-plus", InscriptionPane.class, e -> {
                getInscriptionPane().rafraichir();
                afficherPanel(getInscriptionPane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.RECHERCHER_ELEVE)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.rechercherEleve"), "search", ElevePane.class, e -> {
                getElevePane().rafraichir();
                afficherPanel(getElevePane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.CLASSES)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.classes"), "school", ClasseScolairePane.class, e -> {
                getClasseScolairePane().rafraichir();
                afficherPanel(getClasseScolairePane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.MATIERES)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.matieres"), "book", MatierePane.class, e -> {
                getMatierePane().rafraichir();
                afficherPanel(getMatierePane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.SALLES)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.salles"), "school", SallePane.class, e -> {
                getSallePane().rafraichir();
                afficherPanel(getSallePane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.SEMESTRES)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.semestres"), "calendar", SemestrePane.class, e -> {
                getSemestrePane().rafraichir();
                afficherPanel(getSemestrePane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.ENSEIGNEMENTS)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.enseignements"), "link", EnseignementPane.class, e -> {
                getEnseignementPane().rafraichir();
                afficherPanel(getEnseignementPane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.EMPLOI_DU_TEMPS)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.emploiDuTemps"), "calendar", EmploiDuTempsPane.class, e -> {
                getEmploiDuTempsPane().rafraichir();
                afficherPanel(getEmploiDuTempsPane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.BULLETINS)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.notes"), "book", NotePane.class, e -> {
                getNotePane().rafraichir();
                afficherPanel(getNotePane());
            }));
            // Like the menu, both grade entries depend on the bulletins right.
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.saisieNotesClasse"), "pencil", SaisieNotesClassePane.class, e -> {
                getSaisieNotesClassePane().rafraichir();
                afficherPanel(getSaisieNotesClassePane());
            }));
        }

        // The header appears if any of the four finance rights is held, matching the five entries
        // below.
        if (estAutorise(PermissionService.Ecran.PAIEMENTS) || estAutorise(PermissionService.Ecran.IMPAYES)
                || estAutorise(PermissionService.Ecran.DEPENSES) || estAutorise(PermissionService.Ecran.CATEGORIES_DEPENSE)) {
            sideContentPane.add(creerEnTeteCategorie(Messages.texte("fenetre.categorie.finance")));
        }
        if (estAutorise(PermissionService.Ecran.PAIEMENTS)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.paiements"), "credit-card", PaiementPane.class, e -> {
                getPaiementPane().rafraichir();
                afficherPanel(getPaiementPane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.IMPAYES)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.impayes"), "alert-triangle", SituationPaiementPane.class, e -> {
                getSituationPaiementPane().rafraichir();
                afficherPanel(getSituationPaiementPane());
            }));
        }
        // Same right as the previous entry: the unpaid right brings both the unpaid situation and
        // the year's dues.
        if (estAutorise(PermissionService.Ecran.IMPAYES)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.redevancesAnnee"), "receipt", DetteAnnuellePane.class, e -> {
                getDetteAnnuellePane().rafraichir();
                afficherPanel(getDetteAnnuellePane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.DEPENSES)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.depenses"), "wallet", DepensePane.class, e -> {
                getDepensePane().rafraichir();
                afficherPanel(getDepensePane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.CATEGORIES_DEPENSE)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.categoriesDepense"), "tag", CategorieDepensePane.class, e -> {
                getCategorieDepensePane().rafraichir();
                afficherPanel(getCategorieDepensePane());
            }));
        }

        // These seven rights match the administration entries below; adding a workstation has no
        // sidebar entry and is not part of this test.
        if (estAutorise(PermissionService.Ecran.PROFESSEURS) || estAutorise(PermissionService.Ecran.REMUNERATION_PROFESSEURS)
                || estAutorise(PermissionService.Ecran.ANNEE_SCOLAIRE) || estAutorise(PermissionService.Ecran.UTILISATEURS)
                || estAutorise(PermissionService.Ecran.SAUVEGARDE) || estAutorise(PermissionService.Ecran.ETABLISSEMENT)
                || estAutorise(PermissionService.Ecran.JOURNAL_AUDIT)) {
            sideContentPane.add(creerEnTeteCategorie(Messages.texte("fenetre.categorie.administration")));
        }
        if (estAutorise(PermissionService.Ecran.PROFESSEURS)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.professeurs"), "graduation-cap", ProfesseurPane.class, e -> {
                getProfesseurPane().actualiserTable();
                afficherPanel(getProfesseurPane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.REMUNERATION_PROFESSEURS)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.remunerationProfesseurs"), "credit-card", RemunerationProfesseurPane.class, e -> {
                getRemunerationProfesseurPane().rafraichir();
                afficherPanel(getRemunerationProfesseurPane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.ANNEE_SCOLAIRE)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.anneeScolaire"), "calendar", AnneeScolairePane.class, e -> {
                getAnneeScolairePane().rafraichir();
                afficherPanel(getAnneeScolairePane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.UTILISATEURS)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.utilisateurs"), "users", UtilisateurPane.class, e -> {
                getUtilisateurPane().actualiserTable();
                afficherPanel(getUtilisateurPane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.SAUVEGARDE)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.sauvegarde"), "save", SauvegardePane.class, e -> {
                getSauvegardePane().rafraichir();
                afficherPanel(getSauvegardePane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.ETABLISSEMENT)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.etablissement"), "school", EtablissementPane.class, e -> {
                getEtablissementPane().rafraichir();
                afficherPanel(getEtablissementPane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.JOURNAL_AUDIT)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.journalAudit"), "file-text", JournalAuditPane.class, e -> {
                getJournalAuditPane().rafraichir();
                afficherPanel(getJournalAuditPane());
            }));
        }

        // The bulletins right shows both the grade entries above and the bulletin entry here.
        if (estAutorise(PermissionService.Ecran.BULLETINS) || estAutorise(PermissionService.Ecran.RECUS_PAIEMENT)) {
            sideContentPane.add(creerEnTeteCategorie(Messages.texte("fenetre.categorie.documents")));
        }
        if (estAutorise(PermissionService.Ecran.BULLETINS)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.bulletins"), "file-text", GenererBulletinPane.class, e -> {
                getGenererBulletinPane().rafraichir();
                afficherPanel(getGenererBulletinPane());
            }));
        }
        if (estAutorise(PermissionService.Ecran.RECUS_PAIEMENT)) {
            sideContentPane.add(creerEntreeSidebar(Messages.texte("fenetre.nav.recusPaiement"), "receipt", GenererRecuPaiementPane.class, e -> {
                getGenererRecuPaiementPane().rafraichir();
                afficherPanel(getGenererRecuPaiementPane());
            }));
        }

        // Pousse les entrées vers le haut et absorbe l'espace restant
        sideContentPane.add(Box.createVerticalGlue());

        // Vertical scrolling appears only when needed; horizontal scrolling is never used, so long
        // labels are cut off instead of widening the sidebar.
        JScrollPane scrollPane = new JScrollPane(
                sideContentPane,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        );
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getViewport().setBackground(AppTheme.PANEL);

        // Pied fixe : état de connexion + version + base + thème
        sideFooterPane = construirePiedSidebar();

        sidePanel.add(sideHeadPane, BorderLayout.NORTH);
        sidePanel.add(scrollPane, BorderLayout.CENTER);
        sidePanel.add(sideFooterPane, BorderLayout.SOUTH);

        // The reset stops activerEntreeSidebar from restyling a label from an earlier build. At
        // construction ecranAffiche is still null, HashMap.get(null) returns null, and nothing is
        // highlighted until afficherPanel runs.
        entreeSidebarActive = null;
        activerEntreeSidebar(entreeSidebarParEcran.get(ecranAffiche));
    }

    /** Logo + nom de l'établissement : identité visuelle fixe en haut du panneau. */
    private JPanel construireEnTeteSidebar() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setPreferredSize(new Dimension(220, 150));
        panel.setBackground(AppTheme.PANEL);
        panel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, AppTheme.BORDER));

        // Le logo configuré dans « Établissement » remplace l'image livrée avec le logiciel.
        JLabel labelLogo = new JLabel(chargerLogoRedimensionne(110, 105), SwingConstants.CENTER);
        labelLogo.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(labelLogo, BorderLayout.CENTER);

        // Nom de l'établissement affiché dans « Établissement » : celui de la licence (seule source du nom).
        String nomEcole = ContexteLicence.titulaire();
        if (nomEcole != null && !nomEcole.isBlank()) {
            // The name is escaped because the label renders HTML; this lets a name containing &, <
            // or > display as typed.
            JLabel labelNom = new JLabel("<html><center>" + echapperHtml(nomEcole) + "</center></html>", SwingConstants.CENTER);
            labelNom.setFont(fontEntree);
            labelNom.setForeground(AppTheme.TEXT);
            labelNom.setBorder(BorderFactory.createEmptyBorder(0, 8, 10, 8));
            panel.add(labelNom, BorderLayout.SOUTH);
        }
        return panel;
    }

    /**
     * Reconstruit l'en-tête de la barre latérale après l'enregistrement dans « Établissement »,
     * en relisant les paramètres.
     */
    private void rafraichirIdentiteEtablissement() {
        parametresEtablissement = null;
        JPanel ancienEnTete = sideHeadPane;
        sideHeadPane = construireEnTeteSidebar();
        if (ancienEnTete != null) {
            sidePanel.remove(ancienEnTete);
        }
        sidePanel.add(sideHeadPane, BorderLayout.NORTH);
        sidePanel.revalidate();
        sidePanel.repaint();
    }

    /**
     * Loads the settings once per frame. If loading throws a RuntimeException, an empty settings
     * object is cached instead, and it is not retried until rafraichirIdentiteEtablissement clears
     * the cache.
     */
    private ParametresEtablissement parametresEtablissement() {
        if (parametresEtablissement == null) {
            try {
                parametresEtablissement = new ParametresEtablissementController().charger();
            } catch (RuntimeException e) {
                parametresEtablissement = new ParametresEtablissement();
            }
        }
        return parametresEtablissement;
    }

    /**
     * & is replaced first so the entities added for < and > are not escaped again. Example: "A<B &
     * C" becomes "A<B &amp; C", then "A&lt;B &amp; C".
     */
    private static String echapperHtml(String texte) {
        return texte.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Icônes de la fenêtre (barre des tâches, Alt+Tab) : chaque taille est redimensionnée depuis
     * l'image d'origine.
     */
    private List<Image> construireIconesFenetre() {
        List<Image> icones = new ArrayList<>();
        for (int taille : new int[]{16, 32, 48, 64}) {
            ImageIcon icone = chargerLogoLogiciel(taille, taille);
            Image image = icone.getImage();
            // An empty ImageIcon has a null image or a width that is not positive; both checks
            // keep such placeholders out of the list.
            if (image != null && icone.getIconWidth() > 0) {
                icones.add(image);
            }
        }
        return icones;
    }

    /** Chemin du logo livré avec le logiciel, utilisé en secours si l'établissement n'en a pas défini. */
    static final String LOGO_LOGICIEL_CLASSPATH = "/images/logo-gestionecole.png";

    /**
     * Logo du logiciel redimensionné au vol, ou icône vide si l'asset est
     * absent — l'UI n'affiche pas de {@code (!)} en cas d'erreur de
     * chargement.
     */
    private ImageIcon chargerLogoLogiciel(int largeur, int hauteur) {
        // try-with-resources closes the stream; a null stream means the resource is missing from
        // the classpath.
        try (InputStream flux = getClass().getResourceAsStream(LOGO_LOGICIEL_CLASSPATH)) {
            if (flux == null) {
                return new ImageIcon();
            }
            // The whole resource is read into memory and decoded by redimensionner; an undecodable
            // file gives null, which becomes an empty icon.
            ImageIcon icone = redimensionner(flux.readAllBytes(), largeur, hauteur);
            return icone != null ? icone : new ImageIcon();
        } catch (Exception e) {
            return new ImageIcon();
        }
    }

    /**
     * Le logo configuré dans l'onglet « Établissement » quand il y en a un, sinon celui livré avec
     * le logiciel — une icône vide si rien ne peut être chargé, jamais le {@code (!)} par défaut.
     */
    private ImageIcon chargerLogoRedimensionne(int largeur, int hauteur) {
        // A configured logo is used only if it is non-empty and decodes; otherwise the shipped
        // logo is loaded at the same size.
        byte[] logoConfigure = parametresEtablissement().getLogo();
        if (logoConfigure != null && logoConfigure.length > 0) {
            ImageIcon icone = redimensionner(logoConfigure, largeur, hauteur);
            if (icone != null) {
                return icone;
            }
        }
        return chargerLogoLogiciel(largeur, hauteur);
    }

    /** Redimensionne une image brute, ou null si elle est illisible. */
    private ImageIcon redimensionner(byte[] donnees, int largeur, int hauteur) {
        try {
            // Decoding from bytes gives a width of zero or less when the data is not a readable
            // image; that case returns null so callers can fall back.
            ImageIcon original = new ImageIcon(donnees);
            if (original.getIconWidth() <= 0) {
                return null;
            }
            // getScaledInstance stretches to exactly the requested size without keeping
            // proportions. For example, a 400×200 logo drawn at 110×105 has its height squeezed
            // less than its width.
            return new ImageIcon(original.getImage().getScaledInstance(largeur, hauteur, Image.SCALE_SMOOTH));
        } catch (Exception e) {
            return null;
        }
    }

    /** En-tête de groupe, rendu selon le thème. */
    private JLabel creerEnTeteCategorie(String texte) {
        // Upper-cased with the active language's locale; the two leading spaces indent the header
        // text.
        JLabel label = new JLabel("  " + texte.toUpperCase(Messages.locale()));
        label.setForeground(AppTheme.TEXT_FAINT);
        label.setFont(fontCategorie);
        label.setBorder(BorderFactory.createEmptyBorder(14, 4, 6, 4));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Unlimited width but a fixed height, so the vertical BoxLayout stretches the header
        // across the sidebar without making it taller.
        label.setMaximumSize(new Dimension(Integer.MAX_VALUE, label.getPreferredSize().height));
        return label;
    }

    /** Entrée de navigation du panneau gauche, rendue selon le thème, avec icône incrustée. */
    private JLabel creerEntreeSidebar(String texte, String nomIcone, Class<?> ecran, ActionListener action) {
        JLabel item = new JLabel(texte);
        // L'icône n'est pas posée ici mais à chaque changement d'état : sa couleur dépend de
        // l'entrée active.
        item.putClientProperty("nomIcone", nomIcone);
        item.setIconTextGap(10);
        item.setOpaque(true);
        item.setFont(fontEntree);
        item.setForeground(AppTheme.TEXT);
        item.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The height is capped at 34 pixels so that BoxLayout does not stretch the entries when
        // the sidebar has spare height; the vertical glue takes that space instead.
        item.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        item.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        appliquerEtatSidebar(item, false);
        item.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // mouseClicked fires on a press and release without movement, so a drag that
                // starts on an entry does not open its screen.
                action.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, texte));
            }
        });
        entreesSidebar.add(item);
        if (ecran != null) {
            entreeSidebarParEcran.put(ecran, item);
        }
        return item;
    }

    /** Souligne l'entrée de l'écran affiché, et lui seule : on sait toujours où l'on est. */
    private void activerEntreeSidebar(JLabel item) {
        if (entreeSidebarActive != null) {
            appliquerEtatSidebar(entreeSidebarActive, false);
        }
        if (item != null) {
            appliquerEtatSidebar(item, true);
        }
        entreeSidebarActive = item;
        if (sideContentPane != null) {
            sideContentPane.revalidate();
            sideContentPane.repaint();
        }
    }

    /**
     * Peint l'état courant d'une entrée (fond + liseré + couleur d'icône), l'icône étant
     * retrouvée par son nom mémorisé sur le composant.
     */
    private void appliquerEtatSidebar(JLabel item, boolean actif) {
        // The inactive border keeps the 2-pixel left line in a fully transparent colour, so text
        // and icon stay in the same place when an entry becomes active.
        item.setBackground(actif ? AppTheme.ACCENT_HOVER : AppTheme.PANEL);
        item.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 2, 0, 0, actif ? AppTheme.ACCENT : new Color(0, 0, 0, 0)),
                BorderFactory.createEmptyBorder(8, 14, 8, 16)
        ));
        Object nomIcone = item.getClientProperty("nomIcone");
        if (nomIcone instanceof String nom) {
            // Active entries get an accent-coloured 18-pixel icon, inactive ones a muted one;
            // labels without a stored name keep no icon update.
            item.setIcon(IconeFactory.get(nom, 18, actif ? AppTheme.ACCENT : AppTheme.TEXT_MUTED));
        }
        item.revalidate();
        item.repaint();
    }

    /** Pied compact : état de connexion + version + base reliée + bascule de thème. */
    private JPanel construirePiedSidebar() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(AppTheme.PANEL);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, AppTheme.BORDER),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)
        ));

        // État de la connexion au serveur de base de données (vert / rouge) — ConnexionMonitor
        labelEtatConnexion = new JLabel(Messages.texte("fenetre.statut.connecte"),
                IconeFactory.get("wifi", 14, AppTheme.SUCCESS_FG), SwingConstants.LEADING);
        labelEtatConnexion.setIconTextGap(6);
        labelEtatConnexion.setFont(fontPied);
        labelEtatConnexion.setForeground(AppTheme.SUCCESS_FG);
        labelEtatConnexion.setAlignmentX(Component.LEFT_ALIGNMENT);


        String detail = version();

        JLabel labelVersion = new JLabel(detail);
        labelVersion.setFont(fontPied);
        labelVersion.setForeground(Color.GRAY);
        labelVersion.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Cette ligne dit, d'un coup d'œil, à quelle base l'instance est reliée.
        JLabel labelBase = new JLabel(texteBaseConnectee(false));
        labelBase.setFont(fontPied);
        labelBase.setForeground(Color.GRAY);
        labelBase.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton boutonTheme = new JButton(libelleBoutonTheme());
        boutonTheme.setIcon(IconeFactory.get(nomIconeTheme(), 14));
        boutonTheme.setFont(fontPied);
        boutonTheme.setFocusable(false);
        boutonTheme.setAlignmentX(Component.LEFT_ALIGNMENT);
        boutonTheme.setMargin(new Insets(2, 0, 2, 0));
        // Same action as the Display menu toggle, which rebuilds the frame in the other theme.
        boutonTheme.addActionListener(e -> basculerTheme());

        panel.add(labelEtatConnexion);
        panel.add(Box.createVerticalStrut(4));
        panel.add(labelVersion);
        panel.add(Box.createVerticalStrut(2));
        panel.add(labelBase);
        panel.add(Box.createVerticalStrut(8));
        panel.add(boutonTheme);
        return panel;
    }

    /**
     * How long, in milliseconds, the green reconnection banner stays visible: 12 000 ms, that is
     * 12 s.
     */
    private static final int DELAI_INVITATION_RAFRAICHIR_MS = 12_000;

    /**
     * The label names the target theme: when the dark theme is active, the button offers the light
     * one, and the reverse.
     */
    private String libelleBoutonTheme() {
        return Messages.texte(AppTheme.getThemeActuel() == AppTheme.Theme.SOMBRE
                ? "fenetre.action.themeClair" : "fenetre.action.themeSombre");
    }

    /** Icône de l'action de bascule : le soleil appelle à passer en clair, la lune en sombre. */
    private String nomIconeTheme() {
        return AppTheme.getThemeActuel() == AppTheme.Theme.SOMBRE ? "sun" : "moon";
    }

    /**
     * Switches between the two themes: dark becomes light and anything else becomes dark, then the
     * frame is rebuilt.
     */
    private void basculerTheme() {
        AppTheme.Theme nouveauTheme = AppTheme.getThemeActuel() == AppTheme.Theme.SOMBRE
                ? AppTheme.Theme.CLAIR
                : AppTheme.Theme.SOMBRE;
        AppTheme.changerTheme(nouveauTheme);
        // Reconstruit la fenêtre pour appliquer le nouveau thème partout.
        relancerFenetre();
    }

    /**
     * Mémorise la langue choisie sur le compte de l'utilisateur connecté, l'applique à la
     * session et recharge l'interface.
     */
    private void changerLangue(Langue nouvelleLangue) {
        Utilisateur utilisateur = AuthService.getInstance().getUtilisateurConnecte();
        new UtilisateurService().changerLangue(utilisateur.getId(), nouvelleLangue);
        utilisateur.setLangue(nouvelleLangue.code());
        Messages.appliquerSansEnregistrer(nouvelleLangue);
        relancerFenetre();
    }

    /**
     * Ferme cette fenêtre et en ouvre une neuve qui relit thème, libellés et sens de lecture à
     * sa construction.
     */
    private void relancerFenetre() {
        MyFrame nouvelleFenetre = new MyFrame();
        nouvelleFenetre.setVisible(true);
        dispose();
    }

    /** Nom + rôle affichés sur le bouton de profil de la barre d'outils. */
    private String libelleUtilisateurConnecte() {
        if (!AuthService.getInstance().estConnecte()) {
            return Messages.texte("fenetre.utilisateur.nonConnecte");
        }
        Utilisateur utilisateur = AuthService.getInstance().getUtilisateurConnecte();
        return Messages.texte("fenetre.utilisateur.identite", utilisateur.getNomComplet(), utilisateur.getRolesLibelle());
    }

    /**
     * Remplace le libellé du bouton de profil de la barre d'outils par le nom donné.
     */
    public void afficherUtilisateurConnecte(String nomAffiche) {
        if (boutonProfilToolbar != null) {
            boutonProfilToolbar.setText(nomAffiche);
        }
    }

}
