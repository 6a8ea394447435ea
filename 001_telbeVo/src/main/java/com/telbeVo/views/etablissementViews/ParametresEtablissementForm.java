/*
 * Edits the establishment record on a card, with text fields on the left, a logo preview and its
 * two buttons on the right, and a save button below. charger fetches the record through the
 * controller with TacheAsync and fills the fields. enregistrer builds a fresh
 * ParametresEtablissement from the trimmed fields, the checkbox and the bytes in logoCourant, then
 * saves it through TacheAsync. logoCourant is the state shared by loading, choosing, removing and
 * saving; the preview only mirrors it. The save button is disabled while a load or a save is
 * running, and a successful save runs the optional apresEnregistrement action.
 */
package com.telbeVo.views.etablissementViews;

import com.telbeVo.controllers.ParametresEtablissementController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ParametresEtablissement;
import com.telbeVo.services.licence.ContexteLicence;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.RoundedPanel;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Formulaire réutilisable de saisie de la fiche d'établissement, logo compris.
 *
 * <p>Partagé par l'onglet "Administration → Établissement"
 * ({@link EtablissementPane}) et la boîte de dialogue
 * ({@link ParametresEtablissementDialog}).</p>
 */
public class ParametresEtablissementForm extends JPanel {

    /**
     * Fixed size of the preview label in pixels; afficherLogo scales the image to 10 less on each
     * axis (130 by 100), leaving a margin inside the label's line border.
     */
    private static final int LARGEUR_APERCU_LOGO = 140;
    private static final int HAUTEUR_APERCU_LOGO = 110;
    /**
     * Labels are fetched from Messages on each call rather than kept in constants, so each button
     * gets the text current when it is built or reset.
     */
    private static String libelleEnregistrerParDefaut() {
        return Messages.texte("etablissement.action.enregistrer");
    }
    private static String libelleEnCours() {
        return Messages.texte("etablissement.statut.enregistrement");
    }

    /**
     * Used for both loading and saving; the no-arg constructor creates its own instance.
     */
    private final ParametresEtablissementController parametresController;

    private final JTextField champNom = new JTextField(24);
    private final JTextField champSousTitre = new JTextField(24);
    private final JTextField champAdresse = new JTextField(24);
    private final JTextField champTelephone = new JTextField(24);
    private final JTextField champEmail = new JTextField(24);
    private final JTextField champSiteWeb = new JTextField(24);
    /**
     * Starts ticked, and stays ticked until charger's result replaces it with the stored value.
     */
    private final JCheckBox caseDateNaissanceObligatoire = new JCheckBox(
            Messages.texte("etablissement.champ.dateNaissanceObligatoire"), true);
    private final JLabel apercuLogo = new JLabel();
    private final JButton boutonChoisirLogo = new JButton(Messages.texte("etablissement.action.choisirLogo"));
    private final JButton boutonSupprimerLogo = new JButton(Messages.texte("etablissement.action.retirerLogo"));
    private final JButton boutonEnregistrer = new JButton(libelleEnregistrerParDefaut());

    /**
     * Logo bytes sent on the next save, where null means no logo. charger, choisirLogo and
     * retirerLogo set it; only enregistrer reads it.
     */
    private byte[] logoCourant;
    /**
     * Text put back on the save button once a save finishes, so a custom label set through
     * setLibelleBoutonEnregistrer survives the temporary in-progress text.
     */
    private String libelleEnregistrer = libelleEnregistrerParDefaut();
    /**
     * May stay null, in which case nothing runs after a successful save.
     */
    private Runnable apresEnregistrement;

    public ParametresEtablissementForm() {
        this(new ParametresEtablissementController());
    }

    public ParametresEtablissementForm(ParametresEtablissementController parametresController) {
        this.parametresController = parametresController;
        setOpaque(false);
        setLayout(new BorderLayout());

        add(construireCarte(), BorderLayout.NORTH);

        boutonChoisirLogo.addActionListener(e -> choisirLogo());
        boutonSupprimerLogo.addActionListener(e -> retirerLogo());
        boutonEnregistrer.addActionListener(e -> enregistrer());

        // Shows the no-logo text right away, so the preview is not blank while the asynchronous
        // load is pending.
        afficherLogo(null);
        // Loading starts inside the constructor. charger is final, so no subclass override can run
        // here before that subclass is initialised.
        charger();
    }

