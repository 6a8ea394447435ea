package com.telbeVo.views.bulletinViews;

import com.telbeVo.controllers.ConseilClasseController;
import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ConseilClasse;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Semestre;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.RaccourcisClavier;
import com.telbeVo.views.reusables.ReglagesDialogue;
import com.telbeVo.views.reusables.RoundedPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Saisie de la décision du conseil de classe pour un élève à une période donnée.
 *
 * <p>Elle saisit (ou corrige) la décision de passage propre à la période, par une sélection unique
 * parmi les décisions proposées — pas de texte libre. Observations optionnelles et série proposée.
 * Au premier semestre, affiche un avertissement. À l'enregistrement, persiste via
 * {@link ConseilClasseController}.
 */
public class ConseilClasseDialog extends JDialog {

    /** Taille maximale, en caractères, des observations saisies. */
    private static final int OBSERVATIONS_MAX = 500;

    private final ConseilClasseController conseilClasseController;
    private final Eleve eleve;
    private final Semestre semestre;
    private final JRadioButton choixNonPrononce = new JRadioButton(Messages.texte("conseil.decision.nonPrononce"));
    private final JRadioButton choixPasse = new JRadioButton(LibellesMetier.decisionPassage("PASSE"));
    private final JRadioButton choixRedouble = new JRadioButton(LibellesMetier.decisionPassage("REDOUBLE"));
    private final JRadioButton choixExclu = new JRadioButton(LibellesMetier.decisionPassage("EXCLU"));
    private final JTextField champSerie = new JTextField(12);
    private final JTextArea champObservations = new JTextArea(4, 30);
    private boolean enregistre;

    /**
     * Construit la fenêtre de saisie, branchée sur le {@link ConseilClasseController} métier.
     *
     * @param parent la fenêtre parente
     * @param eleve l'élève dont on saisit la décision
     * @param semestre la période
     */
    public ConseilClasseDialog(Window parent, Eleve eleve, Semestre semestre) {
        // Uses a fresh controller. The package-private constructor below lets a caller supply its
        // own.
        this(parent, eleve, semestre, new ConseilClasseController());
    }

    /**
     * Construit la fenêtre de saisie avec un contrôleur explicite.
     *
     * @param parent la fenêtre parente
     * @param eleve l'élève dont on saisit la décision
     * @param semestre la période
     * @param conseilClasseController contrôleur métier d'accès à la décision
     */
    ConseilClasseDialog(Window parent, Eleve eleve, Semestre semestre,
            ConseilClasseController conseilClasseController) {
        // The title reads eleve before any field is set, so eleve must not be null.
        super(parent, Messages.texte("conseil.dialogue.titre", eleve.getNom() + " " + eleve.getPrenom()),
                ModalityType.APPLICATION_MODAL);
        this.eleve = eleve;
        this.semestre = semestre;
        this.conseilClasseController = conseilClasseController;
        ReglagesDialogue.ajuster(this, parent, 560, 480, 480, 400);
        RaccourcisClavier.fermerAvecEchap(this);
        getContentPane().setBackground(AppTheme.BACKGROUND);
        construireContenu();
        // Must run after construireContenu, which preselects "not pronounced". Loading afterwards
        // lets a stored decision replace that default. In the reverse order, the default would
        // win.
        chargerDecisionExistante();
    }

