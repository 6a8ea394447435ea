/*
 * Swing screen for school years: it lists them in a table and lets the user create, edit, activate
 * and delete them, and copy classes, semesters and teachings from one year into another. Every
 * server call runs through TacheAsync with a controller. The table rows and the anneesAffichees
 * list are filled together from the same fetch, so a selected row maps back to its AnneeScolaire
 * through anneeSelectionnee. After a successful create, edit, activate or delete the table
 * reloads, while a duplication only reports its counts. Activation chains into the duplication
 * dialog once the background call has succeeded.
 */
package com.telbeVo.views.anneeScolaireViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.EnseignementController;
import com.telbeVo.controllers.SemestreController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.services.EnseignementService;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.uikit.pickers.CalendarDatePicker;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.FormatHorodatage;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.PickerFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Écran de gestion des années scolaires. L'activation peut proposer une
 * reconduction de la structure.
 */
public class AnneeScolairePane extends EcranEntiteTelbeVo {

    /**
     * One controller per entity touched here: years for CRUD and activation, the other three only
     * for copying structure between years in dupliquerStructureVers.
     */
    private final AnneeScolaireController anneeScolaireController = new AnneeScolaireController();
    private final ClasseScolaireController classeScolaireController = new ClasseScolaireController();
    private final SemestreController semestreController = new SemestreController();
    private final EnseignementController enseignementController = new EnseignementController();

    /**
     * Creation-form fields live for the whole screen and are reused on every opening, which is why
     * ouvrirCreation clears them first; the edit dialog builds its own local fields instead.
     */
    private final JTextField champLibelle = new JTextField();
    private final CalendarDatePicker champDateDebut = PickerFactory.creerDatePicker();
    private final CalendarDatePicker champDateFin = PickerFactory.creerDatePicker();

    /**
     * Index-aligned with the table model rows: entry i is the year shown in model row i. It is
     * replaced only in the success callback of actualiserTable, together with the rows.
     */
    private final List<AnneeScolaire> anneesAffichees = new ArrayList<>();
    /**
     * Kept as a field rather than a local because ajouterAnnee disables it while a save is pending
     * and the final callback re-enables it.
     */
    private final JButton boutonAjouter = new BoutonActionPrincipale(
            Messages.texte("annee.action.ajouter"), IconeFactory.get("plus", 16, Color.WHITE));

    public AnneeScolairePane() {
        super(Messages.texte("fenetre.menu.administration"), Messages.texte("annee.titre"));

        // Add, activate and duplicate are toolbar actions; show, edit and delete are wired through
        // the base-class hooks below.
        boutonAjouter.addActionListener(e -> ouvrirCreation());

        JButton boutonActiver = new JButton(Messages.texte("annee.action.activer"));
        boutonActiver.addActionListener(e -> activer());
        addActionBarButton(boutonActiver);

        JButton boutonDupliquer = new JButton(
                Messages.texte("annee.action.dupliquer"), IconeFactory.get("copy", 16, AppTheme.TEXT));
        boutonDupliquer.addActionListener(e -> dupliquerStructure());
        addActionBarButton(boutonDupliquer);

        // All three buttons change data, so they are handed to EtatConnexionUI as write buttons;
        // the detail, edit and delete hooks are not registered here.
        EtatConnexionUI.enregistrerBoutonEcriture(boutonAjouter);
        EtatConnexionUI.enregistrerBoutonEcriture(boutonActiver);
        EtatConnexionUI.enregistrerBoutonEcriture(boutonDupliquer);

        boutonAjouter.setMnemonic(KeyEvent.VK_J);
        boutonActiver.setToolTipText(Messages.texte("annee.infobulle.activer"));
        boutonDupliquer.setToolTipText(Messages.texte("annee.infobulle.dupliquer"));

        setBoutonPrincipal(boutonAjouter);
        // Each of these handlers reads the current row through anneeSelectionnee and does nothing
        // when no row is selected.
        setOnAfficher(this::afficherDetails);
        setOnModifier(this::ouvrirModification);
        setOnSupprimer(this::supprimer);

        // The first load starts as soon as the screen is constructed, so the table fills without
        // any user action.
        actualiserTable();
    }

