/*
 * A Swing screen for one class's school-life register of absences and lateness over one semester.
 * Choosing a year refills the class and semester selectors, and the three choices are then the
 * required filters. Filtering loads the register through TacheAsync, then replaces the displayed
 * list, the student names and the table model together, so table rows match list entries. Creating
 * or editing builds a form, checks it with lire and entierSaisi, saves in the background and
 * reloads the table. Durations are kept in minutes and only split into hours and minutes for
 * display and entry.
 */
package com.telbeVo.views.vieScolaireViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.EleveController;
import com.telbeVo.controllers.SemestreController;
import com.telbeVo.controllers.VieScolaireController;
import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Absence;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Semestre;
import com.telbeVo.models.TypeVieScolaire;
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
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Registre de vie scolaire d'une classe sur un semestre : saisie, modification
 * et suppression des absences et retards.
 *
 * <h2>Durée</h2>
 * <p>Les entités stockent la durée en minutes ; le formulaire la saisit en
 * heures et en minutes séparément.</p>
 */
public class VieScolairePane extends EcranEntiteTelbeVo {

    /**
     * Used both to split stored minutes and to rebuild them: 95 minutes is shown as 1 hour and 35
     * minutes, and 1 hour plus 35 minutes is saved as 95.
     */
    private static final int MINUTES_PAR_HEURE = 60;

    /**
     * Colonnes du tableau du registre (la première en-tête est libellée sans le
     * « : » d'usage dans les formulaires).
     */
    static String[] colonnes() {
        // The order of these headers must match the cell order of each row built in
        // chargerRegistre: date, student, type, duration, justified, reason. The first header
        // reuses the form's date label with " :" stripped.
        return new String[] {
                Messages.texte("vieScolaire.formulaire.date").replace(" :", ""),
                Messages.texte("commun.champ.eleve"),
                Messages.texte("commun.champ.type"),
                Messages.texte("vieScolaire.colonne.duree"),
                Messages.texte("vieScolaire.colonne.justifie"),
                Messages.texte("vieScolaire.colonne.motif") };
    }

    /**
     * These controllers are held for the pane's lifetime, and every data read and write goes
     * through them. The package-private constructor lets tests supply their own.
     */
    private final AnneeScolaireController anneeScolaireController;
    private final ClasseScolaireController classeScolaireController;
    private final SemestreController semestreController;
    private final EleveController eleveController;
    private final VieScolaireController vieScolaireController;

    /**
     * The year selector drives the other two: its action listener, added in the constructor,
     * rebuilds the class and semester lists on every selection change.
     */
    private final JComboBox<ComboItem<AnneeScolaire>> champAnnee = new JComboBox<>();
    private final JComboBox<ComboItem<ClasseScolaire>> champClasse = new JComboBox<>();
    private final JComboBox<ComboItem<Semestre>> champSemestre = new JComboBox<>();

    /**
     * Opens the creation form. It is disabled while a save is running so that a second click
     * cannot submit twice.
     */
    private final JButton boutonAjouter = new BoutonActionPrincipale(
            Messages.texte("vieScolaire.action.saisir"), IconeFactory.get("plus", 16, Color.WHITE));
    /**
     * Starts a register load. It is disabled and relabelled while the load runs, then restored by
     * the last callback given to TacheAsync.
     */
    private final JButton boutonFiltrer = new JButton(
            Messages.texte("commun.action.filtrer"), IconeFactory.get("eye", 16, AppTheme.TEXT));

    /** Absences affichées, dans l'ordre des lignes du tableau. */
    private final List<Absence> absencesAffichees = new ArrayList<>();
    /** Noms d'élèves résolus lors du dernier chargement, pour détails et suppressions. */
    private final Map<Integer, String> nomsEleves = new HashMap<>();

    /** Constructeur de production utilisant les controllers par défaut. */
    public VieScolairePane() {
        // Delegates to the injecting constructor with freshly created controllers.
        this(new AnneeScolaireController(),
                new ClasseScolaireController(),
                new SemestreController(),
                new EleveController(),
                new VieScolaireController());
    }

