/*
 * Screen for producing school report cards. Four cascading combo boxes are loaded from the
 * controllers: choosing a year reloads its classes and semesters, and choosing a class reloads its
 * students. The preview assembles one student's report card in the background, shows its rows in
 * the inherited table and keeps the result and the selection it came from in the dernier* fields.
 * The PDF button works only from that kept result and is enabled only after a successful preview.
 * Separate actions check missing compositions, generate PDFs for a whole class and, when the
 * licence allows it, open the class-council dialog.
 */
package com.telbeVo.views.bulletinViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.BulletinController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.EleveController;
import com.telbeVo.controllers.RapportController;
import com.telbeVo.controllers.SemestreController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.ModuleFonctionnel;
import com.telbeVo.models.Semestre;
import com.telbeVo.services.dto.BulletinComplet;
import com.telbeVo.services.dto.ResultatCompletude;
import com.telbeVo.services.licence.ContexteLicence;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Écran de génération des bulletins : aperçu et PDF pour un élève, PDF pour
 * toute une classe, et vérification des compositions saisies.
 */
public class GenererBulletinPane extends EcranEntiteTelbeVo {

    private final AnneeScolaireController anneeScolaireController;
    private final ClasseScolaireController classeScolaireController;
    private final SemestreController semestreController;
    private final EleveController eleveController;
    private final BulletinController bulletinController;
    private final RapportController rapportController;

    /**
     * Delegates to BulletinDialog so this table and the dialog share one column layout; each call
     * below that resets the table goes through here.
     */
    static String[] colonnes() {
        return BulletinDialog.colonnes();
    }

    private final JComboBox<ComboItem<AnneeScolaire>> champAnnee = new JComboBox<>();
    private final JComboBox<ComboItem<ClasseScolaire>> champClasse = new JComboBox<>();
    private final JComboBox<ComboItem<Semestre>> champSemestre = new JComboBox<>();
    private final JComboBox<ComboItem<Eleve>> champEleve = new JComboBox<>();

    private final JButton boutonApercu = new BoutonActionPrincipale(
            Messages.texte("bulletins.action.apercu"),
            IconeFactory.get("eye", 16, Color.WHITE));
    private final JButton boutonPdf = new JButton(Messages.texte("bulletin.action.genererPdf"),
            IconeFactory.get("download", 16, AppTheme.TEXT));
    private final JButton boutonCompletude = new JButton(Messages.texte("bulletins.action.verifierCompositions"),
            IconeFactory.get("check", 16, AppTheme.TEXT));
    private final JButton boutonClasse = new JButton(Messages.texte("bulletins.action.bulletinsClasse"),
            IconeFactory.get("file-text", 16, AppTheme.TEXT));
    private final JButton boutonConseil = new JButton(Messages.texte("bulletins.action.conseilClasse"),
            IconeFactory.get("pencil", 16, AppTheme.TEXT));

    /**
     * Snapshot of the last successful preview; genererPdf reads these fields, not the combos, so
     * the PDF matches what is on screen even if the user has since changed the filters.
     */
    private BulletinComplet dernierBulletin;
    private Eleve dernierEleve;
    private ClasseScolaire derniereClasse;
    private Semestre dernierSemestre;
    private AnneeScolaire derniereAnnee;

    /**
     * Builds its own controllers; the package-private constructor below takes them as arguments so
     * other controllers can be supplied.
     */
    public GenererBulletinPane() {
        this(new AnneeScolaireController(), new ClasseScolaireController(),
                new SemestreController(), new EleveController(),
                new BulletinController(), new RapportController());
    }

