package com.telbeVo.views.matiereViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.EnseignementController;
import com.telbeVo.controllers.MatiereController;
import com.telbeVo.controllers.ProfesseurController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Enseignement;
import com.telbeVo.models.Matiere;
import com.telbeVo.models.Professeur;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;
import com.telbeVo.uikit.notify.ToastNotifier;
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
 * Registre des matières de l'établissement : création, modification,
 * suppression, et filtre par classe. Pour une classe précise, la liste vient
 * des {@link Enseignement} de cette classe (matière, coefficient et, le cas
 * échéant, professeur) ; une classe sans enseignement est signalée plutôt
 * que d'afficher un tableau vide sans explication.
 */
@SuppressWarnings("serial")
public class MatierePane extends EcranEntiteTelbeVo {
    /**
     * The null value is the "all classes" marker read by filtrer. The same instance is reselected
     * after a creation.
     */
    private final ComboItem<ClasseScolaire> toutesLesClasses =
            new ComboItem<>(null, Messages.texte("matiere.filtre.toutesClasses"));

    private final MatiereController matiereController = new MatiereController();
    private final ClasseScolaireController classeScolaireController = new ClasseScolaireController();
    private final EnseignementController enseignementController = new EnseignementController();
    private final ProfesseurController professeurController = new ProfesseurController();
    private final AnneeScolaireController anneeScolaireController = new AnneeScolaireController();

    /** Champs du formulaire de création. */
    private final JTextField champNom = new JTextField(18);
    private final JTextField champCode = new JTextField(8);

    private final JComboBox<ComboItem<ClasseScolaire>> champClasseFiltre = new JComboBox<>();

    /** Matières de la vue courante, pour traduire les clics de ligne. */
    private final List<Matiere> matieresAffichees = new ArrayList<>();

    private final JButton boutonFiltrer = new JButton(Messages.texte("commun.action.filtrer"));
    private final JButton boutonAjouter =
            new BoutonActionPrincipale(Messages.texte("matiere.action.ajouter"),
                    IconeFactory.get("plus", 16, Color.WHITE));

    public MatierePane() {
        super(Messages.texte("fenetre.menu.scolarite"), Messages.texte("matiere.titre"));

        ajouterChampFiltre(Messages.texte("matiere.champ.listerParClasse"), champClasseFiltre);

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

        // Classes are loaded first so the combo already has a selection when filtrer reads it.
        chargerClasses();
        filtrer();
    }

    // ==================== Chargement des filtres ====================

    /**
     * Charge les classes de l'année active dans le filtre de l'en-tête, après
     * l'entrée « toutes les classes ».
     */
    private void chargerClasses() {
        AnneeScolaire anneeActive = anneeScolaireController.getAnneeActive();
        // Rebuilding the combo drops the chosen class. The first item added, "all classes",
        // becomes the selection.
        champClasseFiltre.removeAllItems();
        champClasseFiltre.addItem(toutesLesClasses);
        // With no active year, only "all classes" is offered.
        if (anneeActive == null) {
            return;
        }
        for (ClasseScolaire classe : classeScolaireController.listerClassesParAnnee(anneeActive.getId())) {
            champClasseFiltre.addItem(new ComboItem<>(classe,
                    classe.getNom() + " (" + classe.getNiveau() + ")"));
        }
    }

    // ==================== Création ====================

