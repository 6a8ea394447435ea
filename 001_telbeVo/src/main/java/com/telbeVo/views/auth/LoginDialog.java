package com.telbeVo.views.auth;

import com.telbeVo.controllers.UtilisateurController;
import com.telbeVo.exceptions.ConnexionIndisponibleException;
import com.telbeVo.langues.Messages;
import com.telbeVo.langues.SensDeLecture;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.services.AuthService;
import com.telbeVo.utils.BaseConnectee;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.MenuLangue;
import com.telbeVo.views.reusables.ReglagesDialogue;
import com.telbeVo.views.reusables.RoundedPanel;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Fenêtre de connexion. La vérification des identifiants est déléguée à
 * AuthService.
 *
 * <p><b>Premier démarrage :</b> en l'absence de tout administrateur
 * ({@code UtilisateurController.aucunAdministrateurActif()}), la fenêtre
 * propose la <b>création du tout premier compte administrateur</b> au lieu de
 * la connexion, avec le rôle ADMIN.
 */
public class LoginDialog extends JDialog {

    /**
     * The mode is fixed for the dialog's whole life. It decides the extra rows, the button label
     * and action, and whether the forgotten-password link appears.
     */
    private final boolean creationAdminRequise;

    private final JTextField champNomComplet = new JTextField(16);
    private final JTextField champUtilisateur = new JTextField(16);
    private final JPasswordField champMotDePasse = new JPasswordField(16);
    private final JPasswordField champConfirmationMotDePasse = new JPasswordField(16);
    /** Ligne de statut/erreur : zone HTML repliée sur une LARGEUR CIBLE (largeurCibleStatut),
     * si bien que poser un message n'élargit pas la fenêtre. */
    private final JLabel labelStatut = new JLabel(" ");
    private JButton boutonValider;
    /** Libellé d'origine du bouton valider — il le reprendra une fois la
     * vérification async terminée. */
    private String libelleBoutonValider;
    private boolean connexionReussie = false;
    /** Renseigné quand l'utilisateur change la langue : {@link #afficherEtConnecter}
     * reconstruit alors la fenêtre (la langue s'applique au chargement de la vue). */
    private boolean langueChangee;
    /** Code de récupération généré juste après la création du compte
     * administrateur, affiché à l'utilisateur une fois la connexion réussie. */
    private volatile String codeRemisALaCreation;

    /** Largeur de contenu (statut/erreur) calculée une fois au pack initial. */
    private int largeurCibleStatut;

    /** @param creationAdminRequise true si aucun administrateur n'existe encore. */
    private LoginDialog(Frame parent, boolean creationAdminRequise) {
        // The dialog is modal, so setVisible(true) in afficherEtConnecter blocks until dispose().
        super(parent,
                Messages.texte(creationAdminRequise
                        ? "connexion.fenetre.titreBienvenue" : "connexion.fenetre.titre"),
                true);
        this.creationAdminRequise = creationAdminRequise;

        // La croix ne ferme pas la fenêtre : on sort par le bouton Quitter.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // The interface is built before SensDeLecture.appliquer so that the reading direction
        // reaches every component already in place.
        construireInterface();
        SensDeLecture.appliquer(this);
        // pack must run before the target width is read below, because the content pane has no
        // real width until the layout is done. Example: a 400 px content pane gives max(240, 336)
        // = 336 px, and anything under 304 px falls back to 240.
        pack();
        // This must run after construireInterface, which is what creates boutonValider.
        getRootPane().setDefaultButton(boutonValider);
        // La largeur obtenue au pack initial (au moins 240 px) sert de LARGEUR
        // CIBLE des messages de statut : le wrap HTML les replie dessus.
        largeurCibleStatut = Math.max(240, getContentPane().getWidth() - 64);
        ReglagesDialogue.ajusterApresPack(this, parent, 0, 0);
        setResizable(true);
    }

    // ─── Interface ──────────────────────────────────────────────────────────

