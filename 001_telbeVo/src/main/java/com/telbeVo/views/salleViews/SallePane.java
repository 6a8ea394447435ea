package com.telbeVo.views.salleViews;

import com.telbeVo.controllers.SalleController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Salle;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Ecran de gestion des salles, construit sur le modèle {@link EcranEntiteTelbeVo} :
 *
 * <ul>
 *     <li>l'ajout et la modification ouvrent une boîte de dialogue modale via
 *     {@link FormulaireEntiteDialog} ;</li>
 *     <li>le filtre par bâtiment reste inline ({@code ajouterChampFiltre}) et
 *     sa liste est reconstruite à chaque chargement ;</li>
 *     <li>les erreurs de saisie passent par {@link JOptionPane}.</li>
 * </ul>
 *
 * <p><b>Important : aucun accès base de données</b> dans cette classe.
 * Les opérations CRUD passent par {@link SalleController}. </p>
 */
public class SallePane extends EcranEntiteTelbeVo {

    /** Filtre bâtiment : Entrée de liste reservee a un filtre vide. */
    private static String tousLesBatiments() {
        // This text also marks the "no filter" choice. A selected item equal to it is read as no
        // building.
        return Messages.texte("salle.filtre.tousBatiments");
    }
    private final SalleController salleController = new SalleController();

    private final JTextField champNom = new JTextField(18);
    private final JTextField champCapacite = new JTextField(6);
    private final JTextField champBatiment = new JTextField(18);
    private final JComboBox<String> champBatimentFiltre = new JComboBox<>();

    /** Salles affichees dans le tableau, dans l'ordre des lignes (rapprochement par index). */
    private final List<Salle> sallesAffichees = new ArrayList<>();

    private final JButton boutonAjouter = new BoutonActionPrincipale(Messages.texte("salle.action.ajouter"), IconeFactory.get("plus", 16, Color.WHITE));
    private final JButton boutonFiltrer = new JButton(Messages.texte("commun.action.filtrer"));

    /**
     * Construit l'écran de gestion des salles.
     *
     * <p>Les actions du tableau sont branchées via
     * {@link #setOnAfficher}/{@link #setOnModifier}/{@link #setOnSupprimer}.
     * Le formulaire (Nom / Capacité / Bâtiment) s'ouvre en dialogue modal ;
     * le filtre par bâtiment est placé dans la zone de filtre.</p>
     */
    public SallePane() {
        super(Messages.texte("fenetre.menu.scolarite"), Messages.texte("salle.titre"));

        ajouterChampFiltre(Messages.texte("salle.champ.listerParBatiment"), champBatimentFiltre);
        // Added before the first load, so the initial selection reads as no filter and the first
        // load lists every room.
        champBatimentFiltre.addItem(tousLesBatiments());

        boutonAjouter.addActionListener(e -> ouvrirCreation());
        EtatConnexionUI.enregistrerBoutonEcriture(boutonAjouter);
        boutonAjouter.setMnemonic(KeyEvent.VK_J);
        setBoutonPrincipal(boutonAjouter);

        boutonFiltrer.setMnemonic(KeyEvent.VK_R);
        boutonFiltrer.addActionListener(e -> filtrer());
        ajouterActionFiltre(boutonFiltrer);

        setOnAfficher(this::afficherDetails);
        setOnModifier(this::ouvrirModification);
        setOnSupprimer(this::supprimer);

        // The first load starts here and runs in the background. The table stays empty until it
        // completes.
        filtrer();
    }

    // ── CRÉATION (dialogue modal) ──────────────────────────────────────────

