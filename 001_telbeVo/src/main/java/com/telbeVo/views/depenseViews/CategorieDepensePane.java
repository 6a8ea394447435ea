/*
 * Lists expense categories in a table, with each category's planned budget, amount spent and
 * remaining amount for the school year picked in the filter combo. It also offers dialogs to
 * create, edit and delete a category and to set its budget. Each load fetches the category list
 * and the per-year amounts into a row array. The fetched category list is kept in
 * categoriesAffichees in the same order as the table model rows, so a selected view row can be
 * mapped back to its CategorieDepense. The year combo must be filled before the table loads,
 * because every load reads the current selection.
 */
package com.telbeVo.views.depenseViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.CategorieDepenseController;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.CategorieDepense;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.utils.FormatMonnaie;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Écran de gestion des catégories de dépense. Permet d'ajouter/modifier/supprimer une
 * catégorie et de définir le <b>budget prévu</b> d'une catégorie pour une année
 * scolaire donnée.
 *
 * <p>Données exclusivement via {@link CategorieDepenseController} et
 * {@link AnneeScolaireController}.
 */
public class CategorieDepensePane extends EcranEntiteTelbeVo {

    /**
     * Each pane creates its own controller instances; all data reads and writes in this screen go
     * through these two.
     */
    private final CategorieDepenseController categorieDepenseController = new CategorieDepenseController();
    private final AnneeScolaireController anneeScolaireController = new AnneeScolaireController();

    /**
     * Shared by every creation dialog and cleared at the start of ouvrirCreation, so a cancelled
     * entry does not carry over. Editing builds its own local fields instead.
     */
    private final JTextField champNom = new JTextField();
    private final JTextField champCodeComptable = new JTextField();
    private final JComboBox<ComboItem<AnneeScolaire>> champAnnee = new JComboBox<>();

    /**
     * Parallel to the table model: index i here is model row i. It is refilled in the same
     * callback that installs the new model, so the two stay aligned.
     */
    private final List<CategorieDepense> categoriesAffichees = new ArrayList<>();

    /**
     * Disabled while a creation runs to block a second submit; the third callback given to
     * executerAction turns it back on.
     */
    private final JButton boutonAjouter = new BoutonActionPrincipale(Messages.texte("categorie.action.ajouter"),
            IconeFactory.get("plus", 16, Color.WHITE));

    public CategorieDepensePane() {
        super(Messages.texte("fenetre.menu.finance"), Messages.texte("categorie.titre"));

        ajouterChampFiltre(Messages.texte("categorie.champ.anneeBudget"), champAnnee);

        boutonAjouter.addActionListener(e -> ouvrirCreation());

        JButton boutonAfficher = new JButton(Messages.texte("commun.action.filtrer"));
        // Filtering just reloads the table with whichever year is currently selected.
        boutonAfficher.addActionListener(e -> actualiserTable());
        ajouterActionFiltre(boutonAfficher);

        JButton boutonBudget = new JButton(Messages.texte("categorie.action.definirBudget"));
        boutonBudget.addActionListener(e -> ouvrirDefinitionBudget());
        addActionBarButton(boutonBudget);

        EtatConnexionUI.enregistrerBoutonEcriture(boutonAjouter);
        EtatConnexionUI.enregistrerBoutonEcriture(boutonBudget);

        boutonAjouter.setMnemonic(KeyEvent.VK_J);
        boutonAfficher.setMnemonic(KeyEvent.VK_R);
        boutonBudget.setToolTipText(Messages.texte("categorie.infobulle.definirBudget"));
        setBoutonPrincipal(boutonAjouter);

        // Display, edit and delete all act on the selected row and return without doing anything
        // when no row is selected.
        setOnAfficher(this::afficherDetails);
        setOnModifier(this::ouvrirModification);
        setOnSupprimer(this::supprimer);

        // The years must load first: actualiserTable reads the combo selection, and an empty combo
        // gives a null year with all amounts shown as 0.
        chargerAnnees();
        actualiserTable();
    }

