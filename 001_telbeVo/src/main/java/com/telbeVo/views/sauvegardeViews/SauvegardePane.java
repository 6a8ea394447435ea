/*
 * Swing panel for making and restoring backup archives, whose layout depends on whether the
 * controller reports this machine as the server. On a client it shows only an explanatory card. On
 * the server it builds an export toolbar, a read-only archive table and a restore bar, then loads
 * the table in the background. Each long operation (listing, saving, restoring) goes through
 * TacheAsync.executer with a work supplier, a success callback and a final callback that
 * re-enables buttons. The list sauvegardesAffichees mirrors the table rows in order, which is what
 * lets a selected row be mapped back to its archive path.
 */
package com.telbeVo.views.sauvegardeViews;

import com.telbeVo.controllers.SauvegardeController;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.services.dto.InfoSauvegarde;
import com.telbeVo.uikit.components.EnteteEcran;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.AvertissementRestauration;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.FormatHorodatage;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.RoundedPanel;
import com.telbeVo.views.reusables.TablePanel;
import com.telbeVo.views.reusables.TacheAsync;
import com.telbeVo.views.sauvegardeenligne.CleSauvegardeDialog;
import com.telbeVo.views.sauvegardeenligne.PasserEnLigneDialog;
import com.telbeVo.views.sauvegardeenligne.RestaurationEnLigneDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Interface d'export et de restauration des sauvegardes.
 *
 * Comportement selon le type de poste :
 * - serveur : tableau des archives, sauvegarde a la demande
 *   (maintenant / vers un dossier), restauration.
 * - client : aucune action offerte, simple explication.
 *
 * Le type de poste est fourni par le {@link SauvegardeController} ; les
 * operations longues s'executent hors du thread EDT via {@link TacheAsync}.
 */
public class SauvegardePane extends JPanel {

    /** Mot que l'utilisateur doit saisir pour confirmer une restauration. */
    private static String motDeConfirmationRestauration() {
        // The same method supplies both the word shown in the prompt and the value the typed text
        // is compared against, so the two cannot diverge.
        return Messages.texte("sauvegarde.motConfirmation");
    }

    /**
     * Shared by every background task; the constructor variants decide whether it is injected or
     * created here.
     */
    private final SauvegardeController sauvegardeController;
    /**
     * Fixed at construction; on a client the button, table and label fields below are never
     * assigned and stay null, which is why the table reload methods check this flag first.
     */
    private final boolean posteServeur;
    private JButton boutonSauvegarderMaintenant;
    private JButton boutonSauvegarderVers;
    private JButton boutonRestaurer;
    private JButton boutonRestaurerDepuisFichier;
    /**
     * Replaced wholesale on every reload through setDataVector rather than edited row by row.
     */
    private DefaultTableModel tableModel;
    private JTable table;
    /**
     * Doubles as a status line: it shows "in progress" or "loading" messages and is overwritten
     * with the archive count once a listing finishes.
     */
    private JLabel labelCompteur;

    /** Metadonnees des lignes affichees, dans le meme ordre que le tableau. */
    private final List<InfoSauvegarde> sauvegardesAffichees = new ArrayList<>();

    /** Constructeur par defaut avec un controller neuf. */
    public SauvegardePane() {
        // Delegates to the injecting constructor so both paths share the same setup.
        this(new SauvegardeController());
    }

    /** Constructeur avec injection du controller. */
    public SauvegardePane(SauvegardeController sauvegardeController) {
        this.sauvegardeController = sauvegardeController;
        // Must be resolved before any panel is built, because it selects which centre panel is
        // created.
        this.posteServeur = estPosteServeurSansPlanter();

        setLayout(new BorderLayout());
        setBackground(AppTheme.BACKGROUND);
        setBorder(new EmptyBorder(24, 28, 20, 28));

        add(construireEntete(), BorderLayout.NORTH);
        // Only one of the two panels is ever built for a given instance.
        add(posteServeur ? construirePanneauServeur() : construirePanneauPosteClient(), BorderLayout.CENTER);

        // The first load has to come after construirePanneauServeur, since actualiserTable writes
        // to labelCompteur, tableModel and boutonRestaurer.
        if (posteServeur) {
            actualiserTable();
        }
    }

