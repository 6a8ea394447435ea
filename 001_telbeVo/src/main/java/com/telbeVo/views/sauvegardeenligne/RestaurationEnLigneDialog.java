/*
 * Lists the online backup archives of the configured platform in a modal dialog, downloads the
 * chosen one into a local folder, and can then replace the database from that download. afficher
 * checks for a platform address, builds the dialog with a service bound to that address, fills the
 * table through rafraichir, and only then shows it. The archives list and the table rows are
 * filled together, so a selected row index is also an index into archives. recupererLaSelection
 * stores the downloaded path in derniereRecuperee. That path enables the restore button and is
 * what restaurerLaDerniereRecuperee hands to the service. Each slow service call runs behind an
 * AttenteModale wait.
 */
package com.telbeVo.views.sauvegardeenligne;

import com.telbeVo.langues.Messages;
import com.telbeVo.services.dto.InfoSauvegarde;
import com.telbeVo.services.miseajour.AdressePlateforme;
import com.telbeVo.services.sauvegardeenligne.RestaurationEnLigneService;
import com.telbeVo.utils.CheminDocumentsProfil;
import com.telbeVo.views.reusables.AttenteModale;
import com.telbeVo.views.reusables.AvertissementRestauration;
import com.telbeVo.views.reusables.FormatHorodatage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Dialogue de <b>restauration depuis la sauvegarde en ligne</b>.
 * </p>
 * <p>
 * Liste les archives disponibles en ligne, récupère l'archive choisie dans un
 * dossier local, puis restaure la base à partir de l'archive récupérée après
 * confirmation de l'utilisateur.
 * </p>
 */
