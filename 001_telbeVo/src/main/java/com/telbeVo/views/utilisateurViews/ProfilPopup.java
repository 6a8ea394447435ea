/*
 * Shows an undecorated JWindow under an anchor component with the signed-in user's name, role
 * badges and two link-style buttons, one opening ProfilDialog and one running the caller's logout
 * action. A single static field holds the open window, so basculer works as a toggle, and fermer
 * is the one place that disposes the window and clears the field. Every close path calls fermer:
 * losing focus, Escape, and each link. construire assembles the content, widens it to at least 230
 * pixels and positions it before basculer makes it visible.
 */
package com.telbeVo.views.utilisateurViews;

import com.telbeVo.langues.Messages;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.services.AuthService;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.RoundedPanel;
import com.telbeVo.views.reusables.StatusBadge;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Affiche le panneau "mon profil" sous un composant d'ancrage (un popup, pas une page : il se
 * ferme si on clique ailleurs) : nom, badges de rôle, accès au profil et déconnexion.
 *
 * Un seul popup ouvert à la fois.
 */
public final class ProfilPopup {

    /**
     * Null while no popup is shown; it is set in basculer and cleared only in fermer.
     */
    private static JWindow fenetreOuverte;

    private ProfilPopup() {}

    /**
     * Bascule l'affichage : si le popup est déjà ouvert, le ferme ; sinon l'ouvre juste sous
     * {@code ancre}.
     */
    public static void basculer(Window parent, JComponent ancre, Runnable actionDeconnexion) {
        // A second call while the popup is open closes it instead of opening another.
        if (fenetreOuverte != null) {
            fermer();
            return;
        }
        // The field is assigned before the window is shown so that fermer, called from the
        // listeners, can find it.
        fenetreOuverte = construire(parent, ancre, actionDeconnexion);
        fenetreOuverte.setVisible(true);
    }

    private static void fermer() {
        if (fenetreOuverte != null) {
            // The field is disposed and then nulled, so a repeated call, such as a link action
            // followed by the focus loss it causes, finds null and does nothing.
            fenetreOuverte.dispose();
            fenetreOuverte = null;
        }
    }

    private static JWindow construire(Window parent, JComponent ancre, Runnable actionDeconnexion) {
        JWindow fenetre = new JWindow(parent);
        // La fenêtre doit pouvoir prendre le focus, sinon le WindowFocusListener ci-dessous ne
        // se déclenche jamais et le popup ne peut pas se fermer en cliquant ailleurs.
        fenetre.setFocusableWindowState(true);

        // Null when nobody is signed in; the label then shows the not-connected text and no badges
        // are added.
        Utilisateur utilisateur = AuthService.getInstance().estConnecte()
                ? AuthService.getInstance().getUtilisateurConnecte() : null;

        RoundedPanel carte = new RoundedPanel(10);
        carte.setLayout(new BoxLayout(carte, BoxLayout.Y_AXIS));
        carte.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(AppTheme.BORDER),
                BorderFactory.createEmptyBorder(14, 16, 12, 16)));

        // Identité
        JLabel labelNom = new JLabel(utilisateur != null ? utilisateur.getNomComplet()
                : Messages.texte("fenetre.utilisateur.nonConnecte"));
        labelNom.setFont(labelNom.getFont().deriveFont(java.awt.Font.BOLD, 14f));
        labelNom.setForeground(AppTheme.TEXT);
        labelNom.setAlignmentX(Component.LEFT_ALIGNMENT);
        carte.add(labelNom);

        if (utilisateur != null) {
            carte.add(Box.createVerticalStrut(6));
            JPanel ligneBadge = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            ligneBadge.setOpaque(false);
            ligneBadge.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Adds one neutral badge per role, each followed by a 4-pixel gap.
            for (String role : utilisateur.getRoles()) {
                ligneBadge.add(new StatusBadge(role, StatusBadge.Tone.NEUTRAL));
                ligneBadge.add(Box.createHorizontalStrut(4));
            }
            carte.add(ligneBadge);
        }

        carte.add(Box.createVerticalStrut(12));
        JSeparator separateur = new JSeparator();
        separateur.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Capping the height at 1 pixel keeps BoxLayout from stretching the separator vertically
        // while it still fills the width.
        separateur.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        carte.add(separateur);
        carte.add(Box.createVerticalStrut(8));

        // "Mon profil" : ouvre la fenêtre de changement de mot de passe de l'utilisateur lui-même.
        carte.add(creerLienMenu(Messages.texte("profil.titre"), () -> {
            // The popup closes before the modal dialog opens, because afficher blocks until that
            // dialog is dismissed.
            fermer();
            // The parent becomes the dialog's owner only if it is a Frame; otherwise the owner is
            // null.
            ProfilDialog.afficher(parent instanceof Frame f ? f : null);
        }));

        carte.add(Box.createVerticalStrut(4));

        carte.add(creerLienMenu(Messages.texte("fenetre.menu.seDeconnecter"), () -> {
            fermer();
            actionDeconnexion.run();
        }));

        JPanel racine = new JPanel(new BorderLayout());
        racine.setBackground(AppTheme.BACKGROUND);
        racine.setBorder(BorderFactory.createEmptyBorder(4, 4, 6, 4));
        racine.add(carte, BorderLayout.CENTER);

        fenetre.setContentPane(racine);
        fenetre.setBackground(AppTheme.BACKGROUND);
        fenetre.pack();
        // Sets a minimum width of 230: a packed width of 180 becomes 230, while 260 is kept.
        fenetre.setSize(Math.max(230, fenetre.getWidth()), fenetre.getHeight());
        positionner(fenetre, ancre);

        // Closing on focus loss is what makes a click elsewhere dismiss the popup.
        fenetre.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                fermer();
            }
        });
        // Escape closes the popup whenever the popup window has focus.
        fenetre.getRootPane().registerKeyboardAction(
                e -> fermer(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        return fenetre;
    }

    /**
     * Builds a flat button that looks like a link; its maximum height is fixed at the preferred
     * height, so BoxLayout stretches it only across the width.
     */
    private static JButton creerLienMenu(String texte, Runnable action) {
        JButton bouton = new JButton(texte);
        bouton.setAlignmentX(Component.LEFT_ALIGNMENT);
        bouton.setHorizontalAlignment(SwingConstants.LEFT);
        bouton.setFocusPainted(false);
        bouton.setBorderPainted(false);
        bouton.setContentAreaFilled(false);
        bouton.setForeground(AppTheme.TEXT);
        bouton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        bouton.setMaximumSize(new Dimension(Integer.MAX_VALUE, bouton.getPreferredSize().height));
        bouton.addActionListener(e -> action.run());
        return bouton;
    }

    /**
     * Right-aligns the popup with the anchor and places it 4 pixels below, then clamps it inside
     * the anchor's screen bounds. For example, an anchor at x 1000 and 120 wide with a 230-wide
     * popup gives x 890, which a 1024-wide screen starting at 0 clamps to 794. The anchor must be
     * showing on screen for getLocationOnScreen to work.
     */
    private static void positionner(JWindow fenetre, JComponent ancre) {
        Point origine = ancre.getLocationOnScreen();
        int x = origine.x + ancre.getWidth() - fenetre.getWidth();
        int y = origine.y + ancre.getHeight() + 4;
        Rectangle ecran = ancre.getGraphicsConfiguration().getBounds();
        x = Math.max(ecran.x, Math.min(x, ecran.x + ecran.width - fenetre.getWidth()));
        y = Math.max(ecran.y, Math.min(y, ecran.y + ecran.height - fenetre.getHeight()));
        fenetre.setLocation(x, y);
    }
}
