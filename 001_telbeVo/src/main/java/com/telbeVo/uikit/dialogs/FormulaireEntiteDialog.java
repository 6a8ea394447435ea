package com.telbeVo.uikit.dialogs;

import com.telbeVo.langues.Messages;
import com.telbeVo.uikit.theme.UiTheme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Cadre commun des formulaires modaux de création et de modification d'entités.
 */
public final class FormulaireEntiteDialog {

    /** Mode d'ouverture commun des formulaires d'entités. */
    public enum Ouverture {
        /** Dialogue centré. */
        DIALOGUE_CENTREE,
        /** Panneau latéral glissant depuis le bord droit de la fenêtre parente. */
        PANNEAU_LATERAL
    }

    /** Largeur de confort minimale visée pour le dialogue centré. */
    private static final int LARGEUR_CONFORT_FORMULAIRE = 500;

    /** Largeur du panneau latéral. */
    private static final int LARGEUR_PANNEAU_LATERAL = 440;

    /** Durée du glissé d'ouverture ou de fermeture du panneau, en millisecondes. */
    private static final int DUREE_ANIMATION_MS = 180;

    /** Intervalle entre deux images du glissé, en millisecondes. */
    private static final int PAS_ANIMATION_MS = 12;

    private FormulaireEntiteDialog() {
        // Classe utilitaire non instanciable.
    }

    /**
     * Affiche un formulaire modal avec les actions standard « Valider » et
     * « Annuler », en mode dialogue centré.
     */
    public static int afficher(Component parent, String titre, JComponent formulaire,
            String libelleValider) {
        return afficher(parent, titre, formulaire, libelleValider, Ouverture.DIALOGUE_CENTREE);
    }

    /**
     * Affiche un formulaire modal avec les actions standard « Valider » et
     * « Annuler », selon le mode d'ouverture demandé.
     *
     * @return {@link JOptionPane#OK_OPTION} si l'utilisateur valide,
     *         {@link JOptionPane#CANCEL_OPTION} sinon.
     */
    public static int afficher(Component parent, String titre, JComponent formulaire,
            String libelleValider, Ouverture ouverture) {
        // Any value other than PANNEAU_LATERAL, including null, opens the centred dialog.
        return ouverture == Ouverture.PANNEAU_LATERAL
                ? afficherEnPanneauLateral(parent, titre, formulaire, libelleValider)
                : afficherEnDialogueCentree(parent, titre, formulaire, libelleValider);
    }

    /** Dialogue modal centré. */
    private static int afficherEnDialogueCentree(Component parent, String titre,
            JComponent formulaire, String libelleValider) {
        JButton boutonValider = new JButton(libelleValider);
        JButton boutonAnnuler = new JButton(Messages.texte("commun.action.annuler"));
        Object[] options = {boutonValider, boutonAnnuler};

        // Taille mesurée à la demande du dialogue : c'est cette plus petite
        // hauteur utile que l'on garde avant de permettre un agrandissement.
        JOptionPane pane = new JOptionPane(
                formulaire,
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.DEFAULT_OPTION,
                null,
                options,
                boutonValider);
        JDialog dialogue = pane.createDialog(parent, titre);

        // The options are ready-made buttons, so each one must set the pane value itself. Setting
        // the value closes the dialog built by createDialog.
        boutonValider.addActionListener(e -> pane.setValue(boutonValider));
        boutonAnnuler.addActionListener(e -> pane.setValue(boutonAnnuler));
        dialogue.getRootPane().setDefaultButton(boutonValider);
        installerCtrlS(dialogue.getRootPane(), boutonValider);

        // createDialog has already packed the dialog, so this is the compact size of the form.
        Dimension compactee = dialogue.getSize();
        Dimension disponible = espaceDisponible();
        // Minimums are capped to the screen, so a very large form never gets a minimum size bigger
        // than the available space.
        int largeurMin = Math.min(compactee.width, disponible.width);
        int hauteurMin = Math.min(compactee.height, disponible.height);
        // The width is at least 500 and at most the available width. A compact width of 380 on
        // 1860 available gives 500; a compact width of 2000 gives 1860.
        int largeur = borner(Math.max(compactee.width, LARGEUR_CONFORT_FORMULAIRE), largeurMin,
                disponible.width);
        dialogue.setMinimumSize(new Dimension(largeurMin, hauteurMin));
        // Only the width is widened; the height stays compact.
        dialogue.setSize(largeur, compactee.height);
        dialogue.setResizable(true);
        dialogue.setLocationRelativeTo(parent);
        // Modal: this blocks until a button sets the value or the window is closed.
        dialogue.setVisible(true);
        dialogue.dispose();

        // Closing the window any other way leaves a value other than boutonValider, which is
        // reported as CANCEL_OPTION.
        return pane.getValue() == boutonValider
                ? JOptionPane.OK_OPTION
                : JOptionPane.CANCEL_OPTION;
    }