    private void ouvrirCreation() {
        champNom.setText("");
        champCode.setText("");

        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("matiere.formulaire.nom")));
        formulaire.add(champNom);
        formulaire.add(new JLabel(Messages.texte("matiere.formulaire.code")));
        formulaire.add(champCode);

        int resultat = FormulaireEntiteDialog.afficher(this,
                Messages.texte("matiere.dialogue.ajout"), formulaire,
                Messages.texte("commun.action.enregistrer"));
        if (resultat != JOptionPane.OK_OPTION) {
            return;
        }
        ajouterMatiere();
    }

    /** Crée la matière en tâche de fond, le bouton d'ajout désactivé pendant l'écriture. */
    private void ajouterMatiere() {
        Matiere matiere = new Matiere();
        matiere.setNom(champNom.getText().trim());
        // The code is trimmed and upper-cased here as in modification, so both paths store the
        // same form.
        matiere.setCode(champCode.getText().trim().toUpperCase());
        // The button is re-enabled by the last callback given to TacheAsync.
        boutonAjouter.setEnabled(false);
        TacheAsync.executer(this,
                () -> matiereController.creerMatiere(matiere),
                matiereCreee -> {
                    ToastNotifier.succes(Messages.texte("matiere.succes.ajout.titre"),
                            Messages.texte("matiere.succes.ajout.corps", matiereCreee.getNom()));
                    // Retour au contexte par défaut : la liste globale doit montrer
                    // tout de suite la matière créée, sans manipulation du filtre.
                    champClasseFiltre.setSelectedItem(toutesLesClasses);
                    filtrer();
                },
                () -> boutonAjouter.setEnabled(true));
    }

    // ==================== Filtrage ====================

    /**
     * Résultat de calcul du filtrage : les matières retenues (alignées sur les
     * lignes du tableau, c'est ce qui pilote {@link #afficherDetails}/
     * {@link #ouvrirModification}/{@link #supprimer}), leur représentation en
     * lignes de tableau, la clé du libellé de comptage et l'indicateur d'une
     * classe sans enseignement.
     */
    private record ResultatMatieres(List<Matiere> retenues, Object[][] lignes, String cleDuCompte,
                                    boolean classeSansEnseignement) {}

    /**
     * Liste les matières selon la classe choisie (ou toutes), en interrogeant
     * {@code Enseignement} dans le cas d'une classe précise, en tâche de fond.
     */
    private void filtrer() {
        @SuppressWarnings("unchecked")
        ComboItem<ClasseScolaire> item = (ComboItem<ClasseScolaire>) champClasseFiltre.getSelectedItem();
        // The selection is read here, before the background task. The task and the later "no
        // enseignement" message both use the class chosen at launch, even if the combo changes
        // meanwhile. A null item, as with an empty combo, means all classes.
        ClasseScolaire classe = item == null ? null : item.getValeur();
        // The button is disabled while a search runs, so filters do not overlap. The last
        // TacheAsync callback restores it.
        boutonFiltrer.setEnabled(false);
        boutonFiltrer.setText(Messages.texte("commun.statut.recherche"));
        setRowCountLabel(Messages.texte("commun.statut.chargement"));
        TacheAsync.executer(this, () -> classe == null
                        ? calculerToutesLesMatieres()
                        : calculerMatieresDeLaClasse(classe),
                resultat -> {
                    // The list is replaced in the same callback as the table model, so model row i
                    // is always matieresAffichees.get(i).
                    matieresAffichees.clear();
                    matieresAffichees.addAll(resultat.retenues());
                    String[] colonnes = {
                            Messages.texte("matiere.colonne.matiere"),
                            Messages.texte("commun.champ.code"),
                            Messages.texte("commun.champ.classe"),
                            Messages.texte("commun.champ.coefficient"),
                            Messages.texte("commun.champ.professeur")
                    };
                    setTableModel(colonnes, resultat.lignes());
                    // The count is the number of rows kept, which can be lower than the number of
                    // enseignements when a subject is missing.
                    setRowCountLabel(Messages.texte(resultat.cleDuCompte(), resultat.retenues().size()));
                    // Une classe précise sans aucun enseignement : on l'explique
                    // plutôt que de laisser un tableau vide.
                    if (resultat.classeSansEnseignement()) {
                        // classe is non-null here, because only the per-class branch can set
                        // classeSansEnseignement.
                        JOptionPane.showMessageDialog(this,
                                Messages.texte("matiere.aucuneDansClasse", classe.getNom()),
                                Messages.texte("commun.titre.aucunResultat"),
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                },
                () -> {
                    boutonFiltrer.setEnabled(true);
                    boutonFiltrer.setText(Messages.texte("commun.action.filtrer"));
                });
    }

    /** Vue « toutes les matières » : aucune affectation ne s'applique à ce niveau. */
    private ResultatMatieres calculerToutesLesMatieres() {
        List<Matiere> matieres = matiereController.listerMatieres();
        Object[][] lignes = new Object[matieres.size()][];
        for (int i = 0; i < matieres.size(); i++) {
            Matiere matiere = matieres.get(i);
            // "-" fills class, coefficient and professor, keeping the five columns.
            lignes[i] = new Object[]{matiere.getNom(), matiere.getCode(), "-", "-", "-"};
        }
        return new ResultatMatieres(matieres, lignes, "matiere.compte", false);
    }

    /**
     * Matières effectivement enseignées dans {@code classe}, avec leur
     * coefficient et leur professeur (si l'enseignement en a un).
     */
    private ResultatMatieres calculerMatieresDeLaClasse(ClasseScolaire classe) {
        List<Enseignement> enseignements = enseignementController.listerParClasse(classe.getId());
        List<Matiere> retenues = new ArrayList<>();
        List<Object[]> lignes = new ArrayList<>();
        for (Enseignement enseignement : enseignements) {
            // One row per enseignement, so a subject taught in several enseignements of the class
            // appears several times in both the table and retenues.
            Matiere matiere = matiereController.getMatiereById(enseignement.getIdMatiere());
            Professeur professeur = enseignement.aUnProfesseur()
                    ? professeurController.getProfesseurById(enseignement.getIdProf()) : null;
            // Alignement entre les lignes affichées et {@code matieresAffichees} :
            // ne garder l'enseignement que si la matière existe bien — sinon un clic
            // sur « Afficher » ouvrirait une autre matière que celle listée.
            if (matiere == null) {
                continue;
            }
            // There are three cases. A professor who is found shows as "name first-name". A
            // professor reference that resolves to nothing shows "-". An enseignement with no
            // professor shows the "to be designated" label.
            String libelleProf = professeur != null ? professeur.getNom() + " " + professeur.getPrenom()
                    : enseignement.aUnProfesseur() ? "-" : Messages.texte("enseignement.professeurADesigner");
            retenues.add(matiere);
            lignes.add(new Object[]{matiere.getNom(), matiere.getCode(), classe.getNom(),
                    enseignement.getCoefficient(), libelleProf});
        }
        // classeSansEnseignement looks at the enseignements, not at retenues. A class whose
        // enseignements all point to missing subjects shows an empty table with no explanation.
        return new ResultatMatieres(retenues, lignes.toArray(new Object[0][]),
                "matiere.compte.enseignees", enseignements.isEmpty());
    }

    /** Matière de la ligne sélectionnée (null si aucune ou vue désalignée). */
    private Matiere matiereSelectionnee() {
        int ligne = getTable().getSelectedRow();
        if (ligne < 0) {
            return null;
        }
        // The model index is used because the list follows model order even when the table view is
        // sorted.
        int index = getTable().convertRowIndexToModel(ligne);
        // An index beyond the list gives null, so every action on a row does nothing.
        return index < matieresAffichees.size() ? matieresAffichees.get(index) : null;
    }

    // ==================== Détails et modification ====================

    private void afficherDetails() {
        Matiere m = matiereSelectionnee();
        if (m == null) {
            return;
        }
        String details = Messages.texte("matiere.details.corps", m.getNom(), m.getCode());
        JOptionPane.showMessageDialog(this, details,
                Messages.texte("matiere.details.titre"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    private void ouvrirModification() {
        Matiere matiere = matiereSelectionnee();
        if (matiere == null) {
            return;
        }
        // Local fields here, unlike creation, which reuses and clears the member fields.
        JTextField champNomMod = new JTextField(matiere.getNom(), 18);
        JTextField champCodeMod = new JTextField(matiere.getCode(), 8);

        JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
        formulaire.add(new JLabel(Messages.texte("matiere.formulaire.nom")));
        formulaire.add(champNomMod);
        formulaire.add(new JLabel(Messages.texte("matiere.formulaire.code")));
        formulaire.add(champCodeMod);

        int resultat = FormulaireEntiteDialog.afficher(this,
                Messages.texte("matiere.dialogue.modification"), formulaire,
                Messages.texte("commun.action.enregistrer"));
        if (resultat != JOptionPane.OK_OPTION) {
            return;
        }
        // The object taken from matieresAffichees is modified in place. The list is refiltered
        // after the write.
        matiere.setNom(champNomMod.getText().trim());
        matiere.setCode(champCodeMod.getText().trim().toUpperCase());
        TacheAsync.executerAction(this, () -> matiereController.modifierMatiere(matiere), () -> {
            ToastNotifier.succes(Messages.texte("matiere.succes.modification.titre"),
                    Messages.texte("matiere.succes.modification.corps"));
            filtrer();
        });
    }

    // ==================== Suppression ====================

    private void supprimer() {
        Matiere matiere = matiereSelectionnee();
        if (matiere == null) {
            return;
        }
        int confirmation = JOptionPane.showConfirmDialog(this,
                Messages.texte("matiere.question.supprimer", matiere.getNom()),
                Messages.texte("commun.titre.confirmerSuppression"), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (confirmation != JOptionPane.YES_OPTION) {
            return;
        }
        TacheAsync.executerAction(this, () -> matiereController.supprimerMatiere(matiere.getId()),
                this::filtrer);
    }

    public void rafraichir() {
        // Classes are reloaded first, which resets the filter, so the refresh lists all subjects.
        chargerClasses();
        filtrer();
    }
}
