package com.telbeVo.views.reusables;

import com.telbeVo.langues.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Attente modale d'un traitement : bloque la fenêtre parente (dialogue modal
 * {@link Dialog.ModalityType#APPLICATION_MODAL}, non fermable), affiche un message et
 * une barre d'attente, exécute le travail dans un {@link SwingWorker}, puis
 * restitue son résultat ou son exception à l'appelant.
 * <p>
 * Principe : ne pas bloquer l'EDT pendant le travail ; la fenêtre reste
 * dans son état, seulement momentanément verrouillée.
 */
public final class AttenteModale {

    /** Largeur du dialogue d'attente, en pixels. */
    private static final int LARGEUR = 420;

    private AttenteModale() {
    }

    /**
     * Exécute le travail dans un {@link SwingWorker} pendant que le dialogue modal
     * s'affiche sur l'EDT. Retourne le résultat du travail, ou en relève la
     * cause réelle.
     *
     * @param parent  composant rattaché à la fenêtre parente (peut être
     *                {@code null})
     * @param titre   titre du dialogue d'attente
     * @param message phrase d'attente affichée au-dessus de la barre
     * @param travail traitement à exécuter hors de l'EDT
     * @param <T>     type du résultat
     * @return résultat du travail
     * @throws Exception exception levée par le travail, déballée de l'
     *                   {@link ExecutionException} du worker
     */
    public static <T> T executer(Component parent, String titre, String message, Callable<T> travail)
            throws Exception {

        // With a null parent, the dialog has no owner and setLocationRelativeTo centres it on the
        // screen.
        Window fenetreParente = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        JDialog dialogue = new JDialog(fenetreParente, titre, Dialog.ModalityType.APPLICATION_MODAL);
        // The user cannot close the dialog; only done() removes it, so the window stays locked
        // until the work ends.
        dialogue.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialogue.setContentPane(construireContenu(message));
        dialogue.pack();
        // pack fixes the height for the message, then the width is forced to LARGEUR (420 px).
        dialogue.setSize(new Dimension(LARGEUR, dialogue.getHeight()));
        dialogue.setLocationRelativeTo(parent);

        SwingWorker<T, Void> worker = new SwingWorker<>() {
            @Override
            protected T doInBackground() throws Exception {
                return travail.call();
            }

            @Override
            protected void done() {
                // done() runs on the EDT once doInBackground has ended, whether it returned or
                // threw, so the dialog always closes.
                dialogue.dispose();
            }
        };

        // The worker starts before the dialog opens. When called on the EDT, done() is queued
        // there and cannot dispose the dialog before setVisible has shown it.
        worker.execute();
        dialogue.setVisible(true); // bloque l'appelant jusqu'à la fin du worker
        try {
            // The worker is finished at this point, so get() returns without waiting.
            return worker.get();
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            // Checked and runtime exceptions are rethrown unchanged. Errors and other Throwables
            // are wrapped in IllegalStateException.
            if (cause instanceof Exception exception) {
                throw exception;
            }
            throw new IllegalStateException(cause);
        }
    }

    // -------------------------------------------------------------------------
    // Construction de la fenêtre
    // -------------------------------------------------------------------------

    private static JPanel construireContenu(String message) {
        JPanel contenu = new JPanel(new BorderLayout(0, 14));
        contenu.setBorder(BorderFactory.createEmptyBorder(22, 24, 22, 24));

        JLabel texte = new JLabel(message, SwingConstants.CENTER);
        texte.setFont(texte.getFont().deriveFont(Font.PLAIN, 13.5f));
        contenu.add(texte, BorderLayout.NORTH);

        JProgressBar barre = new JProgressBar();
        barre.setIndeterminate(true);
        contenu.add(barre, BorderLayout.CENTER);

        JLabel patience = new JLabel(Messages.texte("commun.attente.nePasEteindre"), SwingConstants.CENTER);
        patience.setFont(patience.getFont().deriveFont(Font.PLAIN, 12f));
        // Reading AppTheme loads that class if needed, which also reads the stored preferences.
        patience.setForeground(AppTheme.TEXT_MUTED);
        contenu.add(patience, BorderLayout.SOUTH);

        return contenu;
    }
}
