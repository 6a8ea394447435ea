/*
 * Shows how much each student still owes for a school year, for one class or for the whole year,
 * and lets the user open one student's payment situation. Choosing a year reloads the class list.
 * The main button runs the debt calculation through TacheAsync and stores the raw rows in
 * lignesLues. peuplerTableau filters those rows by the debtor toggle into lignesAffichees, and the
 * inherited display action uses that list to find the selected student. The constructor loads the
 * years before the first search, and rafraichir repeats both steps.
 */
package com.telbeVo.views.paiementViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.EleveController;
import com.telbeVo.controllers.SituationPaiementController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.services.dto.LigneDetteAnnuelle;
import com.telbeVo.services.dto.LigneSituationMensuelle;
import com.telbeVo.services.dto.SituationScolariteAnnuelle;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.utils.FormatMonnaie;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

/** Dette annuelle par classe ou pour toute une année scolaire (consultation). */
public class DetteAnnuellePane extends EcranEntiteTelbeVo {

    /** Option de sélection « toutes les classes » de l'année (filtre à périmètre variable). */
    private static ComboItem<ClasseScolaire> toutesLesClasses() {
        // The null value stands for the whole year: rechercher turns it into a null class id for
        // calculerDettesAnnuelles.
        return new ComboItem<>(null, Messages.texte("commun.filtre.toutesLesClasses"));
    }

    /**
     * The first column holds the 1-based row number built in peuplerTableau, and the order of
     * these six headers must match the six values of each row built there.
     */
    private static String[] colonnes() {
        return new String[] {"N°", Messages.texte("dette.colonne.nomComplet"),
                Messages.texte("dette.colonne.matricule"), Messages.texte("commun.champ.classe"),
                Messages.texte("dette.colonne.telephoneTuteur"), Messages.texte("dette.colonne.totalDu")};
    }

    private final ClasseScolaireController classeScolaireController = new ClasseScolaireController();
    private final AnneeScolaireController anneeScolaireController = new AnneeScolaireController();
    private final SituationPaiementController situationPaiementController = new SituationPaiementController();
    private final EleveController eleveController = new EleveController();

    private final JComboBox<ComboItem<AnneeScolaire>> champAnnee = new JComboBox<>();
    private final JComboBox<ComboItem<ClasseScolaire>> champClasse = new JComboBox<>();
    private final JCheckBox champUniquementDebiteurs = new JCheckBox(
            Messages.texte("dette.filtre.uniquementDebiteurs"), true);
    /**
     * Set while chargerAnnees refills the year combo, so the action events from adding and
     * selecting items do not reload the classes once per item.
     */
    private boolean chargementEnCours;

    /**
     * This separate primary button runs the search, while the inherited display button is
     * relabelled below to open a student's situation.
     */
    private final JButton boutonAfficher = new BoutonActionPrincipale(Messages.texte("commun.action.afficher"),
            IconeFactory.get("search", 16, Color.WHITE));

    public DetteAnnuellePane() {
        super(Messages.texte("fenetre.menu.finance"), Messages.texte("dette.titre"));

        ajouterChampFiltre(Messages.texte("commun.champ.anneeScolaire"), champAnnee);
        ajouterChampFiltre(Messages.texte("commun.champ.classe"), champClasse);
        ajouterChampFiltre(Messages.texte("dette.champ.elevesAffiches"), champUniquementDebiteurs);

        // The screen is read-only, so the edit and delete actions are removed.
        retirerModifier();
        retirerSupprimer();
        getBoutonAfficher().setText(Messages.texte("dette.action.voirSituation"));
        getBoutonAfficher().setToolTipText(Messages.texte("dette.infobulle.voirSituation"));
        // The inherited display action opens the detailed situation of the selected row.
        setOnAfficher(this::afficherSituationEleve);

        champAnnee.addActionListener(e -> { if (!chargementEnCours) chargerClasses(); });
        // The toggle only re-filters rows already loaded and sends no new query.
        champUniquementDebiteurs.addActionListener(e -> peuplerTableau());
        boutonAfficher.addActionListener(e -> rechercher());
        boutonAfficher.setMnemonic(KeyEvent.VK_R);
        setBoutonPrincipal(boutonAfficher);

        // Years, and through them classes, are loaded first so that the first search finds a
        // selected year and class.
        chargerAnnees();
        rechercher();
    }

    /**
     * Unfiltered rows from the last successful search; nombreDeDebiteurs counts from this list, so
     * the debtor count ignores the toggle.
     */
    private final List<LigneDetteAnnuelle> lignesLues = new ArrayList<>();
    /** Dernière liste effectivement affichée — sert de contexte pour la situation mensuelle. */
    private final List<LigneDetteAnnuelle> lignesAffichees = new ArrayList<>();
    /**
     * The year the loaded rows belong to, kept apart from the combo so that changing the year
     * without searching does not change the year the situation dialog uses.
     */
    private AnneeScolaire anneeAffichee;
    /**
     * The total for the whole scope as returned by the service, not the sum of the shown rows, so
     * the toggle never changes it.
     */
    private double totalDuPerimetre;

