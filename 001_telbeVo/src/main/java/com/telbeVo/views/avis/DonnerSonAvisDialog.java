/*
 * Builds a modal dialog where the user picks an optional rating, writes a required message and an
 * optional contact, then sends them. The send button is enabled only while the message holds
 * non-blank text, which a document listener on the text area keeps up to date. Sending reads the
 * three fields, then passes them to an EnvoiDeLAvis through TacheAsync. On success it shows a
 * thank-you box and closes the dialog. afficher wires the dialog to AvisService, while the package
 * constructor accepts any EnvoiDeLAvis.
 */
package com.telbeVo.views.avis;

import com.telbeVo.langues.Messages;
import com.telbeVo.services.avis.AvisService;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Fenêtre permettant à un utilisateur de saisir et d’envoyer un avis. */
public class DonnerSonAvisDialog extends JDialog {

    /**
     * Marked transient because JDialog is Serializable but a method reference such as
     * service::envoyer need not be.
     */
    private final transient EnvoiDeLAvis envoi;

    @FunctionalInterface
    interface EnvoiDeLAvis {
        /**
         * note is null when the "no rating" entry is selected; an IOException is left for
         * TacheAsync to handle.
         */
        void envoyer(Integer note, String message, String contact) throws IOException;
    }

    /** Une note proposée dans la liste déroulante. */
    record ChoixDeNote(Integer note, String libelle) {
        /**
         * The default JComboBox renderer displays toString, so this makes the list show the
         * localized label instead of the record's generated text.
         */
        @Override
        public String toString() {
            return libelle;
        }
    }

    /**
     * Filled in construireSaisie with a "none" entry first, followed by ratings 5 down to 1.
     */
    final JComboBox<ChoixDeNote> note = new JComboBox<>();
    final JTextArea message = new JTextArea(8, 48);
    final JTextField contact = new JTextField(32);
    final JButton boutonEnvoyer = new JButton(Messages.texte("avis.action.envoyer"));

    /**
     * Starts as a single space instead of empty text so the label keeps a line of height and the
     * footer does not shift when a status appears.
     */
    private final JLabel etat = new JLabel(" ");

    DonnerSonAvisDialog(Window parent, EnvoiDeLAvis envoi) {
        // APPLICATION_MODAL blocks input to the application's other windows until this dialog is
        // disposed.
        super(parent, Messages.texte("avis.fenetre.titre"), Dialog.ModalityType.APPLICATION_MODAL);
        this.envoi = envoi;

        setLayout(new BorderLayout(0, 12));
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(16, 18, 14, 18));

