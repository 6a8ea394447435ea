package com.telbeVo.views.paiementViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.RapportController;
import com.telbeVo.controllers.SituationPaiementController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.services.dto.LigneSituationPaiement;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.utils.CalendrierScolaire;
import com.telbeVo.utils.FormatMonnaie;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

/**
 * Situation de paiement : qui doit combien, par classe et par mois. L'annee est choisie dans une liste
 * deroulante (l'annee active etant pre-selectionnee) ; la classe peut etre choisie dans une liste
 * (toutes les classes par defaut), et le mois dans une liste deroulante (mois courant par defaut).
 * Un bouton "Generer le document" produit un PDF des lignes affichees.
 */
public class SituationPaiementPane extends EcranEntiteTelbeVo {

    /**
     * Option "toutes les classes" de la liste deroulante de la classe, dont le libelle est resolu dans
     * la locale courante a chaque appel.
     */
    private static ComboItem<ClasseScolaire> toutesLesClasses() {
        return new ComboItem<>(null, Messages.texte("commun.filtre.toutesLesClasses"));
    }

    private final ClasseScolaireController classeScolaireController = new ClasseScolaireController();
    private final AnneeScolaireController anneeScolaireController = new AnneeScolaireController();
    private final SituationPaiementController situationPaiementController = new SituationPaiementController();
    private final RapportController rapportController = new RapportController();

    /** Liste deroulante de l'annee scolaire (preselectionnee sur l'annee active). */
    private final JComboBox<ComboItem<AnneeScolaire>> champAnnee = new JComboBox<>();
    /** Liste deroulante de la classe : "toutes les classes", suivie des classes de l'annee. */
    private final JComboBox<ComboItem<ClasseScolaire>> champClasse = new JComboBox<>();
    /** Liste deroulante du mois (mois courant par defaut). */
    private final JComboBox<ComboItem<Integer>> champMois = new JComboBox<>();

    /**
     * Lignes actuellement affichees, conservees pour generer le document sans revenir en base :
     * le PDF correspond exactement a ce que l'ecran montre.
     */
    private final List<LigneSituationPaiement> lignesAffichees = new ArrayList<>();
    /** Libelles de classe, mois et annee des lignes affichees, pour le titre du document. */
    private String libelleClasseAffichee = "";
    private String libelleMoisAffiche = "";
    private String libelleAnneeAffichee = "";
    /** Indique qu'un (re)chargement de l'annee est en cours, pour eviter le cycle d'evenements. */
    private boolean chargementEnCours;

    private final JButton boutonAfficher = new BoutonActionPrincipale(Messages.texte("commun.action.afficher"), IconeFactory.get("search", 16, Color.WHITE));
    private final JButton boutonGenererDocument = new JButton(Messages.texte("impayes.action.generer"), IconeFactory.get("file-text", 16, AppTheme.TEXT));

    public SituationPaiementPane() {
        super(Messages.texte("fenetre.menu.finance"), Messages.texte("fenetre.menu.situationImpayes"));

        ajouterChampFiltre(Messages.texte("commun.champ.anneeScolaire"), champAnnee);
        ajouterChampFiltre(Messages.texte("commun.champ.classe"), champClasse);
        ajouterChampFiltre(Messages.texte("commun.champ.mois"), champMois);
        remplirMois();

        // Swing fires action events from removeAllItems, addItem and setSelectedIndex, so this
        // flag mutes them while chargerAnnees rebuilds the list. Without it the classes would be
        // reloaded once for every year added.
        champAnnee.addActionListener(e -> {
            if (!chargementEnCours) {
                chargerClasses();
            }
        });

        boutonAfficher.addActionListener(e -> rechercher());
        boutonGenererDocument.addActionListener(e -> genererDocument());
        ajouterActionFiltre(boutonGenererDocument);

        boutonAfficher.setMnemonic(KeyEvent.VK_R);
        boutonGenererDocument.setToolTipText(Messages.texte("impayes.infobulle.generer"));
        setBoutonPrincipal(boutonAfficher);

        chargerAnnees();
        // The first search runs with the default filters.
        rechercher();
    }

