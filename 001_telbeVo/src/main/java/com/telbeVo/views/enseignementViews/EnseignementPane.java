/*
 * Manages which subjects a school class is taught. The filters pick a year, a class and a
 * semester. A background task then turns the class curriculum into table rows, and the row actions
 * add, edit or remove one teaching assignment. A year change refills the class and semester lists,
 * and the chargementEnCours flag keeps code-driven combo filling from setting off further reloads.
 * Each write runs as an asynchronous action that holds ecritureEnCours until its closing callback,
 * and each success reloads the curriculum. The list curriculumAffiche mirrors the table rows so a
 * selected row maps back to its record, and when the timetable module is licensed an extra column
 * compares placed sessions with the planned weekly hours.
 */
package com.telbeVo.views.enseignementViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.CoursController;
import com.telbeVo.controllers.EnseignementController;
import com.telbeVo.controllers.MatiereController;
import com.telbeVo.controllers.ProfesseurController;
import com.telbeVo.controllers.SemestreController;
import com.telbeVo.dao.dto.EnseignementDetaille;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Cours;
import com.telbeVo.models.Enseignement;
import com.telbeVo.models.Matiere;
import com.telbeVo.models.ModuleFonctionnel;
import com.telbeVo.models.Professeur;
import com.telbeVo.models.Semestre;
import com.telbeVo.services.licence.ContexteLicence;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Écran de gestion des enseignements : associer une matière à une classe et à
 * un professeur (coefficient), et consulter le curriculum d'une classe.
 * Étend {@link EcranEntiteTelbeVo} pour le cadre uniforme (filtres + table +
 * actions).
 */
public class EnseignementPane extends EcranEntiteTelbeVo {

    // Libellés résolus à chaque appel, dans la langue courante.
    private static String libelleAfficher() { return Messages.texte("commun.action.afficher"); }
    /**
     * Column title used when no semester is selected, and for the empty table shown when no class
     * is chosen.
     */
    private static String colonneSeances() { return Messages.texte("enseignement.colonne.seancesPlacees"); }

    /**
     * Licence check done once when the pane is built; it decides both the column count and whether
     * courses are loaded at all, and rafraichir does not read it again.
     */
    private final boolean emploiDuTempsOuvert = ContexteLicence.ouvre(ModuleFonctionnel.EMPLOI_DU_TEMPS);
    private final EnseignementController enseignementController = new EnseignementController();
    private final CoursController coursController = new CoursController();
    private final ClasseScolaireController classeScolaireController = new ClasseScolaireController();
    private final SemestreController semestreController = new SemestreController();
    private final ProfesseurController professeurController = new ProfesseurController();
    private final MatiereController matiereController = new MatiereController();
    private final AnneeScolaireController anneeScolaireController = new AnneeScolaireController();

    // Filtres : viser le curriculum d'une classe pour un semestre
    private final JComboBox<ComboItem<AnneeScolaire>> champAnnee = new JComboBox<>();
    /**
     * Class and semester choices depend on the selected year and are refilled by
     * rafraichirClassesEtSemestres.
     */
    private final JComboBox<ComboItem<ClasseScolaire>> champClasse = new JComboBox<>();
    private final JComboBox<ComboItem<Semestre>> champSemestre = new JComboBox<>();
    private final JButton boutonAfficher = new JButton(libelleAfficher(),
            IconeFactory.get("search", 16, AppTheme.TEXT));

    // Formulaire d'ajout
    private final JComboBox<ComboItem<Matiere>> champMatiere = new JComboBox<>();
    /**
     * Its first entry is a placeholder whose value is null, meaning no teacher yet, which is saved
     * as teacher id 0.
     */
    private final JComboBox<ComboItem<Professeur>> champProfesseur = new JComboBox<>();
    /**
     * Coefficient ranges from 1 to 10 and starts at 1; built from ints, the model holds Integer
     * values, which is why getValue is cast to Integer.
     */
    private final JSpinner champCoefficient = new JSpinner(new SpinnerNumberModel(1, 1, 10, 1));
    // Volume horaire hebdomadaire prévu de la matière (heures/semaine)
    private final JSpinner champVolumeHoraire = new JSpinner(new SpinnerNumberModel(0, 0, 12, 1));
    private final JButton boutonAjouter = new BoutonActionPrincipale(
            Messages.texte("enseignement.action.ajouter"), IconeFactory.get("plus", 16, Color.WHITE));

