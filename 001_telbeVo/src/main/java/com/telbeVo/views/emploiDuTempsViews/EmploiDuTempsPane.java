/*
 * Swing screen that shows one class's weekly timetable for one semester as a grid with a time-slot
 * column followed by one column per day. The year combo drives the class and semester combos. The
 * grid is loaded off the event thread through TacheAsync and kept in emploiAffiche, so that a
 * selected cell can be mapped back to its CreneauEmploiDuTemps for the view, edit, replace and
 * delete actions. Every write goes through executerEcriture, which blocks a second write until the
 * first one completes and then reloads the grid. The chargementEnCours flag mutes the year
 * listener while the combos are refilled by code.
 */
package com.telbeVo.views.emploiDuTempsViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.CoursController;
import com.telbeVo.controllers.EmploiDuTempsController;
import com.telbeVo.controllers.EnseignementController;
import com.telbeVo.controllers.RapportController;
import com.telbeVo.controllers.SalleController;
import com.telbeVo.controllers.SemestreController;
import com.telbeVo.dao.dto.EnseignementDetaille;
import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Cours;
import com.telbeVo.models.Semestre;
import com.telbeVo.services.CoursService;
import com.telbeVo.services.dto.CreneauEmploiDuTemps;
import com.telbeVo.services.dto.EmploiDuTemps;
import com.telbeVo.services.dto.LigneEmploiDuTemps;
import com.telbeVo.services.dto.PlageHoraire;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Emploi du temps hebdomadaire d'une classe sur un semestre : grille horaires x jours, dont les actions
 * portent sur les {@link CreneauEmploiDuTemps} de la cellule sélectionnée.
 */
public class EmploiDuTempsPane extends EcranEntiteTelbeVo {

    /**
     * One controller per data area, created with the pane; each is called either directly on the
     * event thread or inside TacheAsync work lambdas.
     */
    private final EmploiDuTempsController emploiDuTempsController = new EmploiDuTempsController();
    private final CoursController coursController = new CoursController();
    private final EnseignementController enseignementController = new EnseignementController();
    private final AnneeScolaireController anneeScolaireController = new AnneeScolaireController();
    private final ClasseScolaireController classeScolaireController = new ClasseScolaireController();
    private final SemestreController semestreController = new SemestreController();
    private final SalleController salleController = new SalleController();
    private final RapportController rapportController = new RapportController();

    /**
     * Each combo holds ComboItem wrappers pairing a model object with its display label;
     * valeurSelectionnee unwraps the selected one, or gives null when the combo is empty.
     */
    private final JComboBox<ComboItem<AnneeScolaire>> champAnnee = new JComboBox<>();
    private final JComboBox<ComboItem<ClasseScolaire>> champClasse = new JComboBox<>();
    private final JComboBox<ComboItem<Semestre>> champSemestre = new JComboBox<>();

    /**
     * Labels come from static helpers rather than literals because afficherEmploiDuTemps and
     * executerEcriture restore these same texts after temporarily replacing them with a loading or
     * saving label.
     */
    private final JButton boutonAfficher = new JButton(libelleAfficher(), IconeFactory.get("search", 16, AppTheme.TEXT));
    private final JButton boutonAjouter = new BoutonActionPrincipale("+ " + libelleAjouter(), IconeFactory.get("plus", 16, Color.WHITE));
    private final JButton boutonGenerer = new JButton(libelleGenerer());
    private final JButton boutonExporter = new JButton(libelleExporter(), IconeFactory.get("printer", 16, AppTheme.TEXT));
    private final JButton boutonRemplacer = new JButton(libelleRemplacer(), IconeFactory.get("refresh-cw", 16, AppTheme.TEXT));

    /**
     * Last timetable successfully loaded, or null when no class or semester is chosen; grid row i
     * is emploiAffiche.getLignes().get(i), and creneauSelectionne and plageSelectionnee rely on
     * that match.
     */
    private EmploiDuTemps emploiAffiche;
    /**
     * True while combos are being emptied and refilled by code; rafraichirClassesEtSemestres
     * returns at once while it is set, so each programmatic addItem or setSelectedItem on the year
     * combo does not trigger a nested reload.
     */
    private boolean chargementEnCours;
    /**
     * Set by executerEcriture before the background write starts and cleared in its final
     * callback; add, modify, replace and delete all return at once while it is true, even when no
     * button was greyed out.
     */
    private boolean ecritureEnCours;

