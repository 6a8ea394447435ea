/*
 * Builds a modal Swing dialog that asks a controller for a timetable proposal for one class and
 * semester, lists the proposed sessions in a read-only table and, after a yes/no confirmation,
 * asks the controller to write them. The grid settings typed into the spinners and checkbox become
 * a ParametresGrille, and both controller calls run through TacheAsync. A proposal can only be
 * written if it was kept together with the grid that produced it. Any later edit of a setting
 * drops that pair and turns the Apply button off. The static afficher method reports through the
 * appliquee flag whether a write succeeded.
 */
package com.telbeVo.views.emploiDuTempsViews;

import com.telbeVo.controllers.GenerationEmploiDuTempsController;
import com.telbeVo.langues.DiagnosticTraduit;
import com.telbeVo.langues.Messages;
import com.telbeVo.services.planification.ParametresGrille;
import com.telbeVo.services.planification.ParametresRecherche;
import com.telbeVo.services.planification.modele.Jour;
import com.telbeVo.services.planification.resultat.BlocNonPlace;
import com.telbeVo.services.planification.resultat.ProblemeFaisabilite;
import com.telbeVo.services.planification.resultat.ResultatPlanification;
import com.telbeVo.services.planification.resultat.SeanceProposee;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.ReglagesDialogue;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

/**
 * Boîte de génération de l'emploi du temps : demande au contrôleur une
 * proposition pour la classe et le semestre donnés, l'affiche dans un tableau
 * et l'applique après confirmation.
 *
 * <p>Toute modification des paramètres de la grille invalide la proposition
 * affichée, qui doit alors être générée de nouveau avant d'être appliquée.</p>
 */
public class GenerationEmploiDuTempsDialog extends JDialog {

    /**
     * Kept for the life of the dialog; afficher always passes a fresh controller, while
     * fenetrePourTests lets a caller supply its own.
     */
    private final GenerationEmploiDuTempsController controleur;
    private final int idClasse;
    private final int idSemestre;

    /**
     * First hour of the day, whole hours from 0 to 22, starting at the default from
     * ParametresGrille; grilleSaisie turns it into a LocalTime at minute zero.
     */
    private final JSpinner champHeureDebut = new JSpinner(new SpinnerNumberModel(
            ParametresGrille.PREMIERE_HEURE_PAR_DEFAUT.getHour(), 0, 22, 1));
    /**
     * Slot length in minutes, from 15 to 240 in steps of 15, 60 by default.
     */
    private final JSpinner champDureeCreneau = new JSpinner(new SpinnerNumberModel(60, 15, 240, 15));
    /**
     * Number of slots per day, from 1 to 10, 6 by default.
     */
    private final JSpinner champCreneauxParJour = new JSpinner(new SpinnerNumberModel(6, 1, 10, 1));
    private final JCheckBox champSamedi = new JCheckBox();

    private final JButton boutonGenerer = new JButton(Messages.texte("generation.action.generer"));
    private final JButton boutonAppliquer = new BoutonActionPrincipale(Messages.texte("generation.action.appliquer"));
    private final JLabel labelStatut = new JLabel(" ");

    /**
     * Built by modeleVide before the table below uses it, so the table and remplirTable share this
     * single model.
     */
    private final DefaultTableModel modeleProposition = modeleVide();
    private final JTable tableProposition = new JTable(modeleProposition);

    /**
     * propositionAffichee and grilleDeLaProposition are set and cleared together, and are non-null
     * only after a kept result with no setting changed since.
     */
    private List<SeanceProposee> propositionAffichee;
    private ParametresGrille grilleDeLaProposition;
    /**
     * Set only in the success callback of appliquer, and read by afficher once the modal dialog
     * has closed.
     */
    private boolean appliquee;