        // The fixed-width div makes the HTML label wrap a long introduction instead of widening
        // the dialog.
        var introduction = new JLabel("<html><div style='width:420px'>"
                + Messages.texte("avis.introduction") + "</div></html>");
        add(introduction, BorderLayout.NORTH);
        add(construireSaisie(), BorderLayout.CENTER);
        add(construirePied(), BorderLayout.SOUTH);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        pack();
        // pack gives the natural size, which is then raised to at least 560×460; for example, a
        // packed 500×480 becomes 560×480.
        setSize(new Dimension(Math.max(getWidth(), 560), Math.max(getHeight(), 460)));
        setLocationRelativeTo(parent);
    }

    public static void afficher(Window parent) {
        var service = new AvisService();
        // Because the dialog is modal, setVisible(true) returns only once the dialog is closed.
        new DonnerSonAvisDialog(parent, service::envoyer).setVisible(true);
    }

    // ---------- Construction ----------

    private JPanel construireSaisie() {
        var saisie = new JPanel();
        saisie.setLayout(new BoxLayout(saisie, BoxLayout.Y_AXIS));
        saisie.setOpaque(false);

        // Note (optionnelle).
        note.addItem(new ChoixDeNote(null, Messages.texte("avis.note.aucune")));
        for (int n = 5; n >= 1; n--) {
            note.addItem(new ChoixDeNote(n, Messages.texte("avis.note." + n)));
        }
        saisie.add(libelle("avis.note.libelle"));
        saisie.add(aGauche(note));
        saisie.add(Box.createVerticalStrut(10));

        // Message (obligatoire).
        message.setLineWrap(true);
        message.setWrapStyleWord(true);
        // All three events lead to activerLEnvoi, so typing, deleting or pasting each recheck the
        // message.
        message.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { activerLEnvoi(); }
            @Override public void removeUpdate(DocumentEvent e) { activerLEnvoi(); }
            @Override public void changedUpdate(DocumentEvent e) { activerLEnvoi(); }
        });
        saisie.add(libelle("avis.message.libelle"));
        saisie.add(aGauche(new JScrollPane(message)));
        saisie.add(Box.createVerticalStrut(10));

        // Contact (facultatif).
        saisie.add(libelle("avis.contact.libelle"));
        saisie.add(aGauche(contact));
        return saisie;
    }

    private JPanel construirePied() {
        var pied = new JPanel(new BorderLayout(0, 8));
        pied.setOpaque(false);

        etat.setForeground(AppTheme.TEXT_MUTED);
        pied.add(etat, BorderLayout.CENTER);

        var boutons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        boutons.setOpaque(false);
        var annuler = new JButton(Messages.texte("avis.action.annuler"));
        annuler.addActionListener(e -> dispose());
        boutons.add(annuler);
        // Starts disabled because the message is empty and the listener only reacts to later
        // changes.
        boutonEnvoyer.setEnabled(false);
        boutonEnvoyer.addActionListener(e -> envoyer());
        boutons.add(boutonEnvoyer);
        pied.add(boutons, BorderLayout.SOUTH);
        return pied;
    }

    private void activerLEnvoi() {
        // isBlank treats whitespace-only text as empty, so "   " keeps the button disabled.
        boutonEnvoyer.setEnabled(!message.getText().isBlank());
    }

    // ---------- Envoi (asynchrone) ----------

    /** Envoie l’avis sans bloquer l’interface. */
    void envoyer() {
        // Disabled before the task starts so a second click cannot send the same opinion twice.
        boutonEnvoyer.setEnabled(false);
        etat.setText(Messages.texte("avis.statut.envoi"));
        ChoixDeNote choisie = (ChoixDeNote) note.getSelectedItem();
        // getSelectedItem can return null; in that case the rating is sent as null.
        Integer laNote = choisie == null ? null : choisie.note();
        // The values are read here on the calling thread, so the background work never touches
        // Swing components.
        String leMessage = message.getText();
        String leContact = contact.getText();
        TacheAsync.executer(this, () -> {
            envoi.envoyer(laNote, leMessage, leContact);
            return Boolean.TRUE;
        }, parti -> {
            // The Boolean result is ignored; a thank-you box is shown, and dispose then closes the
            // form.
            JOptionPane.showMessageDialog(this,
                    "<html><div style='width:380px'>" + Messages.texte("avis.merci") + "</div></html>",
                    Messages.texte("avis.fenetre.titre"), JOptionPane.INFORMATION_MESSAGE);
            dispose();
        }, () -> {
            // The last callback clears the status and calls activerLEnvoi, which re-enables
            // sending only if the message is still non-blank.
            etat.setText(" ");
            activerLEnvoi();
        });
    }

    // ---------- Outils d’assemblage ----------

    private static JLabel libelle(String cle) {
        var libelle = new JLabel(Messages.texte(cle));
        // BoxLayout positions children by alignmentX; giving every child LEFT_ALIGNMENT lines them
        // all up on the left edge.
        libelle.setAlignmentX(LEFT_ALIGNMENT);
        return libelle;
    }

    private static <T extends JComponent> T aGauche(T composant) {
        composant.setAlignmentX(LEFT_ALIGNMENT);
        return composant;
    }
}
