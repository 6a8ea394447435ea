/*
 * Collects a title, an evaluation type and a date in an application-modal dialog, checks them,
 * then builds an Evaluation tied to the teaching and semester ids passed to the constructor and
 * hands its creation to TacheAsync through the controller. The constructor fills the type list,
 * lays out the form and sets the date to today. creer validates the fields and stops at the first
 * missing one with an error box. The success callback stores the created evaluation and closes the
 * dialog, so getEvaluationCreee stays null after a cancel or a failed creation.
 */
package com.telbeVo.views.noteViews;

import com.telbeVo.controllers.EvaluationController;
import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Evaluation;
import com.telbeVo.models.TypeEvaluation;
import com.telbeVo.uikit.pickers.CalendarDatePicker;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.PickerFactory;
import com.telbeVo.views.reusables.RaccourcisClavier;
import com.telbeVo.views.reusables.ReglagesDialogue;
import com.telbeVo.views.reusables.RoundedPanel;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.time.LocalDate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Le dialogue de <strong>cr&eacute;ation d'une &eacute;valuation</strong> : titre, type,
 * date, puis <strong>Cr&eacute;er</strong>. L'&eacute;valuation est rattach&eacute;e &agrave;
 * l'enseignement et au semestre donn&eacute;s, et cr&eacute;&eacute;e par
 * {@link EvaluationController#creerEvaluation}.
 */
public class NouvelleEvaluationDialog extends JDialog {

    private final EvaluationController evaluationController;
    private final int idEnseignement;
    private final int idSemestre;

    private final JTextField champTitre = new JTextField(18);
    private final JComboBox<ComboItem<TypeEvaluation>> champType = new JComboBox<>();
    private final CalendarDatePicker champDate = PickerFactory.creerDatePicker();

    private final JButton boutonCreer = new JButton(Messages.texte("commun.action.creer"),
            IconeFactory.get("check", 16, AppTheme.TEXT));

    private Evaluation evaluationCreee;

    public NouvelleEvaluationDialog(Window parent, int idEnseignement, int idSemestre) {
        this(parent, idEnseignement, idSemestre, new EvaluationController());
    }

    /**
     * Package-private so a caller can supply its own controller; the public constructor passes a
     * new default one. boutonCreer is a field and is already built here, which lets the Enter
     * shortcut point at it before the form exists.
     */
    NouvelleEvaluationDialog(Window parent, int idEnseignement, int idSemestre, EvaluationController evaluationController) {
        super(parent, Messages.texte("evaluation.dialogue.titre"), Dialog.ModalityType.APPLICATION_MODAL);
        this.idEnseignement = idEnseignement;
        this.idSemestre = idSemestre;
        this.evaluationController = evaluationController;
        ReglagesDialogue.ajuster(this, parent, 480, 320, 380, 260);
        RaccourcisClavier.fermerAvecEchap(this);
        RaccourcisClavier.validerAvecEntree(this, boutonCreer);
        getContentPane().setBackground(AppTheme.BACKGROUND);
        chargerTypes();
        construireFormulaire();
        champDate.setDate(LocalDate.now());
    }

    private void chargerTypes() {
        // Clearing first means a repeated call would not list each type twice; one item per
        // TypeEvaluation constant, in declaration order, labelled by LibellesMetier.
        champType.removeAllItems();
        for (TypeEvaluation type : TypeEvaluation.values()) {
            champType.addItem(new ComboItem<>(type, LibellesMetier.typeEvaluation(type)));
        }
    }

    private void construireFormulaire() {
        JPanel racine = new JPanel(new BorderLayout());
        racine.setBackground(AppTheme.BACKGROUND);
        racine.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));

        JLabel titre = new JLabel(Messages.texte("evaluation.dialogue.titre"));
        titre.setFont(titre.getFont().deriveFont(Font.PLAIN, 18f));
        titre.setForeground(AppTheme.TEXT);
        titre.setBorder(BorderFactory.createEmptyBorder(0, 0, 14, 0));

        RoundedPanel carte = new RoundedPanel(10);
        carte.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 6, 6, 6);
        c.fill = GridBagConstraints.HORIZONTAL;

        // Labels go in column 0 and fields in column 1, on rows 0 to 2. The same constraints
        // object is reused for every add, so the gridwidth and insets set for the button row only
        // affect what is added after them.
        c.gridx = 0; c.gridy = 0; carte.add(libelleChamp(Messages.texte("commun.champ.titre")), c);
        c.gridx = 1; carte.add(champTitre, c);
        c.gridx = 0; c.gridy = 1; carte.add(libelleChamp(Messages.texte("commun.champ.type")), c);
        c.gridx = 1; carte.add(champType, c);
        c.gridx = 0; c.gridy = 2; carte.add(libelleChamp(Messages.texte("commun.champ.date")), c);
        c.gridx = 1; carte.add(champDate, c);

        boutonCreer.addActionListener(e -> creer());
        boutonCreer.setMnemonic(KeyEvent.VK_E);
        JButton boutonAnnuler = new JButton(Messages.texte("commun.action.annuler"),
                IconeFactory.get("x", 16, AppTheme.TEXT));
        boutonAnnuler.addActionListener(e -> dispose());
        JPanel boutons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        boutons.setOpaque(false);
        boutons.add(boutonAnnuler);
        boutons.add(boutonCreer);
        EtatConnexionUI.enregistrerBoutonEcriture(boutonCreer);

        // The button row spans both columns and gets a larger top gap to separate it from the
        // fields.
        c.gridx = 0; c.gridy = 3; c.gridwidth = 2;
        c.insets = new Insets(16, 6, 0, 6);
        carte.add(boutons, c);

        racine.add(titre, BorderLayout.NORTH);
        racine.add(carte, BorderLayout.CENTER);
        setContentPane(racine);
        // Ctrl+S is bound on the root panel, so it triggers Create just as Enter does.
        RaccourcisClavier.enregistrerAvecCtrlS(racine, boutonCreer);
    }

    private JLabel libelleChamp(String texte) {
        JLabel label = new JLabel(texte);
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 13.5f));
        label.setForeground(AppTheme.TEXT_MUTED);
        return label;
    }

    private void creer() {
        // Checks run in order title, type, date; a title made only of spaces counts as empty, and
        // the same trimmed text is what gets saved.
        if (champTitre.getText().trim().isEmpty()) {
            afficherErreur(Messages.texte("evaluation.erreur.titreObligatoire"));
            return;
        }
        // The cast is unchecked but holds, since chargerTypes only adds ComboItem<TypeEvaluation>;
        // getSelectedItem gives null when nothing is selected.
        ComboItem<TypeEvaluation> typeItem = (ComboItem<TypeEvaluation>) champType.getSelectedItem();
        if (typeItem == null || typeItem.getValeur() == null) {
            afficherErreur(Messages.texte("evaluation.erreur.typeObligatoire"));
            return;
        }
        LocalDate date = champDate.getDate();
        if (date == null) {
            afficherErreur(Messages.texte("evaluation.erreur.dateObligatoire"));
            return;
        }
        Evaluation evaluation = construireEvaluation(champTitre.getText().trim(), typeItem.getValeur(), date);
        // Le bouton reste grisé le temps de la création.
        boutonCreer.setEnabled(false);
        // The button text switches to a progress label; the last callback puts back the original
        // Create text and re-enables the button.
        boutonCreer.setText(Messages.texte("evaluation.statut.creation"));
        TacheAsync.executer(this,
                () -> evaluationController.creerEvaluation(evaluation),
                creee -> {
                    // Set before dispose so the caller reading getEvaluationCreee after the modal
                    // dialog closes finds the evaluation the controller returned, not the one
                    // built from the form.
                    evaluationCreee = creee;
                    dispose();
                },
                () -> {
                    boutonCreer.setEnabled(true);
                    boutonCreer.setText(Messages.texte("commun.action.creer"));
                });
    }

    /** Bâtit l'évaluation du formulaire. */
    Evaluation construireEvaluation(String titre, TypeEvaluation type, LocalDate date) {
        // Touches no Swing component, so it can be called on its own. Every evaluation built here
        // uses the teaching and semester ids fixed at construction.
        Evaluation evaluation = new Evaluation();
        evaluation.setIdEnseignement(idEnseignement);
        evaluation.setIdSemestre(idSemestre);
        evaluation.setTitre(titre);
        evaluation.setType(type);
        evaluation.setDateEval(date);
        return evaluation;
    }

    /** L'évaluation créée, ou {@code null} si aucune ne l'a été. */
    public Evaluation getEvaluationCreee() {
        return evaluationCreee;
    }

    private void afficherErreur(String message) {
        JOptionPane.showMessageDialog(this, message,
                Messages.texte("commun.erreur.titre"), JOptionPane.ERROR_MESSAGE);
    }
}