    /**
     * Fixed row height in pixels, so cells can show the several lines that RenduCase produces by
     * turning newlines into <br>.
     */
    private static final int HAUTEUR_LIGNE = 58;

    private static String libelleAfficher() { return Messages.texte("commun.action.afficher"); }
    private static String libelleAjouter() { return Messages.texte("emploiDuTemps.action.ajouter"); }
    private static String libelleExporter() { return Messages.texte("emploiDuTemps.action.exporter"); }
    private static String libelleGenerer() { return Messages.texte("emploiDuTemps.action.generer"); }
    private static String libelleRemplacer() { return Messages.texte("emploiDuTemps.action.remplacer"); }
    private static String libelleEnCours() { return Messages.texte("emploiDuTemps.statut.enregistrement"); }

    /**
     * Order matters: the grid must be prepared before the first load. The year listener is
     * attached before chargerListesDeReference, whose guard keeps it quiet during the fill. The
     * first grid load comes last, once the class and semester combos hold their first items.
     */
    public EmploiDuTempsPane() {
        super(Messages.texte("fenetre.menu.scolarite"), Messages.texte("emploiDuTemps.titre"));
        ajouterChampFiltre(Messages.texte("commun.champ.anneeScolaire"), champAnnee);
        ajouterChampFiltre(Messages.texte("commun.champ.classe"), champClasse);
        ajouterChampFiltre(Messages.texte("commun.champ.semestre"), champSemestre);

        // Keyboard mnemonics give Alt+R for display and Alt+J for add.
        boutonAfficher.setMnemonic(KeyEvent.VK_R);
        boutonAfficher.addActionListener(e -> afficherEmploiDuTemps());
        ajouterActionFiltre(boutonAfficher);
        boutonAjouter.setMnemonic(KeyEvent.VK_J);
        boutonAjouter.setToolTipText(Messages.texte("emploiDuTemps.infobulle.ajouter"));
        boutonAjouter.addActionListener(e -> ajouterCours());
        EtatConnexionUI.enregistrerBoutonEcriture(boutonAjouter);
        setBoutonPrincipal(boutonAjouter);
        boutonExporter.setToolTipText(Messages.texte("emploiDuTemps.infobulle.exporter"));
        boutonExporter.addActionListener(e -> exporterPdf());
        ajouterActionFiltre(boutonExporter);

        // Génération auto : action globale de la barre de filtre, pas liée à la sélection de grille.
        boutonGenerer.setToolTipText(Messages.texte("emploiDuTemps.infobulle.generer"));
        boutonGenerer.addActionListener(e -> genererEmploiDuTemps());
        ajouterActionFiltre(boutonGenerer);
        EtatConnexionUI.enregistrerBoutonEcriture(boutonGenerer);

        // Actions liées à la cellule sélectionnée, comme Modifier/Supprimer.
        boutonRemplacer.setToolTipText(Messages.texte("emploiDuTemps.infobulle.remplacer"));
        boutonRemplacer.addActionListener(e -> remplacerCours());
        addActionBarButton(boutonRemplacer);
        EtatConnexionUI.enregistrerBoutonEcriture(boutonRemplacer);

        // The base screen's generic view, edit and delete actions are routed to handlers that act
        // on the selected grid cell rather than on a selected row.
        setOnAfficher(this::afficherDetailsDuCours);
        setOnModifier(this::modifierCours);
        setOnSupprimer(this::supprimerCours);
        preparerGrille();

        // This fires on every selection change of the year combo, including changes made by code,
        // which is why rafraichirClassesEtSemestres checks chargementEnCours.
        champAnnee.addActionListener(e -> rafraichirClassesEtSemestres());
        chargerListesDeReference();
        afficherEmploiDuTemps();
    }

    /** Hauteur des lignes et style de grille propres à l'emploi du temps. */
    private void preparerGrille() {
        // Cell selection, with a single selected column, lets the user pick exactly one day
        // column; jourSelectionne and ligneSelectionnee read that cell back.
        JTable table = getTable();
        table.setRowHeight(HAUTEUR_LIGNE);
        table.setCellSelectionEnabled(true);
        table.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Installed for Object-typed columns, so time-slot and day cells all get the same centred,
        // multi-line rendering.
        table.setDefaultRenderer(Object.class, new RenduCase());
    }

