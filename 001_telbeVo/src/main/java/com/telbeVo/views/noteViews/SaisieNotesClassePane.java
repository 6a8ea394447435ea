/*
 * A Swing screen for entering a whole class's grades in one subject and semester. Four cascading
 * combo boxes (year, then class and semester, then subject) lead to chargerGrille, which loads a
 * GrilleNotes in a TacheAsync and installs a ModeleGrilleNotes in the inherited table. Each edit
 * fires a model event that calls mettreAJourEtat, which enables the save and cancel buttons and
 * locks the filters while unsaved entries exist. enregistrer writes a snapshot of the pending
 * entries in the background, reloads the grid and keeps the created, modified and deleted counts
 * as a summary. The chargementEnCours flag mutes the combo listeners while the code repopulates
 * them, so each cascade step calls its successor itself.
 */
package com.telbeVo.views.noteViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.EnseignementController;
import com.telbeVo.controllers.SaisieNotesClasseController;
import com.telbeVo.controllers.SemestreController;
import com.telbeVo.dao.dto.EnseignementDetaille;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Semestre;
import com.telbeVo.services.AuthService;
import com.telbeVo.services.PermissionService;
import com.telbeVo.services.dto.GrilleNotes;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.FormatHorodatage;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * Grille de saisie des notes d'une classe pour une matière à un semestre :
 * une ligne par élève, une colonne par évaluation, et la moyenne de chaque élève.
 */
public class SaisieNotesClassePane extends EcranEntiteTelbeVo {

    /**
     * Fixed widths of the row-number column (also its maximum) and the student column, applied to
     * every new model in habillerColonnes.
     */
    private static final int LARGEUR_COLONNE_NUMERO = 50;
    private static final int LARGEUR_COLONNE_ELEVE = 240;
    /**
     * Shown by RenduCase in grade and average cells whose value is null.
     */
    private static final String TIRET = "-";

    private final AnneeScolaireController anneeScolaireController = new AnneeScolaireController();
    private final ClasseScolaireController classeScolaireController = new ClasseScolaireController();
    private final SemestreController semestreController = new SemestreController();
    private final EnseignementController enseignementController = new EnseignementController();
    private final SaisieNotesClasseController saisieController = new SaisieNotesClasseController();

    private final JComboBox<ComboItem<AnneeScolaire>> champAnnee = new JComboBox<>();
    private final JComboBox<ComboItem<ClasseScolaire>> champClasse = new JComboBox<>();
    private final JComboBox<ComboItem<Semestre>> champSemestre = new JComboBox<>();
    private final JComboBox<ComboItem<EnseignementDetaille>> champMatiere = new JComboBox<>();

    private final JButton boutonEnregistrer = new BoutonActionPrincipale(
            Messages.texte("commun.action.enregistrer"), IconeFactory.get("save", 16, Color.WHITE));
    private final JButton boutonAnnuler = new JButton(
            Messages.texte("notesGrille.action.annuler"), IconeFactory.get("x", 16, AppTheme.TEXT));

    /**
     * Null when no grid is displayed; otherwise it is the table's current model and the source of
     * the pending entries.
     */
    private ModeleGrilleNotes modele;
    /**
     * The semester and subject of the displayed grid, captured when the model is set, so that
     * enregistrer writes to what is shown and not to whatever the combos hold.
     */
    private Semestre semestreAffiche;
    private EnseignementDetaille matiereAffichee;
    /**
     * Summary of the last save. mettreAJourEtat shows it in place of the row count until the
     * model's listener clears it on the next edit.
     */
    private String dernierBilan = "";
    /**
     * True while a combo is being cleared or filled, so the action events fired by removeAllItems,
     * addItem and setSelectedItem trigger no reload.
     */
    private boolean chargementEnCours;
    /**
     * True from the launch of a save until its success or failure callback. It blocks a second
     * save and keeps the buttons and filters disabled.
     */
    private boolean ecritureEnCours;

