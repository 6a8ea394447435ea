/*
 * Swing screen for recording student payments. Three filters cascade from school year to class to
 * enrolled student. For the chosen student, a background task loads either a per-month list of
 * amounts still due or an annual tuition situation, depending on the class. Three tabs record a
 * single payment, one amount spread over several checked months, or an annual instalment, and only
 * the tabs that fit the class's payment mode are enabled. The fields resteDuParMois,
 * mensualiteEleveSelectionne and situationAnnuelle hold the loaded figures; each successful save
 * reloads them and then offers to produce a PDF receipt.
 */
package com.telbeVo.views.paiementViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.EleveController;
import com.telbeVo.controllers.InscriptionController;
import com.telbeVo.controllers.PaiementController;
import com.telbeVo.controllers.RapportController;
import com.telbeVo.controllers.SituationPaiementController;
import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Inscription;
import com.telbeVo.models.Paiement;
import com.telbeVo.models.ValeursPaiement;
import com.telbeVo.services.dto.LigneSituationMensuelle;
import com.telbeVo.services.dto.ResultatPaiementMensualites;
import com.telbeVo.services.dto.SituationScolariteAnnuelle;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.uikit.pickers.CalendarDatePicker;
import com.telbeVo.utils.CalendrierScolaire;
import com.telbeVo.utils.FormatMonnaie;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.PickerFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PaiementPane extends EcranEntiteTelbeVo {
    /**
     * Only enrolments whose status equals this value are put in the student list;
     * listerElevesInscrits skips all others.
     */
    private static final String STATUS_VALIDEE = "COMPLETED";

    /**
     * Placeholder entry whose value is null. classeFiltreSelectionnee returns null for it, and
     * chargerElevesInscrits then passes a null class id so that the whole year's enrolments are
     * listed.
     */
    private static ComboItem<ClasseScolaire> toutesLesClasses() {
        return new ComboItem<>(null, Messages.texte("commun.filtre.toutesLesClasses"));
    }

    private static String libelleBoutonSimple() {
        return Messages.texte("paiement.action.enregistrer");
    }

    private static String libelleBoutonMulti() {
        return Messages.texte("paiement.action.enregistrerMulti");
    }

    /**
     * One in-progress label is shared by all three save buttons. Each save flow restores its own
     * button label in the last callback it passes to TacheAsync.executer.
     */
    private static String libelleEnregistrementEnCours() {
        return Messages.texte("paiement.statut.enregistrement");
    }

    /**
     * The combo holds the raw business codes from ValeursPaiement, and only the renderer turns
     * them into display labels. getSelectedItem therefore returns the code, which is what gets
     * stored on the payment.
     */
    private static JComboBox<String> listeDeValeursMetier(String[] valeurs, UnaryOperator<String> libelle) {
        JComboBox<String> liste = new JComboBox<>(valeurs);
        liste.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> parent, Object valeur, int index,
                    boolean selectionne, boolean focus) {
                Component rendu = super.getListCellRendererComponent(parent, valeur, index, selectionne, focus);
                // The renderer can be called with a null value when nothing is selected. In that
                // case the default text from the superclass is kept.
                if (valeur instanceof String valeurTexte) {
                    setText(libelle.apply(valeurTexte));
                }
                return rendu;
            }
        });
        return liste;
    }

    /**
     * The array index equals the month number, so index 3 holds the label for month 3. Index 0 is
     * the "not applicable" entry, which enregistrerPaiement saves as month 0.
     */
    private static String[] moisAvecNonApplicable() {
        String[] mois = new String[13];
        mois[0] = Messages.texte("commun.moisNonApplicable");
        for (int numero = 1; numero <= 12; numero++) {
            mois[numero] = CalendrierScolaire.libelleMoisNumerote(numero);
        }
        return mois;
    }

    private final EleveController eleveController = new EleveController();
    private final ClasseScolaireController classeScolaireController = new ClasseScolaireController();
    private final AnneeScolaireController anneeScolaireController = new AnneeScolaireController();
    private final InscriptionController inscriptionController = new InscriptionController();
    private final PaiementController paiementController = new PaiementController();
    private final SituationPaiementController situationPaiementController = new SituationPaiementController();
    private final RapportController rapportController = new RapportController();

    /**
     * The year, class and student combos form a cascade. A change higher up reloads everything
     * below it.
     */
    private final JComboBox<ComboItem<AnneeScolaire>> champAnneeFiltre = new JComboBox<>();

    private final JComboBox<ComboItem<ClasseScolaire>> champClasseFiltre = new JComboBox<>();
    private final JComboBox<ComboItem<Inscription>> champEleveInscrit = new JComboBox<>();
    /**
     * Raised while the code refills the year or class combo, because adding, removing or selecting
     * items fires the combo's action listeners. The listeners check this flag so they do not start
     * a reload on every change.
     */
    private boolean chargementFiltresEnCours;

    private final JComboBox<String> champTypePaiement = listeDeValeursMetier(ValeursPaiement.TYPES,
            LibellesMetier::typePaiement);
    private final JComboBox<String> champMois = new JComboBox<>(moisAvecNonApplicable());
    private final JTextField champMontant = new JTextField();
    private final CalendarDatePicker champDatePaiement = PickerFactory.creerDatePicker();
    private final JComboBox<String> champModePaiement = listeDeValeursMetier(ValeursPaiement.MODES,
            LibellesMetier::modePaiement);
    private final JTextField champReference = new JTextField();

    /**
     * One checkbox per payable month. Position i maps to CalendrierScolaire.MOIS_PAYABLES.get(i),
     * not to month number i, so month numbers must always be taken through that list.
     */
    private final JCheckBox[] champsMoisMultiples = new JCheckBox[CalendrierScolaire.NOMBRE_MOIS_PAYABLES];
    private final JTextField champMontantVerse = new JTextField();
    private final CalendarDatePicker champDatePaiementMulti = PickerFactory.creerDatePicker();
    private final JComboBox<String> champModePaiementMulti = listeDeValeursMetier(ValeursPaiement.MODES,
            LibellesMetier::modePaiement);
    private final JLabel labelTotalMoisCoches = new JLabel(" ");
    private final JLabel labelResteReellementDu = new JLabel(" ");

    private final JTextField champMontantAnnuel = new JTextField();
    private final CalendarDatePicker champDatePaiementAnnuel = PickerFactory.creerDatePicker();
    private final JComboBox<String> champModePaiementAnnuel = listeDeValeursMetier(ValeursPaiement.MODES,
            LibellesMetier::modePaiement);
    /**
     * Rendered as HTML so the situation and the minimum first payment can sit on two lines.
     */
    private final JLabel labelSituationAnnuelle = new JLabel(" ");
    private JButton boutonVersementAnnuel;
    /**
     * Set only when the selected student's class is annual, and reset to null at the start of
     * every student load.
     */
    private SituationScolariteAnnuelle situationAnnuelle;

    private JTabbedPane onglets;
    /**
     * These indices must match the order of the addTab calls in the constructor. Enabling tabs and
     * choosing the main button both rely on them.
     */
    private static final int ONGLET_UN_MOIS = 0;
    private static final int ONGLET_PLUSIEURS_MOIS = 1;
    private static final int ONGLET_ANNUEL = 2;

    private final JLabel labelMensualite = new JLabel(" ");

    /**
     * Maps each month number to the amount still due, filled from the monthly situation lines. It
     * is empty while a load is running, when no student is selected and for annual classes, and
     * the multi-month checks are skipped when it is empty.
     */
    private final Map<Integer, Double> resteDuParMois = new HashMap<>();
    /**
     * Zero when no student is selected or the class is annual. A value of zero or less hides the
     * multi-month totals and skips the overpayment and shortfall checks.
     */
    private double mensualiteEleveSelectionne;

    private JButton boutonEnregistrer;
    private JButton boutonMultiMois;

    public PaiementPane() {
        super(com.telbeVo.langues.Messages.texte("fenetre.menu.finance"),
                com.telbeVo.langues.Messages.texte("fenetre.nav.paiements"));
        JPanel zoneFiltre = new JPanel(new BorderLayout(0, 12));
        zoneFiltre.add(construireLigneEleve(), BorderLayout.NORTH);

        // The tab builders create the three save buttons. They must run before setBoutonPrincipal
        // and the change listener, which use those button fields.
        onglets = new JTabbedPane();
        onglets.addTab(Messages.texte("paiement.onglet.unMois"), construireOngletPaiementSimple());
        onglets.addTab(Messages.texte("paiement.onglet.plusieursMois"), construireOngletPaiementMultiMois());
        onglets.addTab(Messages.texte("paiement.onglet.annuel"), construireOngletScolariteAnnuelle());
        // The annual tab stays disabled until a student in an annual class has been loaded;
        // adapterLesOngletsALaModalite toggles it afterwards.
        onglets.setEnabledAt(ONGLET_ANNUEL, false);
        zoneFiltre.add(onglets, BorderLayout.CENTER);
        setZoneFiltrePersonnalisee(zoneFiltre);

        masquerLeTableau();
        // Each time the tab changes, the save button of the tab now shown becomes the screen's
        // main button. The local variable only holds the button chosen in the switch.
        onglets.addChangeListener(e -> {
            JButton boutonMultiMois;
            switch (onglets.getSelectedIndex()) {
                case ONGLET_PLUSIEURS_MOIS -> boutonMultiMois = this.boutonMultiMois;
                case ONGLET_ANNUEL -> boutonMultiMois = boutonVersementAnnuel;
                default -> boutonMultiMois = boutonEnregistrer;
            }
            setBoutonPrincipal(boutonMultiMois);
        });
        setBoutonPrincipal(boutonEnregistrer);

        // Starts the cascade: years, then classes, then students, then the selected student's
        // situation.
        chargerFiltresPuisEleves();
        champDatePaiement.setDate(LocalDate.now());
        champDatePaiementMulti.setDate(LocalDate.now());
        champDatePaiementAnnuel.setDate(LocalDate.now());
        // The reference is read-only. After a single payment is saved it is filled with the
        // reference returned by the controller.
        champReference.setEditable(false);
        champReference.setToolTipText(Messages.texte("paiement.infobulle.referenceAuto"));
    }

    private JPanel construireLigneEleve() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 8, 4, 8);
        c.fill = GridBagConstraints.HORIZONTAL;

        c.gridx = 0;
        c.gridy = 0;
        panel.add(champEtiquette(Messages.texte("commun.champ.anneeScolaire")), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(champAnneeFiltre, c);
        c.weightx = 0;

        c.gridx = 2;
        panel.add(champEtiquette(Messages.texte("commun.champ.classe")), c);
        c.gridx = 3;
        c.weightx = 1;
        panel.add(champClasseFiltre, c);
        c.weightx = 0;

        c.gridx = 0;
        c.gridy = 1;
        panel.add(champEtiquette(Messages.texte("paiement.champ.eleveInscrit")), c);
        c.gridx = 1;
        c.gridwidth = 2;
        c.weightx = 1;
        panel.add(champEleveInscrit, c);
        c.gridwidth = 1;
        c.weightx = 0;

        JButton boutonSituation = new JButton(Messages.texte("paiement.action.voirSituation"));
        boutonSituation.addActionListener(e -> afficherSituationEleve());
        c.gridx = 3;
        panel.add(boutonSituation, c);

        // Changes made by the user reload the level below. Changes made by code while the flag is
        // raised are ignored, and that code starts the next step itself.
        champAnneeFiltre.addActionListener(e -> {
            if (!chargementFiltresEnCours) {
                chargerClassesDuFiltre();
            }
        });
        champClasseFiltre.addActionListener(e -> {
            if (!chargementFiltresEnCours) {
                chargerElevesInscrits();
            }
        });
        // This label shows the monthly amount and yearly total for a monthly class, or the class's
        // annual amount for an annual class.
        labelMensualite.setFont(labelMensualite.getFont().deriveFont(Font.BOLD, 13f));
        c.gridx = 1;
        c.gridy = 2;
        c.gridwidth = 3;
        panel.add(labelMensualite, c);
        c.gridwidth = 1;

        return panel;
    }

    /**
     * Kept in a field so the same listener object can be removed before the student combo is
     * refilled and added again afterwards.
     */
    private final ActionListener ecouteurEleveInscrit = e -> chargerSituationEleveSelectionne();

    /**
     * Clears every loaded figure and blanks both displays before anything else, so the previous
     * student's amounts are never shown or used while the new load runs.
     */
    private void chargerSituationEleveSelectionne() {
        resteDuParMois.clear();
        mensualiteEleveSelectionne = 0;
        situationAnnuelle = null;
        labelSituationAnnuelle.setText(" ");
        actualiserMontantsAttendus();
        // When the list is empty nothing is selected, and the screen stays in its cleared state.
        ComboItem<Inscription> inscriptionChoisie = (ComboItem<Inscription>) champEleveInscrit.getSelectedItem();
        if (inscriptionChoisie == null) {
            labelMensualite.setText(" ");
            return;
        }

        Inscription inscription = inscriptionChoisie.getValeur();
        labelMensualite.setText(Messages.texte("paiement.statut.mensualiteChargement"));

        // The background work chooses by class mode. A null result means the class of the
        // enrolment could not be found.
        TacheAsync
                .executer(this, () -> {
                    ClasseScolaire classe = classeScolaireController.getClasseById(inscription.getIdClasse());
                    if (classe == null) {
                        return null;
                    }
                    if (classe.estAnnuelle()) {

                        // For an annual class the monthly lines are an empty list, so
                        // resteDuParMois stays empty and the multi-month checks do not apply.
                        return new SituationEleve(classe, List.of(),
                                situationPaiementController.situationScolariteAnnuelle(inscription.getIdEleve(),
                                        classe.getId()));
                    }

                    return new SituationEleve(classe,
                            situationPaiementController.calculerSituationAnnuelleEleve(inscription.getIdEleve(),
                                    classe.getId(), inscription.getIdAnnee()),
                            null);
                }, situation -> {
                    if (situation == null) {
                        labelMensualite.setText(Messages.texte("paiement.erreur.classeIntrouvableMensualite"));
                        return;
                    }
                    // Tabs are switched to the class mode before the figures are shown. This is
                    // the only place that enables the annual tab.
                    adapterLesOngletsALaModalite(situation.classe());
                    if (situation.annuelle() != null) {
                        situationAnnuelle = situation.annuelle();
                        afficherSituationAnnuelle(situation.classe());
                        return;
                    }
                    // Monthly case. The label shows the monthly amount and that amount times
                    // NOMBRE_MOIS_PAYABLES; for example 15,000 a month over N payable months shows
                    // 15,000 × N. A class with no monthly amount gets the "none" message instead.
                    mensualiteEleveSelectionne = situation.classe().getMontantMensualite();
                    // Cleared again right before filling, so only the lines of this result end up
                    // in the map.
                    resteDuParMois.clear();
                    for (LigneSituationMensuelle ligne : situation.lignes()) {
                        resteDuParMois.put(ligne.getMois(), ligne.getMontantDu());
                    }
                    labelMensualite.setText(mensualiteEleveSelectionne > 0
                            ? Messages.texte("paiement.mensualite.detail",
                                    situation.classe().getNom(),
                                    FormatMonnaie.formater(mensualiteEleveSelectionne),
                                    CalendrierScolaire.NOMBRE_MOIS_PAYABLES,
                                    FormatMonnaie.formater(mensualiteEleveSelectionne
                                            * CalendrierScolaire.NOMBRE_MOIS_PAYABLES))
                            : Messages.texte("paiement.mensualite.aucune", situation.classe().getNom()));
                    // Recomputed now that the monthly amount and remaining amounts are known,
                    // since months may already be checked.
                    actualiserMontantsAttendus();
                });
    }

    /**
     * Result of the background load. For an annual class lignes is empty and annuelle is set; for
     * a monthly class annuelle is null and lignes holds the per-month amounts due.
     */
    private record SituationEleve(ClasseScolaire classe,
                                  List<LigneSituationMensuelle> lignes,
                                  SituationScolariteAnnuelle annuelle) {
    }

    /**
     * Enables either the multi-month tab or the annual tab, never both; the single-month tab
     * always stays enabled. If the tab on display has just been disabled, another one is selected,
     * which also fires the change listener that updates the main button.
     */
    private void adapterLesOngletsALaModalite(ClasseScolaire classe) {
        boolean annuelle = classe.estAnnuelle();
        onglets.setEnabledAt(ONGLET_PLUSIEURS_MOIS, !annuelle);
        onglets.setEnabledAt(ONGLET_ANNUEL, annuelle);
        int courant = onglets.getSelectedIndex();
        if (annuelle && courant == ONGLET_PLUSIEURS_MOIS) {
            onglets.setSelectedIndex(ONGLET_ANNUEL);
        } else if (!annuelle && courant == ONGLET_ANNUEL) {
            onglets.setSelectedIndex(ONGLET_UN_MOIS);
        }
    }

    private void afficherSituationAnnuelle(ClasseScolaire classe) {
        labelMensualite.setText(Messages.texte("paiement.annuel.classe",
                classe.getNom(), FormatMonnaie.formater(classe.getMontantAnnuel())));

        String reste = Messages.texte("paiement.annuel.situation",
                FormatMonnaie.formater(situationAnnuelle.totalVerse()),
                situationAnnuelle.versements().size(),
                FormatMonnaie.formater(situationAnnuelle.reste()));
        // The minimum line is added only while no first instalment has been made and the minimum
        // is above zero. Otherwise this part is an empty string.
        String minimum = !situationAnnuelle.premierVersementFait()
                && situationAnnuelle.minimumPremierVersement() > 0
                        ? "<br>" + Messages.texte("paiement.annuel.minimumPremierVersement",
                                FormatMonnaie.formater(situationAnnuelle.minimumPremierVersement()))
                        : "";
        // The HTML wrapper makes the label honour the line break added before the minimum.
        labelSituationAnnuelle.setText("<html>" + reste + minimum + "</html>");
    }

    /**
     * Shared helper that builds every field caption in the three tabs and the filter row with the
     * same plain 13-point font.
     */
    private JLabel champEtiquette(String texte) {
        JLabel label = new JLabel(texte);
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 13f));
        return label;
    }

    private JPanel construireOngletPaiementSimple() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 8, 6, 8);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        int ligne = 0;

        c.gridx = 0;
        c.gridy = ligne;
        panel.add(champEtiquette(Messages.texte("paiement.champ.typePaiement")), c);
        c.gridx = 1;
        panel.add(champTypePaiement, c);
        c.gridx = 2;
        panel.add(champEtiquette(Messages.texte("paiement.champ.moisConcerne")), c);
        c.gridx = 3;
        panel.add(champMois, c);
        ligne++;

        c.gridx = 0;
        c.gridy = ligne;
        panel.add(champEtiquette(Messages.texte("paiement.champ.montant")), c);
        c.gridx = 1;
        panel.add(champMontant, c);
        c.gridx = 2;
        panel.add(champEtiquette(Messages.texte("paiement.champ.modePaiement")), c);
        c.gridx = 3;
        panel.add(champModePaiement, c);
        ligne++;

        c.gridx = 0;
        c.gridy = ligne;
        panel.add(champEtiquette(Messages.texte("paiement.champ.date")), c);
        c.gridx = 1;
        panel.add(champDatePaiement, c);
        c.gridx = 2;
        panel.add(champEtiquette(Messages.texte("paiement.champ.referenceAuto")), c);
        c.gridx = 3;
        panel.add(champReference, c);
        ligne++;

        // Registered with EtatConnexionUI as a write button, as are the multi-month and annual
        // save buttons.
        boutonEnregistrer = new JButton(libelleBoutonSimple());
        boutonEnregistrer.addActionListener(e -> enregistrerPaiement());
        c.gridx = 3;
        c.gridy = ligne;
        c.anchor = GridBagConstraints.EAST;
        panel.add(boutonEnregistrer, c);
        EtatConnexionUI.enregistrerBoutonEcriture(boutonEnregistrer);

        return panel;
    }

    /**
     * Checks run in this order: student, amount, date. Any failure shows an error and returns
     * before the button is disabled, so no request is sent.
     */
    private void enregistrerPaiement() {
        ComboItem<Inscription> inscriptionChoisie = (ComboItem<Inscription>) champEleveInscrit.getSelectedItem();
        if (inscriptionChoisie == null) {
            afficherErreur(Messages.texte("paiement.erreur.eleveNonSelectionne"));
            return;
        }

        double montant;
        try {
            // lireMontant reports a bad amount by throwing IllegalArgumentException. Its message
            // is shown to the user as it is.
            montant = FormatMonnaie.lireMontant(champMontant.getText());
        } catch (IllegalArgumentException ex) {
            afficherErreur(ex.getMessage());
            return;
        }

        LocalDate datePaiement = champDatePaiement.getDate();
        if (datePaiement == null) {
            afficherErreur(Messages.texte("paiement.erreur.dateRequise"));
            return;
        }
        // The selected index is the month number: index 0 means not applicable, and index 1 to 12
        // is that month.
        int mois = champMois.getSelectedIndex();

        Inscription inscription = inscriptionChoisie.getValeur();
        Paiement paiement = new Paiement();
        paiement.setIdEleve(inscription.getIdEleve());
        paiement.setIdInscription(inscription.getId());
        paiement.setTypePaiement((String) champTypePaiement.getSelectedItem());
        paiement.setMois(mois);
        paiement.setMontant(montant);
        // The date picker gives only a day, so the payment is timestamped at midnight of that day.
        paiement.setDatePaiement(datePaiement.atStartOfDay());
        paiement.setModePaiement((String) champModePaiement.getSelectedItem());
        // The reference is left empty here. The payment returned by the controller carries the
        // reference, which the success callback shows in the toast and the read-only field.
        paiement.setReference("");

        // The button stays disabled while the save runs, which blocks a second click. The last
        // callback puts back both its enabled state and its label.
        boutonEnregistrer.setEnabled(false);
        boutonEnregistrer.setText(libelleEnregistrementEnCours());
        TacheAsync.executer(this, () -> paiementController.enregistrerPaiement(paiement), paiementEnregistre -> {
            ToastNotifier.succes(
                    Messages.texte("paiement.succes.titre"),
                    Messages.texte("paiement.succes.corps", paiementEnregistre.getReference()));
            champMontant.setText("");
            champReference.setText(paiementEnregistre.getReference());
            // Reloads the situation so the amounts due and the multi-month totals include the new
            // payment before the receipt prompt appears.
            chargerSituationEleveSelectionne();
            proposerGenerationRecu(paiementEnregistre, inscription);
        },
                () -> {
                    boutonEnregistrer.setEnabled(true);
                    boutonEnregistrer.setText(libelleBoutonSimple());
                });
    }

    private JPanel construireOngletPaiementMultiMois() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 8, 6, 8);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;

        // Checkboxes are laid out in a grid of two rows of five.
        JPanel panneauMois = new JPanel(new GridLayout(2, 5, 8, 6));
        for (int i = 0; i < CalendrierScolaire.NOMBRE_MOIS_PAYABLES; i++) {
            int mois = CalendrierScolaire.MOIS_PAYABLES.get(i);
            champsMoisMultiples[i] = new JCheckBox(CalendrierScolaire.nomDuMois(mois));
            // Any tick or untick recomputes the total and the remaining amount shown under the
            // grid.
            champsMoisMultiples[i].addActionListener(e -> actualiserMontantsAttendus());
            panneauMois.add(champsMoisMultiples[i]);
        }
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 4;
        panel.add(champEtiquette(Messages.texte("paiement.multi.moisAPayer")), c);
        c.gridy = 1;
        panel.add(panneauMois, c);
        c.gridwidth = 1;

        JButton boutonToutAnnee = new JButton(Messages.texte("paiement.multi.cocherAnnee"));
        // Ticks every payable month. Setting the selection in code does not fire the checkbox
        // action listeners, so the totals are refreshed explicitly.
        boutonToutAnnee.addActionListener(e -> {
            for (JCheckBox champ : champsMoisMultiples) {
                champ.setSelected(true);
            }
            actualiserMontantsAttendus();
        });
        c.gridx = 3;
        c.gridy = 2;
        c.anchor = GridBagConstraints.EAST;
        panel.add(boutonToutAnnee, c);
        c.anchor = GridBagConstraints.CENTER;

        labelTotalMoisCoches.setFont(labelTotalMoisCoches.getFont().deriveFont(Font.PLAIN, 12.5f));
        labelResteReellementDu.setFont(labelResteReellementDu.getFont().deriveFont(Font.BOLD, 13f));
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 4;
        c.anchor = GridBagConstraints.WEST;
        panel.add(labelTotalMoisCoches, c);
        c.gridy = 4;
        panel.add(labelResteReellementDu, c);
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.CENTER;

        c.gridx = 0;
        c.gridy = 5;
        panel.add(champEtiquette(Messages.texte("paiement.multi.montantVerse")), c);
        c.gridx = 1;
        panel.add(champMontantVerse, c);
        c.gridx = 2;
        panel.add(champEtiquette(Messages.texte("paiement.champ.modePaiement")), c);
        c.gridx = 3;
        panel.add(champModePaiementMulti, c);

        c.gridx = 0;
        c.gridy = 6;
        panel.add(champEtiquette(Messages.texte("paiement.champ.date")), c);
        c.gridx = 1;
        panel.add(champDatePaiementMulti, c);

        boutonMultiMois = new JButton(libelleBoutonMulti());
        boutonMultiMois.addActionListener(e -> enregistrerPaiementMultiMois());
        c.gridx = 3;
        c.gridy = 7;
        c.anchor = GridBagConstraints.EAST;
        panel.add(boutonMultiMois, c);
        EtatConnexionUI.enregistrerBoutonEcriture(boutonMultiMois);

        return panel;
    }

    /**
     * The gross total is the number of checked months times the monthly amount; three months at
     * 15,000 give 45,000. The "really due" line adds up resteDuParMois for those months and
     * appears only once situation lines have loaded.
     */
    private void actualiserMontantsAttendus() {
        List<Integer> moisCoches = moisSelectionnes();
        if (moisCoches.isEmpty() || mensualiteEleveSelectionne <= 0) {
            labelTotalMoisCoches.setText(" ");
            labelResteReellementDu.setText(" ");
            return;
        }

        double totalBrut = moisCoches.size() * mensualiteEleveSelectionne;
        labelTotalMoisCoches.setText(Messages.texte("paiement.multi.totalCoches",
                moisCoches.size(), FormatMonnaie.formater(mensualiteEleveSelectionne),
                FormatMonnaie.formater(totalBrut)));
        if (resteDuParMois.isEmpty()) {
            labelResteReellementDu.setText(" ");
        } else {
            labelResteReellementDu.setText(Messages.texte("paiement.multi.resteReellementDu",
                    FormatMonnaie.formater(calculerResteDuSurMoisCoches(moisCoches))));
        }
    }

    /**
     * Returns month numbers, not checkbox positions, in MOIS_PAYABLES order.
     */
    private List<Integer> moisSelectionnes() {
        List<Integer> mois = new ArrayList<>();
        for (int i = 0; i < champsMoisMultiples.length; i++) {
            if (champsMoisMultiples[i].isSelected()) {
                mois.add(CalendrierScolaire.MOIS_PAYABLES.get(i));
            }
        }
        return mois;
    }

    /**
     * A month missing from the map counts as zero. For example, checked months with 15,000 and
     * 5,000 due plus one month with no line give 20,000.
     */
    private double calculerResteDuSurMoisCoches(List<Integer> moisCoches) {
        double reste = 0;
        for (int mois : moisCoches) {
            reste += resteDuParMois.getOrDefault(mois, 0.0);
        }
        return reste;
    }

    /**
     * Validates student, months, amount, date and class in that order, then asks for confirmation
     * when the payment does not cover the checked months. Any refusal stops the flow before the
     * button is disabled.
     */
    private void enregistrerPaiementMultiMois() {
        ComboItem<Inscription> inscriptionChoisie = (ComboItem<Inscription>) champEleveInscrit.getSelectedItem();
        if (inscriptionChoisie == null) {
            afficherErreur(Messages.texte("paiement.erreur.eleveNonSelectionne"));
            return;
        }
        Inscription inscription = inscriptionChoisie.getValeur();

        List<Integer> moisSelectionnes = moisSelectionnes();
        if (moisSelectionnes.isEmpty()) {
            afficherErreur(Messages.texte("paiement.erreur.aucunMoisCoche"));
            return;
        }

        double montantVerse;
        try {
            montantVerse = FormatMonnaie.lireMontant(champMontantVerse.getText());
        } catch (IllegalArgumentException ex) {
            afficherErreur(ex.getMessage());
            return;
        }

        LocalDate datePaiement = champDatePaiementMulti.getDate();
        if (datePaiement == null) {
            afficherErreur(Messages.texte("paiement.erreur.dateRequise"));
            return;
        }

        // This lookup runs synchronously, outside TacheAsync. The class's monthly amount is passed
        // to the controller, which uses it to split the amount paid across the checked months.
        ClasseScolaire classe = classeScolaireController.getClasseById(inscription.getIdClasse());
        if (classe == null) {
            afficherErreur(Messages.texte("paiement.erreur.classeIntrouvable"));
            return;
        }

        // Returns false either when the amount exceeds what is due for the whole year or when the
        // user declines an incomplete payment.
        if (!confirmerSiVersementIncomplet(moisSelectionnes, montantVerse)) {
            return;
        }

        boutonMultiMois.setEnabled(false);
        boutonMultiMois.setText(libelleEnregistrementEnCours());
        TacheAsync.executer(this, () -> paiementController.enregistrerPaiementMensualites(
                inscription.getIdEleve(), inscription.getId(), inscription.getIdAnnee(),
                classe.getMontantMensualite(), moisSelectionnes,
                montantVerse, datePaiement, (String) champModePaiementMulti.getSelectedItem()),
                resultat -> {
                    // The summary lists the total recorded, the months covered and the months
                    // fully paid, plus a count of partial payments when there are any.
                    StringBuilder message = new StringBuilder();
                    message.append(Messages.texte("paiement.multi.recap.montant",
                            FormatMonnaie.formater(resultat.getMontantTotalEnregistre()))).append("\n");
                    message.append(Messages.texte("paiement.multi.recap.moisCouverts",
                            libelleMoisCouverts(resultat))).append("\n");
                    if (!resultat.getMoisSoldes().isEmpty()) {
                        message.append(Messages.texte("paiement.multi.recap.moisSoldes",
                                libelleMois(resultat.getMoisSoldes()))).append("\n");
                    }
                    // Payments recorded minus months fully paid gives the partial ones; four
                    // payments with three months settled give one partial payment.
                    int nbPartiels = resultat.getPaiementsEnregistres().size() - resultat.getMoisSoldes().size();
                    if (nbPartiels > 0) {
                        message.append(Messages.texte("paiement.multi.recap.partiels", nbPartiels)).append("\n");
                    }
                    JOptionPane.showMessageDialog(this, message.toString(),
                            Messages.texte("paiement.multi.recap.titre"), JOptionPane.INFORMATION_MESSAGE);
                    // The form is reset and the situation reloaded so the amounts due reflect what
                    // was just recorded.
                    champMontantVerse.setText("");
                    for (JCheckBox champ : champsMoisMultiples) {
                        champ.setSelected(false);
                    }
                    chargerSituationEleveSelectionne();
                    // A receipt is offered only when at least one payment was recorded. The
                    // student is looked up on the calling thread to put on it.
                    if (!resultat.getPaiementsEnregistres().isEmpty()) {
                        Eleve eleve = eleveController.getEleveById(inscription.getIdEleve());
                        proposerGenerationRecuMensualites(resultat, eleve, classe);
                    }
                },
                () -> {
                    boutonMultiMois.setEnabled(true);
                    boutonMultiMois.setText(libelleBoutonMulti());
                });
    }

    /**
     * Returns true without any check when no monthly situation has loaded. If the amount is larger
     * than the whole year's remaining total, it shows an error and returns false. If it covers the
     * checked months it returns true; otherwise the user confirms the shortfall, for example
     * 30,000 due and 20,000 paid leaves 10,000 unpaid.
     */
    private boolean confirmerSiVersementIncomplet(List<Integer> moisSelectionnes, double montantVerse) {
        if (resteDuParMois.isEmpty() || mensualiteEleveSelectionne <= 0) {
            return true;
        }
        if (!verifierVersementNonExcedentaire(montantVerse)) {
            return false;
        }
        double resteDu = calculerResteDuSurMoisCoches(moisSelectionnes);
        if (montantVerse >= resteDu) {
            return true;
        }
        double reliquat = resteDu - montantVerse;
        int choix = JOptionPane.showConfirmDialog(this,
                Messages.texte("paiement.question.versementIncomplet",
                        FormatMonnaie.formater(resteDu),
                        FormatMonnaie.formater(montantVerse),
                        FormatMonnaie.formater(reliquat)),
                Messages.texte("paiement.titre.versementIncomplet"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        return choix == JOptionPane.YES_OPTION;
    }

    /**
     * Lists the month of each recorded payment, in the order the result returns them.
     */
    private String libelleMoisCouverts(com.telbeVo.services.dto.ResultatPaiementMensualites resultat) {
        return libelleMois(resultat.getPaiementsEnregistres().stream().map(Paiement::getMois).toList());
    }

    private String libelleMois(List<Integer> mois) {
        if (mois.isEmpty()) {
            return Messages.texte("commun.moisAucun");
        }
        List<String> noms = new ArrayList<>();
        for (int numero : mois) {
            // Numbers outside 1 to 12, such as the month 0 of a payment with no month, are printed
            // as plain numbers instead of month names.
            noms.add(numero >= 1 && numero <= 12 ? CalendrierScolaire.nomDuMois(numero) : String.valueOf(numero));
        }
        return String.join(", ", noms);
    }

    /**
     * Compares the amount against the sum of every month in resteDuParMois, not only the checked
     * ones. With 50,000 left for the year, a payment of 60,000 is refused; if nothing is left at
     * all, the "student up to date" message is shown instead.
     */
    private boolean verifierVersementNonExcedentaire(double montantVerse) {
        double resteDuAnnee = 0;
        for (double reste : resteDuParMois.values()) {
            resteDuAnnee += reste;
        }
        if (montantVerse <= resteDuAnnee) {
            return true;
        }

        if (resteDuAnnee <= 0) {
            afficherErreur(Messages.texte("paiement.erreur.eleveAJour"));
        } else {
            afficherErreur(Messages.texte("paiement.erreur.versementExcedentaire",
                    FormatMonnaie.formater(montantVerse), FormatMonnaie.formater(resteDuAnnee)));
        }
        return false;
    }

    /**
     * The question states how many payments the receipt will cover. The student and class are
     * checked for null only after the user says yes; a missing PDF shows the shared PDF failure
     * dialog.
     */
    private void proposerGenerationRecuMensualites(
            com.telbeVo.services.dto.ResultatPaiementMensualites resultat,
            Eleve eleve,
            ClasseScolaire classe) {
        int choix = JOptionPane.showConfirmDialog(this,
                Messages.texte("paiement.question.genererRecuMois",
                        resultat.getPaiementsEnregistres().size()),
                Messages.texte("paiement.titre.genererRecu"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (choix != JOptionPane.YES_OPTION) {
            return;
        }

        if (eleve == null || classe == null) {
            afficherErreur(Messages.texte("paiement.erreur.eleveOuClasseIntrouvableRecu"));
            return;
        }
        File pdf = rapportController.genererRecuMensualitesPdf(resultat, eleve, classe);
        if (pdf != null) {
            rapportController.ouvrirPdf(pdf);
        } else {
            JOptionPane.showMessageDialog(this, Messages.texte("commun.erreur.echecPdf"),
                    Messages.texte("commun.titre.echecPdf"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private JPanel construireOngletScolariteAnnuelle() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 8, 6, 8);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;

        // Same bold 13-point font as the monthly label, so the annual situation stands out above
        // the form.
        labelSituationAnnuelle.setFont(labelSituationAnnuelle.getFont().deriveFont(Font.BOLD, 13f));
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 4;
        panel.add(labelSituationAnnuelle, c);
        c.gridwidth = 1;

        c.gridx = 0;
        c.gridy = 1;
        panel.add(champEtiquette(Messages.texte("paiement.annuel.montantVerse")), c);
        c.gridx = 1;
        panel.add(champMontantAnnuel, c);
        c.gridx = 2;
        panel.add(champEtiquette(Messages.texte("paiement.champ.modePaiement")), c);
        c.gridx = 3;
        panel.add(champModePaiementAnnuel, c);

        c.gridx = 0;
        c.gridy = 2;
        panel.add(champEtiquette(Messages.texte("paiement.champ.date")), c);
        c.gridx = 1;
        panel.add(champDatePaiementAnnuel, c);

        // The annual button's label comes from its own message key, which its restore callback
        // reuses instead of the shared single-payment label.
        boutonVersementAnnuel = new JButton(Messages.texte("paiement.annuel.action.enregistrer"));
        boutonVersementAnnuel.addActionListener(e -> enregistrerVersementAnnuel());
        c.gridx = 3;
        c.gridy = 3;
        c.anchor = GridBagConstraints.EAST;
        panel.add(boutonVersementAnnuel, c);
        EtatConnexionUI.enregistrerBoutonEcriture(boutonVersementAnnuel);

        return panel;
    }

    /**
     * Follows the single-payment flow: student, amount, date. There is no overpayment check
     * against the annual situation on this side; the controller receives the amount as entered.
     */
    private void enregistrerVersementAnnuel() {
        ComboItem<Inscription> inscriptionChoisie = (ComboItem<Inscription>) champEleveInscrit.getSelectedItem();
        if (inscriptionChoisie == null) {
            afficherErreur(Messages.texte("paiement.erreur.eleveNonSelectionne"));
            return;
        }

        double montant;
        try {
            montant = FormatMonnaie.lireMontant(champMontantAnnuel.getText());
        } catch (IllegalArgumentException ex) {
            afficherErreur(ex.getMessage());
            return;
        }

        LocalDate datePaiement = champDatePaiementAnnuel.getDate();
        if (datePaiement == null) {
            afficherErreur(Messages.texte("paiement.erreur.dateRequise"));
            return;
        }

        Inscription inscription = inscriptionChoisie.getValeur();
        // The mode is read on the calling thread before the task starts, so the recorded mode is
        // the one selected at click time.
        String mode = (String) champModePaiementAnnuel.getSelectedItem();
        boutonVersementAnnuel.setEnabled(false);
        boutonVersementAnnuel.setText(libelleEnregistrementEnCours());
        TacheAsync
                .executer(this,
                        () -> paiementController.enregistrerVersementAnnuel(inscription.getIdEleve(),
                                inscription.getId(), montant, datePaiement, mode),
                        versement -> {
                            ToastNotifier.succes(
                                    Messages.texte("paiement.succes.titre"),
                                    Messages.texte("paiement.succes.corps", versement.getReference()));
                            champMontantAnnuel.setText("");
                            // Reloading refreshes situationAnnuelle, so the total paid, the
                            // remaining amount and the minimum-first-payment line update.
                            chargerSituationEleveSelectionne();
                            proposerGenerationRecu(versement, inscription);
                        },
                        () -> {
                            boutonVersementAnnuel.setEnabled(true);
                            boutonVersementAnnuel.setText(Messages.texte("paiement.annuel.action.enregistrer"));
                        });
    }

    /**
     * Fetches the year list and the active year together. The combo is refilled under the suppress
     * flag, and the active year is labelled as such and selected as soon as it is added. Because
     * the flag muted the listener, the class reload is then started directly.
     */
    private void chargerFiltresPuisEleves() {
        TacheAsync
                .executer(this, () -> new AnneesDisponibles(anneeScolaireController.listerAnneesScolaires(),
                        anneeScolaireController.getAnneeActive()), disponibles -> {
                            chargementFiltresEnCours = true;
                            try {
                                champAnneeFiltre.removeAllItems();
                                for (AnneeScolaire annee : disponibles.annees()) {
                                    // Years are matched to the active one by id, not by object
                                    // identity. If there is no active year, nothing is marked and
                                    // the combo keeps its default selection.
                                    boolean estActive = disponibles.active() != null
                                            && annee.getId() == disponibles.active().getId();
                                    champAnneeFiltre.addItem(new ComboItem<>(annee, estActive
                                            ? Messages.texte("commun.annee.active", annee.getLibelle())
                                            : annee.getLibelle()));
                                    if (estActive) {
                                        champAnneeFiltre.setSelectedIndex(champAnneeFiltre.getItemCount() - 1);
                                    }
                                }
                            } finally {
                                // Cleared in finally so that an exception while filling cannot
                                // leave the filter listeners muted for good.
                                chargementFiltresEnCours = false;
                            }
                            chargerClassesDuFiltre();
                        });
    }

    private record AnneesDisponibles(List<AnneeScolaire> annees, AnneeScolaire active) {
    }

    /**
     * Without a year, the class combo holds only the "all classes" placeholder and the student
     * load that follows empties the student list. With a year, the year's classes are fetched in
     * the background and each is labelled with its name and level.
     */
    private void chargerClassesDuFiltre() {
        AnneeScolaire annee = anneeFiltreSelectionnee();
        if (annee == null) {
            chargementFiltresEnCours = true;
            try {
                champClasseFiltre.removeAllItems();
                champClasseFiltre.addItem(toutesLesClasses());
            } finally {
                chargementFiltresEnCours = false;
            }
            chargerElevesInscrits();
            return;
        }
        int idAnnee = annee.getId();
        TacheAsync.executer(this, () -> classeScolaireController.listerClassesParAnnee(idAnnee), classes -> {
            chargementFiltresEnCours = true;
            try {
                champClasseFiltre.removeAllItems();
                champClasseFiltre.addItem(toutesLesClasses());
                for (ClasseScolaire classe : classes) {
                    champClasseFiltre.addItem(new ComboItem<>(classe, classe.getNom() + " (" + classe.getNiveau() + ")"));
                }
                // Always returns to "all classes" after a refill, so the student list covers the
                // whole year until the user picks a class.
                champClasseFiltre.setSelectedIndex(0);
            } finally {
                chargementFiltresEnCours = false;
            }
            // Called directly because the suppress flag kept the class listener from reacting to
            // the refill.
            chargerElevesInscrits();
        });
    }

    private AnneeScolaire anneeFiltreSelectionnee() {
        ComboItem<AnneeScolaire> item = (ComboItem<AnneeScolaire>) champAnneeFiltre.getSelectedItem();
        return item == null ? null : item.getValeur();
    }

    private ClasseScolaire classeFiltreSelectionnee() {
        ComboItem<ClasseScolaire> item = (ComboItem<ClasseScolaire>) champClasseFiltre.getSelectedItem();
        return item == null ? null : item.getValeur();
    }

    /**
     * Captures the year id and class id on the calling thread, so the background query uses the
     * filters as they were when it started.
     */
    private void chargerElevesInscrits() {
        AnneeScolaire annee = anneeFiltreSelectionnee();
        if (annee == null) {
            viderListeDesEleves();
            return;
        }

        ClasseScolaire classe = classeFiltreSelectionnee();
        int idAnnee = annee.getId();
        Integer idClasse = classe == null ? null : classe.getId();
        // A null class id means the "all classes" placeholder is selected; listerElevesInscrits
        // then lists enrolments for the whole year.
        TacheAsync.executer(this, () -> listerElevesInscrits(idAnnee, idClasse), items -> {
            // L'écouteur est détaché pendant le remplissage pour ne pas recharger la situation à chaque ajout
            champEleveInscrit.removeActionListener(ecouteurEleveInscrit);
            champEleveInscrit.removeAllItems();
            for (ComboItem<Inscription> item : items) {
                champEleveInscrit.addItem(item);
            }
            champEleveInscrit.addActionListener(ecouteurEleveInscrit);
            // Loads the situation for whatever the combo now selects after the refill, or clears
            // the figures when the list is empty.
            chargerSituationEleveSelectionne();
        });
    }

    /**
     * Empties the student combo with its listener detached, then clears the loaded figures through
     * the normal student load path.
     */
    private void viderListeDesEleves() {
        champEleveInscrit.removeActionListener(ecouteurEleveInscrit);
        champEleveInscrit.removeAllItems();
        champEleveInscrit.addActionListener(ecouteurEleveInscrit);
        chargerSituationEleveSelectionne();
    }

    /**
     * For each enrolment, the student and the class are looked up one at a time. Enrolments that
     * are not validated, whose student or class is missing, or whose student is flagged deleted
     * are left out. Each label combines matricule, last name, first name and class name.
     */
    private List<ComboItem<Inscription>> listerElevesInscrits(int idAnnee, Integer idClasse) {
        List<ComboItem<Inscription>> items = new ArrayList<>();
        List<Inscription> inscriptions = idClasse == null
                ? inscriptionController.listerInscriptionsParAnnee(idAnnee)
                : inscriptionController.listerInscriptionsParClasse(idClasse, idAnnee);
        for (Inscription inscription : inscriptions) {

            if (!STATUS_VALIDEE.equals(inscription.getStatus())) {
                continue;
            }
            Eleve eleve = eleveController.getEleveById(inscription.getIdEleve());
            ClasseScolaire classe = classeScolaireController.getClasseById(inscription.getIdClasse());

            if (eleve == null || classe == null || eleve.isSupprime()) {
                continue;
            }
            String libelle = eleve.getMatricule() + " — " + eleve.getNom() + " " + eleve.getPrenom()
                    + " (" + classe.getNom() + ")";
            items.add(new ComboItem<>(inscription, libelle));
        }
        return items;
    }

    /**
     * The student and class are looked up synchronously. An annual class opens the annual
     * situation dialog; a monthly class opens the monthly dialog with its per-month lines.
     */
    private void afficherSituationEleve() {
        ComboItem<Inscription> inscriptionChoisie = (ComboItem<Inscription>) champEleveInscrit.getSelectedItem();
        if (inscriptionChoisie == null) {
            afficherErreur(Messages.texte("paiement.erreur.eleveNonSelectionne"));
            return;
        }

        Inscription inscription = inscriptionChoisie.getValeur();
        ClasseScolaire classe = classeScolaireController.getClasseById(inscription.getIdClasse());
        Eleve eleve = eleveController.getEleveById(inscription.getIdEleve());
        if (classe == null || eleve == null) {
            afficherErreur(Messages.texte("paiement.erreur.classeOuEleveIntrouvable"));
            return;
        }

        if (classe.estAnnuelle()) {
            TacheAsync.executer(this,
                    () -> situationPaiementController.situationScolariteAnnuelle(eleve.getId(), classe.getId()),
                    situation -> SituationEleveDialog.afficherAnnuelle(this, eleve, classe, null, situation));
            return;
        }

        TacheAsync.executer(this, () -> situationPaiementController
                .calculerSituationAnnuelleEleve(eleve.getId(), classe.getId(), inscription.getIdAnnee()),
                lignes -> SituationEleveDialog.afficher(this, eleve, classe, lignes));
    }

    /**
     * Public, so other code can offer a receipt for a payment it already holds. On yes,
     * ReeditionRecu builds the PDF and the report controller opens it.
     */
    public void proposerGenerationRecu(Paiement paiement, Inscription inscription) {
        int choix = JOptionPane.showConfirmDialog(this,
                Messages.texte("paiement.question.genererRecu"),
                Messages.texte("paiement.titre.genererRecu"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (choix != JOptionPane.YES_OPTION) {
            return;
        }
        File pdf = new ReeditionRecu().generer(paiement);
        rapportController.ouvrirPdf(pdf);
    }

    /**
     * Reruns the whole cascade from the year list down to the selected student's situation.
     */
    public void rafraichir() {
        chargerFiltresPuisEleves();
    }

    /**
     * Every validation and lookup failure on this screen uses this modal error dialog with the
     * shared error title.
     */
    private void afficherErreur(String message) {
        JOptionPane.showMessageDialog(this, message, Messages.texte("commun.erreur.titre"),
                JOptionPane.ERROR_MESSAGE);
    }
}