    GenererBulletinPane(AnneeScolaireController anneeScolaireController,
                        ClasseScolaireController classeScolaireController,
                        SemestreController semestreController,
                        EleveController eleveController,
                        BulletinController bulletinController,
                        RapportController rapportController) {
        // Screen title is built from the documents menu label and the report-card menu entry.
        super(Messages.texte("fenetre.menu.documents"), Messages.texte("fenetre.menu.genererBulletin"));
        this.anneeScolaireController = anneeScolaireController;
        this.classeScolaireController = classeScolaireController;
        this.semestreController = semestreController;
        this.eleveController = eleveController;
        this.bulletinController = bulletinController;
        this.rapportController = rapportController;

        // Filters are added in cascade order: year, class, semester, student.
        ajouterChampFiltre(Messages.texte("commun.champ.anneeScolaire"), champAnnee);
        ajouterChampFiltre(Messages.texte("commun.champ.classe"), champClasse);
        ajouterChampFiltre(Messages.texte("commun.champ.semestre"), champSemestre);
        ajouterChampFiltre(Messages.texte("commun.champ.eleve"), champEleve);

        boutonApercu.addActionListener(e -> genererApercu());
        // Disabled until genererApercu stores a bulletin, since genererPdf has nothing to render
        // before that.
        boutonPdf.setEnabled(false);
        boutonPdf.addActionListener(e -> genererPdf());
        ajouterActionFiltre(boutonPdf);
        boutonCompletude.addActionListener(e -> verifierCompletude());
        boutonCompletude.setToolTipText(Messages.texte("bulletins.infobulle.verifierCompositions"));
        ajouterActionFiltre(boutonCompletude);
        boutonClasse.addActionListener(e -> genererBulletinsDeLaClasse());
        boutonClasse.setToolTipText(Messages.texte("bulletins.infobulle.bulletinsClasse"));
        ajouterActionFiltre(boutonClasse);
        // The council button is wired and added to the action bar only when the licence opens this
        // module; otherwise it stays unattached and invisible.
        if (ContexteLicence.ouvre(ModuleFonctionnel.CONSEIL_DE_CLASSE)) {
            boutonConseil.addActionListener(e -> saisirConseilDeClasse());
            boutonConseil.setToolTipText(Messages.texte("bulletins.infobulle.conseilClasse"));
            ajouterActionFiltre(boutonConseil);
        }

        // In Swing this gives the preview button the Alt+H keyboard shortcut.
        boutonApercu.setMnemonic(KeyEvent.VK_H);
        boutonPdf.setToolTipText(Messages.texte("bulletin.infobulle.genererPdf"));
        setBoutonPrincipal(boutonApercu);

        // Year changes cascade to classes, semesters and then students; class changes reload
        // students only. Semester and student changes trigger nothing.
        champAnnee.addActionListener(e -> chargerClassesEtSemestres());
        champClasse.addActionListener(e -> chargerEleves());

        // Starts with the shared columns and no rows until a preview succeeds.
        setTableModel(colonnes(), new Object[0][]);

        chargerAnnees();
    }

    private void chargerAnnees() {
        champAnnee.removeAllItems();
        for (AnneeScolaire annee : anneeScolaireController.listerAnneesScolaires()) {
            champAnnee.addItem(new ComboItem<>(annee, annee.getLibelle()));
        }
        // Called even when the year list is empty, so the class, semester and student combos are
        // cleared too.
        chargerClassesEtSemestres();
    }

    private void chargerClassesEtSemestres() {
        champClasse.removeAllItems();
        champSemestre.removeAllItems();
        // The selected item may be null when the year combo has no entries; that case clears the
        // dependent combos and stops.
        ComboItem<AnneeScolaire> anneeItem = (ComboItem<AnneeScolaire>) champAnnee.getSelectedItem();
        if (anneeItem == null) {
            chargerEleves();
            return;
        }
        for (ClasseScolaire classe : classeScolaireController.listerClassesParAnnee(anneeItem.getValeur().getId())) {
            // Label is the class name with its level in parentheses, for example a class named "A"
            // at level "6e" shows as "A (6e)".
            champClasse.addItem(new ComboItem<>(classe, classe.getNom() + " (" + classe.getNiveau() + ")"));
        }
        for (Semestre semestre : semestreController.listerSemestresParAnnee(anneeItem.getValeur().getId())) {
            champSemestre.addItem(new ComboItem<>(semestre,
                    Messages.texte("commun.libelle.semestreNumero", semestre.getNumero())));
        }
        // Adding items can fire champClasse's listener on its own; this closing call makes the
        // student list match the final class selection either way.
        chargerEleves();
    }

    private void chargerEleves() {
        champEleve.removeAllItems();
        ComboItem<AnneeScolaire> anneeItem = (ComboItem<AnneeScolaire>) champAnnee.getSelectedItem();
        ComboItem<ClasseScolaire> classeItem = (ComboItem<ClasseScolaire>) champClasse.getSelectedItem();
        // Students depend on both year and class, so a missing year or class leaves the student
        // combo empty.
        if (anneeItem == null || classeItem == null) {
            return;
        }
        List<Eleve> eleves = eleveController.listerElevesParClasseEtAnnee(
                classeItem.getValeur().getId(),
                anneeItem.getValeur().getId());
        for (Eleve eleve : eleves) {
            // Label is the student's registration number, an em dash, then last name and first
            // name, so students with the same name stay distinguishable.
            champEleve.addItem(new ComboItem<>(eleve,
                    eleve.getMatricule() + " — " + eleve.getNom() + " " + eleve.getPrenom()));
        }
    }

