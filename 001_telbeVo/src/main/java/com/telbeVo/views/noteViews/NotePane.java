package com.telbeVo.views.noteViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.EleveController;
import com.telbeVo.controllers.EnseignementController;
import com.telbeVo.controllers.EvaluationController;
import com.telbeVo.controllers.NoteController;
import com.telbeVo.controllers.SemestreController;
import com.telbeVo.dao.dto.EnseignementDetaille;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Evaluation;
import com.telbeVo.models.Note;
import com.telbeVo.models.Semestre;
import com.telbeVo.services.AuthService;
import com.telbeVo.services.PermissionService;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.FormatHorodatage;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Onglet Notes : pour une évaluation, affiche tous les élèves de la classe avec la note saisie
 * lorsqu'elle existe. {@link NoteController#saisirNote} sert à la fois à la saisie et à la
 * correction.
 *
 * Le filtre est une cascade (année → classe → semestre → matière → évaluation), et un élément
 * « Nouvelle évaluation » figure dans la liste des évaluations pour en créer une sans quitter
 * l'onglet. Le travail BD passe par {@link TacheAsync}.
 */
public class NotePane extends EcranEntiteTelbeVo {

    /** Index de la colonne Actions dans le modèle de {@link #colonnes()}. */
    private static final int COLONNE_ACTIONS = 5;
    /**
     * The number column is capped and the Actions column is fixed, both in pixels.
     */
    private static final int LARGEUR_COLONNE_NUMERO = 60;
    private static final int LARGEUR_COLONNE_ACTIONS = 110;
    /**
     * This is shown in place of a missing grade, subject or evaluation.
     */
    private static final String TIRET = "-";

    private static String libelleAfficher() {
        return Messages.texte("commun.action.afficher");
    }

    private static String[] colonnes() {
        return new String[] {
            "N\u00b0",
            Messages.texte("notes.colonne.eleve"),
            Messages.texte("notes.colonne.matricule"),
            Messages.texte("notes.colonne.dateNaissance"),
            Messages.texte("commun.champ.note"),
            Messages.texte("notes.colonne.actions")
        };
    }

