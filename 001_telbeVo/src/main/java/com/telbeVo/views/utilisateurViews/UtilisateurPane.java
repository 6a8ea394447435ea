/*
 * Swing screen that lists user accounts in the inherited entity table and runs the create, edit,
 * password reset, enable/disable, unlock and delete actions on the selected row through
 * UtilisateurController. Most controller calls go through TacheAsync with a success callback, and
 * each successful write reloads the table through actualiserTable. That reload replaces
 * utilisateursAffiches and the table model from one result, so model row i always maps to
 * utilisateursAffiches index i. The nested SelecteurRoles supplies role checkboxes to both the
 * create and edit forms.
 */
package com.telbeVo.views.utilisateurViews;

import com.telbeVo.controllers.UtilisateurController;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.services.AuthService;
import com.telbeVo.services.PermissionService;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Ecran d'administration des utilisateurs et de leurs roles. Permet de creer, modifier,
 * reinitialiser le mot de passe, activer/desactiver, debloquer et supprimer un compte.
 *
 * <p>Layout hérité de {@link EcranEntiteTelbeVo} : action bar pour les actions secondaires
 * propres a cet ecran, table sans colonne d'ID technique (l'ID reste interne, jamais affiche
 * a l'utilisateur). Le bouton "+ Ajouter" tient le role principal
 * ({@link BoutonActionPrincipale}, icone + mot).</p>
 *
 * <p>La selection de roles utilise une serie de cases a cocher. Le mot de passe initial et
 * la reinitialisation sont demandes dans un dialog dedie.</p>
 */
public class UtilisateurPane extends EcranEntiteTelbeVo {

    // Bouton principal (icone + mot, BoutonActionPrincipale).
    private final JButton boutonAjouter = new BoutonActionPrincipale(
            Messages.texte("utilisateur.action.ajouter"), IconeFactory.get("plus", 16, Color.WHITE));

    /**
     * Single controller instance shared by every action on this screen, including the reads done
     * inside asynchronous tasks.
     */
    private final UtilisateurController utilisateurController = new UtilisateurController();

    // Le formulaire de création est rendu dans une FormulaireEntiteDialog ; ses
    // champs sont conservés ici pour y être relus à la validation.
    private final JTextField champUsername = new JTextField(18);
    /**
     * These creation fields are fields, not locals, so that ouvrirCreation, ajouterUtilisateur and
     * viderFormulaire all read and reset the same components.
     */
    private final JTextField champNomComplet = new JTextField(18);
    private final SelecteurRoles champRoles = new SelecteurRoles();
    /**
     * The password is read with getPassword into a new String only at submission time.
     */
    private final JPasswordField champMotDePasse = new JPasswordField(15);

    // Utilisateurs affiches dans la table, dans l'ordre des lignes — sert a
    // resoudre la ligne selectionnee en entite (l'id reste interne, jamais colonne).
    private final List<Utilisateur> utilisateursAffiches = new ArrayList<>();