    /** Charge les années scolaires et présélectionne l'année active. */
    private void chargerAnnees() {
        AnneeScolaire anneeActive = anneeScolaireController.getAnneeActive();
        List<AnneeScolaire> annees = anneeScolaireController.listerAnneesScolaires();
        // The controller calls run before the flag is set; only the combo changes are guarded.
        chargementEnCours = true;
        try {
            champAnnee.removeAllItems();
            for (AnneeScolaire annee : annees) {
                // Years are matched by id, so a different object for the same year still counts as
                // active.
                boolean estActive = anneeActive != null && annee.getId() == anneeActive.getId();
                champAnnee.addItem(new ComboItem<>(annee, estActive
                        ? Messages.texte("commun.annee.active", annee.getLibelle()) : annee.getLibelle()));
                if (estActive) {
                    // Selects the item just added, which is the last one in the combo.
                    champAnnee.setSelectedIndex(champAnnee.getItemCount() - 1);
                }
            }
        } finally {
            // The finally block clears the flag even if filling the combo throws, which would
            // otherwise leave the year listener silenced.
            chargementEnCours = false;
        }
        // Classes are loaded once, for the year left selected by the loop.
        chargerClasses();
    }

    /** Recharge la liste des classes (avec l'option « toutes les classes ») pour l'année choisie. */
    private void chargerClasses() {
        AnneeScolaire annee = anneeSelectionnee();
        champClasse.removeAllItems();
        // The whole-year option is added even when no year exists, so the class combo is never
        // empty.
        champClasse.addItem(toutesLesClasses());
        if (annee == null) {
            return;
        }
        for (ClasseScolaire classe : classeScolaireController.listerClassesParAnnee(annee.getId())) {
            champClasse.addItem(new ComboItem<>(classe, classe.getNom() + " (" + classe.getNiveau() + ")"));
        }
    }

    /** Calcule la « dette annuelle » du périmètre choisi (classe ou année entière). */
    private void rechercher() {
        AnneeScolaire annee = anneeSelectionnee();
        // With no year, all state is reset, so the situation action later refuses to open and the
        // table shows only the no-year message.
        if (annee == null) {
            lignesLues.clear();
            lignesAffichees.clear();
            anneeAffichee = null;
            totalDuPerimetre = 0;
            setTableModel(colonnes(), new Object[0][]);
            setRowCountLabel("");
            setTotalLabel(Messages.texte("dette.total.aucuneAnnee"));
            return;
        }
        ComboItem<ClasseScolaire> classeItem = itemSelectionne(champClasse);
        ClasseScolaire classeChoisie = classeItem == null ? null : classeItem.getValeur();
        // A boxed Integer lets null mean all classes of the year.
        Integer idClasse = classeChoisie != null ? classeChoisie.getId() : null;
        // The button stays disabled during the calculation to prevent overlapping searches, and
        // the last lambda passed to TacheAsync.executer enables and relabels it again.
        boutonAfficher.setEnabled(false);
        boutonAfficher.setText(Messages.texte("commun.statut.recherche"));
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        TacheAsync.executer(this, () -> situationPaiementController.calculerDettesAnnuelles(annee.getId(), idClasse),
                resultat -> {
                    // On success the previous rows are fully replaced, not merged.
                    lignesLues.clear();
                    lignesLues.addAll(resultat.getLignes());
                    // This records the year captured when the search started, not the one selected
                    // in the combo now.
                    anneeAffichee = annee;
                    totalDuPerimetre = resultat.getTotalDu();
                    peuplerTableau();
                    // The missing-monthly-fee warning is shown after the table is filled, so the
                    // rows are already visible behind the dialog.
                    if (resultat.isAuMoinsUneClasseSansMensualite()) {
                        JOptionPane.showMessageDialog(this, Messages.texte("commun.avertissement.mensualiteManquante"),
                                Messages.texte("commun.titre.mensualiteManquante"),
                                JOptionPane.WARNING_MESSAGE);
                    }
                }, () -> {
                    boutonAfficher.setEnabled(true);
                    boutonAfficher.setText(Messages.texte("commun.action.afficher"));
                });
    }

