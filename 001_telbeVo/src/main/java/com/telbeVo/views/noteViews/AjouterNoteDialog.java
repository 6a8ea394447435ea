/*
 * Records one grade for a fixed student. The user picks a semester and a subject from the class
 * curriculum, which together decide the evaluation list, then enters a value and a comment and
 * saves. Changing the semester or subject reloads the evaluations, and picking the trailing
 * sentinel item opens NouvelleEvaluationDialog. A chargementEnCours flag, shared by
 * chargerEvaluations and the evaluation listener, keeps that sentinel from firing while the list
 * is rebuilt. Saving parses the value on the event thread, calls NoteController.saisirNote in the
 * background and closes the dialog after success.
 */
package com.telbeVo.views.noteViews;

import com.telbeVo.controllers.EnseignementController;
import com.telbeVo.controllers.EvaluationController;
import com.telbeVo.controllers.NoteController;
import com.telbeVo.controllers.SemestreController;
import com.telbeVo.dao.dto.EnseignementDetaille;
import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Evaluation;
import com.telbeVo.models.Semestre;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.RaccourcisClavier;
import com.telbeVo.views.reusables.ReglagesDialogue;
import com.telbeVo.views.reusables.RoundedPanel;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialogue d'ajout de note : saisie de la note d'un élève pour une évaluation
 * donnée.
 *
 * <p>Enchaînement : semestre (détermine les évaluations disponibles) → matière
 * (curriculum de la classe) → évaluation (liste des évaluations de ce couple,
 * avec l'option « + Nouvelle évaluation… » ouvrant le sous-dialogue) → note et
 * appréciation → « Enregistrer » (Ctrl+S). Le dialogue se ferme après un
 * enregistrement réussi. Appelle {@link NoteController} pour valider.</p>
 */
public class AjouterNoteDialog extends JDialog {

    /**
     * Set once from either constructor; the public constructor creates default instances.
     */
    private final EnseignementController enseignementController;
    private final EvaluationController evaluationController;
    private final NoteController noteController;
    private final SemestreController semestreController;

    /** Item spécial déclenchant la création d'une nouvelle évaluation. */
    private final ComboItem<Evaluation> itemNouvelleEvaluation =
            new ComboItem<>(null, Messages.texte("note.action.nouvelleEvaluation"));

    /**
     * Fixed for the dialog's lifetime: the student's id is sent with the grade, the class id
     * selects the curriculum, and both feed the subtitle.
     */
    private final Eleve eleve;
    private final ClasseScolaire classe;

    /** Vrai pendant le remplissage de la liste des évaluations : la sentinelle n'y ouvre rien. */
    private boolean chargementEnCours;

    /**
     * Each combo holds ComboItem wrappers that pair a value with its label; a null value marks the
     * sentinel, which chargerEvaluations, creerNouvelleEvaluation and enregistrerNote all test
     * for.
     */
    private final JComboBox<ComboItem<Semestre>> champSemestre = new JComboBox<>();
    private final JComboBox<ComboItem<EnseignementDetaille>> champMatiere = new JComboBox<>();
    private final JComboBox<ComboItem<Evaluation>> champEvaluation = new JComboBox<>();

    private final JTextField champValeur = new JTextField(6);
    private final JTextField champAppreciation = new JTextField(20);

    /**
     * A field because enregistrerNote changes its text and enabled state during a save, and the
     * keyboard shortcuts and the connection-state lock also refer to it.
     */
    private final JButton boutonEnregistrer =
            new JButton(Messages.texte("note.action.enregistrer"), IconeFactory.get("save", 16, AppTheme.TEXT));

    /**
     * Delegates to the full constructor with newly created controllers.
     */
    public AjouterNoteDialog(Window parent, Eleve eleve, ClasseScolaire classe, AnneeScolaire annee) {
        this(parent, eleve, classe, annee,
                new EnseignementController(), new EvaluationController(),
                new NoteController(), new SemestreController());
    }

    /** Constructeur avec contrôleurs injectés. */
    AjouterNoteDialog(Window parent, Eleve eleve, ClasseScolaire classe, AnneeScolaire annee,
                      EnseignementController enseignementController, EvaluationController evaluationController,
                      NoteController noteController, SemestreController semestreController) {
        super(parent, Messages.texte("note.dialogue.titre"), Dialog.ModalityType.APPLICATION_MODAL);
        this.eleve = eleve;
        this.classe = classe;
        this.enseignementController = enseignementController;
        this.evaluationController = evaluationController;
        this.noteController = noteController;
        this.semestreController = semestreController;

        ReglagesDialogue.ajuster(this, parent, 620, 440, 480, 360);

        // Échap / Entrée
        RaccourcisClavier.fermerAvecEchap(this);
        RaccourcisClavier.validerAvecEntree(this, boutonEnregistrer);

        getContentPane().setBackground(AppTheme.BACKGROUND);
        construireFormulaire();

        /* Listeners de combos ajoutés après construction de l'UI et
           initialisation des champs de contrôleur. */
        champSemestre.addActionListener(e -> chargerEvaluations());
        // Both semester and subject feed the evaluation query, so a change to either one rebuilds
        // the evaluation list.
        champMatiere.addActionListener(e -> chargerEvaluations());
        // Acts only on a real selection of the sentinel; during a reload the flag suppresses the
        // events fired by removeAllItems and addItem.
        champEvaluation.addActionListener(e -> {
            if (!chargementEnCours && champEvaluation.getSelectedItem() == itemNouvelleEvaluation) {
                creerNouvelleEvaluation();
            }
        });

        // Charger les données
        chargerSemestres(annee);
        // Order matters: semesters load first, so when chargerMatieres ends by calling
        // chargerEvaluations, a semester is already selected and the query can run.
        chargerMatieres();
    }

    private void construireFormulaire() {
        JPanel racine = new JPanel(new BorderLayout());
        racine.setBackground(AppTheme.BACKGROUND);
        racine.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));

        // --- En-tête : titre + sous-titre élève/classe ---
        JLabel titre = new JLabel(Messages.texte("note.dialogue.titre"));
        titre.setFont(titre.getFont().deriveFont(Font.PLAIN, 18f));
        titre.setForeground(AppTheme.TEXT);
        JLabel sousTitre = new JLabel(eleve.getNom() + " " + eleve.getPrenom()
                + " — " + classe.getNom() + " (" + eleve.getMatricule() + ")");
        sousTitre.setFont(sousTitre.getFont().deriveFont(Font.PLAIN, 12.5f));
        sousTitre.setForeground(AppTheme.TEXT_MUTED);
        sousTitre.setBorder(BorderFactory.createEmptyBorder(2, 0, 14, 0));

        JPanel entete = new JPanel();
        entete.setOpaque(false);
        entete.setLayout(new BoxLayout(entete, BoxLayout.Y_AXIS));
        titre.setAlignmentX(Component.LEFT_ALIGNMENT);
        sousTitre.setAlignmentX(Component.LEFT_ALIGNMENT);
        entete.add(titre);
        entete.add(sousTitre);

        // --- Carte de formulaire ---
        RoundedPanel carte = new RoundedPanel(10);
        carte.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 6, 6, 6);
        c.fill = GridBagConstraints.HORIZONTAL;

        // Each row puts a label in column 0 and its field in column 1; ligne moves down one row
        // for each pair.
        int ligne = 0;
        c.gridx = 0; c.gridy = ligne; carte.add(libelleChamp(Messages.texte("commun.champ.semestre")), c);
        c.gridx = 1; carte.add(champSemestre, c);

        ligne++; c.gridx = 0; c.gridy = ligne; carte.add(libelleChamp(Messages.texte("commun.champ.matiere")), c);
        c.gridx = 1; carte.add(champMatiere, c);

        ligne++; c.gridx = 0; c.gridy = ligne; carte.add(libelleChamp(Messages.texte("commun.champ.evaluation")), c);
        c.gridx = 1; carte.add(champEvaluation, c);

        ligne++; c.gridx = 0; c.gridy = ligne; carte.add(libelleChamp(Messages.texte("commun.champ.note")), c);
        c.gridx = 1; carte.add(champValeur, c);

        ligne++; c.gridx = 0; c.gridy = ligne; carte.add(libelleChamp(Messages.texte("commun.champ.appreciation")), c);
        c.gridx = 1; carte.add(champAppreciation, c);

        // --- Boutons : Annuler (gauche) / Enregistrer (droite) ---
        ligne++;
        boutonEnregistrer.addActionListener(e -> enregistrerNote());
        boutonEnregistrer.setMnemonic(KeyEvent.VK_E);
        JButton boutonAnnuler = new JButton(Messages.texte("commun.action.annuler"), IconeFactory.get("x", 16, AppTheme.TEXT));
        boutonAnnuler.addActionListener(e -> dispose());
        JPanel boutons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        boutons.setOpaque(false);
        boutons.add(boutonAnnuler);
        boutons.add(boutonEnregistrer);

        // Boutons d'écriture : verrouillés tant que la base est injoignable.
        EtatConnexionUI.enregistrerBoutonEcriture(boutonEnregistrer);

        // The button row spans both columns and gets a larger top inset to set it apart from the
        // fields; c is not reset afterwards because this is the last row.
        c.gridx = 0; c.gridy = ligne; c.gridwidth = 2; c.insets = new Insets(16, 6, 0, 6);
        carte.add(boutons, c);

        racine.add(entete, BorderLayout.NORTH);
        racine.add(carte, BorderLayout.CENTER);
        setContentPane(racine);
        RaccourcisClavier.enregistrerAvecCtrlS(racine, boutonEnregistrer);
    }

    private JLabel libelleChamp(String texte) {
        JLabel label = new JLabel(texte);
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 13.5f));
        label.setForeground(AppTheme.TEXT_MUTED);
        return label;
    }

    private void chargerSemestres(AnneeScolaire annee) {
        champSemestre.removeAllItems();
        // Semesters are added in the order the controller returns them; the combo model selects
        // the first one added, which fires chargerEvaluations through the listener.
        List<Semestre> semestres = semestreController.listerSemestresParAnnee(annee.getId());
        for (Semestre semestre : semestres) {
            champSemestre.addItem(new ComboItem<>(semestre,
                    Messages.texte("commun.libelle.semestreNumero", semestre.getNumero())));
        }
    }

    /**
     * Rebuilds the subject list, then refreshes the evaluations explicitly so they match the final
     * selection even when the curriculum is empty and no selection event fires.
     */
    private void chargerMatieres() {
        champMatiere.removeAllItems();
        for (EnseignementDetaille enseignement : enseignementController.getCurriculumDeClasse(classe.getId())) {
            champMatiere.addItem(new ComboItem<>(enseignement, libelleMatiere(enseignement)));
        }
        chargerEvaluations();
    }

    /** Libellé d'une matière du curriculum : matière — professeur (ou à désigner). */
    static String libelleMatiere(EnseignementDetaille enseignement) {
        // Produces "subject — teacher"; nomCompletProfesseur receives the to-be-assigned text for
        // use when no teacher name is available.
        return enseignement.nomMatiere() + " — "
                + enseignement.nomCompletProfesseur(Messages.texte("enseignement.professeurADesigner"));
    }

    private void chargerEvaluations() {
        // Set before clearing, because removeAllItems and each addItem can fire action events on
        // champEvaluation.
        chargementEnCours = true;
        champEvaluation.removeAllItems();
        ComboItem<EnseignementDetaille> matiereItem = (ComboItem<EnseignementDetaille>) champMatiere.getSelectedItem();
        ComboItem<Semestre> semestreItem = (ComboItem<Semestre>) champSemestre.getSelectedItem();
        // Without both a subject and a semester selected, no query is made and only the sentinel
        // ends up in the list.
        if (matiereItem != null && matiereItem.getValeur() != null
                && semestreItem != null && semestreItem.getValeur() != null) {
            List<Evaluation> evaluations = evaluationController.listerParEnseignementEtSemestre(
                    matiereItem.getValeur().idEnseignement(),
                    semestreItem.getValeur().getId());
            for (Evaluation evaluation : evaluations) {
                champEvaluation.addItem(new ComboItem<>(evaluation, libelleEvaluation(evaluation)));
            }
        }
        // The sentinel is always appended last, after any real evaluations.
        champEvaluation.addItem(itemNouvelleEvaluation);
        // For example, with no evaluations the count is 1, and the model has auto-selected the
        // sentinel as the first item added. Clearing the selection to -1 means only a later,
        // explicit pick of the sentinel opens creation. With three evaluations, the first real one
        // stays selected.
        if (champEvaluation.getItemCount() == 1) {
            champEvaluation.setSelectedIndex(-1); // seule la sentinelle : aucune sélection qui ouvrirait la création
        }
        // Reset last, so only selections made after the rebuild can reach creerNouvelleEvaluation.
        chargementEnCours = false;
    }

    /** Libellé d'une évaluation : titre, type éventuel et date. */
    static String libelleEvaluation(Evaluation evaluation) {
        // The type part is empty when no type is set; otherwise it is a leading space plus the
        // localized type in parentheses, placed by the template between the title and the date.
        String type = evaluation.getType() == null ? ""
                : " " + Messages.texte("note.libelle.typeEntreParentheses",
                LibellesMetier.typeEvaluation(evaluation.getType()));
        return Messages.texte("note.libelle.evaluation", evaluation.getTitre(), type, evaluation.getDateEval());
    }

    private void creerNouvelleEvaluation() {
        ComboItem<EnseignementDetaille> matiereItem = (ComboItem<EnseignementDetaille>) champMatiere.getSelectedItem();
        ComboItem<Semestre> semestreItem = (ComboItem<Semestre>) champSemestre.getSelectedItem();
        // Reached when the sentinel is picked before a semester or subject exists; after the
        // warning the selection is cleared so the sentinel does not stay selected.
        if (matiereItem == null || matiereItem.getValeur() == null
                || semestreItem == null || semestreItem.getValeur() == null) {
            JOptionPane.showMessageDialog(this,
                    Messages.texte("note.erreur.semestreEtMatiereRequis"),
                    Messages.texte("commun.titre.informationRequise"), JOptionPane.WARNING_MESSAGE);
            champEvaluation.setSelectedIndex(-1);
            return;
        }

        // The sub-dialog gets the same subject and semester ids used to list the evaluations, so a
        // new evaluation belongs to the current list.
        NouvelleEvaluationDialog dialog = new NouvelleEvaluationDialog(this,
                matiereItem.getValeur().idEnseignement(),
                semestreItem.getValeur().getId());
        dialog.setVisible(true);

        Evaluation nouvelleEvaluation = dialog.getEvaluationCreee();
        if (nouvelleEvaluation != null) {
            // Reloading runs a fresh controller query, and chargementEnCours is false again when
            // the loop selects the new item, which is a real evaluation and so does not reopen
            // creation.
            chargerEvaluations();
            // Sélectionner la nouvelle évaluation créée
            for (int i = 0; i < champEvaluation.getItemCount(); i++) {
                ComboItem<Evaluation> item = champEvaluation.getItemAt(i);
                // Matches by id rather than by instance because the reloaded items come from the
                // new query, not from the object the sub-dialog returned.
                if (item.getValeur() != null && item.getValeur().getId() == nouvelleEvaluation.getId()) {
                    champEvaluation.setSelectedIndex(i);
                    return;
                }
            }
        } else {
            // Nothing was created, so the selection is cleared to keep the sentinel from staying
            // selected.
            champEvaluation.setSelectedIndex(-1);
        }
    }

    private void enregistrerNote() {
        ComboItem<Evaluation> evaluationItem = (ComboItem<Evaluation>) champEvaluation.getSelectedItem();
        // Also rejects the sentinel, whose value is null.
        if (evaluationItem == null || evaluationItem.getValeur() == null) {
            afficherErreur(Messages.texte("note.erreur.evaluationRequise"));
            return;
        }
        double valeur;
        try {
            // Trims the text and accepts a comma as the decimal separator, so " 12,5 " becomes
            // "12.5" and parses to 12.5; an empty field or text such as "abc" throws and shows the
            // invalid-grade error.
            valeur = Double.parseDouble(champValeur.getText().trim().replace(",", "."));
        } catch (NumberFormatException ex) {
            afficherErreur(Messages.texte("note.erreur.noteInvalide"));
            return;
        }

        // Données capturées sur le thread EDT (les composants Swing ne sont
        // « safe » que là) ; l'appel BDD part en tâche de fond.
        int idEvaluation = evaluationItem.getValeur().getId();
        // The comment may be empty; it is passed on after trimming only.
        String appreciation = champAppreciation.getText().trim();
        // Disabled and relabelled so a second save cannot start while one is running; the last
        // callback restores both.
        boutonEnregistrer.setEnabled(false);
        boutonEnregistrer.setText(Messages.texte("note.statut.enregistrement"));

        // The saved note's only role on success is to trigger a toast naming the student, after
        // which the dialog closes.
        TacheAsync.executer(this,
                () -> noteController.saisirNote(idEvaluation, eleve.getId(), valeur, appreciation),
                note -> {
                    ToastNotifier.succes(Messages.texte("note.succes.titre"),
                            Messages.texte("note.succes.corps",
                                    eleve.getNom() + " " + eleve.getPrenom()));
                    dispose(); // ferme le dialogue
                },
                () -> {
                    // Restores the label from the same message key used when the button was built.
                    boutonEnregistrer.setEnabled(true);
                    boutonEnregistrer.setText(Messages.texte("note.action.enregistrer"));
                });
    }

    /**
     * Errors appear as modal error boxes owned by this dialog, so the user stays on the form to
     * correct the input.
     */
    private void afficherErreur(String message) {
        JOptionPane.showMessageDialog(this, message,
                Messages.texte("commun.erreur.titre"), JOptionPane.ERROR_MESSAGE);
    }
}