    /** Rendu des cellules : contenu centré, colonne horaire en gras sur fond neutre. */
    private static final class RenduCase extends DefaultTableCellRenderer {
        /**
         * Converts the value to HTML before delegating, so the default label renders multi-line
         * centred text while keeping the standard selection and focus handling.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object valeur, boolean selectionnee,
                                                       boolean focus, int ligne, int colonne) {
            // Null cells, such as days without a course, render as an empty string.
            String texte = valeur == null ? "" : valeur.toString();
            Component composant = super.getTableCellRendererComponent(table, enHtml(texte), selectionnee, focus, ligne, colonne);
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalAlignment(SwingConstants.CENTER);
            boolean colonneHoraires = colonne == 0;
            setFont(getFont().deriveFont(colonneHoraires ? Font.BOLD : Font.PLAIN, 12f));
            // When the cell is selected, the colours set by the superclass for selection are kept;
            // only unselected cells get the theme colours.
            if (!selectionnee) {
                setBackground(colonneHoraires ? AppTheme.PANEL : AppTheme.SURFACE);
                setForeground(colonneHoraires ? AppTheme.TEXT_MUTED : AppTheme.TEXT);
            }
            return composant;
        }

        /** Texte échappé en HTML centré, les retours à la ligne devenant des {@code <br>}. */
        private static String enHtml(String texte) {
            // An empty cell stays plain "" instead of an empty HTML wrapper.
            if (texte.isEmpty()) {
                return "";
            }
            // Ampersands are escaped first so the entities added by the next replaces are not
            // escaped twice, and newlines are converted last so the inserted <br> survives;
            // "A<B\nS1" becomes "<html><center>A&lt;B<br>S1</center></html>".
            String echappe = texte.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\n", "<br>");
            return "<html><center>" + echappe + "</center></html>";
        }
    }