    public SaisieNotesClassePane() {
        super(Messages.texte("fenetre.menu.scolarite"), Messages.texte("notesGrille.titre"));

        ajouterChampFiltre(Messages.texte("commun.champ.anneeScolaire"), champAnnee);
        ajouterChampFiltre(Messages.texte("commun.champ.classe"), champClasse);
        ajouterChampFiltre(Messages.texte("commun.champ.semestre"), champSemestre);
        ajouterChampFiltre(Messages.texte("commun.champ.matiere"), champMatiere);

        boutonEnregistrer.setMnemonic(KeyEvent.VK_E);
        boutonEnregistrer.setToolTipText(Messages.texte("notesGrille.infobulle.enregistrer"));
        boutonEnregistrer.addActionListener(e -> enregistrer());
        setBoutonPrincipal(boutonEnregistrer);
        // Bouton d'écriture : son état suit celui de la connexion.
        EtatConnexionUI.enregistrerBoutonEcriture(boutonEnregistrer);

        // Saisie groupée : ni consultation, ni modification, ni suppression une à une.
        retirerAfficher();
        retirerModifier();
        retirerSupprimer();
        boutonAnnuler.setToolTipText(Messages.texte("notesGrille.infobulle.annuler"));
        boutonAnnuler.addActionListener(e -> annulerLesSaisies());
        addActionBarButton(boutonAnnuler);

        // A year change refills classes and semesters, and that chains down to the grid; a
        // semester or subject change only reloads the grid, because neither one affects another
        // list.
        champAnnee.addActionListener(e -> siPasEnChargement(this::chargerClassesEtSemestres));
        champClasse.addActionListener(e -> siPasEnChargement(this::chargerMatieres));
        champSemestre.addActionListener(e -> siPasEnChargement(this::chargerGrille));
        champMatiere.addActionListener(e -> siPasEnChargement(this::chargerGrille));

        // The table is configured before chargerAnnees so that the first grid is shown with these
        // settings.
        configurerTableau();
        installerInfobullesDesColonnes();
        chargerAnnees();
    }

    /**
     * Sorting is disabled because RenduCase passes view row indices to modele.estModifiee and
     * isCellEditable, which match model rows only when no sorter is present.
     */
    private void configurerTableau() {
        JTable table = getTable();
        // Pas de tri : l'ordre des lignes est celui du modèle.
        table.setAutoCreateRowSorter(false);
        table.setRowSorter(null);
        // Une cellule à la fois, comme dans un tableur.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setCellSelectionEnabled(true);
        // Quitter le tableau termine l'édition en cours.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // Le focus reste sur le tableau quand une frappe lance l'édition.
        table.setSurrendersFocusOnKeystroke(false);
    }

