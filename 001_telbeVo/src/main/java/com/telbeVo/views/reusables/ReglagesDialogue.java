/*
 * Computes window sizes bounded by the usable screen area, which is itself capped at a 1366 by 768
 * reference, and applies them to dialogs and the main window. espaceDisponible is the shared bound
 * read by ajusterApresPack, ajuster, agrandirPourLeContenu and afficherFormulaire, and every clamp
 * goes through borner. When the environment is headless or the screen query throws, the reference
 * sizes are used. ajusterApresPack and agrandirPourLeContenu read the window's current size, so
 * the window must already be packed.
 */
package com.telbeVo.views.reusables;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Centralise les tailles de dialogues Swing.
 */
public final class ReglagesDialogue {

    /**
     * The reference caps the area even on larger screens, so espaceDisponible never exceeds 1306
     * by 668.
     */
    public static final int LARGEUR_REFERENCE = 1366;
    public static final int HAUTEUR_REFERENCE = 768;
    private static final int MARGE_LARGEUR = 60;
    private static final int MARGE_HAUTEUR = 100;

    /**
     * Largeur confortable d'un formulaire de dialogue, bornée à l'écran disponible
     * par {@link #afficherFormulaire}.
     */
    private static final int LARGEUR_CONFORT_FORMULAIRE = 500;

    private ReglagesDialogue() {
    }