    /**
     * Rebuilds the year list and selects the active year by id. If no year matches, the combo
     * keeps its default selection, which for the standard model is the first item added.
     */
    private void chargerListesDeReference() {
        // The finally block resets the guard even if a controller call throws, so later year
        // changes are not ignored forever.
        chargementEnCours = true;
        try {
            champAnnee.removeAllItems();
            AnneeScolaire anneeActive = anneeScolaireController.getAnneeActive();
            ComboItem<AnneeScolaire> itemActive = null;
            for (AnneeScolaire annee : anneeScolaireController.listerAnneesScolaires()) {
                ComboItem<AnneeScolaire> item = new ComboItem<>(annee, annee.getLibelle());
                champAnnee.addItem(item);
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
        // Called once explicitly after the guard is cleared, because the listener events fired
        // during the fill were ignored.
        rafraichirClassesEtSemestres();
    }

    /**
     * Refills the class and semester combos for the selected year but does not reload the grid;
     * that happens only through the display button, after writes, or through rafraichir.
     */
    private void rafraichirClassesEtSemestres() {
        if (chargementEnCours) {
            return;
        }
        // Sets the guard itself so any nested call triggered while the combos change returns at
        // once; the finally block still clears it when the method returns early because no year is
        // selected.
        chargementEnCours = true;
        try {
            champClasse.removeAllItems();
            champSemestre.removeAllItems();
            AnneeScolaire annee = valeurSelectionnee(champAnnee);
            if (annee == null) {
                return;
            }
            for (ClasseScolaire classe : classeScolaireController.listerClassesParAnnee(annee.getId())) {
                // Class label is name then level in parentheses, for example name "A" and level
                // "2" give "A (2)".
                champClasse.addItem(new ComboItem<>(classe, classe.getNom() + " (" + classe.getNiveau() + ")"));
            }
            for (Semestre semestre : semestreController.listerSemestresParAnnee(annee.getId())) {
                champSemestre.addItem(new ComboItem<>(semestre,
                        Messages.texte("commun.libelle.semestreNumero", semestre.getNumero())));
            }
        } finally {
            chargementEnCours = false;
        }
    }

    /** Enseignements d'une classe proposés à la saisie de cours ; liste vide sans classe. */
    static List<EnseignementDetaille> enseignementsProposables(EnseignementController controleur,
                                                               ClasseScolaire classe) {
        // With no class, returns an immutable empty list without calling the controller, so the
        // dialogs get an empty choice list instead of failing.
        if (classe == null) {
            return List.of();
        }
        return controleur.getCurriculumDeClasse(classe.getId());
    }

    /**
     * Without both a class and a semester, clears emploiAffiche and the grid so that cell actions
     * find nothing. Otherwise it greys the button and loads through TacheAsync, using the class
     * and semester captured now, so changing the combos mid-load does not alter this request.
     */
    private void afficherEmploiDuTemps() {
        ClasseScolaire classe = valeurSelectionnee(champClasse);
        Semestre semestre = valeurSelectionnee(champSemestre);
        if (classe == null || semestre == null) {
            // Sans classe ou semestre : grille vide et invitation à les choisir.
            emploiAffiche = null;
            setTableModel(colonnes(), new Object[0][]);
            setRowCountLabel(Messages.texte("emploiDuTemps.erreur.classeEtSemestreRequis"));
            setTotalLabel("");
            return;
        }
        boutonAfficher.setEnabled(false);
        boutonAfficher.setText(Messages.texte("commun.statut.chargement"));
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        TacheAsync.executer(this,
                () -> emploiDuTempsController.consulter(classe.getId(), semestre.getId()),
                emploi -> {
                    // emploiAffiche is assigned before the grid is rebuilt, so the data and the
                    // grid rows line up when the user selects again.
                    emploiAffiche = emploi;
                    remplirGrille(emploi);
                },
                () -> {
                    // This last callback restores the button and its label after the load.
                    boutonAfficher.setEnabled(true);
                    boutonAfficher.setText(libelleAfficher());
                });
    }

    /**
     * Builds one grid row per timetable line, with the time-slot value in column 0 and days in
     * columns 1 to N in EmploiDuTemps.JOURS order. colonnes and jourSelectionne assume the same
     * order; for example, six days give seven cells per row.
     */
    private void remplirGrille(EmploiDuTemps emploi) {
        List<LigneEmploiDuTemps> lignes = emploi.getLignes();
        Object[][] donnees = new Object[lignes.size()][EmploiDuTemps.JOURS.size() + 1];
        for (int i = 0; i < lignes.size(); i++) {
            LigneEmploiDuTemps ligne = lignes.get(i);
            donnees[i][0] = ligne.getPlage();
            for (int j = 0; j < EmploiDuTemps.JOURS.size(); j++) {
                donnees[i][j + 1] = ligne.getContenu(EmploiDuTemps.JOURS.get(j));
            }
        }
        setTableModel(colonnes(), donnees);
        if (emploi.estVide()) {
            setRowCountLabel(Messages.texte("emploiDuTemps.vide.aucunCours"));
        } else {
            // The count label gets the number of courses and the number of time-slot rows.
            setRowCountLabel(Messages.texte("emploiDuTemps.compte",
                    emploi.getNombreDeCours(), lignes.size()));
        }
        // Signale les créneaux superposés remontés par le service.
        List<CreneauEmploiDuTemps> superposes = emploi.getCreneauxSuperposes();
        // Each overlap is described as "subject (day slot)", and the descriptions are joined with
        // commas; the count and that list go into the total label after a warning sign, and an
        // empty list clears the label.
        if (superposes.isEmpty()) {
            setTotalLabel("");
        } else {
            List<String> descriptions = new ArrayList<>();
            for (CreneauEmploiDuTemps creneau : superposes) {
                descriptions.add(creneau.getMatiere() + " ("
                        + LibellesMetier.jourSemaine(creneau.getJour()) + " "
                        + creneau.getPlage().getLibelle() + ")");
            }
            setTotalLabel("⚠ " + Messages.texte("emploiDuTemps.avertissement.casesOccupees",
                    superposes.size(), String.join(", ", descriptions)));
        }
    }

    /**
     * Header order must match remplirGrille: the time column first, then one localised day name
     * per entry of EmploiDuTemps.JOURS.
     */
    private String[] colonnes() {
        List<String> colonnes = new ArrayList<>();
        colonnes.add(Messages.texte("emploiDuTemps.colonne.horaire"));
        for (String jour : EmploiDuTemps.JOURS) {
            colonnes.add(LibellesMetier.jourSemaine(jour));
        }
        return colonnes.toArray(new String[0]);
    }

    /** Le creneau de la cellule actuellement sélectionnée, ou null s'il n'y en a pas. */
    private CreneauEmploiDuTemps creneauSelectionne() {
        // Combines the day from the selected column with the model row index, bounds-checked
        // against the loaded lines. It returns whatever that line holds for the day; callers treat
        // null as an empty cell.
        if (emploiAffiche == null) {
            return null;
        }
        String jour = jourSelectionne();
        int ligne = ligneSelectionnee();
        if (jour == null || ligne < 0 || ligne >= emploiAffiche.getLignes().size()) {
            return null;
        }
        return emploiAffiche.getLignes().get(ligne).getCreneau(jour);
    }

    /** Le jour (pris dans {@code EmploiDuTemps.JOURS}) de la cellule sélectionnée, null si aucune ou si c'est la colonne horaire. */
    private String jourSelectionne() {
        // The view column is converted to the model column so a reordered header still maps to the
        // right day. Model column 0 is the time column, giving null, and model column 3 gives
        // JOURS.get(2).
        int colonneVue = getTable().getSelectedColumn();
        if (colonneVue < 0) {
            return null;
        }
        int colonne = getTable().convertColumnIndexToModel(colonneVue);
        if (colonne <= 0 || colonne > EmploiDuTemps.JOURS.size()) {
            return null;
        }
        return EmploiDuTemps.JOURS.get(colonne - 1);
    }

    /** Ligne sélectionnée en index modèle, ou -1. */
    private int ligneSelectionnee() {
        int ligneVue = getTable().getSelectedRow();
        // Converts through the table's row mapping so a sorted or filtered view still points at
        // the matching line of emploiAffiche.
        return ligneVue < 0 ? -1 : getTable().convertRowIndexToModel(ligneVue);
    }

    /** La plage horaire de la ligne sélectionnée (proposée par défaut à la saisie), ou null. */
    private PlageHoraire plageSelectionnee() {
        // Unlike jourSelectionne, this works even when the time column itself is selected, so the
        // add dialog can get a default slot without a default day.
        int ligne = ligneSelectionnee();
        if (emploiAffiche == null || ligne < 0 || ligne >= emploiAffiche.getLignes().size()) {
            return null;
        }
        return emploiAffiche.getLignes().get(ligne).getPlageHoraire();
    }

    /**
     * Le creneau sélectionné, ou null après un message, pour garder le garde-fou en une ligne
     * dans chaque action liée à une cellule.
     */
    private CreneauEmploiDuTemps exigerCreneauSelectionne(String action) {
        // The action name is inserted into the information message; callers only need to test for
        // null and return.
        CreneauEmploiDuTemps creneau = creneauSelectionne();
        if (creneau == null) {
            JOptionPane.showMessageDialog(this,
                    Messages.texte("emploiDuTemps.erreur.aucunCoursSelectionne", action),
                    Messages.texte("emploiDuTemps.titre.aucunCoursSelectionne"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
        return creneau;
    }

    private void afficherDetailsDuCours() {
        // The lowercased "display" label, in the current locale, is the action name shown if no
        // cell is selected.
        CreneauEmploiDuTemps creneau = exigerCreneauSelectionne(Messages.texte("commun.action.afficher").toLowerCase(Messages.locale()));
        if (creneau == null) {
            return;
        }
        // Missing or blank teacher and room are shown as "-" through valeurOuTiret.
        String details = Messages.texte("emploiDuTemps.details.corps",
                LibellesMetier.jourSemaine(creneau.getJour()), creneau.getPlage().getLibelle(),
                creneau.getMatiere(), valeurOuTiret(creneau.getProfesseur()),
                valeurOuTiret(creneau.getSalle()), creneau.getCoefficient());
        // Séance commune : lister les autres classes concernées.
        List<String> autresClasses = coursController.classesDeLaSeanceCommune(creneau.getIdCours());
        // The shared-session lookup runs directly on the event thread; a line naming the other
        // classes is appended only when the list is non-empty.
        if (!autresClasses.isEmpty()) {
            details += "\n" + Messages.texte("emploiDuTemps.details.commune",
                    String.join(", ", autresClasses));
        }
        JOptionPane.showMessageDialog(this, details, Messages.texte("emploiDuTemps.details.titre"), JOptionPane.INFORMATION_MESSAGE);
    }

    // --- Écriture asynchrone ---

    /** Ajoute un cours, pré-rempli avec le jour et la plage de la cellule sélectionnée. */
    private void ajouterCours() {
        if (ecritureEnCours) {  // Un re-clic pendant l'écriture ne déclenche pas un second ajout.
            return;
        }
        // Adding needs a class and a semester, because the new course takes its semester id from
        // the combo, while the dialog choices come from the class curriculum.
        ClasseScolaire classe = valeurSelectionnee(champClasse);
        Semestre semestre = valeurSelectionnee(champSemestre);
        if (classe == null || semestre == null) {
            JOptionPane.showMessageDialog(this,
                    Messages.texte("emploiDuTemps.erreur.classeEtSemestreRequisSaisie"),
                    Messages.texte("emploiDuTemps.titre.classeEtSemestreRequis"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The selected day and slot, either of which may be null, are passed as dialog defaults,
        // together with the partner classes usable for a shared session.
        CoursDialog.Saisie saisie = CoursDialog.afficher(this, CoursDialog.Mode.AJOUT, null,
                enseignementsProposables(enseignementController, classe), salleController.listerSalles(),
                jourSelectionne(), plageSelectionnee(),
                coursController.classesPartenairesParEnseignement(classe.getId()));
        // A null entry means the dialog was cancelled, and nothing is written.
        if (saisie == null) {
            return;
        }
        // The course is built on the event thread from the dialog entry and then captured by the
        // background write.
        Cours cours = new Cours();
        cours.setIdEnseignement(saisie.idEnseignement());
        cours.setIdSemestre(semestre.getId());
        cours.setIdSalle(saisie.idSalle());
        cours.setJourSemaine(saisie.jourSemaine());
        cours.setHeureDebut(saisie.heureDebut());
        cours.setHeureFin(saisie.heureFin());
        cours.setVerrouille(saisie.verrouille());

        // Séance commune : le cours est partagé avec les enseignements cochés.
        if (saisie.estCommune()) {
            // The success message counts every class in the session: two shared teachings plus
            // this one give 3.
            executerEcriture(boutonAjouter, libelleAjouter(), Messages.texte("emploiDuTemps.succes.ajoutCommun",
                            saisie.idEnseignementsPartages().size() + 1),
                    () -> coursController.creerSeanceCommune(cours, saisie.idEnseignementsPartages()));
            return;
        }
        executerEcriture(boutonAjouter, libelleAjouter(), Messages.texte("emploiDuTemps.succes.ajout"),
                () -> emploiDuTempsController.ajouterCours(cours));
    }

    /** Modifie en place le cours de la cellule sélectionnée (matière, horaire, salle ou verrouillage). */
    private void modifierCours() {
        if (ecritureEnCours) {
            return;
        }
        // The displayed cell is only a snapshot, so the course is fetched again by id; null means
        // it no longer exists, and the user is told instead of the dialog opening.
        CreneauEmploiDuTemps creneau = exigerCreneauSelectionne(Messages.texte("emploiDuTemps.action.modifier"));
        if (creneau == null) {
            return;
        }
        // The class comes from the combo at click time; if it is empty, enseignementsProposables
        // gives an empty list.
        ClasseScolaire classe = valeurSelectionnee(champClasse);
        Cours cours = emploiDuTempsController.getCours(creneau.getIdCours());
        if (cours == null) {
            signalerCoursDisparu();
            return;
        }
        // Modification mode is prefilled from the fetched course, so no default day or slot is
        // passed.
        CoursDialog.Saisie saisie = CoursDialog.afficher(this, CoursDialog.Mode.MODIFICATION, cours,
                enseignementsProposables(enseignementController, classe), salleController.listerSalles(),
                null, null);
        if (saisie == null) {
            return;
        }
        // The fetched course object is updated in place and then sent whole to modifierCours.
        cours.setIdEnseignement(saisie.idEnseignement());
        cours.setIdSalle(saisie.idSalle());
        cours.setJourSemaine(saisie.jourSemaine());
        cours.setHeureDebut(saisie.heureDebut());
        cours.setHeureFin(saisie.heureFin());
        cours.setVerrouille(saisie.verrouille());
        // No button is passed, so nothing is greyed out, but ecritureEnCours still blocks other
        // writes until completion.
        executerEcriture(null, null, Messages.texte("emploiDuTemps.succes.modification"),
                () -> emploiDuTempsController.modifierCours(cours));
    }

    /** Remplace, dans la cellule sélectionnée, l'enseignement et la salle du cours. */
    private void remplacerCours() {
        if (ecritureEnCours) {
            return;
        }
        CreneauEmploiDuTemps creneau = exigerCreneauSelectionne(Messages.texte("emploiDuTemps.action.remplacer").toLowerCase(Messages.locale()));
        if (creneau == null) {
            return;
        }
        ClasseScolaire classe = valeurSelectionnee(champClasse);
        Cours cours = emploiDuTempsController.getCours(creneau.getIdCours());
        if (cours == null) {
            signalerCoursDisparu();
            return;
        }
        CoursDialog.Saisie saisie = CoursDialog.afficher(this, CoursDialog.Mode.REMPLACEMENT, cours,
                enseignementsProposables(enseignementController, classe), salleController.listerSalles(),
                null, null);
        if (saisie == null) {
            return;
        }
        // The id is captured before the background task, which uses only it and the dialog entry.
        int idCours = cours.getId();
        // Si la case « verrouillé » a changé, le verrouillage est appliqué après le remplacement.
        executerEcriture(boutonRemplacer, libelleRemplacer(), Messages.texte("emploiDuTemps.succes.remplacement"),
                () -> {
                    // Both calls run in the same background task. Only the teaching and room go to
                    // remplacerCours; if the requested lock differs from the lock of the returned
                    // course, definirVerrouillage runs and its result, rather than the
                    // replacement's, decides the message. An unlocked course with the box ticked
                    // gives true != false, so there is a second call.
                    CoursService.ResultatCours resultat = emploiDuTempsController.remplacerCours(idCours,
                            saisie.idEnseignement(), saisie.idSalle());
                    if (saisie.verrouille() != resultat.cours().isVerrouille()) {
                        return coursController.definirVerrouillage(idCours, saisie.verrouille());
                    }
                    return resultat;
                });
    }

    private void supprimerCours() {
        if (ecritureEnCours) {
            return;
        }
        CreneauEmploiDuTemps creneau = exigerCreneauSelectionne(Messages.texte("emploiDuTemps.action.retirer"));
        if (creneau == null) {
            return;
        }
        // The question names the subject and "day slot"; any answer other than YES, including
        // closing the dialog, cancels the deletion.
        int confirmation = JOptionPane.showConfirmDialog(this,
                Messages.texte("emploiDuTemps.question.retirer", creneau.getMatiere(),
                        LibellesMetier.jourSemaine(creneau.getJour()) + " " + creneau.getPlage().getLibelle()),
                Messages.texte("commun.titre.confirmerSuppression"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirmation != JOptionPane.YES_OPTION) {
            return;
        }
        // Unlike modify and replace, deletion does not fetch the course again and uses the id held
        // by the displayed cell.
        int idCours = creneau.getIdCours();
        executerEcriture(null, null, Messages.texte("emploiDuTemps.succes.retrait"),
                () -> emploiDuTempsController.supprimerCours(idCours));
    }

    private void signalerCoursDisparu() {
        JOptionPane.showMessageDialog(this,
                Messages.texte("emploiDuTemps.erreur.coursDisparu"),
                Messages.texte("emploiDuTemps.titre.coursIntrouvable"),
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Lance une écriture en fond, avec le garde-fou anti-double-clic (bouton grisé et son libellé)
     * puis rafraîchit la grille.
     *
     * @param messageDeSucces affiché en notification de succès, sauf s'il y a un avertissement : alors une
     *                        boîte de dialogue le remplace pour que cette info ne puisse pas être manquée
     * @param travail         écriture à jouer hors de l'EDT
     */
    private void executerEcriture(JButton bouton, String libelleBouton, String messageDeSucces,
                                  Callable<CoursService.ResultatCours> travail) {
        // The flag is raised before the task starts so a quick second click is rejected. The
        // button is optional, and its text changes only when it is not the principal button.
        ecritureEnCours = true;
        if (bouton != null) {
            bouton.setEnabled(false);
            if (libelleVariable(bouton)) {
                bouton.setText(libelleEnCours());
            }
        }
        TacheAsync.executer(this, travail,
                resultat -> {
                    RetourEcriture retour = retourApresEcriture(messageDeSucces, resultat);
                    if (retour.avecAvertissement()) {
                        JOptionPane.showMessageDialog(this, retour.message(), Messages.texte("emploiDuTemps.titre"), retour.typeMessage());
                    } else {
                        ToastNotifier.succes(Messages.texte("emploiDuTemps.titre"), retour.message());
                    }
                    afficherEmploiDuTemps();
                },
                () -> {
                    // This final callback lowers the write flag and restores the button;
                    // libelleBouton is only used when a button was given.
                    ecritureEnCours = false;
                    if (bouton != null) {
                        bouton.setEnabled(true);
                        if (libelleVariable(bouton)) {
                            bouton.setText(libelleBouton);
                        }
                    }
                });
    }

    /** Seul le bouton principal garde son libellé fixe ; les autres changent de libellé le temps du travail. */
    private boolean libelleVariable(JButton bouton) {
        // Compared by identity with the screen's principal action, so the add button keeps its
        // label while only its enabled state changes.
        return bouton != getActionPrincipale();
    }

    /** Canal de retour résolu après écriture : le texte et, s'il y a un avertissement, le type de boîte. */
    record RetourEcriture(String message, int typeMessage, boolean avecAvertissement) {
    }

    /**
     * Résout le retour affiché après écriture : avec un avertissement, le message le reprend et devient
     * une boîte d'information (JOptionPane), sinon une notification de succès.
     */
    static RetourEcriture retourApresEcriture(String messageDeSucces, CoursService.ResultatCours resultat) {
        // A null result counts as no warning. Otherwise the warning is appended after a blank
        // line, so "S" plus the volume warning "W" gives "S\n\nW". Both branches use
        // INFORMATION_MESSAGE; only the flag differs.
        if (resultat != null && resultat.aUnAvertissement()) {
            return new RetourEcriture(messageDeSucces + "\n\n" + resultat.avertissementVolumeHoraire(),
                    JOptionPane.INFORMATION_MESSAGE, true);
        }
        return new RetourEcriture(messageDeSucces, JOptionPane.INFORMATION_MESSAGE, false);
    }

    /** Ouvre l'assistant de génération et rafraîchit la grille si la génération a été appliquée. */
    private void genererEmploiDuTemps() {
        // Generation needs both a class and a semester. It is not blocked by ecritureEnCours, and
        // its dialog gets the enclosing window cast to Frame as parent.
        ClasseScolaire classe = valeurSelectionnee(champClasse);
        Semestre semestre = valeurSelectionnee(champSemestre);
        if (classe == null || semestre == null) {
            JOptionPane.showMessageDialog(this,
                    Messages.texte("emploiDuTemps.erreur.classeEtSemestrePourGeneration"),
                    Messages.texte("emploiDuTemps.titre.generationImpossible"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        boolean applique = GenerationEmploiDuTempsDialog.afficher(
                (Frame) SwingUtilities.getWindowAncestor(this),
                classe.getId(), semestre.getId());
        // The grid is reloaded only when the dialog reports that generation was applied.
        if (applique) {
            afficherEmploiDuTemps();
        }
    }

    /** Génère le PDF hors EDT puis l'ouvre. */
    private void exporterPdf() {
        // This exports the last loaded timetable, which may differ from the current combo choice
        // if the user changed it without pressing display.
        if (emploiAffiche == null) {
            JOptionPane.showMessageDialog(this, Messages.texte("emploiDuTemps.erreur.rienAExporter"),
                    Messages.texte("emploiDuTemps.titre.rienAExporter"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The local copy keeps the export fixed even if a reload replaces emploiAffiche while the
        // PDF is being built; on success the generated file is opened.
        EmploiDuTemps aExporter = emploiAffiche;
        boutonExporter.setEnabled(false);
        TacheAsync.executer(this,
                () -> rapportController.genererEmploiDuTempsPdf(aExporter),
                fichier -> rapportController.ouvrirPdf(fichier),
                () -> boutonExporter.setEnabled(true));
    }

    /** Recharge les listes de référence et la grille. */
    public void rafraichir() {
        // Reloading the reference lists resets the year to the active one and refills classes and
        // semesters, so a previous class choice falls back to the combo default before the grid
        // reloads.
        chargerListesDeReference();
        afficherEmploiDuTemps();
    }

    private <T> T valeurSelectionnee(JComboBox<ComboItem<T>> combo) {
        // Unchecked cast from the Object returned by getSelectedItem; it is correct as long as
        // each combo holds only ComboItem<T> entries.
        ComboItem<T> item = (ComboItem<T>) combo.getSelectedItem();
        return item == null ? null : item.getValeur();
    }

    private static String valeurOuTiret(String valeur) {
        // Null, empty or whitespace-only values become "-".
        return valeur == null || valeur.isBlank() ? "-" : valeur;
    }

}
