package com.telbeVo.views.inscriptionViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.EleveController;
import com.telbeVo.controllers.InscriptionController;
import com.telbeVo.controllers.PaiementController;
import com.telbeVo.controllers.ParametresEtablissementController;
import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Inscription;
import com.telbeVo.models.Paiement;
import com.telbeVo.models.StatutInscription;
import com.telbeVo.models.ValeursPaiement;
import com.telbeVo.services.AuthService;
import com.telbeVo.services.InscriptionService;
import com.telbeVo.services.PermissionService;
import com.telbeVo.services.RechercheEleve;
import com.telbeVo.services.RegleVersementAnnuel;
import com.telbeVo.services.TarifDEntree;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.uikit.pickers.CalendarDatePicker;
import com.telbeVo.utils.FormatMonnaie;
import com.telbeVo.views.paiementViews.PaiementPane;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.ConfirmationAdministrateur;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.FormatHorodatage;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.MontantPropose;
import com.telbeVo.views.reusables.PickerFactory;
import com.telbeVo.views.reusables.SaisieTexte;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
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
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Gestion des inscriptions : nouvelle inscription (dont premier encaissement), réinscription d'un
 * élève existant, consultation de la liste et suppression d'une inscription.
 *
 * <p>L'encaissement est optionnel : la case « Encaisser les frais » est {@code true} par défaut
 * (l'utilisateur décoche s'il veut inscrire sans encaisser).
 */
public class InscriptionPane extends EcranEntiteTelbeVo {

    private static String libelleInscrire() {
        return Messages.texte("inscription.action.inscrire");
    }

    private static String libelleReinscrire() {
        return Messages.texte("inscription.action.reinscrire");
    }

