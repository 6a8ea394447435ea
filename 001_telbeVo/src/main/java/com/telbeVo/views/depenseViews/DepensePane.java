/*
 * Swing screen that lists a school's expenses for the active school year, records new ones with an
 * optional attached file, and shows, edits or deletes the selected one. The constructor connects
 * the generic screen actions to afficherDetails, ouvrirModification and supprimer, fills the
 * category lists, then calls actualiserTable. Listing, saving, editing and deleting go through
 * TacheAsync: a work lambda calls the controllers and returns a result, and a second lambda
 * applies that result to the widgets. The list depensesAffichees mirrors the table model row for
 * row, and every action on a selected row reads it through depenseSelectionnee.
 */
package com.telbeVo.views.depenseViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.CategorieDepenseController;
import com.telbeVo.controllers.DepenseController;
import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.CategorieDepense;
import com.telbeVo.models.Depense;
import com.telbeVo.models.ValeursDecaissement;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.uikit.pickers.CalendarDatePicker;
import com.telbeVo.utils.CheminDocumentsProfil;
import com.telbeVo.utils.FormatMonnaie;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.FormatHorodatage;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.PickerFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Ecran de saisie et de consultation des depenses de l'ecole, construit sur
 * {@link EcranEntiteTelbeVo}.
 * - Liste des depenses de l'annee active, filtrable par categorie.
 * - Bouton "Enregistrer une depense" : formulaire dans un dialogue ;
 *   l'annee scolaire active est rattachee automatiquement.
 * - Un justificatif (fichier) peut etre joint a une depense : il est copie
 *   dans le dossier des justificatifs de l'application.
 * - Selectionner une depense puis "Afficher" pour voir son detail ; puis
 *   "Modifier" pour changer ses informations ; "Supprimer" pour la retirer
 *   apres confirmation.
 * - Le cumul (depense / budget prevu / reste) de la categorie filtree s'affiche
 *   sous le tableau a chaque actualisation.
 */
public class DepensePane extends EcranEntiteTelbeVo {

    /**
     * Filter entry carrying a null category; when it is selected, actualiserTable lists the whole
     * year through listerParAnnee and shows no budget summary.
     */
    private final ComboItem<CategorieDepense> toutesCategories =
            new ComboItem<>(null, Messages.texte("depense.filtre.toutesCategories"));