    /** Detecte le type de poste ; une erreur est traitee comme un poste client. */
    private boolean estPosteServeurSansPlanter() {
        try {
            // Only ServiceException is caught here; any other exception thrown by the controller
            // propagates out of the constructor.
            return sauvegardeController.estPosteServeur();
        } catch (ServiceException exception) {
            // A failed detection falls back to the client view, which offers no actions at all.
            return false;
        }
    }

    /** Rechargement manuel du tableau. */
    public void rafraichir() {
        // Guarded because on a client the table model and label are null and a reload would fail.
        if (posteServeur) {
            actualiserTable();
        }
    }

    /**
     * Builds a fresh header array on each call; it serves both the initial model and every
     * setDataVector call, which resets the columns too.
     */
    private static Object[] colonnes() {
        return new Object[] {
            Messages.texte("sauvegarde.colonne.nomFichier"),
            Messages.texte("sauvegarde.colonne.date"),
            Messages.texte("sauvegarde.colonne.taille")
        };
    }

    private JPanel construireEntete() {
        return EnteteEcran.construire(
                Messages.texte("fenetre.menu.administration"),
                Messages.texte("sauvegarde.titre"));
    }

    // === Poste client ===

    private JPanel construirePanneauPosteClient() {
        // Client-only card: an icon, a bold title and a wrapping text area stacked vertically.
        RoundedPanel carte = new RoundedPanel(10);
        carte.setLayout(new BoxLayout(carte, BoxLayout.Y_AXIS));
        carte.setBorder(new EmptyBorder(28, 28, 28, 28));

        JLabel icone = new JLabel(IconeFactory.get("wifi-off", 32, AppTheme.TEXT_MUTED));
        icone.setAlignmentX(LEFT_ALIGNMENT);

        JLabel titre = new JLabel(Messages.texte("sauvegarde.posteClient.titre"));
        titre.setFont(titre.getFont().deriveFont(Font.BOLD, 15f));
        titre.setForeground(AppTheme.TEXT);
        titre.setAlignmentX(LEFT_ALIGNMENT);
        titre.setBorder(new EmptyBorder(12, 0, 8, 0));

        JTextArea explication = new JTextArea(Messages.texte("sauvegarde.posteClient.explication"));
        explication.setEditable(false);
        explication.setLineWrap(true);
        explication.setWrapStyleWord(true);
        explication.setOpaque(false);
        explication.setFont(explication.getFont().deriveFont(Font.PLAIN, 13.5f));
        explication.setForeground(AppTheme.TEXT_MUTED);
        explication.setAlignmentX(LEFT_ALIGNMENT);
        // Capping the width at 640 makes the text area wrap at that width instead of stretching
        // across the whole panel.
        explication.setMaximumSize(new Dimension(640, Integer.MAX_VALUE));

        carte.add(icone);
        carte.add(titre);
        carte.add(explication);

        // Placing the card in NORTH keeps it at its preferred height rather than letting
        // BorderLayout stretch it to fill the centre.
        JPanel enveloppe = new JPanel(new BorderLayout());
        enveloppe.setOpaque(false);
        enveloppe.add(carte, BorderLayout.NORTH);
        return enveloppe;
    }

    // === Poste serveur ===

