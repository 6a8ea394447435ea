package com.telbeVo.views.reusables;

import com.telbeVo.langues.Messages;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filet de sécurité des exceptions non interceptées.
 *
 * <p>Toute exception qui échappe aux {@code try/catch} est journalisée (avec sa trace complète) et
 * présentée à l'utilisatrice dans un message clair, au lieu d'être perdue en silence.
 *
 * <p>Le filet est installé comme gestionnaire par défaut via
 * {@code Thread.setDefaultUncaughtExceptionHandler}.
 *
 * <p>Le message est {@linkplain TacheAsync#construireMessageErreur construit} comme dans
 * {@link TacheAsync} : l'exception brute (p. ex. « No connection could be made because the target
 * machine actively refused it ») n'a aucun sens pour l'utilisatrice.
 */
public final class FiletExceptions {

    private static final Logger logger = LoggerFactory.getLogger(FiletExceptions.class);

    /** Une seule boîte de dialogue à la fois : les exceptions suivantes ne sont que journalisées. */
    private static final AtomicBoolean DIALOGUE_OUVERT = new AtomicBoolean(false);

    private FiletExceptions() {
    }

    /**
     * Installe le gestionnaire global des exceptions non interceptées.
     */
    public static void installer() {
        // This replaces any default handler installed earlier. Threads with their own handler
        // never reach this one.
        Thread.setDefaultUncaughtExceptionHandler(FiletExceptions::traiter);
        logger.debug("Filet de sécurité des exceptions non interceptées installé.");
    }

    /**
     * Journalise puis présente. Protégé de bout en bout : le filet lui-même ne doit jamais lever.
     */
    static void traiter(Thread thread, Throwable exception) {
        try {
            logger.error("Exception non interceptée sur le thread '{}'",
                    thread == null ? "inconnu" : thread.getName(), exception);
            afficher(TacheAsync.construireMessageErreur(exception));
        } catch (Throwable cascade) {
            // Logging the cascade can itself throw; the inner catch keeps the handler from
            // throwing.
            try {
                logger.error("Le filet de sécurité a lui-même échoué.", cascade);
            } catch (Throwable ultime) {
                // Ni le journal ni la boîte de dialogue ne répondent : ne pas emporter l'application.
            }
        }
    }

    /**
     * Affiche le message dans une boîte d'erreur modale, sur le fil Swing.
     */
    private static void afficher(String message) {
        // JOptionPane cannot open without a display, so headless runs stop after logging.
        if (GraphicsEnvironment.isHeadless()) {
            // Sans affichage graphique, la trace reste dans le journal.
            return;
        }
        // Only the thread that flips the flag from false to true shows a dialog; every other
        // thread returns here.
        if (!DIALOGUE_OUVERT.compareAndSet(false, true)) {
            return;     // un dialogue attend déjà que quelqu'un clique sur OK
        }
        Runnable affichage = () -> {
            try {
                JOptionPane.showMessageDialog(null, message,
                        Messages.texte("commun.erreur.titreInattendue"),
                        JOptionPane.ERROR_MESSAGE);
            } finally {
                // Reset in finally so that a failing dialog does not block all later ones.
                DIALOGUE_OUVERT.set(false);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            // When already on the Swing thread, the modal dialog blocks this call until it is
            // dismissed.
            affichage.run();
        } else {
            SwingUtilities.invokeLater(affichage);
        }
    }
}