    /**
     * The inherited selection state is ignored; the buttons depend only on pending entries and on
     * a save in progress.
     */
    @Override
    protected void appliquerEtatSelection(boolean selection) {
        mettreAJourEtat();
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // FILTRES EN CASCADE
    // ═══════════════════════════════════════════════════════════════════════════

    /** Les notifications programmatiques des réinitialisations ne rechargent rien. */
    private void siPasEnChargement(Runnable action) {
        if (!chargementEnCours) {
            action.run();
        }
    }

    /** L'année active porte la sélection de départ. */
    private void chargerAnnees() {
        // When no year is active, the first added item stays selected, because a default combo
        // model selects the first element added to it when nothing is selected.
        chargementEnCours = true;
        try {
            champAnnee.removeAllItems();
            AnneeScolaire anneeActive = anneeScolaireController.getAnneeActive();
            for (AnneeScolaire annee : anneeScolaireController.listerAnneesScolaires()) {
                ComboItem<AnneeScolaire> item = new ComboItem<>(annee, annee.getLibelle());
                champAnnee.addItem(item);
                if (anneeActive != null && annee.getId() == anneeActive.getId()) {
                    champAnnee.setSelectedItem(item);
                }
            }
        } finally {
            // The flag is reset in finally, so a controller exception cannot leave the listeners
            // muted; the next step runs outside the try and handles its own flag.
            chargementEnCours = false;
        }
        chargerClassesEtSemestres();
    }

    /** Les classes et les semestres dépendent tous deux de l'année choisie. */
    private void chargerClassesEtSemestres() {
        chargementEnCours = true;
        try {
            // Both lists are cleared even when no year is selected, so the grid then reports the
            // missing year.
            champClasse.removeAllItems();
            champSemestre.removeAllItems();
            AnneeScolaire annee = valeurSelectionnee(champAnnee);
            if (annee != null) {
                for (ClasseScolaire classe : classeScolaireController.listerClassesParAnnee(annee.getId())) {
                    // Each class is labelled "name (level)".
                    champClasse.addItem(new ComboItem<>(classe,
                            classe.getNom() + " (" + classe.getNiveau() + ")"));
                }
                for (Semestre semestre : semestreController.listerSemestresParAnnee(annee.getId())) {
                    champSemestre.addItem(new ComboItem<>(semestre,
                            Messages.texte("commun.libelle.semestreNumero", semestre.getNumero())));
                }
            }
        } finally {
            chargementEnCours = false;
        }
        // Called directly because the muted listener did not fire for the new class selection.
        chargerMatieres();
    }

    /** Les matières du curriculum de la classe choisie. */
    private void chargerMatieres() {
        chargementEnCours = true;
        try {
            champMatiere.removeAllItems();
            ClasseScolaire classe = valeurSelectionnee(champClasse);
            if (classe != null) {
                for (EnseignementDetaille enseignement
                        : enseignementController.getCurriculumDeClasse(classe.getId())) {
                    champMatiere.addItem(new ComboItem<>(enseignement, AjouterNoteDialog.libelleMatiere(enseignement)));
                }
            }
        } finally {
            chargementEnCours = false;
        }
        // Reloads the grid for the subject now selected, or empties it when the class has no
        // subjects.
        chargerGrille();
    }

    private void chargerGrille() {
        AnneeScolaire annee = valeurSelectionnee(champAnnee);
        ClasseScolaire classe = valeurSelectionnee(champClasse);
        Semestre semestre = valeurSelectionnee(champSemestre);
        EnseignementDetaille matiere = valeurSelectionnee(champMatiere);

        // The first missing filter, checked in cascade order, decides the message; the table is
        // then cleared and no load is started.
        String manquant = cePourQuoiLaGrilleResteVide(annee, classe, semestre, matiere);
        if (manquant != null) {
            poserModele(null, null, null);
            setRowCountLabel(manquant);
            setTotalLabel("");
            return;
        }
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        // The four selections are captured as locals before the task starts, so the callback
        // labels the grid with the filters that were used to load it.
        TacheAsync.executer(this,
                () -> saisieController.chargerGrille(classe.getId(), annee.getId(),
                        semestre.getId(), matiere.idEnseignement()),
                grille -> {
                    // A class without students gets an empty table, with a short status and a
                    // longer message naming the class and the year.
                    if (grille.eleves().isEmpty()) {
                        poserModele(null, null, null);
                        setRowCountLabel(Messages.texte("notes.vide.aucunEleve"));
                        setTotalLabel(Messages.texte("notesGrille.vide.aucunEleve",
                                classe.getNom(), annee.getLibelle()));
                        return;
                    }
                    poserModele(grille, semestre, matiere);
                    // The total label shows the scope line, followed by any warning about grades
                    // that belong to no student in the list.
                    setTotalLabel(perimetre(classe, matiere, semestre, annee)
                            + NotePane.avertissementNotesHorsPopulation(grille.notesHorsPopulation()));
                });
    }

    /**
     * Pourquoi la grille reste vide, ou {@code null} si elle est prête à
     * charger.
     */
    static String cePourQuoiLaGrilleResteVide(AnneeScolaire annee, ClasseScolaire classe,
                                              Semestre semestre, EnseignementDetaille matiere) {
        // For example, a year with no classes returns the no-class message, even though the
        // semester would also be missing.
        if (annee == null) {
            return Messages.texte("notes.vide.aucuneAnnee");
        }
        if (classe == null) {
            return Messages.texte("notes.vide.aucuneClasse");
        }
        if (semestre == null) {
            return Messages.texte("notes.vide.aucunSemestre");
        }
        if (matiere == null) {
            return Messages.texte("notes.vide.aucuneMatiere");
        }
        return null;
    }

    /**
     * The cast matches the combo's generic type; an empty combo has no selected item and yields
     * null.
     */
    @SuppressWarnings("unchecked")
    private static <T> T valeurSelectionnee(JComboBox<ComboItem<T>> combo) {
        ComboItem<T> item = (ComboItem<T>) combo.getSelectedItem();
        return item == null ? null : item.getValeur();
    }

    private static String perimetre(ClasseScolaire classe, EnseignementDetaille matiere,
                                    Semestre semestre, AnneeScolaire annee) {
        // Arguments in message order: class name, subject name, semester number, coefficient, year
        // label.
        return Messages.texte("notesGrille.entete.perimetre", classe.getNom(),
                matiere.nomMatiere(), semestre.getNumero(), matiere.coefficient(), annee.getLibelle());
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // GRILLE
    // ═══════════════════════════════════════════════════════════════════════════

    private void poserModele(GrilleNotes grille, Semestre semestre, EnseignementDetaille matiere) {
        JTable table = getTable();
        // Une case en cours d'édition serait liée à l'ancien modèle.
        if (table.isEditing()) {
            // Editing is cancelled, not stopped, so that unvalidated text is discarded instead of
            // being written into the old model.
            table.getCellEditor().cancelCellEditing();
        }
        semestreAffiche = semestre;
        matiereAffichee = matiere;
        if (grille == null) {
            modele = null;
            table.setModel(new DefaultTableModel());
            mettreAJourEtat();
            return;
        }
        // Le droit de modifier les bulletins décide si les notes sont modifiables.
        boolean peutCorriger = PermissionService.estAutorise(AuthService.getInstance().getRolesConnectes(),
                PermissionService.Ecran.BULLETINS, PermissionService.Action.MODIFIER);
        modele = new ModeleGrilleNotes(grille, peutCorriger);
        // Any change to the model clears the last save summary and recomputes the buttons, the
        // filter locks and the row label.
        modele.addTableModelListener((TableModelEvent e) -> {
            dernierBilan = "";
            mettreAJourEtat();
        });
        table.setModel(modele);
        // Renderers, editor and widths are applied after setModel, on the columns of the new
        // model.
        habillerColonnes(table);
        mettreAJourEtat();
    }

    private void habillerColonnes(JTable table) {
        // One renderer and one editor instance are shared by all columns.
        RenduCase rendu = new RenduCase();
        EditeurNote editeur = new EditeurNote();
        for (int colonne = 0; colonne < modele.getColumnCount(); colonne++) {
            TableColumn tc = table.getColumnModel().getColumn(colonne);
            tc.setCellRenderer(rendu);
            // Only grade columns get the note editor; the number, student and average columns stay
            // read-only through the model.
            if (modele.estColonneDeNote(colonne)) {
                tc.setCellEditor(editeur);
            }
        }
        // Column 0 holds row numbers and column 1 holds student names.
        TableColumn numero = table.getColumnModel().getColumn(0);
        numero.setMaxWidth(LARGEUR_COLONNE_NUMERO);
        numero.setPreferredWidth(LARGEUR_COLONNE_NUMERO);
        table.getColumnModel().getColumn(1).setPreferredWidth(LARGEUR_COLONNE_ELEVE);
    }

    /**
     * L'info-bulle d'une colonne de note donne le titre et la date de
     * l'évaluation et le nombre de notes ; une colonne sans évaluation est
     * signalée comme à créer.
     */
    private void installerInfobullesDesColonnes() {
        // A header has a single tooltip, so it is recomputed for the column under the pointer on
        // each mouse move.
        JTableHeader entete = getTable().getTableHeader();
        entete.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent evenement) {
                // columnAtPoint returns -1 outside any column; infobulleDeColonne then returns
                // null and the tooltip is hidden.
                entete.setToolTipText(infobulleDeColonne(entete.columnAtPoint(evenement.getPoint())));
            }
        });
    }

    private String infobulleDeColonne(int colonne) {
        if (modele == null || colonne < 0 || !modele.estColonneDeNote(colonne)) {
            return null;
        }
        // Grade columns start after the number and student columns, so table column 2 maps to
        // colonnes().get(0).
        GrilleNotes.Colonne colonneGrille = modele.grille().colonnes().get(colonne - 2);
        int nombre = modele.nombreDeNotes(colonne);
        // A column with no evaluation has no title or date, only the count of grades entered in
        // it.
        if (colonneGrille.evaluation() == null) {
            return Messages.texte("notesGrille.infobulle.colonneACreer", nombre);
        }
        return Messages.texte("notesGrille.infobulle.colonne",
                colonneGrille.evaluation().getTitre(),
                FormatHorodatage.formaterDate(colonneGrille.evaluation().getDateEval()), nombre);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // ÉTAT ET PERSISTANCE
    // ═══════════════════════════════════════════════════════════════════════════

    private void mettreAJourEtat() {
        // The number of pending entries drives everything below; zero means the grid matches what
        // was loaded.
        int aEnregistrer = modele == null ? 0 : modele.saisies().size();
        boolean modifiee = aEnregistrer > 0;
        // The business condition is passed to EtatConnexionUI, which also manages this button for
        // the connection state, instead of calling setEnabled directly.
        EtatConnexionUI.definirEtatMetier(boutonEnregistrer, modifiee && !ecritureEnCours);
        boutonAnnuler.setEnabled(modifiee && !ecritureEnCours);
        // Changer de filtre avec des modifications en cours les abandonnerait :
        // on impose « Annuler » ou « Enregistrer » d'abord.
        boolean filtresOuverts = !modifiee && !ecritureEnCours;
        champAnnee.setEnabled(filtresOuverts);
        champClasse.setEnabled(filtresOuverts);
        champSemestre.setEnabled(filtresOuverts);
        champMatiere.setEnabled(filtresOuverts);

        // Without a grid, the row and total labels keep what the caller set.
        if (modele == null) {
            return;
        }
        // For example, 30 students with 3 pending entries use the unsaved message with (30, 3);
        // with none, the up-to-date message with 30.
        String compte = modifiee
                ? Messages.texte("notesGrille.compte.nonEnregistrees",
                modele.getRowCount(), aEnregistrer)
                : Messages.texte("notesGrille.compte.aJour", modele.getRowCount());
        // A non-empty summary from the last save takes the place of the count.
        setRowCountLabel(dernierBilan.isEmpty() ? compte : dernierBilan);
    }

    /**
     * Valide la cellule en cours d'édition, prend l'instantané des saisies et
     * l'écrit en tâche de fond. {@link #ecritureEnCours} bloque la seconde
     * écriture et les changements de filtre tant que l'écriture n'est pas finie.
     */
    private void enregistrer() {
        JTable table = getTable();
        // A value the editor rejects keeps the cell open with its error border and cancels the
        // save; a valid value is committed first, so the snapshot includes it.
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            // Valeur refusée par l'éditeur : inutile d'aller plus loin.
            return;
        }
        if (ecritureEnCours || modele == null) {
            return;
        }
        // The entries, the subject, the semester and the columns are read on this thread before
        // the task, so the background write works on a fixed snapshot.
        List<GrilleNotes.Saisie> saisies = modele.saisies();
        if (saisies.isEmpty()) {
            return;
        }
        int idEnseignement = matiereAffichee.idEnseignement();
        Semestre semestre = semestreAffiche;
        List<GrilleNotes.Colonne> colonnes = modele.grille().colonnes();

        // The flag is set and the state refreshed before the launch, so the buttons and filters
        // are disabled at once.
        ecritureEnCours = true;
        mettreAJourEtat();
        TacheAsync.executer(this,
                () -> saisieController.enregistrer(idEnseignement, semestre, colonnes, saisies),
                bilan -> {
                    // The flag is cleared before chargerGrille, and the summary is stored after
                    // it; once the reloaded model is set, mettreAJourEtat shows the summary until
                    // the next edit.
                    ecritureEnCours = false;
                    chargerGrille();
                    dernierBilan = bilan(bilan);
                },
                () -> {
                    // On failure the model keeps its entries, so the user can save again or
                    // cancel.
                    ecritureEnCours = false;
                    mettreAJourEtat();
                });
    }

    static String bilan(GrilleNotes.Bilan bilan) {
        // Counts in message order: created, modified, deleted.
        return Messages.texte("notesGrille.bilan", bilan.notesCreees(),
                bilan.notesModifiees(), bilan.notesSupprimees());
    }

    /** Abandonne, après confirmation, les modifications de la grille et la recharge. */
    private void annulerLesSaisies() {
        // Nothing is asked when there is nothing to discard.
        if (modele == null || !modele.aDesModifications()) {
            return;
        }
        int reponse = JOptionPane.showConfirmDialog(this,
                Messages.texte("notesGrille.question.annuler", modele.saisies().size()),
                Messages.texte("notesGrille.titre.annuler"), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (reponse != JOptionPane.YES_OPTION) {
            return;
        }
        JTable table = getTable();
        if (table.isEditing()) {
            // The open edit is cancelled so that its text is not committed into the grid being
            // dropped.
            table.getCellEditor().cancelCellEditing();
        }
        // With modele null, save and cancel do nothing, and rafraichir is no longer blocked, until
        // the reloaded grid is set.
        modele = null;
        chargerGrille();
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // RECHARGEMENT
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Recharge l'écran depuis les années, sauf si la grille porte des
     * modifications non enregistrées.
     */
    public void rafraichir() {
        // A refresh would rebuild the grid from the combos and drop the pending entries, so it is
        // skipped while any exist.
        if (modele != null && modele.aDesModifications()) {
            return;
        }
        chargerAnnees();
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // RENDU ET ÉDITEUR DE CASE
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Une case modifiée a un fond d'accent, la moyenne s'affiche en gras sur
     * fond sobre et une note non modifiable est grisée.
     */
    private final class RenduCase extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object valeur,
                boolean selectionnee, boolean focus, int ligne, int colonne) {
            // Only grade and average columns are reformatted; the number and name cells pass
            // through unchanged.
            Object texte = valeur;
            if (modele != null
                    && (modele.estColonneDeNote(colonne) || modele.estColonneDeMoyenne(colonne))) {
                // Note ou moyenne absente : un tiret.
                texte = valeur == null ? TIRET : ModeleGrilleNotes.formater((Double) valeur);
            }
            // The parent sets text and the default colors first; the alignment, font and colors
            // below override them.
            super.getTableCellRendererComponent(table, texte, selectionnee, focus, ligne, colonne);

            // Only the student-name column is left-aligned.
            boolean chiffre = colonne != 1;
            setHorizontalAlignment(chiffre ? RIGHT : LEFT);
            setFont(getFont().deriveFont(modele != null && modele.estColonneDeMoyenne(colonne)
                    ? Font.BOLD : Font.PLAIN));

            // A cell that is both selected and focused keeps the selection colors. Otherwise the
            // background uses the accent for modified cells, then the alternate surface for
            // averages, then the table color. The foreground uses the accent for modified cells
            // and the muted color for read-only grade cells.
            if (!selectionnee || !focus) {
                boolean changee = modele != null && modele.estModifiee(ligne, colonne);
                setBackground(changee ? AppTheme.ACCENT_100
                        : modele != null && modele.estColonneDeMoyenne(colonne)
                        ? AppTheme.SURFACE_ALT : table.getBackground());
                setForeground(changee ? AppTheme.ACCENT_800
                        : modele != null && !modele.isCellEditable(ligne, colonne)
                        && modele.estColonneDeNote(colonne) ? AppTheme.TEXT_MUTED : AppTheme.TEXT);
            }
            return this;
        }
    }

    /**
     * Éditeur texte d'une note : une valeur invalide refuse la validation et
     * signale l'erreur.
     */
    private static final class EditeurNote extends AbstractCellEditor implements TableCellEditor {

        /**
         * One text field is reused for every cell this editor opens.
         */
        private final JTextField champ = new JTextField();
        /**
         * The parsed value, set only by a successful stopCellEditing and returned to the table
         * through getCellEditorValue.
         */
        private Double valeur;

        EditeurNote() {
            champ.setHorizontalAlignment(JTextField.RIGHT);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object valeurCase,
                boolean selectionnee, int ligne, int colonne) {
            // The border and tooltip are reset, because a rejected value on a previous cell leaves
            // its error styling on the shared field.
            champ.setBorder(new LineBorder(AppTheme.ACCENT, 1));
            champ.setToolTipText(null);
            champ.setText(ModeleGrilleNotes.formater((Double) valeurCase));
            // All text is selected, so typing replaces the shown grade.
            champ.selectAll();
            return champ;
        }

        @Override
        public Object getCellEditorValue() {
            return valeur;
        }

        @Override
        public boolean stopCellEditing() {
            try {
                // lireNote signals an invalid entry with IllegalArgumentException; the previous
                // parsed value is then left as it was.
                valeur = ModeleGrilleNotes.lireNote(champ.getText());
            } catch (IllegalArgumentException e) {
                champ.setBorder(new LineBorder(AppTheme.DANGER_FG, 2));
                champ.setToolTipText(Messages.texte("notesGrille.erreur.noteInvalide"));
                Toolkit.getDefaultToolkit().beep();
                // Returning false keeps the editor open, and enregistrer relies on this to cancel
                // the save.
                return false;
            }
            champ.setToolTipText(null);
            // The parent notifies the table, which then reads the parsed value through
            // getCellEditorValue.
            return super.stopCellEditing();
        }
    }
}
