package com.telbeVo.views.reusables;

import com.telbeVo.exceptions.ConnexionIndisponibleException;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;

import java.awt.Component;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execution ASYNCHRONE d'un travail (acces base ou reseau) en dehors du thread
 * graphique : l'interface reste fluide pendant le traitement.
 *
 * <p>Pourquoi {@link SwingWorker} et pas un simple {@code new Thread} ? Parce que
 * Swing n'est PAS thread-safe : modifier un composant est interdit en dehors du
 * thread de l'AWT. SwingWorker calcule en arriere-plan, puis remet le resultat
 * sur le thread graphique au bon moment ({@code done()}), ce qui evite les
 * freezes et les bugs. </p>
 *
 * <p>L'EDT ne s'occupe plus que de l'interface.</p>
 */
public final class TacheAsync {

    /** Journal rattache a cette classe. */
    private static final Logger logger = LoggerFactory.getLogger(TacheAsync.class);

    /** Message pret a afficher quand le serveur est injoignable (connexion distante). */
    static String messageServeurInjoignable() {
        return Messages.texte("commun.erreur.serveurInjoignable");
    }

    private TacheAsync() {}

    /**
     * Lance un travail en arriere-plan et traite son resultat sur le thread graphique.
     *
     * <p>Les champs Swing (modeles de tableau, compteurs) ne sont donc mis a jour que depuis {@code surSucces}, JAMAIS depuis {@link Callable#call()}.
     *
     * @param parent    fenetre hote, servant d'ancrage aux messages d'erreur
     * @param travail   calcul renvoyant un resultat (execute hors thread graphique)
     * @param surSucces consomme le resultat une fois le travail termine (thread graphique)
     * @param <T>       type du resultat
     */
    public static <T> void executer(Component parent, Callable<T> travail, Consumer<T> surSucces) {
        executer(parent, travail, surSucces, null);
    }

    /**
     * Variante avec bloc {@code finalement}, execute quoi qu'il arrive (succes ou
     * erreur) : utile pour reactiver un bouton desactive pendant le chargement.
     *
     * @param parent          fenetre hote, ancrage des messages d'erreur
     * @param travail         calcul a executer en tache de fond
     * @param surSucces       consomme le resultat (thread graphique)
     * @param dansTousLesCas  s'execute toujours a la fin (thread graphique)
     * @param <T>             type du resultat
     */
    public static <T> void executer(Component parent, Callable<T> travail, Consumer<T> surSucces, Runnable dansTousLesCas) {
        // A new worker is made on each call because a SwingWorker runs only once. Nothing orders
        // two concurrent calls, so their done() steps follow completion order.
        new SwingWorker<T, Void>() {
            @Override
            protected T doInBackground() throws Exception {
                // Runs off the graphics thread. It must only compute and must not touch Swing
                // components.
                return travail.call();
            }

            @Override
            protected void done() {
                try {
                    // The work is already finished here, so get() does not block. A failure thrown
                    // by call() comes back wrapped, and a cancellation comes back with no cause.
                    T resultat = get();
                    // An exception thrown by surSucces is caught by the same block, so it is shown
                    // in the same error dialog as a failure of the work.
                    surSucces.accept(resultat);
                } catch (Exception ex) {
                    // L'erreur du travail arrive enveloppee : on remonte a sa cause.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    JOptionPane.showMessageDialog(parent,
                            construireMessageErreur(cause),
                            Messages.texte("commun.erreur.titre"),
                            JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Runs after success or after the error dialog. That dialog is modal, so a
                    // button re-enabled here stays off until the user closes it.
                    if (dansTousLesCas != null) {
                        dansTousLesCas.run();
                    }
                }
            }
        }.execute();
    }

    /**
     * Travail asynchrone sans valeur de retour, avec callback de succes.
     * Sert pour les actions "fire-and-rafraichir" (ajout, suppression, mise a jour).
     */
    public static void executerAction(Component parent, Runnable travail, Runnable surSucces, Runnable dansTousLesCas) {
        executer(parent, () -> {
            travail.run();
            // No value to return. The success consumer ignores the null.
            return null;
        }, ignore -> {
            if (surSucces != null) {
                surSucces.run();
            }
        }, dansTousLesCas);
    }

    /** Variante sans bloc {@code finalement} via {@link #executerAction(Component, Runnable, Runnable, Runnable)}. */
    public static void executerAction(Component parent, Runnable travail, Runnable surSucces) {
        executerAction(parent, travail, surSucces, null);
    }

    /**
     * Construit le message affiche pour une erreur remontee depuis une tache
     * asynchrone, classee par type d'exception :
     * <ul>
     *   <li>{@link ServiceException} : message metier deja propre, affiche tel quel ;</li>
     *   <li>{@link ConnexionIndisponibleException} : serveur
     *       injoignable (connexion au serveur distant impossible ou perdue) ;</li>
     *   <li>{@link DataAccessException} : message neutre
     *       accompagne de son code incident (corrélation log &harr; utilisateur) ;</li>
     *   <li>tout autre {@link Throwable} : pas de stack trace brute a l'ecran : un
     *       code incident est genere et l'erreur est journalisee.</li>
     * </ul>
     */
    public static String construireMessageErreur(Throwable cause) {
        // The checks are tried in this order, so an exception that matches several types gets the
        // first matching message.
        if (cause instanceof ServiceException) {
            return cause.getMessage();
        }
        if (cause instanceof ConnexionIndisponibleException) {
            return messageServeurInjoignable();
        }
        if (cause instanceof DataAccessException dataAccessException) {
            // Pas de journalisation ici : seul le code incident est repris.
            return Messages.texte("commun.erreur.avecCodeIncident",
                    dataAccessException.getMessage(),
                    dataAccessException.getIdentifiantIncident());
        }
        // Imprevu (bug, NullPointer, erreur Swing...) : on n'expose pas la stack trace a l'utilisateur.
        DataAccessException incident = new DataAccessException(
                Messages.texte("commun.erreur.inattendue"), cause);
        // The cause is passed after the placeholder arguments, so SLF4J logs its stack trace.
        logger.error("Erreur inattendue [{}] interceptée par TacheAsync", incident.getIdentifiantIncident(), cause);
        return Messages.texte("commun.erreur.avecCodeIncident",
                incident.getMessage(), incident.getIdentifiantIncident());
    }
}