    /** Curriculum actuellement affiché (pour l'édition/suppression de la ligne). */
    private final List<EnseignementDetaille> curriculumAffiche = new ArrayList<>();

    /** Évite les déclenchements en cascade pendant le remplissage des combos. */
    private boolean chargementEnCours;

    /** Anti-réentrance des écritures async. */
    private boolean ecritureEnCours;

    /**
     * Wires the filters, the main action and the row actions, then fills the reference lists and
     * shows a first curriculum. The year listener is attached before the lists are loaded, so the
     * loading code must silence it through chargementEnCours.
     */
    public EnseignementPane() {
        super(Messages.texte("fenetre.menu.scolarite"), Messages.texte("enseignement.titre"));

        // Filtres
        ajouterChampFiltre(Messages.texte("commun.champ.anneeScolaire"), champAnnee);
        ajouterChampFiltre(Messages.texte("commun.champ.classe"), champClasse);
        ajouterChampFiltre(Messages.texte("enseignement.champ.semestre"), champSemestre);
        boutonAfficher.setMnemonic(KeyEvent.VK_R);
        boutonAfficher.addActionListener(e -> afficherCurriculum());
        ajouterActionFiltre(boutonAfficher);

        // Action principale
        boutonAjouter.setMnemonic(KeyEvent.VK_J);
        boutonAjouter.setToolTipText(Messages.texte("enseignement.infobulle.ajouter"));
        boutonAjouter.addActionListener(e -> ouvrirCreation());
        EtatConnexionUI.enregistrerBoutonEcriture(boutonAjouter);
        setBoutonPrincipal(boutonAjouter);

        // Actions de ligne
        setOnAfficher(this::afficherDetails);
        setOnModifier(this::ouvrirModification);
        setOnSupprimer(this::supprimer);

        // Runs on every year change, whether made by the user or by code, and does nothing while
        // chargementEnCours is set.
        champAnnee.addActionListener(e -> rafraichirClassesEtSemestres());

        chargerListesDeReference();
        afficherCurriculum();
    }

    // --- Chargement des listes de référence ---

    private void chargerListesDeReference() {
        // While true, the year listener set off by addItem and setSelectedItem returns at once;
        // the one explicit refresh at the end then runs once the flag is cleared.
        chargementEnCours = true;
        try {
            // Années scolaires : l'année active s'ouvre par défaut
            champAnnee.removeAllItems();
            AnneeScolaire anneeActive = anneeScolaireController.getAnneeActive();
            ComboItem<AnneeScolaire> itemActive = null;
            for (AnneeScolaire annee : anneeScolaireController.listerAnneesScolaires()) {
                ComboItem<AnneeScolaire> item = new ComboItem<>(annee, annee.getLibelle());
                champAnnee.addItem(item);
                // The active year is matched by id rather than by object identity, since it comes
                // from a separate controller call than the list.
                if (anneeActive != null && annee.getId() == anneeActive.getId()) {
                    itemActive = item;
                }
            }
            // With no active year, the combo keeps the first year added, because adding to an
            // empty JComboBox selects that item.
            if (itemActive != null) {
                champAnnee.setSelectedItem(itemActive);
            }

            champProfesseur.removeAllItems();
            // The placeholder is added first so the add form defaults to no teacher.
            champProfesseur.addItem(new ComboItem<>(null, Messages.texte("enseignement.professeurADesigner")));
            for (Professeur p : professeurController.listerProfesseurs()) {
                champProfesseur.addItem(new ComboItem<>(p, p.getNom() + " " + p.getPrenom()));
            }
            champMatiere.removeAllItems();
            for (Matiere m : matiereController.listerMatieres()) {
                champMatiere.addItem(new ComboItem<>(m, m.getNom()));
            }
        } finally {
            chargementEnCours = false;
        }
        // Called after the finally block, so the flag is already false and the guard lets this
        // refresh run.
        rafraichirClassesEtSemestres();
    }