    /** Constructeur de test permettant d'injecter les controllers. */
    VieScolairePane(AnneeScolaireController anneeScolaireController,
            ClasseScolaireController classeScolaireController,
            SemestreController semestreController,
            EleveController eleveController,
            VieScolaireController vieScolaireController) {
        super(Messages.texte("fenetre.menu.scolarite"), Messages.texte("vieScolaire.titre"));
        this.anneeScolaireController = anneeScolaireController;
        this.classeScolaireController = classeScolaireController;
        this.semestreController = semestreController;
        this.eleveController = eleveController;
        this.vieScolaireController = vieScolaireController;

        ajouterChampFiltre(Messages.texte("commun.champ.anneeScolaire"), champAnnee);
        ajouterChampFiltre(Messages.texte("commun.champ.classe"), champClasse);
        ajouterChampFiltre(Messages.texte("commun.champ.semestre"), champSemestre);
        // Also gets a keyboard mnemonic and is registered with the connection state, so its
        // enabled state can be changed from outside this class too.
        boutonAjouter.addActionListener(e -> ouvrirCreation());
        // Bouton d'écriture : son état suit celui de la connexion.
        EtatConnexionUI.enregistrerBoutonEcriture(boutonAjouter);
        boutonAjouter.setMnemonic(KeyEvent.VK_J);
        setBoutonPrincipal(boutonAjouter);
        boutonFiltrer.addActionListener(e -> rafraichirTableau());
        boutonFiltrer.setMnemonic(KeyEvent.VK_R);
        ajouterActionFiltre(boutonFiltrer);
        // The base screen's view, edit and delete actions each work on the row selected in the
        // table, found through absenceSelectionnee.
        setOnAfficher(this::afficherDetails);
        setOnModifier(this::ouvrirModification);
        setOnSupprimer(this::supprimer);
        // Registered before chargerAnnees runs. Adding the first item to an empty Swing combo
        // selects it, so this listener can fire while years are being added. Each run first clears
        // both dependent lists, so repeated runs give the same result.
        champAnnee.addActionListener(e -> chargerClassesEtSemestres());
        // The table starts empty and is only filled when the user filters.
        setTableModel(colonnes(), new Object[0][]);

        // The filter lists are loaded directly on the calling thread, not through TacheAsync.
        chargerAnnees();
    }

    /**
     * Remplit le sélecteur d'années et déclenche le cascadage des classes et
     * semestres. Aucune année → filtres vides.
     */
    private void chargerAnnees() {
        // Clearing first keeps years from accumulating when rafraichir reloads the list.
        champAnnee.removeAllItems();
        for (AnneeScolaire annee : anneeScolaireController.listerAnneesScolaires()) {
            champAnnee.addItem(new ComboItem<>(annee, annee.getLibelle()));
        }
        // Called explicitly so that, when there are no years, the class and semester lists are
        // still cleared.
        chargerClassesEtSemestres();
    }

    /**
     * Recharge les sélecteurs de classe et de semestre à partir de l'année
     * scolaire sélectionnée (déclenché à la volée par {@code champAnnee}).
     */
    private void chargerClassesEtSemestres() {
        champClasse.removeAllItems();
        champSemestre.removeAllItems();
        // The combo only ever holds ComboItem<AnneeScolaire>, so this unchecked cast holds.
        ComboItem<AnneeScolaire> anneeItem = (ComboItem<AnneeScolaire>) champAnnee.getSelectedItem();
        // Null when the year list is empty. Both dependent lists stay empty in that case.
        if (anneeItem == null) {
            return;
        }
        // Each class is labelled as its name followed by its level in parentheses.
        for (ClasseScolaire classe : classeScolaireController.listerClassesParAnnee(anneeItem.getValeur().getId())) {
            champClasse.addItem(new ComboItem<>(classe, classe.getNom() + " (" + classe.getNiveau() + ")"));
        }
        for (Semestre semestre : semestreController.listerSemestresParAnnee(anneeItem.getValeur().getId())) {
            champSemestre.addItem(new ComboItem<>(semestre, Messages.texte("commun.libelle.semestreNumero", semestre.getNumero())));
        }
    }

    /** @return la classe sélectionnée, ou {@code null} si aucune. */
    private ClasseScolaire classeSelectionnee() {
        // The class, semester and year getters return null when their combo is empty, and callers
        // check for that before using the value.
        ComboItem<ClasseScolaire> item = (ComboItem<ClasseScolaire>) champClasse.getSelectedItem();
        return item != null ? item.getValeur() : null;
    }

