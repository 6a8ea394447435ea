/*
 * Shows a modal dialog with one student's report card for a semester chosen within a class and
 * school year, and can export the last card shown as a PDF. On opening, the semester list is
 * filled synchronously from SemestreController for the given year. The generate button has
 * TacheAsync assemble a BulletinComplet through BulletinController. It then fills the read-only
 * table and the summary line, and stores the card and its semester in dernierBulletin and
 * dernierSemestre. The PDF button is enabled only after such a load and hands those two fields to
 * RapportController, which builds and opens the file. Two static helpers format the table rows and
 * the summary text.
 */
package com.telbeVo.views.bulletinViews;

import com.telbeVo.controllers.BulletinController;
import com.telbeVo.controllers.RapportController;
import com.telbeVo.controllers.SemestreController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Semestre;
import com.telbeVo.services.dto.Bulletin;
import com.telbeVo.services.dto.BulletinComplet;
import com.telbeVo.services.dto.LigneBulletin;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.RaccourcisClavier;
import com.telbeVo.views.reusables.ReglagesDialogue;
import com.telbeVo.views.reusables.RoundedPanel;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class BulletinDialog extends JDialog {

    /**
     * Builds a new array of localized headers on each call. Its eight entries, in this order,
     * match the eight values that lignesAffichables puts in each row.
     */
    static String[] colonnes() {
        return new String[]{
            Messages.texte("bulletin.colonne.disciplines"),
            Messages.texte("bulletin.colonne.devoirs"),
            Messages.texte("bulletin.colonne.compos"),
            Messages.texte("bulletin.colonne.moyenne"),
            Messages.texte("bulletin.colonne.coefficient"),
            Messages.texte("bulletin.colonne.moyenneCoefficientee"),
            Messages.texte("bulletin.colonne.rang"),
            Messages.texte("bulletin.colonne.appreciations")
        };
    }

    /**
     * The three controllers come from the package constructor; the public constructor creates
     * default instances.
     */
    private final SemestreController semestreController;
    private final BulletinController bulletinController;
    private final RapportController rapportController;
    private final Eleve eleve;
    private final ClasseScolaire classe;
    private final AnneeScolaire annee;

    private final JComboBox<ComboItem<Semestre>> champSemestre = new JComboBox<>();
    /**
     * Shows its "empty" text until a card has been loaded successfully.
     */
    private final JLabel labelSynthese = new JLabel(Messages.texte("bulletin.moyenneGenerale.vide"));

    /**
     * Disabled in construireContenu and enabled only after a card has loaded, so genererPdf always
     * has a card to work from.
     */
    private final JButton boutonPdf = new JButton(Messages.texte("bulletin.action.genererPdf"), IconeFactory.get("download", 16, AppTheme.TEXT));
    /** Action principale : afficher/rafraîchir les notes du bulletin. */
    private final JButton boutonGenerer = new JButton(Messages.texte("bulletin.action.genererBulletin"), IconeFactory.get("file-text", 16, AppTheme.TEXT));

    private final DefaultTableModel modeleTable;

    /** Dernier bulletin chargé : source du document PDF ; null tant que rien n’est affiché. */
    private BulletinComplet dernierBulletin;
    /**
     * Kept alongside dernierBulletin so the PDF uses the semester that was loaded, even if the
     * combo selection has changed since.
     */
    private Semestre dernierSemestre;

    public BulletinDialog(Window parent, Eleve eleve, ClasseScolaire classe, AnneeScolaire annee) {
        this(parent, eleve, classe, annee,
                new SemestreController(), new BulletinController(), new RapportController());
    }

    /**
     * Lets the caller supply the controllers instead of having new instances created.
     */
    BulletinDialog(Window parent, Eleve eleve, ClasseScolaire classe, AnneeScolaire annee,
        SemestreController semestreController, BulletinController bulletinController,
        RapportController rapportController) {
        super(parent, Messages.texte("bulletin.dialogue.titre", eleve.getNom() + " " + eleve.getPrenom()),
            Dialog.ModalityType.APPLICATION_MODAL);
        this.eleve = eleve;
        this.classe = classe;
        this.annee = annee;
        this.semestreController = semestreController;
        this.bulletinController = bulletinController;
        this.rapportController = rapportController;

        ReglagesDialogue.ajuster(this, parent, 900, 520, 700, 400);
        RaccourcisClavier.fermerAvecEchap(this);
        // Pressing Enter triggers the generate button, just as Escape closes the dialog.
        RaccourcisClavier.validerAvecEntree(this, boutonGenerer);

        getContentPane().setBackground(AppTheme.BACKGROUND);

        // Overriding isCellEditable to return false makes every cell read-only; rows change only
        // through setRowCount and addRow in genererBulletin.
        this.modeleTable = new DefaultTableModel(colonnes(), 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        // The content is built before the semesters are loaded, so champSemestre is already placed
        // when it receives its items.
        construireContenu();
        chargerSemestres(annee);
    }

    private void construireContenu() {
        var racine = new JPanel(new BorderLayout(0, 12));
        racine.setBackground(AppTheme.BACKGROUND);
        racine.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));

        var titre = new JLabel(Messages.texte("bulletin.titre"));
        titre.setFont(titre.getFont().deriveFont(Font.PLAIN, 18f));
        titre.setForeground(AppTheme.TEXT);

        var sousTitre = new JLabel(eleve.getNom() + " " + eleve.getPrenom() + " — " + classe.getNom());
        sousTitre.setFont(sousTitre.getFont().deriveFont(Font.PLAIN, 12.5f));
        sousTitre.setForeground(AppTheme.TEXT_MUTED);
        sousTitre.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));

        var entete = new JPanel();
        entete.setOpaque(false);
        entete.setLayout(new BoxLayout(entete, BoxLayout.Y_AXIS));
        titre.setAlignmentX(Component.LEFT_ALIGNMENT);
        sousTitre.setAlignmentX(Component.LEFT_ALIGNMENT);
        entete.add(titre);
        entete.add(sousTitre);

        // Filtre période + actions principales.
        var filtres = new RoundedPanel(10);
        filtres.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 6));
        var labelSemestre = new JLabel(Messages.texte("commun.champ.semestre"));
        labelSemestre.setForeground(AppTheme.TEXT_MUTED);
        labelSemestre.setFont(labelSemestre.getFont().deriveFont(Font.PLAIN, 12.5f));
        filtres.add(labelSemestre);
        filtres.add(champSemestre);

        boutonGenerer.addActionListener(e -> genererBulletin());
        // Gives the generate button the mnemonic key H.
        boutonGenerer.setMnemonic(KeyEvent.VK_H);
        filtres.add(boutonGenerer);

        boutonPdf.setEnabled(false);
        boutonPdf.addActionListener(e -> genererPdf());
        boutonPdf.setToolTipText(Messages.texte("bulletin.infobulle.genererPdf"));
        filtres.add(boutonPdf);

        // Tableau (carte).
        var table = new JTable(modeleTable);
        table.setRowHeight(30);
        table.setFillsViewportHeight(true);
        table.setBackground(AppTheme.SURFACE);
        table.setForeground(AppTheme.TEXT);
        table.setGridColor(AppTheme.DIVIDER);
        table.setSelectionBackground(AppTheme.ACCENT_HOVER);
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        var scrollPane = new JScrollPane(table);
        scrollPane.setBorder(null);
        scrollPane.getViewport().setBackground(AppTheme.SURFACE);

        var carteTable = new RoundedPanel(10);
        carteTable.setLayout(new BorderLayout());
        carteTable.add(table.getTableHeader(), BorderLayout.NORTH);
        carteTable.add(scrollPane, BorderLayout.CENTER);

        // Bas : résumé de synthèse.
        labelSynthese.setForeground(AppTheme.ACCENT_200);
        labelSynthese.setFont(labelSynthese.getFont().deriveFont(Font.PLAIN, 15f));
        var pied = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pied.setOpaque(false);
        pied.add(labelSynthese);

        var haut = new JPanel(new BorderLayout(0, 10));
        haut.setOpaque(false);
        haut.add(entete, BorderLayout.NORTH);
        haut.add(filtres, BorderLayout.CENTER);

        racine.add(haut, BorderLayout.NORTH);
        racine.add(carteTable, BorderLayout.CENTER);
        racine.add(pied, BorderLayout.SOUTH);

        setContentPane(racine);
        // Binds Ctrl+S on the root panel to the PDF button.
        RaccourcisClavier.enregistrerAvecCtrlS(racine, boutonPdf);
    }

    private void chargerSemestres(AnneeScolaire annee) {
        champSemestre.removeAllItems();
        // Runs on the calling thread before the dialog is shown; if the list is empty, the combo
        // stays empty, and genererBulletin then warns the user instead of loading anything.
        List<Semestre> semestres = semestreController.listerSemestresParAnnee(annee.getId());
        for (Semestre semestre : semestres) {
            champSemestre.addItem(new ComboItem<>(semestre,
                Messages.texte("commun.libelle.semestreNumero", semestre.getNumero())));
        }
    }

    /** Assemble le bulletin en arrière-plan puis remplit le tableau à l’écran. */
    private void genererBulletin() {
        // The cast relies on champSemestre holding only ComboItem<Semestre> entries; the result is
        // null when the combo is empty.
        ComboItem<Semestre> semestreItem = (ComboItem<Semestre>) champSemestre.getSelectedItem();
        if (semestreItem == null) {
            JOptionPane.showMessageDialog(this, Messages.texte("bulletin.erreur.aucunSemestre"),
                Messages.texte("bulletin.titre.information"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Both buttons are disabled while loading so the user can neither start a second load nor
        // export a card that is about to be replaced.
        boutonGenerer.setEnabled(false);
        boutonGenerer.setText(Messages.texte("bulletin.statut.generation"));
        boutonPdf.setEnabled(false);
        TacheAsync.executer(this,
            () -> bulletinController.assemblerBulletinComplet(eleve.getId(), classe.getId(), semestreItem.getValeur().getId()),
            complet -> {
                // Clears the old rows first so a previous semester's subjects do not stay in the
                // table.
                modeleTable.setRowCount(0);
                for (Object[] ligne : lignesAffichables(complet.bulletin())) {
                    modeleTable.addRow(ligne);
                }
                labelSynthese.setText(syntheseAffichable(complet.bulletin()));
                // The card and its semester are recorded only when loading succeeds, and the PDF
                // button is re-enabled only here.
                dernierBulletin = complet;
                dernierSemestre = semestreItem.getValeur();
                boutonPdf.setEnabled(true);
            },
            () -> {
                // Whatever the outcome, this callback only restores the generate button's state
                // and label; the PDF button is re-enabled only in the success callback above.
                boutonGenerer.setEnabled(true);
                boutonGenerer.setText(Messages.texte("bulletin.action.genererBulletin"));
            });
    }

    /** Mise en forme des lignes du bulletin pour l’affichage : un tableau d’objets par discipline. */
    static Object[][] lignesAffichables(Bulletin bulletin) {
        List<LigneBulletin> lignes = bulletin.lignes();
        // One row per subject, in the card's order; an empty list of lines gives a table with no
        // rows.
        Object[][] resultat = new Object[lignes.size()][];
        for (int i = 0; i < lignes.size(); i++) {
            LigneBulletin ligne = lignes.get(i);
            // Grades and points go through LigneBulletin.formater, while the coefficient is shown
            // as is. Rank and appreciation come from their display accessors, so each row lines up
            // with the eight headers from colonnes.
            resultat[i] = new Object[]{ligne.nomMatiere(),
                LigneBulletin.formater(ligne.moyenneDevoirs()),
                LigneBulletin.formater(ligne.noteComposition()),
                LigneBulletin.formater(ligne.moyenneMatiere()),
                ligne.coefficient(),
                LigneBulletin.formater(ligne.points()),
                ligne.rangMatiereAffiche(), ligne.appreciationAffichee()};
        }
        return resultat;
    }

    /** Le résumé de la synthèse d’un bulletin : moyenne générale, rang et totaux. */
    static String syntheseAffichable(Bulletin bulletin) {
        // For a card that was not evaluated, total points are passed to formater as null and the
        // total coefficient is shown as "—". Otherwise a total coefficient of 12, for example, is
        // shown as "12".
        return Messages.texte("bulletin.synthese",
            bulletin.moyenneGeneraleAffichee(), bulletin.rangFinalAffiche(),
            LigneBulletin.formater(bulletin.estNonEvalue() ? null : bulletin.totalPoints()),
            bulletin.estNonEvalue() ? "—" : String.valueOf(bulletin.totalCoefficients()));
    }

    private void genererPdf() {
        // Returns without doing anything when no card has been loaded yet, for example when Ctrl+S
        // is pressed early.
        if (dernierBulletin == null) {
            return;
        }
        boutonPdf.setEnabled(false);
        boutonPdf.setText(Messages.texte("bulletin.statut.generation"));
        TacheAsync.executer(this,
            () -> rapportController.genererBulletinPdf(dernierBulletin, classe, dernierSemestre, annee),
            pdf -> rapportController.ouvrirPdf(pdf),
            () -> {
                // Restores the PDF button's label and state for another export of the same card.
                boutonPdf.setEnabled(true);
                boutonPdf.setText(Messages.texte("bulletin.action.genererPdf"));
            });
    }
}
