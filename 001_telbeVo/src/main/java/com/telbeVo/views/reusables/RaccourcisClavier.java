/*
 * Holds the mnemonic letters used by menus and buttons, and installs window-wide shortcuts: Escape
 * to dispose a dialog, Enter through the default button, and menu-shortcut+S or +F bound to a
 * component. The S and F bindings go into the WHEN_IN_FOCUSED_WINDOW input map, so they fire while
 * any component of that window has focus. Each uses a fixed action name, so installing again on
 * the same component replaces the earlier action. Null arguments make every installer return
 * without doing anything.
 */
package com.telbeVo.views.reusables;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Aides déclaratives pour les raccourcis clavier lisibles dans les vues.
 */
public final class RaccourcisClavier {

    /**
     * The eight menu letters are all distinct, so each Alt+letter reaches a single menu.
     */
    public static final int MENU_FICHIER = KeyEvent.VK_F;
    public static final int MENU_SCOLARITE = KeyEvent.VK_S;
    public static final int MENU_FINANCE = KeyEvent.VK_N;
    public static final int MENU_ADMINISTRATION = KeyEvent.VK_A;
    public static final int MENU_DOCUMENTS = KeyEvent.VK_D;
    public static final int MENU_COMPTE = KeyEvent.VK_M;
    public static final int MENU_AFFICHAGE = KeyEvent.VK_G;
    public static final int MENU_AIDE = KeyEvent.VK_I;

    /**
     * The six button letters are distinct from one another and from every menu letter.
     */
    public static final int BOUTON_AFFICHER = KeyEvent.VK_H;
    public static final int BOUTON_MODIFIER = KeyEvent.VK_O;
    public static final int BOUTON_SUPPRIMER = KeyEvent.VK_P;
    public static final int BOUTON_AJOUTER = KeyEvent.VK_J;
    public static final int BOUTON_ENREGISTRER = KeyEvent.VK_E;
    public static final int BOUTON_RECHERCHER = KeyEvent.VK_R;

    /**
     * These names key both the input map and the action map, so there is one slot per shortcut on
     * each component.
     */
    private static final String ACTION_FERMER = "raccourci.fermer";
    private static final String ACTION_ENREGISTRER = "raccourci.enregistrer";
    private static final String ACTION_RECHERCHER = "raccourci.rechercher";

    private RaccourcisClavier() {
    }

    public static void fermerAvecEchap(JDialog dialogue) {
        if (dialogue == null) {
            return;
        }
        JRootPane racine = dialogue.getRootPane();
        racine.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ACTION_FERMER);
        racine.getActionMap().put(ACTION_FERMER, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // dispose closes the window directly, bypassing the dialog's default close
                // operation and any windowClosing listeners.
                dialogue.dispose();
            }
        });
    }

    public static void validerAvecEntree(JDialog dialogue, AbstractButton bouton) {
        // Only a JButton can be a root pane default button, so other AbstractButton kinds are
        // silently ignored.
        if (dialogue != null && bouton instanceof JButton boutonSwing) {
            dialogue.getRootPane().setDefaultButton(boutonSwing);
        }
    }

    public static void enregistrerAvecCtrlS(JComponent racine, AbstractButton bouton) {
        if (racine == null || bouton == null) {
            return;
        }
        installer(racine, KeyEvent.VK_S, ACTION_ENREGISTRER, () -> {
            // A disabled button is left alone, so the shortcut cannot trigger an action the UI
            // currently forbids.
            if (bouton.isEnabled()) {
                bouton.doClick();
            }
        });
    }

    public static void rechercherAvecCtrlF(JComponent racine, JComponent champ) {
        if (racine == null || champ == null) {
            return;
        }
        // requestFocusInWindow may refuse focus, for example when the field is not showing or not
        // focusable.
        installer(racine, KeyEvent.VK_F, ACTION_RECHERCHER, champ::requestFocusInWindow);
    }

    private static void installer(JComponent racine, int touche, String nomAction, Runnable action) {
        // The menu shortcut mask is Ctrl on Windows and Linux and Command on macOS.
        int masque = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        InputMap entrees = racine.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        entrees.put(KeyStroke.getKeyStroke(touche, masque), nomAction);
        racine.getActionMap().put(nomAction, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
    }
}