    /**
     * Liste des modes de paiement : l'identifiant est gardé pour l'enregistrement, le libellé
     * lisible est affiché.
     */
    private static JComboBox<String> listeModesPaiement() {
        JComboBox<String> liste = new JComboBox<>(ValeursPaiement.MODES);
        liste.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> parent, Object valeur, int index,
                    boolean selectionne, boolean focus) {
                Component rendu = super.getListCellRendererComponent(parent, valeur, index, selectionne, focus);
                // A non-text value, such as null for an empty selection, keeps the default
                // rendering.
                if (valeur instanceof String valeurTexte) {
                    setText(LibellesMetier.modePaiement(valeurTexte));
                }
                return rendu;
            }
        });
        return liste;
    }

    private final EleveController eleveController = new EleveController();
    private final ClasseScolaireController classeScolaireController = new ClasseScolaireController();
    private final AnneeScolaireController anneeScolaireController = new AnneeScolaireController();
    private final InscriptionController inscriptionController = new InscriptionController();
    private final PaiementController paiementController = new PaiementController();

    // Onglet « Nouvel élève »
    private final JTextField champNom = new JTextField();
    private final JTextField champPrenom = new JTextField();
    private final JComboBox<String> champSexe = new JComboBox<>(new String[]{"M", "F"});
    private final CalendarDatePicker champDateNaissance = PickerFactory.creerDatePicker();
    private final JTextField champLieuNaissance = new JTextField();
    private final JTextField champTelephone = new JTextField();
    private final JTextField champEmail = new JTextField();
    private final JTextField champAdresse = new JTextField();
    private final JTextField champNomTuteur = new JTextField();
    private final JTextField champTelephoneTuteur = new JTextField();
    private final JComboBox<ComboItem<ClasseScolaire>> champClasse = new JComboBox<>();
    private final JLabel labelAnneeActive = new JLabel();
    // L'encaissement est coché par défaut.
    private final JCheckBox champAvecPaiement = new JCheckBox(
            Messages.texte("inscription.champ.encaisserFrais"), true);
    private final JTextField champMontantInscription = new JTextField();
    // Le tarif de la classe, rappelé près du champ.
    private final JLabel labelTarifInscription = etiquetteTarif();
    private final JComboBox<String> champModePaiement = listeModesPaiement();
    /** Mois de scolarité optionnels à encaisser en plus des frais. */
    private final ChoixScolariteALInscription scolariteNouvelEleve =
            new ChoixScolariteALInscription(this::actualiserModesPaiement);

    // Onglet « Réinscription »
    /** Filtre préalable du sélecteur : la classe d'origine de l'élève (son inscription la plus récente). */
    private final JComboBox<ComboItem<ClasseScolaire>> champFiltreClasseReinscription = new JComboBox<>();
    /** Vrai pendant le peuplement du filtre, pour ne pas déclencher l'actualisation du sélecteur. */
    private boolean peuplementFiltreEnCours;
    /** Recherche texte de l'élève à réinscrire (préfiltre la liste avant la sélection). */
    private final JTextField champRechercheReinscription = new JTextField();
    /** Minuterie anti-rebond (~250 ms) : attend l'arrêt de la frappe avant de filtrer. */
    private final Timer minuterieRechercheReinscription = new Timer(250, e -> afficherElevesDuFiltre());
    /** Cache des élèves triés par nom et prénom, pour refiltrer sans re-requêter. */
    private java.util.List<Eleve> elevesReinscriptibles = java.util.List.of();
    /** Cache de la classe d'origine (la plus récente) de chaque élève, pour le préfiltre. */
    private java.util.Map<Integer, Integer> derniereClasseParEleve = java.util.Map.of();
    private final JComboBox<ComboItem<Eleve>> champEleveReinscription = new JComboBox<>();
    private final JLabel labelHistoriqueReinscription = new JLabel(" ");
    private final JComboBox<ComboItem<ClasseScolaire>> champClasseReinscription = new JComboBox<>();
    private final JLabel labelAnneeActiveReinscription = new JLabel();
    private final JCheckBox champAvecPaiementReinscription = new JCheckBox(
            Messages.texte("inscription.champ.encaisserFrais"), true);
    private final JTextField champMontantReinscription = new JTextField();
    // Le tarif de la classe, rappelé près du champ.
    private final JLabel labelTarifReinscription = etiquetteTarif();
    private final JComboBox<String> champModePaiementReinscription = listeModesPaiement();
    private final ChoixScolariteALInscription scolariteReinscription =
            new ChoixScolariteALInscription(this::actualiserModesPaiement);
    /**
     * Dernier montant proposé dans le champ des frais de l'onglet « Nouvel élève », comparé à la
     * valeur courante du champ avant de la remplacer par le tarif d'une autre classe. Une frappe
     * fait diverger les deux, et le champ n'est alors plus pré-rempli.
     */
    private String montantProposeInscription;

    /** Idem pour l'onglet « Réinscription ». */
    private String montantProposeReinscription;

    private JButton boutonInscrire;
    private JButton boutonReinscrire;

    /** Inscriptions actuellement listées, dans l'ordre d'affichage de la table. */
    private final List<Inscription> inscriptionsAffichees = new ArrayList<>();

    public InscriptionPane() {
        super(Messages.texte("fenetre.menu.scolarite"), Messages.texte("inscription.titre"));

        // Les deux opérations distinctes deviennent deux onglets du filtre ; le bouton principal
        // porte le libellé correspondant à l'onglet actif.
        JTabbedPane onglets = new JTabbedPane();
        onglets.addTab(Messages.texte("inscription.onglet.nouvelEleve"), construireOngletNouvelEleve());
        onglets.addTab(Messages.texte("inscription.onglet.reinscription"), construireOngletReinscription());
        setZoneFiltrePersonnalisee(onglets);
        // Tab index 0 is "Nouvel élève". Any other tab maps to the re-enrolment button.
        onglets.addChangeListener(e ->
                setBoutonPrincipal(onglets.getSelectedIndex() == 0 ? boutonInscrire : boutonReinscrire));
        setBoutonPrincipal(boutonInscrire);
        // La suppression n'est proposée qu'aux rôles autorisés.
        setOnAfficher(this::afficherDetails);
        setOnModifier(this::ouvrirModification);
        // The delete action is wired only for roles with SUPPRIMER on this screen. For everyone
        // else it is removed.
        if (PermissionService.estAutorise(AuthService.getInstance().getRolesConnectes(),
                PermissionService.Ecran.INSCRIPTION_ELEVE, PermissionService.Action.SUPPRIMER)) {
            setOnSupprimer(this::supprimer);
        } else {
            retirerSupprimer();
        }

        // The change-class button exists only for roles with DEPLACER. It is registered with the
        // write buttons like the other ones.
        if (PermissionService.estAutorise(AuthService.getInstance().getRolesConnectes(),
                PermissionService.Ecran.INSCRIPTION_ELEVE, PermissionService.Action.DEPLACER)) {
            JButton boutonChangerDeClasse = new JButton(
                    Messages.texte("inscription.action.changerDeClasse"), IconeFactory.get("school", 16, AppTheme.TEXT));
            boutonChangerDeClasse.setToolTipText(Messages.texte("inscription.infobulle.changerDeClasse"));
            boutonChangerDeClasse.addActionListener(e -> changerDeClasse());
            addActionBarButton(boutonChangerDeClasse);
            EtatConnexionUI.enregistrerBoutonEcriture(boutonChangerDeClasse);
        }

        // This order matters. The tab builders above have already attached the class listeners.
        // Filling champClasse here selects its first item and fires the listener, so the tariff,
        // the tuition months and the payment-mode state are all set for the initial class.
        chargerClasses();
        chargerElevesReinscriptibles();
        actualiserTable();
    }

    // ===== Onglet « Nouvel élève » =====

    private JPanel construireOngletNouvelEleve() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new java.awt.Insets(6, 8, 6, 8);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;

        int ligne = 0;
        c.gridx = 0; c.gridy = ligne; panel.add(champEtiquette(Messages.texte("commun.champ.nom")), c);
        c.gridx = 1; panel.add(champNom, c);
        c.gridx = 2; panel.add(champEtiquette(Messages.texte("commun.champ.prenom")), c);
        c.gridx = 3; panel.add(champPrenom, c);

        ligne++;
        c.gridx = 0; c.gridy = ligne; panel.add(champEtiquette(Messages.texte("commun.champ.sexe")), c);
        c.gridx = 1; panel.add(champSexe, c);
        c.gridx = 2; panel.add(champEtiquette(Messages.texte("commun.champ.dateNaissance")), c);
        c.gridx = 3; panel.add(champDateNaissance, c);

        ligne++;
        c.gridx = 0; c.gridy = ligne; panel.add(champEtiquette(Messages.texte("commun.champ.lieuNaissance")), c);
        c.gridx = 1; panel.add(champLieuNaissance, c);

        ligne++;
        c.gridx = 0; c.gridy = ligne; panel.add(champEtiquette(Messages.texte("commun.champ.telephone")), c);
        c.gridx = 1; panel.add(champTelephone, c);
        c.gridx = 2; panel.add(champEtiquette(Messages.texte("commun.champ.email")), c);
        c.gridx = 3; panel.add(champEmail, c);

        ligne++;
        c.gridx = 0; c.gridy = ligne; panel.add(champEtiquette(Messages.texte("commun.champ.adresse")), c);
        c.gridx = 1; panel.add(champAdresse, c);
        c.gridx = 2; panel.add(champEtiquette(Messages.texte("commun.champ.nomTuteur")), c);
        c.gridx = 3; panel.add(champNomTuteur, c);

        ligne++;
        c.gridx = 0; c.gridy = ligne; panel.add(champEtiquette(Messages.texte("commun.champ.telephoneTuteur")), c);
        c.gridx = 1; panel.add(champTelephoneTuteur, c);
        c.gridx = 2; panel.add(champEtiquette(Messages.texte("commun.champ.classe")), c);
        c.gridx = 3; panel.add(champClasse, c);
        // Le tarif de la classe choisie est proposé comme montant des frais.
        champClasse.addActionListener(e -> proposerMontantInscription());

        ligne++;
        c.gridx = 0; c.gridy = ligne; panel.add(champEtiquette(Messages.texte("inscription.champ.anneeActive")), c);
        c.gridx = 1; panel.add(labelAnneeActive, c);

        ligne++;
        c.gridx = 0; c.gridy = ligne; c.gridwidth = 2; champAvecPaiement.addActionListener(e ->
                basculerChampsPaiement(champAvecPaiement, champMontantInscription, champModePaiement));
        panel.add(champAvecPaiement, c);
        c.gridwidth = 1;
        c.gridx = 2; panel.add(champEtiquette(Messages.texte("inscription.champ.montantFrais")), c);
        c.gridx = 3; panel.add(zoneMontant(labelTarifInscription, champMontantInscription), c);

        ligne++;
        c.gridx = 0; c.gridy = ligne; panel.add(champEtiquette(Messages.texte("paiement.champ.modePaiement")), c);
        c.gridx = 1; panel.add(champModePaiement, c);
        c.gridx = 2; panel.add(champEtiquette(Messages.texte("inscription.scolarite.etiquette")), c);
        c.gridx = 3; panel.add(scolariteNouvelEleve.composant(), c);

        boutonInscrire = new BoutonActionPrincipale(libelleInscrire(), IconeFactory.get("user-plus", 16, Color.WHITE));
        boutonInscrire.addActionListener(e -> inscrireEleve());
        EtatConnexionUI.enregistrerBoutonEcriture(boutonInscrire);
        return panel;
    }

    /**
     * <h2>{@code proposerMontantInscription}</h2>
     *
     * <p>Remplit le champ du montant de l'inscription avec le tarif de la classe sélectionnée.
     * Même comportement que pour la réinscription : si l'utilisateur a modifié le montant, on
     * ne l'écrase pas.
     */
    private void proposerMontantInscription() {
        ComboItem<ClasseScolaire> choisie = (ComboItem<ClasseScolaire>) champClasse.getSelectedItem();
        ClasseScolaire classe = choisie == null ? null : choisie.getValeur();
        afficherTarif(labelTarifInscription, classe);
        montantProposeInscription = proposerMontant(champMontantInscription, montantProposeInscription, classe);
        scolariteNouvelEleve.definirClasse(classe);
        actualiserModesPaiement();
    }

    /**
     * <h2>{@code proposerMontantReinscription}</h2>
     *
     * <p>Quand l'utilisateur change la classe choisie, le champ {@code champMontantReinscription} est rempli avec le
     * frais d'entrée de cette nouvelle classe (s'il est défini) pour lui faire gagner du temps. On n'écrase pas la
     * saisie de l'utilisateur : on ne remplit qu'un champ vide ou contenant encore le dernier montant proposé.
     */
    private void proposerMontantReinscription() {
        ComboItem<ClasseScolaire> choisie = (ComboItem<ClasseScolaire>) champClasseReinscription.getSelectedItem();
        ClasseScolaire classe = choisie == null ? null : choisie.getValeur();
        afficherTarif(labelTarifReinscription, classe);
        montantProposeReinscription = proposerMontant(champMontantReinscription, montantProposeReinscription, classe);
        scolariteReinscription.definirClasse(classe);
        actualiserModesPaiement();
    }

    /**
     * Etiquette du tarif de la classe choisie, juste a gauche du champ « montant ».
     *
     * <p>Le montant reste editable, mais sans repere il faudrait ouvrir la fiche de la classe pour
     * connaitre ses frais d'entree.
     *
     * @return JLabel pret a placer, vide tant qu'aucune classe n'est choisie.
     */
    private static JLabel etiquetteTarif() {
        JLabel tarif = new JLabel(" ");
        tarif.setFont(tarif.getFont().deriveFont(java.awt.Font.PLAIN, 11.5f));
        tarif.setForeground(AppTheme.TEXT_MUTED);
        return tarif;
    }

    /** Regroupe le tarif et son champ dans une seule case de la grille. */
    private static JPanel zoneMontant(JLabel tarif, JTextField champ) {
        JPanel zone = new JPanel(new java.awt.BorderLayout(6, 0));
        zone.setOpaque(false);
        zone.add(tarif, java.awt.BorderLayout.WEST);
        zone.add(champ, java.awt.BorderLayout.CENTER);
        return zone;
    }

    /** Affiche le tarif de la classe choisie (ou un vide quand aucune n'est choisie). */
    private static void afficherTarif(JLabel etiquette, ClasseScolaire classe) {
        String annonce = TarifDEntree.annonce(classe);
        etiquette.setText(annonce == null ? " " : annonce);
    }

    /** Tarif d'entree de la classe, zero quand aucune n'est choisie. */
    private static double tarifDEntree(ClasseScolaire classe) {
        // A class without a choice counts as tariff 0. This value feeds MontantPropose, which
        // treats it as "no tariff" and clears a field that still shows the old proposal.
        return classe == null ? 0.0 : classe.tarifDEntree();
    }

    /**
     * Remplit le champ du montant selon le tarif de la classe choisie, sans jamais écraser une saisie.
     *
     * <p>Délègue a {@link MontantPropose}, qui contient la règle pure : le champ n'est (re)rempli que s'il
     * est vide ou s'il contient encore l'ancien tarif — une classe sans tarif l'efface.
     *
     * @param champ           champ du montant des frais.
     * @param dernierPropose  dernier montant effectivement proposé dans ce champ.
     * @param classe          classe choisie.
     * @return dernier montant proposé, nul si le champ vient d'être effacé.
     */
    private String proposerMontant(JTextField champ, String dernierPropose, ClasseScolaire classe) {
        // Returns empty when the field must stay as it is. For example, suppose the field still
        // holds the amount proposed for the previous class. Switching to a class with a different
        // tariff replaces it. If the user had typed another amount, it is kept and nothing is
        // returned.
        Optional<String> aPoser = MontantPropose.pourClasse(champ.getText(), dernierPropose, tarifDEntree(classe));
        if (aPoser.isEmpty()) {
            // Nothing was written, so the reference amount stays the same. A later class change
            // compares against it again.
            return dernierPropose;
        }
        String texte = aPoser.get();
        champ.setText(texte);
        // Le contrôle vaut pour le tarif : effacer le champ ne doit pas être pris pour une saisie.
        return texte.isEmpty() ? null : texte;
    }

    private void basculerChampsPaiement(JCheckBox coche, JTextField champMontant, JComboBox<String> champMode) {
        // Only the amount field follows the checkbox. The payment mode also depends on the tuition
        // months, so actualiserModesPaiement decides it.
        champMontant.setEnabled(coche.isSelected());
        actualiserModesPaiement();
    }

    /**
     * Active le mode de paiement quand le choix courant a besoin d'être encaissé.
     *
     * @implNote L'utilisateur peut décocher « Encaisser les frais » tout en gardant des mois de
     *           scolarité : ces mois sont bel et bien payés à l'inscription, le mode de paiement
     *           doit donc rester saisissable.
     */
    private void actualiserModesPaiement() {
        // The mode stays editable while fees are checked or at least one tuition month is chosen.
        // Months are collected even when the fees box is unchecked.
        champModePaiement.setEnabled(
                champAvecPaiement.isSelected() || !scolariteNouvelEleve.valeur().mois().isEmpty());
        champModePaiementReinscription.setEnabled(
                champAvecPaiementReinscription.isSelected() || !scolariteReinscription.valeur().mois().isEmpty());
    }

    /**
     * Ajoute au récapitulatif le détail de ce qui sera encaissé — frais et scolarité.
     *
     * @param fiche         fiche en cours de composition.
     * @param avecFrais     vrai si les frais d'entrée sont encaissés.
     * @param montantFrais  leur montant.
     * @param scolarite     mois de scolarité choisis.
     * @param modePaiement  mode annoncé (frais ou mensualités).
     */
    private void completerRecapitulatifPaiement(RecapitulatifInscription fiche, boolean avecFrais,
            double montantFrais, ChoixScolariteALInscription scolarite, String modePaiement) {
        // The total counts the fees only when they are actually collected. Example: fees of 15000
        // plus two tuition months totalling 10000 give 25000. With the fees box unchecked, the
        // same months give 10000.
        double total = (avecFrais ? montantFrais : 0) + scolarite.valeur().montant();
        fiche.section(Messages.texte("inscription.recapitulatif.sectionPaiement"))
                .ligne(Messages.texte("inscription.recapitulatif.fraisInscription"),
                        avecFrais ? FormatMonnaie.formater(montantFrais)
                                : Messages.texte("inscription.recapitulatif.aucunFrais"))
                // La scolarité est toujours détaillée, même sans mois choisi.
                .ligne(Messages.texte("inscription.scolarite.etiquette"), scolarite.libelle())
                .ligne(Messages.texte("inscription.recapitulatif.totalEncaisse"), FormatMonnaie.formater(total));
        // The payment mode is listed only when money is collected, so a zero total shows no mode.
        if (total > 0) {
            fiche.ligne(Messages.texte("paiement.champ.modePaiement"), modePaiement);
        }
    }

    /** Inscrit un nouvel élève (et encaisse le premier paiement si demandé) à partir des champs de l'onglet. */
    private void inscrireEleve() {
        AnneeScolaire anneeActive = anneeScolaireController.getAnneeActive();
        if (anneeActive == null) {
            afficherErreur(Messages.texte("inscription.erreur.aucuneAnneeActiveInscription"));
            return;
        }
        ComboItem<ClasseScolaire> classeChoisie = (ComboItem<ClasseScolaire>) champClasse.getSelectedItem();
        if (classeChoisie == null) {
            afficherErreur(Messages.texte("inscription.erreur.classeRequise"));
            return;
        }

        // La date de naissance n'est demandée que si l'établissement l'a rendue obligatoire.
        LocalDate dateNaissance = champDateNaissance.getDate();
        // The establishment settings are read only when no birth date was given.
        if (dateNaissance == null && new ParametresEtablissementController().dateNaissanceObligatoire()) {
            afficherErreur(Messages.texte("inscription.erreur.dateNaissanceRequise"));
            return;
        }

        // The amount stays 0 when the fees box is unchecked. A parse failure shows the parser's
        // message and stops.
        double montantPaiement = 0;
        if (champAvecPaiement.isSelected()) {
            try {
                montantPaiement = FormatMonnaie.lireMontant(champMontantInscription.getText());
            } catch (IllegalArgumentException ex) {
                afficherErreur(ex.getMessage());
                return;
            }
        }

        Eleve eleve = new Eleve();
        eleve.setNom(champNom.getText().trim());
        eleve.setPrenom(champPrenom.getText().trim());
        eleve.setSexe((String) champSexe.getSelectedItem());
        eleve.setDateNaissance(dateNaissance);
        eleve.setTelephone(champTelephone.getText().trim());
        eleve.setEmail(champEmail.getText().trim());
        eleve.setAdresse(champAdresse.getText().trim());
        eleve.setNomTuteur(champNomTuteur.getText().trim());
        eleve.setTelephoneTuteur(champTelephoneTuteur.getText().trim());
        eleve.setLieuNaissance(SaisieTexte.valeurOuNull(champLieuNaissance.getText()));

        // Capturés pour la tâche de fond.
        final boolean avecPaiement = champAvecPaiement.isSelected() && montantPaiement > 0;
        // avecPaiement needs both the box checked and an amount above zero. A checked box with 0
        // counts as "no fees": the recap shows no fees, the minimum check is skipped and 0 is sent
        // to the service.
        final int idClasse = classeChoisie.getValeur().getId();
        final int idAnnee = anneeActive.getId();
        final String modePaiement = (String) champModePaiement.getSelectedItem();
        // montantPaiement is reassigned above, so it cannot be captured by the lambda. This final
        // copy is captured instead.
        final double montantFinal = montantPaiement;
        // The tuition choice is read now, on the UI thread. Edits made while the task runs do not
        // change what is saved.
        final InscriptionService.ScolariteALInscription scolarite = scolariteNouvelEleve.valeur();

        // The minimum-payment warning runs only when fees are collected. Enrolling without fees
        // never asks.
        if (avecPaiement && !confirmerSousLeMinimum(classeChoisie.getValeur(), montantPaiement)) {
            return;
        }

        // L'inscription crée un élève et peut encaisser de l'argent : récapitulatif avant validation.
        RecapitulatifInscription fiche = new RecapitulatifInscription()
                .section(Messages.texte("inscription.recapitulatif.sectionEleve"))
                .ligne(Messages.texte("commun.champ.nom"), eleve.getNom())
                .ligne(Messages.texte("commun.champ.prenom"), eleve.getPrenom())
                .ligne(Messages.texte("commun.champ.sexe"), eleve.getSexe())
                .ligne(Messages.texte("commun.champ.dateNaissance"),
                        dateNaissance != null ? FormatHorodatage.formaterDate(dateNaissance) : null)
                .ligne(Messages.texte("commun.champ.lieuNaissance"), eleve.getLieuNaissance())
                .ligne(Messages.texte("commun.champ.telephone"), eleve.getTelephone())
                .ligne(Messages.texte("commun.champ.email"), eleve.getEmail())
                .ligne(Messages.texte("commun.champ.adresse"), eleve.getAdresse())
                .ligne(Messages.texte("commun.champ.nomTuteur"), eleve.getNomTuteur())
                .ligne(Messages.texte("commun.champ.telephoneTuteur"), eleve.getTelephoneTuteur())
                .section(Messages.texte("inscription.recapitulatif.sectionInscription"))
                .ligne(Messages.texte("commun.champ.classe"), classeChoisie.toString())
                .ligne(Messages.texte("inscription.champ.anneeActive"), anneeActive.getLibelle());
        completerRecapitulatifPaiement(fiche, avecPaiement, montantPaiement, scolariteNouvelEleve, modePaiement);
        if (!fiche.confirmer(this, Messages.texte("inscription.recapitulatif.titreInscription"),
                Messages.texte("inscription.recapitulatif.validerInscription"))) {
            return;
        }

        // The button is disabled so a second click cannot start a second enrolment while this one
        // runs. The last callback passed to TacheAsync turns it back on.
        boutonInscrire.setEnabled(false);
        TacheAsync.executer(this,
                () -> {
                    // Runs off the UI thread. Only captured values are used here, no Swing field.
                    InscriptionService.ResultatInscriptionComplete resultatService =
                            inscriptionController.inscrireAvecPaiement(eleve, idClasse, idAnnee,
                                    avecPaiement ? montantFinal : 0, scolarite, modePaiement);
                    // Le message est composé dans la tâche de fond, à partir du résultat du service.
                    String message = Messages.texte("inscription.succes.eleveInscrit",
                            resultatService.eleve().getMatricule())
                            + messageEncaissements(resultatService);
                    return new ResultatInscription(resultatService.inscription(),
                            resultatService.premierPaiement(), message);
                },
                resultat -> {
                    JOptionPane.showMessageDialog(this, resultat.messageConfirmation(),
                            Messages.texte("inscription.titre.inscriptionReussie"),
                            JOptionPane.INFORMATION_MESSAGE);
                    // Proposer le reçu du premier paiement encaissé.
                    if (resultat.paiement() != null) {
                        new PaiementPane().proposerGenerationRecu(resultat.paiement(), resultat.inscription());
                    }
                    // The form is cleared first. The student list is then reloaded so the new
                    // student can be chosen for re-enrolment, and the table shows the new
                    // enrolment.
                    viderFormulaireNouvelEleve();
                    chargerElevesReinscriptibles();
                    actualiserTable();
                },
                () -> boutonInscrire.setEnabled(true));
    }

    /**
     * Résultat d'une inscription préparé en tâche de fond : l'inscription créée, le premier
     * paiement si des frais ont été encaissés, et le message prêt à afficher.
     *
     * @param inscription         inscription créée de l'élève.
     * @param paiement            premier paiement encaissé, nul si aucun frais n'a été encaissé.
     * @param messageConfirmation message de confirmation de l'opération.
     */
    private record ResultatInscription(
            Inscription inscription,
            Paiement paiement,
            String messageConfirmation
    ) {
    }

    /** Vide le formulaire « nouvel élève » après une inscription réussie. */
    private void viderFormulaireNouvelEleve() {
        champNom.setText("");
        champPrenom.setText("");
        champDateNaissance.setDate(null);
        champTelephone.setText("");
        champEmail.setText("");
        champAdresse.setText("");
        champNomTuteur.setText("");
        champTelephoneTuteur.setText("");
        champLieuNaissance.setText("");
        // The field is emptied and the proposed amount forgotten before proposerMontantInscription
        // runs. The empty field is then refilled with the tariff of the class that is still
        // selected.
        champMontantInscription.setText("");
        // Oublie le dernier montant proposé pour repartir du tarif de la classe.
        montantProposeInscription = null;
        proposerMontantInscription();
        scolariteNouvelEleve.reinitialiser();
        actualiserModesPaiement();
    }

    /**
     * Contrôle indicatif de la règle du minimum à l'inscription : en classe annuelle, on avertit
     * le secrétaire quand les frais encaissés n'atteignent pas le minimum exigible, et on lui
     * laisse le choix de corriger.
     *
     * @param classe classe de l'inscription en cours.
     * @param frais  montant des frais d'inscription encaissés.
     * @return {@code true} pour enregistrer quand même, {@code false} pour corriger.
     */
    private boolean confirmerSousLeMinimum(ClasseScolaire classe, double frais) {
        // Returns true without asking when there is no class, when the class is not annual, or
        // when the rule is met. Otherwise the user's Yes or No decides.
        if (classe == null || !classe.estAnnuelle()
                || !RegleVersementAnnuel.sousLeMinimum(classe, 0, frais)) {
            return true;
        }
        return JOptionPane.showConfirmDialog(this,
                Messages.texte("inscription.question.sousLeMinimum", classe.getNom(),
                        FormatMonnaie.formater(RegleVersementAnnuel.minimumExigible(classe)),
                        FormatMonnaie.formater(frais)),
                Messages.texte("inscription.titre.sousLeMinimum"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /**
     * Compose la suite du message de confirmation : frais et mois de scolarité encaissés.
     *
     * @param resultat résultat de l'opération composée.
     * @return phrase à ajouter au message ; chaîne vide si rien n'a été encaissé.
     */
    private static String messageEncaissements(InscriptionService.ResultatInscriptionComplete resultat) {
        String message = "";
        // The two parts are simply appended. If nothing was collected, the result is an empty
        // string and the base message stands alone.
        if (resultat.paiement() != null) {
            message += Messages.texte("inscription.succes.fraisEncaisses",
                    resultat.paiement().getReference());
        }
        // get(0) is reached only for a non-empty list. The message shows the number of months and
        // the reference of the first one.
        if (!resultat.mensualites().isEmpty()) {
            message += Messages.texte("inscription.succes.scolariteEncaissee",
                    resultat.mensualites().size(),
                    resultat.mensualites().get(0).getReferenceVersement());
        }
        return message;
    }

    // ===== Onglet « Réinscription » =====

    private JPanel construireOngletReinscription() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new java.awt.Insets(6, 8, 6, 8);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;

        JLabel info = new JLabel(Messages.texte("inscription.explication.reinscription"));
        info.setFont(info.getFont().deriveFont(java.awt.Font.ITALIC));
        c.gridx = 0; c.gridy = 0; c.gridwidth = 4;
        panel.add(info, c);
        c.gridwidth = 1;

        // Bloc 1 — sélection de l'élève, avec deux préfiltres : classe d'origine et recherche texte.
        c.gridx = 0; c.gridy = 1;
        panel.add(champEtiquette(Messages.texte("inscription.champ.filtreDerniereClasse")), c);
        c.gridx = 1; panel.add(champFiltreClasseReinscription, c);
        // Filtering by origin class applies at once, with no debounce, unless the filter is being
        // repopulated.
        champFiltreClasseReinscription.addActionListener(e -> {
            if (!peuplementFiltreEnCours) {
                afficherElevesDuFiltre();
            }
        });
        c.gridx = 2; panel.add(champEtiquette(Messages.texte("inscription.champ.rechercheEleve")), c);
        c.gridx = 3; panel.add(champRechercheReinscription, c);
        // Recherche texte préalable avec anti-rebond.
        minuterieRechercheReinscription.setRepeats(false);
        champRechercheReinscription.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // Each change restarts the single-shot timer. Filtering therefore runs once, 250
                // ms after the last keystroke, on the Swing event thread.
                minuterieRechercheReinscription.restart();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                minuterieRechercheReinscription.restart();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                minuterieRechercheReinscription.restart();
            }
        });

        c.gridx = 0; c.gridy = 2;
        panel.add(champEtiquette(Messages.texte("inscription.champ.eleveAReinscrire")), c);
        c.gridx = 1; c.gridwidth = 3; panel.add(champEleveReinscription, c);
        c.gridwidth = 1;
        // Choisir un élève rappelle immédiatement sa dernière inscription.
        champEleveReinscription.addActionListener(e -> afficherHistoriqueEleveSelectionne());

        c.gridx = 0; c.gridy = 3; c.gridwidth = 4;
        panel.add(labelHistoriqueReinscription, c);
        c.gridwidth = 1;

        c.gridx = 0; c.gridy = 4; c.gridwidth = 4; panel.add(new javax.swing.JSeparator(), c);
        c.gridwidth = 1;

        // Bloc 2 — réinscription proprement dite.
        c.gridx = 0; c.gridy = 5; panel.add(champEtiquette(Messages.texte("inscription.champ.nouvelleClasse")), c);
        c.gridx = 1; panel.add(champClasseReinscription, c);
        champClasseReinscription.addActionListener(e -> proposerMontantReinscription());
        c.gridx = 2; panel.add(champEtiquette(Messages.texte("inscription.champ.anneeActive")), c);
        c.gridx = 3; panel.add(labelAnneeActiveReinscription, c);

        c.gridx = 0; c.gridy = 6; c.gridwidth = 2;
        champAvecPaiementReinscription.addActionListener(e ->
                basculerChampsPaiement(champAvecPaiementReinscription, champMontantReinscription,
                        champModePaiementReinscription));
        panel.add(champAvecPaiementReinscription, c);
        c.gridwidth = 1;
        c.gridx = 2; panel.add(champEtiquette(Messages.texte("inscription.champ.montantFrais")), c);
        c.gridx = 3; panel.add(zoneMontant(labelTarifReinscription, champMontantReinscription), c);

        c.gridx = 0; c.gridy = 7; panel.add(champEtiquette(Messages.texte("paiement.champ.modePaiement")), c);
        c.gridx = 1; panel.add(champModePaiementReinscription, c);
        c.gridx = 2; panel.add(champEtiquette(Messages.texte("inscription.scolarite.etiquette")), c);
        c.gridx = 3; panel.add(scolariteReinscription.composant(), c);

        boutonReinscrire = new BoutonActionPrincipale(libelleReinscrire(), IconeFactory.get("user-plus", 16, Color.WHITE));
        boutonReinscrire.addActionListener(e -> reinscrireEleveExistant());
        EtatConnexionUI.enregistrerBoutonEcriture(boutonReinscrire);
        return panel;
    }

    private JLabel champEtiquette(String texte) {
        JLabel label = new JLabel(texte);
        label.setFont(label.getFont().deriveFont(java.awt.Font.PLAIN, 13f));
        return label;
    }

    /**
     * Charge la liste des élèves triée par nom et prénom, la classe d'origine de chacun, puis
     * reconstruit le filtre préalable des classes d'origine et le sélecteur. Appelée au démarrage
     * et après chaque opération qui modifie les inscriptions.
     */
    private void chargerElevesReinscriptibles() {
        List<Eleve> eleves = eleveController.listerEleves();
        eleves.sort(Comparator.comparing(Eleve::getNom).thenComparing(Eleve::getPrenom));
        elevesReinscriptibles = eleves;
        derniereClasseParEleve = inscriptionController.derniereClasseParEleve();
        chargerFiltreClassesReinscription();
        afficherElevesDuFiltre();
    }

    /**
     * Peuple le filtre préalable avec les classes d'origine des élèves (libellé nom + année), les
     * années les plus récentes en tête, en rétablissant la sélection précédente si elle existe
     * encore.
     */
    private void chargerFiltreClassesReinscription() {
        // Sélection courante du filtre, rétablie après le rechargement.
        ComboItem<ClasseScolaire> selectionPrecedente = (ComboItem<ClasseScolaire>)
                champFiltreClasseReinscription.getSelectedItem();
        // This is null both when nothing is selected and when the "all classes" item is selected,
        // because that item carries a null value.
        Integer idClassePrecedente = (selectionPrecedente == null || selectionPrecedente.getValeur() == null)
                ? null : selectionPrecedente.getValeur().getId();

        // Index des années scolaires par identifiant, pour le libellé et le tri par année.
        java.util.Map<Integer, AnneeScolaire> annees = anneeScolaireController.listerAnneesScolaires().stream()
                .collect(Collectors.toMap(AnneeScolaire::getId, Function.identity(), (a, b) -> a));

        // Année la plus récente en tête ; classes sans année ou sans date en fin, puis par nom.
        Comparator<ClasseScolaire> anneeLaPlusRecenteEnTete = Comparator
                .comparing((ClasseScolaire classeListee) -> {
                    AnneeScolaire anneeClasse = annees.get(classeListee.getIdAnnee());
                    return anneeClasse == null ? null : anneeClasse.getDateDebut();
                }, Comparator.nullsLast(Comparator.<LocalDate>reverseOrder()))
                .thenComparing(ClasseScolaire::getNom);

        // Seules les classes d'origine d'au moins un élève sont proposées.
        List<ClasseScolaire> classes = classeScolaireController.listerClasses().stream()
                .filter(classeListee -> derniereClasseParEleve.containsValue(classeListee.getId()))
                .sorted(anneeLaPlusRecenteEnTete)
                .toList();

        // While this flag is up, the filter's action listener does nothing. removeAllItems and
        // addItem fire action events on the combo box, and each one would otherwise rebuild the
        // student selector from a half-filled filter. The finally block lowers the flag even if
        // the rebuild throws. chargerElevesReinscriptibles then refreshes the selector once,
        // explicitly.
        peuplementFiltreEnCours = true;
        try {
            champFiltreClasseReinscription.removeAllItems();
            // Option « toutes les classes » : aucun filtre par classe d'origine.
            champFiltreClasseReinscription.addItem(
                    new ComboItem<>(null, Messages.texte("commun.filtre.toutesLesClasses")));
            for (ClasseScolaire classe : classes) {
                AnneeScolaire annee = annees.get(classe.getIdAnnee());
                String libelle = annee == null ? classe.getNom()
                        : classe.getNom() + " (" + annee.getLibelle() + ")";
                ComboItem<ClasseScolaire> item = new ComboItem<>(classe, libelle);
                champFiltreClasseReinscription.addItem(item);
                // The filter items are rebuilt, so the previous choice is found again by class id.
                // If it is gone, the "all classes" item added first stays selected.
                if (idClassePrecedente != null && idClassePrecedente == classe.getId()) {
                    champFiltreClasseReinscription.setSelectedItem(item);
                }
            }
        } finally {
            peuplementFiltreEnCours = false;
        }
    }

    /**
     * Remplit le sélecteur des élèves avec ceux qui correspondent aux préfiltres : ceux dont la
     * classe d'origine (la plus récente) est celle choisie dans le filtre, s'il y en a une, ET qui
     * correspondent au texte recherché. Préserve la sélection courante de l'élève si elle reste
     * listée, puis rafraîchit l'historique affiché.
     */
    private void afficherElevesDuFiltre() {
        // Déclenchée au changement de sélection du filtre ou de texte : annule l'actualisation en
        // attente pour repartir d'une sélection à jour.
        minuterieRechercheReinscription.stop();
        // Any pending debounce is cancelled first, because this call already applies the current
        // text and filter.
        ComboItem<ClasseScolaire> filtre = (ComboItem<ClasseScolaire>) champFiltreClasseReinscription.getSelectedItem();
        Integer idClasseFiltre = (filtre == null || filtre.getValeur() == null)
                ? null : filtre.getValeur().getId();
        String recherche = champRechercheReinscription.getText();

        ComboItem<Eleve> selectionPrecedente = (ComboItem<Eleve>) champEleveReinscription.getSelectedItem();
        DefaultComboBoxModel<ComboItem<Eleve>> eleves = new DefaultComboBoxModel<>();
        for (Eleve eleve : elevesReinscriptibles) {
            // When a class filter is chosen, students with no entry in derniereClasseParEleve get
            // null here and are left out. They only appear under the "all classes" option.
            if (idClasseFiltre != null && !idClasseFiltre.equals(derniereClasseParEleve.get(eleve.getId()))) {
                continue;
            }
            // Filtre texte de la recherche.
            if (!RechercheEleve.correspond(eleve, recherche)) {
                continue;
            }
            String libelle = eleve.getMatricule() + " — " + eleve.getNom() + " " + eleve.getPrenom();
            ComboItem<Eleve> item = new ComboItem<>(eleve, libelle);
            eleves.addElement(item);
            // The items are new ComboItem objects, so the previous selection is matched by student
            // id. When the first element is added and nothing is selected yet,
            // DefaultComboBoxModel selects it. So if the previous student is no longer listed, the
            // first listed student is selected instead.
            if (selectionPrecedente != null
                    && selectionPrecedente.getValeur().getId() == eleve.getId()) {
                eleves.setSelectedItem(item);
            }
        }
        // Replacing the model drops the old items. The history line is refreshed next for the
        // selection the new model carries.
        champEleveReinscription.setModel(eleves);
        afficherHistoriqueEleveSelectionne();
    }

    /**
     * Affiche la dernière inscription de l'élève sélectionné (classe, année, statut).
     */
    private void afficherHistoriqueEleveSelectionne() {
        ComboItem<Eleve> item = (ComboItem<Eleve>) champEleveReinscription.getSelectedItem();
        if (item == null) {
            labelHistoriqueReinscription.setText(" ");
            return;
        }
        List<Inscription> historique = inscriptionController.listerInscriptionsParEleve(item.getValeur().getId());
        if (historique.isEmpty()) {
            labelHistoriqueReinscription.setText(Messages.texte("inscription.historique.aucune"));
            return;
        }
        // Dernière inscription = la plus récente par date.
        Inscription derniere = historique.stream()
                .max(Comparator.comparing(Inscription::getDateInscription))
                .orElse(null);
        ClasseScolaire derniereClasse = classeScolaireController.getClasseById(derniere.getIdClasse());
        AnneeScolaire derniereAnnee = anneeScolaireController.getAnneeScolaireById(derniere.getIdAnnee());
        labelHistoriqueReinscription.setText(Messages.texte("inscription.historique.derniere",
                derniereClasse != null ? derniereClasse.getNom() : "-",
                derniereAnnee != null ? derniereAnnee.getLibelle() : "-",
                LibellesMetier.statutInscription(derniere.getStatus())));
    }

    /** Réinscrit un élève existant dans une nouvelle classe (et encaisse si demandé). */
    private void reinscrireEleveExistant() {
        AnneeScolaire anneeActive = anneeScolaireController.getAnneeActive();
        if (anneeActive == null) {
            afficherErreur(Messages.texte("inscription.erreur.aucuneAnneeActiveReinscription"));
            return;
        }
        ComboItem<Eleve> eleveChoisi = (ComboItem<Eleve>) champEleveReinscription.getSelectedItem();
        if (eleveChoisi == null) {
            afficherErreur(Messages.texte("inscription.erreur.eleveRequis"));
            return;
        }
        ComboItem<ClasseScolaire> classeChoisie = (ComboItem<ClasseScolaire>) champClasseReinscription.getSelectedItem();
        if (classeChoisie == null) {
            afficherErreur(Messages.texte("inscription.erreur.classeRequise"));
            return;
        }
        // Parsed only when fees are to be collected, just as for a new student.
        double montantPaiement = 0;
        if (champAvecPaiementReinscription.isSelected()) {
            try {
                montantPaiement = FormatMonnaie.lireMontant(champMontantReinscription.getText());
            } catch (IllegalArgumentException ex) {
                afficherErreur(ex.getMessage());
                return;
            }
        }

        Eleve eleve = eleveChoisi.getValeur();
        final int idClasse = classeChoisie.getValeur().getId();
        final int idAnnee = anneeActive.getId();
        // As for a new student, a checked box with amount 0 collects no fees.
        final boolean avecPaiement = champAvecPaiementReinscription.isSelected() && montantPaiement > 0;
        final String modePaiement = (String) champModePaiementReinscription.getSelectedItem();
        final double montantFinal = montantPaiement;
        final InscriptionService.ScolariteALInscription scolarite = scolariteReinscription.valeur();

        // The minimum warning uses the newly chosen class.
        if (avecPaiement && !confirmerSousLeMinimum(classeChoisie.getValeur(), montantPaiement)) {
            return;
        }

        // Récapitulatif avant validation.
        RecapitulatifInscription fiche = new RecapitulatifInscription()
                .section(Messages.texte("inscription.recapitulatif.sectionEleve"))
                .ligne(Messages.texte("commun.champ.eleve"), eleveChoisi.toString())
                .ligne(Messages.texte("commun.champ.matricule"), eleve.getMatricule())
                .section(Messages.texte("inscription.recapitulatif.sectionInscription"))
                .ligne(Messages.texte("inscription.champ.nouvelleClasse"), classeChoisie.toString())
                .ligne(Messages.texte("inscription.champ.anneeActive"), anneeActive.getLibelle());
        completerRecapitulatifPaiement(fiche, avecPaiement, montantPaiement, scolariteReinscription, modePaiement);
        if (!fiche.confirmer(this, Messages.texte("inscription.recapitulatif.titreReinscription"),
                Messages.texte("inscription.recapitulatif.validerReinscription"))) {
            return;
        }

        // Disabled for the duration of the task, and turned back on by the last callback.
        boutonReinscrire.setEnabled(false);
        TacheAsync.executer(this,
                () -> {
                    InscriptionService.ResultatInscriptionComplete resultatService =
                            inscriptionController.reinscrireAvecPaiement(eleve.getId(), idClasse, idAnnee,
                                    avecPaiement ? montantFinal : 0, scolarite, modePaiement);
                    String message = Messages.texte("inscription.succes.eleveReinscrit", eleve.getNom() + " " + eleve.getPrenom())
                            + messageEncaissements(resultatService);
                    return new ResultatInscription(resultatService.inscription(),
                            resultatService.premierPaiement(), message);
                },
                resultat -> {
                    JOptionPane.showMessageDialog(this, resultat.messageConfirmation(),
                            Messages.texte("inscription.titre.reinscriptionReussie"),
                            JOptionPane.INFORMATION_MESSAGE);
                    if (resultat.paiement() != null) {
                        new PaiementPane().proposerGenerationRecu(resultat.paiement(), resultat.inscription());
                    }
                    // Same reset as after a first enrolment. The chosen class stays selected, so
                    // its tariff is proposed again in the emptied field.
                    champMontantReinscription.setText("");
                    montantProposeReinscription = null;
                    proposerMontantReinscription();
                    scolariteReinscription.reinitialiser();
                    actualiserModesPaiement();
                    chargerElevesReinscriptibles();
                    actualiserTable();
                },
                () -> boutonReinscrire.setEnabled(true));
    }

    /** Charge les classes de l'année active dans les listes déroulantes, et affiche l'année active. */
    private void chargerClasses() {
        // Without an active year, both class combos are emptied. Enrolment and re-enrolment then
        // stop at their own "no active year" check.
        AnneeScolaire anneeActive = anneeScolaireController.getAnneeActive();
        if (anneeActive == null) {
            labelAnneeActive.setText(Messages.texte("inscription.aucuneAnneeActive"));
            labelAnneeActiveReinscription.setText(Messages.texte("inscription.aucuneAnneeActive"));
            champClasse.removeAllItems();
            champClasseReinscription.removeAllItems();
            return;
        }
        labelAnneeActive.setText(anneeActive.getLibelle());
        labelAnneeActiveReinscription.setText(anneeActive.getLibelle());

        champClasse.removeAllItems();
        champClasseReinscription.removeAllItems();
        // Both combos get their own ComboItem for each class of the active year, with the same
        // label.
        List<ClasseScolaire> classes = classeScolaireController.listerClassesParAnnee(anneeActive.getId());
        for (ClasseScolaire classe : classes) {
            String libelle = classe.getNom() + " (" + classe.getNiveau() + ")";
            champClasse.addItem(new ComboItem<>(classe, libelle));
            champClasseReinscription.addItem(new ComboItem<>(classe, libelle));
        }
    }

    /** Recharge les classes, les élèves réinscriptibles et la table. */
    public void rafraichir() {
        chargerClasses();
        chargerElevesReinscriptibles();
        actualiserTable();
    }

    // ===== Liste + suppression =====

    /**
     * Inscriptions retenues de l'année active et lignes de table correspondantes, chargées hors
     * du fil graphique.
     */
    private record ResultatChargementInscriptions(List<Inscription> inscriptions, Object[][] lignes) {
    }

    /** Libellés des colonnes de la liste des inscriptions. */
    private static String[] colonnes() {
        return new String[]{
                Messages.texte("commun.champ.matricule"), Messages.texte("commun.champ.nom"), Messages.texte("commun.champ.prenom"),
                Messages.texte("commun.champ.classe"),
                Messages.texte("inscription.colonne.dateHeure"), Messages.texte("commun.champ.statut")
        };
    }

    /** Recharge la table de la liste de gestion : les inscriptions de l'année active. */
    public void actualiserTable() {
        AnneeScolaire anneeActive = anneeScolaireController.getAnneeActive();
        if (anneeActive == null) {
            // The cached list is emptied together with the table. A selection can then never map
            // to an enrolment from an earlier load.
            inscriptionsAffichees.clear();
            setTableModel(colonnes(), new Object[0][]);
            setRowCountLabel(Messages.texte("inscription.compte.aucune"));
            return;
        }
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        TacheAsync.executer(this,
                () -> {
                    List<Inscription> inscriptions = inscriptionController.listerInscriptionsParAnnee(anneeActive.getId());
                    List<Inscription> retenues = new ArrayList<>();
                    List<Object[]> lignes = new ArrayList<>();
                    for (Inscription inscription : inscriptions) {
                        Eleve eleve = eleveController.getEleveById(inscription.getIdEleve());
                        ClasseScolaire classe = classeScolaireController.getClasseById(inscription.getIdClasse());
                        // A row is kept only when both the student and the class are still found
                        // and the student is not flagged as deleted. retenues and lignes grow
                        // together here, so index i of one always matches row i of the other.
                        // inscriptionSelectionnee relies on that pairing.
                        if (eleve == null || classe == null || eleve.isSupprime()) {
                            continue;
                        }
                        retenues.add(inscription);
                        lignes.add(new Object[]{
                                eleve.getMatricule(),
                                eleve.getNom(),
                                eleve.getPrenom(),
                                classe.getNom(),
                                FormatHorodatage.formater(inscription.getDateInscription()),
                                LibellesMetier.statutInscription(inscription.getStatus()),
                        });
                    }
                    return new ResultatChargementInscriptions(retenues, lignes.toArray(new Object[0][]));
                },
                resultat -> {
                    // The list and the table model are replaced in the same callback, which keeps
                    // their indexes aligned.
                    inscriptionsAffichees.clear();
                    inscriptionsAffichees.addAll(resultat.inscriptions());
                    setTableModel(colonnes(), resultat.lignes());
                    setRowCountLabel(Messages.texte("inscription.compte", resultat.inscriptions().size()));
                });
    }

    /** Inscription de la ligne sélectionnée dans la table, ou {@code null} si aucune. */
    private Inscription inscriptionSelectionnee() {
        int ligne = getTable().getSelectedRow();
        if (ligne < 0) {
            return null;
        }
        // The table can be sorted, so the view row is converted to the model row before indexing
        // inscriptionsAffichees, which is kept in model order. The bounds check returns null
        // rather than throwing when the list is shorter than the table model.
        int index = getTable().convertRowIndexToModel(ligne);
        return index < inscriptionsAffichees.size() ? inscriptionsAffichees.get(index) : null;
    }

    /**
     * Affiche le détail de l'inscription sélectionnée et le total payé par l'élève.
     */
    private void afficherDetails() {
        Inscription inscription = inscriptionSelectionnee();
        if (inscription == null) {
            return;
        }
        Eleve eleve = eleveController.getEleveById(inscription.getIdEleve());
        ClasseScolaire classe = classeScolaireController.getClasseById(inscription.getIdClasse());
        // The total is computed per student, not per enrolment. It is 0 when the student is no
        // longer found.
        double totalPaye = eleve != null ? paiementController.calculerMontantTotalPaye(eleve.getId()) : 0;
        String details = Messages.texte("inscription.details.corps",
                eleve != null ? eleve.getNom() + " " + eleve.getPrenom() + " (" + eleve.getMatricule() + ")" : "-",
                classe != null ? classe.getNom() : "-",
                FormatHorodatage.formater(inscription.getDateInscription()),
                LibellesMetier.statutInscription(inscription.getStatus()),
                FormatMonnaie.formater(totalPaye));
        JOptionPane.showMessageDialog(this, details, Messages.texte("inscription.details.titre"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Modifie la date et le statut de l'inscription sélectionnée.
     *
     * <p>
     * La classe est affichée sans être modifiable : le transfert passe par {@link #changerDeClasse()}.
     * </p>
     */
    private void ouvrirModification() {
        Inscription inscription = inscriptionSelectionnee();
        if (inscription == null) {
            return;
        }
        ClasseScolaire classeActuelle = classeScolaireController.getClasseById(inscription.getIdClasse());
        // Classe affichée seulement : le changement de classe est une opération à part.
        JLabel champClasseMod = new JLabel(classeActuelle != null
                ? classeActuelle.getNom() + " (" + classeActuelle.getNiveau() + ")" : "-");
        // An enrolment without a date opens with an empty picker.
        CalendarDatePicker champDateMod = PickerFactory.creerDatePicker(
                inscription.getDateInscription() != null ? inscription.getDateInscription().toLocalDate() : null);
        JComboBox<ComboItem<String>> champStatutMod = new JComboBox<>();
        String statutActuel = inscription.getStatus();
        boolean statutConnu = false;
        for (String code : StatutInscription.VALEURS) {
            ComboItem<String> item = new ComboItem<>(code, LibellesMetier.statutInscription(code));
            champStatutMod.addItem(item);
            if (code.equals(statutActuel)) {
                champStatutMod.setSelectedItem(item);
                statutConnu = true;
            }
        }
        // A stored status missing from StatutInscription.VALEURS is added and selected. Saving
        // without touching the combo then writes it back unchanged.
        if (statutActuel != null && !statutConnu) {
            // Statut hors liste courante : on le conserve affiché plutôt que de l'écraser.
            ComboItem<String> item = new ComboItem<>(statutActuel, LibellesMetier.statutInscription(statutActuel));
            champStatutMod.addItem(item);
            champStatutMod.setSelectedItem(item);
        }

        JPanel formulaire = new JPanel(new java.awt.GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("inscription.formulaire.classe")));
        formulaire.add(champClasseMod);
        formulaire.add(new JLabel(Messages.texte("inscription.formulaire.dateInscription")));
        formulaire.add(champDateMod);
        formulaire.add(new JLabel(Messages.texte("inscription.formulaire.horodatage")));
        formulaire.add(new JLabel(FormatHorodatage.formater(inscription.getDateInscription())));
        formulaire.add(new JLabel(Messages.texte("inscription.formulaire.statut")));
        formulaire.add(champStatutMod);

        int resultat = FormulaireEntiteDialog.afficher(this,
                Messages.texte("inscription.modification.titre"), formulaire,
                Messages.texte("commun.action.enregistrer"));
        if (resultat != JOptionPane.OK_OPTION) {
            return;
        }
        LocalDate dateInscription = champDateMod.getDate();
        // The enrolment date cannot be cleared. An empty picker aborts before anything is changed
        // on the object.
        if (dateInscription == null) {
            afficherErreur(Messages.texte("inscription.erreur.dateInscriptionRequise"));
            return;
        }
        // Seuls la date et le statut changent ; l'heure est remise à minuit.
        inscription.setDateInscription(dateInscription.atStartOfDay());
        ComboItem<String> statutItem = (ComboItem<String>) champStatutMod.getSelectedItem();
        // With no item selected, the stored status is left as it is.
        if (statutItem != null) {
            inscription.setStatus(statutItem.getValeur());
        }
        TacheAsync.executerAction(this,
                () -> inscriptionController.modifierInscription(inscription),
                () -> {
                    ToastNotifier.succes(Messages.texte("inscription.succes.modification.titre"),
                            Messages.texte("inscription.succes.modification.corps"));
                    chargerElevesReinscriptibles();
                    actualiserTable();
                });
    }

    /**
     * Transfère l'élève sélectionné vers une autre classe de la même année scolaire, après
     * confirmation par mot de passe administrateur.
     */
    private void changerDeClasse() {
        Inscription inscription = inscriptionSelectionnee();
        if (inscription == null) {
            return;
        }
        Eleve eleve = eleveController.getEleveById(inscription.getIdEleve());
        ClasseScolaire classeActuelle = classeScolaireController.getClasseById(inscription.getIdClasse());
        JComboBox<ComboItem<ClasseScolaire>> champNouvelleClasse = new JComboBox<>();
        // Destination classes come from the enrolment's own year, not from the active year.
        for (ClasseScolaire classe : classeScolaireController.listerClassesParAnnee(inscription.getIdAnnee())) {
            // La classe actuelle n'est évidemment pas une destination.
            if (classe.getId() != inscription.getIdClasse()) {
                champNouvelleClasse.addItem(new ComboItem<>(classe, classe.getNom() + " (" + classe.getNiveau() + ")"));
            }
        }
        // If the current class is the only one in that year, there is nowhere to move the student,
        // so the dialog is not shown.
        if (champNouvelleClasse.getItemCount() == 0) {
            afficherErreur(Messages.texte("inscription.changerDeClasse.aucuneAutreClasse"));
            return;
        }

        String nomEleve = eleve != null ? eleve.getPrenom() + " " + eleve.getNom() : "-";
        String nomClasseActuelle = classeActuelle != null ? classeActuelle.getNom() : "-";
        JPanel formulaire = new JPanel(new java.awt.GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("commun.champ.eleve")));
        formulaire.add(new JLabel(nomEleve));
        formulaire.add(new JLabel(Messages.texte("inscription.changerDeClasse.classeActuelle")));
        formulaire.add(new JLabel(nomClasseActuelle));
        formulaire.add(new JLabel(Messages.texte("inscription.changerDeClasse.nouvelleClasse")));
        formulaire.add(champNouvelleClasse);

        if (FormulaireEntiteDialog.afficher(this, Messages.texte("inscription.changerDeClasse.titre"),
                formulaire, Messages.texte("inscription.changerDeClasse.continuer")) != JOptionPane.OK_OPTION) {
            return;
        }
        ComboItem<ClasseScolaire> choix = (ComboItem<ClasseScolaire>) champNouvelleClasse.getSelectedItem();
        if (choix == null) {
            return;
        }
        ClasseScolaire nouvelleClasse = choix.getValeur();

        // Le mot de passe administrateur est exigé avant le transfert.
        String motDePasse = ConfirmationAdministrateur.demanderMotDePasse(this,
                Messages.texte("inscription.changerDeClasse.titre"),
                Messages.texte("inscription.changerDeClasse.avertissement",
                        nomEleve, nomClasseActuelle, nouvelleClasse.getNom()),
                Messages.texte("inscription.changerDeClasse.valider"));
        // A null password means the admin prompt was cancelled. Nothing is sent to the controller.
        if (motDePasse == null) {
            return;
        }

        TacheAsync.executerAction(this,
                () -> inscriptionController.changerDeClasse(inscription.getId(), nouvelleClasse.getId(), motDePasse),
                () -> {
                    ToastNotifier.succes(Messages.texte("inscription.succes.changementDeClasse.titre"),
                            Messages.texte("inscription.succes.changementDeClasse.corps",
                                    nomEleve, nouvelleClasse.getNom()));
                    chargerElevesReinscriptibles();
                    actualiserTable();
                });
    }

    /** Supprime l'inscription sélectionnée après confirmation. */
    private void supprimer() {
        Inscription inscription = inscriptionSelectionnee();
        if (inscription == null) {
            return;
        }
        int confirmation = JOptionPane.showConfirmDialog(this,
                Messages.texte("inscription.question.supprimer"),
                Messages.texte("commun.titre.confirmerSuppression"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (confirmation != JOptionPane.YES_OPTION) {
            return;
        }
        TacheAsync.executerAction(this,
                () -> inscriptionController.supprimerInscription(inscription.getId()),
                () -> {
                    // La classe d'origine des élèves peut changer : le sélecteur de réinscription suit.
                    chargerElevesReinscriptibles();
                    actualiserTable();
                });
    }

    private void afficherErreur(String message) {
        JOptionPane.showMessageDialog(this, message, Messages.texte("commun.erreur.titre"), JOptionPane.ERROR_MESSAGE);
    }
}
