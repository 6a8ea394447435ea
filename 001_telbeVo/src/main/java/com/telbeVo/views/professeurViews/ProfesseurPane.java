package com.telbeVo.views.professeurViews;

import com.telbeVo.controllers.ProfesseurController;
import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Professeur;
import com.telbeVo.models.ValeursProfesseur;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.uikit.pickers.CalendarDatePicker;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.FormatHorodatage;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.PickerFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Professeurs de l'ecole, dans le squelette unifie {@link EcranEntiteTelbeVo}. Les actions
 * {@code afficher}/{@code modifier}/{@code supprimer} sont branchees sur le squelette, et les appels au
 * controleur passent par {@link TacheAsync}. Le MATRICULE n'est saisi qu'a la CREATION : il ne figure pas
 * dans le formulaire de modification.
 */
public class ProfesseurPane extends EcranEntiteTelbeVo {

    /**
     * Cases a cocher des specialites du professeur. On PROPOSE les valeurs connues de
     * {@link ValeursProfesseur#SPECIALITES}, plus chaque valeur deja portee par le professeur, cochee
     * par defaut, meme si elle n'est pas parmi les valeurs connues.
     */
    static final class ChoixSpecialites extends JPanel {
        private final List<String> dejaPortees;
        private final Map<String, JCheckBox> cases = new LinkedHashMap<>();

        ChoixSpecialites(List<String> dejaPortees) {
            // Two columns, with as many rows as there are values.
            super(new GridLayout(0, 2, 8, 2));
            this.dejaPortees = List.copyOf(dejaPortees);
            // Ensemble ordonne : une valeur deja portee et deja connue n'apparait qu'une fois.
            LinkedHashSet<String> proposees = new LinkedHashSet<>(List.of(ValeursProfesseur.SPECIALITES));
            // Carried values that are not among the known ones are added after them, in their own
            // order.
            proposees.addAll(this.dejaPortees);
            for (String valeur : proposees) {
                // Only the values the professor already carries start checked.
                JCheckBox caseACocher = new JCheckBox(LibellesMetier.specialite(valeur), this.dejaPortees.contains(valeur));
                cases.put(valeur, caseACocher);
                add(caseACocher);
            }
        }

        /**
         * Specialites cochees : d'abord les valeurs deja portees restees cochees, puis les autres cases
         * cochees, sans doublon.
         */
        List<String> specialitesCochees() {
            LinkedHashSet<String> cochees = new LinkedHashSet<>();
            // Every carried value got a check box in the constructor, so get never returns null
            // here.
            for (String valeur : dejaPortees) {
                if (cases.get(valeur).isSelected()) {
                    cochees.add(valeur);
                }
            }
            // The map follows the proposal order. Values already added from the carried list are
            // ignored by the set.
            cases.forEach((valeur, caseACocher) -> {
                if (caseACocher.isSelected()) {
                    cochees.add(valeur);
                }
            });
            // The returned list cannot be modified.
            return List.copyOf(cochees);
        }

        void cocher(String valeur, boolean cochee) {
            // A value that was never proposed has no check box, so get returns null and this
            // throws NullPointerException.
            cases.get(valeur).setSelected(cochee);
        }
    }

    /** Place les specialites sous un formulaire existant, dans un seul panneau du dialogue unifie. */
    private static JPanel avecSpecialites(JPanel grille, ChoixSpecialites specialites) {
        JPanel bloc = new JPanel(new BorderLayout(0, 8));
        // The field grid sits on top, and the specialities block fills the space below it.
        bloc.add(grille, BorderLayout.NORTH);
        JPanel cadre = new JPanel(new BorderLayout(0, 4));
        cadre.add(new JLabel(Messages.texte("professeur.formulaire.specialite")), BorderLayout.NORTH);
        cadre.add(specialites, BorderLayout.CENTER);
        bloc.add(cadre, BorderLayout.CENTER);
        return bloc;
    }

    private final ProfesseurController professeurController = new ProfesseurController();

