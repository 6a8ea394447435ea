/*
 * Shows the semesters of the school year chosen in a combo box and lets the user create the full
 * set of semesters for that year, view them, edit their dates, or delete them. The constructor
 * wires the filter and the create button, then chargerAnnees loads the years and the active year
 * in the background. It fills the combo with remplissageAnnees raised, so the selection events
 * fired while filling do not start a filter, and then calls filtrer once. filtrer loads the year's
 * semesters off the UI thread and keeps them in semestresAffiches in table-row order. It also sets
 * the count label and the create button from the number of existing semesters compared with
 * nombreSemestresParAnnee. Each successful write ends by calling filtrer to reload the table.
 */
package com.telbeVo.views.semestreViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.SemestreController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.Semestre;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.uikit.pickers.CalendarDatePicker;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.FormatHorodatage;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.PickerFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SemestrePane extends EcranEntiteTelbeVo {

    /**
     * Each screen instance creates its own controllers.
     */
    private final SemestreController semestreController = new SemestreController();
    private final AnneeScolaireController anneeScolaireController = new AnneeScolaireController();

    /**
     * Each item wraps a year with its display label; selectionnerAnnee tolerates items whose value
     * is null.
     */
    private final JComboBox<ComboItem<AnneeScolaire>> champAnnee = new JComboBox<>();
    private final JButton boutonCreer = new BoutonActionPrincipale(Messages.texte("semestre.action.creer"), IconeFactory.get("plus", 16, AppTheme.TEXT));
    private final JButton boutonFiltrer = new JButton(Messages.texte("commun.action.filtrer"));

    /**
     * Holds the semesters in the same order as the current model rows, so a model index is also an
     * index into this list.
     */
    private final List<Semestre> semestresAffiches = new ArrayList<>();
    /**
     * True while chargerAnnees refills the combo; the combo listener ignores events while it is
     * set.
     */
    private boolean remplissageAnnees;

    public SemestrePane() {
        super(
                Messages.texte("fenetre.menu.scolarite"),
                Messages.texte("semestre.titre")
        );

        ajouterChampFiltre(Messages.texte("commun.champ.anneeScolaire"), champAnnee);
        // Programmatic selection changes fire this listener too, hence the flag check before
        // filtering.
        champAnnee.addActionListener(e -> {
            if (!remplissageAnnees) {
                filtrer();
            }
        });

        // Starts disabled; majBoutonCreation sets its real state once a year and its semesters are
        // known.
        boutonCreer.setEnabled(false);
        boutonCreer.addActionListener(e -> creerLesSemestres());
        // Registered as a write button with EtatConnexionUI; majBoutonCreation later sets its
        // business state through the same helper.
        EtatConnexionUI.enregistrerBoutonEcriture(boutonCreer);
        boutonCreer.setMnemonic(KeyEvent.VK_J);
        setBoutonPrincipal(boutonCreer);

        boutonFiltrer.setMnemonic(KeyEvent.VK_R);
        boutonFiltrer.addActionListener(e -> filtrer());
        ajouterActionFiltre(boutonFiltrer);

        // The base screen's view, edit and delete actions all work on the currently selected row.
        setOnAfficher(this::afficherDetails);
        setOnModifier(this::ouvrirModification);
        setOnSupprimer(this::supprimer);

        // Years load as soon as the screen is built; filtrer is reached from the load's success
        // callback.
        chargerAnnees();
    }

    /** Années scolaires + active pour le sélecteur. */
    private record ResultatAnnees(List<AnneeScolaire> annees, AnneeScolaire active) {
    }

    /**
     * Loads the year list and the active year in one background task, then rebuilds the combo and
     * selects the active year.
     */
    private void chargerAnnees() {
        // Indicateur de chargement pendant la lecture des années en tâche de fond.
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        TacheAsync.executer(this,
                () -> new ResultatAnnees(
                        anneeScolaireController.listerAnneesScolaires(),
                        anneeScolaireController.getAnneeActive()),
                resultat -> {
                    // removeAllItems and addItem change the selection and fire action events, so
                    // the flag is raised first; the finally block lowers it even if filling
                    // throws.
                    remplissageAnnees = true;
                    try {
                        champAnnee.removeAllItems();
                        for (AnneeScolaire annee : resultat.annees()) {
                            champAnnee.addItem(new ComboItem<>(
                                    annee,
                                    libelleAnnee(annee)
                            ));
                        }
                        // If the active year is null or not in the list, the combo keeps the first
                        // added item, which the default combo model selects automatically.
                        selectionnerAnnee(resultat.active());
                    } finally {
                        remplissageAnnees = false;
                    }
                    // Called once, outside the flag, after the combo is complete.
                    filtrer();
                }
        );
    }

    /**
     * Matches by id rather than by object, because the active year comes from a separate
     * controller call.
     */
    private void selectionnerAnnee(AnneeScolaire annee) {
        if (annee == null) {
            return;
        }

        for (int i = 0; i < champAnnee.getItemCount(); i++) {
            ComboItem<AnneeScolaire> item = champAnnee.getItemAt(i);
            if (item.getValeur() != null && item.getValeur().getId() == annee.getId()) {
                champAnnee.setSelectedIndex(i);
                return;
            }
        }
    }

    /** Semestres d'une année + lignes du tableau, prêts pour l'affichage. */
    private record ResultatSemestres(List<Semestre> semestres, Object[][] lignes) {
    }

    private void filtrer() {
        AnneeScolaire annee = anneeSelectionnee();

        // Without a year, the table is emptied but keeps its headers, and creation is set
        // unavailable.
        if (annee == null) {
            setTableModel(
                    new String[]{
                            Messages.texte("semestre.colonne.annee"),
                            Messages.texte("semestre.colonne.semestre"),
                            Messages.texte("commun.champ.dateDebut"),
                            Messages.texte("commun.champ.dateFin")
                    },
                    new Object[0][]
            );
            setRowCountLabel(Messages.texte("semestre.aucuneAnnee"));
            majBoutonCreation(null, 0);
            return;
        }

        // The filter button is disabled and relabelled during the load; the last callback restores
        // it.
        boutonFiltrer.setEnabled(false);
        boutonFiltrer.setText(Messages.texte("commun.statut.recherche"));
        setRowCountLabel(Messages.texte("commun.statut.chargement"));

        TacheAsync.executer(this,
                // Chargement + préparation des lignes en tâche de fond.
                () -> {
                    // Both the fetch and the date formatting of the rows run in the background
                    // task.
                    List<Semestre> semestres = semestreController.listerSemestresParAnnee(annee.getId());
                    Object[][] lignes = new Object[semestres.size()][];
                    for (int i = 0; i < semestres.size(); i++) {
                        Semestre semestre = semestres.get(i);
                        lignes[i] = new Object[]{
                                annee.getLibelle(),
                                libelleSemestre(semestre),
                                FormatHorodatage.formaterDate(semestre.getDateDebut()),
                                FormatHorodatage.formaterDate(semestre.getDateFin())
                        };
                    }
                    return new ResultatSemestres(semestres, lignes);
                },
                resultat -> {
                    // The list is refilled in the same callback that sets the model, which keeps
                    // list index i aligned with model row i.
                    semestresAffiches.clear();
                    semestresAffiches.addAll(resultat.semestres());

                    setTableModel(
                            new String[]{
                                    Messages.texte("semestre.colonne.annee"),
                                    Messages.texte("semestre.colonne.semestre"),
                                    Messages.texte("commun.champ.dateDebut"),
                                    Messages.texte("commun.champ.dateFin")
                            },
                            resultat.lignes()
                    );

                    // The count message gets both the number found and the expected number of
                    // semesters per year.
                    setRowCountLabel(Messages.texte(
                            "semestre.compte",
                            resultat.semestres().size(),
                            semestreController.nombreSemestresParAnnee()
                    ));

                    majBoutonCreation(annee, resultat.semestres().size());
                },
                () -> {
                    boutonFiltrer.setEnabled(true);
                    boutonFiltrer.setText(Messages.texte("commun.action.filtrer"));
                }
        );
    }

    /**
     * Works out whether the year still lacks semesters. For example, if nombreSemestresParAnnee
     * returns 2, then 2 existing semesters makes the year complete and the button unavailable,
     * while 1 leaves it available with the creation label.
     */
    private void majBoutonCreation(AnneeScolaire annee, int semestresExistants) {
        if (annee == null) {
            boutonCreer.setText(Messages.texte("semestre.action.creer"));
            EtatConnexionUI.definirEtatMetier(boutonCreer, false);
            boutonCreer.setToolTipText(null);
            return;
        }

        boolean complete =
                semestresExistants >= semestreController.nombreSemestresParAnnee();

        EtatConnexionUI.definirEtatMetier(boutonCreer, !complete);

        if (complete) {
            // The message is split at its first newline: the first part becomes the button text
            // and the rest the tooltip. A message with no newline gives a null tooltip.
            String[] lignes = Messages
                    .texte("semestre.dejaCrees", annee.getLibelle())
                    .split("\n", 2);

            boutonCreer.setText(lignes[0]);
            boutonCreer.setToolTipText(lignes.length > 1 ? lignes[1] : null);
        } else {
            boutonCreer.setText(Messages.texte(
                    "semestre.titre.creation",
                    annee.getLibelle()
            ));
            boutonCreer.setToolTipText(null);
        }
    }

    private void creerLesSemestres() {
        AnneeScolaire annee = anneeSelectionnee();

        if (annee == null) {
            return;
        }

        // The year's start and end dates are passed to the controller, so a year missing either
        // one is refused before any prompt.
        if (annee.getDateDebut() == null || annee.getDateFin() == null) {
            afficherErreur(Messages.texte(
                    "semestre.erreur.datesAnneeManquantes",
                    annee.getLibelle()
            ));
            return;
        }

        int confirmation = JOptionPane.showConfirmDialog(
                this,
                Messages.texte(
                        "semestre.question.creer",
                        semestreController.nombreSemestresParAnnee(),
                        annee.getLibelle(),
                        FormatHorodatage.formaterDate(annee.getDateDebut()),
                        FormatHorodatage.formaterDate(annee.getDateFin())
                ),
                Messages.texte("semestre.action.confirmerCreation"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE
        );

        if (confirmation != JOptionPane.YES_OPTION) {
            return;
        }

        // The label is saved so the last callback can restore it. The filtrer started on success
        // then recomputes the label and state from the new count.
        String libelleInitial = boutonCreer.getText();
        boutonCreer.setEnabled(false);

        TacheAsync.executer(this,
                () -> semestreController.creerSemestresDeLAnnee(
                        annee.getId(),
                        annee.getDateDebut(),
                        annee.getDateFin()
                ),
                nombreCrees -> {
                    ToastNotifier.succes(
                            Messages.texte("semestre.succes.creation.titre"),
                            Messages.texte(
                                    "semestre.succes.creation.corps",
                                    nombreCrees,
                                    annee.getLibelle()
                            )
                    );
                    filtrer();
                },
                () -> {
                    boutonCreer.setEnabled(true);
                    boutonCreer.setText(libelleInitial);
                });
    }

    private AnneeScolaire anneeSelectionnee() {
        ComboItem<AnneeScolaire> item =
                (ComboItem<AnneeScolaire>) champAnnee.getSelectedItem();

        return item == null ? null : item.getValeur();
    }

    private Semestre semestreSelectionne() {
        int ligne = getTable().getSelectedRow();

        if (ligne < 0) {
            return null;
        }

        // The view row is converted to a model index, because the base screen's table may be
        // sorted or filtered.
        int index = getTable().convertRowIndexToModel(ligne);

        // The bounds check returns null if the table has more rows than semestresAffiches holds.
        return index < semestresAffiches.size() ? semestresAffiches.get(index) : null;
    }

    private void afficherDetails() {
        Semestre semestre = semestreSelectionne();

        if (semestre == null) {
            return;
        }

        AnneeScolaire annee = anneeSelectionnee();

        String details = Messages.texte(
                "semestre.details.corps",
                annee != null ? annee.getLibelle() : "?",
                FormatHorodatage.formaterDate(semestre.getDateDebut()),
                FormatHorodatage.formaterDate(semestre.getDateFin())
        );

        JOptionPane.showMessageDialog(
                this,
                details,
                Messages.texte("semestre.details.titre"),
                JOptionPane.INFORMATION_MESSAGE
        );
    }

    private void ouvrirModification() {
        Semestre semestre = semestreSelectionne();

        if (semestre == null) {
            return;
        }

        // The pickers start with the semester's current dates.
        CalendarDatePicker champDateDebutMod = PickerFactory.creerDatePicker(semestre.getDateDebut());
        CalendarDatePicker champDateFinMod = PickerFactory.creerDatePicker(semestre.getDateFin());

        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("semestre.formulaire.semestre")));
        formulaire.add(new JLabel(libelleSemestre(semestre)));
        formulaire.add(new JLabel(Messages.texte("semestre.formulaire.dateDebut")));
        formulaire.add(champDateDebutMod);
        formulaire.add(new JLabel(Messages.texte("semestre.formulaire.dateFin")));
        formulaire.add(champDateFinMod);

        int resultat = FormulaireEntiteDialog.afficher(
                this,
                Messages.texte("semestre.dialogue.modification"),
                formulaire,
                Messages.texte("commun.action.enregistrer")
        );

        // Anything but OK_OPTION, including closing the form, drops the edit without changes.
        if (resultat != JOptionPane.OK_OPTION) {
            return;
        }

        LocalDate dateDebut = champDateDebutMod.getDate();
        LocalDate dateFin = champDateFinMod.getDate();

        // Both dates are required; their order is not checked here.
        if (dateDebut == null || dateFin == null) {
            afficherErreur(Messages.texte("semestre.erreur.datesRequises"));
            return;
        }

        // Mutates the selected object held in semestresAffiches before saving; on success filtrer
        // reloads fresh data from the controller.
        semestre.setDateDebut(dateDebut);
        semestre.setDateFin(dateFin);

        TacheAsync.executerAction(this,
                () -> semestreController.modifierSemestre(semestre),
                () -> {
                    ToastNotifier.succes(
                            Messages.texte("semestre.succes.modification.titre"),
                            Messages.texte("semestre.succes.modification.corps")
                    );
                    filtrer();
                });
    }

    private void supprimer() {
        Semestre semestre = semestreSelectionne();

        if (semestre == null) {
            return;
        }

        int confirmation = JOptionPane.showConfirmDialog(
                this,
                Messages.texte(
                        "semestre.question.supprimer",
                        libelleSemestre(semestre).toLowerCase(Messages.locale()),
                        semestreController.nombreSemestresParAnnee()
                ),
                Messages.texte("commun.titre.confirmerSuppression"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );

        if (confirmation != JOptionPane.YES_OPTION) {
            return;
        }

        // After a successful delete the table is reloaded through filtrer.
        TacheAsync.executerAction(this,
                () -> semestreController.supprimerSemestre(semestre.getId()),
                this::filtrer);
    }

    private String libelleSemestre(Semestre semestre) {
        return Messages.texte(
                "commun.libelle.semestreNumero",
                semestre.getNumero()
        );
    }

    private String libelleAnnee(AnneeScolaire annee) {
        // The active year gets a decorated label; other years show their plain libellé.
        return annee.isActive()
                ? Messages.texte("commun.annee.active", annee.getLibelle())
                : annee.getLibelle();
    }

    /**
     * Public entry that reloads the years, which in turn reloads the semesters of the selected
     * year.
     */
    public void rafraichir() {
        chargerAnnees();
    }

    private void afficherErreur(String message) {
        JOptionPane.showMessageDialog(
                this,
                message,
                Messages.texte("commun.erreur.titre"),
                JOptionPane.ERROR_MESSAGE
        );
    }
}
