/*
 * Builds a modal dialog that shows the signed-in user's username, full name and roles, and lets
 * that user change their own password. The user is read once from AuthService in the constructor,
 * which then builds the layout, packs it and binds Escape to close; afficher constructs the dialog
 * and shows it, and setVisible blocks until it closes because the dialog is modal. The three
 * password fields and the status label are shared between the layout code and changerMotDePasse.
 * That handler checks the input locally, delegates the change to UtilisateurController and reports
 * the outcome in the status label. Users with the ADMIN role also get a button that generates a
 * new recovery code through AuthService.
 */
package com.telbeVo.views.utilisateurViews;

import com.telbeVo.controllers.UtilisateurController;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.services.AuthService;
import com.telbeVo.views.auth.CodeDeRecuperationDialog;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.RaccourcisClavier;
import com.telbeVo.views.reusables.ReglagesDialogue;
import com.telbeVo.views.reusables.RoundedPanel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;

/**
 * Fenêtre du profil de l'utilisateur connecté : informations personnelles et changement de mot de
 * passe par l'utilisateur lui-même. Déclenchée depuis le popup du profil (voir
 * {@link ProfilPopup}). Modale.
 */
public class ProfilDialog extends JDialog {

    /**
     * Created per dialog instance and used only by changerMotDePasse.
     */
    private final UtilisateurController utilisateurController = new UtilisateurController();
    /**
     * Captured once at construction and never refreshed while the dialog is open;
     * construireInterface calls its getters with no null check, so a signed-in user is a
     * precondition.
     */
    private final Utilisateur utilisateurConnecte;

    private final JPasswordField champAncienMotDePasse = new JPasswordField(16);
    private final JPasswordField champNouveauMotDePasse = new JPasswordField(16);
    private final JPasswordField champConfirmationMotDePasse = new JPasswordField(16);
    /**
     * Starts as a single space so the label already has a text height before any message appears.
     */
    private final JLabel labelStatut = new JLabel(" ");

    private ProfilDialog(Frame parent) {
        super(parent, Messages.texte("profil.titre"), true);
        // Read before construireInterface because the info rows and the ADMIN check depend on it.
        this.utilisateurConnecte = AuthService.getInstance().getUtilisateurConnecte();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        construireInterface();
        // Packing first gives the dialog its preferred size before
        // ReglagesDialogue.ajusterApresPack adjusts it relative to parent.
        pack();
        ReglagesDialogue.ajusterApresPack(this, parent, 0, 0);
        RaccourcisClavier.fermerAvecEchap(this);
    }