    // Champs du formulaire de creation.
    private final JTextField champMatricule = new JTextField();
    private final JTextField champNom = new JTextField();
    private final JTextField champPrenom = new JTextField();
    private final JTextField champEmail = new JTextField();
    private final JTextField champTelephone = new JTextField();
    /**
     * Not final: viderFormulaire replaces it so that each creation dialog starts with a new,
     * unchecked panel.
     */
    private ChoixSpecialites champSpecialites = new ChoixSpecialites(List.of());
    private final CalendarDatePicker champDateEmbauche = PickerFactory.creerDatePicker();

    /** Professeurs affiches, dans l'ordre du modele de la table. */
    private final List<Professeur> professeursAffiches = new ArrayList<>();

    private final JButton boutonAjouter = new BoutonActionPrincipale(Messages.texte("professeur.action.ajouter"), IconeFactory.get("plus", 16, Color.WHITE));

    public ProfesseurPane() {
        super(Messages.texte("fenetre.menu.administration"), Messages.texte("professeur.titre"));

        boutonAjouter.addActionListener(e -> ouvrirCreation());
        // Creer un professeur est une ecriture : le bouton est enregistre aupres de l'etat de connexion.
        EtatConnexionUI.enregistrerBoutonEcriture(boutonAjouter);
        boutonAjouter.setMnemonic(KeyEvent.VK_J);

        setBoutonPrincipal(boutonAjouter);

        champMatricule.setToolTipText(Messages.texte("professeur.infobulle.matricule"));

        setOnAfficher(this::afficherDetails);
        setOnModifier(this::ouvrirModification);
        setOnSupprimer(this::supprimer);

        actualiserTable();
    }