    private GenerationEmploiDuTempsDialog(Frame parent, int idClasse, int idSemestre,
                                          GenerationEmploiDuTempsController controleur) {
        super(parent, Messages.texte("generation.fenetre.titre"), true);
        this.idClasse = idClasse;
        this.idSemestre = idSemestre;
        this.controleur = controleur;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        construireInterface();
        // ajusterApresPack runs after construireInterface, whose last step is pack().
        ReglagesDialogue.ajusterApresPack(this, parent, 760, 520);
    }

    /**
     * Ouvre la boîte de génération et indique si une proposition a été
     * appliquée.
     */
    public static boolean afficher(Frame parent, int idClasse, int idSemestre) {
        GenerationEmploiDuTempsDialog dialogue =
                new GenerationEmploiDuTempsDialog(parent, idClasse, idSemestre, new GenerationEmploiDuTempsController());
        // The dialog is modal, so setVisible blocks until it is disposed; appliquee is then final
        // for this instance.
        dialogue.setVisible(true);
        return dialogue.appliquee;
    }

    private void construireInterface() {
        JPanel racine = new JPanel(new BorderLayout(0, 12));
        racine.setBackground(AppTheme.BACKGROUND);
        racine.setBorder(BorderFactory.createEmptyBorder(18, 20, 16, 20));

        racine.add(entete(), BorderLayout.NORTH);
        racine.add(new JScrollPane(tableProposition), BorderLayout.CENTER);
        racine.add(basDeFenetre(), BorderLayout.SOUTH);

        tableProposition.setFillsViewportHeight(true);
        setContentPane(racine);
        pack();
    }

    private JPanel entete() {
        JPanel entete = new JPanel(new BorderLayout(0, 10));
        entete.setOpaque(false);

        // Wrapping the text in html lets the JLabel break the explanation over several lines.
        JLabel explication = new JLabel("<html>" + Messages.texte("generation.explication") + "</html>");
        explication.setForeground(AppTheme.TEXT_MUTED);
        entete.add(explication, BorderLayout.NORTH);

        // Zero rows and four columns give two rows of label/field pairs, with the fields in the
        // order the pairs are added.
        JPanel parametres = new JPanel(new GridLayout(0, 4, 10, 8));
        parametres.setOpaque(false);
        parametres.add(libelle("generation.champ.premiereHeure"));
        parametres.add(champHeureDebut);
        parametres.add(libelle("generation.champ.dureeCreneau"));
        parametres.add(champDureeCreneau);
        parametres.add(libelle("generation.champ.creneauxParJour"));
        parametres.add(champCreneauxParJour);
        parametres.add(libelle("generation.champ.samediTravaille"));
        parametres.add(champSamedi);
        entete.add(parametres, BorderLayout.CENTER);

        // Every setting edit calls invaliderLaProposition, so a proposal is never applied with a
        // grid other than the one it was computed for.
        champHeureDebut.addChangeListener(e -> invaliderLaProposition());
        champDureeCreneau.addChangeListener(e -> invaliderLaProposition());
        champCreneauxParJour.addChangeListener(e -> invaliderLaProposition());
        champSamedi.addActionListener(e -> invaliderLaProposition());
        return entete;
    }

    private JPanel basDeFenetre() {
        JPanel bas = new JPanel(new BorderLayout(0, 8));
        bas.setOpaque(false);

        labelStatut.setForeground(AppTheme.TEXT_MUTED);
        bas.add(labelStatut, BorderLayout.NORTH);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        boutonGenerer.addActionListener(e -> generer());
        boutonAppliquer.addActionListener(e -> appliquer());
        boutonAppliquer.setEnabled(false);
        actions.add(boutonGenerer);
        actions.add(Box.createHorizontalStrut(4));
        actions.add(boutonAppliquer);
        bas.add(actions, BorderLayout.SOUTH);
        return bas;
    }

    private static JLabel libelle(String cle) {
        JLabel label = new JLabel(Messages.texte(cle));
        label.setForeground(AppTheme.TEXT);
        return label;
    }

