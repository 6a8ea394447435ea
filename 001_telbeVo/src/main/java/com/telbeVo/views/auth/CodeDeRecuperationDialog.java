/*
 * Shows a user's recovery code in a read-only monospace text area and can send that text to the
 * printer. The static afficher builds the dialog and blocks until the user confirms with the
 * "range" button, which disposes it. Printing reuses the same text area, so what is printed
 * matches what is shown.
 */
package com.telbeVo.views.auth;

import com.telbeVo.langues.Messages;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.IconeFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.print.PrinterException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Affichage du code de récupération, avec impression.
 *
 * <p>L'utilisateur doit pouvoir mettre le code en lieu sûr — ou l'imprimer —
 * <em>avant</em> de quitter le dialogue.
 */
public final class CodeDeRecuperationDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(CodeDeRecuperationDialog.class);

    /** Le document non éditable — c'est lui qui est imprimé. */
    private final JTextArea document = new JTextArea();

    private CodeDeRecuperationDialog(final Window parent, final String nomUtilisateur,
                                     final String code) {
        super(parent, Messages.texte("codeRecuperation.fenetre.titre"), ModalityType.APPLICATION_MODAL);
        // The window's close control is ignored, so the only way out shown here is the confirm
        // button, which calls dispose().
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        final JPanel racine = new JPanel(new BorderLayout(0, 14));
        racine.setBackground(AppTheme.BACKGROUND);
        racine.setBorder(BorderFactory.createEmptyBorder(22, 24, 18, 24));

        // The fixed-width HTML div makes the label wrap the explanation at about 420 pixels
        // instead of stretching the dialog into one long line.
        final JLabel explication = new JLabel(
                "<html><div style='width:420px'>" + Messages.texte("codeRecuperation.explication") + "</div></html>");
        explication.setForeground(AppTheme.TEXT);
        racine.add(explication, BorderLayout.NORTH);

        // Le code est mis en évidence dans un cadre monospace, bien lisible.
        document.setText(Messages.texte("codeRecuperation.document", nomUtilisateur, code));
        document.setEditable(false);
        document.setFont(new Font(Font.MONOSPACED, Font.BOLD, 15));
        document.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        racine.add(document, BorderLayout.CENTER);

        final JButton imprimer = new JButton(Messages.texte("codeRecuperation.action.imprimer"),
                IconeFactory.get("printer", 16, AppTheme.TEXT));
        imprimer.addActionListener(e -> imprimer());
        final JButton range = new JButton(Messages.texte("codeRecuperation.action.range"),
                IconeFactory.get("check", 16, AppTheme.TEXT));
        range.addActionListener(e -> dispose());
        final JPanel boutons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        boutons.setOpaque(false);
        boutons.add(imprimer);
        boutons.add(range);
        racine.add(boutons, BorderLayout.SOUTH);

        setContentPane(racine);
        // pack() sizes the dialog from its children's preferred sizes. It must run before
        // setLocationRelativeTo so that centring uses the final size.
        pack();
        setLocationRelativeTo(parent);
    }

    /** Ouvre le dialogue ; ne revient qu'une fois le code « rangé » par l'utilisateur. */
    public static void afficher(final Window parent, final String nomUtilisateur, final String code) {
        // Because the dialog is application-modal, setVisible(true) blocks the caller until
        // dispose() runs.
        new CodeDeRecuperationDialog(parent, nomUtilisateur, code).setVisible(true);
    }

    private void imprimer() {
        try {
            // JTextArea.print() opens the print dialog and prints the area's current text. A
            // cancelled dialog returns normally, while a printing failure throws PrinterException.
            document.print();
        } catch (final PrinterException e) {
            // Only the exception message is logged, never the document text containing the code.
            // The dialog stays open so the user can retry or copy the code.
            logger.warn("Impression du code de récupération impossible : {}", e.getMessage());
            JOptionPane.showMessageDialog(this, Messages.texte("codeRecuperation.impressionImpossible"),
                    Messages.texte("codeRecuperation.fenetre.titre"), JOptionPane.WARNING_MESSAGE);
        }
    }
}