    /** Recharge les classes et semestres de l'année sélectionnée. */
    private void rafraichirClassesEtSemestres() {
        // Returns while another fill holds the flag; this is how the year listener is muted during
        // chargerListesDeReference.
        if (chargementEnCours) {
            return;
        }
        chargementEnCours = true;
        try {
            // Both lists are emptied before the year check, so with no year selected they stay
            // empty and afficherCurriculum then reports that a class is required.
            champClasse.removeAllItems();
            champSemestre.removeAllItems();
            AnneeScolaire annee = valeurSelectionnee(champAnnee);
            if (annee == null) {
                return;
            }
            for (ClasseScolaire classe : classeScolaireController.listerClassesParAnnee(annee.getId())) {
                champClasse.addItem(new ComboItem<>(classe, classe.getNom() + " (" + classe.getNiveau() + ")"));
            }
            for (Semestre semestre : semestreController.listerSemestresParAnnee(annee.getId())) {
                champSemestre.addItem(new ComboItem<>(semestre,
                        Messages.texte("commun.libelle.semestreNumero", semestre.getNumero())));
            }
        } finally {
            // Resets the flag on every exit, including the early return for a missing year and an
            // exception from a controller.
            chargementEnCours = false;
        }
    }

    // --- Curriculum de la classe sélectionnée ---

    /** Résultat d'un calcul de curriculum : fait hors EDT, appliqué sur l'EDT. */
    private record ResultatCurriculum(List<EnseignementDetaille> enseignements, Object[][] lignes,
            String titreColonne, String perimetre) {}

    private void afficherCurriculum() {
        // Selections are read here, before the task starts, so the background code never reads the
        // combos.
        ClasseScolaire classe = valeurSelectionnee(champClasse);
        Semestre semestre = valeurSelectionnee(champSemestre);
        if (classe == null) {
            // Emptying the backing list keeps the row actions from working on rows of a class that
            // is no longer shown.
            curriculumAffiche.clear();
            setTableModel(colonnes(colonneSeances()), new Object[0][]);
            setRowCountLabel(Messages.texte("enseignement.erreur.classeRequise"));
            setTotalLabel("");
            return;
        }
        // Calculé hors EDT ; le table model n'est touché que sur l'EDT au retour de la tâche.
        boutonAfficher.setEnabled(false);
        boutonAfficher.setText(Messages.texte("commun.statut.chargement"));
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        TacheAsync.executer(this,
                () -> calculerCurriculum(classe, semestre),
                resultat -> {
                    // The list and the table model are replaced together, so a table row index
                    // still points at the matching element.
                    curriculumAffiche.clear();
                    curriculumAffiche.addAll(resultat.enseignements());
                    setTableModel(colonnes(resultat.titreColonne()), resultat.lignes());
                    setRowCountLabel(resultat.enseignements().isEmpty()
                            ? Messages.texte("enseignement.vide.aucuneMatiere")
                            : Messages.texte("enseignement.compte", resultat.enseignements().size()));
                    setTotalLabel(resultat.perimetre());
                },
                () -> {
                    boutonAfficher.setEnabled(true);
                    boutonAfficher.setText(libelleAfficher());
                });
    }

