/*
 * Drives an administrator screen for one teacher's pay, month by month: a filter bar picks the
 * teacher, month, year and view, and every change ends in actualiserTable. That method loads one
 * of three things: the month's hours and absences, the rate history or the payment history. For
 * the month views, one asynchronous load fetches hours, absences, payments and rates together, and
 * the result fills both the four figure tiles and the journal table. The cached lists
 * heuresDuMois, absencesDuMois, tauxAffiches and lignesAffichees are what the amount column and
 * the row actions read later. The entry dialogs for sessions, absences, mode and rate, and the
 * settlement, write through the controllers and then reload the page, while moisAffiche is kept on
 * the first day of a month and copied into the fields under a flag so their listeners do not
 * reload twice.
 */
package com.telbeVo.views.remunerationProfesseurViews;

import com.github.lgooddatepicker.components.TimePicker;
import com.telbeVo.controllers.AbsenceProfesseurController;
import com.telbeVo.controllers.HeureProfesseurController;
import com.telbeVo.controllers.PaiementProfesseurController;
import com.telbeVo.controllers.ProfesseurController;
import com.telbeVo.controllers.RemunerationProfesseurController;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AbsenceProfesseur;
import com.telbeVo.models.ConfigurationRemunerationProfesseur;
import com.telbeVo.models.HeureProfesseur;
import com.telbeVo.models.PaiementProfesseur;
import com.telbeVo.models.Professeur;
import com.telbeVo.models.TauxHoraireProfesseur;
import com.telbeVo.models.ValeursDecaissement;
import com.telbeVo.services.dto.FeuilleDuMois;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;
import com.telbeVo.uikit.forms.GrilleFormulaire;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.uikit.pickers.CalendarDatePicker;
import com.telbeVo.uikit.theme.UiTheme;
import com.telbeVo.utils.CalendrierScolaire;
import com.telbeVo.utils.FormatMonnaie;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.FormatHorodatage;
import com.telbeVo.views.reusables.PickerFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * La page « Rémunération des professeurs » : l'administrateur suit et règle la rémunération
 * de chaque professeur mois par mois (précédent / mois / suivant).
 *
 * <p>Sous la barre du filtre, une rangée de chiffres résume le mois affiché : les heures
 * faites, les absences, ce qui a déjà été versé et ce qu'il reste à verser. Le mode de
 * rémunération du professeur y apparaît sous forme d'un simple bandeau.</p>
 *
 * <p>Le parcours : régler le mode et le taux du professeur ({@link #ouvrirModeEtTaux()}) ;
 * noter le temps fait ({@link #ouvrirSaisieSeance()}, saisi sous la forme <i>de … à …</i>) ;
 * enregistrer les absences ({@link #ouvrirSaisieAbsence()}) ; puis régler le mois. Depuis le
 * journal, une heure ou une absence se voit, se corrige et se supprime.</p>
 */
public class RemunerationProfesseurPane extends EcranEntiteTelbeVo {

    /** Modes d'affichage possibles du journal du mois (indices du sélecteur). */
    private static final int AFFICHAGE_JOURNAL = 0;
    /**
     * Index 1 hides paid hours and deducted absences, index 2 keeps only absences, and indices 3
     * and 4 leave the month journal for the rate and payment histories (see actualiserTable).
     */
    private static final int AFFICHAGE_NON_REGLE = 1;
    private static final int AFFICHAGE_ABSENCES = 2;
    private static final int AFFICHAGE_TAUX = 3;
    private static final int AFFICHAGE_VERSEMENTS = 4;

    /** Le libellé du bouton principal, repris comme titre du dialogue de saisie. */
    private static String libelleSaisirSeance() { return Messages.texte("remuneration.action.saisirSeance"); }

    /**
     * One controller per kind of record, created with the screen and kept for its whole life.
     */
    private final ProfesseurController professeurController = new ProfesseurController();
    private final RemunerationProfesseurController remunerationController = new RemunerationProfesseurController();
    private final HeureProfesseurController heureController = new HeureProfesseurController();
    private final AbsenceProfesseurController absenceController = new AbsenceProfesseurController();
    private final PaiementProfesseurController paiementController = new PaiementProfesseurController();

    /**
     * Each item wraps a Professeur with a display label; professeurSelectionne unwraps the
     * selection and returns null when the list is empty.
     */
    private final JComboBox<ComboItem<Professeur>> champProfesseur = new JComboBox<>();
    /** Le mois et l'année du mois affiché — des champs pilotent la période, pas seulement les boutons. */
    private final JComboBox<Integer> champMois = new JComboBox<>();
    /**
     * Read when Enter is pressed or when the month combo changes; text that is not a year between
     * 1900 and 2999 is ignored.
     */
    private final JTextField champAnnee = new JTextField(5);
    private final JLabel labelMode = new JLabel(Messages.texte("remuneration.mode.inconnu"));
    /**
     * Item order must match the AFFICHAGE_* indices, because actualiserTable compares
     * getSelectedIndex against them.
     */
    private final JComboBox<String> champAffichage = new JComboBox<>();

    /** La rangée de chiffres du mois : heures, absences, déjà versé, reste à verser. */
    private final TuileChiffre tuileHeures = new TuileChiffre(Messages.texte("remuneration.tuile.heuresFaites"));
    private final TuileChiffre tuileAbsences = new TuileChiffre(Messages.texte("remuneration.tuile.absences"));
    private final TuileChiffre tuileDejaVerse = new TuileChiffre(Messages.texte("remuneration.tuile.dejaVerse"));
    private final TuileChiffre tuileReste = new TuileChiffre(Messages.texte("remuneration.tuile.resteAVerser"));
    /** Garde l'action de règlement : active seulement s'il reste quelque chose à verser. */
    private final JButton boutonRegler = new JButton(Messages.texte("remuneration.action.regler"));

    /** Le mois affiché, toujours au premier jour. */
    private LocalDate moisAffiche = LocalDate.now().withDayOfMonth(1);
    /** Évite que les écouteurs réagissent aux changements opérés depuis le code. */
    private boolean synchronisationEnCours;
    /** La configuration de rémunération du professeur affiché (mode et salaire fixe éventuel). */
    private ConfigurationRemunerationProfesseur configurationCourante;

    // Cache du mois affiché : la table et la feuille lisent la même photo de la période.
    private List<HeureProfesseur> heuresDuMois = new ArrayList<>();
    private List<AbsenceProfesseur> absencesDuMois = new ArrayList<>();
    /**
     * Shared by the journal's amount column (through tauxApplicable) and the rate view, which
     * overwrites it with the history it has just loaded.
     */
    private List<TauxHoraireProfesseur> tauxAffiches = new ArrayList<>();
    /** Les lignes réellement affichées, indexées comme les lignes de la table (pour les actions). */
    private List<Object> lignesAffichees = new ArrayList<>();

    /**
     * The super call receives the menu section and the page title. Order matters here: the combos
     * are filled before their listeners are attached, and chargerProfesseurs runs last, so the
     * first load happens once every field exists.
     */
    public RemunerationProfesseurPane() {
        super(Messages.texte("fenetre.menu.administration"), Messages.texte("remuneration.titre"));

        // The same label is the button text and the title of the session dialog, both through
        // libelleSaisirSeance.
        JButton boutonSaisirSeance = new BoutonActionPrincipale(libelleSaisirSeance());
        boutonSaisirSeance.addActionListener(e -> ouvrirSaisieSeance());
        // Registered with EtatConnexionUI like the other buttons on this page that write data.
        EtatConnexionUI.enregistrerBoutonEcriture(boutonSaisirSeance);
        setBoutonPrincipal(boutonSaisirSeance);

        // Un bandeau d'en-tête remplace la simple barre de filtre : il accueille la feuille du mois.
        setZoneFiltrePersonnalisee(construireBandeau());
        remplirLaBarreDeFiltre();

        // Attached only after remplirLaBarreDeFiltre has filled champAffichage, so adding its
        // items does not start table loads before a teacher is known.
        champProfesseur.addActionListener(e -> surChangementProfesseur());
        champAffichage.addActionListener(e -> actualiserTable());

        // Filling the teacher combo leads to surChangementProfesseur, which performs the first
        // load of the month.
        chargerProfesseurs();
    }

    // ════════════════════════════════════════════════════════════════
    //  Construction de la page
    // ════════════════════════════════════════════════════════════════

    /** L'en-tête : la barre des filtres au-dessus, la feuille du mois en dessous. */
    private JPanel construireBandeau() {
        JPanel bandeau = new JPanel(new BorderLayout(0, 10));
        bandeau.setOpaque(false);
        bandeau.add(getFiltreBar(), BorderLayout.NORTH);
        bandeau.add(construireRangeeDeChiffres(), BorderLayout.CENTER);
        return bandeau;
    }

    /**
     * Remplit la barre : professeur, mois, année, affichage, mois précédent et suivant, mode et
     * taux, et l'absence à marquer.
     */
    private void remplirLaBarreDeFiltre() {
        // Le mois se pilote aussi d'un champ : choisir « 6 » et « 2024 » affiche juin 2024.
        for (int mois = 1; mois <= 12; mois++) { champMois.addItem(mois); }
        // Items stay Integer values 1 to 12; the renderer only changes what is shown, so
        // surSaisieDuMois can still cast the selection to Integer.
        champMois.setRenderer(new RenduNomDuMois());
        // Listeners are added after the twelve items, so filling the combo does not call
        // surSaisieDuMois.
        champMois.addActionListener(e -> surSaisieDuMois());
        // A JTextField fires its ActionListener on Enter, so a typed year takes effect only then.
        champAnnee.addActionListener(e -> surSaisieDuMois());

        // Les vues du sélecteur, dans l'ordre des indices AFFICHAGE_*.
        champAffichage.addItem(Messages.texte("remuneration.affichage.journal"));
        champAffichage.addItem(Messages.texte("remuneration.affichage.nonRegle"));
        champAffichage.addItem(Messages.texte("remuneration.affichage.absences"));
        champAffichage.addItem(Messages.texte("remuneration.affichage.taux"));
        champAffichage.addItem(Messages.texte("remuneration.affichage.versements"));

        // Labelled fields appear in this order: teacher, month, year, view.
        ajouterChampFiltre(Messages.texte("remuneration.champ.professeur"), champProfesseur);
        ajouterChampFiltre(Messages.texte("remuneration.champ.mois"), champMois);
        ajouterChampFiltre(Messages.texte("remuneration.champ.annee"), champAnnee);
        ajouterChampFiltre(Messages.texte("remuneration.champ.afficher"), champAffichage);

        // « Précédent » / « Suivant » : la période se parcourt sans retaper le mois à la main.
        JButton moisPrecedent = new JButton(Messages.texte("remuneration.action.moisPrecedent"));
        // decalerLeMois updates moisAffiche first and then rewrites the fields; the flag set in
        // synchroniserLesChampsDuMois keeps the month combo's listener from loading a second time.
        moisPrecedent.addActionListener(e -> decalerLeMois(-1));
        ajouterActionFiltre(moisPrecedent);

        JButton moisSuivant = new JButton(Messages.texte("remuneration.action.moisSuivant"));
        moisSuivant.addActionListener(e -> decalerLeMois(1));
        ajouterActionFiltre(moisSuivant);

        JButton boutonModeEtTaux = new JButton(Messages.texte("remuneration.action.modeEtTaux"));
        boutonModeEtTaux.addActionListener(e -> ouvrirModeEtTaux());
        EtatConnexionUI.enregistrerBoutonEcriture(boutonModeEtTaux);
        ajouterActionFiltre(boutonModeEtTaux);

        JButton boutonAbsence = new JButton(Messages.texte("remuneration.action.marquerAbsence"));
        boutonAbsence.addActionListener(e -> ouvrirSaisieAbsence());
        EtatConnexionUI.enregistrerBoutonEcriture(boutonAbsence);
        ajouterActionFiltre(boutonAbsence);
    }

    /**
     * La feuille du mois : quatre cartes, la dernière portant l'action de paiement — le reste
     * à verser de la période se lit et se règle au même endroit.
     */
    private JPanel construireRangeeDeChiffres() {
        // The settlement button sits inside the last tile, not in the filter bar;
        // afficherLaFeuille enables it only when something remains to pay.
        boutonRegler.addActionListener(e -> ouvrirReglement());
        EtatConnexionUI.enregistrerBoutonEcriture(boutonRegler);
        tuileReste.ajouterAction(boutonRegler);
        tuileReste.accentuer();

        labelMode.setFont(UiTheme.police(12.5f));
        labelMode.setForeground(UiTheme.TEXT_MUTED);

        // One row of four equal columns, 12 pixels apart, in the order hours, absences, already
        // paid, remaining.
        JPanel tuiles = new JPanel(new GridLayout(1, 4, 12, 0));
        tuiles.setOpaque(false);
        tuiles.add(tuileHeures);
        tuiles.add(tuileAbsences);
        tuiles.add(tuileDejaVerse);
        tuiles.add(tuileReste);

        JPanel rangee = new JPanel(new BorderLayout(0, 4));
        rangee.setOpaque(false);
        // The mode label above the tiles is rewritten by surChangementProfesseur whenever the
        // teacher or the configuration changes.
        rangee.add(labelMode, BorderLayout.NORTH);
        rangee.add(tuiles, BorderLayout.CENTER);
        return rangee;
    }

    /**
     * Moves by whole months, and a negative count steps back across a year boundary. Because
     * moisAffiche stays on day 1, plusMonths never has to clamp a day: the 1st of January plus one
     * gives the 1st of February.
     */
    private void decalerLeMois(int mois) {
        moisAffiche = moisAffiche.plusMonths(mois);
        // The fields are synchronised before the reload, so the bar and the loaded period agree.
        synchroniserLesChampsDuMois();
        actualiserTable();
    }

    /** Le mois ou l'année saisi dans la barre remplacent la période affichée. */
    private void surSaisieDuMois() {
        // Ignores events raised while synchroniserLesChampsDuMois writes the fields; otherwise
        // they would reload the same month again.
        if (synchronisationEnCours) { return; }
        Integer mois = (Integer) champMois.getSelectedItem();
        // Null can only mean no selection, since the combo holds only 1 to 12.
        if (mois == null) { return; }
        int annee;
        try {
            // Spaces around the year are trimmed before parsing; text that does not parse leaves
            // the current month on screen.
            annee = Integer.parseInt(champAnnee.getText().trim());
        } catch (NumberFormatException ignoree) {
            return;   // année illisible : on attend, sans alerter
        }
        // A year out of range is ignored silently, like an unreadable one: the previous month
        // stays loaded while the field keeps the typed text.
        if (annee < 1900 || annee > 2999) { return; }
        // The month is already 1 to 12, so LocalDate.of cannot fail here, and day 1 keeps the rule
        // on moisAffiche.
        moisAffiche = LocalDate.of(annee, mois, 1);
        actualiserTable();
    }

    /** Met les champs de la barre d'accord avec le mois affiché — sans les relire en retour. */
    private void synchroniserLesChampsDuMois() {
        // setSelectedItem notifies the combo's action listener; the flag makes surSaisieDuMois
        // return early during this write.
        synchronisationEnCours = true;
        try {
            champMois.setSelectedItem(moisAffiche.getMonthValue());
            champAnnee.setText(String.valueOf(moisAffiche.getYear()));
        } finally {
            synchronisationEnCours = false;
        }
    }

    /**
     * Relies on moisAffiche always being on day 1.
     */
    private LocalDate premierJourDuMois() { return moisAffiche; }

    /**
     * lastDayOfMonth takes month lengths and leap years into account; February gives the 28th or
     * the 29th.
     */
    private LocalDate dernierJourDuMois() { return moisAffiche.with(TemporalAdjusters.lastDayOfMonth()); }

    // ════════════════════════════════════════════════════════════════
    //  Professeurs, mode et table
    // ════════════════════════════════════════════════════════════════

    public void rafraichir() { chargerProfesseurs(); }

    /**
     * Rebuilds the teacher list from the controller, realigns the month fields from moisAffiche,
     * then reloads for whichever teacher ends up selected.
     */
    private void chargerProfesseurs() {
        // Emptying and refilling the combo can notify champProfesseur's listener during the loop.
        // The final call to surChangementProfesseur makes the page match the last selection,
        // including the empty case.
        champProfesseur.removeAllItems();
        for (Professeur professeur : professeurController.listerProfesseurs()) {
            // Label format: nom, prénom, then the matricule in parentheses.
            champProfesseur.addItem(new ComboItem<>(professeur, professeur.getNom() + " "
                    + professeur.getPrenom() + " (" + professeur.getMatricule() + ")"));
        }
        // Writes the month and year fields from moisAffiche without starting a load.
        synchroniserLesChampsDuMois();
        surChangementProfesseur();
    }

    private Professeur professeurSelectionne() {
        // Unchecked cast; chargerProfesseurs only ever adds ComboItem<Professeur> items.
        ComboItem<Professeur> item = (ComboItem<Professeur>) champProfesseur.getSelectedItem();
        return item != null ? item.getValeur() : null;
    }

    /** Relit le mode du nouveau professeur, puis actualise tout ce que la page affiche. */
    private void surChangementProfesseur() {
        Professeur professeur = professeurSelectionne();
        // With no teacher, the configuration is cleared, so no mode from the previous teacher
        // remains.
        if (professeur == null) {
            configurationCourante = null;
            labelMode.setText(Messages.texte("remuneration.mode.inconnu"));
            actualiserTable();
            return;
        }
        try {
            // A ServiceException is treated like a missing configuration: the label shows the
            // not-configured text, and ouvrirReglement refuses to settle.
            configurationCourante = remunerationController.getConfiguration(professeur.getId());
        } catch (ServiceException ex) {
            configurationCourante = null;
        }
        labelMode.setText(libelleDuMode(configurationCourante));
        actualiserTable();
    }

    /**
     * Null gives the not-configured label and a fixed salary shows its formatted monthly amount;
     * any other configuration counts as hourly.
     */
    private static String libelleDuMode(ConfigurationRemunerationProfesseur configuration) {
        if (configuration == null) {
            return Messages.texte("remuneration.mode.nonConfigure");
        }
        return configuration.estSalaireFixe()
                ? Messages.texte("remuneration.mode.salaireFixe",
                        FormatMonnaie.formater(configuration.getMontantSalaireFixe()))
                : Messages.texte("remuneration.mode.horaire");
    }

    /**
     * The single refresh path: it dispatches on the view index to one of three loaders, each of
     * which replaces the table model and the row count.
     */
    private void actualiserTable() {
        Professeur professeur = professeurSelectionne();
        if (professeur == null) {
            // The row cache is cleared too, so the row actions find nothing to act on.
            lignesAffichees = new ArrayList<>();
            setTableModel(new String[0], new Object[0][]);
            setRowCountLabel(Messages.texte("remuneration.aucunProfesseur"));
            // Resets the four tiles through the same path used for a real month.
            afficherLaFeuille(FeuilleDuMois.VIDE);
            return;
        }
        // The loading text stays until the asynchronous callback writes the final count.
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        int affichage = champAffichage.getSelectedIndex();
        if (affichage == AFFICHAGE_TAUX) {
            chargerLesTaux(professeur.getId());
        } else if (affichage == AFFICHAGE_VERSEMENTS) {
            chargerLesVersements(professeur.getId());
        } else {
            // Views 0 to 2 share one loader; the index is passed on so the journal can filter once
            // the data has arrived.
            chargerLeMois(professeur.getId(), affichage);
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  Le mois : le journal des événements et la feuille qui les résume
    // ════════════════════════════════════════════════════════════════

    /** Charge la photo du mois (heures, absences, versements, taux), puis affiche journal + feuille. */
    private void chargerLeMois(int idProfesseur, int affichage) {
        // The bounds are captured before the task is handed to TacheAsync, so a later change of
        // moisAffiche does not alter the period this load queries.
        final LocalDate debut = premierJourDuMois();
        final LocalDate fin = dernierJourDuMois();
        // The first lambda gathers the four lists into a ContenuDuMois; the second receives that
        // record and updates the caches, the tiles and the table.
        TacheAsync.executer(this, () -> {
            List<HeureProfesseur> heures = heureController.listerHeuresParProfesseurEtPeriode(idProfesseur, debut, fin);
            List<AbsenceProfesseur> absences = absenceController.listerAbsencesParProfesseurEtPeriode(idProfesseur, debut, fin);
            List<PaiementProfesseur> versements = versementsDuMois(idProfesseur, debut, fin);
            // The full rate history is loaded, not only the month's entries, so a rate that took
            // effect before the month still applies to its sessions.
            List<TauxHoraireProfesseur> taux = remunerationController.listerHistoriqueTaux(idProfesseur);
            return new ContenuDuMois(heures, absences, versements, taux);
        }, contenu -> {
            // The caches are replaced before display, because afficherLeJournal and ligneDUneHeure
            // read the fields, not the record.
            heuresDuMois = contenu.heures();
            absencesDuMois = contenu.absences();
            tauxAffiches = contenu.taux();
            // The sheet is computed from the same lists the journal shows, so the tiles and the
            // rows describe the same snapshot.
            afficherLaFeuille(FeuilleDuMois.de(configurationCourante,
                    contenu.heures(), contenu.absences(), contenu.versements(), contenu.taux()));
            afficherLeJournal(affichage);
        });
    }

    /** Les versements enregistrés dont le début de période tombe dans le mois affiché. */
    private List<PaiementProfesseur> versementsDuMois(int idProfesseur, LocalDate debut, LocalDate fin) {
        // Filters on the client side: all of the teacher's payments are fetched, and each is kept
        // when its periodeDebut lies between debut and fin, both included.
        List<PaiementProfesseur> duMois = new ArrayList<>();
        for (PaiementProfesseur versement : paiementController.listerPaiementsParProfesseur(idProfesseur)) {
            LocalDate debutVersement = versement.getPeriodeDebut();
            // Example for a June view: a payment starting on June 1 or June 30 is kept, and one
            // starting on May 31 is not, even if it ends in June; a null start is dropped.
            if (debutVersement != null && !debutVersement.isBefore(debut) && !debutVersement.isAfter(fin)) {
                duMois.add(versement);
            }
        }
        return duMois;
    }

    /** Reporte le calcul dans les quatre chiffres, avec les précisions qui les éclairent. */
    private void afficherLaFeuille(FeuilleDuMois feuille) {
        // The second argument is a detail line, null when there is nothing to add. For example,
        // 7.5 hours done with 2.25 unpaid shows 7 hours 30 with a detail of 2 hours 15.
        tuileHeures.afficher(enHeuresEtMinutes(feuille.heuresFaites()),
                feuille.heuresNonPayees() > 0
                        ? Messages.texte("remuneration.tuile.dontNonPayees",
                                enHeuresEtMinutes(feuille.heuresNonPayees())) : null);

        tuileAbsences.afficher(String.valueOf(feuille.nombreAbsences()),
                feuille.absencesNonJustifiees() > 0
                        ? Messages.texte("remuneration.tuile.dontNonJustifiees",
                                feuille.absencesNonJustifiees()) : null);
        // Warning colour only when at least one absence is unjustified, otherwise the normal text
        // colour.
        tuileAbsences.teinter(feuille.absencesNonJustifiees() > 0 ? UiTheme.WARNING_FG : UiTheme.TEXT);

        tuileDejaVerse.afficher(FormatMonnaie.formater(feuille.dejaVerse()), null);
        // Success colour once anything has been paid for this month.
        tuileDejaVerse.teinter(feuille.dejaVerse() > 0 ? UiTheme.SUCCESS_FG : UiTheme.TEXT);

        // Le reste à verser signale aussi un taux manquant.
        tuileReste.afficher(FormatMonnaie.formater(feuille.resteAVerser()),
                feuille.tauxManquant() ? Messages.texte("remuneration.tuile.tauxManquant") : null);
        // Danger colour when a rate is missing, accent colour otherwise.
        tuileReste.teinter(feuille.tauxManquant() ? UiTheme.DANGER_FG : UiTheme.ACCENT_200);

        // Le règlement n'est possible que s'il reste quelque chose à verser.
        EtatConnexionUI.definirEtatMetier(boutonRegler, feuille.resteQuelqueChoseAVerser());
    }

    /**
     * Remplit le journal avec les heures et les absences du mois, plus récentes d'abord. Heures
     * et absences partagent le tableau : le jour, l'horaire et le statut suffisent à lire
     * l'événement.
     */
    private void afficherLeJournal(int affichage) {
        // Builds one mixed list of HeureProfesseur and AbsenceProfesseur objects; table row i is
        // built from element i, which ligneSelectionnee relies on.
        List<Object> lignes = new ArrayList<>();
        // The absences view skips hours entirely, the unsettled view skips paid hours here and
        // deducted absences below, and the full journal keeps everything.
        if (affichage != AFFICHAGE_ABSENCES) {
            for (HeureProfesseur heure : heuresDuMois) {
                if (affichage == AFFICHAGE_NON_REGLE && heure.estPayee()) { continue; }
                lignes.add(heure);
            }
        }
        for (AbsenceProfesseur absence : absencesDuMois) {
            if (affichage == AFFICHAGE_NON_REGLE && absence.estDeduite()) { continue; }
            lignes.add(absence);
        }
        // Newest first. List.sort is stable, so on the same day hours stay ahead of absences, and
        // within each kind the loading order is kept.
        lignes.sort(Comparator.comparing(RemunerationProfesseurPane::dateDeLaLigne).reversed());
        // Stored only after sorting, so its indices match the table rows built below.
        lignesAffichees = lignes;

        // The handlers are set again on every journal load, because the rate and payment views
        // replace them with read-only error handlers.
        setOnAfficher(this::afficherLeDetail);
        setOnModifier(this::modifierLaLigne);
        setOnSupprimer(this::supprimerLaLigne);

        Object[][] donnees = new Object[lignes.size()][];
        for (int i = 0; i < lignes.size(); i++) {
            // Pattern matching picks the row builder; any row that is not an hour is treated as an
            // absence.
            donnees[i] = lignes.get(i) instanceof HeureProfesseur heure
                    ? ligneDUneHeure(heure) : ligneDUneAbsence((AbsenceProfesseur) lignes.get(i));
        }
        // Both kinds share the same five columns; absence rows put the not-applicable text in the
        // duration column.
        setTableModel(new String[]{
                Messages.texte("remuneration.colonne.jour"),
                Messages.texte("remuneration.colonne.horaire"),
                Messages.texte("remuneration.colonne.duree"),
                Messages.texte("commun.champ.statut"),
                Messages.texte("paiement.colonne.montant")}, donnees);
        // The count covers the rows shown after filtering, not every event of the month.
        setRowCountLabel(Messages.texte("remuneration.compte.journal", lignes.size()));
    }

    private Object[] ligneDUneHeure(HeureProfesseur heure) {
        // The rate is looked up at the session's own date in tauxAffiches.
        Double taux = tauxApplicable(heure.getDate());
        // Example: 1.5 hours at 20 per hour shows 30; when no rate is in effect on that date, the
        // unknown-amount text appears instead of a number.
        String montant = taux == null ? Messages.texte("remuneration.montant.inconnu")
                : FormatMonnaie.formater(heure.getDureeHeures() * taux);
        return new Object[]{
                FormatHorodatage.formaterDate(heure.getDate()),
                Messages.texte("remuneration.horaire", heure.getHeureDebut(), heure.getHeureFin()),
                Messages.texte("remuneration.duree", heure.getDureeHeures()),
                Messages.texte(heure.estPayee() ? "remuneration.statut.payee" : "remuneration.statut.faite"),
                montant};
    }

    private Object[] ligneDUneAbsence(AbsenceProfesseur absence) {
        // A whole-day absence shows the whole-day label instead of a start and end time.
        String horaire = absence.estJourneeEntiere()
                ? Messages.texte("remuneration.horaire.journeeEntiere")
                : Messages.texte("remuneration.horaire", absence.getHeureDebut(), absence.getHeureFin());
        // Sans retenue, la colonne du montant reste sans objet.
        String montant = absence.getMontantRetenue() > 0
                ? Messages.texte("remuneration.montant.retenue",
                        FormatMonnaie.formater(absence.getMontantRetenue()))
                : Messages.texte("remuneration.montant.sansObjet");
        // The third column, duration, always holds the not-applicable text for absences.
        return new Object[]{
                FormatHorodatage.formaterDate(absence.getDate()),
                horaire,
                Messages.texte("remuneration.montant.sansObjet"),
                Messages.texte(absence.estJustifie()
                        ? "remuneration.statut.absentJustifie" : "remuneration.statut.absentNonJustifie"),
                montant};
    }

    /**
     * Any row that is not an hour is cast to AbsenceProfesseur; the journal list only ever holds
     * these two types.
     */
    private static LocalDate dateDeLaLigne(Object ligne) {
        return ligne instanceof HeureProfesseur heure
                ? heure.getDate() : ((AbsenceProfesseur) ligne).getDate();
    }

    /** Le taux en vigueur à une date : l'entrée la plus récente dont l'effet ne dépasse pas la date. */
    private Double tauxApplicable(LocalDate date) {
        // A null date gives no rate, which ligneDUneHeure shows as an unknown amount.
        if (date == null) { return null; }
        TauxHoraireProfesseur retenu = null;
        for (TauxHoraireProfesseur taux : tauxAffiches) {
            // An entry qualifies when its effective date is on or before the date, and wins when
            // it is later than the current choice; entries without a date are skipped. Example:
            // rates of 15 from the 1st of January and 18 from the 1st of March give 15 for a
            // February session and 18 for a session on March 1st itself.
            if (taux.getDateEffet() != null && !taux.getDateEffet().isAfter(date)
                    && (retenu == null || taux.getDateEffet().isAfter(retenu.getDateEffet()))) {
                retenu = taux;
            }
        }
        // Null when no entry applies, which marks the rate as missing for that row.
        return retenu == null ? null : retenu.getMontantParHeure();
    }

    /** L'historique des taux, en lecture seule : modifier ou supprimer affiche une erreur. */
    private void chargerLesTaux(int idProfesseur) {
        // Viewing a rate row does nothing; correcting or deleting one shows an error.
        setOnAfficher(() -> { });
        setOnModifier(() -> afficherErreur(Messages.texte("remuneration.erreur.tauxNonModifiable")));
        setOnSupprimer(() -> afficherErreur(Messages.texte("remuneration.erreur.tauxNonSupprimable")));
        // Overwrites tauxAffiches with the loaded history, so the cache holds the rate list
        // whichever view loaded it last.
        TacheAsync.executer(this, () -> remunerationController.listerHistoriqueTaux(idProfesseur), liste -> {
            tauxAffiches = liste;
            // Empties the row cache, so no journal row is found if a row action runs in this view.
            lignesAffichees = new ArrayList<>();
            Object[][] lignes = new Object[liste.size()][];
            for (int i = 0; i < liste.size(); i++) {
                TauxHoraireProfesseur t = liste.get(i);
                // Two columns: the effective date and the formatted amount per hour.
                lignes[i] = new Object[]{
                        FormatHorodatage.formaterDate(t.getDateEffet()),
                        Messages.texte("remuneration.montantParHeure",
                                FormatMonnaie.formater(t.getMontantParHeure()))};
            }
            setTableModel(new String[]{
                    Messages.texte("remuneration.colonne.enVigueur"),
                    Messages.texte("remuneration.colonne.montantParHeure")}, lignes);
            setRowCountLabel(Messages.texte("remuneration.compte.taux", liste.size()));
        });
    }

    /** L'historique des versements, en lecture seule : modifier ou supprimer affiche une erreur. */
    private void chargerLesVersements(int idProfesseur) {
        // Same read-only handlers as the rate view, with the payment error messages.
        setOnAfficher(() -> { });
        setOnModifier(() -> afficherErreur(Messages.texte("remuneration.erreur.paiementNonModifiable")));
        setOnSupprimer(() -> afficherErreur(Messages.texte("remuneration.erreur.paiementNonSupprimable")));
        // Unlike the month view, this lists every payment of the teacher, not only those whose
        // period starts in moisAffiche.
        TacheAsync.executer(this, () -> paiementController.listerPaiementsParProfesseur(idProfesseur), liste -> {
            lignesAffichees = new ArrayList<>();
            Object[][] lignes = new Object[liste.size()][];
            for (int i = 0; i < liste.size(); i++) {
                PaiementProfesseur p = liste.get(i);
                // Six columns: reference, mode label, period start and end, amount, and the
                // payment date formatted with FormatHorodatage.formater rather than formaterDate.
                lignes[i] = new Object[]{
                        p.getReference(),
                        LibellesMetier.modeRemuneration(p.getModeRemuneration()),
                        FormatHorodatage.formaterDate(p.getPeriodeDebut()),
                        FormatHorodatage.formaterDate(p.getPeriodeFin()),
                        FormatMonnaie.formater(p.getMontant()),
                        FormatHorodatage.formater(p.getDatePaiement())};
            }
            setTableModel(new String[]{
                    Messages.texte("commun.champ.reference"),
                    Messages.texte("paiement.colonne.mode"),
                    Messages.texte("remuneration.colonne.periodeDebut"),
                    Messages.texte("remuneration.colonne.periodeFin"),
                    Messages.texte("paiement.colonne.montant"),
                    Messages.texte("remuneration.colonne.dateVersement")}, lignes);
            setRowCountLabel(Messages.texte("remuneration.compte.paiements", liste.size()));
        });
    }

    // ════════════════════════════════════════════════════════════════
    //  La saisie des heures : un cours se déclare par son début et sa fin
    // ════════════════════════════════════════════════════════════════

    private void ouvrirSaisieSeance() {
        // A teacher must be selected, otherwise an error is shown and no form opens.
        Professeur professeur = professeurSelectionne();
        if (professeur == null) {
            afficherErreur(Messages.texte("remuneration.erreur.professeurRequis"));
            return;
        }
        // Proposes today when the current month is displayed, and the 1st of the displayed month
        // otherwise.
        CalendarDatePicker champDate = PickerFactory.creerDatePicker(dateProposeeDansLeMois());
        TimePicker champDebut = PickerFactory.creerTimePicker();
        TimePicker champFin = PickerFactory.creerTimePicker();

        // An untitled form in three columns: date, from, to.
        GrilleFormulaire formulaire = new GrilleFormulaire(null, 3);
        formulaire.ajouterChamp(Messages.texte("remuneration.champ.date"), champDate);
        formulaire.ajouterChamp(Messages.texte("remuneration.champ.de"), champDebut);
        formulaire.ajouterChamp(Messages.texte("remuneration.champ.a"), champFin);

        // Any result other than 0 counts as a cancel, and nothing is saved.
        if (FormulaireEntiteDialog.afficher(this, libelleSaisirSeance(),
                formulaire, Messages.texte("commun.action.enregistrer")) != 0) {
            return;
        }
        LocalDate date = champDate.getDate();
        LocalTime debut = champDebut.getTime();
        LocalTime fin = champFin.getTime();
        // All three pickers are required; if any is empty, the required-fields error is shown and
        // nothing is sent.
        if (date == null || debut == null || fin == null) {
            afficherErreur(Messages.texte("remuneration.erreur.heuresRequises"));
            return;
        }
        // Only the teacher, the date and the two times are set here; this screen computes no
        // duration.
        HeureProfesseur heure = new HeureProfesseur();
        heure.setIdProfesseur(professeur.getId());
        heure.setDate(date);
        heure.setHeureDebut(debut);
        heure.setHeureFin(fin);
        // On success a toast is shown, and the page moves to the month of the entered date so the
        // new session is visible.
        TacheAsync.executerAction(this, () -> heureController.enregistrerHeure(heure), () -> {
            ToastNotifier.succes(Messages.texte("commun.succes.titre"),
                    Messages.texte("remuneration.succes.heure"));
            allerAuMoisDe(date);
        });
    }

    // ════════════════════════════════════════════════════════════════
    //  Les absences
    // ════════════════════════════════════════════════════════════════

    private void ouvrirSaisieAbsence() {
        Professeur professeur = professeurSelectionne();
        if (professeur == null) {
            afficherErreur(Messages.texte("remuneration.erreur.professeurRequis"));
            return;
        }
        // A new absence pre-filled with the teacher and the proposed date; saisirAbsence is told
        // it is a creation.
        AbsenceProfesseur absence = new AbsenceProfesseur();
        absence.setIdProfesseur(professeur.getId());
        absence.setDate(dateProposeeDansLeMois());
        saisirAbsence(absence, Messages.texte("remuneration.dialogue.marquerAbsence"), true);
    }

    /**
     * Formulaire d'une absence, ajout comme correction : la date, l'horaire facultatif, la
     * justification, le motif et la retenue.
     */
    private void saisirAbsence(AbsenceProfesseur absence, String titre, boolean creation) {
        // Every field is pre-filled from the given absence, so the same form serves both creation
        // and correction.
        CalendarDatePicker champDate = PickerFactory.creerDatePicker(absence.getDate());
        TimePicker champDebut = PickerFactory.creerTimePicker(absence.getHeureDebut());
        TimePicker champFin = PickerFactory.creerTimePicker(absence.getHeureFin());
        JCheckBox champJustifie = new JCheckBox(
                Messages.texte("remuneration.champ.justifie"), absence.estJustifie());
        JTextField champMotif = new JTextField(
                absence.getMotif() == null ? "" : absence.getMotif(), 24);
        // A deduction of zero or less shows an empty field rather than 0.
        JTextField champRetenue = new JTextField(absence.getMontantRetenue() > 0
                ? FormatMonnaie.formaterSansDevise(absence.getMontantRetenue()) : "", 12);

        // « Quand » au-dessus, « Pourquoi » en dessous.
        GrilleFormulaire quand = new GrilleFormulaire(Messages.texte("remuneration.bloc.quand"), 3);
        quand.ajouterChamp(Messages.texte("remuneration.champ.date"), champDate);
        quand.ajouterChamp(Messages.texte("remuneration.champ.deFacultatif"), champDebut);
        quand.ajouterChamp(Messages.texte("remuneration.champ.aFacultatif"), champFin);

        GrilleFormulaire pourquoi = new GrilleFormulaire(Messages.texte("remuneration.bloc.pourquoi"), 2);
        pourquoi.ajouterCellule(champJustifie);
        pourquoi.ajouterChamp(Messages.texte("remuneration.champ.motif"), champMotif);
        pourquoi.ajouterChamp(Messages.texte("remuneration.champ.retenue"), champRetenue);

        JPanel formulaire = new JPanel(new BorderLayout(0, 4));
        formulaire.setOpaque(false);
        formulaire.add(quand, BorderLayout.NORTH);
        formulaire.add(pourquoi, BorderLayout.CENTER);

        // Any result other than 0 is a cancel, and the absence object is left untouched.
        if (FormulaireEntiteDialog.afficher(this, titre, formulaire,
                Messages.texte("commun.action.enregistrer")) != 0) {
            return;
        }
        LocalDate date = champDate.getDate();
        // Only the date is mandatory; the start and end times may stay empty.
        if (date == null) {
            afficherErreur(Messages.texte("remuneration.erreur.dateAbsenceRequise"));
            return;
        }
        double retenue;
        try {
            // A parsing error comes back as a ServiceException whose message is shown as is; up to
            // this point nothing on the absence has been changed.
            retenue = lireRetenue(champRetenue.getText());
        } catch (ServiceException ex) {
            afficherErreur(ex.getMessage());
            return;
        }

        // From here the passed object itself is updated; when correcting, it is the same object
        // held in the journal cache.
        absence.setDate(date);
        absence.setHeureDebut(champDebut.getTime());
        absence.setHeureFin(champFin.getTime());
        absence.setJustifie(champJustifie.isSelected());
        // A blank reason is stored as null, otherwise trimmed; the detail dialog then shows the
        // no-reason label.
        absence.setMotif(champMotif.getText().isBlank() ? null : champMotif.getText().trim());
        absence.setMontantRetenue(retenue);

        // The creation flag chooses insert or update inside the task.
        TacheAsync.executerAction(this, () -> {
            if (creation) {
                absenceController.enregistrerAbsence(absence);
            } else {
                absenceController.modifierAbsence(absence);
            }
        }, () -> {
            ToastNotifier.succes(Messages.texte("commun.succes.titre"),
                    Messages.texte(creation ? "remuneration.succes.absence"
                            : "remuneration.succes.absenceModifiee"));
            // Follows the entered date, which a correction may have moved to another month.
            allerAuMoisDe(date);
        });
    }

    /** Lit la retenue saisie : un champ vide vaut zéro, tout ce que le format monétaire ne comprend pas est signalé. */
    private double lireRetenue(String saisie) {
        // Null or blank means no deduction, so 0 is returned.
        if (saisie == null || saisie.isBlank()) {
            return 0;
        }
        double montant;
        try {
            montant = FormatMonnaie.lireMontant(saisie);
        } catch (IllegalArgumentException ex) {
            throw new ServiceException(Messages.texte("remuneration.erreur.montantInvalide",
                    Messages.texte("remuneration.champ.retenue"), ex.getMessage()));
        }
        // Zero is allowed here, unlike in parserMontant; only negative amounts are refused.
        if (montant < 0) {
            throw new ServiceException(Messages.texte("remuneration.erreur.retenueNegative"));
        }
        return montant;
    }

    // ════════════════════════════════════════════════════════════════
    //  Le mode de rémunération et le taux
    // ════════════════════════════════════════════════════════════════

    /** Définit le mode (horaire / salaire fixe) et, facultativement, un nouveau taux horaire avec sa date d'effet. */
    private void ouvrirModeEtTaux() {
        Professeur professeur = professeurSelectionne();
        if (professeur == null) {
            afficherErreur(Messages.texte("remuneration.erreur.professeurRequis"));
            return;
        }
        JRadioButton radioHoraire = new JRadioButton(
                LibellesMetier.modeRemuneration("HORAIRE"));
        JRadioButton radioSalaireFixe = new JRadioButton(
                LibellesMetier.modeRemuneration("SALAIRE_FIXE"));
        ButtonGroup groupe = new ButtonGroup();
        groupe.add(radioHoraire);
        groupe.add(radioSalaireFixe);
        JTextField champSalaireFixe = new JTextField(12);
        JTextField champTaux = new JTextField(12);
        // The effective date for a new rate defaults to today.
        CalendarDatePicker champDateEffet = PickerFactory.creerDatePicker(LocalDate.now());

        // A missing configuration counts as hourly, so the hourly radio starts selected and the
        // salary field disabled.
        boolean salaireFixe = configurationCourante != null && configurationCourante.estSalaireFixe();
        radioSalaireFixe.setSelected(salaireFixe);
        radioHoraire.setSelected(!salaireFixe);
        champSalaireFixe.setEnabled(salaireFixe);
        if (salaireFixe) {
            // Only a fixed-salary configuration pre-fills the amount; the rate field always starts
            // empty.
            champSalaireFixe.setText(FormatMonnaie.formaterSansDevise(configurationCourante.getMontantSalaireFixe()));
        }
        // The salary field is enabled only while fixed salary is chosen.
        radioHoraire.addActionListener(e -> champSalaireFixe.setEnabled(false));
        radioSalaireFixe.addActionListener(e -> champSalaireFixe.setEnabled(true));

        JPanel choix = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        choix.setOpaque(false);
        choix.add(radioHoraire);
        choix.add(radioSalaireFixe);

        GrilleFormulaire blocMode = new GrilleFormulaire(Messages.texte("remuneration.bloc.mode"), 2);
        blocMode.ajouterCellule(choix);
        blocMode.ajouterChamp(Messages.texte("remuneration.champ.montantSalaireFixe"), champSalaireFixe);

        GrilleFormulaire blocTaux = new GrilleFormulaire(Messages.texte("remuneration.bloc.taux"), 2);
        blocTaux.ajouterChamp(Messages.texte("remuneration.champ.nouveauTaux"), champTaux);
        blocTaux.ajouterChamp(Messages.texte("remuneration.champ.aPartirDu"), champDateEffet);

        JPanel formulaire = new JPanel(new BorderLayout(0, 4));
        formulaire.setOpaque(false);
        formulaire.add(blocMode, BorderLayout.NORTH);
        formulaire.add(blocTaux, BorderLayout.CENTER);

        // Any result other than 0 cancels, and nothing is sent.
        if (FormulaireEntiteDialog.afficher(this, Messages.texte("remuneration.dialogue.modeEtTaux"),
                formulaire, Messages.texte("commun.action.enregistrer")) != 0) {
            return;
        }
        // These controller calls run directly in the handler, not through TacheAsync; any
        // ServiceException, including parsing errors raised by parserMontant, ends in one error
        // dialog.
        try {
            String mode = radioSalaireFixe.isSelected()
                    ? "SALAIRE_FIXE"
                    : "HORAIRE";
            // Hourly mode sends a null amount, and fixed salary requires an amount greater than
            // zero.
            Double montantFixe = radioSalaireFixe.isSelected()
                    ? parserMontant(champSalaireFixe.getText(), Messages.texte("remuneration.champ.salaireFixe"))
                    : null;
            // The mode is sent first; the rate below is optional.
            remunerationController.definirModeRemuneration(professeur.getId(), mode, montantFixe);
            // An empty rate field leaves the rate history untouched.
            if (!champTaux.getText().isBlank()) {
                LocalDate dateEffet = champDateEffet.getDate();
                if (dateEffet == null) {
                    afficherErreur(Messages.texte("remuneration.erreur.dateEffetRequise"));
                    return;
                }
                // The new rate takes effect on dateEffet; tauxApplicable picks it for sessions on
                // or after that date.
                remunerationController.definirTauxHoraire(professeur.getId(),
                        parserMontant(champTaux.getText(), Messages.texte("remuneration.champ.tauxHoraire")),
                        dateEffet);
            }
            ToastNotifier.succes(Messages.texte("commun.succes.titre"),
                    Messages.texte("remuneration.succes.mode"));
            // Re-reads the configuration, so the mode label, the tiles and the settlement use the
            // new mode.
            surChangementProfesseur();
        } catch (ServiceException ex) {
            afficherErreur(ex.getMessage());
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  Le règlement : ce qui reste à verser pour la période, converti en versement
    // ════════════════════════════════════════════════════════════════

    /**
     * Règle le mois affiché : <b>le montant n'est pas saisi — il est calculé</b> par le
     * contrôleur, selon le mode (salaire fixe du mois, ou heures de la période). Seul le mode
     * de paiement est demandé ; une erreur du service est affichée telle quelle.
     */
    private void ouvrirReglement() {
        Professeur professeur = professeurSelectionne();
        if (professeur == null) {
            afficherErreur(Messages.texte("remuneration.erreur.professeurRequis"));
            return;
        }
        if (configurationCourante == null) {
            // Sans mode configuré, rien ne peut être réglé.
            afficherErreur(Messages.texte("remuneration.erreur.modeNonConfigure"));
            return;
        }

        // Items are the raw disbursement codes; only their display is translated.
        JComboBox<String> champModeReglement = listeModesDecaissement();

        // The block title carries the name and year of the displayed month.
        GrilleFormulaire formulaire = new GrilleFormulaire(
                Messages.texte("remuneration.bloc.reglementDuMois", libelleDuMoisAffiche()), 2);
        formulaire.ajouterChamp(Messages.texte("remuneration.champ.modePaiement"), champModeReglement);

        // Confirmed only when the dialog returns 0; anything else leaves without paying.
        if (FormulaireEntiteDialog.afficher(this, Messages.texte("remuneration.dialogue.regler"),
                formulaire, Messages.texte("remuneration.action.regler"))
                != 0) {
            return;
        }
        // The raw code, not the displayed label, is sent to the controller.
        String modeReglement = (String) champModeReglement.getSelectedItem();
        try {
            // La date de règlement est aujourd'hui.
            PaiementProfesseur versement = configurationCourante.estSalaireFixe()
                    ? paiementController.payerSalaireFixe(professeur.getId(),
                            moisAffiche.getMonthValue(), moisAffiche.getYear(), LocalDate.now(), modeReglement)
                    : paiementController.payerHeures(professeur.getId(),
                            premierJourDuMois(), dernierJourDuMois(), LocalDate.now(), modeReglement);

            // The toast shows the amount and reference returned by the controller, which computed
            // them.
            ToastNotifier.succes(Messages.texte("commun.succes.titre"),
                    Messages.texte("remuneration.succes.paiement",
                            FormatMonnaie.formater(versement.getMontant()), versement.getReference()));
            // Reloads the view so paid hours and the already-paid and remaining amounts reflect
            // the new payment.
            actualiserTable();
        } catch (ServiceException ex) {
            afficherErreur(ex.getMessage());
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  Les actions sur la ligne sélectionnée : voir, corriger, supprimer
    // ════════════════════════════════════════════════════════════════

    /** L'événement (heure {@link HeureProfesseur} ou absence {@link AbsenceProfesseur}) sous la sélection courante. */
    private Object ligneSelectionnee() {
        // The bounds check turns a negative index, or one past the cache, into null, which the
        // three row actions treat as nothing to do.
        int index = indexGlobalSelectionne();
        return index >= 0 && index < lignesAffichees.size() ? lignesAffichees.get(index) : null;
    }

    /**
     * A read-only message dialog built from the selected row's fields; with no journal row
     * selected it does nothing.
     */
    private void afficherLeDetail() {
        Object ligne = ligneSelectionnee();
        if (ligne instanceof HeureProfesseur heure) {
            JOptionPane.showMessageDialog(this,
                    Messages.texte("remuneration.details.heure.corps",
                            FormatHorodatage.formaterDate(heure.getDate()),
                            heure.getHeureDebut(), heure.getHeureFin(),
                            Messages.texte("remuneration.duree", heure.getDureeHeures()),
                            Messages.texte(heure.estPayee()
                                    ? "remuneration.statut.payee" : "remuneration.statut.faite")),
                    Messages.texte("remuneration.details.heure.titre"), JOptionPane.INFORMATION_MESSAGE);
        } else if (ligne instanceof AbsenceProfesseur absence) {
            // Absence detail: date, times or whole day, justification, reason or its placeholder,
            // and the deduction, which is shown even when zero.
            JOptionPane.showMessageDialog(this,
                    Messages.texte("remuneration.details.absence.corps",
                            FormatHorodatage.formaterDate(absence.getDate()),
                            absence.estJourneeEntiere()
                                    ? Messages.texte("remuneration.horaire.journeeEntiere")
                                    : Messages.texte("remuneration.horaire",
                                            absence.getHeureDebut(), absence.getHeureFin()),
                            Messages.texte(absence.estJustifie()
                                    ? "remuneration.statut.absentJustifie"
                                    : "remuneration.statut.absentNonJustifie"),
                            absence.getMotif() == null
                                    ? Messages.texte("remuneration.motif.aucun") : absence.getMotif(),
                            FormatMonnaie.formater(absence.getMontantRetenue())),
                    Messages.texte("remuneration.details.absence.titre"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /** Corrige la ligne sélectionnée, heure ou absence. */
    private void modifierLaLigne() {
        // Dispatches on the row's type: hours get their own small form, and absences reuse
        // saisirAbsence in correction mode.
        Object ligne = ligneSelectionnee();
        if (ligne instanceof HeureProfesseur heure) {
            modifierUneHeure(heure);
        } else if (ligne instanceof AbsenceProfesseur absence) {
            saisirAbsence(absence, Messages.texte("remuneration.dialogue.modifierAbsence"), false);
        }
    }

    /**
     * The same three fields as a new session, pre-filled from the row; any result other than 0
     * cancels.
     */
    private void modifierUneHeure(HeureProfesseur heure) {
        CalendarDatePicker champDate = PickerFactory.creerDatePicker(heure.getDate());
        TimePicker champDebut = PickerFactory.creerTimePicker(heure.getHeureDebut());
        TimePicker champFin = PickerFactory.creerTimePicker(heure.getHeureFin());
        GrilleFormulaire formulaire = new GrilleFormulaire(null, 3);
        formulaire.ajouterChamp(Messages.texte("remuneration.champ.date"), champDate);
        formulaire.ajouterChamp(Messages.texte("remuneration.champ.de"), champDebut);
        formulaire.ajouterChamp(Messages.texte("remuneration.champ.a"), champFin);
        if (FormulaireEntiteDialog.afficher(this, Messages.texte("remuneration.dialogue.modificationHeure"),
                formulaire, Messages.texte("commun.action.enregistrer")) != 0) {
            return;
        }
        // The values are written into the cached object and sent as an update; unlike
        // ouvrirSaisieSeance, no field is checked for null here.
        heure.setDate(champDate.getDate());
        heure.setHeureDebut(champDebut.getTime());
        heure.setHeureFin(champFin.getTime());
        // After the update the current view reloads, and the page stays on the displayed month.
        TacheAsync.executerAction(this, () -> heureController.modifierHeure(heure), this::actualiserTable);
    }

    /** Confirme la suppression de la ligne sélectionnée, puis actualise la table. */
    private void supprimerLaLigne() {
        // Each branch builds a question containing the row's date and a deletion by id for the
        // matching controller.
        Object ligne = ligneSelectionnee();
        if (ligne instanceof HeureProfesseur heure) {
            confirmerEtSupprimer(
                    Messages.texte("remuneration.question.supprimerHeure",
                            FormatHorodatage.formaterDate(heure.getDate())),
                    () -> heureController.supprimerHeure(heure.getId()));
        } else if (ligne instanceof AbsenceProfesseur absence) {
            confirmerEtSupprimer(
                    Messages.texte("remuneration.question.supprimerAbsence",
                            FormatHorodatage.formaterDate(absence.getDate())),
                    () -> absenceController.supprimerAbsence(absence.getId()));
        }
    }

    /**
     * The deletion runs only on an explicit Yes; No or closing the dialog returns without change.
     */
    private void confirmerEtSupprimer(String question, Runnable suppression) {
        int confirmation = JOptionPane.showConfirmDialog(this, question,
                Messages.texte("commun.titre.confirmerSuppression"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirmation != JOptionPane.YES_OPTION) {
            return;
        }
        // The current view reloads once the deletion task has succeeded.
        TacheAsync.executerAction(this, suppression, this::actualiserTable);
    }

    // ════════════════════════════════════════════════════════════════
    //  Composants et libellés partagés
    // ════════════════════════════════════════════════════════════════

    /** La liste des modes de décaissement, libellés comme le reste de l'application. */
    private static JComboBox<String> listeModesDecaissement() {
        // Items are the codes listed in ValeursDecaissement.MODES.
        JComboBox<String> liste = new JComboBox<>(ValeursDecaissement.MODES);
        liste.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> parent, Object valeur,
                                                          int index, boolean selectionne, boolean focus) {
                // Super renders first, which gives the selection colours, then the text is
                // replaced with the payment-mode label; a value that is not a String keeps its
                // default text.
                Component rendu = super.getListCellRendererComponent(parent, valeur, index, selectionne, focus);
                if (valeur instanceof String valeurTexte) {
                    setText(LibellesMetier.modePaiement(valeurTexte));
                }
                return rendu;
            }
        });
        return liste;
    }

    /**
     * La journée à proposer dans une saisie : aujourd'hui quand on regarde le mois en cours,
     * le 1er du mois affiché sinon.
     */
    private LocalDate dateProposeeDansLeMois() {
        // Works because moisAffiche is always day 1: it equals today's 1st exactly when the
        // current month is displayed.
        LocalDate aujourdhui = LocalDate.now();
        return aujourdhui.withDayOfMonth(1).equals(moisAffiche) ? aujourdhui : moisAffiche;
    }

    /** Après un ajout ou une correction, le mois affiché suit la date de la saisie. */
    private void allerAuMoisDe(LocalDate date) {
        // Moves only when the date falls in another month; the reload happens in both cases.
        if (date != null && !date.withDayOfMonth(1).equals(moisAffiche)) {
            // Day 1 keeps the rule on moisAffiche.
            moisAffiche = date.withDayOfMonth(1);
            synchroniserLesChampsDuMois();
        }
        actualiserTable();
    }

    /** Le nom et l'année du mois affiché, repris par la boîte de règlement. */
    private String libelleDuMoisAffiche() {
        // The month name from CalendrierScolaire, followed by the year.
        return CalendrierScolaire.nomDuMois(moisAffiche.getMonthValue()) + " " + moisAffiche.getYear();
    }

    /** Une durée décimale en heures et en minutes, arrondie à la minute. */
    private static String enHeuresEtMinutes(double heuresDecimales) {
        // Example: 2.75 hours gives 165 minutes, so 2 hours 45; 1.999 hours rounds to 120 minutes,
        // so 2 hours with no minutes.
        int minutesEnTout = (int) Math.round(heuresDecimales * 60);
        int heures = minutesEnTout / 60;
        int minutes = minutesEnTout % 60;
        // Whole hours use a shorter message without minutes.
        return minutes == 0
                ? Messages.texte("remuneration.duree.heures", heures)
                : Messages.texte("remuneration.duree.heuresEtMinutes", heures, minutes);
    }

    /** Lit un montant saisi ; zéro ou moins — et tout ce que le parseur ne comprend pas — sont refusés. */
    private double parserMontant(String texte, String champ) {
        // Used for the fixed salary and the hourly rate, both of which must be strictly positive.
        double montant;
        try {
            montant = FormatMonnaie.lireMontant(texte);
        } catch (IllegalArgumentException ex) {
            throw new ServiceException(Messages.texte("remuneration.erreur.montantInvalide",
                    champ, ex.getMessage()));
        }
        // Zero is refused here, unlike in lireRetenue.
        if (montant <= 0) {
            throw new ServiceException(Messages.texte("remuneration.erreur.montantPositif", champ));
        }
        return montant;
    }

    /**
     * The shared error dialog, with the common error title.
     */
    private void afficherErreur(String message) {
        JOptionPane.showMessageDialog(this, message,
                Messages.texte("commun.erreur.titre"), JOptionPane.ERROR_MESSAGE);
    }

    /** Les données d'un mois, chargées d'un bloc par une tâche asynchrone. */
    private record ContenuDuMois(List<HeureProfesseur> heures, List<AbsenceProfesseur> absences,
                                 List<PaiementProfesseur> versements, List<TauxHoraireProfesseur> taux) { }

    /** Rendu des mois du sélecteur par leur nom, pas par leur numéro. */
    private static class RenduNomDuMois extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            // Replaces an Integer month with its name before delegating, so the combo still holds
            // numbers; any other value is shown as its string form.
            String libelle = value instanceof Integer moisNumero
                    ? CalendrierScolaire.nomDuMois(moisNumero) : String.valueOf(value);
            return super.getListCellRendererComponent(list, libelle, index, isSelected, cellHasFocus);
        }
    }
}