public class RestaurationEnLigneDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(RestaurationEnLigneDialog.class);

    /**
     * Bound to one platform address for the whole life of the dialog.
     */
    private final transient RestaurationEnLigneService service;
    /**
     * Kept in the same order as the table rows, and no row sorter is set on the table, so selected
     * row i maps straight to archives.get(i).
     */
    private final transient List<RestaurationEnLigneService.ArchiveEnLigne> archives = new ArrayList<>();
    private final DefaultTableModel modele = new DefaultTableModel(
            new Object[]{Messages.texte("sauvegardeEnLigne.colonne.date"),
                    Messages.texte("sauvegardeEnLigne.colonne.taille")}, 0) {
        // Cells are read-only, so a double-click selects a row instead of starting an edit.
        @Override
        public boolean isCellEditable(int ligne, int colonne) {
            return false;
        }
    };
    private final JTable table = new JTable(modele);
    private final JButton boutonRecuperer = new JButton(Messages.texte("sauvegardeEnLigne.action.recuperer"));
    private final JButton boutonRestaurer = new JButton(Messages.texte("sauvegardeEnLigne.action.restaurer"));
    /**
     * A single space gives the status label its height before any real status text is set.
     */
    private final JLabel etat = new JLabel(" ");
    /** Dernière archive téléchargée avec succès (candidate à la restauration). */
    private transient Path derniereRecuperee;

    /**
     * Private: instances are built only through afficher, which first checks that a platform
     * address exists.
     */
    private RestaurationEnLigneDialog(Window parent, RestaurationEnLigneService service) {
        // APPLICATION_MODAL blocks the other windows, and setVisible(true) in afficher does not
        // return until the dialog is closed.
        super(parent, Messages.texte("sauvegardeEnLigne.titre"), ModalityType.APPLICATION_MODAL);
        this.service = service;

        setLayout(new BorderLayout(0, 10));
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(14, 16, 12, 16));

        add(new JLabel(Messages.texte("sauvegardeEnLigne.entete")), BorderLayout.NORTH);

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Every selection change re-evaluates both buttons through majBoutons.
        table.getSelectionModel().addListSelectionListener(e -> majBoutons());
        add(new JScrollPane(table), BorderLayout.CENTER);

        add(construirePied(), BorderLayout.SOUTH);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        // Enforces a minimum size after pack: if pack gives 500x300, the dialog ends up 620x400;
        // larger packed sizes are kept.
        setSize(new Dimension(Math.max(getWidth(), 620), Math.max(getHeight(), 400)));
        setLocationRelativeTo(parent);
    }

    /**
     * Ouvre la fenêtre de restauration depuis la sauvegarde en ligne. Si aucune
     * plateforme n'est configurée, un message s'affiche à la place.
     */
    public static void afficher(Window parent) {
        Optional<String> adresse = AdressePlateforme.lire();
        // An empty address means no platform is configured, so only an information message is
        // shown and no dialog is built.
        if (adresse.isEmpty()) {
            JOptionPane.showMessageDialog(parent,
                    Messages.texte("sauvegardeEnLigne.nonConfiguree"),
                    Messages.texte("sauvegardeEnLigne.titre"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        RestaurationEnLigneDialog dialogue = new RestaurationEnLigneDialog(parent,
                new RestaurationEnLigneService(adresse.get()));
        // The listing must load before setVisible, because the modal setVisible call only returns
        // once the dialog is closed.
        dialogue.rafraichir();
        dialogue.setVisible(true);
    }

    private JPanel construirePied() {
        JPanel pied = new JPanel(new BorderLayout());
        pied.setOpaque(false);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        boutonRecuperer.addActionListener(e -> recupererLaSelection());
        boutonRestaurer.addActionListener(e -> restaurerLaDerniereRecuperee());
        // Both buttons start disabled; majBoutons enables them once there is a selection or a
        // downloaded archive.
        boutonRecuperer.setEnabled(false);
        boutonRestaurer.setEnabled(false);
        JButton fermer = new JButton(Messages.texte("commun.action.fermer"));
        // Close disposes the dialog, the same as the window's close box.
        fermer.addActionListener(e -> dispose());
        actions.add(boutonRecuperer);
        actions.add(boutonRestaurer);
        actions.add(fermer);

        pied.add(etat, BorderLayout.WEST);
        pied.add(actions, BorderLayout.EAST);
        return pied;
    }

    private void majBoutons() {
        // Download follows the table selection.
        boutonRecuperer.setEnabled(table.getSelectedRow() >= 0);
        // Restore depends only on whether a download succeeded, not on which row is currently
        // selected.
        boutonRestaurer.setEnabled(derniereRecuperee != null);
    }

    private void rafraichir() {
        try {
            List<RestaurationEnLigneService.ArchiveEnLigne> trouvees = AttenteModale.executer(this,
                    Messages.texte("sauvegardeEnLigne.titre"),
                    Messages.texte("sauvegardeEnLigne.attente.consultation"),
                    service::lister);
            // archives and the model are replaced only after the listing call returns, so a failed
            // call leaves the earlier rows in place.
            archives.clear();
            archives.addAll(trouvees);
            // Empties the model before refilling it in archives order, which keeps the
            // row-to-archive index mapping.
            modele.setRowCount(0);
            for (RestaurationEnLigneService.ArchiveEnLigne archive : archives) {
                modele.addRow(new Object[]{
                        FormatHorodatage.formaterInstant(archive.date()),
                        InfoSauvegarde.tailleLisible(archive.tailleOctets())});
            }
            // The status shows either the no-archive text or the archive count.
            etat.setText(archives.isEmpty()
                    ? Messages.texte("sauvegardeEnLigne.aucune")
                    : Messages.texte("sauvegardeEnLigne.compte", archives.size()));
        } catch (Exception e) {
            // A failed listing is logged, noted in the status label, and shown as a warning
            // carrying the exception message.
            logger.error("Consultation des sauvegardes en ligne impossible.", e);
            etat.setText(Messages.texte("sauvegardeEnLigne.listeIndisponible"));
            JOptionPane.showMessageDialog(this,
                    Messages.texte("sauvegardeEnLigne.erreur.consultation", e.getMessage()),
                    Messages.texte("sauvegardeEnLigne.titre"), JOptionPane.WARNING_MESSAGE);
        }
    }

    private void recupererLaSelection() {
        int ligne = table.getSelectedRow();
        if (ligne < 0) {
            return;
        }
        // The index is valid because the rows mirror archives one to one.
        RestaurationEnLigneService.ArchiveEnLigne archive = archives.get(ligne);
        try {
            // Downloads go to a "depuis-la-ligne" subfolder of the profile's backup folder.
            Path dossier = CheminDocumentsProfil.getDossierSauvegardes().resolve("depuis-la-ligne");
            String quand = FormatHorodatage.formaterInstant(archive.date());
            // The returned path is stored only if the call returns; otherwise control jumps to the
            // catch block.
            derniereRecuperee = AttenteModale.executer(this,
                    Messages.texte("sauvegardeEnLigne.attente.recuperation.titre"),
                    Messages.texte("sauvegardeEnLigne.attente.recuperation.corps", quand),
                    () -> service.reconstituer(archive, dossier));
            etat.setText(Messages.texte("sauvegardeEnLigne.statut.recuperee"));
            majBoutons();
            JOptionPane.showMessageDialog(this,
                    Messages.texte("sauvegardeEnLigne.recuperee.corps", quand, derniereRecuperee),
                    Messages.texte("sauvegardeEnLigne.recuperee.titre"), JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            logger.error("Récupération de la sauvegarde en ligne {} impossible.", archive.id(), e);
            // A failed download also discards any earlier successful one, which disables restore
            // until a new download succeeds.
            derniereRecuperee = null;
            majBoutons();
            JOptionPane.showMessageDialog(this,
                    Messages.texte("sauvegardeEnLigne.erreur.recuperation.corps", e.getMessage()),
                    Messages.texte("sauvegardeEnLigne.erreur.recuperation.titre"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void restaurerLaDerniereRecuperee() {
        if (derniereRecuperee == null) {
            return;
        }
        // Option order matters: index 0 is cancel and index 1 is replace, and cancel is the
        // default button.
        Object[] options = {Messages.texte("sauvegardeEnLigne.action.annuler"),
                Messages.texte("sauvegardeEnLigne.action.remplacerBase")};
        int choix = JOptionPane.showOptionDialog(this,
                AvertissementRestauration.completer(
                        Messages.texte("sauvegardeEnLigne.restauration.question", derniereRecuperee)),
                Messages.texte("sauvegardeEnLigne.restauration.titre"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                null, options, options[0]);
        // Only an explicit click on replace (index 1) goes on; closing the prompt returns
        // CLOSED_OPTION (-1) and counts as a cancel.
        if (choix != 1) {
            return;
        }
        try {
            AttenteModale.executer(this,
                    Messages.texte("sauvegardeEnLigne.attente.restauration.titre"),
                    Messages.texte("sauvegardeEnLigne.attente.restauration.corps"),
                    () -> {
                        // The wait helper expects a value, so the lambda returns null after the
                        // restore call.
                        service.restaurer(derniereRecuperee);
                        return null;
                    });
            JOptionPane.showMessageDialog(this,
                    Messages.texte("sauvegardeEnLigne.restauration.succes.corps"),
                    Messages.texte("sauvegardeEnLigne.restauration.succes.titre"),
                    JOptionPane.INFORMATION_MESSAGE);
            // The dialog closes only after a successful restore. On failure it stays open with
            // derniereRecuperee kept, so the restore can be tried again.
            dispose();
        } catch (Exception e) {
            logger.error("Restauration depuis la sauvegarde en ligne impossible.", e);
            // The error text includes the downloaded path alongside the exception message.
            JOptionPane.showMessageDialog(this,
                    Messages.texte("sauvegardeEnLigne.erreur.restauration.corps",
                            e.getMessage(), derniereRecuperee),
                    Messages.texte("sauvegardeEnLigne.erreur.restauration.titre"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Ouvre le dialogue par-dessus la fenêtre qui contient le composant. */
    public static void afficherDepuis(Component composant) {
        // The window that contains the component becomes the dialog's parent.
        afficher(SwingUtilities.getWindowAncestor(composant));
    }
}