    /**
     * Updates both the visible text and the label restored after a save.
     */
    public void setLibelleBoutonEnregistrer(String libelle) {
        this.libelleEnregistrer = libelle;
        boutonEnregistrer.setText(libelle);
    }

    /** @param action exécutée après un enregistrement réussi (fermer une boîte, masquer une page, etc.). */
    public void setApresEnregistrement(Runnable action) {
        this.apresEnregistrement = action;
    }

    private JPanel construireCarte() {
        RoundedPanel carte = new RoundedPanel(10);
        carte.setLayout(new BorderLayout(24, 0));
        carte.setBorder(new EmptyBorder(22, 24, 22, 24));

        carte.add(construireChamps(), BorderLayout.CENTER);
        carte.add(construireBlocLogo(), BorderLayout.EAST);
        carte.add(construireBarreBoutons(), BorderLayout.SOUTH);
        return carte;
    }

    private JPanel construireChamps() {
        JPanel panneau = new JPanel(new GridBagLayout());
        panneau.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        // One constraints object is changed row by row. These insets give 6 pixels above and below
        // each row and 10 to the right of each cell.
        c.insets = new Insets(6, 0, 6, 10);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        // Row counter threaded through ajouterChamp, which returns the next free row.
        int ligne = 0;

        // Le nom de l'établissement est celui de la licence. Affiché ici pour
        // contexte, jamais saisi — ni par l'utilisateur, ni envoyé à l'enregistrement.
        champNom.setEditable(false);
        // Also not focusable, so keyboard tabbing skips it.
        champNom.setFocusable(false);
        champNom.setToolTipText(Messages.texte("etablissement.infobulle.nomLicence"));
        // Six calls starting at row 0 use rows 0 to 5 and leave ligne at 6.
        ligne = ajouterChamp(panneau, c, ligne, Messages.texte("etablissement.champ.nom"), champNom);
        ligne = ajouterChamp(panneau, c, ligne, Messages.texte("etablissement.champ.sousTitre"), champSousTitre);
        ligne = ajouterChamp(panneau, c, ligne, Messages.texte("etablissement.champ.adresse"), champAdresse);
        ligne = ajouterChamp(panneau, c, ligne, Messages.texte("etablissement.champ.telephone"), champTelephone);
        ligne = ajouterChamp(panneau, c, ligne, Messages.texte("etablissement.champ.email"), champEmail);
        ligne = ajouterChamp(panneau, c, ligne, Messages.texte("etablissement.champ.siteWeb"), champSiteWeb);

        caseDateNaissanceObligatoire.setOpaque(false);
        caseDateNaissanceObligatoire.setToolTipText(Messages.texte("etablissement.infobulle.dateNaissanceObligatoire"));
        // The checkbox takes the value column of row 6 with no label. The post-increment moves
        // ligne to 7, so the note lands on the next row.
        c.gridy = ligne++;
        c.gridx = 1;
        c.weightx = 1;
        panneau.add(caseDateNaissanceObligatoire, c);

        JLabel mention = new JLabel(Messages.texte("etablissement.note.champObligatoire"));
        mention.setFont(mention.getFont().deriveFont(Font.ITALIC, 12f));
        mention.setForeground(AppTheme.TEXT_MUTED);
        c.gridy = ligne;
        c.gridx = 0;
        // The note spans both columns with a larger top inset; these changes to c come last, so
        // they affect no earlier cell.
        c.gridwidth = 2;
        c.insets = new Insets(10, 0, 0, 0);
        panneau.add(mention, c);

        return panneau;
    }

