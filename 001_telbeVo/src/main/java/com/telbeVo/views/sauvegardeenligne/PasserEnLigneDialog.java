/*
 * Form for moving the school online: the user pastes a code, can send a copy to be checked against
 * the local figures, and can then switch over. Both network actions read the code field on the
 * display thread and lock the controls through occuper. They then hand TacheAsync three things:
 * the work, a result handler, and a callback that unlocks the controls. The result of a copy
 * appears as a message comparing the two sets of figures; a completed switch shows the target
 * address and closes the form.
 */
package com.telbeVo.views.sauvegardeenligne;

import com.telbeVo.langues.Messages;
import com.telbeVo.services.passage.MentionDeBascule;
import com.telbeVo.services.passage.PassageEnLigneService;
import com.telbeVo.uikit.forms.GrilleFormulaire;
import com.telbeVo.utils.FormatDateDocument;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Formulaire du passage en ligne : coller le code, envoyer une copie pour vérification, puis basculer.
 * Les actions tournent hors du fil d'affichage ({@link TacheAsync}).
 */
public class PasserEnLigneDialog extends JDialog {

    /**
     * Created fresh in afficher for each form; it supplies the destination address shown under the
     * field and carries out both the copy and the switch.
     */
    private final transient PassageEnLigneService service;
    private final JTextField champCode = new JTextField(22);
    private final JButton boutonCopie = new JButton(Messages.texte("passageEnLigne.action.copie"));
    private final JButton boutonBascule = new JButton(Messages.texte("passageEnLigne.action.bascule"));
    /**
     * A single space rather than an empty string keeps the label's height, so the layout does not
     * jump when the sending status appears; occuper puts the space back.
     */
    private final JLabel statut = new JLabel(" ");

    /**
     * The service is taken as a parameter rather than created here; afficher is the one place that
     * builds it.
     */
    PasserEnLigneDialog(Window parent, PassageEnLigneService service) {
        super(parent, Messages.texte("passageEnLigne.titre"), ModalityType.APPLICATION_MODAL);
        this.service = service;
        setLayout(new BorderLayout(0, 12));
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(16, 18, 14, 18));