    /**
     * Calcule curriculum + cellules d'emplacement (hors EDT). Sans licence, on se
     * limite au curriculum : aucun appel au service des cours n'est fait.
     */
    private ResultatCurriculum calculerCurriculum(ClasseScolaire classe, Semestre semestre) {
        // Courses are loaded only when both a semester and the licensed module are present;
        // otherwise the map is empty and every lookup returns null.
        List<EnseignementDetaille> curriculum = enseignementController.getCurriculumDeClasse(classe.getId());
        Map<Integer, SeancesPlacees> seances =
                (semestre != null && emploiDuTempsOuvert)
                        ? indexerSeances(coursController.listerCoursDeLaClasse(classe.getId(), semestre.getId()))
                        : Map.of();

        List<Object[]> lignes = new ArrayList<>();
        for (EnseignementDetaille e : curriculum) {
            List<Object> cellules = new ArrayList<>(List.of(
                    e.nomMatiere(),
                    e.nomCompletProfesseur(Messages.texte("enseignement.professeurADesigner")),
                    e.coefficient(),
                    Messages.texte("commun.duree.heures", e.volumeHoraireHebdo())));
            // The fifth cell is added under the same condition that makes colonnes return five
            // titles, so row width and column count match.
            if (emploiDuTempsOuvert) {
                // With no semester the cell shows fixed text; otherwise an enseignement with no
                // placed course finds no map entry and passes null, counted as zero sessions.
                cellules.add(semestre == null
                        ? Messages.texte("enseignement.aucunSemestre")
                        : libelleSeancesPlacees(seances.get(e.idEnseignement()), e.volumeHoraireHebdo()));
            }
            lignes.add(cellules.toArray());
        }
        // The column title carries the semester number when one is selected, and falls back to the
        // plain title otherwise.
        String titreColonne = semestre == null
                ? colonneSeances()
                : Messages.texte("enseignement.colonne.seancesPlaceesSemestre", semestre.getNumero());
        String perimetre;
        // Three headers: curriculum only without the module, a no-semester notice when the module
        // is on but no semester is chosen, and class plus semester number otherwise.
        if (!emploiDuTempsOuvert) {
            perimetre = Messages.texte("enseignement.entete.curriculum", classe.getNom());
        } else if (semestre == null) {
            perimetre = Messages.texte("enseignement.entete.aucunSemestre");
        } else {
            perimetre = Messages.texte("enseignement.entete.seances",
                    classe.getNom(), semestre.getNumero());
        }
        return new ResultatCurriculum(curriculum, lignes.toArray(new Object[0][]), titreColonne, perimetre);
    }

    /** Colonnes communes, plus la colonne d'emplacement uniquement quand le module
     *  Emploi du temps est ouvert. */
    private String[] colonnes(String titreDerniereColonne) {
        // Four columns in the order the cells are built in calculerCurriculum: subject, teacher,
        // coefficient, weekly hours.
        String[] communes = {Messages.texte("matiere.colonne.matiere"),
                Messages.texte("commun.champ.professeur"),
                Messages.texte("commun.champ.coefficient"),
                Messages.texte("enseignement.colonne.volumeHoraire")};
        if (!emploiDuTempsOuvert) {
            return communes;
        }
        // The session column goes last, matching the cell that calculerCurriculum appends last.
        return new String[] {communes[0], communes[1], communes[2], communes[3],
                titreDerniereColonne};
    }

    /** Nombre de séances placées et durée totale déjà posée pour un enseignement. */
    record SeancesPlacees(int nombre, long minutes) {}

    /** Agrège les cours posés par enseignement : nombre de séances et durée cumulée. */
    static Map<Integer, SeancesPlacees> indexerSeances(List<Cours> cours) {
        // Groups courses by getIdEnseignement in first-seen order, and a null list yields an empty
        // map. For example, two courses of one enseignement, 08:00–10:00 and 14:00–15:30, give
        // SeancesPlacees(2, 210).
        Map<Integer, SeancesPlacees> parEnseignement = new LinkedHashMap<>();
        if (cours == null) {
            return parEnseignement;
        }
        for (Cours c : cours) {
            long minutes = 0;
            // A course with either time missing still counts as a session but adds zero minutes;
            // an end earlier than its start yields negative minutes, which are summed as they are.
            if (c.getHeureDebut() != null && c.getHeureFin() != null) {
                minutes = Duration.between(
                        c.getHeureDebut().toLocalTime(),
                        c.getHeureFin().toLocalTime()).toMinutes();
            }
            SeancesPlacees cumul = parEnseignement.get(c.getIdEnseignement());
            // Records cannot be changed, so each course replaces the entry with a new running
            // total.
            parEnseignement.put(c.getIdEnseignement(), cumul == null
                    ? new SeancesPlacees(1, minutes)
                    : new SeancesPlacees(cumul.nombre() + 1, cumul.minutes() + minutes));
        }
        return parEnseignement;
    }