    /**
     * Puts the label in column 0 with weight 0 and the field in column 1 with weight 1, so any
     * extra width goes to the field; returns the next row index.
     */
    private int ajouterChamp(JPanel panneau, GridBagConstraints c, int ligne, String libelle, JTextField champ) {
        JLabel label = new JLabel(libelle);
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 13.5f));
        label.setForeground(AppTheme.TEXT_MUTED);
        c.gridy = ligne;
        c.gridx = 0;
        c.weightx = 0;
        panneau.add(label, c);

        c.gridx = 1;
        c.weightx = 1;
        panneau.add(champ, c);
        return ligne + 1;
    }

    private JPanel construireBlocLogo() {
        JPanel panneau = new JPanel();
        panneau.setOpaque(false);
        panneau.setLayout(new BoxLayout(panneau, BoxLayout.Y_AXIS));

        JLabel titre = new JLabel(Messages.texte("etablissement.champ.logo"));
        titre.setFont(titre.getFont().deriveFont(Font.PLAIN, 13.5f));
        titre.setForeground(AppTheme.TEXT_MUTED);
        titre.setAlignmentX(Component.LEFT_ALIGNMENT);

        apercuLogo.setHorizontalAlignment(SwingConstants.CENTER);
        apercuLogo.setVerticalAlignment(SwingConstants.CENTER);
        apercuLogo.setForeground(AppTheme.TEXT_MUTED);
        // Preferred, minimum and maximum sizes are all equal, so the BoxLayout neither stretches
        // nor shrinks the preview whatever the logo.
        apercuLogo.setPreferredSize(new Dimension(LARGEUR_APERCU_LOGO, HAUTEUR_APERCU_LOGO));
        apercuLogo.setMaximumSize(new Dimension(LARGEUR_APERCU_LOGO, HAUTEUR_APERCU_LOGO));
        apercuLogo.setMinimumSize(new Dimension(LARGEUR_APERCU_LOGO, HAUTEUR_APERCU_LOGO));
        apercuLogo.setBorder(BorderFactory.createLineBorder(AppTheme.BORDER));
        apercuLogo.setAlignmentX(Component.LEFT_ALIGNMENT);

        boutonChoisirLogo.setAlignmentX(Component.LEFT_ALIGNMENT);
        boutonSupprimerLogo.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The HTML wrapper allows the line break between the two help messages.
        JLabel aide = new JLabel("<html>" + Messages.texte("etablissement.logo.aide") + "<br>"
                + Messages.texte("etablissement.logo.aideSuite") + "</html>");
        aide.setFont(aide.getFont().deriveFont(Font.PLAIN, 11.5f));
        aide.setForeground(AppTheme.TEXT_MUTED);
        aide.setAlignmentX(Component.LEFT_ALIGNMENT);

        panneau.add(titre);
        panneau.add(Box.createVerticalStrut(6));
        panneau.add(apercuLogo);
        panneau.add(Box.createVerticalStrut(8));
        panneau.add(boutonChoisirLogo);
        panneau.add(Box.createVerticalStrut(4));
        panneau.add(boutonSupprimerLogo);
        panneau.add(Box.createVerticalStrut(8));
        panneau.add(aide);
        return panneau;
    }

    private JPanel construireBarreBoutons() {
        JPanel barre = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        barre.setOpaque(false);
        barre.setBorder(new EmptyBorder(16, 0, 0, 0));
        boutonEnregistrer.setIcon(IconeFactory.get("save", 16, AppTheme.TEXT));
        barre.add(boutonEnregistrer);
        // Enregistrer est un bouton d'écriture : son état suit celui de la connexion.
        EtatConnexionUI.enregistrerBoutonEcriture(boutonEnregistrer);
        return barre;
    }

    // ───────── logique ─────────

    /** Charge la fiche existante et remplit le formulaire. */
    public final void charger() {
        // Disabled first so a save cannot start from empty or stale fields while the load runs;
        // the last callback turns it back on.
        boutonEnregistrer.setEnabled(false);
        TacheAsync.executer(this,
                parametresController::charger,
                p -> {
                    // The name comes from the licence context, not from the loaded record, and
                    // enregistrer does not send it back.
                    champNom.setText(ContexteLicence.titulaire());
                    // texte turns null into an empty string, so a missing value shows as a blank
                    // field.
                    champSousTitre.setText(texte(p.getSousTitre()));
                    champAdresse.setText(texte(p.getAdresse()));
                    champTelephone.setText(texte(p.getTelephone()));
                    champEmail.setText(texte(p.getEmail()));
                    champSiteWeb.setText(texte(p.getSiteWeb()));
                    // Kept as well as displayed, so saving without touching the logo sends the
                    // same bytes back.
                    logoCourant = p.getLogo();
                    afficherLogo(p.getLogo());
                    caseDateNaissanceObligatoire.setSelected(p.isDateNaissanceObligatoire());
                },
                () -> boutonEnregistrer.setEnabled(true));
    }

    private void enregistrer() {
        // A new object is filled from the form on every save instead of editing the loaded one, so
        // the name is left unset.
        ParametresEtablissement p = new ParametresEtablissement();
        // Pas de nom ici : il vient de la licence et ne se saisit pas dans l'application.
        p.setSousTitre(champSousTitre.getText().trim());
        p.setAdresse(champAdresse.getText().trim());
        p.setTelephone(champTelephone.getText().trim());
        p.setEmail(champEmail.getText().trim());
        p.setSiteWeb(champSiteWeb.getText().trim());
        p.setLogo(logoCourant);
        p.setDateNaissanceObligatoire(caseDateNaissanceObligatoire.isSelected());

        // Disabled and relabelled during the write so repeated clicks cannot start a second save;
        // the last callback restores the label from libelleEnregistrer.
        boutonEnregistrer.setEnabled(false);
        boutonEnregistrer.setText(libelleEnCours());
        TacheAsync.executerAction(this,
                () -> parametresController.enregistrer(p),
                () -> {
                    ToastNotifier.succes(Messages.texte("etablissement.succes.titre"),
                            Messages.texte("etablissement.succes.corps"));
                    // Runs after the success toast; the dialog uses it to mark the save as done
                    // and close itself.
                    if (apresEnregistrement != null) apresEnregistrement.run();
                },
                () -> {
                    boutonEnregistrer.setEnabled(true);
                    boutonEnregistrer.setText(libelleEnregistrer);
                });
    }

    // ───────── logo ─────────

    private void choisirLogo() {
        JFileChooser selecteur = new JFileChooser();
        selecteur.setDialogTitle(Messages.texte("etablissement.logo.selecteur"));
        selecteur.setFileFilter(new FileNameExtensionFilter(Messages.texte("etablissement.logo.filtre"),
                "png", "jpg", "jpeg", "gif", "bmp"));
        // Cancelling or closing the chooser returns without touching the current logo.
        if (selecteur.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;

        File fichier = selecteur.getSelectedFile();
        // The bytes are read through TacheAsync with no check on their format; an IOException is
        // rethrown as a RuntimeException that carries a localised message with the underlying
        // error text.
        TacheAsync.executer(this,
                () -> {
                    try {
                        return Files.readAllBytes(fichier.toPath());
                    } catch (IOException ex) {
                        throw new RuntimeException(Messages.texte("etablissement.logo.erreurLecture",
                                new Object[]{ex.getMessage()}), ex);
                    }
                },
                donnees -> {
                    // logoCourant changes only after a successful read, so a failed read keeps the
                    // previous logo.
                    logoCourant = donnees;
                    afficherLogo(donnees);
                });
    }

    /**
     * Clears only the local state; the removal is stored by the next save.
     */
    private void retirerLogo() {
        logoCourant = null;
        afficherLogo(null);
    }

    private void afficherLogo(byte[] donnees) {
        // A null or zero-length array both mean no logo and show the placeholder text.
        if (donnees == null || donnees.length == 0) {
            apercuLogo.setIcon(null);
            apercuLogo.setText(Messages.texte("etablissement.logo.absent"));
            return;
        }
        try {
            // ImageIcon decodes the bytes, and the fixed 130 by 100 target ignores the source
            // aspect ratio, so a 500 by 500 logo is drawn at 130 by 100.
            ImageIcon base = new ImageIcon(donnees);
            Image mis = base.getImage().getScaledInstance(LARGEUR_APERCU_LOGO - 10, HAUTEUR_APERCU_LOGO - 10,
                    Image.SCALE_SMOOTH);
            // The placeholder text is cleared so only the image shows.
            apercuLogo.setText(null);
            apercuLogo.setIcon(new ImageIcon(mis));
        } catch (Exception e) {
            apercuLogo.setIcon(null);
            apercuLogo.setText(Messages.texte("etablissement.logo.illisible"));
        }
    }

    /**
     * Maps null to an empty string for setText; any other value is returned unchanged.
     */
    private String texte(String valeur) {
        return valeur == null ? "" : valeur;
    }
}