    /** Format d'une note (« 16 » et non « 16.0 »), avec le séparateur décimal de la langue. */
    private static DecimalFormat formatNote() {
        // A new instance is made on each call, so the current language's symbols are picked up and
        // no instance is shared. For example, 16.0 gives "16" and 12.5 gives "12,5" in French.
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Messages.locale()));
    }

    private final AnneeScolaireController anneeScolaireController = new AnneeScolaireController();
    private final ClasseScolaireController classeScolaireController = new ClasseScolaireController();
    private final SemestreController semestreController = new SemestreController();
    private final EnseignementController enseignementController = new EnseignementController();
    private final EvaluationController evaluationController = new EvaluationController();
    private final EleveController eleveController = new EleveController();
    private final NoteController noteController = new NoteController();

    // La liste des années reste figée tant que la case « Modifier » n'est pas cochée.
    private final JComboBox<ComboItem<AnneeScolaire>> champAnnee = new JComboBox<>();
    private final JCheckBox caseModifierAnnee = new JCheckBox(Messages.texte("notes.action.modifier"));
    private final JComboBox<ComboItem<ClasseScolaire>> champClasse = new JComboBox<>();
    private final JComboBox<ComboItem<Semestre>> champSemestre = new JComboBox<>();
    private final JComboBox<ComboItem<EnseignementDetaille>> champMatiere = new JComboBox<>();
    private final JComboBox<ComboItem<Evaluation>> champEvaluation = new JComboBox<>();
    /** Élément de fin de liste qui ouvre la création d'une évaluation. */
    private final ComboItem<Evaluation> itemNouvelleEvaluation = new ComboItem<>(null,
            Messages.texte("note.action.nouvelleEvaluation"));
    private final JButton boutonAfficher = new BoutonActionPrincipale(libelleAfficher(),
            IconeFactory.get("search", 16, Color.WHITE));

    /** Rendu partagé des boutons de la colonne Actions (voir {@link RenduActions}). */
    private final RenduActions renduActions = new RenduActions();

    /** Ligne élève ↔ note affichée, alignée ligne à ligne sur le modèle de la table. */
    private final List<LigneNote> lignesAffichees = new ArrayList<>();

    /** Évaluation retenue au dernier affichage, pour y revenir si la création est annulée. */
    private Integer idEvaluationPrecedente;
    /** Vrai pendant un ajustement programmatique des combos : court-circuite les chargements en cascade. */
    private boolean chargementEnCours;
    /** Vrai le temps d'une écriture BD : bloque Enregistrer/Supprimer contre le double clic. */
    private boolean ecritureEnCours;

    public NotePane() {
        super(Messages.texte("fenetre.menu.scolarite"), Messages.texte("notes.titre"));

        ajouterChampFiltre(Messages.texte("commun.champ.anneeScolaire"), construireZoneAnnee());
        ajouterChampFiltre(Messages.texte("commun.champ.classe"), champClasse);
        ajouterChampFiltre(Messages.texte("commun.champ.semestre"), champSemestre);
        ajouterChampFiltre(Messages.texte("commun.champ.matiere"), champMatiere);
        ajouterChampFiltre(Messages.texte("commun.champ.evaluation"), champEvaluation);
        boutonAfficher.setMnemonic(KeyEvent.VK_R);
        boutonAfficher.setToolTipText(Messages.texte("notes.infobulle.afficher"));
        boutonAfficher.addActionListener(e -> afficherNotes());
        setBoutonPrincipal(boutonAfficher);
        setOnAfficher(this::afficherDetails);
        setOnModifier(this::saisirOuModifierNote);
        // La suppression n'est proposée qu'aux rôles qui en ont le droit.
        if (PermissionService.estAutorise(
                AuthService.getInstance().getRolesConnectes(),
                PermissionService.Ecran.BULLETINS,
                PermissionService.Action.SUPPRIMER)) {
            setOnSupprimer(this::supprimerNote);
        } else {
            retirerSupprimer();
        }

        // Chaque niveau du filtre recharge le niveau suivant (cascade année → classe/semestre →
        // matière → évaluation).
        champAnnee.addActionListener(e -> siPasEnChargement(this::chargerClassesEtSemestres));
        champClasse.addActionListener(e -> siPasEnChargement(this::chargerMatieres));
        champSemestre.addActionListener(e -> siPasEnChargement(this::chargerEvaluations));
        champMatiere.addActionListener(e -> siPasEnChargement(this::chargerEvaluations));
        champEvaluation.addActionListener(e -> siPasEnChargement(this::reagirAuChoixEvaluation));

        installerClicSurColonneActions();
        chargerAnnees();
    }

    /**
     * Zone du filtre année : liste figée tant que la case est décochée, modifiable si elle est
     * cochée. Le focus va à la liste si elle est active, sinon à la case.
     */
    private JPanel construireZoneAnnee() {
        caseModifierAnnee.setOpaque(false);
        caseModifierAnnee.setToolTipText(Messages.texte("notes.infobulle.autreAnnee"));
        caseModifierAnnee.addActionListener(e -> champAnnee.setEnabled(caseModifierAnnee.isSelected()));
        // The year list starts disabled. Only the checkbox enables it, so the active year stays
        // selected unless the user asks to change it.
        champAnnee.setEnabled(false);
        champAnnee.setToolTipText(Messages.texte("notes.infobulle.changerAnnee"));
        JPanel zone = new JPanel(new BorderLayout(8, 0)) {
            @Override
            public boolean requestFocusInWindow() {
                // Focus is sent to whichever of the two controls the user can actually use.
                return champAnnee.isEnabled()
                        ? champAnnee.requestFocusInWindow()
                        : caseModifierAnnee.requestFocusInWindow();
            }
        };
        zone.setOpaque(false);
        zone.add(champAnnee, BorderLayout.CENTER);
        zone.add(caseModifierAnnee, BorderLayout.EAST);
        return zone;
    }

    /** Exécute l'action sauf pendant un ajustement programmatique (un seul rechargement par cascade). */
    private void siPasEnChargement(Runnable action) {
        if (!chargementEnCours) {
            action.run();
        }
    }

    // ----- Chargement en cascade des combos ----------

    private void chargerAnnees() {
        // The listeners see this flag and skip their reload while the years are being replaced.
        chargementEnCours = true;
        try {
            champAnnee.removeAllItems();
            AnneeScolaire anneeActive = anneeScolaireController.getAnneeActive();
            ComboItem<AnneeScolaire> itemActive = null;
            for (AnneeScolaire annee : anneeScolaireController.listerAnneesScolaires()) {
                ComboItem<AnneeScolaire> item = new ComboItem<>(annee, annee.getLibelle());
                champAnnee.addItem(item);
                // Without an active year, the combo keeps its default selection, which is the
                // first year added.
                if (anneeActive != null && annee.getId() == anneeActive.getId()) {
                    itemActive = item;
                }
            }
            if (itemActive != null) {
                champAnnee.setSelectedItem(itemActive);
            }
        } finally {
            chargementEnCours = false;
        }
        // The next level is loaded after the finally block. Loading it inside the try would let
        // the inner finally clear chargementEnCours while this level is still filling.
        chargerClassesEtSemestres();
    }

    private void chargerClassesEtSemestres() {
        chargementEnCours = true;
        try {
            champClasse.removeAllItems();
            champSemestre.removeAllItems();
            AnneeScolaire annee = valeurSelectionnee(champAnnee);
            if (annee != null) {
                for (ClasseScolaire classe : classeScolaireController.listerClassesParAnnee(annee.getId())) {
                    champClasse.addItem(new ComboItem<>(classe, classe.getNom() + " (" + classe.getNiveau() + ")"));
                }
                for (Semestre semestre : semestreController.listerSemestresParAnnee(annee.getId())) {
                    champSemestre.addItem(new ComboItem<>(
                            semestre, Messages.texte("commun.libelle.semestreNumero", semestre.getNumero())));
                }
            }
        } finally {
            chargementEnCours = false;
        }
        chargerMatieres();
    }

    private void chargerMatieres() {
        chargementEnCours = true;
        try {
            champMatiere.removeAllItems();
            ClasseScolaire classe = valeurSelectionnee(champClasse);
            if (classe != null) {
                for (EnseignementDetaille enseignement : enseignementController.getCurriculumDeClasse(classe.getId())) {
                    champMatiere.addItem(new ComboItem<>(enseignement, AjouterNoteDialog.libelleMatiere(enseignement)));
                }
            }
        } finally {
            chargementEnCours = false;
        }
        chargerEvaluations();
    }

    private void chargerEvaluations() {
        chargerEvaluations(null);
    }

    /**
     * Recharge la liste des évaluations pour le couple matière/semestre courant, puis sélectionne
     * {@code idASelectionner} s'il figure dans la liste. L'élément « Nouvelle évaluation » reste
     * toujours en fin de liste.
     */
    private void chargerEvaluations(Integer idASelectionner) {
        chargementEnCours = true;
        try {
            champEvaluation.removeAllItems();
            EnseignementDetaille matiere = valeurSelectionnee(champMatiere);
            Semestre semestre = valeurSelectionnee(champSemestre);
            ComboItem<Evaluation> aSelectionner = null;
            if (matiere != null && semestre != null) {
                for (Evaluation evaluation : evaluationController
                        .listerParEnseignementEtSemestre(matiere.idEnseignement(), semestre.getId())) {
                    ComboItem<Evaluation> item = new ComboItem<>(evaluation, AjouterNoteDialog.libelleEvaluation(evaluation));
                    champEvaluation.addItem(item);
                    // The null test must come first, because == against a null Integer would throw
                    // when it unboxes.
                    if (idASelectionner != null && evaluation.getId() == idASelectionner) {
                        aSelectionner = item;
                    }
                }
            }
            // The sentinel is always added last. An empty JComboBox selects the first item added
            // to it, so when idASelectionner is not found, the first evaluation is selected; with
            // no evaluations, the sentinel would be selected.
            champEvaluation.addItem(itemNouvelleEvaluation);
            if (aSelectionner != null) {
                champEvaluation.setSelectedItem(aSelectionner);
            } else if (champEvaluation.getItemCount() == 1) {
                // Aucune évaluation (donc que la sentinelle) : pas de sélection automatique qui
                // déclencherait la création.
                champEvaluation.setSelectedIndex(-1);
            }
        } finally {
            chargementEnCours = false;
        }
        // This is read after the flag is cleared and the listeners are back. It records the final
        // selection, so a later cancelled creation returns to it.
        Evaluation selectionnee = valeurSelectionnee(champEvaluation);
        idEvaluationPrecedente = selectionnee == null ? null : selectionnee.getId();
        // This is the only display for the whole cascade. The item listeners were muted during the
        // reload, so the table is loaded once rather than after every addItem.
        afficherNotes();
    }

    /** Choisir une évaluation existante affiche ses notes ; choisir la sentinelle ouvre la création. */
    private void reagirAuChoixEvaluation() {
        // This compares against this exact instance, which is only the end-of-list item, never an
        // evaluation with the same label.
        if (champEvaluation.getSelectedItem() == itemNouvelleEvaluation) {
            creerNouvelleEvaluation();
            return;
        }
        Evaluation evaluation = valeurSelectionnee(champEvaluation);
        idEvaluationPrecedente = evaluation == null ? null : evaluation.getId();
        afficherNotes();
    }

    /**
     * Ouvre {@link NouvelleEvaluationDialog} puis recharge les évaluations et sélectionne celle
     * créée (ou la précédente si la création est annulée).
     */
    private void creerNouvelleEvaluation() {
        EnseignementDetaille matiere = valeurSelectionnee(champMatiere);
        Semestre semestre = valeurSelectionnee(champSemestre);
        // This is the evaluation that was selected before the sentinel was chosen.
        // reagirAuChoixEvaluation returns before updating it.
        Integer aRestaurer = idEvaluationPrecedente;
        if (matiere == null || semestre == null) {
            // Sans matière ni semestre, aucune évaluation ne peut être créée.
            JOptionPane.showMessageDialog(this,
                    Messages.texte("notes.erreur.filtresRequis"),
                    Messages.texte("commun.titre.informationRequise"), JOptionPane.WARNING_MESSAGE);
            // The sentinel is still selected at this point. Reloading moves the selection back to
            // the previous evaluation, so the sentinel is not left selected.
            chargerEvaluations(aRestaurer);
            return;
        }
        NouvelleEvaluationDialog dialogue =
                new NouvelleEvaluationDialog(SwingUtilities.getWindowAncestor(this), matiere.idEnseignement(), semestre.getId());
        dialogue.setVisible(true);
        Evaluation creee = dialogue.getEvaluationCreee();
        // The list is reloaded even on cancel, for the same reason: the selection moves off the
        // sentinel to the new evaluation or back to the previous one.
        chargerEvaluations(creee != null ? Integer.valueOf(creee.getId()) : aRestaurer);
    }

    // ----- Tableau des notes --------------------------------------------------

    /** Lien entre une ligne de la table et l'élève qu'elle représente (note null = pas encore saisie). */
    record LigneNote(Eleve eleve, Note note) {}

    /**
     * Résultat du chargement : lignes, cellules de la table, nombre de notes, notes d'élèves absents
     * de la classe et libellé du périmètre.
     */
    record ResultatNotes(List<LigneNote> lignes, Object[][] cellules, int nombreNotes,
            int notesHorsPopulation, String perimetre) {}

    /**
     * Charge les notes hors EDT ({@link TacheAsync}) puis remplit la table. S'il manque un filtre,
     * la table est vidée immédiatement avec un message.
     */
    private void afficherNotes() {
        AnneeScolaire annee = valeurSelectionnee(champAnnee);
        ClasseScolaire classe = valeurSelectionnee(champClasse);
        Semestre semestre = valeurSelectionnee(champSemestre);
        EnseignementDetaille matiere = valeurSelectionnee(champMatiere);
        Evaluation evaluation = valeurSelectionnee(champEvaluation);
        // The first missing level in cascade order is reported, even when several are missing.
        String manquant = cePourQuoiLeTableauResteVide(annee, classe, semestre, matiere, evaluation);
        if (manquant != null) {
            viderTableau(manquant);
            return;
        }
        // Bouton désactivé pendant le chargement pour éviter d'en lancer un second.
        boutonAfficher.setEnabled(false);
        boutonAfficher.setText(Messages.texte("commun.statut.chargement"));
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        TacheAsync.executer(this,
                () -> calculerNotes(annee, classe, semestre, matiere, evaluation),
                resultat -> {
                    // lignesAffichees is replaced before the model, so that model index i always
                    // points to the student shown on row i.
                    lignesAffichees.clear();
                    lignesAffichees.addAll(resultat.lignes());
                    remplirTableau(resultat.cellules());
                    // Two counts are shown: the students listed and, among them, those who have a
                    // note.
                    setRowCountLabel(resultat.lignes().isEmpty()
                            ? Messages.texte("notes.vide.aucunEleve")
                            : Messages.texte("notes.compte",
                                    resultat.lignes().size(), resultat.nombreNotes()));
                    setTotalLabel(resultat.perimetre()
                            + avertissementNotesHorsPopulation(resultat.notesHorsPopulation()));
                },
                () -> {
                    boutonAfficher.setEnabled(true);
                    boutonAfficher.setText(libelleAfficher());
                });
    }

    /** Message expliquant ce qu'il manque pour afficher les notes, ou {@code null} si rien ne manque. */
    static String cePourQuoiLeTableauResteVide(
            AnneeScolaire annee,
            ClasseScolaire classe,
            Semestre semestre,
            EnseignementDetaille matiere,
            Evaluation evaluation) {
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
        if (evaluation == null) {
            return Messages.texte("notes.vide.aucuneEvaluation");
        }
        return null;
    }

    /** Lit les élèves de la classe et les notes de l'évaluation, puis assemble le tableau. */
    private ResultatNotes calculerNotes(
            AnneeScolaire annee, ClasseScolaire classe, Semestre semestre,
            EnseignementDetaille matiere, Evaluation evaluation) {
        // This runs off the event thread, so it only calls controllers and does not touch any
        // Swing component.
        List<Eleve> eleves = eleveController.listerElevesParClasseEtAnnee(classe.getId(), annee.getId());
        List<Note> notes = noteController.listerNotesParEvaluation(evaluation.getId());
        String perimetre = Messages.texte("notes.entete.perimetre",
                classe.getNom(), matiere.nomMatiere(), semestre.getNumero(),
                evaluation.getTitre(), annee.getLibelle());
        return construireTableau(eleves, notes, perimetre);
    }

    /**
     * Construit le tableau élève ↔ note sans accès à la base ni à l'IHM. La jointure se fait sur
     * l'id de l'élève ; les notes restantes appartiennent à des élèves absents de la classe.
     */
    static ResultatNotes construireTableau(List<Eleve> eleves, List<Note> notes, String perimetre) {
        Map<Integer, Note> notesParEleve = new HashMap<>();
        for (Note note : notes) {
            // If two notes share a student id, the later one replaces the earlier. Only one is
            // shown and counted, and the replaced note is not counted as outside the class either.
            notesParEleve.put(note.getIdEleve(), note);
        }
        List<LigneNote> lignes = new ArrayList<>();
        List<Object[]> cellules = new ArrayList<>();
        int nombreNotes = 0;
        int numero = 1;
        for (Eleve eleve : eleves) {
            // remove() plutôt que get() : tout ce qui reste à la fin de la boucle est orphelin.
            Note note = notesParEleve.remove(eleve.getId());
            if (note != null) {
                nombreNotes++;
            }
            // Rows and cells are added in the same order, which is the order of eleves. A row
            // index in the model is therefore also an index into lignes.
            lignes.add(new LigneNote(eleve, note));
            cellules.add(new Object[] {
                numero++,
                eleve.getPrenom() + " " + eleve.getNom(),
                eleve.getMatricule(),
                FormatHorodatage.formaterDate(eleve.getDateNaissance()),
                note == null ? TIRET : formatNote().format(note.getValeur()),
                ""
            });
        }
        // notesParEleve now holds only the notes whose student had no row, so its size is the
        // number of notes outside the class. For example, 3 notes for 2 listed students leaves 1
        // entry and shows the warning.
        return new ResultatNotes(lignes, cellules.toArray(new Object[0][]), nombreNotes,
                notesParEleve.size(), perimetre);
    }

    /** Avertissement ajouté au périmètre lorsque des notes appartiennent à des élèves hors de la classe ; vide sinon. */
    static String avertissementNotesHorsPopulation(int nombre) {
        if (nombre == 0) {
            return "";
        }
        // An empty string when every note belongs to a listed student, so the scope label is
        // unchanged.
        return "  ⚠ " + Messages.texte("notes.avertissement.notesHorsInscrits", nombre);
    }

    /** La table revient au vide quand le filtre ne désigne pas encore une évaluation. */
    private void viderTableau(String message) {
        lignesAffichees.clear();
        remplirTableau(new Object[0][]);
        setRowCountLabel(message);
        setTotalLabel("");
    }

    /** Pose le modèle puis règle la largeur des colonnes N° et Actions. */
    private void remplirTableau(Object[][] donnees) {
        setTableModel(colonnes(), donnees);
        JTable table = getTable();
        // The Actions width and renderer are applied only when the model really has that column.
        if (table.getColumnCount() <= COLONNE_ACTIONS) {
            // Sans colonne Actions, rien à régler.
            return;
        }
        TableColumn numero = table.getColumnModel().getColumn(0);
        numero.setMaxWidth(LARGEUR_COLONNE_NUMERO);
        numero.setPreferredWidth(LARGEUR_COLONNE_NUMERO);

        TableColumn actions = table.getColumnModel().getColumn(COLONNE_ACTIONS);
        // A single renderer instance serves every row, and it is the same one used for hit testing
        // in declencherActionDeLigne.
        actions.setCellRenderer(renduActions);
        actions.setMinWidth(LARGEUR_COLONNE_ACTIONS);
        actions.setMaxWidth(LARGEUR_COLONNE_ACTIONS);
        actions.setPreferredWidth(LARGEUR_COLONNE_ACTIONS);
    }

    /**
     * Rendu des boutons Modifier/Supprimer de la colonne Actions ; les clics sont traités par
     * l'écouteur souris de la table.
     */
    private static final class RenduActions extends JPanel implements TableCellRenderer {

        private final JButton boutonModifier = boutonIcone("pencil", Messages.texte("notes.infobulle.modifierNote"));
        private final JButton boutonSupprimer = boutonIcone("trash-2", Messages.texte("notes.infobulle.supprimerNote"));

        RenduActions() {
            super(new FlowLayout(FlowLayout.LEFT, 6, 4));
            add(boutonModifier);
            add(boutonSupprimer);
            // Both renderer buttons are registered as write buttons, the same way as the screen's
            // other write controls.
            EtatConnexionUI.enregistrerBoutonEcriture(boutonModifier);
            EtatConnexionUI.enregistrerBoutonEcriture(boutonSupprimer);
        }

        @Override
        public Component getTableCellRendererComponent(
                JTable table, Object valeur, boolean selectionnee, boolean focus, int ligne, int colonne) {
            // The background follows the row's selection, so the Actions cell matches the other
            // cells in the row.
            setBackground(selectionnee ? table.getSelectionBackground() : table.getBackground());
            return this;
        }

        private static JButton boutonIcone(String nomIcone, String infobulle) {
            JButton bouton = new JButton(IconeFactory.get(nomIcone, 16, AppTheme.TEXT));
            bouton.setToolTipText(infobulle);
            // These buttons are never focused; they only draw cells.
            bouton.setFocusable(false);
            bouton.setMargin(new Insets(2, 8, 2, 8));
            return bouton;
        }
    }

    /** Relaie l'appui souris sur la colonne Actions au bouton situé sous le curseur. */
    private void installerClicSurColonneActions() {
        getTable().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                declencherActionDeLigne(e);
            }
        });
    }

    private void declencherActionDeLigne(MouseEvent e) {
        JTable table = getTable();
        int ligne = table.rowAtPoint(e.getPoint());
        int colonneVue = table.columnAtPoint(e.getPoint());
        if (ligne < 0 || colonneVue < 0
                || table.convertColumnIndexToModel(colonneVue) != COLONNE_ACTIONS) {
            return;
        }
        // The row is selected before the action runs, because saisirOuModifierNote and
        // supprimerNote work on the selected row and not on the row that was clicked.
        table.setRowSelectionInterval(ligne, ligne);
        // Retrouve le bouton sous le curseur en disposant le rendu aux dimensions de la cellule.
        Rectangle cellule = table.getCellRect(ligne, colonneVue, false);
        Component rendu = table.prepareRenderer(table.getCellRenderer(ligne, colonneVue), ligne, colonneVue);
        // The shared renderer is not part of the table's component tree, so its buttons have no
        // position of their own. It must be sized to the cell and laid out before hit testing, or
        // getComponentAt finds nothing.
        rendu.setBounds(cellule);
        rendu.doLayout();
        // The mouse coordinates are converted to the cell's origin, because the renderer's
        // children are positioned relative to the renderer.
        Component cible = ((Container) rendu).getComponentAt(
                e.getX() - cellule.x, e.getY() - cellule.y);
        // The enabled state of the shared renderer's button decides whether the click counts, so a
        // button shown disabled does not react.
        if (cible == renduActions.boutonModifier && renduActions.boutonModifier.isEnabled()) {
            saisirOuModifierNote();
        } else if (cible == renduActions.boutonSupprimer && renduActions.boutonSupprimer.isEnabled()) {
            supprimerNote();
        }
    }

    private LigneNote ligneSelectionnee() {
        int ligne = getTable().getSelectedRow();
        if (ligne < 0) {
            return null;
        }
        int index = getTable().convertRowIndexToModel(ligne);
        // Index hors des lignes affichées : aucune ligne.
        return index < lignesAffichees.size() ? lignesAffichees.get(index) : null;
    }

    /** Lecture seule des détails de l'élève : nom, matricule, naissance, matière, évaluation et note. */
    private void afficherDetails() {
        LigneNote ligne = ligneSelectionnee();
        if (ligne == null) {
            return;
        }
        Evaluation evaluation = valeurSelectionnee(champEvaluation);
        EnseignementDetaille matiere = valeurSelectionnee(champMatiere);
        Note note = ligne.note();
        String detail = Messages.texte("notes.details.corps",
                        nomComplet(ligne.eleve()), ligne.eleve().getMatricule(),
                        FormatHorodatage.formaterDate(ligne.eleve().getDateNaissance()),
                        matiere == null ? TIRET : matiere.nomMatiere(),
                        evaluation == null ? TIRET : AjouterNoteDialog.libelleEvaluation(evaluation))
                + "\n"
                + (note == null
                        ? Messages.texte("notes.details.aucuneNote")
                        : Messages.texte("notes.details.avecNote",
                                formatNote().format(note.getValeur()),
                                estVide(note.getAppreciation()) ? TIRET : note.getAppreciation()));
        JOptionPane.showMessageDialog(this, detail,
                Messages.texte("notes.details.titre"), JOptionPane.INFORMATION_MESSAGE);
    }

    /** Saisie (élève sans note) ou correction (élève déjà noté) dans la même boîte de dialogue. */
    private void saisirOuModifierNote() {
        if (ecritureEnCours) {
            return; // un clic ne s'empile jamais sur un enregistrement en cours
        }
        LigneNote ligne = ligneSelectionnee();
        if (ligne == null) {
            return; // aucune ligne sélectionnée
        }
        Evaluation evaluation = valeurSelectionnee(champEvaluation);
        if (evaluation == null) {
            afficherErreur(Messages.texte("notes.erreur.evaluationRequisePourSaisie"));
            return;
        }
        Note note = ligne.note();

        JTextField champValeur = new JTextField(
                note == null ? "" : formatNote().format(note.getValeur()), 8);
        JTextField champAppreciation = new JTextField(
                note == null || note.getAppreciation() == null ? "" : note.getAppreciation(), 20);
        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("notes.formulaire.eleve")));
        formulaire.add(new JLabel(nomComplet(ligne.eleve()) + " (" + ligne.eleve().getMatricule() + ")"));
        formulaire.add(new JLabel(Messages.texte("notes.formulaire.evaluation")));
        formulaire.add(new JLabel(AjouterNoteDialog.libelleEvaluation(evaluation)));
        formulaire.add(new JLabel(Messages.texte("notes.formulaire.note")));
        formulaire.add(champValeur);
        formulaire.add(new JLabel(Messages.texte("notes.formulaire.appreciation")));
        formulaire.add(champAppreciation);

        String titre = Messages.texte(note == null
                ? "notes.formulaire.titreSaisie"
                : "notes.formulaire.titreModification");
        if (FormulaireEntiteDialog.afficher(this, titre, formulaire,
                Messages.texte("commun.action.enregistrer")) != JOptionPane.OK_OPTION) {
            return;
        }

        double valeur;
        try {
            // The value is trimmed and a comma becomes a point, so "12,5" typed with a French
            // separator is parsed as 12.5. An empty field throws and is reported as an invalid
            // grade.
            valeur = Double.parseDouble(champValeur.getText().trim().replace(",", "."));
        } catch (NumberFormatException ex) {
            afficherErreur(Messages.texte("notes.erreur.noteInvalide"));
            return;
        }

        // These values are copied before the background task, so the write uses the evaluation and
        // student from the moment of submission, even if the filters change in the meantime.
        int idEvaluation = evaluation.getId();
        int idEleve = ligne.eleve().getId();
        String appreciation = champAppreciation.getText().trim();
        // The flag is set before the task starts and cleared only by the last callback given to
        // TacheAsync. Until then, Modify and Delete do nothing.
        ecritureEnCours = true;
        TacheAsync.executerAction(this,
                () -> noteController.saisirNote(idEvaluation, idEleve, valeur, appreciation),
                this::afficherNotes,
                () -> ecritureEnCours = false);
    }

    /** Supprime, après confirmation, la note de l'élève sous l'évaluation choisie ; l'élève reste dans la liste avec « - ». */
    private void supprimerNote() {
        if (ecritureEnCours) {
            return;
        }
        LigneNote ligne = ligneSelectionnee();
        if (ligne == null) {
            return;
        }
        // A student with no note cannot be deleted. The message explains this and stops before any
        // confirmation.
        if (ligne.note() == null) {
            // Rien à supprimer pour une note jamais saisie.
            JOptionPane.showMessageDialog(this,
                    Messages.texte("notes.suppression.aucuneNote", nomComplet(ligne.eleve())),
                    Messages.texte("notes.titre.aucuneNote"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        int confirmation = JOptionPane.showConfirmDialog(this,
                Messages.texte("notes.question.supprimer",
                        nomComplet(ligne.eleve()),
                        formatNote().format(ligne.note().getValeur())),
                Messages.texte("commun.titre.confirmerSuppression"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Any answer other than Yes, including closing the dialog, cancels the deletion.
        if (confirmation != JOptionPane.YES_OPTION) {
            return;
        }
        // The id is taken now, because lignesAffichees may be replaced by a reload before the task
        // runs.
        int idNote = ligne.note().getId();
        ecritureEnCours = true;
        TacheAsync.executerAction(this, () -> noteController.supprimerNote(idNote),
                this::afficherNotes,
                () -> ecritureEnCours = false);
    }

    public void rafraichir() {
        // Refreshing restarts the cascade from the years, so the active year is selected again.
        chargerAnnees();
    }

    private static String nomComplet(Eleve eleve) {
        return eleve.getPrenom() + " " + eleve.getNom();
    }

    /** Vrai pour un texte null ou blanc. */
    private static boolean estVide(String texte) {
        return texte == null || texte.isBlank();
    }

    /** Valeur métier du {@link ComboItem} sélectionné, ou {@code null} s'il n'y en a pas. */
    @SuppressWarnings("unchecked")
    private <T> T valeurSelectionnee(JComboBox<ComboItem<T>> combo) {
        // The cast only holds because every combo passed in contains only ComboItem entries.
        ComboItem<T> item = (ComboItem<T>) combo.getSelectedItem();
        return item == null ? null : item.getValeur();
    }

    private void afficherErreur(String message) {
        JOptionPane.showMessageDialog(this, message,
                Messages.texte("commun.erreur.titre"), JOptionPane.ERROR_MESSAGE);
    }
}
