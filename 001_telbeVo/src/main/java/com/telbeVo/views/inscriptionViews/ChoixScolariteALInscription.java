package com.telbeVo.views.inscriptionViews;

import com.telbeVo.langues.Messages;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.services.InscriptionService;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;
import com.telbeVo.uikit.forms.GrilleFormulaire;
import com.telbeVo.utils.CalendrierScolaire;
import com.telbeVo.utils.FormatMonnaie;
import com.telbeVo.views.reusables.AppTheme;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Sélection des mois de scolarité réglés immédiatement par un élève qui
 * s'inscrit en cours d'année.
 *
 * <p>Le composant expose le panneau à insérer, la valeur choisie,
 * et rappelle {@code surChangement} à chaque modification pour laisser la vue
 * hôte rafraîchir sa synthèse financière.
 */
final class ChoixScolariteALInscription {

    private final JButton bouton = new JButton(Messages.texte("inscription.scolarite.choisir"));
    private final JLabel resume = new JLabel();
    private final JPanel panneau = new JPanel(new BorderLayout(8, 0));
    private final Runnable surChangement;

    private ClasseScolaire classe;
    private InscriptionService.ScolariteALInscription valeur =
            InscriptionService.ScolariteALInscription.AUCUNE;

    /** {@code surChangement} est rappelé après chaque modification de la valeur. */
    ChoixScolariteALInscription(Runnable surChangement) {
        this.surChangement = surChangement;
        resume.setFont(resume.getFont().deriveFont(Font.PLAIN, 11.5f));
        resume.setForeground(AppTheme.TEXT_MUTED);
        bouton.addActionListener(e -> choisir());
        panneau.add(bouton, BorderLayout.WEST);
        panneau.add(resume, BorderLayout.CENTER);
        // Starts with the button disabled and the summary filled in, without calling
        // surChangement.
        definirClasse(null);
    }

    /** Panneau à insérer dans la vue hôte : bouton de choix et résumé. */
    JPanel composant() {
        return panneau;
    }

    /** Mois cochés et montant saisi ; jamais {@code null}. */
    InscriptionService.ScolariteALInscription valeur() {
        return valeur;
    }

    /**
     * Active le choix selon la classe ; sans classe ou sur une classe annuelle,
     * le réglage immédiat est désactivé. Réinitialise la sélection.
     */
    void definirClasse(ClasseScolaire nouvelleClasse) {
        this.classe = nouvelleClasse;
        boolean annuelle = nouvelleClasse != null && nouvelleClasse.estAnnuelle();
        bouton.setEnabled(nouvelleClasse != null && !annuelle);
        bouton.setToolTipText(annuelle
                ? Messages.texte("inscription.scolarite.classeAnnuelle") : null);
        // Any class change drops the current months and amount. reinitialiser does not call
        // surChangement, so the host must refresh itself after this call.
        reinitialiser();
    }

    /** Retour à "aucune scolarité réglée d'avance". */
    void reinitialiser() {
        this.valeur = InscriptionService.ScolariteALInscription.AUCUNE;
        actualiserResume();
    }

    /** Ligne de synthèse pour le récapitulatif de validation. */
    String libelle() {
        // With no month chosen, the amount is not shown, whatever it holds.
        if (valeur.mois().isEmpty()) {
            return Messages.texte("inscription.scolarite.aucunMois");
        }
        List<String> noms = new ArrayList<>();
        for (int mois : valeur.mois()) {
            noms.add(CalendrierScolaire.nomDuMois(mois));
        }
        return Messages.texte("inscription.scolarite.resume",
                String.join(", ", noms), FormatMonnaie.formater(valeur.montant()));
    }

    private void actualiserResume() {
        resume.setText(libelle());
    }