    /** Charge les années scolaires et pré-sélectionne l'année active. */
    private void chargerAnnees() {
        // Clears the old entries so repeated calls from rafraichir do not stack duplicate years.
        champAnnee.removeAllItems();
        for (AnneeScolaire annee : anneeScolaireController.listerAnneesScolaires()) {
            champAnnee.addItem(new ComboItem<>(annee, annee.getLibelle()));
        }
        AnneeScolaire active = anneeScolaireController.getAnneeActive();
        if (active != null) {
            for (int i = 0; i < champAnnee.getItemCount(); i++) {
                // Matches by id, not by object identity. If the active year is not in the list,
                // the selection stays where the combo put it, which for a freshly filled JComboBox
                // is the first item.
                if (champAnnee.getItemAt(i).getValeur().getId() == active.getId()) {
                    champAnnee.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    private void ouvrirCreation() {
        champNom.setText("");
        champCodeComptable.setText("");
        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("categorie.formulaire.nom")));
        formulaire.add(champNom);
        formulaire.add(new JLabel(Messages.texte("categorie.formulaire.codeComptable")));
        formulaire.add(champCodeComptable);
        int resultat = FormulaireEntiteDialog.afficher(this,
                Messages.texte("categorie.dialogue.ajout"), formulaire, Messages.texte("commun.action.enregistrer"));
        if (resultat != JOptionPane.OK_OPTION) {
            return;
        }
        ajouterCategorie();
    }

    private void ajouterCategorie() {
        // Names are trimmed, so surrounding spaces are never sent to the controller.
        final CategorieDepense categorie = new CategorieDepense();
        categorie.setNom(champNom.getText().trim());
        categorie.setCodeComptable(champCodeComptable.getText().trim());
        boutonAjouter.setEnabled(false);
        TacheAsync.executerAction(this,
                () -> categorieDepenseController.creerCategorie(categorie),
                () -> {
                    ToastNotifier.succes(Messages.texte("categorie.succes.ajout.titre"),
                            Messages.texte("categorie.succes.ajout.corps", categorie.getNom()));
                    actualiserTable();
                },
                () -> boutonAjouter.setEnabled(true));
    }

    /**
     * Returns null when the combo is empty, which is how the loaders and the budget dialog detect
     * that no year is selected.
     */
    private Integer anneeSelectionneeId() {
        // Unchecked cast; the combo only ever receives ComboItem<AnneeScolaire> entries, added in
        // chargerAnnees.
        ComboItem<AnneeScolaire> item = (ComboItem<AnneeScolaire>) champAnnee.getSelectedItem();
        return item != null ? item.getValeur().getId() : null;
    }

    /**
     * Carries the category list and its rows together, so the list stored for selection mapping is
     * the very one the rows were built from.
     */
    private record ResultatCategories(List<CategorieDepense> categories, Object[][] lignes) {}

    public void actualiserTable() {
        // Read before the task is submitted, so the loader uses the year selected at click time
        // even if the combo changes meanwhile.
        final Integer idAnnee = anneeSelectionneeId();
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        TacheAsync.executer(this,
                () -> {
                    List<CategorieDepense> categories = categorieDepenseController.listerCategories();
                    // Example: 3 categories with a year selected produce 3 rows of 5 cells (name,
                    // accounting code, budget, spent, remaining) and take 1 + 3×3 = 10 controller
                    // calls.
                    Object[][] lignes = new Object[categories.size()][];
                    for (int i = 0; i < categories.size(); i++) {
                        CategorieDepense categorie = categories.get(i);
                        // Les montants dépendent de l'année ; sans année sélectionnée on affiche 0.
                        double budgetPrevu = (idAnnee != null)
                                ? categorieDepenseController.getBudgetPrevu(categorie.getId(), idAnnee) : 0;
                        double depense = (idAnnee != null)
                                ? categorieDepenseController.getMontantDepense(categorie.getId(), idAnnee) : 0;
                        double reste = (idAnnee != null)
                                ? categorieDepenseController.getResteDisponible(categorie.getId(), idAnnee) : 0;
                        lignes[i] = new Object[]{categorie.getNom(), categorie.getCodeComptable(),
                                budgetPrevu, depense, reste};
                    }
                    return new ResultatCategories(categories, lignes);
                },
                resultat -> {
                    // Replaced just before setTableModel so that categorieSelectionnee never pairs
                    // new rows with the old list.
                    categoriesAffichees.clear();
                    categoriesAffichees.addAll(resultat.categories());
                    setTableModel(new String[]{Messages.texte("commun.champ.nom"),
                                    Messages.texte("categorie.colonne.codeComptable"),
                                    Messages.texte("categorie.colonne.budget"),
                                    Messages.texte("categorie.colonne.depense"),
                                    Messages.texte("categorie.colonne.reste")},
                            resultat.lignes());
                    setRowCountLabel(Messages.texte("categorie.compte", resultat.categories().size()));
                });
    }

    private CategorieDepense categorieSelectionnee() {
        int ligne = getTable().getSelectedRow();
        if (ligne < 0) {
            return null;
        }
        // Converts the view index to the model index so the mapping still holds when the table is
        // sorted; an index past the list end yields null instead of an exception.
        int index = getTable().convertRowIndexToModel(ligne);
        return index < categoriesAffichees.size() ? categoriesAffichees.get(index) : null;
    }

    private void afficherDetails() {
        CategorieDepense categorie = categorieSelectionnee();
        if (categorie == null) {
            return;
        }
        Integer idAnnee = anneeSelectionneeId();
        // Without a year, the three amount placeholders in the message get empty strings rather
        // than formatted zeros.
        String details = (idAnnee == null)
                ? Messages.texte("categorie.details.corps", categorie.getNom(), categorie.getCodeComptable(),
                "", "", "")
                : Messages.texte("categorie.details.corps", categorie.getNom(), categorie.getCodeComptable(),
                FormatMonnaie.formater(categorieDepenseController.getBudgetPrevu(categorie.getId(), idAnnee)),
                FormatMonnaie.formater(categorieDepenseController.getMontantDepense(categorie.getId(), idAnnee)),
                FormatMonnaie.formater(categorieDepenseController.getResteDisponible(categorie.getId(), idAnnee)));
        JOptionPane.showMessageDialog(this, details,
                Messages.texte("categorie.details.titre"), JOptionPane.INFORMATION_MESSAGE);
    }

    private void ouvrirModification() {
        CategorieDepense categorie = categorieSelectionnee();
        if (categorie == null) {
            return;
        }
        // These fields are pre-filled from the selected object. On OK, that same object is updated
        // in place before the save call, and the table reloads only after a successful save.
        JTextField champNomMod = new JTextField(categorie.getNom(), 15);
        JTextField champCodeMod = new JTextField(categorie.getCodeComptable(), 8);
        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("eleve.formulaire.nom")));
        formulaire.add(champNomMod);
        formulaire.add(new JLabel(Messages.texte("categorie.formulaire.codeComptable")));
        formulaire.add(champCodeMod);
        int resultat = FormulaireEntiteDialog.afficher(this,
                Messages.texte("categorie.dialogue.modification"), formulaire, Messages.texte("commun.action.enregistrer"));
        if (resultat != JOptionPane.OK_OPTION) {
            return;
        }
        categorie.setNom(champNomMod.getText().trim());
        categorie.setCodeComptable(champCodeMod.getText().trim());

        TacheAsync.executerAction(this,
                () -> categorieDepenseController.modifierCategorie(categorie),
                () -> {
                    ToastNotifier.succes(Messages.texte("categorie.succes.modification.titre"),
                            Messages.texte("categorie.succes.modification.corps"));
                    actualiserTable();
                });
    }

