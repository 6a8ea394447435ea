/*
 * Shows a modal window describing one available update and, on request, has MiseAJourService
 * prepare its installer off the event thread, then asks whether to run it. The private constructor
 * builds a header, a notes area and a footer from the MiseAJourDisponible it receives, so callers
 * open it through afficher. The download button starts the background preparation. The resulting
 * installer path goes to the install prompt, which either launches the installer and exits the JVM
 * or closes the window and leaves the installer in place.
 */
package com.telbeVo.views.miseajour;

import com.telbeVo.langues.Messages;
import com.telbeVo.services.miseajour.MiseAJourDisponible;
import com.telbeVo.services.miseajour.MiseAJourService;
import com.telbeVo.utils.CheminDocumentsProfil;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fenêtre qui présente la version trouvée (numéro, taille, notes de version)
 * et lance la préparation de la mise à jour en tâche de fond.
 *
 * <p>Une fois l'installeur prêt, l'installation est proposée explicitement
 * (OK → lancement puis fermeture de l'application ; Annuler → l'installeur
 * reste conservé).</p>
 */
public class MiseAJourDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(MiseAJourDialog.class);

    /**
     * Marked transient because JDialog is serializable; these collaborators are excluded from the
     * dialog's serialized state.
     */
    private final transient MiseAJourService service;
    private final transient MiseAJourDisponible miseAJour;

    /**
     * A field rather than a local because lancerLaPreparation disables it during preparation and
     * the last callback given to TacheAsync re-enables it.
     */
    private final JButton boutonTelecharger = new JButton(Messages.texte("miseAJour.action.telecharger"));
    /**
     * Starts as a single space rather than empty text so the label already takes a line's height
     * before any status appears; it is reset to the same value when preparation stops.
     */
    private final JLabel etat = new JLabel(" ");

    private MiseAJourDialog(Window parent, MiseAJourService service, MiseAJourDisponible miseAJour) {
        super(parent, Messages.texte("miseAJour.fenetre.titre"), Dialog.ModalityType.APPLICATION_MODAL);
        this.service = service;
        this.miseAJour = miseAJour;

        // Puts a 12 px vertical gap between the three BorderLayout regions filled below.
        setLayout(new BorderLayout(0, 12));
        ((javax.swing.JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(16, 18, 14, 18));

        add(construireEnTete(), BorderLayout.NORTH);
        add(construireNotes(), BorderLayout.CENTER);
        add(construirePied(), BorderLayout.SOUTH);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        // pack computes the preferred size first, then the window is enlarged to at least 520 by
        // 380; for example, a packed 430 by 300 becomes 520 by 380, while a packed width of 600
        // stays 600.
        setSize(new Dimension(Math.max(getWidth(), 520), Math.max(getHeight(), 380)));
        setLocationRelativeTo(parent);
    }

    /**
     * Does not return until the dialog is disposed, because setVisible(true) blocks on an
     * APPLICATION_MODAL dialog.
     */
    public static void afficher(Window parent, MiseAJourService service, MiseAJourDisponible miseAJour) {
        new MiseAJourDialog(parent, service, miseAJour).setVisible(true);
    }

    private JPanel construireEnTete() {
        JPanel entete = new JPanel();
        entete.setLayout(new BoxLayout(entete, BoxLayout.Y_AXIS));
        entete.setOpaque(false);

        JLabel titre = new JLabel(Messages.texte("miseAJour.version", miseAJour.version()));
        titre.setFont(titre.getFont().deriveFont(Font.BOLD, 16f));
        entete.add(titre);
        entete.add(Box.createVerticalStrut(4));

        // A size below one megabyte, including 0, is shown as 1, so the label never reads zero.
        JLabel taille = new JLabel(Messages.texte("miseAJour.taille",
                Math.max(1L, miseAJour.tailleMegaoctets())));
        taille.setForeground(AppTheme.TEXT_MUTED);
        entete.add(taille);
        return entete;
    }

    private JScrollPane construireNotes() {
        JTextArea notes = new JTextArea(miseAJour.notes());
        notes.setEditable(false);
        notes.setLineWrap(true);
        notes.setWrapStyleWord(true);
        notes.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JScrollPane defilement = new JScrollPane(notes);
        defilement.setBorder(BorderFactory.createTitledBorder(Messages.texte("miseAJour.notes.titre")));
        return defilement;
    }

    private JPanel construirePied() {
        JPanel pied = new JPanel(new BorderLayout(0, 8));
        pied.setOpaque(false);

        // The html wrapper lets the JLabel wrap a long warning over several lines instead of
        // cutting it off on one line.
        JLabel avertissement = new JLabel("<html>" + Messages.texte("miseAJour.avertissementSauvegarde")
                + "</html>");
        avertissement.setForeground(AppTheme.TEXT_MUTED);
        pied.add(avertissement, BorderLayout.NORTH);

        // This is the shared etat label that lancerLaPreparation later writes the progress text
        // into.
        etat.setForeground(AppTheme.TEXT_MUTED);
        pied.add(etat, BorderLayout.CENTER);

        JPanel boutons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        boutons.setOpaque(false);

        JButton plusTard = new JButton(Messages.texte("miseAJour.action.plusTard"));
        // "Later" only disposes the dialog and makes no call to the service.
        plusTard.addActionListener(e -> dispose());
        boutons.add(plusTard);

        boutonTelecharger.addActionListener(e -> lancerLaPreparation());
        boutons.add(boutonTelecharger);

        pied.add(boutons, BorderLayout.SOUTH);
        return pied;
    }

    /** Lance la préparation de la mise à jour en tâche de fond ; propose ensuite l'installation. */
    private void lancerLaPreparation() {
        // Disabling the button first stops a second click from starting another preparation while
        // one is running.
        boutonTelecharger.setEnabled(false);
        etat.setText(Messages.texte("miseAJour.statut.preparation"));

        // The target folder is resolved here on the event thread and captured by the background
        // lambda.
        Path dossier = CheminDocumentsProfil.getDossierSauvegardes();
        // service.preparer runs in the background and its returned Path goes to
        // proposerDInstaller; the last callback restores the button and blanks the status so the
        // user can try again.
        TacheAsync.executer(this,
                () -> service.preparer(miseAJour, dossier),
                this::proposerDInstaller,
                () -> {
                    boutonTelecharger.setEnabled(true);
                    etat.setText(" ");
                });
    }

    private void proposerDInstaller(Path installeur) {
        int reponse = JOptionPane.showConfirmDialog(this,
                Messages.texte("miseAJour.question.installer"),
                Messages.texte("miseAJour.titre.installer", miseAJour.version()),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.INFORMATION_MESSAGE);
        // Any answer other than OK counts as declining, including closing the confirmation box;
        // the message then shows the installer path so it can be found later.
        if (reponse != JOptionPane.OK_OPTION) {
            JOptionPane.showMessageDialog(this,
                    Messages.texte("miseAJour.installeurConserve", installeur),
                    Messages.texte("miseAJour.titre.installeurPret"),
                    JOptionPane.INFORMATION_MESSAGE);
            dispose();
            return;
        }
        // Only an explicit OK reaches the launch step.
        lancerPuisQuitter(installeur);
    }

    /** Ouvre l'installeur puis ferme l'application. */
    private void lancerPuisQuitter(Path installeur) {
        try {
            // Desktop.open hands the file to the platform's file association; when the OPEN action
            // is unavailable, the installer path is started directly as a process.
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(installeur.toFile());
            } else {
                new ProcessBuilder(installeur.toString()).start();
            }
            logger.info("Installeur de la version {} lancé ; fermeture de l'application.", miseAJour.version());
            // The exit is queued with invokeLater so the current event handler can return before
            // the JVM stops.
            SwingUtilities.invokeLater(() -> System.exit(0));
        } catch (Exception e) {
            // Any failure from opening the file or starting the process lands here; the user is
            // shown the installer path to run it by hand, and the application keeps running.
            logger.error("Lancement de l'installeur impossible.", e);
            JOptionPane.showMessageDialog(this,
                    Messages.texte("miseAJour.lancementImpossible", installeur),
                    Messages.texte("miseAJour.titre.lancementManuel"),
                    JOptionPane.WARNING_MESSAGE);
            dispose();
        }
    }
}