    private JPanel construirePanneauServeur() {
        JPanel racine = new JPanel(new BorderLayout());
        racine.setOpaque(false);

        // Barre d'actions d'export (en haut).
        JPanel barreActionsHaut = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        barreActionsHaut.setOpaque(false);

        boutonSauvegarderMaintenant = new JButton(Messages.texte("sauvegarde.action.maintenant"),
                IconeFactory.get("save", 16, AppTheme.TEXT));
        // Passing null lets the controller pick its default destination; see lancerSauvegarde.
        boutonSauvegarderMaintenant.addActionListener(e -> lancerSauvegarde(null));

        boutonSauvegarderVers = new JButton(Messages.texte("sauvegarde.action.versDossier"),
                IconeFactory.get("save", 16, AppTheme.TEXT));
        boutonSauvegarderVers.addActionListener(e -> choisirDossierEtSauvegarder());

        JButton boutonCleSauvegarde = new JButton(Messages.texte("sauvegarde.action.cleEnLigne"),
                IconeFactory.get("save", 16, AppTheme.TEXT));
        // The online dialogs get the enclosing window as owner, found at click time rather than at
        // construction.
        boutonCleSauvegarde.addActionListener(e ->
                CleSauvegardeDialog.afficher(SwingUtilities.getWindowAncestor(this)));

        JButton boutonSauvegardesEnLigne = new JButton(Messages.texte("sauvegarde.action.enLigne"),
                IconeFactory.get("download", 16, AppTheme.TEXT));
        boutonSauvegardesEnLigne.addActionListener(e ->
                RestaurationEnLigneDialog.afficher(SwingUtilities.getWindowAncestor(this)));

        // Ouvre l'assistant de passage en ligne.
        JButton boutonPasserEnLigne = new JButton(Messages.texte("passageEnLigne.action.ouvrir"),
                IconeFactory.get("link", 16, AppTheme.TEXT));
        boutonPasserEnLigne.addActionListener(e ->
                PasserEnLigneDialog.afficher(SwingUtilities.getWindowAncestor(this)));

        barreActionsHaut.add(boutonSauvegarderMaintenant);
        barreActionsHaut.add(boutonSauvegarderVers);
        barreActionsHaut.add(boutonCleSauvegarde);
        barreActionsHaut.add(boutonSauvegardesEnLigne);
        barreActionsHaut.add(boutonPasserEnLigne);

        // Boutons d'ecriture suivis par l'etat de connexion.
        EtatConnexionUI.enregistrerBoutonEcriture(boutonSauvegarderMaintenant);
        EtatConnexionUI.enregistrerBoutonEcriture(boutonSauvegarderVers);
        EtatConnexionUI.enregistrerBoutonEcriture(boutonPasserEnLigne);

        // Tableau des archives.
        tableModel = new DefaultTableModel(colonnes(), 0) {
            // Every cell is read-only, so a double click cannot alter the file name, date or size
            // shown.
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        TablePanel tablePanel = new TablePanel(tableModel, null);
        table = tablePanel.getTable();
        // Single selection guarantees that sauvegardeSelectionnee has exactly one row to resolve.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(event -> {
            // Intermediate events during a drag are skipped; boutonRestaurer is assigned later in
            // this method, which works only because the listener fires on selection changes after
            // construction.
            if (!event.getValueIsAdjusting()) {
                boutonRestaurer.setEnabled(table.getSelectedRow() >= 0);
            }
        });

        RoundedPanel tableauEnveloppe = new RoundedPanel(10);
        tableauEnveloppe.setLayout(new BorderLayout());
        tableauEnveloppe.add(tablePanel, BorderLayout.CENTER);

        // Barre d'actions de restauration (en bas).
        JPanel barreActionsBas = new JPanel(new BorderLayout());
        barreActionsBas.setOpaque(false);
        barreActionsBas.setBorder(new EmptyBorder(10, 0, 8, 0));

        boutonRestaurer = new JButton(Messages.texte("sauvegarde.action.restaurerSelection"),
                IconeFactory.get("download", 16, AppTheme.TEXT));
        // Starts disabled and is enabled only while a row is selected.
        boutonRestaurer.setEnabled(false);
        boutonRestaurer.addActionListener(e -> restaurerSauvegardeSelectionnee());

        boutonRestaurerDepuisFichier = new JButton(Messages.texte("sauvegarde.action.restaurerDepuisFichier"),
                IconeFactory.get("file-text", 16, AppTheme.TEXT));
        boutonRestaurerDepuisFichier.addActionListener(e -> choisirFichierEtRestaurer());

        labelCompteur = new JLabel();
        labelCompteur.setFont(labelCompteur.getFont().deriveFont(Font.PLAIN, 12.5f));
        labelCompteur.setForeground(AppTheme.TEXT_MUTED);

        JPanel enveloppeBouton = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        enveloppeBouton.setOpaque(false);
        enveloppeBouton.add(boutonRestaurer);
        enveloppeBouton.add(boutonRestaurerDepuisFichier);

        // La restauration reecrit la base : boutons d'ecriture eux aussi.
        EtatConnexionUI.enregistrerBoutonEcriture(boutonRestaurer);
        EtatConnexionUI.enregistrerBoutonEcriture(boutonRestaurerDepuisFichier);

