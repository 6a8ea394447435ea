/*
 * Swing screen for finding students. It filters by school year and class, loads the matching
 * students in the background, and then narrows them with a text search typed by the user before
 * filling a paginated grid. Picking a year refills the class list, with the old selection kept by
 * ID where it still exists. Each load stores the raw results, a current-class label per student
 * and the year and class used. Typing only re-filters those stored results. Rows in the grid line
 * up with elevesAffiches, so note, bulletin, detail, edit and delete actions all find the selected
 * student through that list.
 */
package com.telbeVo.views.eleveViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.EleveController;
import com.telbeVo.controllers.InscriptionController;
import com.telbeVo.controllers.ParametresEtablissementController;
import com.telbeVo.controllers.RapportController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.services.AuthService;
import com.telbeVo.services.PermissionService;
import com.telbeVo.services.RechercheEleve;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.uikit.pickers.CalendarDatePicker;
import com.telbeVo.utils.FormatMonnaie;
import com.telbeVo.views.bulletinViews.BulletinDialog;
import com.telbeVo.views.noteViews.AjouterNoteDialog;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.ConfirmationAdministrateur;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.PickerFactory;
import com.telbeVo.views.reusables.SaisieTexte;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Scolarité · Rechercher un élève : liste paginée (filtre année + classe).
 */
public class ElevePane extends EcranEntiteTelbeVo {


    /**
     * Each pane builds its own controllers when it is created; none are shared with other screens
     * through this class.
     */
    private final EleveController eleveController = new EleveController();
    private final ClasseScolaireController classeScolaireController = new ClasseScolaireController();
    private final InscriptionController inscriptionController = new InscriptionController();
    private final AnneeScolaireController anneeScolaireController = new AnneeScolaireController();

    /** Entrée « toutes les classes » de la liste déroulante (valeur {@code null} = aucun filtre). */
    private final ComboItem<ClasseScolaire> toutesLesClasses =
            new ComboItem<>(null, Messages.texte("commun.filtre.toutesLesClasses"));
    /** Entrée « toutes les années » (valeur {@code null} = aucun filtre par année). */
    private final ComboItem<AnneeScolaire> toutesLesAnnees =
            new ComboItem<>(null, Messages.texte("eleve.filtre.toutesLesAnnees"));

    /**
     * The class list depends on the year list: anneeListener refills it whenever the year
     * selection changes.
     */
    private final JComboBox<ComboItem<ClasseScolaire>> champClasse = new JComboBox<>();
    private final JComboBox<ComboItem<AnneeScolaire>> champAnnee = new JComboBox<>();

    /**
     * Passed to activerPagination in the constructor; it is the number of grid rows per page.
     */
    private static final int LIGNES_PAR_PAGE = 25;

    /** Résultats bruts (non filtrés) renvoyés par le dernier chargement. */
    private List<Eleve> elevesCharges = List.of();
    /** Libellé de la classe actuelle par ID d'élève (inscription la plus récente). */
    private Map<Integer, String> classeActuelleParEleve = Map.of();
    /** Résultats visibles (après recherche client) correspondant à la vue de grille courante. */
    private final List<Eleve> elevesAffiches = new ArrayList<>();
    /** Classe et année du dernier chargement, pour le titre de la liste de classe. */
    private ClasseScolaire classeChargee;
    /**
     * anneeChargee and classeChargee are set only when a load finishes, so the PDF title matches
     * the data actually shown even if the filters were changed afterwards without searching again.
     */
    private AnneeScolaire anneeChargee;

    private final JTextField champRecherche = new JTextField(14);
    /**
     * Debounce timer for the search field, made single-shot in the constructor. Every keystroke
     * restarts it, so typing "Dia" quickly runs afficherResultats once, 250 ms after the last key.
     */
    private final Timer minuterieRecherche = new Timer(250, e -> afficherResultats());

    private final JButton boutonRechercher =
    new BoutonActionPrincipale(Messages.texte("commun.action.rechercher"),
                IconeFactory.get("search", 16, Color.WHITE));

