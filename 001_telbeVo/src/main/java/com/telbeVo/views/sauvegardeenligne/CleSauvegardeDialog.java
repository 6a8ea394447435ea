/*
 * Shows the school's backup key as a read-only text document and offers four actions on it: print,
 * save to a text file, re-enter a key, and close. The static entry point asks CleSauvegardeEcole
 * for the code before building anything, so the dialog opens only when that code could be
 * obtained; an IOException becomes an error box instead. The constructor lays out the header, the
 * document and the footer, and the footer buttons then work on the shared document text area. Its
 * content is exactly what gets printed or written to disk, and a successful print or save ends
 * with a reminder to keep the document somewhere safe.
 */
package com.telbeVo.views.sauvegardeenligne;

import com.telbeVo.langues.Messages;
import com.telbeVo.services.sauvegardeenligne.CleSauvegardeEcole;
import com.telbeVo.services.sauvegardeenligne.CodeImprimable;
import com.telbeVo.views.reusables.AppTheme;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialogue qui montre à l'humain la clé de sauvegarde de son école.
 *
 * <p>Toute la mécanique passe par {@link CleSauvegardeEcole} et {@link CodeImprimable}, c'est ici
 * qu'on rassemble les gestes.
 */
public class CleSauvegardeDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(CleSauvegardeDialog.class);

    private final transient Window parent;

    /** Texte du document de clé, imprimé ou enregistré tel quel. */
    private final JTextArea document = new JTextArea();

    /**
     * Private so that callers go through afficher, which supplies the code and handles a failure
     * to read it.
     */
    private CleSauvegardeDialog(Window parent, String code) {
        super(parent, Messages.texte("cleSauvegarde.titre"), ModalityType.APPLICATION_MODAL);
        this.parent = parent;
        setLayout(new BorderLayout(0, 12));
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(16, 18, 14, 18));

        // construireDocument fills the shared document field here, once, and the print and save
        // actions read that field later.
        add(construireAvertissement(), BorderLayout.NORTH);
        add(construireDocument(code), BorderLayout.CENTER);
        add(construirePied(), BorderLayout.SOUTH);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        // pack gives the preferred size, and then each dimension is raised to a floor: a packed
        // 480 by 500 window becomes 560 by 500, and a 600 by 380 one becomes 600 by 420.
        setSize(new Dimension(Math.max(getWidth(), 560), Math.max(getHeight(), 420)));
        setLocationRelativeTo(parent);
    }

    /** Ouvre la boîte de dialogue, modale par rapport à la fenêtre dont elle provient. */
    public static void afficher(Window parent) {
        try {
            // The code is fetched before the constructor runs, so an IOException stops before any
            // window exists; setVisible then blocks until this application-modal dialog is
            // disposed.
            new CleSauvegardeDialog(parent, CleSauvegardeEcole.codeAImprimer()).setVisible(true);
        } catch (IOException e) {
            logger.error("Clé de sauvegarde illisible ou impossible à créer.", e);
            // The exception message is passed into the localized text so the user sees the reason
            // the key could not be read or created.
            JOptionPane.showMessageDialog(parent,
                    Messages.texte("cleSauvegarde.erreur.illisible", e.getMessage()),
                    Messages.texte("cleSauvegarde.titre"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private JPanel construireAvertissement() {
        JPanel entete = new JPanel();
        entete.setLayout(new BoxLayout(entete, BoxLayout.Y_AXIS));
        entete.setOpaque(false);

        JLabel titre = new JLabel(Messages.texte("cleSauvegarde.entete.titre"));
        titre.setFont(titre.getFont().deriveFont(Font.BOLD, 15f));
        entete.add(titre);

        entete.add(Box.createVerticalStrut(6));
        JLabel explication = new JLabel(Messages.texte("cleSauvegarde.entete.explication"));
        explication.setForeground(AppTheme.TEXT_MUTED);
        entete.add(explication);
        return entete;
    }

    private JPanel construireDocument(String code) {
        // The printable document arrives as bytes and is decoded as UTF-8; with editing off, what
        // is printed or saved is exactly what CodeImprimable produced.
        document.setText(new String(CodeImprimable.documentAImprimer(code), StandardCharsets.UTF_8));
        document.setEditable(false);
        document.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        document.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        // Moving the caret back to 0 makes the scroll pane open on the start of the document.
        document.setCaretPosition(0);

        JPanel cadre = new JPanel(new BorderLayout());
        cadre.setOpaque(false);
        cadre.setBorder(BorderFactory.createTitledBorder(Messages.texte("cleSauvegarde.cadre.document")));
        cadre.add(new JScrollPane(document), BorderLayout.CENTER);
        return cadre;
    }

    private JPanel construirePied() {
        JPanel pied = new JPanel(new BorderLayout(0, 8));
        pied.setOpaque(false);

        JLabel consigne = new JLabel(Messages.texte("cleSauvegarde.pied.consigne"));
        consigne.setForeground(AppTheme.TEXT_MUTED);
        pied.add(consigne, BorderLayout.NORTH);

        JPanel boutons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        boutons.setOpaque(false);

        JButton restaurer = new JButton(Messages.texte("cleSauvegarde.action.ressaisir"));
        restaurer.addActionListener(e -> ressaisirUnCode());
        boutons.add(restaurer);

        JButton enregistrer = new JButton(Messages.texte("cleSauvegarde.action.enregistrer"));
        enregistrer.addActionListener(e -> enregistrerDansUnFichier());
        boutons.add(enregistrer);

        JButton imprimer = new JButton(Messages.texte("cleSauvegarde.action.imprimer"));
        imprimer.addActionListener(e -> imprimer());
        boutons.add(imprimer);

        JButton fermer = new JButton(Messages.texte("commun.action.fermer"));
        fermer.addActionListener(e -> dispose());
        boutons.add(fermer);

        pied.add(boutons, BorderLayout.SOUTH);
        return pied;
    }

    private void imprimer() {
        try {
            // JTextComponent.print opens the system print dialog and returns false when the user
            // cancels it, so the reminder follows only a print that went ahead.
            boolean imprime = document.print();
            if (imprime) {
                logger.info("Code de sauvegarde imprimé.");
                confirmerLaMiseAlAbri();
            }
        } catch (Exception e) {
            // Any exception, from PrinterException to a runtime failure in the printing system,
            // ends in a warning box, and the dialog stays open for another attempt.
            logger.error("Impression du code de sauvegarde impossible.", e);
            JOptionPane.showMessageDialog(this,
                    Messages.texte("cleSauvegarde.erreur.impression.corps"),
                    Messages.texte("cleSauvegarde.erreur.impression.titre"),
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /** Enregistre le document de clé dans un fichier texte choisi par l'utilisateur. */
    private void enregistrerDansUnFichier() {
        JFileChooser selecteur = new JFileChooser();
        selecteur.setDialogTitle(Messages.texte("cleSauvegarde.selecteur.titre"));
        // This is only a suggested name; the txt filter narrows the listing, and a name typed by
        // the user is used as is, with no extension added.
        selecteur.setSelectedFile(new File("cle-de-sauvegarde.txt"));
        selecteur.setFileFilter(new FileNameExtensionFilter(Messages.texte("cleSauvegarde.filtre.texte"), "txt"));
        // Cancelling or closing the chooser returns without writing anything.
        if (selecteur.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        Path destination = selecteur.getSelectedFile().toPath();
        try {
            // Files.writeString writes UTF-8 by default, matching how the text was decoded, and
            // replaces an existing file at that path.
            Files.writeString(destination, document.getText());
            logger.info("Code de sauvegarde enregistré vers un fichier.");
            JOptionPane.showMessageDialog(this,
                    Messages.texte("cleSauvegarde.enregistre.corps", destination),
                    Messages.texte("cleSauvegarde.enregistre.titre"),
                    JOptionPane.INFORMATION_MESSAGE);
            // The reminder comes after the success box, so the user sees where the file went
            // before being told to keep it safe.
            confirmerLaMiseAlAbri();
        } catch (IOException e) {
            logger.error("Enregistrement du document de clé impossible.", e);
            JOptionPane.showMessageDialog(this,
                    Messages.texte("cleSauvegarde.erreur.enregistrement.corps"),
                    Messages.texte("cleSauvegarde.erreur.enregistrement.titre"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Replaces the school's key with one typed by the user, once two checks pass: the entry is not
     * blank, and the user explicitly answers yes.
     */
    private void ressaisirUnCode() {
        String saisi = JOptionPane.showInputDialog(this,
                Messages.texte("cleSauvegarde.ressaisie.question"),
                Messages.texte("cleSauvegarde.ressaisie.titre"),
                JOptionPane.QUESTION_MESSAGE);
        // A null value means the input box was cancelled; a blank entry is treated the same way
        // and silently ends the action.
        if (saisi == null || saisi.isBlank()) {
            return;
        }
        int confirmation = JOptionPane.showConfirmDialog(this,
                Messages.texte("cleSauvegarde.remplacement.question"),
                Messages.texte("cleSauvegarde.remplacement.titre"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // Any answer other than Yes, including closing the box, keeps the current key.
        if (confirmation != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            // An unrecognised code comes back as IllegalArgumentException, whose message is shown
            // to the user as is; a failure to store the key comes back as IOException and is also
            // logged.
            CleSauvegardeEcole.restaurerDepuisCode(saisi);
            JOptionPane.showMessageDialog(this,
                    Messages.texte("cleSauvegarde.retablie.corps"),
                    Messages.texte("cleSauvegarde.retablie.titre"),
                    JOptionPane.INFORMATION_MESSAGE);
            // The dialog closes after a restore because the document it shows was built from the
            // previous key.
            dispose();
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    Messages.texte("cleSauvegarde.codeNonReconnu.titre"), JOptionPane.WARNING_MESSAGE);
        } catch (IOException e) {
            logger.error("Écriture de la clé de sauvegarde rétablie impossible.", e);
            JOptionPane.showMessageDialog(this,
                    Messages.texte("cleSauvegarde.erreur.ecriture.corps"),
                    Messages.texte("cleSauvegarde.titre"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Rappelle de mettre le document de clé à l'abri. */
    private void confirmerLaMiseAlAbri() {
        JOptionPane.showMessageDialog(this,
                Messages.texte("cleSauvegarde.miseAlAbri.corps"),
                Messages.texte("cleSauvegarde.miseAlAbri.titre"),
                JOptionPane.INFORMATION_MESSAGE);
    }
}