    /** Affiche les lignes lues selon la bascule « élèves affichés » (débiteurs seuls / tous). */
    private void peuplerTableau() {
        // For example, with 30 rows of which 12 are settled, 18 rows are shown with the toggle on
        // and all 30 with it off.
        List<LigneDetteAnnuelle> aAfficher = champUniquementDebiteurs.isSelected()
                ? lignesLues.stream().filter(ligne -> !ligne.estSolde()).toList()
                : List.copyOf(lignesLues);
        lignesAffichees.clear();
        lignesAffichees.addAll(aAfficher);
        Object[][] lignesTable = new Object[aAfficher.size()][];
        for (int i = 0; i < aAfficher.size(); i++) {
            LigneDetteAnnuelle ligne = aAfficher.get(i);
            // The row number is i + 1, so it follows the filtered list and not the position in
            // lignesLues.
            lignesTable[i] = new Object[] {i + 1, ligne.getNomComplet(), ligne.getMatricule(),
                    ligne.getClasse(), ligne.getTelephoneTuteur(), FormatMonnaie.formaterSansDevise(ligne.getTotalDu())};
        }
        setTableModel(colonnes(), lignesTable);
        // The empty message depends on the toggle: no debtors, or no students at all.
        if (aAfficher.isEmpty()) {
            setRowCountLabel(Messages.texte(champUniquementDebiteurs.isSelected()
                    ? "dette.aucunDebiteur" : "dette.aucunEleve"));
        } else {
            setRowCountLabel(Messages.texte("dette.compte.affiches", aAfficher.size()));
        }
        // This line combines the scope total with the debtor count taken from lignesLues, so both
        // values stay the same when the toggle changes.
        setTotalLabel(Messages.texte("dette.total", FormatMonnaie.formater(totalDuPerimetre))
                + " — " + Messages.texte("dette.compte.concernes", nombreDeDebiteurs()));
    }

    /** Ouvre le détail de la situation de paiement de l'élève sélectionné. */
    private void afficherSituationEleve() {
        int index = indexGlobalSelectionne();
        // The selected index is checked against the filtered list, and a missing anneeAffichee
        // means no search has succeeded yet.
        if (index < 0 || index >= lignesAffichees.size() || anneeAffichee == null) {
            JOptionPane.showMessageDialog(this, Messages.texte("dette.erreur.aucunEleveSelectionne"),
                    Messages.texte("dette.titre.aucunEleveSelectionne"), JOptionPane.WARNING_MESSAGE);
            return;
        } // lignesAffichees reflète la bascule « débiteurs seuls / tous » — jamais lignesLues.

        // The row and the year are captured before the background work, so a later search that
        // replaces the lists cannot change what this task reads.
        LigneDetteAnnuelle ligne = lignesAffichees.get(index);
        AnneeScolaire annee = anneeAffichee;
        // Accès BDD hors du thread EDT : le recalcul et l'ouverture du dialogue restent fluides.
        TacheAsync.executer(this, () -> {
            Eleve eleve = eleveController.getEleveById(ligne.getIdEleve());
            ClasseScolaire classe = classeScolaireController.getClasseById(ligne.getIdClasse());
            // Returning null tells the callback to show the situation-unavailable error.
            if (eleve == null || classe == null) {
                return null;
            }
            // An annual class gets an empty monthly list plus the annual situation, while other
            // classes get monthly lines and a null annual part, and the callback uses that null to
            // choose the dialog.
            if (classe.estAnnuelle()) {
                return new SituationAnnuelle(eleve, classe, List.of(),
                        situationPaiementController.situationScolariteAnnuelle(eleve.getId(), classe.getId()));
            }
            return new SituationAnnuelle(eleve, classe,
                    situationPaiementController.calculerSituationAnnuelleEleve(
                            eleve.getId(), classe.getId(), annee.getId()), null);
        }, situation -> {
            if (situation == null) {
                JOptionPane.showMessageDialog(this, Messages.texte("dette.erreur.situationIndisponible"),
                        Messages.texte("dette.titre.situationIndisponible"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The year label comes from the captured year, matching the year the situation was
            // calculated for.
            String libelleAnnee = Messages.texte("commun.champ.anneeScolaire") + " " + annee.getLibelle();
            // Classe annuelle : dialogue de scolarité annuelle au lieu du tableau mensuel.
            if (situation.annuelle() != null) {
                SituationEleveDialog.afficherAnnuelle(this, situation.eleve(), situation.classe(),
                        libelleAnnee, situation.annuelle());
            } else {
                SituationEleveDialog.afficher(this, situation.eleve(), situation.classe(),
                        libelleAnnee, situation.lignes());
            }
        });
    }

    /** Données nécessaires au dialogue de situation, lues hors EDT. */
    private record SituationAnnuelle(Eleve eleve, ClasseScolaire classe,
            List<LigneSituationMensuelle> lignes,
            SituationScolariteAnnuelle annuelle) {}

    private long nombreDeDebiteurs() {
        // Debtors are rows that are not settled, counted across every loaded row whatever the
        // toggle shows.
        return lignesLues.stream().filter(ligne -> !ligne.estSolde()).count();
    }

    private AnneeScolaire anneeSelectionnee() {
        ComboItem<AnneeScolaire> item = itemSelectionne(champAnnee);
        return item == null ? null : item.getValeur();
    }

    @SuppressWarnings("unchecked")
    private static <T> ComboItem<T> itemSelectionne(JComboBox<ComboItem<T>> combo) {
        // The cast is unchecked because getSelectedItem returns Object; it returns null when
        // nothing is selected.
        return (ComboItem<T>) combo.getSelectedItem();
    }

    @Override
    public void rafraichir() {
        // Years are reloaded first, which also reloads the classes and reselects the active year,
        // and then the search runs again for that selection.
        chargerAnnees();
        rechercher();
    }
}