    private void generer() {
        ParametresGrille grille;
        // grilleSaisie can throw IllegalArgumentException; its message goes to the status line,
        // and nothing is sent to the controller.
        try {
            grille = grilleSaisie();
        } catch (IllegalArgumentException saisieRefusee) {
            afficherStatut(saisieRefusee.getMessage());
            return;
        }
        // Both buttons are turned off while the computation runs, so the user cannot start a
        // second run or apply a stale proposal.
        boutonGenerer.setEnabled(false);
        boutonAppliquer.setEnabled(false);
        afficherStatut(Messages.texte("generation.statut.calculEnCours"));

        // The lambdas capture the local grille, not the spinners, so the result is shown and kept
        // with the exact grid it was computed for; the last callback turns Générer back on.
        TacheAsync.executer(this,
                () -> controleur.proposer(idClasse, idSemestre, grille, ParametresRecherche.parDefaut()),
                resultat -> afficherResultat(resultat, grille),
                () -> boutonGenerer.setEnabled(true));
    }

    private void afficherResultat(ResultatPlanification resultat, ParametresGrille grille) {
        // The table is refilled for every status, INFAISABLE included, before the switch decides
        // whether the rows can be applied.
        remplirTable(resultat.seances(), grille);
        switch (resultat.statut()) {
            case SUCCES -> {
                retenirLaProposition(resultat.seances(), grille);
                afficherStatut(Messages.texte("generation.statut.succes",
                        resultat.seances().size(), resultat.dureeRechercheMillis()));
            }
            // Partial and timed-out results are still kept, so their placed sessions can be
            // applied. Example: 18 sessions and 2 unplaced blocks give the message filled with 18
            // and 2, plus one bullet line per block.
            case PARTIEL -> {
                retenirLaProposition(resultat.seances(), grille);
                afficherStatut(Messages.texte("generation.statut.partiel",
                        resultat.seances().size(), resultat.blocsNonPlaces().size())
                        + detailDesBlocs(resultat.blocsNonPlaces()));
            }
            case TEMPS_ECOULE -> {
                retenirLaProposition(resultat.seances(), grille);
                afficherStatut(Messages.texte("generation.statut.tempsEcoule",
                        resultat.seances().size(), resultat.blocsNonPlaces().size())
                        + detailDesBlocs(resultat.blocsNonPlaces()));
            }
            // An infeasible result cannot be applied, and the translated diagnostics are listed
            // under the status message.
            case INFAISABLE -> {
                invaliderLaProposition();
                afficherStatut(Messages.texte("generation.statut.infaisable")
                        + detailDesProblemes(resultat.diagnostics()));
            }
            // Any status not listed above also drops the proposal.
            default -> invaliderLaProposition();
        }
    }