    /**
     * Wires the secondary buttons into the inherited action bar, hooks view, edit and delete to
     * the base screen, then starts the first load of the table.
     */
    public UtilisateurPane() {
        super(Messages.texte("fenetre.menu.administration"), Messages.texte("utilisateur.titre"));
        champMotDePasse.setToolTipText(Messages.texte("utilisateur.infobulle.motDePasse"));

        boutonAjouter.addActionListener(e -> ouvrirCreation());

        JButton boutonReinitialiserMotDePasse = new JButton(Messages.texte("utilisateur.action.reinitialiser"));
        boutonReinitialiserMotDePasse.addActionListener(e -> reinitialiserMotDePasse());
        addActionBarButton(boutonReinitialiserMotDePasse);

        JButton boutonActiverDesactiver = new JButton(Messages.texte("utilisateur.action.activerDesactiver"));
        boutonActiverDesactiver.addActionListener(e -> basculerStatutActif());
        addActionBarButton(boutonActiverDesactiver);

        JButton boutonDeverrouiller = new JButton(Messages.texte("utilisateur.action.debloquer"));
        boutonDeverrouiller.addActionListener(e -> deverrouiller());
        addActionBarButton(boutonDeverrouiller);

        // Les boutons d'écriture sont enregistrés auprès de l'état de connexion.
        com.telbeVo.views.reusables.EtatConnexionUI.enregistrerBoutonEcriture(boutonAjouter);
        com.telbeVo.views.reusables.EtatConnexionUI.enregistrerBoutonEcriture(boutonReinitialiserMotDePasse);
        com.telbeVo.views.reusables.EtatConnexionUI.enregistrerBoutonEcriture(boutonActiverDesactiver);
        com.telbeVo.views.reusables.EtatConnexionUI.enregistrerBoutonEcriture(boutonDeverrouiller);

        boutonAjouter.setMnemonic(java.awt.event.KeyEvent.VK_J); // alt+J
        boutonReinitialiserMotDePasse.setToolTipText(Messages.texte("utilisateur.infobulle.reinitialiser"));
        boutonActiverDesactiver.setToolTipText(Messages.texte("utilisateur.infobulle.activerDesactiver"));
        boutonDeverrouiller.setToolTipText(Messages.texte("utilisateur.infobulle.debloquer"));

        setBoutonPrincipal(boutonAjouter);
        setOnAfficher(this::afficherDetails);
        setOnModifier(this::ouvrirModification);
        setOnSupprimer(this::supprimer);

        actualiserTable();
    }