    /**
     * Example: a usable desktop of 1280 by 720 gives min(1366,1280)=1280 and min(768,720)=720,
     * minus the margins, which is 1220 by 620. When headless the result is 1306 by 668.
     */
    public static Dimension espaceDisponible() {
        int largeur = LARGEUR_REFERENCE;
        int hauteur = HAUTEUR_REFERENCE;
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                Rectangle bureau = GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getMaximumWindowBounds();
                // A zero or negative desktop size is ignored, which keeps the reference values.
                if (bureau.width > 0 && bureau.height > 0) {
                    largeur = Math.min(largeur, bureau.width);
                    hauteur = Math.min(hauteur, bureau.height);
                }
            } catch (RuntimeException ignored) {
                // On garde les dimensions de référence.
            }
        }

        // The 320 by 240 floor holds on tiny screens; for example, a 300-pixel-wide desktop gives
        // 240, which is raised to 320.
        return new Dimension(
                Math.max(320, largeur - MARGE_LARGEUR),
                Math.max(240, hauteur - MARGE_HAUTEUR));
    }

    /**
     * Complète une fenêtre déjà préparée par {@code pack()}, bornée à l'écran disponible.
     *
     * @param largeurSouhaitee largeur à obtenir quand l'écran l'autorise
     * @param hauteurSouhaitee hauteur à obtenir quand l'écran l'autorise
     */
    public static void ajusterApresPack(Window fenetre,
                                        Component parent,
                                        int largeurSouhaitee,
                                        int hauteurSouhaitee) {
        Dimension disponible = espaceDisponible();
        Dimension compactee = fenetre.getSize();
        // The packed size becomes the minimum, clipped to the available space, so a window is
        // never resized smaller than its content unless the screen forces it.
        int largeurMin = Math.min(compactee.width, disponible.width);
        int hauteurMin = Math.min(compactee.height, disponible.height);

        // Example: packed 400 by 300, wished 500 by 0, available 1306 by 668 gives a minimum of
        // 400 by 300 and a size of 500 by 300. A 1400-pixel packed width gives 1306.
        int largeur = borner(
                Math.max(compactee.width, largeurSouhaitee),
                largeurMin,
                disponible.width);
        int hauteur = borner(
                Math.max(compactee.height, hauteurSouhaitee),
                hauteurMin,
                disponible.height);

        fenetre.setMinimumSize(new Dimension(largeurMin, hauteurMin));
        fenetre.setSize(largeur, hauteur);
        if (fenetre instanceof JDialog dialogue) {
            dialogue.setResizable(true);
        }
        // A null parent centers the window on the screen.
        fenetre.setLocationRelativeTo(parent);
    }

    /**
     * Réajuste une fenêtre déjà packée quand son contenu grandit. La fenêtre
     * peut grandir jusqu'à l'écran disponible mais ne rétrécit jamais.
     */
    public static void agrandirPourLeContenu(Window fenetre) {
        if (fenetre == null) {
            return;
        }
        // Validating first makes getPreferredSize reflect content added since the last layout.
        fenetre.validate();
        Dimension nouvelle = tailleAgrandie(
                fenetre.getSize(), fenetre.getPreferredSize(), espaceDisponible());
        // Resizes only when the size actually changes, which avoids an extra relayout.
        if (!nouvelle.equals(fenetre.getSize())) {
            fenetre.setSize(nouvelle);
            fenetre.validate();
        }
    }

    /**
     * On each axis the result is max(current, wished), capped at max(current, available) and never
     * below current. Example: current 500 by 400, wished 700 by 900, available 1306 by 668 gives
     * 700 by 668. A current width of 1400 keeps 1400, because the cap rises to the current size.
     */
    static Dimension tailleAgrandie(Dimension actuelle,
                                     Dimension souhaitee,
                                     Dimension disponible) {
        return new Dimension(
                borner(Math.max(actuelle.width, souhaitee.width),
                        actuelle.width, Math.max(actuelle.width, disponible.width)),
                borner(Math.max(actuelle.height, souhaitee.height),
                        actuelle.height, Math.max(actuelle.height, disponible.height)));
    }

    public static void ajuster(Window fenetre,
                               Component parent,
                               int largeur,
                               int hauteur,
                               int largeurMin,
                               int hauteurMin) {
        Dimension disponible = espaceDisponible();
        // The requested minimum is clipped to the screen so that it can never exceed the maximum
        // given to borner.
        int largeurPlancher = Math.min(largeurMin, disponible.width);
        int hauteurPlancher = Math.min(hauteurMin, disponible.height);
        fenetre.setMinimumSize(new Dimension(largeurPlancher, hauteurPlancher));
        // Example: 900 by 700 with a minimum of 600 by 400 and 1306 by 668 available gives 900 by
        // 668.
        fenetre.setSize(
                borner(largeur, largeurPlancher, disponible.width),
                borner(hauteur, hauteurPlancher, disponible.height));
        if (fenetre instanceof JDialog dialogue) {
            dialogue.setResizable(true);
        }
        fenetre.setLocationRelativeTo(parent);
    }

    public static int afficherFormulaire(Component parent,
                                         JComponent formulaire,
                                         String titre) {
        JOptionPane pane = new JOptionPane(
                formulaire, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        // createDialog returns a modal dialog, so setVisible below blocks until the user closes
        // it.
        JDialog dialogue = pane.createDialog(parent, titre);
        // A wished height of 0 keeps the packed height, since max(packed, 0) is the packed value.
        ajusterApresPack(dialogue, parent, LARGEUR_CONFORT_FORMULAIRE, 0);
        dialogue.setVisible(true);
        dialogue.dispose();

        Object valeur = pane.getValue();
        // Returns OK_OPTION or CANCEL_OPTION for a button press, and CLOSED_OPTION when the window
        // is closed without a button, where the value is not an Integer.
        return valeur instanceof Integer choix ? choix : JOptionPane.CLOSED_OPTION;
    }

    /**
     * Unlike espaceDisponible, this applies no margin, no floor and no reference cap, and it does
     * not center the window. Example: a wish of 1600 by 900 on a 1366 by 728 desktop gives 1366 by
     * 728.
     */
    public static void ajusterFenetrePrincipale(Window fenetre,
                                                int largeurSouhaitee,
                                                int hauteurSouhaitee) {
        int largeurMax = largeurSouhaitee;
        int hauteurMax = hauteurSouhaitee;
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                Rectangle bureau = GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getMaximumWindowBounds();
                if (bureau.width > 0 && bureau.height > 0) {
                    largeurMax = Math.min(largeurMax, bureau.width);
                    hauteurMax = Math.min(hauteurMax, bureau.height);
                }
            } catch (RuntimeException ignored) {
                // On garde la taille souhaitée.
            }
        }
        fenetre.setSize(largeurMax, hauteurMax);
    }

    private static int borner(int valeur, int minimum, int maximum) {
        // The minimum wins when it exceeds the maximum; for example, borner(5, 10, 8) returns 10.
        return Math.max(minimum, Math.min(valeur, maximum));
    }
}