        barreActionsBas.add(enveloppeBouton, BorderLayout.WEST);
        barreActionsBas.add(labelCompteur, BorderLayout.EAST);

        JPanel centre = new JPanel(new BorderLayout());
        centre.setOpaque(false);
        centre.add(barreActionsHaut, BorderLayout.NORTH);
        centre.add(tableauEnveloppe, BorderLayout.CENTER);
        centre.add(barreActionsBas, BorderLayout.SOUTH);

        racine.add(centre, BorderLayout.CENTER);
        return racine;
    }

    // === Actions d'export ===

    private void choisirDossierEtSauvegarder() {
        JFileChooser selecteur = new JFileChooser();
        selecteur.setDialogTitle(Messages.texte("sauvegarde.selecteur.dossier"));
        selecteur.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int resultat = selecteur.showSaveDialog(this);
        // Cancelling or closing the chooser starts no backup.
        if (resultat == JFileChooser.APPROVE_OPTION) {
            File dossierChoisi = selecteur.getSelectedFile();
            lancerSauvegarde(dossierChoisi.toPath());
        }
    }

    /**
     * Lance une sauvegarde en tache de fond. Un dossierDestination a null
     * laisse le controller choisir l'emplacement par defaut.
     */
    private void lancerSauvegarde(Path dossierDestination) {
        // Both save buttons are disabled so a second save cannot be started while one is running.
        boutonSauvegarderMaintenant.setEnabled(false);
        boutonSauvegarderVers.setEnabled(false);
        labelCompteur.setText(Messages.texte("sauvegarde.statut.enCours"));

        // The supplier picks the controller overload: with a path when a folder was chosen,
        // without one for the default location.
        TacheAsync.executer(
                this,
                () -> dossierDestination != null
                        ? sauvegardeController.sauvegarder(dossierDestination)
                        : sauvegardeController.sauvegarder(),
                archiveCreee -> {
                    // The value returned by the controller is inserted into the success message
                    // body.
                    JOptionPane.showMessageDialog(this,
                            Messages.texte("sauvegarde.succes.corps", archiveCreee),
                            Messages.texte("sauvegarde.succes.titre"),
                            JOptionPane.INFORMATION_MESSAGE);
                    // Reloads so the new archive appears in the table and the count label is
                    // updated.
                    actualiserTable();
                },
                () -> {
                    // The final callback re-enables the save buttons that were disabled before the
                    // task started.
                    boutonSauvegarderMaintenant.setEnabled(true);
                    boutonSauvegarderVers.setEnabled(true);
                });
    }

    // === Tableau et restauration ===

    private void actualiserTable() {
        labelCompteur.setText(Messages.texte("commun.statut.chargement"));
        // The listing runs off the EDT; the callback below rebuilds both the metadata list and the
        // visible rows from the same result.
        TacheAsync.executer(this, sauvegardeController::listerSauvegardes, resultat -> {
            // Clearing then refilling keeps sauvegardesAffichees in the same order as the rows,
            // the invariant sauvegardeSelectionnee relies on.
            sauvegardesAffichees.clear();
            sauvegardesAffichees.addAll(resultat);

            // One row of three cells per archive; for example three archives give a 3 by 3 array
            // of name, formatted date and readable size.
            Object[][] lignes = new Object[resultat.size()][];
            for (int i = 0; i < resultat.size(); i++) {
                InfoSauvegarde info = resultat.get(i);
                lignes[i] = new Object[] {
                    info.getNomFichier(),
                    FormatHorodatage.formaterAvecSecondes(info.getDateCreation()),
                    info.getTailleLisible()
                };
            }
            // setDataVector replaces every row and drops the current selection, so the restore
            // button is disabled just after.
            tableModel.setDataVector(lignes, colonnes());
            labelCompteur.setText(Messages.texte("sauvegarde.compte", resultat.size()));
            boutonRestaurer.setEnabled(false);
        });
    }

    /** Sauvegarde metadata de la ligne selectionnee, ou null si aucune selection. */
    private InfoSauvegarde sauvegardeSelectionnee() {
        // A negative value means no row is selected.
        int ligne = table.getSelectedRow();
        if (ligne < 0) {
            return null;
        }
        // Converts the view index to a model index so a sorted view still maps to the right entry;
        // an index past the list end yields null instead of throwing.
        int index = table.convertRowIndexToModel(ligne);
        return index < sauvegardesAffichees.size() ? sauvegardesAffichees.get(index) : null;
    }

    private void restaurerSauvegardeSelectionnee() {
        // With no resolvable selection the click does nothing.
        InfoSauvegarde selection = sauvegardeSelectionnee();
        if (selection == null) {
            return;
        }
        // Table restores and file restores converge here, each passing a path and a display name.
        demanderConfirmationEtRestaurer(selection.getChemin(), selection.getNomFichier());
    }

    private void choisirFichierEtRestaurer() {
        JFileChooser selecteur = new JFileChooser();
        selecteur.setDialogTitle(Messages.texte("sauvegarde.selecteur.archive"));
        selecteur.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The filter shows only files with the zip extension in the chooser.
        selecteur.setFileFilter(new FileNameExtensionFilter(Messages.texte("sauvegarde.filtre.archives"), "zip"));
        int resultat = selecteur.showOpenDialog(this);
        if (resultat == JFileChooser.APPROVE_OPTION) {
            File fichierChoisi = selecteur.getSelectedFile();
            demanderConfirmationEtRestaurer(fichierChoisi.toPath(), fichierChoisi.getName());
        }
    }

    /**
     * Double confirmation exigee : avertissement lu (Oui/Non) puis saisie
     * volontaire du marqueur. Seulement alors la tache de restauration part.
     */
    private void demanderConfirmationEtRestaurer(Path archive, String nomAffiche) {
        // First step: the question naming the archive, extended by AvertissementRestauration; any
        // answer other than Yes, including closing the dialog, aborts.
        int premiereConfirmation = JOptionPane.showConfirmDialog(
                this,
                AvertissementRestauration.completer(
                        Messages.texte("sauvegarde.question.restaurer", nomAffiche)),
                Messages.texte("sauvegarde.titre.confirmerRestauration"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (premiereConfirmation != JOptionPane.YES_OPTION) {
            return;
        }

        // Second step: a form whose label states the word the user must type.
        JTextField champConfirmation = new JTextField();
        JPanel formulaire = new JPanel(new BorderLayout(0, 8));
        formulaire.add(new JLabel(Messages.texte("sauvegarde.question.motConfirmation",
                        motDeConfirmationRestauration())),
                BorderLayout.NORTH);
        formulaire.add(champConfirmation, BorderLayout.CENTER);

        int secondeConfirmation = JOptionPane.showConfirmDialog(
                this,
                formulaire,
                Messages.texte("sauvegarde.titre.derniereConfirmation"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // Aborts on Cancel or on a mismatch; the comparison trims surrounding spaces but is
        // case-sensitive and exact otherwise.
        if (secondeConfirmation != JOptionPane.OK_OPTION
                || !motDeConfirmationRestauration().equals(champConfirmation.getText().trim())) {
            // The same cancellation message is shown whether the user pressed Cancel or typed the
            // wrong word.
            JOptionPane.showMessageDialog(this,
                    Messages.texte("sauvegarde.annulee.corps"),
                    Messages.texte("sauvegarde.annulee.titre"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // All four action buttons are disabled while the restore runs, so neither a backup nor a
        // second restore can start.
        boutonRestaurer.setEnabled(false);
        boutonRestaurerDepuisFichier.setEnabled(false);
        boutonSauvegarderMaintenant.setEnabled(false);
        boutonSauvegarderVers.setEnabled(false);
        labelCompteur.setText(Messages.texte("sauvegarde.statut.restauration"));

        TacheAsync.executer(
                this,
                () -> {
                    sauvegardeController.restaurer(archive);
                    return null;
                },
                ignore -> JOptionPane.showMessageDialog(this,
                        Messages.texte("sauvegarde.restauration.succes.corps"),
                        Messages.texte("sauvegarde.restauration.succes.titre"),
                        JOptionPane.INFORMATION_MESSAGE),
                () -> {
                    // boutonRestaurer is left disabled here; the reload disables it again anyway,
                    // and only a new selection re-enables it.
                    boutonRestaurerDepuisFichier.setEnabled(true);
                    boutonSauvegarderMaintenant.setEnabled(true);
                    boutonSauvegarderVers.setEnabled(true);
                    actualiserTable();
                });
    }
}