    private void construireInterface() {
        JPanel racine = new JPanel(new BorderLayout(0, 14));
        racine.setBackground(AppTheme.BACKGROUND);
        racine.setBorder(BorderFactory.createEmptyBorder(24, 26, 22, 26));

        JLabel titre = new JLabel(Messages.texte("profil.titre"));
        titre.setFont(titre.getFont().deriveFont(Font.PLAIN, 18f));
        titre.setForeground(AppTheme.TEXT);
        JLabel sousTitre = new JLabel(Messages.texte("profil.sousTitre"));
        sousTitre.setFont(sousTitre.getFont().deriveFont(Font.PLAIN, 12.5f));
        sousTitre.setForeground(AppTheme.TEXT_MUTED);
        sousTitre.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        JPanel entete = new JPanel();
        entete.setOpaque(false);
        entete.setLayout(new BoxLayout(entete, BoxLayout.Y_AXIS));
        titre.setAlignmentX(LEFT_ALIGNMENT);
        sousTitre.setAlignmentX(LEFT_ALIGNMENT);
        entete.add(titre);
        entete.add(sousTitre);

        // --- Carte : informations de l'utilisateur + changement de mot de passe ---
        RoundedPanel carte = new RoundedPanel(10);
        carte.setLayout(new GridBagLayout());
        // A single constraints object is reused for every cell, so each block that spans two
        // columns or changes insets resets them afterwards; otherwise later cells would inherit
        // the wider span or the larger top inset.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 6, 6, 6);
        c.fill = GridBagConstraints.HORIZONTAL;

        // Row counter: the three info rows return 3, so the separator lands on row 3, the heading
        // on 4, the password fields on 5 to 7, the status on 8 and the buttons on 9.
        int ligne = 0;
        ligne = ajouterLigneInfo(carte, c, ligne, Messages.texte("profil.champ.nomUtilisateur"),
                utilisateurConnecte.getUsername());
        ligne = ajouterLigneInfo(carte, c, ligne, Messages.texte("profil.champ.nomComplet"),
                utilisateurConnecte.getNomComplet());
        ligne = ajouterLigneInfo(carte, c, ligne, Messages.texte("profil.champ.roles"),
                utilisateurConnecte.getRolesLibelle());

        // The separator spans both the label and value columns.
        c.gridy = ligne; c.gridx = 0; c.gridwidth = 2;
        carte.add(new JSeparator(), c);
        c.gridwidth = 1;

        ligne++;
        JLabel sousTitreMotDePasse = new JLabel(Messages.texte("profil.titre.changerMotDePasse"));
        sousTitreMotDePasse.setFont(sousTitreMotDePasse.getFont().deriveFont(Font.BOLD, 13f));
        sousTitreMotDePasse.setForeground(AppTheme.TEXT);
        // The larger top inset of 10 separates the password heading from the separator above it.
        c.gridy = ligne; c.gridx = 0; c.gridwidth = 2; c.insets = new Insets(10, 6, 6, 6);
        carte.add(sousTitreMotDePasse, c);
        c.gridwidth = 1; c.insets = new Insets(6, 6, 6, 6);

        ligne++;
        c.gridy = ligne; c.gridx = 0;
        carte.add(libelleChamp(Messages.texte("profil.champ.motDePasseActuel")), c);
        c.gridx = 1;
        carte.add(champAncienMotDePasse, c);

        ligne++;
        c.gridy = ligne; c.gridx = 0;
        carte.add(libelleChamp(Messages.texte("profil.champ.nouveauMotDePasse")), c);
        c.gridx = 1;
        carte.add(champNouveauMotDePasse, c);

        ligne++;
        c.gridy = ligne; c.gridx = 0;
        carte.add(libelleChamp(Messages.texte("profil.champ.confirmerMotDePasse")), c);
        c.gridx = 1;
        carte.add(champConfirmationMotDePasse, c);

        ligne++;
        // The label starts in the danger colour; changerMotDePasse switches the colour to match
        // each outcome.
        labelStatut.setFont(labelStatut.getFont().deriveFont(Font.ITALIC, 13.5f));
        labelStatut.setForeground(AppTheme.DANGER_FG);
        c.gridy = ligne; c.gridx = 0; c.gridwidth = 2;
        carte.add(labelStatut, c);
        c.gridwidth = 1;

        // --- Boutons ---
        ligne++;
        JPanel boutonsBas = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        boutonsBas.setOpaque(false);
        JButton boutonFermer = new JButton(Messages.texte("commun.action.fermer"),
                IconeFactory.get("x", 16, AppTheme.TEXT));
        boutonFermer.addActionListener(e -> dispose());
        JButton boutonEnregistrer = new JButton(Messages.texte("profil.action.changerMotDePasse"),
                IconeFactory.get("save", 16, AppTheme.TEXT));
        boutonEnregistrer.addActionListener(this::changerMotDePasse);
        // Only ADMIN users get this button, and it appears left of Close and Save because it is
        // added first.
        if (utilisateurConnecte.aLeRole("ADMIN")) {
            JButton boutonCode = new JButton(Messages.texte("profil.action.nouveauCodeRecuperation"),
                    IconeFactory.get("printer", 16, AppTheme.TEXT));
            boutonCode.addActionListener(e -> remettreUnCodeDeRecuperation());
            // The recovery-code and Save buttons are registered with EtatConnexionUI; Close is
            // not.
            EtatConnexionUI.enregistrerBoutonEcriture(boutonCode);
            boutonsBas.add(boutonCode);
        }
        boutonsBas.add(boutonFermer);
        boutonsBas.add(boutonEnregistrer);
        EtatConnexionUI.enregistrerBoutonEcriture(boutonEnregistrer);
        c.gridy = ligne; c.gridx = 0; c.gridwidth = 2; c.insets = new Insets(14, 6, 6, 6);
        carte.add(boutonsBas, c);

        // Pressing Enter in any password field fires the same handler as the Save button.
        champAncienMotDePasse.addActionListener(this::changerMotDePasse);
        champNouveauMotDePasse.addActionListener(this::changerMotDePasse);
        champConfirmationMotDePasse.addActionListener(this::changerMotDePasse);

        racine.add(entete, BorderLayout.NORTH);
        racine.add(carte, BorderLayout.CENTER);
        setContentPane(racine);
    }

