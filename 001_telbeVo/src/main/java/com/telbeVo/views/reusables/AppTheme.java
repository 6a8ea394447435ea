package com.telbeVo.views.reusables;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.telbeVo.uikit.theme.UiTheme;

import java.awt.Color;
import java.awt.Font;
import java.util.prefs.Preferences;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade of the application's visual design system: the colour palette and
 * the values derived from it.
 * <p>
 * Two modes are supported: {@link Theme#SOMBRE} (the default mode) and
 * {@link Theme#CLAIR}. They share the lavender accent architecture; the clear
 * mode uses a slightly pearly background, white surfaces, delicate separators
 * and tinted statuses.
 * <p>
 * The active mode is <strong>persisted</strong> in the user preferences
 * (key {@code theme} of the {@code Preferences} node associated with this class)
 * and restored on the next launch; the {@code static} bloc then computes the
 * palette fields with the preferred mode.
 * <p>
 * <strong>Important — side effect of the class's {@code static} bloc:</strong>
 * every reference to {@code AppTheme} (even for an access to a simple
 * palette field) triggers the loading of the class and therefore a read
 * of the Java Preferences store.
 * <p>
 * Changing the mode goes through {@link #changerTheme(Theme)}: it
 * reapplies the palette (including on the library {@code UiTheme}),
 * reinstalls the look-and-feel and persists the choice.
 */
public class AppTheme {

    private static final Logger logger = LoggerFactory.getLogger(AppTheme.class);

    /**
     * Mode d'affichage de l'application.
     */
    public enum Theme {
        /** Mode sombre, défini par défaut. */
        SOMBRE,
        /** Mode clair. */
        CLAIR
    }

    /**
     * Must stay declared above themeActuel: static fields initialise in textual order, and
     * chargerThemePrefere reads PREFERENCES. The node is per package, so the key "theme" is shared
     * by every class of this package.
     */
    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(AppTheme.class);
    private static final String CLE_THEME = "theme";

    /** Mode actuellement actif. */
    private static Theme themeActuel = chargerThemePrefere();

    // -------------------------------------------------------------------------
    // Surfaces et textes (variables selon le mode)
    // -------------------------------------------------------------------------
    public static Color BACKGROUND;
    /**
     * These fields are reassigned on every mode change. Code that stored one of these Color values
     * keeps the old colour after a switch.
     */
    public static Color PANEL;
    public static Color TEXT;
    public static Color PRIMARY;
    public static Color BORDER;

    // -------------------------------------------------------------------------
    // Surfaces et encre
    // -------------------------------------------------------------------------
    public static Color SURFACE;
    public static Color SURFACE_ALT;
    public static Color DIVIDER;
    public static Color TEXT_MUTED;
    public static Color TEXT_FAINT;

    // -------------------------------------------------------------------------
    // Accent lavender
    // -------------------------------------------------------------------------
    public static Color ACCENT;
    public static Color ACCENT_100;
    public static Color ACCENT_200;
    public static Color ACCENT_800;
    public static Color ACCENT_HOVER;

    // -------------------------------------------------------------------------
    // Statuts
    // -------------------------------------------------------------------------
    public static Color SUCCESS_BG;
    public static Color SUCCESS_FG;
    public static Color DANGER_BG;
    public static Color DANGER_FG;

    // -------------------------------------------------------------------------
    // Badges d'information neutres (fond sourd gris)
    // -------------------------------------------------------------------------
    public static Color NEUTRAL_TAG_BG;
    public static Color NEUTRAL_TAG_FG;

    // Applies the preferred mode as soon as the class is loaded.
    static {
        // Runs after the field initialisers, so themeActuel already holds the stored mode here.
        appliquerPalette(themeActuel);
    }

    private AppTheme() {
    }

    /**
     * Retourne le mode d'affichage actif.
     *
     * @return le thème courant
     */
    public static Theme getThemeActuel() {
        return themeActuel;
    }

    /**
     * Bascule l'application sur un mode d'affichage : applique la palette,
     * réinstalle le look-and-feel puis persiste le choix.
     *
     * @param nouveauTheme le mode d'affichage à activer
     */
    public static void changerTheme(Theme nouveauTheme) {
        // nouveauTheme must not be null, since name() is called on it at the end. The palette is
        // applied before the look-and-feel so the UIManager keys receive the new colours. The
        // choice is persisted even if the installation fails, because installerLookAndFeel only
        // logs its exceptions.
        themeActuel = nouveauTheme;
        appliquerPalette(nouveauTheme);
        installerLookAndFeel(nouveauTheme);
        PREFERENCES.put(CLE_THEME, nouveauTheme.name());
    }

    private static Theme chargerThemePrefere() {
        // A missing key gives SOMBRE. A stored value matching no constant also falls back to
        // SOMBRE, so class loading never fails on a bad preference.
        String nom = PREFERENCES.get(CLE_THEME, Theme.SOMBRE.name());
        try {
            return Theme.valueOf(nom);
        } catch (IllegalArgumentException ex) {
            return Theme.SOMBRE;
        }
    }

    /**
     * Calcule les couleurs pour un mode donné : jeu sombre par défaut, jeu clair
     * améliorant le contraste (surfaces blanches sur fond pâle, bordures plus
     * marquées, statuts teintés lisibles).
     */
    public static void appliquerPalette(Theme theme) {
        // Any other value, null included, takes the dark branch.
        if (theme == Theme.CLAIR) {
            // Mode clair à contraste amélioré : fond légèrement moins blanc
            // que les surfaces blanches, encre bien noire, accent vif,
            // statuts saturés et bien teintés.
            BACKGROUND = new Color(244, 244, 248);
            SURFACE = new Color(255, 255, 255);
            SURFACE_ALT = new Color(240, 239, 246);
            // The alpha channel blends the ink colour with whatever is underneath: 30/255 is about
            // 12% opacity for separators, 175/255 about 69% for muted text.
            DIVIDER = new Color(30, 30, 39, 30);
            TEXT = new Color(30, 30, 39);
            TEXT_MUTED = new Color(30, 30, 39, 175);
            TEXT_FAINT = new Color(30, 30, 39, 165);
            ACCENT = new Color(110, 95, 196);
            ACCENT_100 = new Color(245, 244, 255);
            ACCENT_200 = new Color(74, 61, 150);
            ACCENT_800 = new Color(66, 58, 106);
            ACCENT_HOVER = new Color(110, 95, 196, 35);
            SUCCESS_BG = new Color(46, 160, 90, 35);
            SUCCESS_FG = new Color(31, 122, 67);
            DANGER_BG = new Color(201, 58, 58, 35);
            DANGER_FG = new Color(164, 37, 37);
            NEUTRAL_TAG_BG = new Color(228, 228, 236);
            NEUTRAL_TAG_FG = new Color(58, 61, 74);
        } else {
            // Mode sombre d'origine.
            BACKGROUND = new Color(22, 24, 38);
            SURFACE = new Color(35, 37, 50);
            SURFACE_ALT = new Color(29, 31, 44);
            DIVIDER = new Color(233, 233, 237, 40);
            TEXT = new Color(233, 233, 237);
            TEXT_MUTED = new Color(233, 233, 237, 150);
            TEXT_FAINT = new Color(233, 233, 237, 145);
            ACCENT = new Color(145, 132, 217);
            ACCENT_100 = new Color(245, 244, 255);
            ACCENT_200 = new Color(231, 229, 254);
            ACCENT_800 = new Color(66, 58, 106);
            ACCENT_HOVER = new Color(145, 132, 217, 40);
            SUCCESS_BG = new Color(111, 191, 139, 45);
            SUCCESS_FG = new Color(143, 214, 168);
            DANGER_BG = new Color(217, 122, 122, 45);
            DANGER_FG = new Color(230, 160, 160);
            NEUTRAL_TAG_BG = new Color(63, 66, 77);
            NEUTRAL_TAG_FG = new Color(228, 231, 245);
        }

        // Aliases assigned after the branch, so they follow SURFACE and ACCENT in both modes.
        PANEL = SURFACE;
        PRIMARY = ACCENT;
        // En clair, les bordures ont un vrai contraste (gris tempéré visible
        // sur fond blanc) : les champs de saisie restent repérables, tout en
        // restant plus discrets que l'encre.
        BORDER = (theme == Theme.CLAIR) ? new Color(134, 134, 156) : new Color(110, 114, 134);

        // Synchronise la bibliothèque de composants.
        UiTheme.appliquerPalette(
                theme == Theme.CLAIR ? UiTheme.Mode.CLAIR : UiTheme.Mode.SOMBRE);
    }

    /**
     * Installe le look and feel FlatLaf selon le mode actif, avec
     * {@link FlatDarkLaf#setup()} ou {@link FlatLightLaf#setup()}, à appeler
     * <strong>avant</strong> la création de toute fenêtre.
     * <p>
     * Ajoute ensuite par-dessus les clés {@link UIManager} définissant les couleurs,
     * l'arrondi global des composants, les polices et les propriétés FlatLaf par
     * composant.
     */
    public static void install() {
        installerLookAndFeel(themeActuel);
    }

    private static void installerLookAndFeel(Theme theme) {
        try {
            // setup installs a fresh look-and-feel, so every put below must come after it to
            // override FlatLaf's values.
            if (theme == Theme.CLAIR) {
                FlatLightLaf.setup();
            } else {
                FlatDarkLaf.setup();
            }

            // Base surfaces.
            UIManager.put("@background", BACKGROUND);
            UIManager.put("@foreground", TEXT);
            UIManager.put("Panel.background", BACKGROUND);
            UIManager.put("@componentBackground", SURFACE);

            // Accent lavande (focus, sélection, états actifs).
            UIManager.put("@accentBaseColor", ACCENT);
            UIManager.put("Component.accentColor", ACCENT);
            UIManager.put("Component.focusColor", ACCENT);

            // Angles arrondis des composants.
            UIManager.put("Button.arc", 8);
            UIManager.put("Component.arc", 8);
            UIManager.put("TextComponent.arc", 8);
            UIManager.put("ScrollBar.thumbArc", 8);
            UIManager.put("ProgressBar.arc", 8);

            // Police plus grande pour les tableaux et composants de saisie, plus lisible.
            java.awt.Font policeBase = UIManager.getFont("defaultFont");
            if (policeBase == null) {
                policeBase = UIManager.getFont("Label.font");
            }
            if (policeBase != null) {
                // A 13 pt base becomes 14.5 pt.
                java.awt.Font policeAgrandie = policeBase.deriveFont(policeBase.getSize2D() + 1.5f);
                UIManager.put("Table.font", policeAgrandie);
                UIManager.put("TableHeader.font", policeAgrandie);
                UIManager.put("TextField.font", policeAgrandie);
                UIManager.put("FormattedTextField.font", policeAgrandie);
                UIManager.put("PasswordField.font", policeAgrandie);
                UIManager.put("TextArea.font", policeAgrandie);
                UIManager.put("ComboBox.font", policeAgrandie);
                UIManager.put("Spinner.font", policeAgrandie);
                UIManager.put("CheckBox.font", policeAgrandie);
                UIManager.put("RadioButton.font", policeAgrandie);
            }

            // Tableaux : lignes séparées par un filet doux, en-têtes sans relief.
            UIManager.put("Table.showHorizontalLines", true);
            UIManager.put("Table.showVerticalLines", false);
            UIManager.put("Table.gridColor", DIVIDER);
            // Same height as TableHeader.height, so header and rows line up.
            UIManager.put("Table.rowHeight", 38);
            UIManager.put("Table.background", SURFACE);
            UIManager.put("Table.foreground", TEXT);
            UIManager.put("Table.selectionBackground", ACCENT_HOVER);
            UIManager.put("Table.selectionForeground", TEXT);
            UIManager.put("TableHeader.background", SURFACE);
            UIManager.put("TableHeader.height", 38);

            // Surfaces et encre des menus et barres d'outils.
            UIManager.put("MenuBar.background", SURFACE);
            UIManager.put("Menu.background", SURFACE);
            UIManager.put("Menu.foreground", TEXT);
            UIManager.put("MenuItem.background", SURFACE);
            UIManager.put("MenuItem.foreground", TEXT);
            UIManager.put("ToolBar.background", BACKGROUND);

            // Composants de saisie : surface distincte de celle des cartes,
            // pour un contraste souple avec la bordure.
            UIManager.put("Label.foreground", TEXT);
            UIManager.put("TextField.background", SURFACE_ALT);
            UIManager.put("TextField.foreground", TEXT);
            UIManager.put("TextField.caretForeground", TEXT);
            UIManager.put("TextArea.background", SURFACE_ALT);
            UIManager.put("TextArea.foreground", TEXT);
            UIManager.put("ComboBox.background", SURFACE_ALT);
            UIManager.put("ComboBox.foreground", TEXT);
            UIManager.put("CheckBox.foreground", TEXT);
            UIManager.put("RadioButton.foreground", TEXT);
            UIManager.put("List.background", SURFACE_ALT);
            UIManager.put("List.foreground", TEXT);
            UIManager.put("List.selectionBackground", ACCENT_HOVER);
            UIManager.put("Tree.background", SURFACE_ALT);
            UIManager.put("Tree.foreground", TEXT);
            UIManager.put("TabbedPane.background", PANEL);
            UIManager.put("TabbedPane.foreground", TEXT);

            // Bordures : visibles mais non agressives.
            UIManager.put("Component.borderColor", BORDER);
        } catch (Exception ex) {
            logger.warn(
                    "Impossible d'installer le thème personnalisé, poursuite avec le look and feel par défaut", ex);
        }
    }
}