    private void construireContenu() {
        JPanel racine = new JPanel(new BorderLayout(0, 12));
        racine.setBackground(AppTheme.BACKGROUND);
        racine.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));

        JLabel titre = new JLabel(Messages.texte("conseil.titre"));
        titre.setFont(titre.getFont().deriveFont(Font.PLAIN, 17f));
        titre.setForeground(AppTheme.TEXT);
        JLabel sousTitre = new JLabel(
                Messages.texte("conseil.sousTitre", eleve.getNom() + " " + eleve.getPrenom(), semestre.getNumero()));
        sousTitre.setFont(sousTitre.getFont().deriveFont(Font.PLAIN, 12.5f));
        sousTitre.setForeground(AppTheme.TEXT_MUTED);
        JPanel entete = new JPanel();
        entete.setOpaque(false);
        entete.setLayout(new BoxLayout(entete, BoxLayout.Y_AXIS));
        titre.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        sousTitre.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        entete.add(titre);
        entete.add(sousTitre);
        // Periods numbered below 2, i.e. the first semester, get the warning line.
        if (semestre.getNumero() < 2) {
            JLabel avertissement = new JLabel("<html>" + Messages.texte("conseil.avertissementPremierSemestre") + "</html>");
            avertissement.setFont(avertissement.getFont().deriveFont(Font.ITALIC, 11.5f));
            avertissement.setForeground(AppTheme.TEXT_MUTED);
            avertissement.setAlignmentX(JLabel.LEFT_ALIGNMENT);
            avertissement.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
            entete.add(avertissement);
        }

        // Décision (une sélection unique parmi les décisions proposées — pas de texte libre).
        ButtonGroup groupe = new ButtonGroup();
        RoundedPanel blocDecision = new RoundedPanel(10);
        // Zero rows with one column lets the grid grow to fit the label plus each choice.
        blocDecision.setLayout(new GridLayout(0, 1, 0, 2));
        blocDecision.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        blocDecision.add(etiquette(Messages.texte("conseil.champ.decision")));
        // The array order is the display order in the one-column grid.
        for (JRadioButton choix : new JRadioButton[] {choixNonPrononce, choixPasse, choixRedouble, choixExclu}) {
            choix.setOpaque(false);
            choix.setForeground(AppTheme.TEXT);
            groupe.add(choix);
            blocDecision.add(choix);
        }
        // The default when there is no stored decision, so decisionChoisie returns null for a new
        // record.
        choixNonPrononce.setSelected(true);

        // Série proposée.
        RoundedPanel blocSerie = new RoundedPanel(10);
        blocSerie.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 8));
        blocSerie.add(etiquette(Messages.texte("conseil.champ.serie")));
        champSerie.setToolTipText(Messages.texte("conseil.infobulle.serie"));
        blocSerie.add(champSerie);

        // Observations libres.
        champObservations.setLineWrap(true);
        champObservations.setWrapStyleWord(true);
        JScrollPane defilementObservations = new JScrollPane(champObservations);
        RoundedPanel blocObservations = new RoundedPanel(10);
        blocObservations.setLayout(new BorderLayout(0, 6));
        blocObservations.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        blocObservations.add(etiquette(Messages.texte("conseil.champ.observations")), BorderLayout.NORTH);
        blocObservations.add(defilementObservations, BorderLayout.CENTER);

        JPanel centre = new JPanel();
        centre.setOpaque(false);
        centre.setLayout(new BoxLayout(centre, BoxLayout.Y_AXIS));
        blocDecision.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        blocSerie.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        blocObservations.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        centre.add(blocDecision);
        centre.add(Box.createVerticalStrut(8));
        centre.add(blocSerie);
        centre.add(Box.createVerticalStrut(8));
        centre.add(blocObservations);

        JButton boutonEnregistrer = new BoutonActionPrincipale(Messages.texte("commun.action.enregistrer"));
        boutonEnregistrer.addActionListener(e -> enregistrer());
        JButton boutonAnnuler = new JButton(Messages.texte("commun.action.annuler"));
        // Cancel closes without setting enregistre, so estEnregistre stays false.
        boutonAnnuler.addActionListener(e -> dispose());
        JPanel pied = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        pied.setOpaque(false);
        pied.add(boutonAnnuler);
        pied.add(boutonEnregistrer);

        racine.add(entete, BorderLayout.NORTH);
        racine.add(centre, BorderLayout.CENTER);
        racine.add(pied, BorderLayout.SOUTH);
        setContentPane(racine);
        // Ctrl+S enregistre depuis le formulaire.
        RaccourcisClavier.enregistrerAvecCtrlS(racine, boutonEnregistrer);
    }

    private JLabel etiquette(String texte) {
        JLabel label = new JLabel(texte);
        label.setForeground(AppTheme.TEXT_MUTED);
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 12.5f));
        return label;
    }

    /** Pré-remplit les champs avec la décision déjà enregistrée pour la période, s'il y en a une. */
    private void chargerDecisionExistante() {
        ConseilClasse existant = conseilClasseController.consulter(eleve.getId(), semestre.getId());
        if (existant == null) {
            return;
        }
        selectionner(existant.getDecisionPassage());
        // A null stored series or observation is shown as an empty field. Saving again then sends
        // an empty string instead of null.
        champSerie.setText(existant.getSerieProposee() != null ? existant.getSerieProposee() : "");
        champObservations.setText(existant.getObservations() != null ? existant.getObservations() : "");
        // setText leaves the caret at the end. Moving it back to 0 makes the scroll pane show the
        // start of the text.
        champObservations.setCaretPosition(0);
    }

    /**
     * The codes must match those returned by decisionChoisie. A null or unknown code falls back to
     * "not pronounced", so it is saved as null on the next save.
     */
    private void selectionner(String decision) {
        if ("PASSE".equals(decision)) {
            choixPasse.setSelected(true);
        } else if ("REDOUBLE".equals(decision)) {
            choixRedouble.setSelected(true);
        } else if ("EXCLU".equals(decision)) {
            choixExclu.setSelected(true);
        } else {
            choixNonPrononce.setSelected(true);
        }
    }

    /** @return le code de décision sélectionné, ou {@code null} si « non prononcé » */
    String decisionChoisie() {
        // Every radio button is in one ButtonGroup and one is selected from construction on, so
        // exactly one branch applies. Null is saved as "no decision".
        if (choixPasse.isSelected()) {
            return "PASSE";
        }
        if (choixRedouble.isSelected()) {
            return "REDOUBLE";
        }
        if (choixExclu.isSelected()) {
            return "EXCLU";
        }
        return null;
    }

    /** Construit la décision depuis les champs et l'enregistre via le contrôleur métier. */
    private void enregistrer() {
        String observations = champObservations.getText();
        // Length counts chars. With a limit of 500, a 501-char text is rejected. The dialog stays
        // open, nothing is saved, and the message shows both the limit and the actual length.
        if (observations != null && observations.length() > OBSERVATIONS_MAX) {
            JOptionPane.showMessageDialog(this,
                    Messages.texte("conseil.erreur.observationsTropLongues", OBSERVATIONS_MAX, observations.length()),
                    Messages.texte("conseil.titre.observationsTropLongues"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Series and observations are passed as typed, without trimming. An empty field gives an
        // empty string, not null.
        ConseilClasse conseil = new ConseilClasse(eleve.getId(), semestre.getId(), decisionChoisie(),
                champSerie.getText(), observations);
        conseilClasseController.enregistrer(conseil);
        // Set only after the controller call returns. If enregistrer throws, the flag stays false
        // and the dialog is not disposed.
        enregistre = true;
        dispose();
    }

    /** @return {@code true} si la décision a été enregistrée (faux si l'utilisateur annule) */
    public boolean estEnregistre() {
        return enregistre;
    }
}