    /** Remplit la liste deroulante des mois payables, en preselectionnant le mois courant. */
    private void remplirMois() {
        int moisCourant = LocalDate.now().getMonthValue();
        int index = 0;
        // This stays 0 when the current month is not among the payable months, so the first
        // payable month is preselected.
        int indexAselectionner = 0;
        for (int mois : CalendrierScolaire.MOIS_PAYABLES) {
            champMois.addItem(new ComboItem<>(mois, CalendrierScolaire.nomDuMois(mois)));
            if (mois == moisCourant) {
                indexAselectionner = index;
            }
            index++;
        }
        champMois.setSelectedIndex(indexAselectionner);
    }

    /** Charge les annees scolaires, puis preselectionne et signale l'annee active (si elle existe). */
    private void chargerAnnees() {
        // Both lists are fetched before the flag is raised. When no year is active, the first year
        // added stays selected, because Swing selects the first item added to an empty model.
        AnneeScolaire anneeActive = anneeScolaireController.getAnneeActive();
        List<AnneeScolaire> annees = anneeScolaireController.listerAnneesScolaires();

        chargementEnCours = true;
        try {
            champAnnee.removeAllItems();
            for (AnneeScolaire annee : annees) {
                boolean estActive = anneeActive != null && annee.getId() == anneeActive.getId();
                champAnnee.addItem(new ComboItem<>(annee, estActive ? Messages.texte("commun.annee.active", annee.getLibelle()) : annee.getLibelle()));
                if (estActive) {
                    // The item just added is the last one, so its index is the current count minus
                    // one.
                    champAnnee.setSelectedIndex(champAnnee.getItemCount() - 1);
                }
            }
        } finally {
            // The flag is reset in finally so that a failure while filling does not leave later
            // year changes ignored.
            chargementEnCours = false;
        }

        // Called explicitly because the listener was muted during the rebuild, and the classes
        // must match the year now selected.
        chargerClasses();
    }

    /** Charge les classes de l'annee selectionnee, precedees de "toutes les classes". */
    private void chargerClasses() {
        AnneeScolaire annee = anneeSelectionnee();
        champClasse.removeAllItems();
        // The "all classes" entry is always first, even with no year, and its class is null.
        // rechercher turns that into a null class id.
        champClasse.addItem(toutesLesClasses());
        if (annee == null) {
            return;
        }
        for (ClasseScolaire classe : classeScolaireController.listerClassesParAnnee(annee.getId())) {
            champClasse.addItem(new ComboItem<>(classe, classe.getNom() + " (" + classe.getNiveau() + ")"));
        }
    }

    /** L'annee scolaire choisie, ou null si la liste est vide. */
    private AnneeScolaire anneeSelectionnee() {
        var item = itemSelectionne(champAnnee);
        return item == null ? null : item.getValeur();
    }

    /** Lance la recuperation de la situation de paiement et remplit la grille. */
    private void rechercher() {
        // Every filter value and label is read here, before the task starts. The lines and the
        // document title then describe the same search even if the user changes the filters while
        // it runs.
        AnneeScolaire annee = anneeSelectionnee();
        // En-tetes resolus ici (locale courante), et non dans la tache de fond.
        String[] colonnes = {Messages.texte("impayes.colonne.nom"), Messages.texte("impayes.colonne.prenom"), Messages.texte("impayes.colonne.telephoneTuteur"), Messages.texte("commun.champ.classe"), Messages.texte("impayes.colonne.montantDu")};

        // Without a year the displayed lines are cleared too, so genererDocument refuses to
        // export.
        if (annee == null) {
            lignesAffichees.clear();
            setTableModel(colonnes, new Object[0][]);
            setRowCountLabel("");
            setTotalLabel(Messages.texte("impayes.total.aucuneAnnee"));
            return;
        }

        var classeItem = itemSelectionne(champClasse);
        ClasseScolaire classeChoisie = classeItem == null ? null : classeItem.getValeur();
        var moisItem = itemSelectionne(champMois);
        // With no month selected, the search falls back on the first payable month, and the month
        // label is empty.
        int mois = moisItem == null ? CalendrierScolaire.MOIS_PAYABLES.get(0) : moisItem.getValeur();
        String libelleClasse = classeChoisie == null ? Messages.texte("commun.filtre.toutesLesClasses") : classeChoisie.getNom();
        String libelleMois = moisItem == null ? "" : moisItem.toString();
        String libelleAnnee = annee.getLibelle();

        // Disabled so a second search cannot start while this one runs. The last callback given to
        // TacheAsync restores it.
        boutonAfficher.setEnabled(false);
        boutonAfficher.setText(Messages.texte("commun.statut.recherche"));
        setRowCountLabel(Messages.texte("commun.statut.chargement"));

        Integer idClasse = classeChoisie != null ? classeChoisie.getId() : null;
        TacheAsync.executer(this, () -> situationPaiementController.listerImpayes(annee.getId(), idClasse, mois), resultat -> {
            // The lines and the three labels are replaced together, and only in the success
            // callback. A failed search therefore leaves the previous lines and their title in
            // place.
            lignesAffichees.clear();
            lignesAffichees.addAll(resultat.getLignes());
            libelleClasseAffichee = libelleClasse;
            libelleMoisAffiche = libelleMois;
            libelleAnneeAffichee = libelleAnnee;
            Object[][] lignesTable = new Object[resultat.getLignes().size()][];
            for (int i = 0; i < resultat.getLignes().size(); i++) {
                LigneSituationPaiement ligne = resultat.getLignes().get(i);
                // Row amounts are shown without currency; only the total label carries it.
                lignesTable[i] = new Object[] {ligne.getNom(), ligne.getPrenom(), ligne.getTelephoneTuteur(), ligne.getClasse(), FormatMonnaie.formaterSansDevise(ligne.getMontantDu())};
            }
            setTableModel(colonnes, lignesTable);
            setRowCountLabel(resultat.getLignes().isEmpty() ? Messages.texte("impayes.aucun") : Messages.texte("impayes.compte", resultat.getLignes().size()));
            setTotalLabel(Messages.texte("impayes.total", FormatMonnaie.formater(resultat.getTotalDu())));
            // Avertit si au moins une classe n'a pas de montant de mensualite.
            if (resultat.isAuMoinsUneClasseSansMensualite()) {
                JOptionPane.showMessageDialog(this, Messages.texte("commun.avertissement.mensualiteManquante"), Messages.texte("commun.titre.mensualiteManquante"), JOptionPane.WARNING_MESSAGE);
            }
        }, () -> {
            boutonAfficher.setEnabled(true);
            boutonAfficher.setText(Messages.texte("commun.action.afficher"));
        });
    }