    private void genererApercu() {
        ComboItem<AnneeScolaire> anneeItem = (ComboItem<AnneeScolaire>) champAnnee.getSelectedItem();
        ComboItem<ClasseScolaire> classeItem = (ComboItem<ClasseScolaire>) champClasse.getSelectedItem();
        ComboItem<Semestre> semestreItem = (ComboItem<Semestre>) champSemestre.getSelectedItem();
        ComboItem<Eleve> eleveItem = (ComboItem<Eleve>) champEleve.getSelectedItem();
        // All four filters are required; a null from any combo means it is empty.
        if (anneeItem == null || classeItem == null || semestreItem == null || eleveItem == null) {
            afficherErreur(Messages.texte("bulletins.erreur.filtresRequis"));
            return;
        }
        // The preview button is locked and relabelled while the calculation runs, and the PDF
        // button is turned off so it is not used during recalculation; only the success callback
        // turns it back on.
        boutonApercu.setEnabled(false);
        boutonApercu.setText(Messages.texte("bulletins.statut.calcul"));
        boutonPdf.setEnabled(false);
        TacheAsync.executer(this,
                () -> bulletinController.assemblerBulletinComplet(
                        eleveItem.getValeur().getId(),
                        classeItem.getValeur().getId(),
                        semestreItem.getValeur().getId()),
                complet -> {
                    // Runs with the assembled result: the table shows one row per subject line and
                    // the footer shows the summary text.
                    setTableModel(colonnes(), BulletinDialog.lignesAffichables(complet.bulletin()));
                    setRowCountLabel(Messages.texte("bulletins.compte.matieres", complet.bulletin().lignes().size()));
                    setTotalLabel(BulletinDialog.syntheseAffichable(complet.bulletin()));
                    // Stores the bulletin together with the selection values that produced it,
                    // before the PDF button is enabled.
                    dernierBulletin = complet;
                    dernierEleve = eleveItem.getValeur();
                    derniereClasse = classeItem.getValeur();
                    dernierSemestre = semestreItem.getValeur();
                    derniereAnnee = anneeItem.getValeur();
                    boutonPdf.setEnabled(true);
                },
                () -> {
                    boutonApercu.setEnabled(true);
                    boutonApercu.setText(Messages.texte("bulletins.action.apercu"));
                });
    }

    private void genererPdf() {
        // Nothing to render before a successful preview, or after rafraichir or a saved council
        // decision has cleared the bulletin.
        if (dernierBulletin == null) {
            return;
        }
        boutonPdf.setEnabled(false);
        boutonPdf.setText(Messages.texte("bulletin.statut.generation"));
        TacheAsync.executer(this,
                () -> rapportController.genererBulletinPdf(dernierBulletin, derniereClasse, dernierSemestre, derniereAnnee),
                pdf -> rapportController.ouvrirPdf(pdf),
                () -> {
                    boutonPdf.setEnabled(true);
                    boutonPdf.setText(Messages.texte("bulletin.action.genererPdf"));
                });
    }

    /** Saisie / modification des décisions de fin de semestre pour l'élève sélectionné. */
    private void saisirConseilDeClasse() {
        ComboItem<Semestre> semestreItem = (ComboItem<Semestre>) champSemestre.getSelectedItem();
        ComboItem<Eleve> eleveItem = (ComboItem<Eleve>) champEleve.getSelectedItem();
        // Only semester and student are needed, because the dialog is built from those two
        // objects.
        if (semestreItem == null || eleveItem == null) {
            afficherErreur(Messages.texte("bulletins.erreur.semestreEtEleveRequis"));
            return;
        }
        ConseilClasseDialog dialogue = new ConseilClasseDialog(
                SwingUtilities.getWindowAncestor(this),
                eleveItem.getValeur(), semestreItem.getValeur());
        dialogue.setVisible(true);
        // Le bulletin affiché ne reflète plus les décisions : on invite à le regénérer.
        if (dialogue.estEnregistre() && dernierBulletin != null) {
            boutonPdf.setEnabled(false);
            dernierBulletin = null;
            setTableModel(colonnes(), new Object[0][]);
            setRowCountLabel(null);
            setTotalLabel(Messages.texte("bulletins.succes.decision"));
        }
    }

    /** Rapport de complétude : quels élèves n'ont pas tous leurs devoirs saisis. */
    private void verifierCompletude() {
        ComboItem<ClasseScolaire> classeItem = (ComboItem<ClasseScolaire>) champClasse.getSelectedItem();
        ComboItem<Semestre> semestreItem = (ComboItem<Semestre>) champSemestre.getSelectedItem();
        // Completeness is checked per class and semester; year and student are not used.
        if (classeItem == null || semestreItem == null) {
            afficherErreur(Messages.texte("bulletins.erreur.classeEtSemestreRequis"));
            return;
        }
        boutonCompletude.setEnabled(false);
        boutonCompletude.setText(Messages.texte("bulletins.statut.verification"));
        TacheAsync.executer(this,
                () -> bulletinController.verifierCompletude(
                        classeItem.getValeur().getId(), semestreItem.getValeur().getId()),
                resultat -> JOptionPane.showMessageDialog(this,
                        messageCompletude(resultat),
                        Messages.texte("bulletins.titre.compositionsManquantes"),
                        resultat.estComplet() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE),
                () -> {
                    boutonCompletude.setEnabled(true);
                    boutonCompletude.setText(Messages.texte("bulletins.action.verifierCompositions"));
                });
    }