    /** Ouvre la fenetre de saisie d'un nouveau professeur et enregistre le resultat. */
    private void ouvrirCreation() {
        // This must run before avecSpecialites below, which takes whatever panel champSpecialites
        // holds at that moment. Otherwise the checks from the previous creation would come back.
        viderFormulaire();

        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("professeur.formulaire.matricule"))); formulaire.add(champMatricule);
        formulaire.add(new JLabel(Messages.texte("professeur.formulaire.nom"))); formulaire.add(champNom);
        formulaire.add(new JLabel(Messages.texte("professeur.formulaire.prenom"))); formulaire.add(champPrenom);
        formulaire.add(new JLabel(Messages.texte("professeur.formulaire.email"))); formulaire.add(champEmail);
        formulaire.add(new JLabel(Messages.texte("professeur.formulaire.telephone"))); formulaire.add(champTelephone);
        formulaire.add(new JLabel(Messages.texte("professeur.formulaire.dateEmbauche"))); formulaire.add(champDateEmbauche);

        int resultat = FormulaireEntiteDialog.afficher(this, Messages.texte("professeur.dialogue.ajout"), avecSpecialites(formulaire, champSpecialites), Messages.texte("commun.action.enregistrer"));
        // Cancelling or closing the dialog saves nothing.
        if (resultat != JOptionPane.OK_OPTION) {
            return;
        }

        ajouterProfesseur();
    }

    /** Valide le formulaire puis enregistre le nouveau professeur. */
    private void ajouterProfesseur() {
        // Only the hire date is checked here. The text fields go to the controller trimmed, and
        // may be empty.
        LocalDate dateEmbauche = champDateEmbauche.getDate();
        if (dateEmbauche == null) {
            afficherErreur(Messages.texte("professeur.erreur.dateEmbaucheRequise"));
            return;
        }

        Professeur professeur = new Professeur();
        professeur.setMatricule(champMatricule.getText().trim());
        professeur.setNom(champNom.getText().trim());
        professeur.setPrenom(champPrenom.getText().trim());
        professeur.setEmail(champEmail.getText().trim());
        professeur.setTelephone(champTelephone.getText().trim());
        professeur.setSpecialites(champSpecialites.specialitesCochees());
        professeur.setDateEmbauche(dateEmbauche);

        // Disabled so a second creation cannot be sent while this one runs. The last callback
        // restores it.
        boutonAjouter.setEnabled(false);
        TacheAsync.executer(this, () -> professeurController.creerProfesseur(professeur), professeurCree -> {
            // The matricule shown comes from the professor returned by the controller.
            ToastNotifier.succes(Messages.texte("professeur.succes.ajout.titre"),
                    Messages.texte("professeur.succes.ajout.corps", professeurCree.getMatricule()));
            actualiserTable();
        }, () -> boutonAjouter.setEnabled(true));
    }

    /** Vide le formulaire de saisie. */
    private void viderFormulaire() {
        champMatricule.setText("");
        champNom.setText("");
        champPrenom.setText("");
        champEmail.setText("");
        champTelephone.setText("");
        // The hire date defaults to today.
        champDateEmbauche.setDate(LocalDate.now());
        champSpecialites = new ChoixSpecialites(List.of());
    }

    /** Professeurs charges en tache de fond et lignes de table correspondantes. */
    private record ResultatProfesseurs(List<Professeur> professeurs, Object[][] lignes) {
    }

    public void actualiserTable() {
        // Les en-tetes de colonnes sont resolus dans le callback (locale courante), pas dans la tache de fond.
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        // Rows are built off the UI thread together with the list they come from, so both keep the
        // same order.
        TacheAsync.executer(this, () -> {
            List<Professeur> professeurs = professeurController.listerProfesseurs();
            Object[][] lignes = new Object[professeurs.size()][];
            for (int i = 0; i < professeurs.size(); i++) {
                Professeur p = professeurs.get(i);
                lignes[i] = new Object[]{p.getMatricule(), p.getNom(), p.getPrenom(), LibellesMetier.specialites(p.getSpecialites()), p.getTelephone(), p.getEmail(), FormatHorodatage.formaterDate(p.getDateEmbauche())};
            }
            return new ResultatProfesseurs(professeurs, lignes);
        }, resultat -> {
            // The list and the table model are replaced in the same callback, so model row i is
            // professeursAffiches.get(i).
            professeursAffiches.clear();
            professeursAffiches.addAll(resultat.professeurs());
            setTableModel(new String[]{Messages.texte("commun.champ.matricule"), Messages.texte("commun.champ.nom"), Messages.texte("commun.champ.prenom"), Messages.texte("professeur.colonne.specialite"), Messages.texte("commun.champ.telephone"), Messages.texte("commun.champ.email"), Messages.texte("professeur.colonne.dateEmbauche")}, resultat.lignes());
            setRowCountLabel(Messages.texte("professeur.compte", resultat.professeurs().size()));
        });
    }

    /*-------- actions appelees par le squelette --------*/

    /** Le professeur selectionne, ou null. */
    private Professeur professeurSelectionne() {
        int ligne = getTable().getSelectedRow();
        if (ligne < 0) {
            return null;
        }
        // View and model indexes differ when the table is sorted or filtered.
        int index = getTable().convertRowIndexToModel(ligne);
        // This bounds check covers a table and a list that briefly differ. The caller then gets
        // null and does nothing.
        return index < professeursAffiches.size() ? professeursAffiches.get(index) : null;
    }

    /** Affichage du detail complet du professeur selectionne. */
    private void afficherDetails() {
        Professeur p = professeurSelectionne();
        if (p == null) {
            return;
        }
        String details = Messages.texte("professeur.details.corps",
                p.getMatricule(), p.getNom(), p.getPrenom(), p.getEmail(), p.getTelephone(),
                LibellesMetier.specialites(p.getSpecialites()), FormatHorodatage.formaterDate(p.getDateEmbauche()));
        JOptionPane.showMessageDialog(this, details, Messages.texte("professeur.details.titre"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Modification d'un professeur existant (dialogue pre-rempli). Le MATRICULE n'est pas modifiable :
     * il figure seulement dans le titre du dialogue ; les autres attributs sont editables.
     */
    private void ouvrirModification() {
        Professeur professeur = professeurSelectionne();
        if (professeur == null) {
            return;
        }

        // Champs dedies a cette fenetre (on ne reutilise pas ceux du formulaire d'ajout).
        JTextField champNomMod = new JTextField(professeur.getNom(), 15);
        // The second argument sets the field width in columns.
        JTextField champPrenomMod = new JTextField(professeur.getPrenom(), 15);
        JTextField champEmailMod = new JTextField(professeur.getEmail(), 18);
        JTextField champTelephoneMod = new JTextField(professeur.getTelephone(), 12);
        // The current specialities start checked, including values outside the known list.
        ChoixSpecialites champSpecialitesMod = new ChoixSpecialites(professeur.getSpecialites());
        CalendarDatePicker champDateEmbaucheMod = PickerFactory.creerDatePicker(professeur.getDateEmbauche());

        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        // Le matricule ne figure PAS dans le formulaire : il est indique par le titre.
        formulaire.add(new JLabel(Messages.texte("professeur.formulaire.nom"))); formulaire.add(champNomMod);
        formulaire.add(new JLabel(Messages.texte("professeur.formulaire.prenom"))); formulaire.add(champPrenomMod);
        formulaire.add(new JLabel(Messages.texte("professeur.formulaire.email"))); formulaire.add(champEmailMod);
        formulaire.add(new JLabel(Messages.texte("professeur.formulaire.telephone"))); formulaire.add(champTelephoneMod);
        formulaire.add(new JLabel(Messages.texte("professeur.formulaire.dateEmbauche"))); formulaire.add(champDateEmbaucheMod);

        int resultat = FormulaireEntiteDialog.afficher(this,
                Messages.texte("professeur.dialogue.modification", professeur.getMatricule()),
                avecSpecialites(formulaire, champSpecialitesMod), Messages.texte("commun.action.enregistrer"));
        if (resultat != JOptionPane.OK_OPTION) {
            return;
        }

        // With a missing date the dialog is not reopened and the entries are lost. The professor
        // stays untouched, since the setters come after this check.
        LocalDate dateEmbauche = champDateEmbaucheMod.getDate();
        if (dateEmbauche == null) {
            afficherErreur(Messages.texte("professeur.erreur.dateEmbaucheRequise"));
            return;
        }
        // The selected object itself is updated before it is sent to the controller.
        professeur.setNom(champNomMod.getText().trim());
        professeur.setPrenom(champPrenomMod.getText().trim());
        professeur.setEmail(champEmailMod.getText().trim());
        professeur.setTelephone(champTelephoneMod.getText().trim());
        professeur.setSpecialites(champSpecialitesMod.specialitesCochees());
        professeur.setDateEmbauche(dateEmbauche);

        // Unlike creation, no button is disabled while this runs.
        TacheAsync.executerAction(this, () -> professeurController.modifierProfesseur(professeur), () -> {
            ToastNotifier.succes(Messages.texte("professeur.succes.modification.titre"),
                    Messages.texte("professeur.succes.modification.corps"));
            actualiserTable();
        });
    }

    /** Suppression apres confirmation. */
    private void supprimer() {
        Professeur professeur = professeurSelectionne();
        if (professeur == null) {
            return;
        }

        int confirmation = JOptionPane.showConfirmDialog(this,
                Messages.texte("professeur.question.supprimer", professeur.getNom() + " " + professeur.getPrenom()),
                Messages.texte("commun.titre.confirmerSuppression"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Closing the dialog counts as a refusal.
        if (confirmation != JOptionPane.YES_OPTION) {
            return;
        }

        // The professor is deleted by id, then the table is reloaded.
        TacheAsync.executerAction(this, () -> professeurController.supprimerProfesseur(professeur.getId()), this::actualiserTable);
    }

    private void afficherErreur(String message) {
        JOptionPane.showMessageDialog(this, message, Messages.texte("commun.erreur.titre"), JOptionPane.ERROR_MESSAGE);
    }
}
