/*
 * Shows a modal detail sheet for one student: a header with name and matricule, a card with a
 * photo column and a two-column grid of labelled fields, and a close button. The constructor
 * builds the components, then loads the photo from the controller, and only then packs, so the
 * packed size accounts for everything. The change-photo button opens a file chooser, reads the
 * chosen file and saves it through the controller inside a TacheAsync task, then reloads the photo
 * through chargerPhoto and shows a toast. The button shows a status text and is disabled while the
 * task runs, and a final callback restores it.
 */
package com.telbeVo.views.eleveViews;

import com.telbeVo.controllers.EleveController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Eleve;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.FormatHorodatage;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.RaccourcisClavier;
import com.telbeVo.views.reusables.ReglagesDialogue;
import com.telbeVo.views.reusables.RoundedPanel;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Fiche détaillée d'un élève : informations d'état civil, contacts et photo d'identité.
 */
public class FicheEleveDialog extends JDialog {

    /**
     * Size of the photo box in pixels. Both the label's preferred size and the scaled image use
     * it, so a stored photo is stretched to exactly 160 by 190 without keeping its own aspect
     * ratio.
     */
    private static final int LARGEUR_PHOTO = 160;
    private static final int HAUTEUR_PHOTO = 190;

    private final EleveController eleveController;
    private final Eleve eleve;
    private final JLabel labelPhoto = new JLabel();
    /**
     * Kept as a field because the save flow changes its text and enabled state and must restore
     * them afterwards.
     */
    private final JButton boutonChangerPhoto =
            new JButton(Messages.texte("fiche.action.changerPhoto"), IconeFactory.get("pencil", 16, AppTheme.TEXT));

    public FicheEleveDialog(Window parent, Eleve eleve, EleveController eleveController) {
        // The title embeds the matricule. The constructor never calls setVisible, so the caller
        // shows the dialog, and APPLICATION_MODAL blocks input to the application's other windows
        // while it is open.
        super(parent, Messages.texte("fiche.dialogue.titre", eleve.getMatricule()), Dialog.ModalityType.APPLICATION_MODAL);
        this.eleve = eleve;
        this.eleveController = eleveController;

        // Order matters: chargerPhoto writes into labelPhoto, which must already be in the layout,
        // and pack must come after both steps so it measures the final content.
        construireInterface();
        chargerPhoto();

        pack();
        ReglagesDialogue.ajusterApresPack(this, parent, 0, 0);
        RaccourcisClavier.fermerAvecEchap(this);
    }