    /**
     * Crée une nouvelle année scolaire (inactive par défaut).
     */
    private void ouvrirCreation() {
        // Without this reset a second opening would show the label and dates typed the previous
        // time.
        champLibelle.setText("");
        champDateDebut.setDate(null);
        champDateFin.setDate(null);

        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("annee.formulaire.libelle")));
        formulaire.add(champLibelle);
        formulaire.add(new JLabel(Messages.texte("annee.formulaire.dateDebut")));
        formulaire.add(champDateDebut);
        formulaire.add(new JLabel(Messages.texte("annee.formulaire.dateFin")));
        formulaire.add(champDateFin);

        int resultat = FormulaireEntiteDialog.afficher(this,
                Messages.texte("annee.dialogue.ajout"), formulaire,
                Messages.texte("commun.action.enregistrer"));
        // Only result 0 continues to saving; any other value, such as a dismissed dialog, abandons
        // the creation with nothing sent.
        if (resultat != 0) {
            return;
        }

        ajouterAnnee();
    }

    private void ajouterAnnee() {
        LocalDate dateDebut = champDateDebut.getDate();
        LocalDate dateFin = champDateFin.getDate();
        // Both dates are required; the label is only trimmed, so an empty label is passed on to
        // the controller as is.
        if (dateDebut == null || dateFin == null) {
            afficherErreur(Messages.texte("annee.erreur.datesRequises"));
            return;
        }
        AnneeScolaire annee = new AnneeScolaire();
        annee.setLibelle(champLibelle.getText().trim());
        annee.setDateDebut(dateDebut);
        annee.setDateFin(dateFin);
        // A new year is always created inactive; making it current is a separate step through
        // activer.
        annee.setActive(false);

        // Disabled to block a second submission while the call runs; the third lambda given to
        // executerAction turns it back on.
        boutonAjouter.setEnabled(false);
        TacheAsync.executerAction(this,
                () -> anneeScolaireController.creerAnneeScolaire(annee),
                () -> {
                    ToastNotifier.succes(Messages.texte("annee.succes.ajout.titre"),
                            Messages.texte("annee.succes.ajout.corps", annee.getLibelle()));
                    actualiserTable();
                },
                () -> boutonAjouter.setEnabled(true));
    }

    /**
     * Carries the fetched years and their display rows out of the first lambda of
     * TacheAsync.executer, so the UI callback can install both at once and keep them aligned.
     */
    private record ResultatAnnees(List<AnneeScolaire> annees, Object[][] lignes) { }

    public void actualiserTable() {
        // This label stays until the result callback replaces it with the year count.
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        TacheAsync.executer(this,
                () -> {
                    List<AnneeScolaire> annees = anneeScolaireController.listerAnneesScolaires();
                    // One row per year with four cells, in the same order as the headers set
                    // below. For example, three years give a 3×4 array: label, formatted start,
                    // formatted end, and localized yes or no.
                    Object[][] lignes = new Object[annees.size()][];
                    for (int i = 0; i < annees.size(); i++) {
                        AnneeScolaire annee = annees.get(i);
                        lignes[i] = new Object[] {
                                annee.getLibelle(),
                                FormatHorodatage.formaterDate(annee.getDateDebut()),
                                FormatHorodatage.formaterDate(annee.getDateFin()),
                                libelleOuiNon(annee.isActive())
                        };
                    }
                    return new ResultatAnnees(annees, lignes);
                },
                resultat -> {
                    // Clear then addAll rather than replacing the final list, so its indexes match
                    // the new model rows.
                    anneesAffichees.clear();
                    anneesAffichees.addAll(resultat.annees());
                    setTableModel(
                            new String[] { Messages.texte("commun.champ.libelle"),
                                    Messages.texte("commun.champ.dateDebut"),
                                    Messages.texte("commun.champ.dateFin"),
                                    Messages.texte("annee.colonne.active") },
                            resultat.lignes());
                    setRowCountLabel(Messages.texte("annee.compte", resultat.annees().size()));
                });
    }

    private AnneeScolaire anneeSelectionnee() {
        // -1 means no selection, which every caller treats as "do nothing".
        int ligne = getTable().getSelectedRow();
        if (ligne < 0) {
            return null;
        }
        // Converts a view row into a model row so the right year is found even when the table is
        // sorted. For example, view row 0 after a reverse sort can be model row 2.
        int index = getTable().convertRowIndexToModel(ligne);
        return index < anneesAffichees.size() ? anneesAffichees.get(index) : null;
    }

    private void afficherDetails() {
        AnneeScolaire annee = anneeSelectionnee();
        if (annee == null) {
            return;
        }
        String details = Messages.texte("annee.details.corps",
                annee.getLibelle(),
                FormatHorodatage.formaterDate(annee.getDateDebut()),
                FormatHorodatage.formaterDate(annee.getDateFin()),
                libelleOuiNon(annee.isActive()));
        JOptionPane.showMessageDialog(this, details,
                Messages.texte("annee.details.titre"), JOptionPane.INFORMATION_MESSAGE);
    }

    /** Modifie le libellé et les dates d'une année existante. */
    private void ouvrirModification() {
        AnneeScolaire annee = anneeSelectionnee();
        if (annee == null) {
            return;
        }
        // Fresh local fields pre-filled with the year's current values, separate from the shared
        // creation fields.
        JTextField champLibelleMod = new JTextField(annee.getLibelle(), 10);
        CalendarDatePicker champDateDebutMod = PickerFactory.creerDatePicker(annee.getDateDebut());
        CalendarDatePicker champDateFinMod = PickerFactory.creerDatePicker(annee.getDateFin());

        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("commun.champ.libelle") + " :"));
        formulaire.add(champLibelleMod);
        formulaire.add(new JLabel(Messages.texte("annee.formulaire.dateDebut")));
        formulaire.add(champDateDebutMod);
        formulaire.add(new JLabel(Messages.texte("annee.formulaire.dateFin")));
        formulaire.add(champDateFinMod);

        int resultat = FormulaireEntiteDialog.afficher(this,
                Messages.texte("annee.dialogue.modification"), formulaire,
                Messages.texte("commun.action.enregistrer"));
        // Same convention as creation: only 0 saves.
        if (resultat != 0) {
            return;
        }
        LocalDate dateDebut = champDateDebutMod.getDate();
        LocalDate dateFin = champDateFinMod.getDate();
        if (dateDebut == null || dateFin == null) {
            afficherErreur(Messages.texte("annee.erreur.datesRequises"));
            return;
        }
        // The year object held in anneesAffichees is changed in place before the controller call,
        // so it carries the edited values as soon as the dialog is confirmed.
        annee.setLibelle(champLibelleMod.getText().trim());
        annee.setDateDebut(dateDebut);
        annee.setDateFin(dateFin);
        TacheAsync.executerAction(this,
                () -> anneeScolaireController.modifierAnneeScolaire(annee),
                () -> {
                    ToastNotifier.succes(Messages.texte("annee.succes.modification.titre"),
                            Messages.texte("annee.succes.modification.corps"));
                    actualiserTable();
                });
    }

    /** Active l'année sélectionnée, puis propose de dupliquer la structure. */
    private void activer() {
        AnneeScolaire annee = anneeSelectionnee();
        if (annee == null) {
            return;
        }
        int confirmation = JOptionPane.showConfirmDialog(this,
                Messages.texte("annee.question.basculer", annee.getLibelle()),
                Messages.texte("annee.titre.basculer"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Anything but an explicit Yes, including closing the dialog, cancels the activation.
        if (confirmation != JOptionPane.YES_OPTION) {
            return;
        }
        TacheAsync.executerAction(this,
                () -> anneeScolaireController.activerAnneeScolaire(annee.getId()),
                () -> {
                    actualiserTable();
                    // Asked only after activation succeeded. The target passed on is the object
                    // captured before the reload; dupliquerStructureVers uses only its id, label
                    // and dates.
                    int proposerDuplication = JOptionPane.showConfirmDialog(this,
                            Messages.texte("annee.question.reconduire", annee.getLibelle()),
                            Messages.texte("annee.titre.reconduire"),
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (proposerDuplication == JOptionPane.YES_OPTION) {
                        dupliquerStructureVers(annee);
                    }
                });
    }

    /** Duplique la structure vers l'année sélectionnée. */
    private void dupliquerStructure() {
        // Manual duplication targets the selected year whether or not it is active.
        AnneeScolaire anneeCible = anneeSelectionnee();
        if (anneeCible == null) {
            return;
        }
        dupliquerStructureVers(anneeCible);
    }

    /**
     * Duplique classes, semestres et enseignements depuis une année source
     * choisie vers l'année cible fournie.
     */
    private void dupliquerStructureVers(AnneeScolaire anneeCible) {
        List<AnneeScolaire> autresAnnees = new ArrayList<>(anneesAffichees);
        // Source candidates are all loaded years except the target, matched by id. With a single
        // year in the table the list is empty and an error is shown instead.
        autresAnnees.removeIf(a -> a.getId() == anneeCible.getId());
        if (autresAnnees.isEmpty()) {
            afficherErreur(Messages.texte("annee.erreur.aucuneAutreAnnee"));
            return;
        }

        // Each entry wraps the year with its label as display text; getValeur returns the year
        // later.
        JComboBox<ComboItem<AnneeScolaire>> champAnneeSource = new JComboBox<>();
        for (AnneeScolaire annee : autresAnnees) {
            champAnneeSource.addItem(new ComboItem<>(annee, annee.getLibelle()));
        }

        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("annee.champ.copierDepuis")));
        formulaire.add(champAnneeSource);
        formulaire.add(new JLabel(Messages.texte("annee.champ.versAnnee")));
        formulaire.add(new JLabel(anneeCible.getLibelle()));

        int resultat = FormulaireEntiteDialog.afficher(this,
                Messages.texte("annee.dialogue.duplication", anneeCible.getLibelle()),
                formulaire, Messages.texte("annee.action.dupliquerConfirmer"));
        if (resultat != 0) {
            return;
        }
        // Unchecked cast because getSelectedItem returns Object; the null check covers an empty
        // selection.
        ComboItem<AnneeScolaire> anneeSourceItem =
                (ComboItem<AnneeScolaire>) champAnneeSource.getSelectedItem();
        if (anneeSourceItem == null) {
            return;
        }
        AnneeScolaire anneeSource = anneeSourceItem.getValeur();

        // The three copies run one after another in a single background task: classes, then
        // semesters, which also receive the target's start and end dates, then teachings. If one
        // call throws, the later ones do not run.
        TacheAsync.executer(this,
                () -> {
                    int classesCreees = classeScolaireController.dupliquerClassesDepuis(
                            anneeSource.getId(), anneeCible.getId());
                    int semestresCrees = semestreController.dupliquerSemestresDepuis(
                            anneeSource.getId(), anneeCible.getId(),
                            anneeCible.getDateDebut(), anneeCible.getDateFin());
                    // Reconduction des enseignements de l'année source vers l'année cible.
                    EnseignementService.ReconductionEnseignements enseignements =
                            enseignementController.reconduireEnseignementsDepuis(
                                    anneeSource.getId(), anneeCible.getId());
                    // Teachings report both newly created ones and those already present in the
                    // target, so a repeated duplication can show zero created with a non-zero
                    // already present.
                    return new ResultatDuplication(classesCreees, semestresCrees,
                            enseignements.crees(), enseignements.dejaPresents());
                },
                duplication -> JOptionPane.showMessageDialog(this,
                        Messages.texte("annee.succes.duplication",
                                duplication.classesCreees(), duplication.semestresCrees(),
                                anneeCible.getLibelle(), anneeSource.getLibelle(),
                                duplication.enseignementsCrees(),
                                duplication.enseignementsDejaPresents()),
                        Messages.texte("annee.titre.duplication"),
                        JOptionPane.INFORMATION_MESSAGE));
    }

    /** Résultat de la reconduction de la structure d'une année vers une autre. */
    private record ResultatDuplication(int classesCreees, int semestresCrees,
                                       int enseignementsCrees, int enseignementsDejaPresents) { }

    private void supprimer() {
        AnneeScolaire annee = anneeSelectionnee();
        if (annee == null) {
            return;
        }
        // An active year cannot be deleted. The check uses the flag from the last load, so it
        // happens before any confirmation or server call.
        if (annee.isActive()) {
            afficherErreur(Messages.texte("annee.erreur.suppressionActive"));
            return;
        }
        int confirmation = JOptionPane.showConfirmDialog(this,
                Messages.texte("annee.question.supprimer", annee.getLibelle()),
                Messages.texte("commun.titre.confirmerSuppression"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Only an explicit Yes deletes.
        if (confirmation != JOptionPane.YES_OPTION) {
            return;
        }
        // On success the table simply reloads; unlike creation and editing, no toast is shown.
        TacheAsync.executerAction(this,
                () -> anneeScolaireController.supprimerAnneeScolaire(annee.getId()),
                this::actualiserTable);
    }

    /** Recharge les années. */
    public void rafraichir() {
        // Public entry point that lets other screens trigger the same asynchronous reload.
        actualiserTable();
    }

    /**
     * Shared by the table column and the details dialog so both show the same localized yes or no
     * text.
     */
    private static String libelleOuiNon(boolean vrai) {
        return Messages.texte(vrai ? "commun.reponse.oui" : "commun.reponse.non");
    }

    /**
     * Modal error dialog with the common title, used by the validation paths that stop before any
     * server call.
     */
    private void afficherErreur(String message) {
        JOptionPane.showMessageDialog(this, message,
                Messages.texte("commun.erreur.titre"), JOptionPane.ERROR_MESSAGE);
    }
}