        add(construireExplication(), BorderLayout.NORTH);
        add(construireSaisie(), BorderLayout.CENTER);
        add(construirePied(), BorderLayout.SOUTH);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        // The width floor of 600 fits the 540 px text block of the explanation plus the 18 px side
        // borders, while the height stays as packed.
        setSize(new Dimension(Math.max(getWidth(), 600), getHeight()));
        setLocationRelativeTo(parent);
    }

    /** Ouvre le formulaire, modal par rapport à la fenêtre dont il provient. */
    public static void afficher(Window parent) {
        new PasserEnLigneDialog(parent, new PassageEnLigneService()).setVisible(true);
    }

    private Component construireExplication() {
        // Wrapping the HTML content in a 540 px div makes the label wrap its text; both
        // replacements only take effect if the message is enclosed in html tags.
        JLabel explication = new JLabel(
                Messages.texte("passageEnLigne.explication")
                        .replace("<html>", "<html><div style='width:540px'>")
                        .replace("</html>", "</div></html>"));
        explication.setFont(explication.getFont().deriveFont(Font.PLAIN, 13f));
        return explication;
    }

    private Component construireSaisie() {
        JPanel panneau = new JPanel();
        panneau.setLayout(new BoxLayout(panneau, BoxLayout.Y_AXIS));

        GrilleFormulaire ligneCode = new GrilleFormulaire(null, 1);
        champCode.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
        ligneCode.ajouterChamp(Messages.texte("passageEnLigne.code"), champCode);
        ligneCode.setAlignmentX(LEFT_ALIGNMENT);

        // The address comes from the service, so the user sees where the copy and the switch will
        // be sent before acting.
        JLabel destination = new JLabel(Messages.texte("passageEnLigne.destination", service.adresse()));
        destination.setForeground(AppTheme.TEXT_MUTED);
        destination.setBorder(BorderFactory.createEmptyBorder(6, 8, 10, 0));
        destination.setAlignmentX(LEFT_ALIGNMENT);

        statut.setAlignmentX(LEFT_ALIGNMENT);
        statut.setBorder(BorderFactory.createEmptyBorder(4, 8, 0, 0));

        panneau.add(ligneCode);
        panneau.add(destination);
        panneau.add(statut);
        panneau.add(Box.createVerticalGlue());
        return panneau;
    }

    private Component construirePied() {
        // Buttons are aligned to the trailing edge, in the order copy, switch, close.
        JPanel pied = new JPanel(new FlowLayout(FlowLayout.TRAILING, 8, 0));
        boutonCopie.addActionListener(e -> envoyerUneCopie());
        boutonBascule.addActionListener(e -> basculer());
        JButton fermer = new JButton(Messages.texte("passageEnLigne.action.fermer"));
        fermer.addActionListener(e -> dispose());
        pied.add(boutonCopie);
        pied.add(boutonBascule);
        pied.add(fermer);
        return pied;
    }

    /** Envoie une copie pour vérification ; les chiffres reçus sont montrés à côté de ceux du poste. */
    private void envoyerUneCopie() {
        // The text is read here, on the display thread, and captured in a local, so the background
        // work never touches the Swing field.
        String code = champCode.getText();
        // Locking before starting the task keeps a second click from launching another send while
        // the first one is still running.
        occuper(true);
        TacheAsync.executer(this,
                () -> service.envoyerUneCopie(code),
                this::montrer,
                () -> occuper(false));
    }

    /** Une confirmation précède le basculement. */
    private void basculer() {
        // Only OK goes on; Cancel or closing the box leaves everything as it was.
        int choix = JOptionPane.showConfirmDialog(this,
                Messages.texte("passageEnLigne.bascule.confirmation"),
                Messages.texte("passageEnLigne.titre"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (choix != JOptionPane.OK_OPTION) {
            return;
        }
        String code = champCode.getText();
        occuper(true);
        TacheAsync.executer(this,
                () -> service.basculer(code),
                this::conclure,
                () -> occuper(false));
    }

    /**
     * Disables the copy and switch buttons and the code field while a send runs, and shows the
     * sending status; the close button is left enabled.
     */
    private void occuper(boolean occupe) {
        boutonCopie.setEnabled(!occupe);
        boutonBascule.setEnabled(!occupe);
        champCode.setEnabled(!occupe);
        statut.setText(occupe ? Messages.texte("passageEnLigne.statut.envoi") : " ");
    }

    private void montrer(PassageEnLigneService.ResultatCopie resultat) {
        // The message text must contain a closing html tag, because each following paragraph is
        // inserted just before its last occurrence.
        StringBuilder message = new StringBuilder(Messages.texte("passageEnLigne.copie.recue",
                resultat.recue().nomEcole(),
                resultat.duPoste().eleves(), resultat.recue().bilan().eleves(),
                resultat.duPoste().paiements(), resultat.recue().bilan().paiements()));
        // The insertions happen in sequence, so the paragraphs appear in this order: the verdict
        // on the figures, then the erasure date if one was received, then the count of supporting
        // documents left.
        message.insert(message.lastIndexOf("</html>"), "<br><br>"
                + Messages.texte(resultat.memesChiffres()
                        ? "passageEnLigne.copie.concorde" : "passageEnLigne.copie.differe"));
        resultat.recue().dateDEffacement().ifPresent(jour ->
                message.insert(message.lastIndexOf("</html>"), "<br><br>"
                        + Messages.texte("passageEnLigne.copie.effacement",
                                FormatDateDocument.formaterJour(jour))));
        // The count paragraph appears only when at least one supporting document was left; zero
        // adds nothing.
        if (resultat.recue().justificatifsLaisses() > 0) {
            message.insert(message.lastIndexOf("</html>"), "<br><br>"
                    + Messages.texte("passageEnLigne.copie.justificatifs",
                            resultat.recue().justificatifsLaisses()));
        }
        // The same memesChiffres flag picks both the verdict text and the icon: information when
        // the figures match, warning when they differ.
        JOptionPane.showMessageDialog(this, message.toString(),
                Messages.texte("passageEnLigne.titre"),
                resultat.memesChiffres() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Called with the result of a successful switch; the address in the message comes from the
     * returned mention rather than from the service.
     */
    private void conclure(MentionDeBascule mention) {
        JOptionPane.showMessageDialog(this,
                Messages.texte("passageEnLigne.bascule.faite", mention.adresse()),
                Messages.texte("passageEnLigne.titre"),
                JOptionPane.INFORMATION_MESSAGE);
        // The form closes once the switch is done, because its code field and actions no longer
        // apply.
        dispose();
    }
}