    /** Ouvre le formulaire d'ajout dans un dialog dédié. */
    private void ouvrirCreation() {
        // Reset before each opening so values from an earlier cancelled or submitted dialog do not
        // reappear.
        champUsername.setText("");
        champNomComplet.setText("");
        champRoles.setRolesSelectionnes(Set.of());
        champMotDePasse.setText("");

        // Two-column grid with any number of rows, so each label sits beside its field.
        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("utilisateur.formulaire.nomUtilisateur")));
        formulaire.add(champUsername);
        formulaire.add(new JLabel(Messages.texte("utilisateur.formulaire.nomComplet")));
        formulaire.add(champNomComplet);
        formulaire.add(new JLabel(Messages.texte("utilisateur.formulaire.motDePasse")));
        formulaire.add(champMotDePasse);
        formulaire.add(new JLabel(Messages.texte("utilisateur.formulaire.roles")));
        formulaire.add(champRoles);

        int resultat = FormulaireEntiteDialog.afficher(this, Messages.texte("utilisateur.dialogue.ajout"),
                formulaire, Messages.texte("commun.action.enregistrer"));
        // Cancelling or closing the dialog sends nothing to the controller.
        if (resultat != JOptionPane.OK_OPTION) return;
        ajouterUtilisateur();
    }

    /**
     * Builds a new Utilisateur from the creation fields and submits it with the password as a
     * separate argument, because the entity built here carries no password.
     */
    private void ajouterUtilisateur() {
        String username = champUsername.getText().trim();
        String nomComplet = champNomComplet.getText().trim();
        Set<String> roles = champRoles.getRolesSelectionnes();
        String motDePasse = new String(champMotDePasse.getPassword());

        // At least one role is required, and this check runs before any controller call; the
        // dialog is already closed at this point, so the user must reopen the form.
        if (roles.isEmpty()) {
            afficherErreur(Messages.texte("utilisateur.erreur.roleRequis"));
            return;
        }

        Utilisateur utilisateur = new Utilisateur();
        utilisateur.setUsername(username);
        utilisateur.setNomComplet(nomComplet);
        utilisateur.setRoles(roles);

        // The add button is disabled before submission so it cannot start a second creation while
        // this one is pending; the last callback given to TacheAsync turns it back on.
        boutonAjouter.setEnabled(false);
        TacheAsync.executer(this,
                () -> utilisateurController.creerUtilisateur(utilisateur, motDePasse),
                utilisateurCree -> {
                    ToastNotifier.succes(Messages.texte("utilisateur.succes.ajout.titre"),
                            Messages.texte("utilisateur.succes.ajout.corps", utilisateurCree.getUsername()));
                    // The form is cleared only after success, using the username returned by the
                    // controller in the toast.
                    viderFormulaire();
                    actualiserTable();
                },
                () -> boutonAjouter.setEnabled(true)
        );
    }

    private void viderFormulaire() {
        champUsername.setText("");
        champNomComplet.setText("");
        champRoles.setRolesSelectionnes(Set.of());
        champMotDePasse.setText("");
    }

    /**
     * Carries the entity list and the display rows together out of the background task, so both
     * are built from the same read.
     */
    private record ResultatUtilisateurs(List<Utilisateur> utilisateurs,
                                        Object[][] lignes) {}

    public void actualiserTable() {
        // Shows a loading label in the row count area until the callback replaces it with the
        // final count.
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        // Lecture et mise en forme des lignes dans la tâche asynchrone.
        TacheAsync.executer(this,
                () -> {
                    List<Utilisateur> utilisateurs = utilisateurController.listerUtilisateurs();
                    // One row per user with four cells (username, full name, roles label, status),
                    // matching the four column headers set below.
                    Object[][] lignes = new Object[utilisateurs.size()][];
                    for (int i = 0; i < utilisateurs.size(); i++) {
                        Utilisateur u = utilisateurs.get(i);
                        lignes[i] = new Object[]{u.getUsername(), u.getNomComplet(), u.getRolesLibelle(),
                                libelleStatut(u)};
                    }
                    return new ResultatUtilisateurs(utilisateurs, lignes);
                },
                resultat -> {
                    // The list is replaced in the same callback as the table model, which keeps
                    // row indexes and list indexes aligned.
                    utilisateursAffiches.clear();
                    utilisateursAffiches.addAll(resultat.utilisateurs());
                    setTableModel(new String[]{
                            Messages.texte("utilisateur.colonne.nomUtilisateur"),
                            Messages.texte("utilisateur.colonne.nomComplet"),
                            Messages.texte("utilisateur.colonne.roles"),
                            Messages.texte("commun.champ.statut")}, resultat.lignes());
                    setRowCountLabel(Messages.texte("utilisateur.compte", resultat.utilisateurs().size()));
                });
    }

    /** Utilisateur de la ligne selectionnee (null si aucune). */
    private Utilisateur utilisateurSelectionne() {
        // The selected row is a view index; with a sorted table, view row 0 can be model row 3, so
        // convertRowIndexToModel returns 3 and utilisateursAffiches.get(3) is used.
        int ligne = getTable().getSelectedRow();
        if (ligne < 0) return null;
        int index = getTable().convertRowIndexToModel(ligne);
        // The bound check returns null instead of throwing when the table has more rows than the
        // list holds.
        return index < utilisateursAffiches.size() ? utilisateursAffiches.get(index) : null;
    }

    /**
     * Read-only detail popup; with no selection it silently does nothing, as do the other row
     * actions.
     */
    private void afficherDetails() {
        Utilisateur u = utilisateurSelectionne();
        if (u == null) return;
        String details = Messages.texte("utilisateur.details.corps",
                u.getUsername(), u.getNomComplet(), u.getRolesLibelle(), libelleStatut(u));
        JOptionPane.showMessageDialog(this, details, Messages.texte("utilisateur.details.titre"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * A disabled account is shown as disabled even if it is also locked; only active accounts are
     * checked for a lock with AuthService.estVerrouille.
     */
    private static String libelleStatut(Utilisateur utilisateur) {
        if (!utilisateur.isActif()) return Messages.texte("utilisateur.statut.desactive");
        return Messages.texte(AuthService.estVerrouille(utilisateur)
                ? "utilisateur.statut.verrouille" : "utilisateur.statut.actif");
    }

    private void deverrouiller() {
        Utilisateur utilisateur = utilisateurSelectionne();
        if (utilisateur == null) return;
        // The unlock uses the entity id, which is never shown in the table; the table is reloaded
        // after success so the status column changes from locked to active.
        TacheAsync.executerAction(this,
                () -> utilisateurController.deverrouillerCompte(utilisateur.getId()),
                () -> {
                    ToastNotifier.succes(Messages.texte("utilisateur.succes.deblocage.titre"),
                            Messages.texte("utilisateur.succes.deblocage.corps", utilisateur.getUsername()));
                    actualiserTable();
                });
    }

    /**
     * Edits the selected user in a dialog built from fresh components, pre-filled from the entity,
     * without a password field.
     */
    private void ouvrirModification() {
        Utilisateur utilisateur = utilisateurSelectionne();
        if (utilisateur == null) return;

        // Le formulaire de modification ne réutilise pas les champs de
        // création, qui restent ceux du formulaire d'ajout.
        JTextField champUsernameMod = new JTextField(utilisateur.getUsername(), 15);
        // The role selector is pre-checked with the user's current roles; roles that are not in
        // the known list have no checkbox and are not shown.
        JTextField champNomCompletMod = new JTextField(utilisateur.getNomComplet(), 18);
        SelecteurRoles champRolesMod = new SelecteurRoles();
        champRolesMod.setRolesSelectionnes(utilisateur.getRoles());

        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("utilisateur.formulaire.nomUtilisateur")));
        formulaire.add(champUsernameMod);
        formulaire.add(new JLabel(Messages.texte("utilisateur.formulaire.nomComplet")));
        formulaire.add(champNomCompletMod);
        formulaire.add(new JLabel(Messages.texte("utilisateur.formulaire.roles")));
        formulaire.add(champRolesMod);

        int resultat = FormulaireEntiteDialog.afficher(this,
                Messages.texte("utilisateur.dialogue.modification", utilisateur.getUsername()),
                formulaire, Messages.texte("commun.action.enregistrer"));
        if (resultat != JOptionPane.OK_OPTION) return;

        // Same rule as for creation: an empty role set is refused before anything is written.
        Set<String> rolesModifies = champRolesMod.getRolesSelectionnes();
        if (rolesModifies.isEmpty()) {
            afficherErreur(Messages.texte("utilisateur.erreur.roleRequis"));
            return;
        }
        // The edits are written into the selected entity itself, which is the same object held in
        // utilisateursAffiches, before the controller is called.
        utilisateur.setUsername(champUsernameMod.getText().trim());
        utilisateur.setNomComplet(champNomCompletMod.getText().trim());
        utilisateur.setRoles(rolesModifies);
        TacheAsync.executerAction(this,
                () -> utilisateurController.modifierUtilisateur(utilisateur),
                () -> {
                    ToastNotifier.succes(Messages.texte("utilisateur.succes.modification.titre"),
                            Messages.texte("utilisateur.succes.modification.corps"));
                    actualiserTable();
                });
    }

    /**
     * Asks for a new password in a dialog containing only a password field, then sends it with the
     * user id; the table is not reloaded because no displayed column depends on the password.
     */
    private void reinitialiserMotDePasse() {
        Utilisateur utilisateur = utilisateurSelectionne();
        if (utilisateur == null) return;

        // Le nouveau mot de passe est demande dans un dialog dedie.
        JPasswordField champNouveauMotDePasse = new JPasswordField(15);
        int resultat = FormulaireEntiteDialog.afficher(this,
                Messages.texte("utilisateur.dialogue.nouveauMotDePasse", utilisateur.getUsername()),
                champNouveauMotDePasse, Messages.texte("commun.action.enregistrer"));
        if (resultat != JOptionPane.OK_OPTION) return;

        // The password is read only after OK, and only then is the controller called.
        String nouveauMotDePasse = new String(champNouveauMotDePasse.getPassword());
        TacheAsync.executerAction(this,
                () -> utilisateurController.reinitialiserMotDePasse(utilisateur.getId(), nouveauMotDePasse),
                () -> ToastNotifier.succes(Messages.texte("utilisateur.succes.reinitialisation.titre"),
                        Messages.texte("utilisateur.succes.reinitialisation.corps")));
    }

    /**
     * Flips the active flag after a confirmation whose wording depends on the direction: an active
     * user gets the disable question, an inactive one the reactivate question.
     */
    private void basculerStatutActif() {
        Utilisateur utilisateur = utilisateurSelectionne();
        if (utilisateur == null) return;
        // An active account that belongs to the logged-in user cannot be disabled, while
        // reactivating it is allowed.
        if (utilisateur.isActif() && estUtilisateurCourant(utilisateur)) {
            afficherErreur(Messages.texte("utilisateur.erreur.desactiverSoiMeme"));
            return;
        }
        boolean nouveauStatut = !utilisateur.isActif();
        String message = Messages.texte(nouveauStatut
                        ? "utilisateur.question.reactiver" : "utilisateur.question.desactiver",
                utilisateur.getUsername());
        int confirmation = JOptionPane.showConfirmDialog(this, message,
                Messages.texte("commun.titre.confirmation"), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (confirmation != JOptionPane.YES_OPTION) return;
        // Unlike the other writes, this controller call runs directly in the event handler; a
        // ServiceException is shown in the error dialog and the table is left unchanged.
        try {
            utilisateurController.changerStatutActif(utilisateur.getId(), nouveauStatut);
            actualiserTable();
        } catch (ServiceException ex) {
            afficherErreur(ex.getMessage());
        }
    }

    /**
     * Deleting one's own account is refused before any confirmation is shown; otherwise the
     * deletion runs asynchronously and the table is reloaded after success.
     */
    private void supprimer() {
        Utilisateur utilisateur = utilisateurSelectionne();
        if (utilisateur == null) return;
        if (estUtilisateurCourant(utilisateur)) {
            afficherErreur(Messages.texte("utilisateur.erreur.supprimerSoiMeme"));
            return;
        }
        int confirmation = JOptionPane.showConfirmDialog(this,
                Messages.texte("utilisateur.question.supprimer", utilisateur.getUsername()),
                Messages.texte("commun.titre.confirmerSuppression"), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (confirmation != JOptionPane.YES_OPTION) return;
        TacheAsync.executerAction(this,
                () -> utilisateurController.supprimerUtilisateur(utilisateur.getId()),
                this::actualiserTable);
    }

    /**
     * Returns false when nobody is logged in, so no user counts as the current one and both
     * self-protection checks let the action through.
     */
    private boolean estUtilisateurCourant(Utilisateur utilisateur) {
        return AuthService.getInstance().estConnecte()
                && AuthService.getInstance().getUtilisateurConnecte().getId() == utilisateur.getId();
    }

    private void afficherErreur(String message) {
        JOptionPane.showMessageDialog(this, message,
                Messages.texte("commun.erreur.titre"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Selection multiple de roles par cases a cocher, une par role connu
     * ({@link PermissionService#rolesConnus()}).
     */
    private static class SelecteurRoles extends JPanel {

        /**
         * LinkedHashMap keeps the order of PermissionService.rolesConnus, so the checkboxes and
         * the sets returned by getRolesSelectionnes follow that order.
         */
        private final Map<String, JCheckBox> cases = new LinkedHashMap<>();

        SelecteurRoles() {
            super(new FlowLayout(FlowLayout.LEFT, 8, 0));
            setOpaque(false);
            // One checkbox per known role, labelled with the role string itself, which is also the
            // key stored in the map.
            for (String role : PermissionService.rolesConnus()) {
                JCheckBox caseRole = new JCheckBox(role);
                caseRole.setOpaque(false);
                caseRole.setToolTipText(Messages.texte("utilisateur.infobulle.roles"));
                cases.put(role, caseRole);
                add(caseRole);
            }
        }

        /**
         * Returns a new set holding the checked roles in display order; with nothing checked it is
         * empty, which both forms refuse.
         */
        Set<String> getRolesSelectionnes() {
            Set<String> selection = new LinkedHashSet<>();
            cases.forEach((role, caseRole) -> {
                if (caseRole.isSelected()) selection.add(role);
            });
            return selection;
        }

        void setRolesSelectionnes(Set<String> roles) {
            // A null set unchecks every box; roles in the given set that have no checkbox are
            // ignored.
            cases.forEach((role, caseRole) -> caseRole.setSelected(roles != null && roles.contains(role)));
        }
    }
}