    /**
     * Puts the label in column 0 and the value in column 1 of the given row, then returns the next
     * row index so calls can be chained. A null value is shown as empty text.
     */
    private int ajouterLigneInfo(RoundedPanel carte, GridBagConstraints c, int ligne,
                                 String libelle, String valeur) {
        c.gridy = ligne; c.gridx = 0;
        carte.add(libelleChamp(libelle), c);
        JLabel labelValeur = new JLabel(valeur == null ? "" : valeur);
        labelValeur.setFont(labelValeur.getFont().deriveFont(Font.PLAIN, 13.5f));
        labelValeur.setForeground(AppTheme.TEXT);
        c.gridx = 1;
        carte.add(labelValeur, c);
        return ligne + 1;
    }

    private JLabel libelleChamp(String texte) {
        JLabel label = new JLabel(texte);
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 13.5f));
        label.setForeground(AppTheme.TEXT_MUTED);
        return label;
    }

    /**
     * Checks run in this order: a missing field, then a mismatch, then the controller call. For
     * example, current "a", new "b" and confirmation "c" stop at the mismatch: the new and
     * confirmation fields are cleared and the current one is kept. Only ServiceException is caught
     * here.
     */
    private void changerMotDePasse(ActionEvent e) {
        // getPassword returns a char array; it is turned into a String for the checks and the
        // controller call.
        String ancien = new String(champAncienMotDePasse.getPassword());
        String nouveau = new String(champNouveauMotDePasse.getPassword());
        String confirmation = new String(champConfirmationMotDePasse.getPassword());

        // If any of the three fields is empty, the handler stops before contacting the controller.
        if (ancien.isEmpty() || nouveau.isEmpty() || confirmation.isEmpty()) {
            labelStatut.setForeground(AppTheme.DANGER_FG);
            labelStatut.setText(Messages.texte("profil.erreur.champsRequis"));
            return;
        }
        if (!nouveau.equals(confirmation)) {
            labelStatut.setForeground(AppTheme.DANGER_FG);
            labelStatut.setText(Messages.texte("profil.erreur.confirmationDifferente"));
            champNouveauMotDePasse.setText("");
            champConfirmationMotDePasse.setText("");
            return;
        }
        try {
            // Checking the current password is left to the controller; this dialog only checks
            // that the new value matches its confirmation.
            utilisateurController.changerMotDePasse(utilisateurConnecte.getId(), ancien, nouveau);
            // The fields are cleared only after the controller returns normally; on a
            // ServiceException the typed values stay in place and the exception's message is shown
            // as is.
            champAncienMotDePasse.setText("");
            champNouveauMotDePasse.setText("");
            champConfirmationMotDePasse.setText("");
            labelStatut.setForeground(AppTheme.SUCCESS_FG);
            labelStatut.setText(Messages.texte("profil.succes.motDePasse"));
        } catch (ServiceException ex) {
            labelStatut.setForeground(AppTheme.DANGER_FG);
            labelStatut.setText(ex.getMessage());
        }
    }

    /** Remet un nouveau code de récupération à l'administrateur connecté. */
    private void remettreUnCodeDeRecuperation() {
        // Asks for confirmation before generating anything.
        int reponse = JOptionPane.showConfirmDialog(this,
                Messages.texte("profil.question.nouveauCodeRecuperation"),
                Messages.texte("profil.action.nouveauCodeRecuperation"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Cancel and closing the prompt both return something other than OK_OPTION, so both leave
        // without generating a code.
        if (reponse != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // The new code is shown together with the username; if generation fails, the error
            // goes to the status label instead.
            String code = AuthService.getInstance().genererCodeDeRecuperation();
            CodeDeRecuperationDialog.afficher(this, utilisateurConnecte.getUsername(), code);
        } catch (ServiceException ex) {
            labelStatut.setForeground(AppTheme.DANGER_FG);
            labelStatut.setText(ex.getMessage());
        }
    }

    /**
     * The only way to create the dialog, since the constructor is private.
     */
    public static void afficher(Frame parent) {
        ProfilDialog dialog = new ProfilDialog(parent);
        dialog.setVisible(true);
    }
}