    /** Liste deroulante des modes de decaissement, affichant le libelle localise de chaque mode. */
    private static javax.swing.JComboBox<String> listeModesDecaissement() {
        // The items stay the raw mode strings from ValeursDecaissement.MODES, so getSelectedItem
        // returns the value stored on a Depense; only the displayed text is localised.
        javax.swing.JComboBox<String> liste=new javax.swing.JComboBox<>(ValeursDecaissement.MODES);
        liste.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(
                    final javax.swing.JList<?> parent,final Object valeur,final int index,
                    final boolean selectionne,final boolean focus) {
                java.awt.Component rendu=super.getListCellRendererComponent(
                        parent,valeur,index,selectionne,focus);
                // Values that are not strings, such as the null passed when nothing is selected,
                // keep the default text from the superclass.
                if(valeur instanceof String valeurTexte)
                    setText(LibellesMetier.modePaiement(valeurTexte));
                return rendu;
            }
        });
        return liste;
    }

    /**
     * Each pane creates its own controllers; every data access on this screen goes through these
     * three instances.
     */
    private final DepenseController depenseController=new DepenseController();
    private final CategorieDepenseController categorieDepenseController=
            new CategorieDepenseController();
    private final AnneeScolaireController anneeScolaireController=
            new AnneeScolaireController();

    // Champs du formulaire d'enregistrement (dialogue).
    private final javax.swing.JComboBox<ComboItem<CategorieDepense>> champCategorieAjout=
            new JComboBox<>();
    /**
     * The creation form fields live for the whole pane and are reused by every call to
     * ouvrirCreation, which resets them before each opening.
     */
    private final JTextField champLibelle=new JTextField();
    private final javax.swing.JTextField champMontant=new javax.swing.JTextField();
    private final CalendarDatePicker champDate=PickerFactory.creerDatePicker();
    /**
     * Built by the same helper as the edit dialog, so both show the same localised mode labels.
     */
    private final javax.swing.JComboBox<String> champModePaiement=listeModesDecaissement();
    /** Nom du justificatif choisi, ou un texte indiquant qu'aucun n'est joint. */
    private final javax.swing.JLabel labelJustificatif=new javax.swing.JLabel(
            Messages.texte("depense.justificatif.aucun"));
    /** Chemin du fichier justificatif choisi, en attente d'enregistrement. */
    private String cheminJustificatifChoisi;

    // Filtre de la liste.
    private final javax.swing.JComboBox<ComboItem<CategorieDepense>> champCategorieFiltre=
            new javax.swing.JComboBox<>();
    /**
     * Shows the label of the active year, or a message when none is active; it is set in
     * chargerCategories.
     */
    private final javax.swing.JLabel labelAnneeActive=new javax.swing.JLabel();

    /** Depenses affichees dans le tableau, dans l'ordre des lignes. */
    private final List<Depense> depensesAffichees=new ArrayList<>();

    /**
     * Kept as a field because enregistrerDepense disables it while a save is running and the
     * completion callback re-enables it.
     */
    private final JButton boutonEnregistrer=
            new BoutonActionPrincipale(Messages.texte("depense.action.enregistrer"),
                    IconeFactory.get("plus",16,Color.WHITE));

    /**
     * Construit l'ecran : filtre et actions metier, puis le tableau avec ses
     * actions generiques. Charge ensuite les listes deroulantes et liste les
     * depenses (puis affiche le cumul de la categorie filtree).
     */
    public DepensePane() {
        // The superclass receives the menu section title and the screen title.
        super(Messages.texte("fenetre.menu.finance"),Messages.texte("depense.titre"));
        ajouterChampFiltre(Messages.texte("depense.champ.filtreCategorie"),champCategorieFiltre);
        ajouterChampFiltre(Messages.texte("depense.champ.anneeActive"),labelAnneeActive);
        // The button only opens the dialog; the actual save happens in enregistrerDepense after
        // the dialog is confirmed.
        this.boutonEnregistrer.addActionListener(e -> ouvrirCreation());
        EtatConnexionUI.enregistrerBoutonEcriture(this.boutonEnregistrer);
        this.boutonEnregistrer.setMnemonic(KeyEvent.VK_E);
        setBoutonPrincipal(this.boutonEnregistrer);
        // Button labelled "filter" that reloads the table with the category currently chosen in
        // the filter list.
        final JButton boutonAfficher=new JButton(Messages.texte("commun.action.filtrer"));
        boutonAfficher.addActionListener(e -> actualiserTable());
        ajouterActionFiltre(boutonAfficher);
        boutonAfficher.setMnemonic(KeyEvent.VK_R);
        // The generic view, edit and delete actions of the base screen are routed to this class's
        // handlers, each of which starts from depenseSelectionnee.
        setOnAfficher(this::afficherDetails);
        setOnModifier(this::ouvrirModification);
        setOnSupprimer(this::supprimer);
        // Must run before actualiserTable: adding the "all categories" item to the empty filter
        // list makes it the selected item, so the first load lists the whole year instead of
        // finding no selection.
        this.chargerCategories();
        this.champDate.setDate(LocalDate.now());
        actualiserTable();
    }

    // =====================================================================
    // CATEGORIES / ANNEE ACTIVE
    // =====================================================================

    /** (Re)charge les categories dans les deux listes deroulantes et rappelle l'annee active. */
    private void chargerCategories() {
        // Both lists are emptied first so that repeated calls do not duplicate categories.
        this.champCategorieAjout.removeAllItems();
        this.champCategorieFiltre.removeAllItems();
        // Emptying and refilling also sets the filter back to "all categories", so each call
        // through ouvrirCreation or rafraichir drops the user's current filter choice.
        this.champCategorieFiltre.addItem(this.toutesCategories);
        for(final CategorieDepense categorie:this.categorieDepenseController.listerCategories()) {
            // Each list gets its own ComboItem instance for the same category; the first one added
            // to the creation list becomes its default selection.
            final ComboItem<CategorieDepense> item=
                    new ComboItem<>(categorie,categorie.getNom());
            this.champCategorieAjout.addItem(item);
            this.champCategorieFiltre.addItem(new ComboItem<>(categorie,categorie.getNom()));
        }
        // The active year is read again at every reload so that the label follows a change of
        // active year made elsewhere.
        final AnneeScolaire active=this.anneeScolaireController.getAnneeActive();
        this.labelAnneeActive.setText(active!=null?active.getLibelle():Messages.texte("depense.aucuneAnneeActive"));
    }

    // =====================================================================
    // ENREGISTRER UNE DEPENSE (dialogue)
    // =====================================================================

    /** Ouvre le formulaire d'enregistrement dans un dialogue et enregistre. */
    private void ouvrirCreation() {
        // Resets the shared fields, since they keep the values of the last opening otherwise.
        this.champLibelle.setText("");
        this.champMontant.setText("");
        this.champDate.setDate(LocalDate.now());
        this.cheminJustificatifChoisi=null;
        this.labelJustificatif.setText(Messages.texte("depense.justificatif.aucun"));
        // Reloading here picks up categories added since the pane was built; with no category at
        // all the creation list stays empty and enregistrerDepense reports that a category is
        // required.
        this.chargerCategories(); // recharge aussi l'annee active

        // Le bouton "Joindre" est place a cote du libelle du justificatif.
        final JButton boutonJoindre=new JButton(Messages.texte("depense.action.joindre"));
        boutonJoindre.addActionListener(e -> choisirJustificatif());
        boutonJoindre.setToolTipText(Messages.texte("depense.infobulle.joindre"));
        final JPanel zoneJustificatif=new JPanel(new BorderLayout(8,0));
        zoneJustificatif.add(this.labelJustificatif,BorderLayout.CENTER);
        zoneJustificatif.add(boutonJoindre,BorderLayout.EAST);

        // Two-column grid with zero rows means rows are added as needed, one label and one field
        // per row.
        final JPanel formulaire=new JPanel(new GridLayout(0,2,6,6));
        formulaire.add(new JLabel(Messages.texte("depense.formulaire.categorie")));
        formulaire.add(this.champCategorieAjout);
        formulaire.add(new JLabel(Messages.texte("depense.formulaire.libelle")));
        formulaire.add(this.champLibelle);
        formulaire.add(new JLabel(Messages.texte("depense.formulaire.montant")));
        formulaire.add(this.champMontant);
        formulaire.add(new JLabel(Messages.texte("depense.formulaire.date")));
        formulaire.add(this.champDate);
        formulaire.add(new JLabel(Messages.texte("depense.formulaire.modePaiement")));
        formulaire.add(this.champModePaiement);
        formulaire.add(new JLabel(Messages.texte("depense.formulaire.justificatif")));
        formulaire.add(zoneJustificatif);

        // Opened as a side panel; only OK_OPTION leads to a save, any other result discards the
        // input.
        final int resultat=FormulaireEntiteDialog.afficher(this,Messages.texte("depense.dialogue.enregistrement"),
                formulaire,Messages.texte("depense.action.enregistrerDepense"),
                FormulaireEntiteDialog.Ouverture.PANNEAU_LATERAL);
        if(resultat!=JOptionPane.OK_OPTION) return;
        enregistrerDepense();
    }

    /** Ouvre un selecteur de fichier pour choisir le justificatif. */
    private void choisirJustificatif() {
        // Only records the chosen path and name; the file is copied later, after the expense has
        // been saved and has a reference.
        final javax.swing.JFileChooser selecteur=new javax.swing.JFileChooser();
        selecteur.setDialogTitle(Messages.texte("depense.selecteur.justificatif"));
        final int resultat=selecteur.showOpenDialog(this);
        // A cancelled chooser leaves any earlier choice and its label unchanged.
        if(resultat==javax.swing.JFileChooser.APPROVE_OPTION) {
            final File fichierChoisi=selecteur.getSelectedFile();
            this.cheminJustificatifChoisi=fichierChoisi.getAbsolutePath();
            this.labelJustificatif.setText(fichierChoisi.getName());
        }
    }

    /**
     * Copie le justificatif choisi dans le dossier des justificatifs de
     * l'application, sous un nom derive de la reference.
     *
     * @return le chemin de la copie
     * @throws IOException en cas d'echec de copie
     */
    private String copierJustificatif(final String cheminSource,final String reference)
            throws IOException {
        final Path dossier=CheminDocumentsProfil.getDossierJustificatifs();
        // Creates the folder and its parents when missing; it does nothing if the folder already
        // exists.
        Files.createDirectories(dossier);
        final Path source=Paths.get(cheminSource);
        String extension="";
        final String nomSource=source.getFileName().toString();
        // Uses the last dot so that only the final extension is kept: "facture.scan.pdf" gives
        // ".pdf", and a name without a dot gives no extension.
        final int pointIndex=nomSource.lastIndexOf('.');
        if(pointIndex>=0) extension=nomSource.substring(pointIndex);
        // The copy is named after the expense reference, so an expense with reference R and a file
        // "recu.jpg" is stored as "R.jpg" in the folder.
        final String nomCopie=reference+extension;
        final Path destination=dossier.resolve(nomCopie);
        // REPLACE_EXISTING overwrites a file already stored under the same name instead of
        // failing.
        Files.copy(source,destination,StandardCopyOption.REPLACE_EXISTING);
        return dossier.resolve(nomCopie).toString();
    }

    /** Enregistre la depense (et son justificatif eventuel) hors du thread EDT. */
    private void enregistrerDepense() {
        // The checks run in this order (category, active year, amount, date) and the first failure
        // shows its message and stops the save.
        final ComboItem<CategorieDepense> categorieItem=
                (ComboItem<CategorieDepense>)this.champCategorieAjout.getSelectedItem();
        if(categorieItem==null) {
            afficherErreur(Messages.texte("depense.erreur.categorieRequise"));
            return;
        }
        // The active year is read again at save time rather than taken from the label, so the
        // expense is attached to the year active now.
        final AnneeScolaire anneeActive=this.anneeScolaireController.getAnneeActive();
        if(anneeActive==null) {
            afficherErreur(Messages.texte("depense.erreur.aucuneAnneeActive"));
            return;
        }
        final double montant;
        try {
            // lireMontant signals an unreadable amount with an IllegalArgumentException, whose
            // message is shown to the user as is.
            montant=FormatMonnaie.lireMontant(this.champMontant.getText());
        } catch(final IllegalArgumentException ex) {
            afficherErreur(ex.getMessage());
            return;
        }
        final LocalDate date=this.champDate.getDate();
        if(date==null) {
            afficherErreur(Messages.texte("depense.erreur.dateRequise"));
            return;
        }
        // Category and year are stored by id; the reference is not set here and is read later from
        // the object returned by the controller.
        final Depense depense=new Depense();
        depense.setIdCategorie(categorieItem.getValeur().getId());
        depense.setIdAnnee(anneeActive.getId());
        // The label is trimmed but not checked, so an empty label is passed to the controller
        // unchanged.
        depense.setLibelle(this.champLibelle.getText().trim());
        depense.setMontant(montant);
        depense.setDate(date);
        depense.setModePaiement((String)this.champModePaiement.getSelectedItem());
        // La copie disque du justificatif se fait dans la tache async plutot
        // que sur l'EDT.
        final String cheminSource=this.cheminJustificatifChoisi;
        // Disabled while the task runs, which blocks a second submission of the same form; the
        // third callback re-enables it.
        this.boutonEnregistrer.setEnabled(false);
        TacheAsync.executer(this,
                () -> {
                    // The expense is saved first, because the file name of the copy needs the
                    // reference returned on the saved object.
                    final Depense enregistree=this.depenseController.enregistrerDepense(depense);
                    String avertissement=null;
                    // A null path means no file was chosen, and the expense is saved with no
                    // attachment path.
                    if(cheminSource!=null) {
                        try {
                            enregistree.setCheminJustificatif(
                                    copierJustificatif(cheminSource,enregistree.getReference()));
                            // A second write stores the copy's path on the already saved expense.
                            this.depenseController.modifierDepense(enregistree);
                        } catch(final IOException ex) {
                            // A failed copy does not undo the save: the expense stays recorded
                            // without an attachment and the message is carried back as a warning;
                            // only IOException is caught here.
                            avertissement=Messages.texte(
                                    "depense.avertissement.justificatifNonCopie",ex.getMessage());
                        }
                    }
                    // Returns both the saved expense and the possible warning so the interface
                    // callback can report each.
                    return new ResultatEnregistrement(enregistree,avertissement);
                },
                resultat -> {
                    // The warning dialog is shown before the success toast, so the user sees that
                    // the file was not copied even though the expense was saved.
                    if(resultat.avertissement()!=null)
                        JOptionPane.showMessageDialog(this,resultat.avertissement(),
                                Messages.texte("depense.titre.justificatifNonCopie"),
                                JOptionPane.WARNING_MESSAGE);
                    ToastNotifier.succes(Messages.texte("depense.succes.enregistrement.titre"),
                        Messages.texte("depense.succes.enregistrement.corps",resultat
                            .depense().getReference()));
                    // The form is cleared and the list reloaded only after a successful save.
                    viderFormulaire();
                    actualiserTable();
                },
                () -> this.boutonEnregistrer.setEnabled(true));
    }

    /** Resultat de l'enregistrement d'une depense et d'un eventuel echec de copie du justificatif. */
    private record ResultatEnregistrement(Depense depense,String avertissement) {}

    /** Reinitialise le formulaire d'enregistrement. */
    private void viderFormulaire() {
        // Category and payment mode are not reset, so the mode chosen last is kept for the next
        // entry.
        this.champLibelle.setText("");
        this.champMontant.setText("");
        this.champDate.setDate(LocalDate.now());
        this.cheminJustificatifChoisi=null;
        this.labelJustificatif.setText(Messages.texte("depense.justificatif.aucun"));
    }

    // =====================================================================
    // LISTE / DETAIL / MODIFIER / SUPPRIMER
    // =====================================================================

    /** Resultat de la charge de l'ecran : depenses, lignes du tableau et suffixe du total. */
    private record ResultatDepenses(List<Depense> depenses,Object[][] lignes,String suffixeTotal) {}

    /** Liste les depenses selon le filtre de categorie et affiche le cumul si une categorie cible. */
    public void actualiserTable() {
        final AnneeScolaire anneeActive=this.anneeScolaireController.getAnneeActive();
        // The column headers are built on the calling side and reused by both the empty table and
        // the loaded one.
        final String[] colonnes={
                Messages.texte("commun.champ.reference"),Messages.texte("depense.colonne.categorie"),
                Messages.texte("commun.champ.libelle"),Messages.texte("commun.champ.montantFcfa"),
                Messages.texte("depense.colonne.date"),Messages.texte("depense.colonne.mode"),
                Messages.texte("depense.colonne.justificatif")};
        // With no active year, the list and the table are emptied at once without starting a task,
        // and the total label is cleared.
        if(anneeActive==null) {
            this.depensesAffichees.clear();
            setTableModel(colonnes,new Object[0][]);
            setTotalLabel(null);
            return;
        }
        // The filter choice is read before the task starts, so the work lambda uses the category
        // chosen at call time.
        final ComboItem<CategorieDepense> categorieItem=
                (ComboItem<CategorieDepense>)this.champCategorieFiltre.getSelectedItem();
        final CategorieDepense categorieChoisie=
                categorieItem!=null?categorieItem.getValeur():null;
        // Placeholder text shown until the result callback replaces it with the row count.
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        TacheAsync.executer(this,
                () -> {
                    // A chosen category restricts the list to that category in the active year;
                    // the null value of the "all" entry lists the whole year.
                    final List<Depense> depenses=(categorieChoisie!=null)
                            ?this.depenseController.listerParCategorieEtAnnee(
                                    categorieChoisie.getId(),anneeActive.getId())
                            :this.depenseController.listerParAnnee(anneeActive.getId());
                    final Object[][] lignes=new Object[depenses.size()][];
                    for(int i=0;i<depenses.size();i++) {
                        final Depense depense=depenses.get(i);
                        // One category lookup per row; a category that is not found is shown as
                        // "-".
                        final CategorieDepense categorie=
                                this.categorieDepenseController.getCategorieById(depense.getIdCategorie());
                        // The amount is placed as a raw number, while the detail dialog formats it
                        // with FormatMonnaie.
                        lignes[i]=new Object[]{
                                depense.getReference(),categorie!=null?categorie.getNom():"-",
                                depense.getLibelle(),
                                depense.getMontant(),
                                FormatHorodatage.formaterDate(depense.getDate()),
                                LibellesMetier.modePaiement(depense.getModePaiement()),
                                Messages.texte(depense.getCheminJustificatif()!=null
                                ?"commun.reponse.oui":"commun.reponse.non")};
                    }
                    // Stays null for "all categories", so no budget summary is shown in that case.
                    String suffixeTotal=null;
                    if(categorieChoisie!=null) {
                        // Three controller calls give the planned budget, the amount spent and the
                        // remainder for the category and year, each formatted into one summary
                        // message.
                        final double budget=this.categorieDepenseController
                                .getBudgetPrevu(categorieChoisie.getId(),anneeActive.getId());
                        final double depense=this.categorieDepenseController
                                .getMontantDepense(categorieChoisie.getId(),anneeActive.getId());
                        final double reste=this.categorieDepenseController
                                .getResteDisponible(categorieChoisie.getId(),anneeActive.getId());
                        suffixeTotal=Messages.texte("depense.budget.resume",
                                FormatMonnaie.formater(budget),FormatMonnaie.formater(depense),
                                FormatMonnaie.formater(reste));
                    }
                    return new ResultatDepenses(depenses,lignes,suffixeTotal);
                },
                resultat -> {
                    // The list is replaced before the table model, so that a row index taken from
                    // the new table points to the matching expense.
                    this.depensesAffichees.clear();
                    this.depensesAffichees.addAll(resultat.depenses());
                    setTableModel(colonnes,resultat.lignes());
                    setRowCountLabel(Messages.texte("depense.compte",resultat.depenses().size()));
                    setTotalLabel(resultat.suffixeTotal());
                });
    }

    /**
     * Convertit la ligne selectionnee (vue) vers la ligne du modele puis
     * retourne la depense correspondante, ou {@code null} si aucune selection.
     */
    private Depense depenseSelectionnee() {
        // A negative index means no row is selected.
        final int ligne=getTable().getSelectedRow();
        if(ligne<0) return null;
        // Sorting can change the order of rows in the view, for example view row 0 can be model
        // row 3, so the index is converted before reading depensesAffichees.
        final int index=getTable().convertRowIndexToModel(ligne);
        // An index past the end of the list gives null instead of an exception.
        return index<this.depensesAffichees.size()?this.depensesAffichees.get(index):null;
    }

    /** Affiche le detail complet de la depense selectionnee dans un dialogue. */
    private void afficherDetails() {
        // Does nothing when no row is selected.
        final Depense depense=depenseSelectionnee();
        if(depense==null) return;
        final CategorieDepense categorie=
                this.categorieDepenseController.getCategorieById(depense.getIdCategorie());
        // Shows the stored attachment path in full, or a localised "none" text when the expense
        // has none.
        final String details=Messages.texte("depense.details.corps",
                depense.getReference(),categorie!=null?categorie.getNom():"-",depense.getLibelle(),
                FormatMonnaie.formater(depense.getMontant()),
                FormatHorodatage.formaterDate(depense.getDate()),
                LibellesMetier.modePaiement(depense.getModePaiement()),
                depense.getCheminJustificatif()!=null?depense.getCheminJustificatif()
                :Messages.texte("depense.justificatif.aucunTableau"));
        JOptionPane.showMessageDialog(this,details,Messages.texte("depense.details.titre"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Ouvre un dialogue pre-rempli pour modifier le libelle, le montant, la
     * date et le mode de paiement de la depense selectionnee.
     */
    private void ouvrirModification() {
        final Depense depense=depenseSelectionnee();
        if(depense==null) return;
        // New fields are created for each edit, so the shared creation form keeps its values;
        // category and year are not editable here.
        final JTextField champLibelleMod=new JTextField(depense.getLibelle(),15);
        final JTextField champMontantMod=new JTextField(String.valueOf((long) depense.getMontant()),10);
        final CalendarDatePicker champDateMod=PickerFactory.creerDatePicker(depense.getDate());
        final javax.swing.JComboBox<String> champModeMod=listeModesDecaissement();
        // For a non-editable combo box, a mode that is not in the list leaves the selection
        // unchanged, on the first mode.
        champModeMod.setSelectedItem(depense.getModePaiement());
        final JPanel formulaire=new JPanel(new GridLayout(0,2,6,6));
        formulaire.add(new JLabel(Messages.texte("depense.formulaire.libelle")));
        formulaire.add(champLibelleMod);
        formulaire.add(new JLabel(Messages.texte("depense.formulaire.montant")));
        formulaire.add(champMontantMod);
        formulaire.add(new JLabel(Messages.texte("depense.formulaire.date")));
        formulaire.add(champDateMod);
        formulaire.add(new JLabel(Messages.texte("depense.formulaire.modePaiement")));
        formulaire.add(champModeMod);
        final int resultat=FormulaireEntiteDialog.afficher(this,
                Messages.texte("depense.dialogue.modification",depense.getReference()),formulaire,
                Messages.texte("commun.action.enregistrer"));
        // The same amount and date checks as for creation run only after the dialog is confirmed.
        if(resultat!=JOptionPane.OK_OPTION) return;
        final double montant;
        try {
            montant=FormatMonnaie.lireMontant(champMontantMod.getText());
        } catch(final IllegalArgumentException ex) {
            afficherErreur(ex.getMessage());
            return;
        }
        final LocalDate date=champDateMod.getDate();
        if(date==null) {
            afficherErreur(Messages.texte("depense.erreur.dateRequise"));
            return;
        }
        // The selected Depense object is changed in place and then passed to modifierDepense.
        depense.setLibelle(champLibelleMod.getText().trim());
        depense.setMontant(montant);
        depense.setDate(date);
        depense.setModePaiement((String)champModeMod.getSelectedItem());
        TacheAsync.executerAction(this,
                () -> this.depenseController.modifierDepense(depense),
                () -> {
                    // The success toast and the reload run only in the callback given after the
                    // save.
                    ToastNotifier.succes(Messages.texte("depense.succes.modification.titre"),Messages.texte("depense.succes.modification.corps"));
                    actualiserTable();
                });
    }

    /** Supprime la depense selectionnee apres confirmation. */
    private void supprimer() {
        final Depense depense=depenseSelectionnee();
        if(depense==null) return;
        // The message names the expense by label and reference so the user can check which row
        // will be removed.
        final int confirmation=JOptionPane.showConfirmDialog(this,
                Messages.texte("depense.question.supprimer",depense.getLibelle(),depense.getReference()),
                Messages.texte("commun.titre.confirmerSuppression"),JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // Closing the dialog or answering no both leave the expense in place.
        if(confirmation!=JOptionPane.YES_OPTION) return;
        // Deletion is by id, and the table is reloaded afterwards so that depensesAffichees no
        // longer holds the removed expense.
        TacheAsync.executerAction(this,
                () -> this.depenseController.supprimerDepense(depense.getId()),
                this::actualiserTable);
    }

    /** Recharge les categories et la liste. */
    public void rafraichir() {
        // Reloading the categories resets the filter to "all categories", so the reload that
        // follows lists the whole year.
        chargerCategories();
        actualiserTable();
    }

    /** Affiche un message d'erreur via JOptionPane. */
    private void afficherErreur(final String message) {
        // Modal dialog with this pane as parent, used for every validation error on this screen.
        JOptionPane.showMessageDialog(this,message,Messages.texte("commun.erreur.titre"),
                JOptionPane.ERROR_MESSAGE);
    }
}