    /** Libellé des séances placées, préfixé d'un avertissement quand la durée posée
     *  diffère du volume hebdomadaire prévu. */
    static String libelleSeancesPlacees(SeancesPlacees placees, int volumeHoraireHebdo) {
        // A null entry means no course was placed, so it counts as 0 sessions and 0 minutes.
        long minutesPlacees = placees == null ? 0 : placees.minutes();
        int nombre = placees == null ? 0 : placees.nombre();
        // The 60L forces long arithmetic; a volume of 3 gives 180 planned minutes.
        long minutesPrevues = volumeHoraireHebdo * 60L;
        // Only an exact match avoids the warning. With 3 hours planned, 180 placed minutes give
        // the plain label, while 210 minutes, or no course at all, get the ⚠ prefix with both
        // durations. When both are zero the "none planned" text is shown, even if zero-minute
        // sessions exist.
        if (minutesPlacees == minutesPrevues) {
            return minutesPrevues == 0
                    ? Messages.texte("enseignement.seances.aucunePrevue")
                    : Messages.texte("enseignement.seances.sansPrevu",
                            nombre, formaterDuree(minutesPlacees));
        }
        return "⚠ " + Messages.texte("enseignement.seances.avecPrevu",
                nombre, formaterDuree(minutesPlacees), formaterDuree(minutesPrevues));
    }

    /** Formate une durée en heures, avec les minutes restantes s'il y en a. */
    static String formaterDuree(long minutes) {
        // Splits whole hours from leftover minutes: 210 gives 3 and 30 and uses the
        // hours-and-minutes text, while 120 gives 2 and uses the hours-only text. Java's remainder
        // keeps the sign, so -30 gives 0 and -30.
        long heures = minutes / 60;
        long reste = minutes % 60;
        return reste == 0
                ? Messages.texte("commun.duree.heures", heures)
                : Messages.texte("commun.duree.heuresEtMinutes", heures, reste);
    }

    // --- Ajout ---

