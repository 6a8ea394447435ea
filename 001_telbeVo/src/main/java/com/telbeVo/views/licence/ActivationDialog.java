package com.telbeVo.views.licence;

import com.telbeVo.controllers.LicenceController;
import com.telbeVo.controllers.SauvegardeController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Licence;
import com.telbeVo.services.licence.LienAchat;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.RaccourcisClavier;
import com.telbeVo.views.reusables.ReglagesDialogue;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Boîte de dialogue d'activation de la licence.
 *
 * <p>Bloque l'accès à l'application tant qu'aucune licence valide n'est activée.
 * Permet deux choses :
 * <ul>
 *   <li>Charger un fichier {@code .lic} (Vérifier + activer) ;</li>
 *   <li>Créer une sauvegarde dans un dossier choisi (Sauvegarder).</li>
 * </ul>
 *
 * <p>POJO classique sans framework DI : le contrôleur de licence et le contrôleur
 * de sauvegarde sont injectés par constructeur. Le résultat de l'activation est
 * exposé via {@link #getLicenceActivee()} après {@link #setVisible(boolean)}.
 *
 * <p>Si un lien d'achat est renseigné ({@link LienAchat}), un bouton d'achat est proposé.
 * Au démarrage, la boîte ne se ferme ni à la croix ni à Échap : sans licence,
 * l'application reste bloquée. En mode {@link Mode#RENOUVELLEMENT}, la boîte
 * décrit la licence en cours, propose « Fermer » et se ferme à Échap.
 */
public class ActivationDialog extends JDialog {

    /** Pourquoi la boîte est ouverte. */
    public enum Mode {
        /** Activation au démarrage : aucune licence valide, verrou dur. */
        DEMARRAGE,
        /** Renouvellement depuis l'application : nouveau {@code .lic} sur licence valide en cours. */
        RENOUVELLEMENT
    }

    private final Mode mode;
    private final LicenceController licenceController;
    private final SauvegardeController sauvegardeController;

    private final JButton boutonCharger = new JButton(Messages.texte("licence.action.charger"));
    private final JButton boutonSauvegarder = new JButton(Messages.texte("licence.action.sauvegarder"));
    private final JButton boutonQuitter = new JButton(Messages.texte("licence.action.quitter"));
    /**
     * Holds a single space rather than empty text, so the label keeps its line height and the
     * layout does not jump when a status appears. The handlers reset it to " " for the same
     * reason.
     */
    private final JLabel labelStatut = new JLabel(" ");

    private Licence licenceActivee;

    public ActivationDialog(Window parent) {
        this(parent, Mode.DEMARRAGE, new LicenceController(), new SauvegardeController());
    }

    /** Constructeur avec contrôleurs injectés, en mode démarrage. */
    public ActivationDialog(Window parent, LicenceController licenceController,
            SauvegardeController sauvegardeController) {
        this(parent, Mode.DEMARRAGE, licenceController, sauvegardeController);
    }

    /** Constructeur avec contrôleurs injectés et choix du mode. */
    public ActivationDialog(Window parent, Mode mode, LicenceController licenceController,
            SauvegardeController sauvegardeController) {
        // The dialog is application-modal, so setVisible(true) blocks until dispose(). That is why
        // the static helpers can read licenceActivee right after it.
        super(parent, Messages.texte(mode == Mode.DEMARRAGE
                        ? "licence.activation.titre" : "licence.renouvellement.titre"),
                Dialog.ModalityType.APPLICATION_MODAL);
        this.mode = mode;
        this.licenceController = licenceController;
        this.sauvegardeController = sauvegardeController;
        construireInterface();
        // Mode bloquant (démarrage) : pas de fermeture à la croix. Mode
        // renouvellement : fermeture à la croix et à Échap.
        appliquerReglesClavier();
        // pack runs once the content and key rules are in place, and ajusterApresPack runs after
        // pack so it works from the packed size.
        pack();
        ReglagesDialogue.ajusterApresPack(this, parent, 560, 340);
    }

    /** Affiche la boîte et retourne la licence activée (ou null si fermée sans activation). */
    public static Licence afficherEtActiver(Window parent) {
        ActivationDialog dialogue = new ActivationDialog(parent);
        dialogue.setVisible(true);
        // Returns null when the operator quit without activating.
        return dialogue.licenceActivee;
    }

    /** Affiche la boîte en mode renouvellement, avec ses dépendances réelles. */
    public static Licence afficherPourRenouvellement(Window parent) {
        // Always builds fresh controllers. Use the injecting constructor to supply others.
        ActivationDialog dialogue = new ActivationDialog(parent, Mode.RENOUVELLEMENT,
                new LicenceController(), new SauvegardeController());
        dialogue.setVisible(true);
        return dialogue.licenceActivee;
    }

    /** La licence activée, ou {@code null} si la boîte a été fermée sans activation. */
    public Licence getLicenceActivee() {
        return licenceActivee;
    }

    /**
     * True only after a successful activation in this dialog.
     */
    public boolean estActivee() {
        return licenceActivee != null;
    }

    // ========================================================================
    // Construction de l'interface
    // ========================================================================

    private void construireInterface() {
        JPanel racine = new JPanel(new BorderLayout(0, 16));
        racine.setBorder(new EmptyBorder(24, 28, 20, 28));

        racine.add(construireExplication(), BorderLayout.CENTER);
        racine.add(construireBarreBoutons(), BorderLayout.SOUTH);

        setContentPane(racine);
    }

    private JComponent construireExplication() {
        JPanel bloc = new JPanel();
        bloc.setLayout(new BoxLayout(bloc, BoxLayout.Y_AXIS));
        bloc.setOpaque(false);

        JLabel titre = new JLabel(Messages.texte(mode == Mode.DEMARRAGE
                ? "licence.activation.entete" : "licence.renouvellement.entete"));
        titre.setFont(titre.getFont().deriveFont(Font.BOLD, 16f));
        titre.setAlignmentX(LEFT_ALIGNMENT);

        JTextArea explication = new JTextArea(mode == Mode.DEMARRAGE
                ? Messages.texte("licence.activation.explication")
                : texteLicenceEnCours() + "\n\n" + Messages.texte("licence.renouvellement.explication"));
        explication.setEditable(false);
        explication.setLineWrap(true);
        explication.setWrapStyleWord(true);
        explication.setOpaque(false);
        explication.setFocusable(false);
        explication.setFont(explication.getFont().deriveFont(Font.PLAIN, 13.5f));
        explication.setForeground(AppTheme.TEXT_MUTED);
        explication.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the width so wrapped text grows downward instead of widening the dialog.
        explication.setMaximumSize(new Dimension(520, Integer.MAX_VALUE));

        labelStatut.setFont(labelStatut.getFont().deriveFont(Font.PLAIN, 13f));
        labelStatut.setAlignmentX(LEFT_ALIGNMENT);

        bloc.add(titre);
        bloc.add(Box.createVerticalStrut(12));
        bloc.add(explication);
        bloc.add(Box.createVerticalStrut(10));
        bloc.add(labelStatut);
        return bloc;
    }

    /** Description de la licence active, pour la boîte de renouvellement. */
    private String texteLicenceEnCours() {
        // A failed read of the current licence must not stop the renewal dialog from opening. Any
        // RuntimeException falls back to a generic message.
        try {
            Licence licence = licenceController.chargerLicenceActive();
            return Messages.texte("licence.enCours.details", licence.titulaire(),
                    licence.idLicence(), licence.versionMax(), licence.dateEmission());
        } catch (RuntimeException e) {
            // Licence en cours illisible : message de repli.
            return Messages.texte("licence.enCours.illisible");
        }
    }

    private JComponent construireBarreBoutons() {
        boutonCharger.setMnemonic(KeyEvent.VK_C);
        boutonSauvegarder.setMnemonic(KeyEvent.VK_S);
        if (mode == Mode.RENOUVELLEMENT) {
            boutonQuitter.setText(Messages.texte("commun.action.fermer"));
            boutonQuitter.setMnemonic(KeyEvent.VK_F);
        } else {
            boutonQuitter.setMnemonic(KeyEvent.VK_Q);
        }
        boutonCharger.setToolTipText(Messages.texte("licence.infobulle.charger"));
        boutonSauvegarder.setToolTipText(Messages.texte("licence.infobulle.sauvegarder"));

        boutonCharger.addActionListener(e -> choisirFichierEtActiver());
        boutonSauvegarder.addActionListener(e -> choisirDossierEtSauvegarder());
        // Quitter only disposes and leaves licenceActivee null, so in DEMARRAGE the caller
        // receives null.
        boutonQuitter.addActionListener(e -> dispose());

        JPanel barre = new JPanel(new BorderLayout());
        barre.setOpaque(false);
        barre.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

        // Gauche : Créer sauvegarde, accompagné — si un lien d'achat est
        // renseigné — du bouton « Acheter une licence ».
        JPanel gauche = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        gauche.setOpaque(false);
        gauche.add(boutonSauvegarder);
        // The purchase button exists only when a purchase address is set.
        LienAchat.adresse().ifPresent(cible -> {
            JButton acheter = new JButton(Messages.texte("licence.action.acheter"));
            acheter.setMnemonic(KeyEvent.VK_A);
            acheter.setToolTipText(Messages.texte("licence.infobulle.acheter"));
            acheter.addActionListener(e -> {
                // When the address cannot be opened automatically, it is shown so the operator can
                // reach it by hand.
                if (!LienAchat.ouvrir()) {
                    JOptionPane.showMessageDialog(this,
                            Messages.texte("licence.achat.corps", cible),
                            Messages.texte("licence.achat.titre"), JOptionPane.INFORMATION_MESSAGE);
                }
            });
            gauche.add(acheter);
        });

        // Droite : Quitter + Charger licence (action principale)
        JPanel droite = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        droite.setOpaque(false);
        droite.add(boutonQuitter);
        droite.add(boutonCharger);

        barre.add(gauche, BorderLayout.WEST);
        barre.add(droite, BorderLayout.EAST);
        return barre;
    }

    /** Entrée = action principale ; Échap verrouillé au démarrage, effectif au renouvellement. */
    private void appliquerReglesClavier() {
        // Enter triggers Charger in both modes.
        getRootPane().setDefaultButton(boutonCharger);
        if (mode == Mode.RENOUVELLEMENT) {
            // Licence valide en cours : pas de verrou dur, Échap = Fermer.
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            RaccourcisClavier.fermerAvecEchap(this);
            return;
        }
        // Mode bloquant : la croix ne ferme pas la boîte.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // Échap ne doit PAS fermer (l'activation est obligatoire) : la touche
        // est consommée ici par une action vide.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "echapSansEffet");
        getRootPane().getActionMap().put("echapSansEffet",
                new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Délibérément vide : ne pas fermer la boîte.
                    }
                });
    }

    // ========================================================================
    // Actions
    // ========================================================================

    private void choisirFichierEtActiver() {
        JFileChooser selecteur = new JFileChooser();
        selecteur.setDialogTitle(Messages.texte("licence.selecteur.fichier"));
        selecteur.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Only files with the .lic extension are offered.
        selecteur.setAcceptAllFileFilterUsed(false);
        selecteur.setFileFilter(
                new FileNameExtensionFilter(Messages.texte("licence.filtre.fichier"), "lic"));

        // Cancelling the chooser changes nothing.
        if (selecteur.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File fichier = selecteur.getSelectedFile();
        if (fichier != null) {
            activer(fichier.toPath());
        }
    }

    private void activer(Path fichier) {
        // Buttons stay disabled while the check runs, so a second click cannot start another
        // activation. In DEMARRAGE this leaves no way out until the task ends, since the cross and
        // Escape do nothing.
        basculerBoutons(false);
        labelStatut.setText(Messages.texte("licence.statut.verification"));
        TacheAsync.executer(this,
                () -> licenceController.activer(fichier),
                licence -> {
                    // Set before the message and dispose(), so the caller sees the licence once
                    // setVisible returns.
                    licenceActivee = licence;
                    boolean demarrage = mode == Mode.DEMARRAGE;
                    JOptionPane.showMessageDialog(this,
                            Messages.texte(demarrage
                                    ? "licence.activation.succes.corps"
                                    : "licence.renouvellement.succes.corps",
                                    licence.titulaire(), licence.versionMax()),
                            Messages.texte(demarrage
                                    ? "licence.activation.succes.titre"
                                    : "licence.renouvellement.succes.titre"),
                            JOptionPane.INFORMATION_MESSAGE);
                    dispose();
                },
                () -> {
                    basculerBoutons(true);
                    labelStatut.setText(" ");
                });
    }

    private void choisirDossierEtSauvegarder() {
        JFileChooser selecteur = new JFileChooser();
        selecteur.setDialogTitle(Messages.texte("sauvegarde.selecteur.dossier"));
        selecteur.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        if (selecteur.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File dossier = selecteur.getSelectedFile();
        if (dossier == null) {
            return;
        }

        // Same locking as activation. After a backup the dialog stays open and licenceActivee is
        // unchanged.
        basculerBoutons(false);
        labelStatut.setText(Messages.texte("sauvegarde.statut.enCours"));
        TacheAsync.executer(this,
                () -> sauvegardeController.sauvegarder(dossier.toPath()),
                archive -> JOptionPane.showMessageDialog(this,
                        Messages.texte("sauvegarde.succes.corps", archive),
                        Messages.texte("sauvegarde.succes.titre"),
                        JOptionPane.INFORMATION_MESSAGE),
                () -> {
                    basculerBoutons(true);
                    labelStatut.setText(" ");
                });
    }

    /** Active/désactive les 3 boutons d'un seul bloc (pendant une action async). */
    private void basculerBoutons(boolean actif) {
        boutonCharger.setEnabled(actif);
        boutonSauvegarder.setEnabled(actif);
        boutonQuitter.setEnabled(actif);
    }
}