    /** Définit le budget prévu de la catégorie pour l'année scolaire sélectionnée. */
    private void ouvrirDefinitionBudget() {
        CategorieDepense categorie = categorieSelectionnee();
        if (categorie == null) {
            return;
        }
        Integer idAnnee = anneeSelectionneeId();
        // A budget is always stored per category and year, so the dialog refuses to open without a
        // selected year.
        if (idAnnee == null) {
            afficherErreur(Messages.texte("categorie.erreur.anneeRequise"));
            return;
        }
        double budgetActuel = categorieDepenseController.getBudgetPrevu(categorie.getId(), idAnnee);
        // The cast to long drops any fractional part for display, e.g. a budget of 1500.75 is
        // pre-filled as "1500".
        JTextField champMontant = new JTextField(String.valueOf((long) budgetActuel), 10);
        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("categorie.formulaire.budget")));
        formulaire.add(champMontant);
        int resultat = FormulaireEntiteDialog.afficher(this,
                Messages.texte("categorie.dialogue.budget", categorie.getNom()), formulaire,
                Messages.texte("commun.action.enregistrer"));
        if (resultat != JOptionPane.OK_OPTION) {
            return;
        }
        final double montant;
        try {
            // Parse errors come back as IllegalArgumentException, and its message is shown to the
            // user as is; the dialog is not reopened.
            montant = FormatMonnaie.lireMontant(champMontant.getText());
        } catch (IllegalArgumentException ex) {
            afficherErreur(ex.getMessage());
            return;
        }
        try {
            // Unlike create, edit and delete, this save runs directly in this method rather than
            // through TacheAsync, and a ServiceException is caught and shown here.
            categorieDepenseController.definirBudget(categorie.getId(), idAnnee, montant);
            ToastNotifier.succes(Messages.texte("categorie.succes.budget.titre"),
                    Messages.texte("categorie.succes.budget.corps"));
            actualiserTable();
        } catch (ServiceException ex) {
            afficherErreur(ex.getMessage());
        }
    }

    private void supprimer() {
        CategorieDepense categorie = categorieSelectionnee();
        if (categorie == null) {
            return;
        }
        int confirmation = JOptionPane.showConfirmDialog(this,
                Messages.texte("categorie.question.supprimer", categorie.getNom()),
                Messages.texte("commun.titre.confirmerSuppression"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirmation != JOptionPane.YES_OPTION) {
            return;
        }
        // Deletion shows no toast; the only visible result is the reloaded table.
        TacheAsync.executerAction(this,
                () -> categorieDepenseController.supprimerCategorie(categorie.getId()),
                this::actualiserTable);
    }

    @Override
    public void rafraichir() {
        // Years are reloaded first so that a newly created or newly activated year is selected
        // before the amounts are recomputed.
        chargerAnnees();
        actualiserTable();
    }

    private void afficherErreur(String message) {
        JOptionPane.showMessageDialog(this, message, Messages.texte("commun.erreur.titre"),
                JOptionPane.ERROR_MESSAGE);
    }
}