    /** Ouvre le formulaire de création en dialogue modal, puis ajoute la salle si validé. */
    private void ouvrirCreation() {
        // These fields are reused each time the dialog opens, so the previous entry is cleared
        // first.
        champNom.setText("");
        champCapacite.setText("");
        champBatiment.setText("");

        // Zero rows means as many rows as needed, with two columns for each label and its field.
        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("salle.formulaire.nom")));
        formulaire.add(champNom);
        formulaire.add(new JLabel(Messages.texte("salle.formulaire.capacite")));
        formulaire.add(champCapacite);
        formulaire.add(new JLabel(Messages.texte("salle.formulaire.batiment")));
        formulaire.add(champBatiment);

        int resultat = FormulaireEntiteDialog.afficher(this,
                Messages.texte("salle.dialogue.ajout"), formulaire, Messages.texte("commun.action.enregistrer"));
        // Validation only happens after the dialog closes. Invalid input shows an error, and the
        // form must be opened again.
        if (resultat != JOptionPane.OK_OPTION) {
            return;
        }
        ajouterSalle();
    }

    /**
     * Construit la salle depuis les champs saisis puis l'enregistre via le contrôleur, hors EDT.
     *
     * <p>Les champs Swing sont lus ici (thread graphique) ; seul l'objet métier
     * est transmis à la tâche d'arrière-plan.</p>
     */
    private void ajouterSalle() {
        // Fields are read here on the graphics thread. Only the built Salle reaches the background
        // task.
        String nom = champNom.getText().trim();
        if (nom.isEmpty()) {
            afficherErreur(Messages.texte("salle.erreur.nomRequis"));
            return;
        }
        Integer capacite = capaciteSaisie(champCapacite);
        if (capacite == null) {
            return;            // saisie invalide (message déjà affiché)
        }
        Salle salle = new Salle();
        salle.setNom(nom);
        salle.setCapacite(capacite);
        salle.setBatiment(champBatiment.getText().trim());
        // Blocks a second submission while the creation is running. The last callback re-enables
        // the button on success and on error.
        boutonAjouter.setEnabled(false);
        TacheAsync.executer(this,
                () -> salleController.creerSalle(salle),
                salleCreee -> {
                    ToastNotifier.succes(Messages.texte("salle.succes.ajout.titre"), Messages.texte("salle.succes.ajout.corps", salleCreee.getNom()));
                    filtrer();          // rafraîchit le tableau ET le filtre Bâtiment
                },

                () -> boutonAjouter.setEnabled(true));

    }

    // ── LECTURE ────────────────────────────────────────────────────────────

    /** Résultat du chargement en arrière-plan, prêt à être appliqué sur le thread graphique.
     * Tout est préparé hors EDT pour que le thread graphique ne fasse que mettre à jour les composants.
     * @param salles liste des salles correspondant au filtre sélectionné
     * @param lignes lignes formatées pour le tableau (Nom / Capacité / Bâtiment)
     * @param batiments liste des bâtiments pour le remplissage du filtre dynamique
     */
    private record ResultatSalles(List<Salle> salles, Object[][] lignes, List<String> batiments) {
    }

    /**
     * Liste les salles selon le filtre bâtiment, alimente le tableau et le filtre dynamique.
     *
     * <p>Les appels au contrôleur partent en arrière-plan via {@link TacheAsync}, et c'est
     * l'index {@link #sallesAffichees} (lu sur le thread graphique à la sélection) qui
     * rapproche ligne et objet métier. La liste des bâtiments distincts est lue dans la
     * tâche d'arrière-plan, puis la liste déroulante est reconstruite sur l'EDT ; le
     * bâtiment courant est retenu s'il subsiste.</p>
     */
    private void filtrer() {
        // The selection is read on the graphics thread before the task starts. The task and the
        // later restore of the dropdown both use this captured value, even if the user changes the
        // dropdown while loading.
        String batiment = batimentFiltreSelectionne();
        boutonFiltrer.setEnabled(false);
        boutonFiltrer.setText(Messages.texte("commun.statut.recherche"));
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        TacheAsync.executer(this,
                () -> chargerSalles(batiment),
                resultat -> {
                    // Thread graphique : mise à jour du tableau et des compteurs uniquement.
                    sallesAffichees.clear();
                    // The list is refilled in the same graphics-thread step as the table model, so
                    // entry i is always the room shown on model row i. salleSelectionnee depends
                    // on this.
                    sallesAffichees.addAll(resultat.salles());
                    String[] colonnes = {
                            Messages.texte("commun.champ.nom"),
                            Messages.texte("commun.champ.capacite"),
                            Messages.texte("commun.champ.batiment")
                    };
                    setTableModel(colonnes, resultat.lignes());
                    setRowCountLabel(Messages.texte("salle.compte", resultat.salles().size()));
                    majFiltreBatiments(resultat.batiments(), batiment);
                },
                () -> {
                    boutonFiltrer.setEnabled(true);
                    boutonFiltrer.setText(Messages.texte("commun.action.filtrer"));
                });

    }

    /**
     * Effectue les appels au contrôleur pour le filtre dynamique et le tableau, hors thread graphique.
     */
    private ResultatSalles chargerSalles(String batiment) {
        // All rooms are always loaded, even when filtering, so the dropdown keeps offering every
        // building and not just the filtered one.
        List<Salle> toutes = salleController.listerSalles();
        // Drops duplicates and keeps first-seen order. Null and blank buildings are skipped. For
        // example, A, B, A and blank give A, B.
        Set<String> batiments = new LinkedHashSet<>();
        for (Salle salle : toutes) {
            if (salle.getBatiment() != null && !salle.getBatiment().isBlank()) {
                batiments.add(salle.getBatiment());
            }
        }
        // Null means no filter, so the full list is reused with no second controller call.
        List<Salle> retenues = batiment == null ? toutes : salleController.listerParBatiment(batiment);
        Object[][] lignes = new Object[retenues.size()][];
        for (int i = 0; i < retenues.size(); i++) {
            Salle salle = retenues.get(i);
            lignes[i] = new Object[]{salle.getNom(), salle.getCapacite(), libelleBatiment(salle)};
        }
        return new ResultatSalles(retenues, lignes, new ArrayList<>(batiments));
    }

    /**
     * Reconstruit le filtre dynamique sur le thread graphique (voir {@link #filtrer()}).
     */
    private void majFiltreBatiments(List<String> batiments, String selectionCourante) {
        champBatimentFiltre.removeAllItems();
        champBatimentFiltre.addItem(tousLesBatiments());
        for (String batiment : batiments) {
            champBatimentFiltre.addItem(batiment);
        }
        // When the previous building is gone, the first item stays selected. That item is the
        // all-buildings entry.
        if (selectionCourante != null && batiments.contains(selectionCourante)) {
            champBatimentFiltre.setSelectedItem(selectionCourante);
        }
    }

    /** Bâtiment sélectionné dans le filtre (null si « Tous les bâtiments » est choisi). */
    private String batimentFiltreSelectionne() {
        Object selection = champBatimentFiltre.getSelectedItem();
        // Null also covers an empty dropdown during a rebuild.
        if (selection == null || tousLesBatiments().equals(selection)) {
            return null;
        }
        return selection.toString();
    }

    /** Affiche un bâtiment vide de façon lisible. */
    private String libelleBatiment(Salle salle) {
        // Null and blank buildings both show as a dash.
        return salle.getBatiment() == null || salle.getBatiment().isBlank() ? "-" : salle.getBatiment();
    }

    /** Lit et valide la capacité : doit être un entier strictement positif, sinon {@code null}. */
    private Integer capaciteSaisie(JTextField champ) {
        String saisie = champ.getText().trim();
        if (saisie.isEmpty()) {
            afficherErreur(Messages.texte("salle.erreur.capaciteRequise"));
            return null;
        }
        try {
            // Decimals, blanks inside the text and values beyond the int range all raise
            // NumberFormatException. For example, 12.5 or 3000000000 both get the integer message.
            int capacite = Integer.parseInt(saisie);
            // Zero and negative values are rejected. 1 is the smallest accepted capacity.
            if (capacite <= 0) {
                afficherErreur(Messages.texte("salle.erreur.capacitePositive"));
                return null;
            }
            return capacite;
        } catch (NumberFormatException e) {
            afficherErreur(Messages.texte("salle.erreur.capaciteEntiere"));
            return null;
        }
    }

    // ── SUPPRESSION ET MODIFICATION ────────────────────────────────────────

    /** Salle rapprochée de la ligne sélectionnée (index), ou {@code null} si aucune sélection. */
    private Salle salleSelectionnee() {
        int ligne = getTable().getSelectedRow();
        if (ligne < 0) {
            return null;
        }
        // Converts the view row to a model row in case the table is sorted. An index past the end
        // of the list gives null, not an exception.
        int index = getTable().convertRowIndexToModel(ligne);
        return index < sallesAffichees.size() ? sallesAffichees.get(index) : null;
    }

    /** Affiche les détails de la salle sélectionnée dans un message informatif. */
    private void afficherDetails() {
        Salle salle = salleSelectionnee();
        if (salle == null) {
            return;
        }
        String details = Messages.texte("salle.details.corps", salle.getNom(), salle.getCapacite(), libelleBatiment(salle));
        JOptionPane.showMessageDialog(this, details, Messages.texte("salle.details.titre"), JOptionPane.INFORMATION_MESSAGE);
    }

    /** Ouvre le formulaire de modification (dialogue modal pré-rempli), puis enregistre si validé. */
    private void ouvrirModification() {
        Salle salle = salleSelectionnee();
        if (salle == null) {
            return;
        }
        // New fields are used for each edit, so the creation fields are left untouched. They are
        // pre-filled from the selected room.
        JTextField champNomMod = new JTextField(salle.getNom(), 18);
        JTextField champCapaciteMod = new JTextField(String.valueOf(salle.getCapacite()), 6);
        JTextField champBatimentMod = new JTextField(salle.getBatiment(), 18);

        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("salle.formulaire.nom")));
        formulaire.add(champNomMod);
        formulaire.add(new JLabel(Messages.texte("salle.formulaire.capacite")));
        formulaire.add(champCapaciteMod);
        formulaire.add(new JLabel(Messages.texte("salle.formulaire.batiment")));
        formulaire.add(champBatimentMod);

        int resultat = FormulaireEntiteDialog.afficher(this,
                Messages.texte("salle.dialogue.modification"), formulaire, Messages.texte("commun.action.enregistrer"));
        if (resultat != JOptionPane.OK_OPTION) {
            return;
        }
        Integer capacite = capaciteSaisie(champCapaciteMod);
        if (capacite == null) {
            return;            // saisie invalide (message déjà affiché)
        }
        // The Salle held in sallesAffichees is changed in place, so it already has the new values
        // before the controller call ends.
        salle.setNom(champNomMod.getText().trim());
        salle.setCapacite(capacite);
        salle.setBatiment(champBatimentMod.getText().trim());
        TacheAsync.executerAction(this, () -> salleController.modifierSalle(salle), () -> {
            ToastNotifier.succes(Messages.texte("salle.succes.modification.titre"), Messages.texte("salle.succes.modification.corps"));
            filtrer();
        });
    }

    /** Demande confirmation puis supprime la salle sélectionnée. */
    private void supprimer() {
        Salle salle = salleSelectionnee();
        if (salle == null) {
            return;
        }
        int confirmation = JOptionPane.showConfirmDialog(this,
                Messages.texte("salle.question.supprimer", salle.getNom()), Messages.texte("commun.titre.confirmerSuppression"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirmation != JOptionPane.YES_OPTION) {
            return;
        }
        // The room is deleted by identifier. The table reloads only on success; a failure only
        // shows the error dialog.
        TacheAsync.executerAction(this,
                () -> salleController.supprimerSalle(salle.getId()),
                this::filtrer);
    }

    // ── UTILITAIRES ────────────────────────────────────────────────────────

    /** Recharge la liste pour refléter une modification externe. */
    public void rafraichir() {
        filtrer();
    }

    /** Affiche un message d'erreur à l'utilisateur. */
    private void afficherErreur(String message) {
        JOptionPane.showMessageDialog(this, message, Messages.texte("commun.erreur.titre"), JOptionPane.ERROR_MESSAGE);
    }
}
