/*
 * Runs a modal dialog in which a user recovers an account by entering a username, a recovery code
 * and a new password typed twice. The static afficher builds the dialog, blocks until it closes,
 * then returns compteRepris. reprendre checks the fields on the event thread and runs
 * AuthService.reprendreAvecCodeDeRecuperation through TacheAsync; on success it records the
 * username, confirms, shows the newly issued code and disposes. compteRepris stays null after
 * cancel, window close or a failed attempt, and the caller reads that as no account recovered.
 */
package com.telbeVo.views.auth;

import com.telbeVo.langues.Messages;
import com.telbeVo.services.AuthService;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Reprise d'un compte oublié : l'utilisateur saisit son nom d'utilisateur, son
 * <b>code de récupération</b> et un nouveau mot de passe ; en cas de succès, un
 * NOUVEAU code lui est remis.
 *
 * <p>La vérification passe par
 * {@code AuthService.reprendreAvecCodeDeRecuperation}.
 */
public final class RecupererCompteDialog extends JDialog {

    private final JTextField champUtilisateur = new JTextField(22);
    private final JTextField champCode = new JTextField(22);
    private final JPasswordField champNouveau = new JPasswordField(22);
    private final JPasswordField champConfirmation = new JPasswordField(22);
    private final JLabel statut = new JLabel(" ");
    private final JButton valider = new JButton(
            Messages.texte("recuperation.action.valider"), IconeFactory.get("check", 16, AppTheme.TEXT));

    /** Nom du compte effectivement repris (succès), null sinon — c'est ce que
     * la connexion pré-remplit. */
    private String compteRepris;

    /**
     * APPLICATION_MODAL blocks input to every other window of the application, including the login
     * dialog, until this one is disposed.
     */
    private RecupererCompteDialog(Window parent, String nomUtilisateurPropose) {
        super(parent, Messages.texte("recuperation.fenetre.titre"), Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // A null suggestion becomes an empty field, so the caller may pass whatever it has typed
        // or nothing.
        champUtilisateur.setText(nomUtilisateurPropose == null ? "" : nomUtilisateurPropose);
        champCode.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, 15));

        JPanel racine = new JPanel(new BorderLayout(0, 12));
        racine.setBackground(AppTheme.BACKGROUND);
        racine.setBorder(BorderFactory.createEmptyBorder(22, 24, 18, 24));

        // The fixed 380 px HTML width makes the explanation wrap instead of stretching the packed
        // window.
        JLabel explication = new JLabel("<html><div style='width:380px'>"
                + Messages.texte("recuperation.explication") + "</div></html>");
        explication.setForeground(AppTheme.TEXT_MUTED);
        racine.add(explication, BorderLayout.NORTH);

        JPanel formulaire = new JPanel(new GridBagLayout());
        formulaire.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(5, 4, 5, 4);
        c.fill = GridBagConstraints.HORIZONTAL;
        ajouterLigne(formulaire, c, 0, "recuperation.champ.nomUtilisateur", champUtilisateur);
        ajouterLigne(formulaire, c, 1, "recuperation.champ.code", champCode);
        ajouterLigne(formulaire, c, 2, "recuperation.champ.nouveauMotDePasse", champNouveau);
        ajouterLigne(formulaire, c, 3, "recuperation.champ.confirmation", champConfirmation);
        statut.setForeground(AppTheme.DANGER_FG);
        c.gridy = 4; c.gridx = 0; c.gridwidth = 2;
        formulaire.add(statut, c);
        racine.add(formulaire, BorderLayout.CENTER);

        JButton annuler = new JButton(Messages.texte("commun.action.annuler"));
        annuler.addActionListener(e -> dispose());
        valider.addActionListener(e -> reprendre());

        JPanel boutons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        boutons.setOpaque(false);
        boutons.add(annuler);
        boutons.add(valider);
        racine.add(boutons, BorderLayout.SOUTH);

        // Pressing Enter in any field fires valider, so the keyboard path goes through the same
        // checks as a click.
        getRootPane().setDefaultButton(valider);
        setContentPane(racine);
        // pack must run before setLocationRelativeTo so that centring uses the final size.
        pack();
        setLocationRelativeTo(parent);
    }

    /** Ouvre la reprise (modal bloquant). Retourne le nom du compte repris, ou
     * {@code null} si la fenêtre a été quittée sans succès. */
    public static String afficher(Window parent, String nomUtilisateurPropose) {
        RecupererCompteDialog dialogue = new RecupererCompteDialog(parent, nomUtilisateurPropose);
        // setVisible does not return until the modal dialog is disposed, so compteRepris already
        // holds its final value on the next line.
        dialogue.setVisible(true);
        return dialogue.compteRepris;
    }

    private void ajouterLigne(JPanel formulaire, GridBagConstraints c, int ligne,
                              String cle, JComponent champ) {
        // The constraints object is shared across rows, so gridwidth is forced back to 1; each
        // call puts the label in column 0 and the field in column 1 of the given row.
        c.gridy = ligne; c.gridx = 0; c.gridwidth = 1;
        JLabel libelle = new JLabel(Messages.texte(cle));
        libelle.setForeground(AppTheme.TEXT_MUTED);
        formulaire.add(libelle, c);
        c.gridx = 1;
        formulaire.add(champ, c);
    }

    private void reprendre() {
        String utilisateur = champUtilisateur.getText().trim();
        // The code is not trimmed and only rejected when blank: "   " fails the check, while " AB"
        // is sent as typed. The username, by contrast, is trimmed.
        String code = champCode.getText();
        String nouveau = new String(champNouveau.getPassword());
        String confirmation = new String(champConfirmation.getPassword());

        if (utilisateur.isEmpty() || code.isBlank() || nouveau.isEmpty()) {
            statut.setText(Messages.texte("connexion.statut.champsRequis"));
            return;
        }
        // On a mismatch both password fields are cleared, but the username and code stay so the
        // user only retypes the passwords.
        if (!nouveau.equals(confirmation)) {
            statut.setText(Messages.texte("connexion.statut.motsDePasseDifferents"));
            champNouveau.setText("");
            champConfirmation.setText("");
            return;
        }
        // Disabling valider stops a second submission while the background check runs; it is
        // turned back on by the final callback given to TacheAsync.
        valider.setEnabled(false);
        statut.setText(" ");
        TacheAsync.executer(this,
                () -> AuthService.getInstance()
                        .reprendreAvecCodeDeRecuperation(utilisateur, code, nouveau),
                resultat -> {
                    if (!resultat.reussie()) {
                        // The failure message is wrapped at the same 380 px width, and pack then
                        // grows the dialog to the wrapped height.
                        statut.setText("<html><div style='width:380px'>"
                                + resultat.message() + "</div></html>");
                        pack();
                        return;
                    }
                    // compteRepris is set only on this success path, which is what the login
                    // dialog uses to pre-fill its username field.
                    compteRepris = utilisateur;
                    JOptionPane.showMessageDialog(this,
                            Messages.texte("recuperation.succes"),
                            Messages.texte("recuperation.fenetre.titre"),
                            JOptionPane.INFORMATION_MESSAGE);
                    // The recovery code just issued is shown before dispose, so the user sees it
                    // while this dialog is still open.
                    CodeDeRecuperationDialog.afficher(this, utilisateur, resultat.nouveauCode());
                    dispose();
                },
                () -> valider.setEnabled(true));
    }
}