    private void appliquer() {
        // Needed because the button can be clicked only while a proposal is kept, but that state
        // can be cleared between enabling and clicking.
        if (propositionAffichee == null) {
            return;
        }
        int reponse = JOptionPane.showConfirmDialog(this,
                Messages.texte("generation.confirmation.remplacer"),
                Messages.texte("commun.titre.confirmation"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (reponse != JOptionPane.YES_OPTION) {
            return;
        }
        // Local copies are passed to the task, so a setting edit during the write, which nulls the
        // fields, does not change what is written.
        List<SeanceProposee> aEcrire = propositionAffichee;
        ParametresGrille grille = grilleDeLaProposition;
        boutonAppliquer.setEnabled(false);

        TacheAsync.executer(this,
                () -> controleur.appliquer(idClasse, idSemestre, aEcrire, grille),
                ecrites -> {
                    // The flag is set before dispose, so afficher, once unblocked, returns true;
                    // the status text is set just before the window closes.
                    appliquee = true;
                    afficherStatut(Messages.texte("generation.statut.applique", ecrites));
                    dispose();
                },
                null);
    }

    private ParametresGrille grilleSaisie() {
        // Monday to Friday are always worked, and Saturday is added only when its box is ticked.
        // Example: hour 8, 60 minutes, 6 slots and Saturday ticked give 08:00, 60, 6 and six days.
        List<Jour> jours = new ArrayList<>(List.of(
                Jour.LUNDI, Jour.MARDI, Jour.MERCREDI, Jour.JEUDI, Jour.VENDREDI));
        if (champSamedi.isSelected()) {
            jours.add(Jour.SAMEDI);
        }
        return new ParametresGrille(
                LocalTime.of((Integer) champHeureDebut.getValue(), 0),
                (Integer) champDureeCreneau.getValue(),
                (Integer) champCreneauxParJour.getValue(),
                jours);
    }

    private void retenirLaProposition(List<SeanceProposee> seances, ParametresGrille grille) {
        propositionAffichee = seances;
        grilleDeLaProposition = grille;
        // An empty session list is kept but cannot be applied, since Apply stays off.
        boutonAppliquer.setEnabled(!seances.isEmpty());
    }

    private void invaliderLaProposition() {
        propositionAffichee = null;
        grilleDeLaProposition = null;
        boutonAppliquer.setEnabled(false);
    }

    private void remplirTable(List<SeanceProposee> seances, ParametresGrille grille) {
        // Clears the rows of the previous run first, so results are never mixed.
        modeleProposition.setRowCount(0);
        for (SeanceProposee seance : seances) {
            // Start and end times come from the grid passed in; the values must follow the column
            // order set in modeleVide.
            modeleProposition.addRow(new Object[]{
                    seance.jour().name(),
                    grille.debutDuCreneau(seance.positionDebut()).toString(),
                    grille.finDuBloc(seance.positionDebut(), seance.duree()).toString(),
                    seance.idEnseignement(),
                    seance.idProfesseur(),
                    seance.idSalle(),
                    seance.verrouille()
            });
        }
    }

    private static String detailDesBlocs(List<BlocNonPlace> blocs) {
        StringBuilder detail = new StringBuilder();
        for (BlocNonPlace bloc : blocs) {
            // Each entry starts with a newline, which afficherStatut turns into an html line
            // break.
            detail.append("\n  • ").append(bloc.nomMatiere()).append(" — ")
                    .append(DiagnosticTraduit.texte(bloc));
        }
        return detail.toString();
    }

    private static String detailDesProblemes(List<ProblemeFaisabilite> problemes) {
        StringBuilder detail = new StringBuilder();
        for (ProblemeFaisabilite probleme : problemes) {
            detail.append("\n  • ").append(DiagnosticTraduit.texte(probleme));
        }
        return detail.toString();
    }

    private void afficherStatut(String message) {
        // Html wrapping plus the newline-to-br swap is what lets the bullet lists show as separate
        // lines in a single JLabel.
        labelStatut.setText("<html>" + message.replace("\n", "<br>") + "</html>");
    }

    private static DefaultTableModel modeleVide() {
        return new DefaultTableModel(
                new Object[]{
                        Messages.texte("generation.colonne.jour"),
                        Messages.texte("generation.colonne.debut"),
                        Messages.texte("generation.colonne.fin"),
                        Messages.texte("generation.colonne.matiere"),
                        Messages.texte("generation.colonne.professeur"),
                        Messages.texte("generation.colonne.salle"),
                        Messages.texte("generation.colonne.verrouille")
                }, 0) {
            // Every cell is read-only, so the proposal can be changed only by generating it again.
            @Override
            public boolean isCellEditable(int ligne, int colonne) {
                return false;
            }
        };
    }

    /** Construit le dialogue sans fenêtre parente, pour les tests. */
    static Component fenetrePourTests(int idClasse, int idSemestre,
                                      GenerationEmploiDuTempsController controleur) {
        // Uses the same private constructor as afficher, so the full interface is built and packed
        // but not shown.
        return new GenerationEmploiDuTempsDialog(null, idClasse, idSemestre, controleur);
    }
}