    /** @return le semestre sélectionné, ou {@code null} si aucun. */
    private Semestre semestreSelectionne() {
        ComboItem<Semestre> item = (ComboItem<Semestre>) champSemestre.getSelectedItem();
        return item != null ? item.getValeur() : null;
    }

    /** @return l'année scolaire sélectionnée, ou {@code null} si aucune. */
    private AnneeScolaire anneeSelectionnee() {
        ComboItem<AnneeScolaire> item = (ComboItem<AnneeScolaire>) champAnnee.getSelectedItem();
        return item != null ? item.getValeur() : null;
    }

    /** Résultat du chargement de fond d'un registre de vie scolaire. */
    private record ResultatRegistre(List<Absence> absences, Map<Integer, String> noms, Object[][] lignes) {
    }

    /**
     * Charge et affiche le registre de la classe/semestre sélectionnés : table
     * compacte, compteur et synthèse. Requiert les trois filtres.
     */
    private void rafraichirTableau() {
        ClasseScolaire classe = classeSelectionnee();
        Semestre semestre = semestreSelectionne();
        AnneeScolaire annee = anneeSelectionnee();
        // All three filters are needed: the class and semester select the absences, and the class
        // and year select the students whose names are shown.
        if (classe == null || semestre == null || annee == null) {
            afficherErreur(Messages.texte("vieScolaire.erreur.filtresRequis"));
            return;
        }
        // Prevents overlapping loads. Button text and state are put back by the last callback
        // below.
        boutonFiltrer.setEnabled(false);
        boutonFiltrer.setText(Messages.texte("commun.statut.chargement"));
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        // The first lambda runs chargerRegistre off the UI thread, the second applies its result,
        // and the third restores the filter button.
        TacheAsync.executer(this,
                () -> chargerRegistre(classe, semestre, annee),
                r -> {
                    // The list and the name map are replaced in the same callback that installs
                    // the new rows, so row indices and names stay consistent with the table.
                    absencesAffichees.clear();
                    absencesAffichees.addAll(r.absences());
                    nomsEleves.clear();
                    nomsEleves.putAll(r.noms());
                    setTableModel(colonnes(), r.lignes());
                    setRowCountLabel(Messages.texte("vieScolaire.compte", r.absences().size()));
                    // The total bar counts absences and sums lateness over the whole loaded
                    // register.
                    setTotalLabel(synthese(r.absences()));
                },
                () -> {
                    boutonFiltrer.setEnabled(true);
                    boutonFiltrer.setText(Messages.texte("commun.action.filtrer"));
                });
    }

    /**
     * Récupère le registre et ses libellés d'élèves (thread de fond).
     */
    private ResultatRegistre chargerRegistre(ClasseScolaire classe, Semestre semestre, AnneeScolaire annee) {
        // Students are listed for the class and year, while absences come by class and semester.
        // An absence whose student is not in this map is shown under its number through
        // getOrDefault.
        Map<Integer, String> noms = new HashMap<>();
        for (Eleve eleve : eleveController.listerElevesParClasseEtAnnee(classe.getId(), annee.getId())) {
            noms.put(eleve.getId(), eleve.getNom() + " " + eleve.getPrenom());
        }
        List<Absence> absences = vieScolaireController.listerParClasseEtSemestre(classe.getId(),
                semestre.getId());
        // One row per absence, in the list's order. absenceSelectionnee relies on that order.
        Object[][] lignes = new Object[absences.size()][];
        for (int i = 0; i < absences.size(); i++) {
            Absence a = absences.get(i);
            // A missing date or reason gives an empty cell, and a zero duration shows as the dash
            // returned by dureeAffichee.
            lignes[i] = new Object[] {
                    a.getDateFait() != null ? FormatHorodatage.formaterDate(a.getDateFait()) : "",
                    noms.getOrDefault(a.getIdEleve(), Messages.texte("vieScolaire.eleveNumero", a.getIdEleve())),
                    LibellesMetier.typeVieScolaire(a.getType()),
                    dureeAffichee(a.getDureeMinutes()),
                    libelleOuiNon(a.isJustifie()),
                    a.getMotif() != null ? a.getMotif() : "" };
        }
        return new ResultatRegistre(absences, noms, lignes);
    }