    /**
     * Panneau latéral plein hauteur qui glisse depuis le bord droit de la
     * fenêtre parente. La fermeture (« Valider » ou « Annuler ») déclenche
     * l'inverse du glissé avant de libérer le contrôle à l'appelant.
     */
    private static int afficherEnPanneauLateral(Component parent, String titre,
            JComponent formulaire, String libelleValider) {
        Window fenetreParente = fenetreDe(parent);

        JButton boutonValider = new JButton(libelleValider);
        JButton boutonAnnuler = new JButton(Messages.texte("commun.action.annuler"));

        // A one-element array so the listeners can write the result. It defaults to cancel for any
        // close that is not a validation.
        int[] resultat = {JOptionPane.CANCEL_OPTION};

        JDialog dialogue = new JDialog(fenetreParente, titre, Dialog.ModalityType.APPLICATION_MODAL);
        // No title bar, which is why the title is drawn in enTete.
        dialogue.setUndecorated(true);
        dialogue.setLayout(new BorderLayout());
        dialogue.getContentPane().setBackground(UiTheme.SURFACE);

        JLabel titreLbl = new JLabel(titre);
        titreLbl.setFont(UiTheme.police(16f));
        titreLbl.setForeground(UiTheme.TEXT);
        JPanel enTete = new JPanel(new BorderLayout());
        enTete.setBackground(UiTheme.SURFACE);
        enTete.setBorder(new EmptyBorder(18, 22, 14, 22));
        enTete.add(titreLbl, BorderLayout.WEST);

        JPanel corps = new JPanel(new BorderLayout());
        corps.setBackground(UiTheme.SURFACE);
        corps.setBorder(new EmptyBorder(6, 22, 22, 22));
        // NORTH keeps the form at its preferred height instead of stretching it over the whole
        // panel.
        corps.add(formulaire, BorderLayout.NORTH);

        JPanel pied = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        pied.setBackground(UiTheme.SURFACE);
        pied.setBorder(new EmptyBorder(12, 22, 20, 22));
        // Added in this order with right alignment, so Valider ends up rightmost.
        pied.add(boutonAnnuler);
        pied.add(boutonValider);

        dialogue.add(enTete, BorderLayout.NORTH);
        dialogue.add(corps, BorderLayout.CENTER);
        dialogue.add(pied, BorderLayout.SOUTH);

        Runnable fermerEnAnnulant = () -> {
            resultat[0] = JOptionPane.CANCEL_OPTION;
            fermerAvecGlissement(dialogue, fenetreParente);
        };

        boutonValider.addActionListener(e -> {
            resultat[0] = JOptionPane.OK_OPTION;
            fermerAvecGlissement(dialogue, fenetreParente);
        });
        boutonAnnuler.addActionListener(e -> fermerEnAnnulant.run());

        dialogue.getRootPane().setDefaultButton(boutonValider);
        installerCtrlS(dialogue.getRootPane(), boutonValider);
        installerEchap(dialogue.getRootPane(), fermerEnAnnulant);

        // With no parent window, the panel is placed against the available screen area, starting
        // at the origin.
        Rectangle bornesParent = fenetreParente != null
                ? fenetreParente.getBounds()
                : new Rectangle(new Point(0, 0), espaceDisponible());
        int hauteur = fenetreParente != null
                ? fenetreParente.getHeight()
                : espaceDisponible().height;
        dialogue.setSize(LARGEUR_PANNEAU_LATERAL, hauteur);

        // Parent at x=100, width 1200: the panel starts at 1300, just outside the right edge, and
        // stops at 860.
        int xFinal = bornesParent.x + bornesParent.width - LARGEUR_PANNEAU_LATERAL;
        int xDepart = bornesParent.x + bornesParent.width;
        dialogue.setLocation(xDepart, bornesParent.y);

        // The slide must start before setVisible, because a modal setVisible does not return until
        // the dialog closes. The timer still runs while the modal dialog is shown.
        glisser(dialogue, xDepart, xFinal, bornesParent.y);
        dialogue.setVisible(true);

        // Read only after setVisible returns, that is, once the closing slide has disposed the
        // dialog.
        return resultat[0];
    }