    /**
     * Its text is swapped for a "generating" label while the PDF is built and restored in the
     * task's final callback.
     */
    private final JButton boutonListeClasse = new JButton(Messages.texte("eleve.action.listePdf"),
            IconeFactory.get("file-text", 16, AppTheme.TEXT));
    private final RapportController rapportController = new RapportController();

    /** Réutilisé pour pouvoir le retirer pendant le remplissage du combo des années sans cascade. */
    private final ActionListener anneeListener = e -> actualiserClasses(null);

    /**
     * The order below matters: listeners are attached before chargerFiltres fills the combos, and
     * the filters are loaded before the first search reads them.
     */
    public ElevePane() {
        super(Messages.texte("fenetre.menu.scolarite"), Messages.texte("fenetre.nav.rechercherEleve"));

        activerPagination(LIGNES_PAR_PAGE);

        ajouterChampFiltre(Messages.texte("commun.champ.anneeScolaire"), champAnnee);
        ajouterChampFiltre(Messages.texte("commun.champ.classe"), champClasse);
        ajouterChampFiltre(Messages.texte("inscription.champ.rechercheEleve"), champRecherche);
        champRecherche.setToolTipText(Messages.texte("eleve.infobulle.recherche"));
        // Without this the Swing Timer would keep firing every 250 ms after the first keystroke.
        minuterieRecherche.setRepeats(false);
        // Inserts, removals and attribute changes all restart the timer, so pasting or deleting
        // text is debounced like typing.
        champRecherche.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { minuterieRecherche.restart(); }
            public void removeUpdate(DocumentEvent e) { minuterieRecherche.restart(); }
            public void changedUpdate(DocumentEvent e) { minuterieRecherche.restart(); }
        });
        // A year change calls actualiserClasses(null), which keeps the class that was selected
        // before the list was cleared if it exists in the new year.
        champAnnee.addActionListener(anneeListener);

        boutonRechercher.addActionListener(e -> rechercherEleves());
        boutonListeClasse.addActionListener(e -> genererListeClasse());
        boutonListeClasse.setToolTipText(Messages.texte("eleve.infobulle.listePdf"));
        ajouterActionFiltre(boutonListeClasse);

        // Roles are read once here, so the buttons and edit/delete handlers reflect the session as
        // it was when the pane was built.
        Set<String> roles = AuthService.getInstance().getRolesConnectes();
        // The note and bulletin buttons exist only for roles allowed on the BULLETINS screen. Both
        // need a class and a year chosen in the filters.
        if (PermissionService.estAutorise(roles, PermissionService.Ecran.BULLETINS)) {
            JButton boutonNote = new JButton(Messages.texte("eleve.action.ajouterNote"));
            boutonNote.addActionListener(e -> ouvrirAjoutNote());
            addActionBarButton(boutonNote);
            // Only the note button is registered as a write button with EtatConnexionUI; the
            // bulletin button is not.
            EtatConnexionUI.enregistrerBoutonEcriture(boutonNote);
            boutonNote.setToolTipText(Messages.texte("eleve.infobulle.ajouterNote"));
            JButton boutonBulletin = new JButton(Messages.texte("eleve.action.genererBulletin"),
                    IconeFactory.get("file-text", 16, AppTheme.TEXT));
            boutonBulletin.addActionListener(e -> ouvrirBulletin());
            addActionBarButton(boutonBulletin);
            boutonBulletin.setToolTipText(Messages.texte("eleve.infobulle.genererBulletin"));
        }

        boutonRechercher.setMnemonic(KeyEvent.VK_R);
        setBoutonPrincipal(boutonRechercher);
        setOnAfficher(this::afficherDetails);
        // Edit and delete are wired or removed separately, following the MODIFIER and SUPPRIMER
        // actions of the INSCRIPTION_ELEVE screen.
        if (PermissionService.estAutorise(roles, PermissionService.Ecran.INSCRIPTION_ELEVE,
                PermissionService.Action.MODIFIER)) {
            setOnModifier(this::ouvrirModification);
        } else {
            retirerModifier();
        }
        if (PermissionService.estAutorise(roles, PermissionService.Ecran.INSCRIPTION_ELEVE,
                PermissionService.Action.SUPPRIMER)) {
            setOnSupprimer(this::supprimer);
        } else {
            retirerSupprimer();
        }

        // On this first call the year combo has no selection yet, so chargerFiltres preselects the
        // active year; rechercherEleves then loads with that year.
        chargerFiltres();
        rechercherEleves();
    }

    /**
     * Recharge les années puis les classes, en conservant les sélections actuelles là où possible
     * et en présélectionnant l'année active au premier chargement.
     */
    private void chargerFiltres() {
        // Both selections are read before the combos are cleared, because removeAllItems discards
        // them.
        ComboItem<ClasseScolaire> classeSelectionnee = (ComboItem<ClasseScolaire>) champClasse.getSelectedItem();
        ComboItem<AnneeScolaire> anneeSelectionnee = (ComboItem<AnneeScolaire>) champAnnee.getSelectedItem();

        // Capture par ID avant le remplacement des entrées : les nouvelles instances ne sont
        // pas les mêmes références.
        // Distingue aussi « aucune année sélectionnée encore » (selectedItem == null) de
        // « Toutes les années » (valeur == null mais itemSelectionné non-null), pour qu'une
        // première installation sélectionne l'année active par défaut.
        boolean toutesLesAnneesChoisi = (anneeSelectionnee == toutesLesAnnees);
        // Holds null both for "all years" and for "nothing selected yet"; toutesLesAnneesChoisi
        // above tells those two cases apart.
        Integer idAnneeAPreserver = anneeSelectionnee == null || anneeSelectionnee.getValeur() == null
                ? null : anneeSelectionnee.getValeur().getId();

        // Detached while the items are replaced so that the automatic selections made by addItem
        // and setSelectedItem do not each trigger a class reload; one explicit reload runs at the
        // end.
        champAnnee.removeActionListener(anneeListener);
        champAnnee.removeAllItems();
        champAnnee.addItem(toutesLesAnnees);
        ComboItem<AnneeScolaire> itemAnneeCourante = null;
        ComboItem<AnneeScolaire> itemAPreserver = null;
        // May be null; the initial selection then falls back to "all years".
        AnneeScolaire anneeActive = anneeScolaireController.getAnneeActive();
        for (AnneeScolaire annee : anneeScolaireController.listerAnneesScolaires()) {
            ComboItem<AnneeScolaire> item = new ComboItem<>(annee, annee.getLibelle());
            champAnnee.addItem(item);
            if (anneeActive != null && annee.getId() == anneeActive.getId()) {
                itemAnneeCourante = item;
            }
            if (idAnneeAPreserver != null && annee.getId() == idAnneeAPreserver) {
                itemAPreserver = item;
            }
        }
        ComboItem<AnneeScolaire> selectionFinale;
        // Example: on first load with the active year present, that year is chosen. If the user
        // had "all years", it stays. If the user had a year whose ID is gone after reload, the
        // selection falls back to "all years".
        if (anneeSelectionnee == null) {
            // Chargement initial : sélectionne l'année active par défaut.
            selectionFinale = itemAnneeCourante != null ? itemAnneeCourante : toutesLesAnnees;
        } else if (toutesLesAnneesChoisi) {
            selectionFinale = toutesLesAnnees;
        } else {
            // Rechargement pendant un choix explicite d'année : conserve la sélection si l'année
            // existe encore, sinon revient à « toutes les années ».
            selectionFinale = itemAPreserver != null ? itemAPreserver : toutesLesAnnees;
        }
        champAnnee.setSelectedItem(selectionFinale);
        champAnnee.addActionListener(anneeListener);

        // Called directly because the listener was detached during the refill; it passes the class
        // chosen before the refill so that class can be found again by ID.
        actualiserClasses(classeSelectionnee);
    }

    /** Recharge la liste déroulante Classe pour l'année sélectionnée, préservant la classe si possible. */
    private void actualiserClasses(ComboItem<ClasseScolaire> classeAPreserver) {
        // When called from anneeListener with null, the current selection is read here, before
        // removeAllItems clears it.
        ComboItem<ClasseScolaire> classeSelectionnee = classeAPreserver != null
                ? classeAPreserver : (ComboItem<ClasseScolaire>) champClasse.getSelectedItem();
        // Capture par ID avant le remplacement des entrées : les nouvelles instances ne sont
        // pas les mêmes références.
        Integer idClasseAPreserver = classeSelectionnee == null || classeSelectionnee.getValeur() == null
                ? null : classeSelectionnee.getValeur().getId();

        // Read after chargerFiltres has set the year, so the class list always matches the year
        // now shown.
        AnneeScolaire annee = getAnneeFiltree();
        champClasse.removeAllItems();
        champClasse.addItem(toutesLesClasses);
        // Avec une année choisie, seules ses classes sont listées, sans l'année dans le libellé.
        // « Toutes les années » garde le libellé avec année.
        List<ClasseScolaire> classes = annee != null
                ? classeScolaireController.listerClassesParAnnee(annee.getId())
                : classeScolaireController.listerClasses();
        // Defaults to "all classes". Example: class ID 12 selected under one year, then a year
        // whose list has no class 12 is picked, so the filter resets to all classes.
        ComboItem<ClasseScolaire> itemAPreserver = toutesLesClasses;
        for (ClasseScolaire classe : classes) {
            // With a year chosen the label omits the year. Under "all years",
            // libelleClasseAvecAnnee appends it so same-named classes from different years can be
            // told apart.
            String libelle = annee != null
                    ? classe.getNom() + " (" + classe.getNiveau() + ")"
                    : libelleClasseAvecAnnee(classe);
            ComboItem<ClasseScolaire> item = new ComboItem<>(classe, libelle);
            champClasse.addItem(item);
            if (idClasseAPreserver != null && classe.getId() == idClasseAPreserver) {
                itemAPreserver = item;
            }
        }
        champClasse.setSelectedItem(itemAPreserver);
    }

    private void rechercherEleves() {
        // Filter values are captured here on the UI thread into locals, so the background task
        // never reads the Swing combos.
        ComboItem<ClasseScolaire> classeItem = (ComboItem<ClasseScolaire>) champClasse.getSelectedItem();
        ComboItem<AnneeScolaire> anneeItem = (ComboItem<AnneeScolaire>) champAnnee.getSelectedItem();
        ClasseScolaire classe = classeItem == null ? null : classeItem.getValeur();
        AnneeScolaire annee = anneeItem == null ? null : anneeItem.getValeur();

        // Stops repeat clicks while loading; the last callback given to TacheAsync re-enables the
        // button.
        boutonRechercher.setEnabled(false);
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        // La liste et la recherche des classes actuelles sont chargées en arrière-plan.
        TacheAsync.executer(this, () -> {
            List<Eleve> eleves;
            // Chooses one of four queries: class and year, class only, year only, or every student
            // when both filters are "all".
            if (classe != null && annee != null) {
                eleves = eleveController.listerElevesParClasseEtAnnee(classe.getId(), annee.getId());
            } else if (classe != null) {
                eleves = eleveController.listerElevesParClasse(classe.getId());
            } else if (annee != null) {
                eleves = eleveController.listerElevesParAnnee(annee.getId());
            } else {
                eleves = eleveController.listerEleves();
            }
            // The current-class labels come from each student's latest inscription across all
            // classes and years, whatever the filters. The column can therefore show a class other
            // than the one filtered on.
            Map<Integer, String> classes = ClasseActuelle.libellesParEleve(
                    inscriptionController.derniereClasseParEleve(),
                    classeScolaireController.listerClasses(),
                    anneeScolaireController.listerAnneesScolaires());
            return new ResultatRecherche(eleves, classes);
        }, resultat -> {
            // State is replaced only here, in the result callback, so the stored list, the labels
            // and classeChargee/anneeChargee always describe the same load.
            elevesCharges = resultat.eleves();
            classeChargee = classe;
            anneeChargee = annee;
            classeActuelleParEleve = resultat.classeActuelleParEleve();
            afficherResultats();
        }, () -> boutonRechercher.setEnabled(true));
    }

    /** Paire immuable des données chargées par {@link #rechercherEleves()}. */
    private record ResultatRecherche(List<Eleve> eleves, Map<Integer, String> classeActuelleParEleve) {}

    /**
     * Applique la recherche client à {@link #elevesCharges} et alimente le tableau. Séparée du
     * chargement {@link #rechercherEleves()} pour que la saisie au clavier redessine sans
     * recharger les données.
     */
    private void afficherResultats() {
        // Stops any pending debounced run, so an explicit call is not followed by a redundant
        // second redraw.
        minuterieRecherche.stop();
        String recherche = champRecherche.getText();
        // Filters only the already loaded list and never queries the controllers, so typing is
        // cheap.
        List<Eleve> resultats = RechercheEleve.filtrer(elevesCharges, recherche);

        // Rebuilt in the same order as the rows below; grid index i corresponds to
        // elevesAffiches.get(i).
        elevesAffiches.clear();
        elevesAffiches.addAll(resultats);

        String sansInscription = Messages.texte("eleve.classeActuelle.aucune");
        String[] colonnes = {
                Messages.texte("commun.champ.matricule"),
                Messages.texte("commun.champ.nom"),
                Messages.texte("commun.champ.prenom"),
                Messages.texte("eleve.champ.classeActuelle"),
                Messages.texte("commun.champ.sexe"),
                Messages.texte("commun.champ.dateNaissance"),
                Messages.texte("commun.champ.telephone"),
                Messages.texte("commun.champ.tuteur")
        };
        Object[][] lignes = new Object[resultats.size()][];
        for (int i = 0; i < resultats.size(); i++) {
            Eleve eleve = resultats.get(i);
            lignes[i] = new Object[]{
                    eleve.getMatricule(), eleve.getNom(), eleve.getPrenom(),
                    classeActuelleParEleve.getOrDefault(eleve.getId(), sansInscription),
                    eleve.getSexe(), eleve.getDateNaissance(), eleve.getTelephone(),
                    eleve.getNomTuteur()
            };
        }
        setTableModel(colonnes, lignes);
        // With text typed, the label shows matches out of loaded students, e.g. 3 of 40; otherwise
        // it shows only the count.
        setRowCountLabel(recherche == null || recherche.isBlank()
                ? Messages.texte("eleve.compte", resultats.size())
                : Messages.texte("eleve.compteRecherche", resultats.size(), elevesCharges.size()));
    }

    /** @return l'élève sélectionné dans la grille, ou {@code null} si aucun / rien de chargé */
    private Eleve getEleveSelectionne() {
        // The range check yields null for a negative index or any index beyond the displayed list,
        // for example right after a new search shrank it.
        int index = indexGlobalSelectionne();
        return index >= 0 && index < elevesAffiches.size() ? elevesAffiches.get(index) : null;
    }

    /** @return la classe sélectionnée dans le filtre, ou {@code null} si « toutes les classes » */
    private ClasseScolaire getClasseFiltree() {
        ComboItem<ClasseScolaire> classeItem = (ComboItem<ClasseScolaire>) champClasse.getSelectedItem();
        return classeItem == null ? null : classeItem.getValeur();
    }

    /** @return l'année sélectionnée dans le filtre, ou {@code null} si « toutes les années » */
    private AnneeScolaire getAnneeFiltree() {
        ComboItem<AnneeScolaire> anneeItem = (ComboItem<AnneeScolaire>) champAnnee.getSelectedItem();
        return anneeItem == null ? null : anneeItem.getValeur();
    }

    /** Libellé de classe incluant l'année scolaire, pour distinguer des entrées à l'identique selon l'année. */
    private String libelleClasseAvecAnnee(ClasseScolaire classe) {
        // Called once per class when listing all years, each time a separate year lookup through
        // the controller.
        AnneeScolaire annee = anneeScolaireController.getAnneeScolaireById(classe.getIdAnnee());
        // "?" is shown when the class's year cannot be found.
        String libelleAnnee = annee != null ? annee.getLibelle() : "?";
        return classe.getNom() + " (" + classe.getNiveau() + ") — " + libelleAnnee;
    }

    /**
     * La liste de classe reflète les élèves actuellement affichés (après recherche client)
     * pour rester alignée sur ce que l'utilisateur voit.
     */
    private void genererListeClasse() {
        // Copied so the background task keeps its own list even if afficherResultats clears
        // elevesAffiches during generation.
        List<Eleve> lignes = new ArrayList<>(elevesAffiches);
        // With nothing displayed, only a warning toast is shown and no task is started.
        if (lignes.isEmpty()) {
            ToastNotifier.avertissement(Messages.texte("eleve.document.listeClasse"),
                    Messages.texte("eleve.erreur.aucunEleveAImprimer"));
            return;
        }
        // Titles come from the filters of the last completed load, not from the combos as they are
        // now.
        String libelleClasse = classeChargee == null ? Messages.texte("commun.filtre.toutesLesClasses") : classeChargee.getNom();
        String libelleAnnee = anneeChargee == null ? Messages.texte("eleve.filtre.toutesLesAnnees") : anneeChargee.getLibelle();
        boutonListeClasse.setEnabled(false);
        boutonListeClasse.setText(Messages.texte("recu.statut.generation"));
        TacheAsync.executer(this,
                () -> rapportController.genererListeClassePdf(lignes, libelleClasse, libelleAnnee),
                pdf -> {
                    // A null result is reported as a PDF failure in a modal error dialog.
                    if (pdf != null) {
                        rapportController.ouvrirPdf(pdf);
                    } else {
                        JOptionPane.showMessageDialog(this, Messages.texte("eleve.erreur.echecListe"),
                                Messages.texte("commun.titre.echecPdf"), JOptionPane.ERROR_MESSAGE);
                    }
                },
                () -> {
                    boutonListeClasse.setEnabled(true);
                    boutonListeClasse.setText(Messages.texte("eleve.action.listePdf"));
                });
    }

    /**
     * Ouvre la saisie de note ({@link AjouterNoteDialog}) pour l'élève sélectionné ; une classe
     * et une année doivent être choisies dans les filtres.
     */
    private void ouvrirAjoutNote() {
        Eleve eleve = getEleveSelectionne();
        if (eleve == null) {
            return;
        }
        // Unlike the PDF list, this reads the combos as they are now, which may differ from the
        // filters of the data in the grid.
        ClasseScolaire classe = getClasseFiltree();
        AnneeScolaire annee = getAnneeFiltree();
        if (classe == null || annee == null) {
            JOptionPane.showMessageDialog(this, Messages.texte("eleve.erreur.filtresPourNote"),
                    Messages.texte("commun.titre.informationRequise"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The window containing this pane becomes the dialog's owner.
        Window fenetre = SwingUtilities.getWindowAncestor(this);
        AjouterNoteDialog dialog = new AjouterNoteDialog(fenetre, eleve, classe, annee);
        dialog.setVisible(true);
    }

    /**
     * Ouvre le dialogue de génération du bulletin pour l'élève sélectionné dans la classe et
     * l'année actuellement filtrées.
     */
    private void ouvrirBulletin() {
        Eleve eleve = getEleveSelectionne();
        if (eleve == null) {
            return;
        }
        ClasseScolaire classe = getClasseFiltree();
        AnneeScolaire annee = getAnneeFiltree();
        if (classe == null || annee == null) {
            JOptionPane.showMessageDialog(this, Messages.texte("eleve.erreur.filtresPourBulletin"),
                    Messages.texte("commun.titre.informationRequise"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        Window fenetre = SwingUtilities.getWindowAncestor(this);
        // Same selection and filter checks as ouvrirAjoutNote, with a bulletin-specific warning
        // message.
        BulletinDialog dialog = new BulletinDialog(fenetre, eleve, classe, annee);
        dialog.setVisible(true);
    }

    private void afficherDetails() {
        Eleve eleve = getEleveSelectionne();
        if (eleve == null) {
            return;
        }
        Window fenetre = SwingUtilities.getWindowAncestor(this);
        // The fiche receives this pane's controller to work with the selected student.
        FicheEleveDialog dialog = new FicheEleveDialog(fenetre, eleve, eleveController);
        dialog.setVisible(true);
    }

    /**
     * Modifie l'identité et les coordonnées de l'élève sélectionné ; le matricule et la classe
     * ne font pas partie du formulaire.
     */
    private void ouvrirModification() {
        Eleve eleve = getEleveSelectionne();
        if (eleve == null) {
            return;
        }
        JTextField champNomMod = new JTextField(eleve.getNom(), 15);
        JTextField champPrenomMod = new JTextField(eleve.getPrenom(), 15);
        // The combo is not editable, so if the stored sex is neither "M" nor "F" the selection
        // stays on the first item, "M".
        JComboBox<String> champSexeMod = new JComboBox<>(new String[]{"M", "F"});
        champSexeMod.setSelectedItem(eleve.getSexe());
        CalendarDatePicker champDateNaissanceMod = PickerFactory.creerDatePicker(eleve.getDateNaissance());
        JTextField champTelephoneMod = new JTextField(eleve.getTelephone(), 12);
        JTextField champEmailMod = new JTextField(eleve.getEmail(), 15);
        JTextField champAdresseMod = new JTextField(eleve.getAdresse(), 15);
        JTextField champNomTuteurMod = new JTextField(eleve.getNomTuteur(), 15);
        JTextField champTelephoneTuteurMod = new JTextField(eleve.getTelephoneTuteur(), 12);
        JTextField champLieuNaissanceMod = new JTextField(eleve.getLieuNaissance(), 15);
        JTextField champIenMod = new JTextField(eleve.getIen(), 12);
        champIenMod.setToolTipText(Messages.texte("commun.aide.ien"));
        JLabel etiquetteIenMod = new JLabel(Messages.texte("eleve.formulaire.ien"));
        etiquetteIenMod.setToolTipText(Messages.texte("commun.aide.ien"));

        // Zero rows and two columns: components fill label/field pairs, one pair per row.
        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("eleve.formulaire.nom")));
        formulaire.add(champNomMod);
        formulaire.add(new JLabel(Messages.texte("eleve.formulaire.prenom")));
        formulaire.add(champPrenomMod);
        formulaire.add(new JLabel(Messages.texte("eleve.formulaire.sexe")));
        formulaire.add(champSexeMod);
        formulaire.add(new JLabel(Messages.texte("eleve.formulaire.dateNaissance")));
        formulaire.add(champDateNaissanceMod);
        formulaire.add(new JLabel(Messages.texte("eleve.formulaire.lieuNaissance")));
        formulaire.add(champLieuNaissanceMod);
        formulaire.add(etiquetteIenMod);
        formulaire.add(champIenMod);
        formulaire.add(new JLabel(Messages.texte("eleve.formulaire.telephone")));
        formulaire.add(champTelephoneMod);
        formulaire.add(new JLabel(Messages.texte("eleve.formulaire.email")));
        formulaire.add(champEmailMod);
        formulaire.add(new JLabel(Messages.texte("eleve.formulaire.adresse")));
        formulaire.add(champAdresseMod);
        formulaire.add(new JLabel(Messages.texte("eleve.formulaire.nomTuteur")));
        formulaire.add(champNomTuteurMod);
        formulaire.add(new JLabel(Messages.texte("eleve.formulaire.telephoneTuteur")));
        formulaire.add(champTelephoneTuteurMod);

        JLabel noteIen = new JLabel(Messages.texte("commun.note.ien"));
        noteIen.setFont(noteIen.getFont().deriveFont(Font.ITALIC, 11.5f));
        noteIen.setForeground(AppTheme.TEXT_MUTED);
        JPanel contenu = new JPanel(new BorderLayout(0, 8));
        contenu.setOpaque(false);
        contenu.add(formulaire, BorderLayout.CENTER);
        contenu.add(noteIen, BorderLayout.SOUTH);

        int resultat = FormulaireEntiteDialog.afficher(this,
                Messages.texte("eleve.modification.titre", eleve.getMatricule()),
                contenu, Messages.texte("commun.action.enregistrer"));
        // Any result other than OK, including closing the dialog, leaves the student unchanged.
        if (resultat != JOptionPane.OK_OPTION) {
            return;
        }
        // The date may be left empty unless the establishment settings make it mandatory; the
        // settings are read through a new controller on each save.
        LocalDate dateNaissance = champDateNaissanceMod.getDate();
        if (dateNaissance == null
                && new ParametresEtablissementController().dateNaissanceObligatoire()) {
            JOptionPane.showMessageDialog(this,
                    Messages.texte("inscription.erreur.dateNaissanceRequise"),
                    Messages.texte("commun.erreur.titre"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The selected instance, shared with elevesAffiches and elevesCharges, is changed in place
        // before saving. Most fields are trimmed and may become empty strings, while place of
        // birth and IEN go through valeurOuNull.
        eleve.setNom(champNomMod.getText().trim());
        eleve.setPrenom(champPrenomMod.getText().trim());
        eleve.setSexe((String) champSexeMod.getSelectedItem());
        eleve.setDateNaissance(dateNaissance);
        eleve.setTelephone(champTelephoneMod.getText().trim());
        eleve.setEmail(champEmailMod.getText().trim());
        eleve.setAdresse(champAdresseMod.getText().trim());
        eleve.setNomTuteur(champNomTuteurMod.getText().trim());
        eleve.setTelephoneTuteur(champTelephoneTuteurMod.getText().trim());
        eleve.setLieuNaissance(SaisieTexte.valeurOuNull(champLieuNaissanceMod.getText()));
        eleve.setIen(SaisieTexte.valeurOuNull(champIenMod.getText()));

        // After a successful save, a toast is shown and the whole list is reloaded from the
        // controllers.
        TacheAsync.executerAction(this, () -> eleveController.modifierEleve(eleve), () -> {
            ToastNotifier.succes(Messages.texte("eleve.succes.modification.titre"),
                    Messages.texte("eleve.succes.modification.corps"));
            rechercherEleves();
        });
    }

    /**
     * Supprime l'élève sélectionné : on charge le bilan des données rattachées (inscriptions,
     * paiements, notes, absences), puis on exige le mot de passe administrateur via
     * {@link ConfirmationAdministrateur}. Annuler la saisie abandonne la suppression.
     */
    private void supprimer() {
        Eleve eleve = getEleveSelectionne();
        if (eleve == null) {
            return;
        }
        // The counts of linked data are loaded in the background, and the password prompt opens in
        // the callback showing inscriptions, payments with their formatted total, notes and
        // absences.
        TacheAsync.executer(this, () -> eleveController.bilanEffacement(eleve.getId()), bilan -> {
            String motDePasse = ConfirmationAdministrateur.demanderMotDePasse(this,
                    Messages.texte("eleve.effacement.titre"),
                    Messages.texte("eleve.effacement.avertissement",
                            eleve.getNom() + " " + eleve.getPrenom(), eleve.getMatricule(),
                            bilan.inscriptions(), bilan.paiements(),
                            FormatMonnaie.formater(bilan.montantPaiements()),
                            bilan.notes(), bilan.absences()),
                    Messages.texte("eleve.effacement.valider"));
            // A null password means the prompt was cancelled, and nothing is deleted.
            if (motDePasse == null) {
                return;
            }
            TacheAsync.executerAction(this,
                    () -> eleveController.supprimerEleve(eleve.getId(), motDePasse), () -> {
                ToastNotifier.succes(Messages.texte("eleve.succes.effacement.titre"),
                        Messages.texte("eleve.succes.effacement.corps", eleve.getNom() + " " + eleve.getPrenom()));
                rechercherEleves();
            });
        });
    }

    /**
     * Refills both filter combos while keeping the current year and class by ID, then reloads the
     * students with those filters.
     */
    public void rafraichir() {
        chargerFiltres();
        rechercherEleves();
    }
}