    private void choisir() {
        // Repeats the button's enable rule, so the dialog never opens without a monthly fee to
        // multiply.
        if (classe == null || classe.estAnnuelle()) {
            return;
        }
        double mensualite = classe.getMontantMensualite();

        // Tous les mois payables, avec pré-cochage si une valeur est déjà en
        // cours de saisie. Le montant suit automatiquement : nombre de mois
        // cochés × mensualité ; il reste éditable.
        List<Integer> moisPayables = CalendrierScolaire.MOIS_PAYABLES;
        // cases[i] matches moisPayables.get(i), and the validation loop relies on this to map
        // ticks back to months.
        JCheckBox[] cases = new JCheckBox[moisPayables.size()];
        JTextField champMontant = new JTextField(10);
        JPanel grille = new JPanel(new GridLayout(2, 5, 8, 6));
        for (int i = 0; i < moisPayables.size(); i++) {
            int mois = moisPayables.get(i);
            cases[i] = new JCheckBox(
                    CalendrierScolaire.nomDuMois(mois),
                    valeur.mois().contains(mois));
            // Every tick change overwrites the amount with ticked months × monthly fee and
            // discards any hand edit. For example, 3 months at 15 000 gives 45 000.
            cases[i].addActionListener(e -> champMontant.setText(
                    FormatMonnaie.formaterSansDevise(mensualite * nombreCoches(cases))));
            grille.add(cases[i]);
        }
        // The field shows the current amount until a box is toggled. A zero amount shows an empty
        // field.
        champMontant.setText(valeur.montant() > 0
                ? FormatMonnaie.formaterSansDevise(valeur.montant()) : "");

        GrilleFormulaire ligneMontant = new GrilleFormulaire(null, 2);
        ligneMontant.ajouterChamp(Messages.texte("inscription.scolarite.montant"), champMontant);
        ligneMontant.ajouterCellule(new JLabel(Messages.texte("inscription.scolarite.mensualite",
                FormatMonnaie.formater(mensualite))));

        JPanel formulaire = new JPanel(new BorderLayout(0, 10));
        formulaire.add(new JLabel(Messages.texte("inscription.scolarite.explication")), BorderLayout.NORTH);
        formulaire.add(grille, BorderLayout.CENTER);
        formulaire.add(ligneMontant, BorderLayout.SOUTH);

        // Only a return of 0 validates. Any other result leaves the value untouched.
        if (FormulaireEntiteDialog.afficher(panneau, Messages.texte("inscription.scolarite.titre"),
                formulaire, Messages.texte("inscription.scolarite.valider")) != 0) {
            return;   // annulation : valeur inchangée
        }
        List<Integer> choisis = new ArrayList<>();
        for (int i = 0; i < cases.length; i++) {
            if (cases[i].isSelected()) {
                choisis.add(moisPayables.get(i));
            }
        }
        // Validating with nothing ticked resets to AUCUNE and notifies the host, whatever amount
        // was typed.
        if (choisis.isEmpty()) {
            reinitialiser();
            surChangement.run();
            return;
        }
        double montant;
        try {
            montant = FormatMonnaie.lireMontant(champMontant.getText());
        } catch (IllegalArgumentException ex) {
            // Montant illisible : signaler l'erreur sans modifier la valeur.
            JOptionPane.showMessageDialog(panneau, ex.getMessage(),
                    Messages.texte("commun.erreur.titre"), JOptionPane.ERROR_MESSAGE);
            // An unreadable amount leaves the previous value in place, and the operator has to
            // reopen the dialog.
            return;
        }
        // Months follow the order of MOIS_PAYABLES, not click order. The typed amount is kept as
        // is, even when it differs from months × fee.
        this.valeur = new InscriptionService.ScolariteALInscription(choisis, montant);
        actualiserResume();
        surChangement.run();
    }

    private static int nombreCoches(JCheckBox[] cases) {
        int n = 0;
        for (JCheckBox coche : cases) {
            if (coche.isSelected()) {
                n++;
            }
        }
        return n;
    }
}