    /**
     * Synthèse affichée dans la barre de total. Les retards sont cumulés en
     * minutes ; les autres entrées comptent comme absences.
     * Visible pour les tests.
     *
     * @param absences les entrées du registre.
     * @return la ligne de synthèse.
     */
    static String synthese(List<Absence> absences) {
        // Example: two lateness entries of 15 and 50 minutes, one justified absence and one
        // unjustified absence give 2 absences, 1 justified and 65 minutes, displayed as 1 hour 5
        // minutes.
        int nombreAbsences = 0;
        int absencesJustifiees = 0;
        int minutesRetard = 0;
        for (Absence a : absences) {
            // Only the exact code "RETARD" counts as lateness. Every other type, including null,
            // is counted as an absence.
            if ("RETARD".equals(a.getType())) {
                minutesRetard += a.getDureeMinutes();
            } else {
                nombreAbsences++;
                if (a.isJustifie()) {
                    absencesJustifiees++;
                }
            }
        }
        return Messages.texte("vieScolaire.resume", "", nombreAbsences, absencesJustifiees,
                dureeAffichee(minutesRetard));
    }

    /**
     * Formate une durée en minutes sous forme lisible (heures et/ou minutes).
     * Visible pour les tests.
     *
     * @param minutes la durée (peut être nulle ou négative).
     * @return la durée affichée.
     */
    static String dureeAffichee(int minutes) {
        // Zero or negative durations display as a dash, so a register with no lateness shows a
        // dash in the summary.
        if (minutes <= 0) {
            return "—";
        }
        // For 45, heures is 0 and the minutes-only message is used. For 120, reste is 0 and the
        // hours-only message is used. For 135, both are used: 2 and 15.
        int heures = minutes / MINUTES_PAR_HEURE;
        int reste = minutes % MINUTES_PAR_HEURE;
        if (heures == 0) {
            return Messages.texte("commun.duree.minutes", reste);
        }
        return reste == 0 ? Messages.texte("commun.duree.heures", heures)
                : Messages.texte("commun.duree.heuresEtMinutes", heures, reste);
    }

    /** Groupe des composants du formulaire d'absence (exposé par {@link #construireFormulaire}). */
    private record Formulaire(JPanel panneau,
            JComboBox<ComboItem<Eleve>> eleve,
            JComboBox<String> type,
            CalendarDatePicker date,
            JTextField heures,
            JTextField minutes,
            JCheckBox justifie,
            JTextField motif) {
    }