    private void construireInterface() {
        JPanel racine = new JPanel(new BorderLayout(0, 14));
        racine.setBackground(AppTheme.BACKGROUND);
        racine.setBorder(BorderFactory.createEmptyBorder(24, 26, 22, 26));

        // En-tête : icône, titre et explication.
        JLabel titre = new JLabel(Messages.texte(creationAdminRequise
                ? "connexion.titre.bienvenue" : "connexion.titre.connexion"));
        titre.setFont(titre.getFont().deriveFont(Font.PLAIN, 18f));
        titre.setForeground(AppTheme.TEXT);
        JLabel sousTitre = new JLabel("<html>" + Messages.texte(creationAdminRequise
                ? "connexion.explication.bienvenue" : "connexion.explication.connexion") + "</html>");
        sousTitre.setFont(sousTitre.getFont().deriveFont(Font.PLAIN, 12.5f));
        sousTitre.setForeground(AppTheme.TEXT_MUTED);
        sousTitre.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        // Petite icône au-dessus du titre, alignée à gauche comme les libellés.
        JLabel iconeUtilisateur = new JLabel(IconeFactory.get("user", 48, AppTheme.ACCENT));
        iconeUtilisateur.setAlignmentX(Component.LEFT_ALIGNMENT);
        iconeUtilisateur.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));

        JPanel entete = new JPanel();
        entete.setOpaque(false);
        entete.setLayout(new BoxLayout(entete, BoxLayout.Y_AXIS));
        titre.setAlignmentX(Component.LEFT_ALIGNMENT);
        sousTitre.setAlignmentX(Component.LEFT_ALIGNMENT);
        entete.add(iconeUtilisateur);
        entete.add(titre);
        entete.add(sousTitre);

        // Carte de formulaire arrondie.
        RoundedPanel carte = new RoundedPanel(10);
        carte.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 6, 6, 6);
        c.fill = GridBagConstraints.HORIZONTAL;

        // The row counter lets the optional rows push the later rows down. In creation mode the
        // status row is 4 and the buttons are row 5; in login mode they are rows 2 and 3.
        int ligne = 0;
        if (creationAdminRequise) {
            c.gridy = ligne; c.gridx = 0; carte.add(libelleChamp(Messages.texte("connexion.champ.nomComplet")), c);
            c.gridx = 1; carte.add(champNomComplet, c);
            ligne++;
        }
        c.gridy = ligne; c.gridx = 0; carte.add(libelleChamp(Messages.texte("connexion.champ.nomUtilisateur")), c);
        c.gridx = 1; carte.add(champUtilisateur, c);
        ligne++;
        c.gridy = ligne; c.gridx = 0; carte.add(libelleChamp(Messages.texte("connexion.champ.motDePasse")), c);
        c.gridx = 1; carte.add(champMotDePasse, c);
        ligne++;
        if (creationAdminRequise) {
            c.gridy = ligne; c.gridx = 0; carte.add(libelleChamp(Messages.texte("connexion.champ.confirmerMotDePasse")), c);
            c.gridx = 1; carte.add(champConfirmationMotDePasse, c);
            ligne++;
        }
        labelStatut.setFont(labelStatut.getFont().deriveFont(Font.ITALIC, 13.5f));
        labelStatut.setForeground(AppTheme.DANGER_FG);
        c.gridy = ligne; c.gridx = 0; c.gridwidth = 2; carte.add(labelStatut, c);
        // The same constraints object is reused, so gridwidth goes back to 1 before any further
        // single-column cells.
        c.gridwidth = 1;
        ligne++;

        // Boutons bas : sélecteur de langue et mot de passe oublié (GAUCHE) · Quitter · Valider (DROITE).
        JPanel boutonsBas = new JPanel(new BorderLayout());
        boutonsBas.setOpaque(false);
        JPanel aGauche = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        aGauche.setOpaque(false);
        aGauche.add(construireSelecteurDeLangue());
        // The recovery link appears only in login mode, not while the first administrator is being
        // created.
        if (!creationAdminRequise) {
            aGauche.add(construireLienMotDePasseOublie());
        }
        boutonsBas.add(aGauche, BorderLayout.WEST);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        actions.setOpaque(false);
        JButton boutonQuitter = new JButton(Messages.texte("commun.action.quitter"), IconeFactory.get("x", 16, AppTheme.TEXT));
        boutonQuitter.addActionListener(e -> confirmerQuitter());
        libelleBoutonValider = Messages.texte(creationAdminRequise
                ? "connexion.action.creerCompteAdmin" : "connexion.action.seConnecter");
        boutonValider = new JButton(libelleBoutonValider, IconeFactory.get("check", 16, AppTheme.TEXT));
        boutonValider.addActionListener(creationAdminRequise ? this::creerCompteAdministrateur : this::tenterConnexion);
        actions.add(boutonQuitter);
        actions.add(boutonValider);
        boutonsBas.add(actions, BorderLayout.EAST);
        c.gridy = ligne; c.gridx = 0; c.gridwidth = 2;
        c.insets = new Insets(14, 6, 6, 6);
        carte.add(boutonsBas, c);

        // Enter in any field runs the same action as the button, but only while the button is
        // enabled. This stops a second login or creation from starting while one is still running
        // in the background.
        ActionListener action = creationAdminRequise ? this::creerCompteAdministrateur : this::tenterConnexion;
        ActionListener validation = e -> { if (boutonValider.isEnabled()) action.actionPerformed(e); };
        champNomComplet.addActionListener(validation);
        champUtilisateur.addActionListener(validation);
        champMotDePasse.addActionListener(validation);
        champConfirmationMotDePasse.addActionListener(validation);

        racine.add(entete, BorderLayout.NORTH);
        racine.add(carte, BorderLayout.CENTER);
        // Ligne discrète indiquant la base connectée.
        racine.add(construireLigneBaseConnectee(), BorderLayout.SOUTH);

        setContentPane(racine);
    }

    /** Libellé discret de la barre du bas : résumé de la base connectée, ou
     * mention d'une base non configurée. Strictement informatif. */
    private JLabel construireLigneBaseConnectee() {
        // lire() may return null, and that case shows the not-configured summary instead.
        BaseConnectee b = BaseConnectee.lire();
        JLabel l = new JLabel(
                b != null ? b.resume() : BaseConnectee.resumeNonConfigure());
        l.setFont(l.getFont().deriveFont(Font.PLAIN, 11.5f));
        l.setForeground(AppTheme.TEXT_MUTED);
        l.setBorder(BorderFactory.createEmptyBorder(10, 2, 0, 0));
        return l;
    }

    /** Lien « Mot de passe oublié ? » (gauche, à droite du choix de la langue).
     * Ouvre la reprise du compte ; le nom déjà saisi y est proposé, et le nom
     * du compte repris est remis dans le champ utilisateur. */
    private JButton construireLienMotDePasseOublie() {
        JButton lien = new JButton(Messages.texte("connexion.action.motDePasseOublie"));
        lien.setBorderPainted(false);
        lien.setContentAreaFilled(false);
        lien.setFocusable(false);
        lien.setForeground(AppTheme.ACCENT);
        lien.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lien.addActionListener(e -> {
            // The trimmed name is proposed. A null return means nothing was recovered, so the
            // fields stay as they are. On success the password is cleared because the account now
            // has a new one.
            String repris = RecupererCompteDialog.afficher(this, champUtilisateur.getText().trim());
            if (repris != null) {
                champUtilisateur.setText(repris);
                champMotDePasse.setText("");
                champMotDePasse.requestFocusInWindow();
            }
        });
        return lien;
    }

    private JLabel libelleChamp(String texte) {
        JLabel label = new JLabel(texte);
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 13.5f));
        label.setForeground(AppTheme.TEXT_MUTED);
        return label;
    }

    // ─── Actions ────────────────────────────────────────────────────────────

    private void tenterConnexion(ActionEvent e) {
        // Only the user name is trimmed. The password is kept exactly as typed, spaces included.
        final String username = champUtilisateur.getText().trim();
        final String motDePasse = new String(champMotDePasse.getPassword());

        // Empty input is rejected here, before any background work starts.
        if (username.isEmpty() || motDePasse.isEmpty()) {
            afficherStatut(Messages.texte("connexion.statut.identifiantsRequis"));
            return;
        }

        // La vérification des identifiants se fait en arrière-plan pour ne pas
        // bloquer l'EDT (le bouton affiche « Connexion en cours… » pendant ce temps).
        demarrerOperation(Messages.texte("connexion.statut.connexionEnCours"));
        // While the task runs, the button stays disabled; terminerOperation, passed as the last
        // callback, puts its label back.
        TacheAsync.executer(this,
                () -> {
                    try {
                        // Une erreur devient un message de statut, jamais une trace.
                        return ResultatAuthentification.de(
                                AuthService.getInstance().login(username, motDePasse));
                    } catch (RuntimeException ex) {
                        // Runtime errors are caught inside the background task, so the result
                        // callback always receives a result and never an exception.
                        return ResultatAuthentification.echec(messagePourStatut(ex));
                    }
                },
                resultat -> {
                    if (resultat.sessionOuverte()) {
                        // The flag must be set before dispose(), because afficherEtConnecter reads
                        // it as soon as setVisible returns.
                        connexionReussie = true;
                        dispose();
                    } else {
                        afficherStatut(resultat.message());
                        // After a failure the password is cleared but the user name is kept.
                        champMotDePasse.setText("");
                    }
                },
                this::terminerOperation);
    }

    /** Résultat de la tâche de connexion : session ouverte, ou message d'échec. */
    private record ResultatAuthentification(boolean sessionOuverte, String message) {
        static ResultatAuthentification succes() { return new ResultatAuthentification(true, null); }
        static ResultatAuthentification echec(String message) { return new ResultatAuthentification(false, message); }
        static ResultatAuthentification de(AuthService.ResultatConnexion resultat) {
            return resultat.reussie() ? succes() : echec(resultat.message());
        }
    }

    /**
     * Crée le tout premier compte administrateur puis ouvre la session sur ce
     * compte. La création passe par {@code UtilisateurController.creerUtilisateur}
     * avec le rôle ADMIN.
     */
    private void creerCompteAdministrateur(ActionEvent e) {
        final String nomComplet = champNomComplet.getText().trim();
        final String username = champUtilisateur.getText().trim();
        final String motDePasse = new String(champMotDePasse.getPassword());
        final String confirmation = new String(champConfirmationMotDePasse.getPassword());

        // The confirmation field is not checked here. A non-empty password that passes the
        // equality test below implies a non-empty confirmation.
        if (nomComplet.isEmpty() || username.isEmpty() || motDePasse.isEmpty()) {
            afficherStatut(Messages.texte("connexion.statut.champsRequis"));
            return;
        }
        // On a mismatch, both password fields are cleared so they are typed again together.
        if (!motDePasse.equals(confirmation)) {
            afficherStatut(Messages.texte("connexion.statut.motsDePasseDifferents"));
            champMotDePasse.setText("");
            champConfirmationMotDePasse.setText("");
            return;
        }

        // Création du compte, ouverture de session puis génération du code de
        // récupération, le tout hors EDT.
        demarrerOperation(Messages.texte("connexion.statut.creationEnCours"));
        TacheAsync.executer(this,
                () -> {
                    try {
                        Utilisateur admin = new Utilisateur();
                        admin.setUsername(username);
                        admin.setNomComplet(nomComplet);
                        admin.setRoles(Set.of("ADMIN"));

                        // La création est déléguée à UtilisateurController.
                        new UtilisateurController().creerUtilisateur(admin, motDePasse);

                        // Ouverture de session sur le compte tout juste créé.
                        if (!AuthService.getInstance().login(username, motDePasse).reussie()) {
                            return ResultatAuthentification.echec(
                                    Messages.texte("connexion.statut.compteCreeReconnexion"));
                        }
                        // Code de récupération du tout premier compte
                        // administrateur. Non bloquant : le compte est créé et
                        // la session ouverte quoi qu'il arrive.
                        String code;
                        // A failure to generate the code is swallowed, and a null code simply
                        // means no code dialog is shown.
                        try {
                            code = AuthService.getInstance().genererCodeDeRecuperation();
                        } catch (RuntimeException sansCode) {
                            code = null;
                        }
                        // This field is written on the background thread and read in the result
                        // callback, hence volatile.
                        codeRemisALaCreation = code;
                        return ResultatAuthentification.succes();
                    } catch (RuntimeException ex) {
                        return ResultatAuthentification.echec(messagePourStatut(ex));
                    }
                },
                resultat -> {
                    if (resultat.sessionOuverte()) {
                        connexionReussie = true;
                        // The code dialog opens with this window as its parent, before dispose(),
                        // so it is shown while the login window still exists.
                        if (codeRemisALaCreation != null) {
                            CodeDeRecuperationDialog.afficher(this, username, codeRemisALaCreation);
                        }
                        dispose();
                    } else {
                        afficherStatut(resultat.message());
                    }
                },
                this::terminerOperation);
    }

    /**
     * Disabling the button also blocks Enter in the fields, through the validation listener.
     */
    private void demarrerOperation(String libelleEnCours) {
        boutonValider.setEnabled(false);
        boutonValider.setText(libelleEnCours);
        labelStatut.setText(" ");
    }

    private void terminerOperation() {
        boutonValider.setEnabled(true);
        boutonValider.setText(libelleBoutonValider);
    }

    /** Affiche un message de statut, échappé pour le HTML et replié sur la
     * largeur cible : le message ne pousse pas le dialogue en largeur, qui ne
     * gagne que la HAUTEUR nécessaire au contenu replié. */
    private void afficherStatut(String message) {
        // The ampersand must be escaped first; otherwise the entities added for < and > would be
        // escaped a second time. Line breaks become <br>.
        String echappe = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
        // Pose le message sur la largeur cible, mesure le label et, s'il
        // déborde quand même, réduit la largeur CSS en proportion
        // (largeurCible × cible/obtenue, au moins 120 px).
        poserStatut(echappe, largeurCibleStatut);
        int obtenue = labelStatut.getPreferredSize().width;
        if (obtenue > largeurCibleStatut) {
            // Example: a 300 px target with a label measuring 360 px gives floor(300 × 300 / 360)
            // = 250 px, never less than 120.
            int corrigee = (int) Math.floor(largeurCibleStatut * (double) largeurCibleStatut / obtenue);
            poserStatut(echappe, Math.max(120, corrigee));
        }
        // Only the height grows here; the width stays set by the wrapped text.
        ReglagesDialogue.agrandirPourLeContenu(this);
    }

    /** Pose le message dans un corps HTML replié sur {@code largeurCss} px. */
    private void poserStatut(String texteEchappe, int largeurCss) {
        labelStatut.setText("<html><div style='width:" + largeurCss + "px'>" + texteEchappe + "</div></html>");
    }

    /** Message du statut de connexion : la {@link ConnexionIndisponibleException}
     * a déjà un texte destiné à l'utilisateur, le reste
     * passe par {@link TacheAsync#construireMessageErreur}. */
    private static String messagePourStatut(RuntimeException ex) {
        // The text of this exception is shown as it is; every other exception goes through the
        // shared formatting.
        if (ex instanceof ConnexionIndisponibleException) {
            return ex.getMessage();
        }
        return TacheAsync.construireMessageErreur(ex);
    }

    private void confirmerQuitter() {
        int choix = JOptionPane.showConfirmDialog(this,
                creationAdminRequise
                        ? Messages.texte("connexion.question.quitterSansCompte")
                        : Messages.texte("connexion.question.quitter"),
                Messages.texte("commun.titre.confirmation"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choix == JOptionPane.YES_OPTION) {
            // Quitting always reports failure, even if the flag was set earlier.
            connexionReussie = false;
            dispose();
        }
    }

    // ─── Sélecteur de langue (style unifié MenuLangue) ──────────────────────
    /** Bouton de choix de la langue — menu délégué à {@code MenuLangue}. */
    private JButton construireSelecteurDeLangue() {
        // Changing the language closes this dialog, and afficherEtConnecter then builds a fresh
        // one in the new language. Anything already typed is lost.
        return MenuLangue.bouton(choisie -> {
            Messages.changerLangue(choisie);
            langueChangee = true;
            dispose();
        });
    }

    // ─── Point d'entrée statique ─────────────────────────────────────────────

    /** Ouvre la fenêtre de connexion et retourne true si la connexion a réussi.
     * Bloque tant que la fenêtre modale est ouverte.
     *
     * <p>En l'absence de tout administrateur (premier démarrage), propose la
     * création du tout premier compte à la place de la connexion (voir la doc de
     * la classe) — décision prise ici, une fois, puis verrouillée pour la durée
     * de la fenêtre. Si l'utilisateur change la langue ({@link #langueChangee}),
     * on reconstruit la fenêtre dans la nouvelle langue. */
    public static boolean afficherEtConnecter(Frame parent) {
        // The administrator check is made once, before the loop, so a change of language keeps the
        // same mode.
        final boolean creationAdminRequise = new UtilisateurController().aucunAdministrateurActif();
        LoginDialog dialog;
        do {
            dialog = new LoginDialog(parent, creationAdminRequise);
            dialog.setVisible(true);               // bloque (fenêtre modale)
        } while (dialog.langueChangee);
        // The result comes from the last dialog shown.
        return dialog.connexionReussie;
    }

}