    private void ouvrirCreation() {
        // Ignored while a write is pending, so the dialog is not opened again before the previous
        // write ends.
        if (ecritureEnCours) {
            return;
        }
        // A new enseignement is attached to the selected class, so the dialog is refused without
        // one.
        if (valeurSelectionnee(champClasse) == null) {
            afficherErreur(Messages.texte("enseignement.erreur.classeRequisePourAjout"));
            return;
        }
        champVolumeHoraire.setToolTipText(Messages.texte("enseignement.infobulle.volumeHoraire"));
        // The shared field combos and spinners are placed in a fresh panel each time, so the
        // previous choices are still selected at the next addition.
        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("enseignement.formulaire.matiere")));
        formulaire.add(champMatiere);
        formulaire.add(new JLabel(Messages.texte("enseignement.formulaire.professeur")));
        formulaire.add(champProfesseur);
        formulaire.add(new JLabel(Messages.texte("enseignement.formulaire.coefficient")));
        formulaire.add(champCoefficient);
        formulaire.add(new JLabel(Messages.texte("enseignement.formulaire.volumeHoraire")));
        formulaire.add(champVolumeHoraire);

        int resultat = FormulaireEntiteDialog.afficher(this,
                Messages.texte("enseignement.dialogue.ajout"), formulaire, Messages.texte("commun.action.enregistrer"));
        // Any result other than OK leaves the data untouched.
        if (resultat != JOptionPane.OK_OPTION) {
            return;
        }
        ajouterEnseignement();
    }

    /** Crée l'enseignement saisi, en écriture asynchrone hors EDT. */
    private void ajouterEnseignement() {
        // The guard is checked again here, so this method stays safe to call on its own.
        if (ecritureEnCours) {
            return;
        }
        ClasseScolaire classe = valeurSelectionnee(champClasse);
        Matiere matiere = valeurSelectionnee(champMatiere);
        Professeur professeur = valeurSelectionnee(champProfesseur);
        // Class and subject are required, while the teacher may be null when the placeholder is
        // chosen.
        if (classe == null || matiere == null) {
            afficherErreur(Messages.texte("enseignement.erreur.champsRequis"));
            return;
        }
        Enseignement enseignement = new Enseignement();
        enseignement.setIdClasse(classe.getId());
        enseignement.setIdMatiere(matiere.getId());
        // No teacher is stored as id 0, the same value the edit dialog writes for the placeholder.
        enseignement.setIdProf(professeur != null ? professeur.getId() : 0);
        // Values are read from the Swing components on the calling thread and captured by the
        // background lambda.
        enseignement.setCoefficient((Integer) champCoefficient.getValue());
        enseignement.setVolumeHoraireHebdo((Integer) champVolumeHoraire.getValue());

        // The flag and the button are set before the task starts, and the trailing callback
        // restores both.
        ecritureEnCours = true;
        boutonAjouter.setEnabled(false);
        TacheAsync.executerAction(this,
                () -> enseignementController.creerEnseignement(enseignement),
                () -> {
                    // The message uses the matiere and classe captured before the task, not the
                    // current combo selection.
                    ToastNotifier.succes(Messages.texte("enseignement.succes.ajout.titre"),
                            Messages.texte("enseignement.succes.ajout.corps",
                                    matiere.getNom(), classe.getNom()));
                    afficherCurriculum();
                },
                () -> {
                    ecritureEnCours = false;
                    boutonAjouter.setEnabled(true);
                });
    }

    // --- Modification (professeur, coefficient, volume horaire hebdo) ---

    private void ouvrirModification() {
        if (ecritureEnCours) {
            return;
        }
        EnseignementDetaille ligne = enseignementSelectionne();
        if (ligne == null) {
            return;
        }
        // A fresh combo for each dialog leaves the add form's selection alone. The current teacher
        // is preselected by id, and when none matches, the placeholder added first stays selected.
        JComboBox<ComboItem<com.telbeVo.models.Professeur>> champProfesseurMod = new JComboBox<>();
        champProfesseurMod.addItem(new ComboItem<>(null, Messages.texte("enseignement.professeurADesigner")));
        for (com.telbeVo.models.Professeur p : professeurController.listerProfesseurs()) {
            ComboItem<com.telbeVo.models.Professeur> item = new ComboItem<>(p, p.getNom() + " " + p.getPrenom());
            champProfesseurMod.addItem(item);
            if (p.getId() == ligne.idProfesseur()) {
                champProfesseurMod.setSelectedItem(item);
            }
        }
        // The stored coefficient must lie between 1 and 10 and the volume between 0 and 12, since
        // SpinnerNumberModel rejects an initial value outside its bounds.
        JSpinner champCoefficientMod = new JSpinner(new SpinnerNumberModel(ligne.coefficient(), 1, 10, 1));
        JSpinner champVolumeMod = new JSpinner(new SpinnerNumberModel(ligne.volumeHoraireHebdo(), 0, 12, 1));

        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("enseignement.formulaire.matiere")));
        // The subject is shown as a plain label: only the teacher, coefficient and weekly volume
        // can be changed here.
        formulaire.add(new JLabel(ligne.nomMatiere()));
        formulaire.add(new JLabel(Messages.texte("enseignement.formulaire.professeur")));
        formulaire.add(champProfesseurMod);
        formulaire.add(new JLabel(Messages.texte("enseignement.formulaire.coefficient")));
        formulaire.add(champCoefficientMod);
        formulaire.add(new JLabel(Messages.texte("enseignement.formulaire.volumeHoraire")));
        formulaire.add(champVolumeMod);

        int choix = FormulaireEntiteDialog.afficher(this,
                Messages.texte("enseignement.dialogue.modification"), formulaire, Messages.texte("commun.action.enregistrer"));
        if (choix != JOptionPane.OK_OPTION) {
            return;
        }
        // Form values are copied into locals before the task, so the background lambda works on
        // plain values.
        com.telbeVo.models.Professeur professeur = valeurSelectionnee(champProfesseurMod);
        int idProfesseur = professeur != null ? professeur.getId() : 0;
        int coefficient = (Integer) champCoefficientMod.getValue();
        int volumeHoraire = (Integer) champVolumeMod.getValue();
        int idEnseignement = ligne.idEnseignement();

        ecritureEnCours = true;
        TacheAsync.executerAction(this,
                () -> {
                    // Relire la ligne pour ne pas écraser un changement fait ailleurs.
                    Enseignement enseignement = enseignementController.getEnseignementById(idEnseignement);
                    // If the row no longer exists, a ServiceException with a message is thrown
                    // rather than updating nothing; otherwise only the three edited fields are
                    // overwritten on the freshly read record.
                    if (enseignement == null) {
                        throw new ServiceException(
                                Messages.texte("enseignement.erreur.disparu"));
                    }
                    enseignement.setIdProf(idProfesseur);
                    enseignement.setCoefficient(coefficient);
                    enseignement.setVolumeHoraireHebdo(volumeHoraire);
                    enseignementController.modifierEnseignement(enseignement);
                },
                () -> {
                    ToastNotifier.succes(Messages.texte("enseignement.succes.modification.titre"),
                            Messages.texte("enseignement.succes.modification.corps"));
                    afficherCurriculum();
                },
                () -> ecritureEnCours = false);
    }

    // --- Suppression ---

    private void supprimer() {
        if (ecritureEnCours) {
            return;
        }
        EnseignementDetaille ligne = enseignementSelectionne();
        if (ligne == null) {
            return;
        }
        // Only an explicit YES goes on to delete; any other answer or closing the dialog aborts.
        int confirmation = JOptionPane.showConfirmDialog(this,
                Messages.texte("enseignement.question.retirer", ligne.nomMatiere()),
                Messages.texte("enseignement.titre.retirer"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirmation != JOptionPane.YES_OPTION) {
            return;
        }
        // The id is copied before the task; on success the reload drops the deleted row from both
        // the table and curriculumAffiche.
        int idEnseignement = ligne.idEnseignement();
        ecritureEnCours = true;
        TacheAsync.executerAction(this,
                () -> enseignementController.supprimerEnseignement(idEnseignement),
                this::afficherCurriculum,
                () -> ecritureEnCours = false);
    }

    private EnseignementDetaille enseignementSelectionne() {
        // getSelectedRow returns a view index, and -1 when nothing is selected.
        int ligne = getTable().getSelectedRow();
        if (ligne < 0) {
            return null;
        }
        // Converting to the model index keeps the mapping right when the table is sorted or
        // filtered; the size check returns null if the list and table ever disagree.
        int index = getTable().convertRowIndexToModel(ligne);
        return index < curriculumAffiche.size() ? curriculumAffiche.get(index) : null;
    }

    private void afficherDetails() {
        EnseignementDetaille ligne = enseignementSelectionne();
        if (ligne == null) {
            return;
        }
        // Read-only summary; the teacher falls back to the placeholder text when none is assigned.
        JOptionPane.showMessageDialog(this,
                Messages.texte("enseignement.details.corps",
                        ligne.nomMatiere(), ligne.nomCompletProfesseur(Messages.texte("enseignement.professeurADesigner")),
                        ligne.coefficient(),
                        Messages.texte("commun.duree.heures", ligne.volumeHoraireHebdo())),
                Messages.texte("enseignement.details.titre"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Reselects the active year, or the first year when none is active, which refills classes and
     * semesters, then recomputes the curriculum; the licence flag is not read again.
     */
    public void rafraichir() {
        chargerListesDeReference();
        afficherCurriculum();
    }

    private <T> T valeurSelectionnee(JComboBox<ComboItem<T>> combo) {
        // The cast is unchecked and relies on the combo holding only ComboItem<T> entries; an
        // empty combo or the placeholder item both yield null.
        ComboItem<T> item = (ComboItem<T>) combo.getSelectedItem();
        return item == null ? null : item.getValeur();
    }

    private void afficherErreur(String message) {
        JOptionPane.showMessageDialog(this, message, Messages.texte("commun.erreur.titre"),
                JOptionPane.ERROR_MESSAGE);
    }
}
