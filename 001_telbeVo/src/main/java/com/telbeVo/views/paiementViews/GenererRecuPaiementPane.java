package com.telbeVo.views.paiementViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.EleveController;
import com.telbeVo.controllers.InscriptionController;
import com.telbeVo.controllers.PaiementController;
import com.telbeVo.controllers.RapportController;
import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Inscription;
import com.telbeVo.models.Paiement;
import com.telbeVo.utils.CalendrierScolaire;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.FormatHorodatage;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * « Générer reçu paiement ».
 *
 * <p>Permet de régénérer le PDF d'un reçu pour un paiement existant. On pré-remplit la sélection
 * en cascade : classe → mois → élèves ayant payé ce mois-là (dans l'année scolaire active) →
 * liste des paiements de l'élève choisi. On choisit le paiement, « Générer reçu » produit le PDF.
 *
 * <p>Le PDF est produit par {@link ReeditionRecu}, puis ouvert directement.
 */
public class GenererRecuPaiementPane extends EcranEntiteTelbeVo {

    /** 12 mois scolaires numérotés, dans l'ordre de l'année scolaire. */
    private static String[] moisNumerotes() {
        String[] mois = new String[12];
        for (int numero = 1; numero <= 12; numero++) {
            mois[numero - 1] = CalendrierScolaire.libelleMoisNumerote(numero);
        }
        return mois;
    }

    private final ClasseScolaireController classeScolaireController = new ClasseScolaireController();
    private final EleveController eleveController = new EleveController();
    private final PaiementController paiementController = new PaiementController();
    private final InscriptionController inscriptionController = new InscriptionController();
    private final AnneeScolaireController anneeScolaireController = new AnneeScolaireController();
    private final RapportController rapportController = new RapportController();
    private final ReeditionRecu reedition = new ReeditionRecu();

    private final JTextField champNumero = new JTextField(14);
    private final JComboBox<ComboItem<ClasseScolaire>> champClasse = new JComboBox<>();
    private final JComboBox<String> champMois = new JComboBox<>(moisNumerotes());
    private final JComboBox<ComboItem<Eleve>> champEleve = new JComboBox<>();

    /** Paiements affichés dans le tableau — un par REÇU (le 1er paiement du reçu, porteur du numéro). */
    private final List<Paiement> paiementsAffiches = new ArrayList<>();

    /** Bouton de génération placé dans la barre d'action, à utiliser dès qu'un reçu est sélectionné. */
    private final JButton boutonGenererRecu =
            new JButton(Messages.texte("recu.action.generer"), IconeFactory.get("receipt", 16, AppTheme.TEXT));

    public GenererRecuPaiementPane() {
        super(Messages.texte("fenetre.menu.documents"), Messages.texte("fenetre.menu.genererRecuPaiement"));

        // Recherche directe d'un reçu par son numéro (Entrée) — même résultat que la sélection en cascade.
        ajouterChampFiltre(Messages.texte("recu.champ.numero"), champNumero);
        champNumero.addActionListener(e -> chercherParNumero());

        // Cascade de sélection — les changements de classe et de mois relancent l'élève.
        ajouterChampFiltre(Messages.texte("commun.champ.classe"), champClasse);
        ajouterChampFiltre(Messages.texte("commun.champ.mois"), champMois);
        ajouterChampFiltre(Messages.texte("recu.champ.eleveAyantPaye"), champEleve);

        // Bouton explicite « Générer reçu » dans la barre d'action (pas sur Entrée / double-clic).
        boutonGenererRecu.addActionListener(e -> genererRecu());
        addActionBarButton(boutonGenererRecu);

        champClasse.addActionListener(e -> chargerElevesAyantPaye());
        champMois.addActionListener(e -> chargerElevesAyantPaye());
        // La sélection d'un élève charge la liste de ses reçus dans le tableau.
        champEleve.addActionListener(e -> chargerPaiementsEleve());

        setTableModel(colonnesAvecDate(), new Object[0][]);
        chargerClasses();
    }

    /** Liste les classes de l'année scolaire active. */
    private void chargerClasses() {
        AnneeScolaire anneeActive = anneeScolaireController.getAnneeActive();
        champClasse.removeAllItems();
        if (anneeActive == null) {
            return;
        }
        for (ClasseScolaire classe : classeScolaireController.listerClassesParAnnee(anneeActive.getId())) {
            champClasse.addItem(new ComboItem<>(classe, classe.getNom() + " (" + classe.getNiveau() + ")"));
        }
    }

    /**
     * Pré-remplit le 3e filtre : les élèves de la classe sélectionnée qui ont payé le mois sélectionné
     * sur une inscription de cette classe.
     */
    @SuppressWarnings("unchecked")
    private void chargerElevesAyantPaye() {
        champEleve.removeAllItems();
        paiementsAffiches.clear();
        setTableModel(colonnesAvecDate(), new Object[0][]);
        ComboItem<ClasseScolaire> classeItem = (ComboItem<ClasseScolaire>) champClasse.getSelectedItem();
        if (classeItem == null || champMois.getSelectedIndex() == -1) {
            return;
        }
        int mois = champMois.getSelectedIndex() + 1;
        List<Eleve> elevesDeLaClasse = eleveController.listerElevesParClasse(classeItem.getValeur().getId());
        ClasseScolaire classe = classeItem.getValeur();
        Set<Integer> idsElevesAyantPaye = ayantPayeCetteAnnee(paiementController.listerPaiementsParMois(mois),
                inscriptionController.listerInscriptionsParClasse(classe.getId(), classe.getIdAnnee()).stream()
                        .map(Inscription::getId)
                        .collect(Collectors.toSet()));
        for (Eleve eleve : elevesDeLaClasse) {
            if (idsElevesAyantPaye.contains(eleve.getId())) {
                champEleve.addItem(new ComboItem<>(eleve,
                        eleve.getMatricule() + " — " + eleve.getNom() + " " + eleve.getPrenom()));
            }
        }
    }

    /** Élèves ayant un paiement du mois rattaché à l'une des inscriptions de la classe. */
    static Set<Integer> ayantPayeCetteAnnee(List<Paiement> paiementsDuMois, Set<Integer> inscriptionsDeLaClasse) {
        return paiementsDuMois.stream()
                .filter(paiement -> inscriptionsDeLaClasse.contains(paiement.getIdInscription()))
                .map(Paiement::getIdEleve)
                .collect(Collectors.toSet());
    }

    /**
     * Charge les reçus de l'élève sélectionné (tous mois / toutes années confondus) dans le tableau —
     * l'utilisateur choisit celui à reprinter. On affiche la date ET l'heure de paiement.
     */
    @SuppressWarnings("unchecked")
    private void chargerPaiementsEleve() {
        paiementsAffiches.clear();
        ComboItem<Eleve> eleveItem = (ComboItem<Eleve>) champEleve.getSelectedItem();
        if (eleveItem == null) {
            setTableModel(colonnesAvecDateEtHeure(), new Object[0][]);
            return;
        }
        List<Paiement> paiements = paiementController.listerPaiementsParEleve(eleveItem.getValeur().getId());
        afficherRecus(regrouperParRecu(paiements));
    }

    /** Recherche directe d'un reçu par son numéro ; un numéro inconnu est signalé dans le compteur. */
    private void chercherParNumero() {
        String numero = champNumero.getText();
        if (numero == null || numero.isBlank()) {
            return;
        }
        paiementsAffiches.clear();
        List<Paiement> recu = paiementController.listerPaiementsDuRecu(numero);
        if (recu.isEmpty()) {
            setTableModel(colonnesAvecDateEtHeure(), new Object[0][]);
            setRowCountLabel(Messages.texte("recu.numeroInconnu", numero.strip()));
            return;
        }
        afficherRecus(List.of(recu));
    }

    /** Affiche la liste de reçus dans le tableau, ligne sélectionnable ↔ {@link #paiementsAffiches}. */
    private void afficherRecus(List<List<Paiement>> recus) {
        String[] colonnes = colonnesAvecDateEtHeure();
        Object[][] lignes = new Object[recus.size()][];
        for (int i = 0; i < recus.size(); i++) {
            List<Paiement> recu = recus.get(i);
            Paiement premier = recu.get(0);
            paiementsAffiches.add(premier);
            lignes[i] = new Object[] {
                    premier.getReferenceDuRecu(),
                    LibellesMetier.typePaiement(premier.getTypePaiement()),
                    moisDuRecu(recu),
                    recu.stream().mapToDouble(Paiement::getMontant).sum(),
                    FormatHorodatage.formater(premier.getDatePaiement()),
                    LibellesMetier.modePaiement(premier.getModePaiement())};
        }
        setTableModel(colonnes, lignes);
        setRowCountLabel(Messages.texte("paiement.compte", recus.size()));
    }

    /**
     * Regroupe les paiements d'un élève en REÇUS (un reçu = une remise, possiblement multi-lignes).
     *
     * <p>La clé est la référence de versement commune au reçu quand elle existe ; à défaut, l'identifiant
     * du paiement ({@code #id}) isole le paiement dans son propre reçu.
     *
     * @return une liste par reçu, dans l'ordre d'origine des paiements
     */
    static List<List<Paiement>> regrouperParRecu(List<Paiement> paiements) {
        Map<String, List<Paiement>> parRecu = new LinkedHashMap<>();
        for (Paiement paiement : paiements) {
            String cle = paiement.getReferenceVersement() != null && !paiement.getReferenceVersement().isBlank()
                    ? paiement.getReferenceVersement()
                    : "#" + paiement.getId();
            parRecu.computeIfAbsent(cle, k -> new ArrayList<>()).add(paiement);
        }
        return new ArrayList<>(parRecu.values());
    }

    /**
     * Libellé du ou des mois d'un reçu, séparés par des virgules.
     * Les paiements sans mois (mois ≤ 0) sont écartés s'il y a aussi des mensuels ; si le
     * reçu n'en contient que de tels, on les affiche tels quels.
     */
    static String moisDuRecu(List<Paiement> recu) {
        List<Paiement> avecMois = recu.stream().filter(p -> p.getMois() > 0).toList();
        List<Paiement> affiches = avecMois.isEmpty() ? recu : avecMois;
        return affiches.stream()
                .map(p -> CalendrierScolaire.nomDuMoisDePaiement(p.getMois()))
                .collect(Collectors.joining(", "));
    }

    /** Régénère le PDF du reçu du paiement sélectionné et l'ouvre. */
    private void genererRecu() {
        int ligne = getTable().getSelectedRow();
        if (ligne < 0 || ligne >= paiementsAffiches.size()) {
            return;
        }
        Paiement paiement = paiementsAffiches.get(getTable().convertRowIndexToModel(ligne));
        boutonGenererRecu.setEnabled(false);
        boutonGenererRecu.setText(Messages.texte("recu.statut.generation"));
        TacheAsync.executer(this, () -> reedition.generer(paiement), this::afficherResultatGeneration,
                () -> {
                    boutonGenererRecu.setEnabled(true);
                    boutonGenererRecu.setText(Messages.texte("recu.action.generer"));
                });
    }

    private void afficherResultatGeneration(File pdf) {
        // Pas de popup d'enregistrement : le reçu s'ouvre directement dans le lecteur PDF.
        rapportController.ouvrirPdf(pdf);
    }

    @Override
    public void rafraichir() {
        champEleve.removeAllItems();
        paiementsAffiches.clear();
        setTableModel(colonnesAvecDate(), new Object[0][]);
        chargerClasses();
    }

    /** Colonnes avec date (sans heure) — tableau vide avant le choix d'un élève. */
    private static String[] colonnesAvecDate() {
        return new String[] {
                Messages.texte("paiement.colonne.reference"),
                Messages.texte("paiement.colonne.type"),
                Messages.texte("paiement.colonne.mois"),
                Messages.texte("paiement.colonne.montant"),
                Messages.texte("paiement.colonne.date"),
                Messages.texte("paiement.colonne.mode")};
    }

    /** Colonnes avec date ET heure — format de la liste des reçus. */
    private static String[] colonnesAvecDateEtHeure() {
        return new String[] {
                Messages.texte("paiement.colonne.reference"),
                Messages.texte("paiement.colonne.type"),
                Messages.texte("paiement.colonne.mois"),
                Messages.texte("paiement.colonne.montant"),
                Messages.texte("paiement.colonne.dateHeure"),
                Messages.texte("paiement.colonne.mode")};
    }
}