    private void construireInterface() {
        JPanel racine = new JPanel(new BorderLayout(0, 12));
        racine.setBackground(AppTheme.BACKGROUND);
        racine.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));

        JLabel titre = new JLabel(Messages.texte("fiche.titre"));
        titre.setFont(titre.getFont().deriveFont(Font.PLAIN, 18f));
        titre.setForeground(AppTheme.TEXT);
        JLabel sousTitre = new JLabel(eleve.getNom() + " " + eleve.getPrenom() + " — " + eleve.getMatricule());
        sousTitre.setFont(sousTitre.getFont().deriveFont(Font.PLAIN, 12.5f));
        sousTitre.setForeground(AppTheme.TEXT_MUTED);
        sousTitre.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        JPanel entete = new JPanel();
        entete.setOpaque(false);
        entete.setLayout(new BoxLayout(entete, BoxLayout.Y_AXIS));
        titre.setAlignmentX(LEFT_ALIGNMENT);
        sousTitre.setAlignmentX(LEFT_ALIGNMENT);
        entete.add(titre);
        entete.add(sousTitre);

        RoundedPanel carte = new RoundedPanel(10);
        carte.setLayout(new BorderLayout(16, 10));

        JPanel colonnePhoto = new JPanel();
        colonnePhoto.setOpaque(false);
        colonnePhoto.setLayout(new BoxLayout(colonnePhoto, BoxLayout.Y_AXIS));
        labelPhoto.setHorizontalAlignment(SwingConstants.CENTER);
        // A fixed preferred size keeps the box the same whether it shows an image or only the
        // fallback text.
        labelPhoto.setPreferredSize(new Dimension(LARGEUR_PHOTO, HAUTEUR_PHOTO));
        labelPhoto.setForeground(AppTheme.TEXT_MUTED);
        labelPhoto.setBorder(BorderFactory.createLineBorder(AppTheme.BORDER));
        labelPhoto.setAlignmentX(CENTER_ALIGNMENT);
        boutonChangerPhoto.setAlignmentX(CENTER_ALIGNMENT);
        boutonChangerPhoto.addActionListener(e -> choisirEtEnregistrerPhoto());
        colonnePhoto.add(labelPhoto);
        colonnePhoto.add(Box.createVerticalStrut(8));
        colonnePhoto.add(boutonChangerPhoto);
        EtatConnexionUI.enregistrerBoutonEcriture(boutonChangerPhoto);

        // Zero rows with two columns lets GridLayout add rows as cells arrive. Each ajouterInfo
        // call adds two cells, so the twelve calls below produce twelve label/value rows.
        JPanel colonneInfos = new JPanel(new GridLayout(0, 2, 10, 8));
        colonneInfos.setOpaque(false);
        ajouterInfo(colonneInfos, Messages.texte("commun.champ.matricule"), vide(eleve.getMatricule()));
        ajouterInfo(colonneInfos, Messages.texte("commun.champ.nom"), vide(eleve.getNom()));
        ajouterInfo(colonneInfos, Messages.texte("commun.champ.prenom"), vide(eleve.getPrenom()));
        ajouterInfo(colonneInfos, Messages.texte("commun.champ.sexe"), vide(eleve.getSexe()));
        // The birth date goes through FormatHorodatage instead of vide, so that formatter decides
        // what an absent date looks like.
        ajouterInfo(colonneInfos, Messages.texte("commun.champ.dateNaissance"), FormatHorodatage.formaterDate(eleve.getDateNaissance()));
        ajouterInfo(colonneInfos, Messages.texte("commun.champ.lieuNaissance"), vide(eleve.getLieuNaissance()));
        ajouterInfo(colonneInfos, Messages.texte("commun.champ.ien"), vide(eleve.getIen()));
        ajouterInfo(colonneInfos, Messages.texte("commun.champ.telephone"), vide(eleve.getTelephone()));
        ajouterInfo(colonneInfos, Messages.texte("commun.champ.email"), vide(eleve.getEmail()));
        ajouterInfo(colonneInfos, Messages.texte("commun.champ.adresse"), vide(eleve.getAdresse()));
        ajouterInfo(colonneInfos, Messages.texte("commun.champ.tuteur"), vide(eleve.getNomTuteur()));
        ajouterInfo(colonneInfos, Messages.texte("commun.champ.telephoneTuteur"), vide(eleve.getTelephoneTuteur()));

        carte.add(colonnePhoto, BorderLayout.WEST);
        carte.add(colonneInfos, BorderLayout.CENTER);

        JButton boutonFermer = new JButton(Messages.texte("commun.action.fermer"), IconeFactory.get("x", 16, AppTheme.TEXT));
        boutonFermer.addActionListener(e -> dispose());
        JPanel barreBas = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        barreBas.setOpaque(false);
        barreBas.add(boutonFermer);

        racine.add(entete, BorderLayout.NORTH);
        racine.add(carte, BorderLayout.CENTER);
        racine.add(barreBas, BorderLayout.SOUTH);
        setContentPane(racine);
    }

    /**
     * Always adds exactly two cells, label then value, so the pairs stay aligned in the two-column
     * grid. Adding a single cell anywhere would shift every later pair.
     */
    private void ajouterInfo(JPanel conteneur, String libelle, String valeur) {
        JLabel labelLibelle = new JLabel(libelle);
        labelLibelle.setFont(labelLibelle.getFont().deriveFont(Font.PLAIN, 13.5f));
        labelLibelle.setForeground(AppTheme.TEXT_MUTED);
        JLabel labelValeur = new JLabel(valeur);
        labelValeur.setForeground(AppTheme.TEXT);
        conteneur.add(labelLibelle);
        conteneur.add(labelValeur);
    }

    private String vide(String valeur) {
        // Examples: null or "   " give "-", while " Dakar " is returned as is, without trimming.
        return valeur == null || valeur.isBlank() ? "-" : valeur;
    }

    /**
     * Charge la photo de l'élève et l'affiche redimensionnée, ou un texte si elle est absente ou illisible.
     */
    private void chargerPhoto() {
        // A null result from the controller is treated as "no photo stored".
        byte[] donnees = eleveController.getPhoto(eleve.getId());
        if (donnees == null) {
            labelPhoto.setIcon(null);
            labelPhoto.setText(Messages.texte("eleve.photo.absente"));
            return;
        }
        try {
            // Any exception while decoding or scaling the bytes falls through to the catch and
            // shows the "unreadable" text.
            Image image = new ImageIcon(donnees).getImage()
                    .getScaledInstance(LARGEUR_PHOTO, HAUTEUR_PHOTO, Image.SCALE_SMOOTH);
            // Every branch sets both the icon and the text, so a reload after saving fully
            // replaces whatever was displayed before.
            labelPhoto.setText(null);
            labelPhoto.setIcon(new ImageIcon(image));
        } catch (Exception e) {
            labelPhoto.setIcon(null);
            labelPhoto.setText(Messages.texte("eleve.photo.illisible"));
        }
    }

    private void choisirEtEnregistrerPhoto() {
        JFileChooser selecteur = new JFileChooser();
        selecteur.setDialogTitle(Messages.texte("fiche.photo.selecteur"));
        selecteur.setFileFilter(new FileNameExtensionFilter(Messages.texte("fiche.photo.filtre"), "jpg", "jpeg", "png"));
        int resultat = selecteur.showOpenDialog(this);
        // Cancel or a chooser error leaves the photo and the button untouched.
        if (resultat != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File fichier = selecteur.getSelectedFile();
        // Disabling the button before the task starts stops a second save from starting while the
        // first is still running. The last callback passed to TacheAsync re-enables it.
        boutonChangerPhoto.setEnabled(false);
        boutonChangerPhoto.setText(Messages.texte("fiche.photo.statutEnregistrement"));
        // Three lambdas are passed: the background work, a handler that receives the work's result
        // (always null here), and a handler that restores the button.
        TacheAsync.executer(this,
                () -> {
                    byte[] donnees;
                    try {
                        // Reads the whole file into memory. A read failure becomes an unchecked
                        // exception whose localized message includes the cause's text, and the
                        // save is not attempted.
                        donnees = Files.readAllBytes(fichier.toPath());
                    } catch (IOException ex) {
                        throw new RuntimeException(Messages.texte("fiche.photo.erreurLecture", ex.getMessage()), ex);
                    }
                    eleveController.enregistrerPhoto(eleve.getId(), donnees);
                    return null;
                },
                ignore -> {
                    // The image is reloaded from the controller rather than from the local bytes,
                    // so the label shows what was actually stored.
                    chargerPhoto();
                    ToastNotifier.succes(Messages.texte("fiche.photo.succes.titre"), Messages.texte("fiche.photo.succes.corps"));
                },
                () -> {
                    boutonChangerPhoto.setEnabled(true);
                    boutonChangerPhoto.setText(Messages.texte("fiche.action.changerPhoto"));
                });
    }
}