    /** Genere le PDF de la situation de paiement a partir des lignes actuellement affichees. */
    private void genererDocument() {
        // Nothing is displayed when there is no year, no search has finished yet, or no unpaid
        // line was found, and then no document is made.
        if (lignesAffichees.isEmpty()) {
            JOptionPane.showMessageDialog(this, Messages.texte("impayes.erreur.rienAExporter", Messages.texte("commun.action.afficher")), Messages.texte("impayes.titre.rienAGenerer"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Libelles du titre du document, ceux de la recherche dont les lignes sont affichees.
        String libelleClasse = libelleClasseAffichee;
        String libelleMois = libelleMoisAffiche;
        String libelleAnnee = libelleAnneeAffichee;
        // The total is recomputed from the displayed lines, not taken from the last result. For
        // example, two lines owing 15000 and 5000 give 20000.
        double totalDu = lignesAffichees.stream().mapToDouble(LigneSituationPaiement::getMontantDu).sum();

        boutonGenererDocument.setEnabled(false);
        boutonGenererDocument.setText(Messages.texte("recu.statut.generation"));

        TacheAsync.executer(this, () -> rapportController.genererSituationPaiementPdf(lignesAffichees, libelleClasse, libelleMois, libelleAnnee, totalDu), pdf -> {
            // A null result means the PDF could not be produced.
            if (pdf != null) {
                rapportController.ouvrirPdf(pdf);
            } else {
                JOptionPane.showMessageDialog(this, Messages.texte("commun.erreur.echecPdf"), Messages.texte("commun.titre.echecPdf"), JOptionPane.ERROR_MESSAGE);
            }
        }, () -> {
            boutonGenererDocument.setEnabled(true);
            boutonGenererDocument.setText(Messages.texte("impayes.action.generer"));
        });
    }

    /** Raccourci typant l'element selectionne d'une liste deroulante d'options libelle/valeur. */
    @SuppressWarnings("unchecked")
    private static <T> ComboItem<T> itemSelectionne(JComboBox<ComboItem<T>> combo) {
        // getSelectedItem returns Object, and null when the list is empty, so callers check for
        // null.
        return (ComboItem<T>) combo.getSelectedItem();
    }

    /** Recharge les annees scolaires et relance la recuperation des lignes. */
    public void rafraichir() {
        // Years are reloaded before the search so it uses the refreshed selection. That selection
        // returns to the active year (or the first year), not to the one chosen before.
        chargerAnnees();
        rechercher();
    }
}