    /**
     * Construit le formulaire de saisie/modification : choix de l'élève (pré-filtré
     * sur la classe/l'année), type, date et durée en heures/minutes.
     *
     * @param classe la classe filtrée (périmètre des élèves proposés).
     * @param annee l'année filtrée.
     * @param valeurs valeurs préremplies, ou {@code null} pour une création.
     * @return le formulaire assemblé.
     */
    private Formulaire construireFormulaire(ClasseScolaire classe, AnneeScolaire annee, Absence valeurs) {
        // Offers only the students of the filtered class and year. In edit mode, the one whose id
        // matches the entry is preselected.
        JComboBox<ComboItem<Eleve>> champEleve = new JComboBox<>();
        for (Eleve eleve : eleveController.listerElevesParClasseEtAnnee(classe.getId(), annee.getId())) {
            ComboItem<Eleve> item = new ComboItem<>(eleve, eleve.getNom() + " " + eleve.getPrenom());
            champEleve.addItem(item);
            if (valeurs != null && eleve.getId() == valeurs.getIdEleve()) {
                champEleve.setSelectedItem(item);
            }
        }
        ComboItem<Eleve> choisi = (ComboItem<Eleve>) champEleve.getSelectedItem();
        // Runs only in edit mode, when no listed student matches the entry. The placeholder Eleve
        // carries only the id, which is all that lire reads from it.
        if (valeurs != null && (choisi == null || choisi.getValeur().getId() != valeurs.getIdEleve())) {
            // Élève hors de la classe filtrée : il reste celui de l'événement, sous son numéro.
            Eleve eleve = new Eleve();
            eleve.setId(valeurs.getIdEleve());
            ComboItem<Eleve> item = new ComboItem<>(eleve, Messages.texte("vieScolaire.eleveNumero", valeurs.getIdEleve()));
            champEleve.addItem(item);
            champEleve.setSelectedItem(item);
        }
        // The items stay as raw type codes, and the renderer only changes the displayed text. lire
        // compares the selected raw code with "RETARD".
        JComboBox<String> champType = new JComboBox<>(TypeVieScolaire.VALEURS);
        champType.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> parent, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Component rendu = super.getListCellRendererComponent(parent, value, index, isSelected, cellHasFocus);
                // The type check also skips a null value, such as an empty selection, which keeps
                // the default text.
                if (value instanceof String s) {
                    setText(LibellesMetier.typeVieScolaire(s));
                }
                return rendu;
            }
        });
        if (valeurs != null) {
            champType.setSelectedItem(valeurs.getType());
        }
        // A new entry, or one without a date, starts on today's date.
        var champDate = PickerFactory.creerDatePicker(
                valeurs != null && valeurs.getDateFait() != null ? valeurs.getDateFait() : LocalDate.now());
        // A stored duration is split for editing: 95 becomes "1" hour and "35" minutes. A new
        // entry shows "0" and "0".
        int minutesInitiales = valeurs != null ? valeurs.getDureeMinutes() : 0;
        JTextField champHeures = new JTextField(String.valueOf(minutesInitiales / MINUTES_PAR_HEURE), 4);
        JTextField champMinutes = new JTextField(String.valueOf(minutesInitiales % MINUTES_PAR_HEURE), 4);
        JCheckBox champJustifie = new JCheckBox(Messages.texte("vieScolaire.champ.justifie"),
                valeurs != null && valeurs.isJustifie());
        JTextField champMotif = new JTextField(valeurs != null && valeurs.getMotif() != null ? valeurs.getMotif() : "",
                24);

        // Zero rows means the grid grows as needed. Each added pair fills one row, with the label
        // on the left and the field on the right.
        JPanel panneau = new JPanel(new GridLayout(0, 2, 6, 6));
        panneau.add(new JLabel(Messages.texte("vieScolaire.formulaire.eleve"))); panneau.add(champEleve);
        panneau.add(new JLabel(Messages.texte("vieScolaire.formulaire.type"))); panneau.add(champType);
        panneau.add(new JLabel(Messages.texte("vieScolaire.formulaire.date"))); panneau.add(champDate);
        panneau.add(new JLabel(Messages.texte("vieScolaire.formulaire.dureeHeures"))); panneau.add(champHeures);
        panneau.add(new JLabel(Messages.texte("vieScolaire.formulaire.dureeMinutes"))); panneau.add(champMinutes);
        panneau.add(new JLabel(Messages.texte("vieScolaire.formulaire.justificatif"))); panneau.add(champJustifie);
        panneau.add(new JLabel(Messages.texte("vieScolaire.formulaire.motif"))); panneau.add(champMotif);
        return new Formulaire(panneau, champEleve, champType, champDate, champHeures, champMinutes, champJustifie,
                champMotif);
    }

    /** Ouvre le formulaire de saisie et enregistre la nouvelle absence en fond. */
    private void ouvrirCreation() {
        ClasseScolaire classe = classeSelectionnee();
        Semestre semestre = semestreSelectionne();
        AnneeScolaire annee = anneeSelectionnee();
        // Creation needs the same three filters, because the new entry takes the class and
        // semester from them.
        if (classe == null || semestre == null || annee == null) {
            afficherErreur(Messages.texte("vieScolaire.erreur.filtresRequisSaisie"));
            return;
        }
        Formulaire formulaire = construireFormulaire(classe, annee, null);
        int resultat = FormulaireEntiteDialog.afficher(this, Messages.texte("vieScolaire.dialogue.saisie"), formulaire.panneau(),
                Messages.texte("commun.action.enregistrer"));
        // Cancel or closing the dialog leaves without saving.
        if (resultat != javax.swing.JOptionPane.OK_OPTION) {
            return;
        }
        // If lire rejects a field it has already shown the error. The dialog is not reopened, so
        // the values entered are lost.
        Absence saisi = lire(formulaire, new Absence(), classe, semestre);
        if (saisi == null) {
            return;
        }
        // Re-enabled by the last callback. The success callback uses the saved entity returned by
        // enregistrer for the confirmation text.
        boutonAjouter.setEnabled(false);
        TacheAsync.executer(this,
                () -> vieScolaireController.enregistrer(saisi),
                ok -> {
                    ToastNotifier.succes(Messages.texte("vieScolaire.succes.saisie.titre"),
                            Messages.texte("vieScolaire.succes.saisie.corps", LibellesMetier.typeVieScolaire(ok.getType())));
                    rafraichirTableau();
                },
                () -> boutonAjouter.setEnabled(true));
    }

    /** Modifie en fond l'absence sélectionnée. */
    private void ouvrirModification() {
        Absence existant = absenceSelectionnee();
        ClasseScolaire classe = classeSelectionnee();
        Semestre semestre = semestreSelectionne();
        AnneeScolaire annee = anneeSelectionnee();
        // Without a selected row or a complete filter set, nothing happens and no message is
        // shown.
        if (existant == null || classe == null || semestre == null || annee == null) {
            return;
        }
        Formulaire formulaire = construireFormulaire(classe, annee, existant);
        int resultat = FormulaireEntiteDialog.afficher(this, Messages.texte("vieScolaire.dialogue.modification"), formulaire.panneau(),
                Messages.texte("commun.action.enregistrer"));
        if (resultat != javax.swing.JOptionPane.OK_OPTION) {
            return;
        }
        // lire writes into the displayed entity itself, so the entry in absencesAffichees holds
        // the edited values until the reload after a successful save replaces the list.
        Absence modifie = lire(formulaire, existant, classe, semestre);
        if (modifie == null) {
            return;
        }
        // No button is disabled for an edit, so the last callback has nothing to restore.
        TacheAsync.executer(this,
                () -> {
                    vieScolaireController.modifier(modifie);
                    return null;
                },
                ok -> {
                    ToastNotifier.succes(Messages.texte("vieScolaire.succes.modification.titre"),
                            Messages.texte("vieScolaire.succes.modification.corps"));
                    rafraichirTableau();
                },
                () -> { /* rien à débloquer */ });
    }

    /**
     * Lit le formulaire dans {@code cible}. Affiche une erreur et renvoie
     * {@code null} si un champ est invalide (élève absent, date manquante, durée
     * non numérique ou négative).
     */
    private Absence lire(Formulaire formulaire, Absence cible, ClasseScolaire classe, Semestre semestre) {
        // Checks run in order: student, date, then both duration fields. Each failure shows a
        // dialog and returns null without touching cible.
        ComboItem<Eleve> eleveItem = (ComboItem<Eleve>) formulaire.eleve().getSelectedItem();
        if (eleveItem == null) {
            afficherErreur(Messages.texte("vieScolaire.erreur.aucunEleve"));
            return null;
        }
        if (formulaire.date().getDate() == null) {
            afficherErreur(Messages.texte("vieScolaire.erreur.dateRequise"));
            return null;
        }
        // Both fields are parsed before the null check, so when both are invalid the user sees two
        // error dialogs.
        Integer heures = entierSaisi(formulaire.heures(), Messages.texte("vieScolaire.champ.heures"));
        Integer minutes = entierSaisi(formulaire.minutes(), Messages.texte("vieScolaire.champ.minutes"));
        if (heures == null || minutes == null) {
            return null;
        }
        cible.setIdEleve(eleveItem.getValeur().getId());
        cible.setIdClasse(classe.getId());
        cible.setIdSemestre(semestre.getId());
        cible.setDateFait(formulaire.date().getDate());
        // Any type other than "RETARD" is saved as "ABSENCE".
        cible.setType("RETARD".equals(formulaire.type().getSelectedItem())
                ? "RETARD" : "ABSENCE");
        // Minutes are not limited to 59: 1 hour and 90 minutes is saved as 150 minutes.
        cible.setDureeMinutes(heures * MINUTES_PAR_HEURE + minutes);
        cible.setJustifie(formulaire.justifie().isSelected());
        // The reason is trimmed, and an empty reason is accepted.
        cible.setMotif(formulaire.motif().getText().trim());
        return cible;
    }

    /**
     * Lit un champ durée en entier. Champ vide accepté comme 0 ; numérique requis
     * sinon. Affiche une erreur et renvoie {@code null} en cas d'invalidité.
     */
    private Integer entierSaisi(JTextField champ, String libelle) {
        String saisie = champ.getText().trim();
        // A blank field counts as 0, so an entry can be saved with no duration.
        if (saisie.isEmpty()) {
            return 0;
        }
        try {
            // parseInt accepts a sign: "-3" reaches the negative check, while "1.5", "abc" or a
            // value beyond the int range throw and produce the whole-number error.
            int valeur = Integer.parseInt(saisie);
            if (valeur < 0) {
                afficherErreur(Messages.texte("vieScolaire.erreur.dureeNegative", libelle));
                return null;
            }
            return valeur;
        } catch (NumberFormatException e) {
            afficherErreur(Messages.texte("vieScolaire.erreur.dureeEntiere", libelle));
            return null;
        }
    }

    /** Supprime en fond l'absence sélectionnée après confirmation. */
    private void supprimer() {
        Absence absence = absenceSelectionnee();
        if (absence == null) {
            return;
        }
        // The prompt names the type, the student (or "?") and the date.
        int confirmation = javax.swing.JOptionPane.showConfirmDialog(this,
                Messages.texte("vieScolaire.question.retirer",
                        LibellesMetier.typeVieScolaire(absence.getType()) + " — "
                                + nomsEleves.getOrDefault(absence.getIdEleve(), "?"),
                        FormatHorodatage.formaterDate(absence.getDateFait())),
                Messages.texte("vieScolaire.titre.retirer"),
                javax.swing.JOptionPane.YES_NO_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE);
        // Both "No" and closing the dialog cancel the deletion.
        if (confirmation != javax.swing.JOptionPane.YES_OPTION) {
            return;
        }
        TacheAsync.executer(this,
                () -> {
                    // Deletion is by id only. The table is reloaded on success.
                    vieScolaireController.supprimer(absence.getId());
                    return null;
                },
                ok -> {
                    ToastNotifier.succes(Messages.texte("vieScolaire.succes.retrait.titre"),
                            Messages.texte("vieScolaire.succes.retrait.corps"));
                    rafraichirTableau();
                },
                () -> { /* rien à débloquer */ });
    }

    /** Affiche la fiche complète de l'absence sélectionnée (y compris le motif). */
    private void afficherDetails() {
        Absence absence = absenceSelectionnee();
        if (absence == null) {
            return;
        }
        // A missing date or a blank reason is shown as a dash, so every detail line has a value.
        String details = Messages.texte("vieScolaire.details.corps",
                nomsEleves.getOrDefault(absence.getIdEleve(), "?"),
                LibellesMetier.typeVieScolaire(absence.getType()),
                absence.getDateFait() != null ? FormatHorodatage.formaterDate(absence.getDateFait()) : "—",
                dureeAffichee(absence.getDureeMinutes()),
                libelleOuiNon(absence.isJustifie()),
                absence.getMotif() != null && !absence.getMotif().isBlank() ? absence.getMotif() : "—");
        javax.swing.JOptionPane.showMessageDialog(this, details,
                Messages.texte("vieScolaire.details.titre"),
                javax.swing.JOptionPane.INFORMATION_MESSAGE);
    }

    /** @return l'absence correspondant à la ligne sélectionnée, ou {@code null} si aucune. */
    private Absence absenceSelectionnee() {
        // -1 when no row is selected.
        int ligne = getTable().getSelectedRow();
        if (ligne < 0) {
            return null;
        }
        // Converts the view index to the model index, so the lookup still works if the table's
        // rows are sorted or filtered.
        int index = getTable().convertRowIndexToModel(ligne);
        // The bounds check returns null when the model has more rows than the list, such as after
        // rafraichir clears the list.
        return index < absencesAffichees.size() ? absencesAffichees.get(index) : null;
    }

    private static String libelleOuiNon(boolean vrai) {
        return Messages.texte(vrai ? "commun.reponse.oui" : "commun.reponse.non");
    }

    private void afficherErreur(String message) {
        javax.swing.JOptionPane.showMessageDialog(this, message, Messages.texte("commun.erreur.titre"),
                javax.swing.JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Resets the screen: reloads years, which rebuilds class and semester lists, empties the table
     * and labels, and clears the list so no stale row can be acted on.
     */
    public void rafraichir() {
        chargerAnnees();
        setTableModel(colonnes(), new Object[0][]);
        setRowCountLabel(null);
        setTotalLabel(null);
        absencesAffichees.clear();
    }
}
