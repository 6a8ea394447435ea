package com.telbeVo.langues;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;

/**
 * Oriente les composants suivant le sens de lecture de la langue courante.
 *
 * <ul>
 *   <li>{@link #appliquer} oriente un composant et ses descendants.</li>
 *   <li>{@link #suivreLesFenetresQuiSOuvrent} installe, une seule fois, un écouteur qui
 *       oriente chaque fenêtre à son ouverture.</li>
 * </ul>
 */
public final class SensDeLecture {

    private static boolean fenetresSuivies;

    private SensDeLecture() {
    }

    /** Applique l'orientation de la langue courante à {@code racine} et à ses descendants. */
    public static void appliquer(Component racine) {
        // The language is read at call time. Components oriented earlier are not updated by a
        // later language change.
        racine.applyComponentOrientation(Messages.langueActuelle().orientation());
    }

    /** Oriente désormais chaque fenêtre qui s'ouvre ; sans effet si c'est déjà le cas. */
    public static void suivreLesFenetresQuiSOuvrent() {
        if (fenetresSuivies) {
            return;
        }
        // The flag keeps a second listener from being added, which would orient every window
        // twice.
        Toolkit.getDefaultToolkit().addAWTEventListener(SensDeLecture::orienterLaFenetreQuiSOuvre,
                AWTEvent.WINDOW_EVENT_MASK);
        fenetresSuivies = true;
    }

    /** Oriente la fenêtre source d'un événement d'ouverture ; ignore les autres événements. */
    static void orienterLaFenetreQuiSOuvre(AWTEvent evenement) {
        // The listener receives every window event, and it acts only on WINDOW_OPENED when the
        // source is a Window.
        if (evenement.getID() != WindowEvent.WINDOW_OPENED || !(evenement.getSource() instanceof Window fenetre)) {
            return;
        }
        appliquer(fenetre);
        // Changing orientation affects layout, so the window is validated to lay out its
        // components again.
        fenetre.validate();
    }
}
