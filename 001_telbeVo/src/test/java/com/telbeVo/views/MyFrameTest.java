/*
 * Opens the main window MyFrame on the event thread against a database freshly prepared with an
 * administrator, and exercises it through its menus: entries allowed by role and licence, logout
 * then login, theme and language switches, and the help menu. Menu entries are found by walking
 * the whole menu bar and comparing their text with Messages.texte of a key, so the checks follow
 * the current language. After each test every window is disposed and the licence state cleared, so
 * no frame or licence state carries over to the next test.
 */
package com.telbeVo.views;

import com.telbeVo.BaseDeTest;
import com.telbeVo.controllers.UtilisateurController;
import com.telbeVo.langues.Langue;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Licence;
import com.telbeVo.models.ModuleFonctionnel;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.services.AuthService;
import com.telbeVo.services.licence.ContexteLicence;
import com.telbeVo.services.licence.EtatLicence;
import com.telbeVo.utils.BaseConnectee;
import com.telbeVo.utils.CheminDocumentsProfil;
import com.telbeVo.views.auth.LoginDialog;
import com.telbeVo.views.licence.ActivationDialog;
import com.telbeVo.views.licence.DecouvrirModulesDialog;
import com.telbeVo.views.reusables.AppTheme;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import static com.telbeVo.views.PiloteEcran.attendre;
import static com.telbeVo.views.PiloteEcran.bouton;
import static com.telbeVo.views.PiloteEcran.cliquer;
import static com.telbeVo.views.PiloteEcran.composants;
import static com.telbeVo.views.PiloteEcran.repondre;
import static com.telbeVo.views.PiloteEcran.surEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Fenêtre principale à l'écran : menus selon rôle et licence, bandeau, compte, affichage, aide. */
class MyFrameTest {

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
    }

    @AfterEach
    void fermerLesFenetres() throws Exception {
        // All windows, including leftover dialogs and a relaunched frame, not only the frame the
        // test opened.
        surEdt(() -> {
            for (Window fenetre : Window.getWindows()) {
                fenetre.dispose();
            }
            return null;
        });
        // Clears the licence state that a test may have set.
        ContexteLicence.definirEtat(null);
    }

    private static MyFrame ouvrir() throws Exception {
        return surEdt(() -> {
            MyFrame fenetre = new MyFrame();
            fenetre.setVisible(true);
            return fenetre;
        });
    }

    /** Toutes les entrées de la barre de menus, sous-menus compris. */
    private static List<JMenuItem> entrees(MyFrame fenetre) throws Exception {
        // Breadth-first walk: the top-level menus are queued and each submenu met is queued in
        // turn; a JMenu is also a JMenuItem, so submenus appear in the result with their own text.
        return surEdt(() -> {
            List<JMenuItem> items = new ArrayList<>();
            List<JMenu> aParcourir = new ArrayList<>();
            for (int i = 0; i < fenetre.getJMenuBar().getMenuCount(); i++) {
                aParcourir.add(fenetre.getJMenuBar().getMenu(i));
            }
            while (!aParcourir.isEmpty()) {
                for (Component composant : aParcourir.remove(0).getMenuComponents()) {
                    if (composant instanceof JMenu sousMenu) {
                        aParcourir.add(sousMenu);
                    }
                    if (composant instanceof JMenuItem item) {
                        items.add(item);
                    }
                }
            }
            return items;
        });
    }

    private static JMenuItem entree(MyFrame fenetre, String cle) throws Exception {
        // The first entry whose text equals the translated key; an AssertionError names the text
        // when none matches.
        String texte = Messages.texte(cle);
        return entrees(fenetre).stream().filter(i -> texte.equals(i.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("Entrée absente : " + texte));
    }

    private static List<String> textes(MyFrame fenetre) throws Exception {
        List<String> textes = new ArrayList<>(entrees(fenetre).stream().map(JMenuItem::getText).toList());
        // Visible labels of the content pane are added so that sidebar entries and the licence
        // banner count as shown; labels that are not showing are left out.
        textes.addAll(surEdt(() -> composants(fenetre.getContentPane(), JLabel.class).stream()
                .filter(Component::isShowing).map(JLabel::getText).toList()));
        return textes;
    }

    @Test
    void menusEtBarreLaterale_selonRoleEtModules_bandeauDeLicence() throws Exception {
        Utilisateur secretaire = new Utilisateur();
        secretaire.setUsername("msow");
        secretaire.setNomComplet("Mariama Sow");
        secretaire.setRoles(Set.of("SECRETAIRE"));
        new UtilisateurController().creerUtilisateur(secretaire, "Secret2026");
        // A licence granting only the PEDAGOGIE module and ending in 20 days; its state is
        // evaluated for today so that the banner message is known.
        Licence pedagogieSeule = new Licence(3, "TEST", "École test", "2025-01-01", 99, "PRO",
                Set.of(ModuleFonctionnel.PEDAGOGIE), LocalDate.now().plusDays(20), null);
        ContexteLicence.definir(pedagogieSeule);
        ContexteLicence.definirEtat(EtatLicence.evaluer(pedagogieSeule, LocalDate.now()));
        // Logging out and back in as the secretary means the frame below is built for that user's
        // roles.
        AuthService.getInstance().logout();
        assertTrue(AuthService.getInstance().login("msow", "Secret2026").reussie());

        List<String> textes = textes(ouvrir());
        for (String ouvert : List.of("fenetre.nav.paiements", "fenetre.nav.matieres", "fenetre.nav.classes")) {
            assertTrue(textes.contains(Messages.texte(ouvert)), ouvert);
        }
        // Fermés par le rôle (utilisateurs, dépenses) ou par la licence (emploi du temps, salles, vie scolaire).
        for (String ferme : List.of("fenetre.nav.utilisateurs", "fenetre.nav.depenses", "fenetre.nav.emploiDuTemps",
                "fenetre.nav.salles", "fenetre.nav.vieScolaire", "fenetre.menu.sauvegardeRestauration")) {
            assertFalse(textes.contains(Messages.texte(ferme)), ferme);
        }
        // The licence banner message must be among the visible texts.
        assertTrue(textes.contains(ContexteLicence.etat().message()));
    }

    @Test
    void deconnexionPuisReconnexion_ouvreUneNouvelleFenetre() throws Exception {
        MyFrame premiere = ouvrir();
        cliquer(entree(premiere, "fenetre.menu.seDeconnecter"));
        // The open message box is answered with YES, and the value compared is the text of the
        // question it showed.
        assertEquals(Messages.texte("fenetre.question.deconnexion"), repondre(JOptionPane.YES_OPTION));

        LoginDialog connexion = attendre(LoginDialog.class);
        assertFalse(AuthService.getInstance().estConnecte());
        // The first frame must be disposed, not merely hidden.
        assertFalse(surEdt(premiere::isDisplayable));
        surEdt(() -> {
            List<JTextField> champs = composants(connexion, JTextField.class);
            champs.get(0).setText(BaseDeTest.ADMIN);
            champs.get(1).setText(BaseDeTest.MOT_DE_PASSE);
            return null;
        });
        cliquer(bouton(connexion, Messages.texte("connexion.action.seConnecter")));
        // Waits for a MyFrame other than the first one, i.e. a new window opened by the login.
        attendre(MyFrame.class, fenetre -> fenetre != premiere);
        assertEquals(BaseDeTest.ADMIN, AuthService.getInstance().getUtilisateurConnecte().getUsername());
    }

    @Test
    void bascules_themeGardeEnPreference() throws Exception {
        AppTheme.Theme depart = AppTheme.getThemeActuel();
        // Switches to the opposite of whatever theme is current, so the test holds whichever
        // preference it starts with.
        AppTheme.Theme autre = depart == AppTheme.Theme.SOMBRE ? AppTheme.Theme.CLAIR : AppTheme.Theme.SOMBRE;
        MyFrame fenetre = ouvrir();
        try {
            JMenuItem theme = entree(fenetre, depart == AppTheme.Theme.SOMBRE ? "fenetre.action.themeClair" : "fenetre.action.themeSombre");
            surEdt(() -> {
                theme.doClick();
                return null;
            });
            assertEquals(autre, AppTheme.getThemeActuel());
            // The choice is stored in the user Preferences node of the AppTheme package, under the
            // key "theme", as the enum constant name.
            assertEquals(autre.name(), Preferences.userNodeForPackage(AppTheme.class).get("theme", null));
            // Le bandeau de licence écrit ACCENT_800 sur ACCENT_100 : lisible dans les deux thèmes.
            assertTrue(contraste(AppTheme.ACCENT_800, AppTheme.ACCENT_100) >= 4.5);
            // The switch relaunches the main window: a new MyFrame appears and the old one must no
            // longer be displayable.
            MyFrame relancee = attendre(MyFrame.class, f -> f != fenetre);
            assertFalse(surEdt(fenetre::isDisplayable));
            // In the new frame the offered entry leads back to the starting theme; entree throws
            // if it is missing.
            entree(relancee, depart == AppTheme.Theme.SOMBRE ? "fenetre.action.themeSombre" : "fenetre.action.themeClair");
        } finally {
            // Puts the starting theme back so the saved preference does not leak into later runs.
            AppTheme.changerTheme(depart);
        }
    }

    @Test
    void bascules_langueGardeeSurLeCompte() throws Exception {
        // Skipped rather than failed when no English message table is packaged.
        assumeTrue(Messages.class.getResource("/langues/messages_en.properties") != null, "table anglaise absente");
        MyFrame fenetre = ouvrir();
        JMenuItem anglais = entrees(fenetre).stream().filter(i -> "English".equals(i.getText())).findFirst().orElseThrow();
        try {
            surEdt(() -> {
                anglais.doClick();
                return null;
            });
            assertEquals(Langue.ANGLAIS, Messages.langueActuelle());
            // The chosen language is also stored on the account as "en".
            assertEquals("en", new UtilisateurController().getUtilisateurByUsername(BaseDeTest.ADMIN).getLangue());
            AuthService.getInstance().logout();
            // French is forced without recording it, then a new login must bring English back from
            // the account.
            Messages.appliquerSansEnregistrer(Langue.FRANCAIS);
            AuthService.getInstance().login(BaseDeTest.ADMIN, BaseDeTest.MOT_DE_PASSE);
            assertEquals(Langue.ANGLAIS, Messages.langueActuelle());
        } finally {
            // French is restored for the tests that follow.
            Messages.appliquerSansEnregistrer(Langue.FRANCAIS);
        }
    }

    @Test
    void aide_aProposModulesLicence_dossierDesDocuments_quitterAnnule() throws Exception {
        MyFrame fenetre = ouvrir();
        cliquer(entree(fenetre, "fenetre.menu.aPropos"));
        // The about box text must include the summary of the connected database.
        assertTrue(repondre(JOptionPane.OK_OPTION).contains(BaseConnectee.lire().resume()));

        cliquer(entree(fenetre, "fenetre.menu.decouvrirModules"));
        cliquer(bouton(attendre(DecouvrirModulesDialog.class), Messages.texte("commun.action.fermer")));

        cliquer(entree(fenetre, "fenetre.menu.licence"));
        ActivationDialog renouvellement = attendre(ActivationDialog.class);
        assertEquals(Messages.texte("licence.renouvellement.titre"), surEdt(renouvellement::getTitle));
        cliquer(bouton(renouvellement, Messages.texte("commun.action.fermer")));

        Path dossier = CheminDocumentsProfil.getDossierDocumentsGeneres();
        // Contents are deleted deepest first (reverse path order puts children before their
        // parent) so that each directory is empty when its turn comes; the menu entry must then
        // recreate the folder.
        if (Files.exists(dossier)) {
            try (Stream<Path> contenu = Files.walk(dossier)) {
                contenu.sorted(Comparator.reverseOrder()).forEach(chemin -> chemin.toFile().delete());
            }
        }
        JMenuItem documents = entree(fenetre, "fenetre.menu.ouvrirDossierDocuments");
        cliquer(documents);
        // The window predicate ignores its argument: this only polls until the documents folder
        // exists.
        attendre(Window.class, w -> Files.isDirectory(CheminDocumentsProfil.getDossierDocumentsGeneres()));

        cliquer(entree(fenetre, "commun.action.quitter"));
        // Answering NO to the quit question must leave the frame displayable.
        repondreA("fenetre.question.quitter", JOptionPane.NO_OPTION);
        assertTrue(surEdt(fenetre::isDisplayable));
    }

    /** Rapport de contraste WCAG entre deux couleurs. */
    private static double contraste(Color a, Color b) {
        // WCAG ratio between 1 and 21; for white against black, (1 + 0.05) / (0 + 0.05) = 21, and
        // the theme check requires at least 4.5.
        double la = luminance(a);
        double lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    private static double luminance(Color couleur) {
        double[] canaux = new double[3];
        int[] rgb = {couleur.getRed(), couleur.getGreen(), couleur.getBlue()};
        for (int i = 0; i < 3; i++) {
            // sRGB channel made linear: 0 stays 0 and 255 gives 1.0; small values below the
            // threshold are scaled linearly instead of by the power curve.
            double c = rgb[i] / 255.0;
            canaux[i] = c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
        }
        // Weighted sum for relative luminance: green counts most, blue least; white gives 1.0.
        return 0.2126 * canaux[0] + 0.7152 * canaux[1] + 0.0722 * canaux[2];
    }

    /** Ferme les boîtes de message jusqu'à celle attendue, à qui la réponse est donnée. */
    private static void repondreA(String cle, Object reponse) throws Exception {
        String attendu = Messages.texte(cle);
        // Each pass answers one message box with the same response and compares its text; the loop
        // stops once the expected question has been answered.
        while (!attendu.equals(repondre(reponse))) {
            // Message précédent (dossier des documents sans bureau) : déjà fermé.
        }
    }
}