    /**
     * Joue le glissement de fermeture (inverse de l'ouverture) puis libère le
     * dialogue ; l'appelant fixe {@code resultat[0]} avant l'appel.
     */
    private static void fermerAvecGlissement(JDialog dialogue, Window fenetreParente) {
        int xActuel = dialogue.getX();
        // The panel exits by exactly its own width to the right.
        int xSortie = xActuel + LARGEUR_PANNEAU_LATERAL;
        int y = dialogue.getY();
        // dispose runs only at the end of the slide; that is what lets setVisible return to the
        // caller.
        glisserPuis(dialogue, xActuel, xSortie, y, dialogue::dispose);
    }

    /**
     * Anime la position x du dialogue entre deux valeurs, sans action à la fin.
     */
    private static void glisser(JDialog dialogue, int xDepart, int xFinal, int y) {
        glisserPuis(dialogue, xDepart, xFinal, y, () -> {});
    }

    /**
     * Anime linéairement la position x du dialogue entre deux valeurs, puis
     * rappelle {@code auTerme} une fois la fin atteinte.
     */
    private static void glisserPuis(JDialog dialogue, int xDepart, int xFinal, int y,
            Runnable auTerme) {
        // 180 / 12 gives 15 frames. The max(1, …) avoids a division by zero if the duration were
        // shorter than one step.
        int pas = Math.max(1, DUREE_ANIMATION_MS / PAS_ANIMATION_MS);
        int distance = xFinal - xDepart;
        final int[] etape = {0};
        Timer minuteur = new Timer(PAS_ANIMATION_MS, null);
        minuteur.addActionListener(e -> {
            etape[0]++;
            // Capped at 1.0 so the last frame lands exactly on xFinal.
            double progression = Math.min(1.0, (double) etape[0] / pas);
            int x = xDepart + (int) Math.round(distance * progression);
            dialogue.setLocation(x, y);
            if (progression >= 1.0) {
                // Stopped before the callback so the end action runs only once.
                minuteur.stop();
                auTerme.run();
            }
        });
        minuteur.start();
    }

    private static Window fenetreDe(Component composant) {
        if (composant instanceof Window fenetre) {
            return fenetre;
        }
        // Without a parent component, the owner is null.
        return composant != null ? SwingUtilities.getWindowAncestor(composant) : null;
    }

    /**
     * Valide le formulaire avec le raccourci de menu + S, si le bouton de
     * validation est actif.
     */
    private static void installerCtrlS(JRootPane racine, JButton boutonValider) {
        // The platform menu shortcut modifier, for example Command on macOS and Control elsewhere.
        int masque = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        // WHEN_IN_FOCUSED_WINDOW makes the shortcut work whichever field of the form has focus.
        racine.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_S, masque),
                "formulaireEntite.enregistrer");
        racine.getActionMap().put("formulaireEntite.enregistrer", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A disabled Valider button also blocks the shortcut.
                if (boutonValider.isEnabled()) {
                    // doClick goes through the same listeners as a mouse click.
                    boutonValider.doClick();
                }
            }
        });
    }

    /** Échap équivaut à « Annuler », même chemin que la fermeture du panneau. */
    private static void installerEchap(JRootPane racine, Runnable actionAnnuler) {
        racine.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "formulaireEntite.annuler");
        racine.getActionMap().put("formulaireEntite.annuler", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                actionAnnuler.run();
            }
        });
    }

    /**
     * Calcule l'espace d'écran réellement disponible, en laissant une marge
     * visible autour du dialogue.
     */
    private static Dimension espaceDisponible() {
        // Headless or unreachable environments fall back to 1024 × 768.
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                GraphicsEnvironment environnement = GraphicsEnvironment.getLocalGraphicsEnvironment();
                Rectangle bureau = environnement.getMaximumWindowBounds();
                if (bureau.width > 0 && bureau.height > 0) {
                    // A 60 px horizontal and 100 px vertical margin, with a floor of 320 × 240. A
                    // 1920 × 1040 desktop gives 1860 × 940.
                    return new Dimension(
                            Math.max(320, bureau.width - 60),
                            Math.max(240, bureau.height - 100));
                }
            } catch (RuntimeException exception) {
                // L'environnement graphique n'est pas joignable : on retombe sur un repère sûr.
            }
        }
        return new Dimension(1024, 768);
    }

    private static int borner(int valeur, int minimum, int maximum) {
        // If minimum exceeds maximum, minimum wins.
        return Math.max(minimum, Math.min(valeur, maximum));
    }
}
