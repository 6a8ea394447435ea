package com.telbeVo.uikit.notify;

import com.telbeVo.uikit.theme.UiTheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Notifications brèves (« toasts ») : un court avis posé dans le coin bas droit de la fenêtre
 * principale, qui disparaît de lui-même après quelques secondes.
 *
 * <p>La fenêtre de rattachement est déclarée une fois par {@link #installer(JFrame)} ; à défaut,
 * l'avis se pose sur la fenêtre active. Un seul avis est visible à la fois : le suivant remplace
 * le précédent. Les méthodes peuvent être appelées hors du fil Swing.</p>
 */
public final class ToastNotifier {

    /** Durée d'affichage d'un avis, en millisecondes. */
    private static final int DUREE_MS = 3500;
    /** Écart entre l'avis et les bords de la fenêtre (px). */
    private static final int MARGE = 24;
    /** Largeur du texte de l'avis, en colonnes. */
    private static final int COLONNES = 28;

    /** Fenêtre principale sur laquelle se posent les avis. */
    private static JFrame fenetrePrincipale;
    /** Avis actuellement affiché, ou {@code null}. */
    private static JWindow avisCourant;

    private ToastNotifier() {
    }

    /**
     * Déclare la fenêtre principale sur laquelle les avis s'affichent.
     *
     * @param fenetre fenêtre principale de l'application
     */
    public static void installer(JFrame fenetre) {
        fenetrePrincipale = fenetre;
    }

    /**
     * Affiche un avis de réussite.
     *
     * @param titre   titre de l'avis
     * @param message texte de l'avis
     */
    public static void succes(String titre, String message) {
        afficher(titre, message, UiTheme.SUCCESS_FG);
    }

    /**
     * Affiche un avis d'avertissement.
     *
     * @param titre   titre de l'avis
     * @param message texte de l'avis
     */
    public static void avertissement(String titre, String message) {
        afficher(titre, message, UiTheme.WARNING_FG);
    }

    private static void afficher(String titre, String message, Color teinte) {
        // In a headless environment no window can be created, so the call does nothing.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        if (!SwingUtilities.isEventDispatchThread()) {
            // Re-posted to the Swing thread with the same arguments. avisCourant is read and
            // written only there.
            SwingUtilities.invokeLater(() -> afficher(titre, message, teinte));
            return;
        }
        // The main window counts only while it is showing. Otherwise the active window is used,
        // and that may be null.
        Window proprietaire = fenetrePrincipale != null && fenetrePrincipale.isShowing()
                ? fenetrePrincipale
                : KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (avisCourant != null) {
            // The earlier toast closes at once so only one is visible. Its timer still fires
            // later, but it no longer clears avisCourant.
            avisCourant.dispose();
        }

        JLabel libelleTitre = new JLabel(titre);
        libelleTitre.setFont(UiTheme.police(13.5f).deriveFont(Font.BOLD));
        libelleTitre.setForeground(teinte);

        // A null message shows as empty text.
        JTextArea texte = new JTextArea(message == null ? "" : message);
        texte.setColumns(COLONNES);
        texte.setLineWrap(true);
        texte.setWrapStyleWord(true);
        texte.setEditable(false);
        texte.setFocusable(false);
        texte.setOpaque(false);
        texte.setFont(UiTheme.police(12.5f));
        texte.setForeground(UiTheme.TEXT);
        // Largeur fixée d'abord : la hauteur préférée tient alors compte des retours à la ligne.
        texte.setSize(texte.getPreferredSize().width, Short.MAX_VALUE);

        JPanel contenu = new JPanel(new BorderLayout(0, 4));
        contenu.setBackground(UiTheme.SURFACE);
        contenu.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(UiTheme.BORDER),
                        BorderFactory.createMatteBorder(0, 4, 0, 0, teinte)),
                BorderFactory.createEmptyBorder(10, 14, 12, 14)));
        contenu.add(libelleTitre, BorderLayout.NORTH);
        contenu.add(texte, BorderLayout.CENTER);

        JWindow avis = new JWindow(proprietaire);
        // Not focusable, so the toast never takes keyboard focus from the window where the user is
        // typing.
        avis.setFocusableWindowState(false);
        avis.setContentPane(contenu);
        avis.pack();
        // Without a visible owner, the toast is placed against the usable screen area.
        Rectangle zone = proprietaire != null && proprietaire.isShowing()
                ? proprietaire.getBounds()
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Bottom-right corner, 24 px inside. For example, with an owner at x = 100 and 1200 px
        // wide and a toast 300 px wide: x = 100 + 1200 - 300 - 24 = 976.
        avis.setLocation(zone.x + zone.width - avis.getWidth() - MARGE,
                zone.y + zone.height - avis.getHeight() - MARGE);
        avis.setVisible(true);
        avisCourant = avis;

        Timer minuteur = new Timer(DUREE_MS, e -> {
            avis.dispose();
            // The reference is cleared only if this toast is still the current one. A newer toast
            // must keep its reference.
            if (avisCourant == avis) {
                avisCourant = null;
            }
        });
        // The timer fires once. The toast closes after 3.5 s even if nothing else happens.
        minuteur.setRepeats(false);
        minuteur.start();
    }
}