    /** Rendu texte du rapport de complétude. */
    static String messageCompletude(ResultatCompletude resultat) {
        // With nothing missing the message is a single line. Otherwise it has a header with the
        // count, then one bullet line per missing entry, each ending in a newline; two missing
        // entries give three lines.
        if (resultat.estComplet()) {
            return Messages.texte("bulletins.compositions.toutesSaisies");
        }
        StringBuilder message = new StringBuilder();
        message.append(Messages.texte("bulletins.compositions.manquantes",
                resultat.manquants().size())).append("\n");
        for (ResultatCompletude.CompositionManquante manquant : resultat.manquants()) {
            // Each line combines the student's full name and the subject, separated by an em dash,
            // and passes the number of assignments to the message template.
            message.append("  • ").append(Messages.texte("bulletins.compositions.ligne",
                            manquant.nomCompletEleve() + " — " + manquant.nomMatiere(),
                            manquant.nombreDevoirs()))
                    .append("\n");
        }
        return message.toString();
    }

    /** Génère les bulletins PDF de tous les élèves de la classe choisie. */
    private void genererBulletinsDeLaClasse() {
        // Unlike the preview, no student is needed, since every student returned for the class is
        // processed.
        ComboItem<AnneeScolaire> anneeItem = (ComboItem<AnneeScolaire>) champAnnee.getSelectedItem();
        ComboItem<ClasseScolaire> classeItem = (ComboItem<ClasseScolaire>) champClasse.getSelectedItem();
        ComboItem<Semestre> semestreItem = (ComboItem<Semestre>) champSemestre.getSelectedItem();
        if (anneeItem == null || classeItem == null || semestreItem == null) {
            afficherErreur(Messages.texte("bulletins.erreur.anneeClasseSemestreRequis"));
            return;
        }
        // On capture les valeurs ici, AVANT la tâche de fond : pendant la boucle,
        // un changement de sélection dans la vue ne change plus ce qui est généré.
        ClasseScolaire classe = classeItem.getValeur();
        Semestre semestre = semestreItem.getValeur();
        AnneeScolaire annee = anneeItem.getValeur();
        boutonClasse.setEnabled(false);
        boutonClasse.setText(Messages.texte("bulletin.statut.generation"));
        // Assemblage des bulletins puis génération de chaque PDF, en tâche de fond.
        TacheAsync.executer(this,
                () -> {
                    // Bulletins are assembled first, then one PDF is generated per bulletin in
                    // order, all in the background task; the returned list holds the files in that
                    // same order.
                    List<BulletinComplet> bulletins =
                            bulletinController.assemblerBulletinsCompletsDeClasse(
                                    classe.getId(), semestre.getId());
                    List<File> fichiers = new ArrayList<>();
                    for (BulletinComplet bulletin : bulletins) {
                        fichiers.add(rapportController.genererBulletinPdf(
                                bulletin, classe, semestre, annee));
                    }
                    return fichiers;
                },
                fichiers -> {
                    // An empty result adds no folder suffix; otherwise the first file's parent
                    // directory is shown as the output folder.
                    String dossier = fichiers.isEmpty() ? ""
                            : Messages.texte("bulletins.resultat.dossier",
                            fichiers.get(0).getParent());
                    // The message gives the number of files, the class name and the semester
                    // number captured before the task started.
                    JOptionPane.showMessageDialog(this,
                            Messages.texte("bulletins.resultat.generes",
                                    fichiers.size(), classe.getNom(), semestre.getNumero()) + dossier,
                            Messages.texte("bulletins.titre.generes"),
                            JOptionPane.INFORMATION_MESSAGE);
                },
                () -> {
                    // Restores the class button's label and enabled state; the success callback
                    // leaves the button alone.
                    boutonClasse.setEnabled(true);
                    boutonClasse.setText(Messages.texte("bulletins.action.bulletinsClasse"));
                });
    }

    /**
     * Shared error dialog for the filter checks of every action.
     */
    private void afficherErreur(String message) {
        JOptionPane.showMessageDialog(this, message, Messages.texte("commun.erreur.titre"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Reloads the whole cascade from the years down and clears the preview. Clearing
     * dernierBulletin is enough to block genererPdf even though the other dernier* fields keep
     * their values.
     */
    public void rafraichir() {
        chargerAnnees();
        boutonPdf.setEnabled(false);
        setTableModel(colonnes(), new Object[0][]);
        setRowCountLabel(null);
        setTotalLabel(null);
        dernierBulletin = null;
    }
}
