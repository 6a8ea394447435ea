/*
 * Shows the payment history as a paged, filterable table and lets the user view, reprint, edit or
 * delete one payment line. The constructor builds the filters and action buttons, then calls
 * recharger. recharger loads all payments and student names in the background and stores them in
 * the shared lists and map. actualiserTable then filters those in memory into paiementsAffiches,
 * which every action reads through paiementSelectionne to find the selected line. Edit and delete
 * save through the controller and then call recharger again, so the table always shows what is in
 * storage.
 */
package com.telbeVo.views.paiementViews;

import com.telbeVo.controllers.EleveController;
import com.telbeVo.controllers.PaiementController;
import com.telbeVo.controllers.RapportController;
import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Paiement;
import com.telbeVo.models.ValeursPaiement;
import com.telbeVo.services.AuthService;
import com.telbeVo.services.PermissionService;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.uikit.pickers.CalendarDatePicker;
import com.telbeVo.utils.CalendrierScolaire;
import com.telbeVo.utils.FormatMonnaie;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.ConfirmationAdministrateur;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class HistoriquePaiementPane extends EcranEntiteTelbeVo {

    /**
     * Passed to activerPagination; the table shows 25 rows per page, while the total and row count
     * cover every filtered row.
     */
    private static final int LIGNES_PAR_PAGE = 25;

    private final PaiementController paiementController = new PaiementController();
    private final EleveController eleveController = new EleveController();

    /**
     * The "all" entries carry a null value, which valeurChoisie returns as "no filter". They are
     * kept as fields so reinitialiserLesFiltres can select these exact instances again.
     */
    private final ComboItem<String> tousLesTypes = new ComboItem<>(null, Messages.texte("historiquePaiement.filtre.tousLesTypes"));
    private final ComboItem<Integer> tousLesMois = new ComboItem<>(null, Messages.texte("historiquePaiement.filtre.tousLesMois"));

    private final JTextField champRecherche = new JTextField();
    private final JComboBox<ComboItem<String>> champType = new JComboBox<>();
    private final JComboBox<ComboItem<Integer>> champMois = new JComboBox<>();
    private final JButton boutonRechercher = new BoutonActionPrincipale(Messages.texte("commun.action.rechercher"),
            IconeFactory.get("search", 16, Color.WHITE));

    /** Tous les paiements chargés, du plus récent au plus ancien. */
    private final List<Paiement> paiementsCharges = new ArrayList<>();
    /**
     * Maps a student id to "Nom Prenom". Both search and the Élève column use it. recharger
     * replaces its whole content on each load.
     */
    private final Map<Integer, String> nomsDesEleves = new HashMap<>();
    /** Les paiements filtrés, dans l'ordre d'affichage. */
    private final List<Paiement> paiementsAffiches = new ArrayList<>();

    /**
     * Steps run in a set order: pagination, filters and buttons are set up first, and recharger
     * comes last. This matters because actualiserTable reads the filter combos when the data
     * arrives.
     */
    public HistoriquePaiementPane() {
        super(Messages.texte("fenetre.menu.finance"), Messages.texte("fenetre.nav.historiquePaiements"));
        activerPagination(LIGNES_PAR_PAGE);
        construireLesFiltres();

        boutonRechercher.setMnemonic(KeyEvent.VK_R);
        // Search applies the filters to the data already loaded and does not query storage again.
        boutonRechercher.addActionListener(e -> actualiserTable());
        setBoutonPrincipal(boutonRechercher);

        // Consultation du détail d'une ligne (libellés traduits pour le mode/type).
        setOnAfficher(this::afficherDetails);

        // Réédition d'un reçu : régénère le PDF du versement de la ligne sélectionnée,
        // puis l'ouvre.
        JButton boutonReimprimer = new JButton(Messages.texte("historiquePaiement.action.reimprimer"),
                IconeFactory.get("printer", 16, AppTheme.TEXT));
        // The button is passed in so reimprimerLeRecu can disable it while the PDF is generated.
        boutonReimprimer.addActionListener(e -> reimprimerLeRecu(boutonReimprimer));
        addActionBarButton(boutonReimprimer);

        // Modifier et supprimer ne sont proposés qu'aux rôles autorisés sur l'écran des paiements.
        Set<String> rolesConnectes = AuthService.getInstance().getRolesConnectes();
        // Roles are read once, when the screen is built. If the user logs in again with other
        // rights, the buttons change only after a new pane is created.
        if (PermissionService.estAutorise(rolesConnectes,
                PermissionService.Ecran.PAIEMENTS, PermissionService.Action.MODIFIER)) {
            setOnModifier(this::ouvrirModification);
        } else {
            retirerModifier();
        }
        if (PermissionService.estAutorise(rolesConnectes,
                PermissionService.Ecran.PAIEMENTS, PermissionService.Action.SUPPRIMER)) {
            setOnSupprimer(this::supprimer);
        } else {
            retirerSupprimer();
        }

        // Starts the first load; until the callback runs, the row count label shows the loading
        // text.
        recharger();
    }

    /**
     * Fills the type combo with "all", each value of ValeursPaiement.TYPES and one extra type,
     * then the month combo with "all", "not applicable" (value 0) and months 1 to 12.
     */
    private void construireLesFiltres() {
        champType.addItem(tousLesTypes);
        for (String type : ValeursPaiement.TYPES) {
            champType.addItem(new ComboItem<>(type, LibellesMetier.typePaiement(type)));
        }
        // Type supplémentaire proposé au filtre en plus des types courants.
        champType.addItem(new ComboItem<>(
                "SCOLARITE_ANNUELLE", LibellesMetier.typePaiement("SCOLARITE_ANNUELLE")));

        champMois.addItem(tousLesMois);
        // Value 0 is a real filter meaning "no month", which is different from the null "all"
        // entry. Choosing it keeps only payments whose mois is 0.
        champMois.addItem(new ComboItem<>(0,
                Messages.texte("commun.moisNonApplicable")));
        for (int mois = 1; mois <= 12; mois++) {
            champMois.addItem(new ComboItem<>(mois, CalendrierScolaire.nomDuMois(mois)));
        }

        ajouterChampFiltre(Messages.texte("historiquePaiement.champ.recherche"), champRecherche);
        champRecherche.setToolTipText(Messages.texte("historiquePaiement.infobulle.recherche"));
        ajouterChampFiltre(Messages.texte("commun.champ.type"), champType);
        ajouterChampFiltre(Messages.texte("commun.champ.mois"), champMois);
        // Changer de liste filtre la table sans exiger un clic sur « Rechercher ».
        champType.addActionListener(e -> actualiserTable());
        champMois.addActionListener(e -> actualiserTable());

        JButton boutonReinitialiser = new JButton(Messages.texte("historiquePaiement.action.reinitialiser"));
        boutonReinitialiser.addActionListener(e -> reinitialiserLesFiltres());
        ajouterActionFiltre(boutonReinitialiser);
    }

    /**
     * Clearing the combos fires their action listeners, so actualiserTable may run more than once
     * here. Each run gives the same result.
     */
    private void reinitialiserLesFiltres() {
        champRecherche.setText("");
        champType.setSelectedItem(tousLesTypes);
        champMois.setSelectedItem(tousLesMois);
        actualiserTable();
    }

    public void rafraichir() {
        recharger();
    }

    /**
     * Carries both background results to the callback in one value, so the shared fields are only
     * filled in that callback.
     */
    private record ContenuDeLHistorique(List<Paiement> paiements, Map<Integer, String> noms) {}

    /**
     * Charge tous les paiements (du plus récent au plus ancien) et le nom de leur
     * élève ; la table est ensuite filtrée en mémoire (voir {@link #actualiserTable}).
     */
    private void recharger() {
        // Shows the loading text until actualiserTable replaces it with the row count.
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        TacheAsync.executer(this,
                () -> {
                    List<Paiement> paiements = new ArrayList<>(paiementController.listerPaiements());
                    // Newest date first, payments with no date last, and the higher id first when
                    // dates are equal. For example, two payments on the same day with ids 7 and 9
                    // are shown 9, then 7.
                    paiements.sort(Comparator.comparing(Paiement::getDatePaiement,
                                    Comparator.nullsLast(Comparator.reverseOrder()))
                            .thenComparing(Paiement::getId, Comparator.reverseOrder()));
                    Map<Integer, String> noms = new HashMap<>();
                    for (Eleve eleve : eleveController.listerEleves()) {
                        noms.put(eleve.getId(), eleve.getNom() + " " + eleve.getPrenom());
                    }
                    return new ContenuDeLHistorique(paiements, noms);
                },
                contenu -> {
                    // Clears and refills the lists in place instead of swapping them, since the
                    // fields are final. The current filters are then applied again to the new
                    // data.
                    paiementsCharges.clear();
                    paiementsCharges.addAll(contenu.paiements());
                    nomsDesEleves.clear();
                    nomsDesEleves.putAll(contenu.noms());
                    actualiserTable();
                });
    }

    /**
     * Rebuilds paiementsAffiches and the whole table model from paiementsCharges on every call.
     * Because of this, the display order always matches the loaded order, newest first.
     */
    public void actualiserTable() {
        // The search is trimmed and lowercased with Locale.ROOT. For example, "  DuP " becomes
        // "dup", which matches a reference or a student name containing "Dup" or "DUP".
        String recherche = champRecherche.getText().trim().toLowerCase(Locale.ROOT);
        String typeFiltre = valeurChoisie(champType);   // null = tous
        Integer moisFiltre = valeurChoisie(champMois);  // null = tous

        paiementsAffiches.clear();
        for (Paiement paiement : paiementsCharges) {
            if (retenu(paiement, recherche, typeFiltre, moisFiltre)) {
                paiementsAffiches.add(paiement);
            }
        }

        // The total counts every filtered row, not only the current page. With 30 matches and 25
        // rows per page, the total covers all 30.
        Object[][] lignes = new Object[paiementsAffiches.size()][];
        double total = 0;
        for (int i = 0; i < paiementsAffiches.size(); i++) {
            Paiement paiement = paiementsAffiches.get(i);
            total += paiement.getMontant();
            lignes[i] = new Object[]{
                    paiement.getReference(),
                    nomDeLEleve(paiement),
                    LibellesMetier.typePaiement(paiement.getTypePaiement()),
                    CalendrierScolaire.nomDuMoisDePaiement(paiement.getMois()),
                    paiement.getMontant(),               // valeur numérique → tri par montant correct
                    FormatHorodatage.formater(paiement.getDatePaiement()),
                    LibellesMetier.modePaiement(paiement.getModePaiement()),
            };
        }

        setTableModel(new String[]{
                Messages.texte("paiement.colonne.reference"),
                Messages.texte("paiement.colonne.eleve"),
                Messages.texte("paiement.colonne.type"),
                Messages.texte("paiement.colonne.mois"),
                Messages.texte("paiement.colonne.montant"),
                Messages.texte("paiement.colonne.dateHeure"),
                Messages.texte("paiement.colonne.mode"),
        }, lignes);

        // If nothing is filtered out, the plain count is shown. Otherwise both numbers are shown,
        // for example 12 shown out of 80 loaded.
        setRowCountLabel(paiementsAffiches.size() == paiementsCharges.size()
                ? Messages.texte("paiement.compte", paiementsAffiches.size())
                : Messages.texte("historiquePaiement.compte.filtre",
                paiementsAffiches.size(), paiementsCharges.size()));
        setTotalLabel(Messages.texte("historiquePaiement.total", FormatMonnaie.formater(total)));
    }

    /**
     * Type and month are checked first, and an empty search keeps every line that passes them.
     * Otherwise the search text must appear in the reference, where a null reference counts as
     * empty, or in the student name.
     */
    private boolean retenu(Paiement paiement, String recherche, String type, Integer mois) {
        if (type != null && !type.equals(paiement.getTypePaiement())) {
            return false;
        }
        if (mois != null && mois != paiement.getMois()) {
            return false;
        }
        if (recherche.isEmpty()) {
            return true;
        }
        String reference = paiement.getReference() != null
                ? paiement.getReference().toLowerCase(Locale.ROOT) : "";
        return reference.contains(recherche)
                || nomDeLEleve(paiement).toLowerCase(Locale.ROOT).contains(recherche);
    }

    /** Nom de l'élève concerné, ou un libellé de repli si l'élève n'existe plus. */
    private String nomDeLEleve(Paiement paiement) {
        // A student id that is not in the map, such as a deleted student, gets the "student not
        // found" text. Search then matches against that text.
        return nomsDesEleves.getOrDefault(paiement.getIdEleve(), Messages.texte("paiement.eleveIntrouvable"));
    }

    /** Valeur du {@link ComboItem} sélectionné ; {@code null} pour l'entrée « tous ». */
    private static <T> T valeurChoisie(JComboBox<ComboItem<T>> liste) {
        // The unchecked cast holds because only ComboItem<T> entries are ever added to these
        // combos. If nothing is selected, the result is null, which means "all".
        ComboItem<T> choisi = (ComboItem<T>) liste.getSelectedItem();
        return choisi != null ? choisi.getValeur() : null;
    }

    /**
     * The global index from the paginated base screen is used directly as a position in
     * paiementsAffiches. A negative or out-of-range index gives null, and each action then quietly
     * does nothing.
     */
    private Paiement paiementSelectionne() {
        int index = indexGlobalSelectionne();
        return (index >= 0 && index < paiementsAffiches.size()) ? paiementsAffiches.get(index) : null;
    }

    /**
     * Régénère le reçu du versement de la ligne sélectionnée et l'ouvre.
     *
     * <p>La génération relit la base : elle s'exécute hors de l'interface via
     * {@link TacheAsync}, le bouton restant désactivé jusqu'à la fin.
     */
    private void reimprimerLeRecu(JButton bouton) {
        // The line is captured before the task starts, so the receipt is for the row selected at
        // click time.
        Paiement paiement = paiementSelectionne();
        if (paiement == null) {
            return;
        }
        // The button is disabled before the task starts and re-enabled in the last callback, which
        // blocks a second click while the PDF is being built.
        bouton.setEnabled(false);
        TacheAsync.executer(this,
                () -> new ReeditionRecu().generer(paiement),
                pdf -> new RapportController().ouvrirPdf(pdf),
                () -> bouton.setEnabled(true));
    }

    /**
     * Consultation de la ligne sélectionnée : type, mois, montant et mode y sont
     * affichés sous forme de libellés, jamais les codes persistés.
     */
    private void afficherDetails() {
        Paiement paiement = paiementSelectionne();
        if (paiement == null) {
            return;
        }
        // Loads the student directly because the details also show the matricule, which
        // nomsDesEleves does not hold. If no student is found, "-" is shown.
        Eleve eleve = eleveController.getEleveById(paiement.getIdEleve());
        String details = Messages.texte("paiement.details.corps",
                paiement.getReference(),
                eleve != null ? eleve.getNom() + " " + eleve.getPrenom() + " (" + eleve.getMatricule() + ")" : "-",
                LibellesMetier.typePaiement(paiement.getTypePaiement()),
                CalendrierScolaire.nomDuMoisDePaiement(paiement.getMois()),
                FormatMonnaie.formater(paiement.getMontant()),
                FormatHorodatage.formater(paiement.getDatePaiement()),
                LibellesMetier.modePaiement(paiement.getModePaiement()));
        JOptionPane.showMessageDialog(this, details,
                Messages.texte("paiement.details.titre"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Met à jour la ligne SELECTIONNEE sur place — type, mois, montant, mode, date.
     */
    private void ouvrirModification() {
        Paiement paiement = paiementSelectionne();
        if (paiement == null) {
            return;
        }

        // The combo items are the stored codes. RenduLibelleMetier only changes the displayed
        // text, so getSelectedItem returns a code that can be saved as is.
        JComboBox<String> champTypeMod = new JComboBox<>(ValeursPaiement.TYPES);
        champTypeMod.setRenderer(new RenduLibelleMetier(LibellesMetier::typePaiement));
        champTypeMod.setSelectedItem(paiement.getTypePaiement());
        // setSelectedItem ignores a value that is not in the list. A stored type outside TYPES,
        // such as SCOLARITE_ANNUELLE, is therefore appended and selected, so saving does not
        // silently change it to the first type.
        if (paiement.getTypePaiement() != null
                && !paiement.getTypePaiement().equals(champTypeMod.getSelectedItem())) {
            champTypeMod.addItem(paiement.getTypePaiement());
            champTypeMod.setSelectedItem(paiement.getTypePaiement());
        }

        JComboBox<String> champMoisMod = new JComboBox<>(moisAvecNonApplicable());
        // The month list has 13 entries, so the index equals the month number. A stored 0 selects
        // "not applicable", and 13 or -1 also fall back to 0.
        champMoisMod.setSelectedIndex(moisDansLaPlage(paiement.getMois()));

        // The cast drops any decimal part, so 15000.75 is shown as "15000". That value is what
        // gets saved if the field is left unchanged.
        JTextField champMontantMod = new JTextField(String.valueOf((long) paiement.getMontant()), 10);

        JComboBox<String> champModeMod = new JComboBox<>(ValeursPaiement.MODES);
        champModeMod.setRenderer(new RenduLibelleMetier(LibellesMetier::modePaiement));
        champModeMod.setSelectedItem(paiement.getModePaiement());

        CalendarDatePicker champDateMod = PickerFactory.creerDatePicker(
                paiement.getDatePaiement() != null ? paiement.getDatePaiement().toLocalDate() : null);

        // La référence est figée : elle n'est pas modifiable.
        JTextField champReferenceMod = new JTextField(paiement.getReference(), 15);
        champReferenceMod.setEditable(false);
        champReferenceMod.setToolTipText(Messages.texte("paiement.infobulle.referenceFigee"));

        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("paiement.formulaire.type")));
        formulaire.add(champTypeMod);
        formulaire.add(new JLabel(Messages.texte("paiement.formulaire.moisConcerne")));
        formulaire.add(champMoisMod);
        formulaire.add(new JLabel(Messages.texte("paiement.formulaire.montant")));
        formulaire.add(champMontantMod);
        formulaire.add(new JLabel(Messages.texte("paiement.formulaire.modePaiement")));
        formulaire.add(champModeMod);
        formulaire.add(new JLabel(Messages.texte("paiement.formulaire.date")));
        formulaire.add(champDateMod);
        formulaire.add(new JLabel(Messages.texte("paiement.formulaire.heureEncaissement")));
        // L'heure d'encaissement est affichée seulement, sans champ de saisie.
        formulaire.add(new JLabel(FormatHorodatage.formater(paiement.getDatePaiement())));
        formulaire.add(new JLabel(Messages.texte("paiement.formulaire.reference")));
        formulaire.add(champReferenceMod);

        // Any result other than OK_OPTION, including closing the window, leaves the payment
        // unchanged.
        int resultat = FormulaireEntiteDialog.afficher(this,
                Messages.texte("paiement.modification.titre", paiement.getReference()),
                formulaire, Messages.texte("commun.action.enregistrer"));
        if (resultat != JOptionPane.OK_OPTION) {
            return;
        }

        double montant;
        try {
            // lireMontant reports invalid input by throwing IllegalArgumentException. Its message
            // is shown, and nothing is changed before this point.
            montant = FormatMonnaie.lireMontant(champMontantMod.getText());
        } catch (IllegalArgumentException ex) {
            afficherErreur(ex.getMessage());
            return;
        }
        LocalDate datePaiement = champDateMod.getDate();
        if (datePaiement == null) {
            afficherErreur(Messages.texte("paiement.erreur.dateRequise"));
            return;
        }

        // These setters write onto the Paiement object held in paiementsCharges. The reload after
        // saving replaces it with the stored version.
        paiement.setTypePaiement((String) champTypeMod.getSelectedItem());
        // Works because of the 13-entry list: index 0 saves mois 0 (not applicable) and index 5
        // saves month 5.
        paiement.setMois(champMoisMod.getSelectedIndex());
        paiement.setMontant(montant);
        paiement.setModePaiement((String) champModeMod.getSelectedItem());
        // La date est enregistrée à minuit du jour choisi.
        paiement.setDatePaiement(datePaiement.atStartOfDay());
        paiement.setReference(champReferenceMod.getText().trim());

        // After the save succeeds, a toast is shown and recharger reloads, so the table and total
        // show the stored values.
        TacheAsync.executerAction(this,
                () -> paiementController.modifierPaiement(paiement),
                () -> {
                    ToastNotifier.succes(Messages.texte("paiement.succes.modification.titre"),
                            Messages.texte("paiement.succes.modification.corps"));
                    recharger();
                });
    }

    /**
     * Efface la ligne SELECTIONNEE — après confirmation EXPLICITE et un MOT DE PASSE
     * ADMINISTRATEUR.
     *
     * <p>Les lignes du même versement sont d'abord chargées pour que l'avertissement
     * indique le total et, s'il y en a plusieurs, les mois concernés.
     */
    private void supprimer() {
        // The other lines of the same payment are loaded in the background. The confirmation
        // dialog opens only in the callback.
        Paiement paiement = paiementSelectionne();
        if (paiement == null) {
            return;
        }
        // The selected line is passed along with its group, because the warning describes the
        // group while the delete is called with this line's id.
        TacheAsync.executer(this,
                () -> paiementController.listerPaiementsDuVersement(paiement),
                lignes -> confirmerPuisEffacer(paiement, lignes));
    }

    private void confirmerPuisEffacer(Paiement paiement, List<Paiement> lignes) {
        // The total adds up every line of the payment. For example, three monthly lines of 10000
        // give 30000 in the warning.
        double total = lignes.stream().mapToDouble(Paiement::getMontant).sum();
        String avertissement = Messages.texte("paiement.avertissement.effacementDefinitif",
                paiement.getReference(), FormatMonnaie.formater(total));
        // A single line needs no month list. With several lines, their numbered month labels are
        // joined with commas, for example three lines for months 1, 2 and 3.
        if (lignes.size() > 1) {
            List<String> mois = new ArrayList<>();
            for (Paiement ligne : lignes) {
                mois.add(CalendrierScolaire.libelleMoisNumerote(ligne.getMois()));
            }
            avertissement += "\n\n" + Messages.texte("paiement.avertissement.versementEntier",
                    lignes.size(), String.join(", ", mois));
        }

        String motDePasse = ConfirmationAdministrateur.demanderMotDePasse(this,
                Messages.texte("paiement.effacement.titre"),
                avertissement,
                Messages.texte("paiement.effacement.valider"));
        // A null password means the dialog was cancelled, and nothing is deleted.
        if (motDePasse == null) {
            return;
        }
        // The password is sent with the delete request. Any check of it happens in the controller,
        // not on this screen.
        TacheAsync.executerAction(this,
                () -> paiementController.supprimerPaiement(paiement.getId(), motDePasse),
                () -> {
                    ToastNotifier.succes(Messages.texte("paiement.succes.effacement.titre"),
                            Messages.texte("paiement.succes.effacement.corps", paiement.getReference()));
                    recharger();
                });
    }

    private void afficherErreur(String message) {
        JOptionPane.showMessageDialog(this, message,
                Messages.texte("commun.erreur.titre"), JOptionPane.ERROR_MESSAGE);
    }

    /** Liste des mois d'un {@link JComboBox} : « Non applicable » en tête, puis les mois 1 à 12. */
    private static String[] moisAvecNonApplicable() {
        // Position 0 is "not applicable" and positions 1 to 12 are the months. This keeps combo
        // index and stored month number the same in both directions.
        String[] mois = new String[13];
        mois[0] = Messages.texte("commun.moisNonApplicable");
        for (int numero = 1; numero <= 12; numero++) {
            mois[numero] = CalendrierScolaire.libelleMoisNumerote(numero);
        }
        return mois;
    }

    /** Indice du combo « mois » pour un mois persisté ; un mois hors de la liste retombe sur « Non applicable ». */
    private static int moisDansLaPlage(int mois) {
        // Any month outside 0 to 12 maps to index 0, so setSelectedIndex never gets an invalid
        // index.
        return (mois >= 0 && mois <= 12) ? mois : 0;
    }

    /** Affiche le libellé traduit d'une valeur persistée, en conservant la même valeur dans le combo. */
    private static final class RenduLibelleMetier extends DefaultListCellRenderer {
        /**
         * Marked transient because the renderer is a serializable Swing component and a lambda is
         * not guaranteed to be serializable.
         */
        private final transient UnaryOperator<String> libelle;

        private RenduLibelleMetier(UnaryOperator<String> libelle) {
            this.libelle = libelle;
        }

        @Override
        public Component getListCellRendererComponent(JList<?> parent, Object valeur, int index,
                                                     boolean selectionne, boolean focus) {
            // The default renderer sets colours and selection first. Only the text is then
            // replaced by the translated label.
            Component rendu = super.getListCellRendererComponent(parent, valeur, index, selectionne, focus);
            // A value that is not a String, such as null for an empty selection, keeps the default
            // text.
            if (valeur instanceof String valeurTexte) {
                setText(libelle.apply(valeurTexte));
            }
            return rendu;
        }
    }
}
