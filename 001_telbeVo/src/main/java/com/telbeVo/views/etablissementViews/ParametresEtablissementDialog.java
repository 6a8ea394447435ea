package com.telbeVo.views.etablissementViews;

import com.telbeVo.langues.Messages;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.ReglagesDialogue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Fenêtre modale de paramétrage de l'établissement.
 *
 * <p>Embarque {@link ParametresEtablissementForm} — le même formulaire que l'onglet
 * "Administration → Établissement", avec aperçu et choix du logo, et la même case
 * "date de naissance obligatoire" — dans une boîte de dialogue autonome.</p>
 *
 * <p>Non fermable par la croix ; le bouton "Quitter" demande confirmation :
 * cette fenêtre ne se ferme que sur un enregistrement réussi ou un abandon
 * explicite, et {@link #afficherEtSaisir(Frame)} renvoie `true` si et seulement
 * si les paramètres ont bien été enregistrés.</p>
 */
public class ParametresEtablissementDialog extends JDialog {

    /**
     * Each dialog builds its own form, and the form's constructor starts loading the stored
     * settings at once.
     */
    private final ParametresEtablissementForm formulaire = new ParametresEtablissementForm();
    private boolean enregistre = false;

    private ParametresEtablissementDialog(Frame parent) {
        super(parent, Messages.texte("etablissement.dialogue.titre"), true);
        // The window's close button does nothing. The dialog closes only through a successful save
        // or a confirmed Quit, so `enregistre` always matches the outcome.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        formulaire.setLibelleBoutonEnregistrer(Messages.texte("etablissement.dialogue.action"));
        // This is set before the dialog is shown. It raises the flag first and then disposes,
        // because disposing ends the modal `setVisible` in `afficherEtSaisir`, which then reads
        // the flag.
        formulaire.setApresEnregistrement(() -> {
            enregistre = true;
            dispose();
        });

        construireInterface();
        // Pack first so the preferred size is known before `ReglagesDialogue` adjusts the size and
        // position.
        pack();
        ReglagesDialogue.ajusterApresPack(this, parent, 640, 0);
    }

    private void construireInterface() {
        JPanel racine = new JPanel(new BorderLayout(0, 14));
        racine.setBackground(AppTheme.BACKGROUND);
        racine.setBorder(BorderFactory.createEmptyBorder(24, 26, 22, 26));

        JLabel icone = new JLabel(IconeFactory.get("school", 48, AppTheme.ACCENT));
        icone.setAlignmentX(Component.LEFT_ALIGNMENT);
        icone.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));

        JLabel titre = new JLabel(Messages.texte("etablissement.dialogue.entete"));
        titre.setFont(titre.getFont().deriveFont(Font.PLAIN, 18f));
        titre.setForeground(AppTheme.TEXT);
        titre.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The HTML wrapper lets a long explanation wrap instead of staying on one line.
        JLabel sousTitre = new JLabel("<html>" + Messages.texte("etablissement.dialogue.explication") + "</html>");
        sousTitre.setFont(sousTitre.getFont().deriveFont(Font.PLAIN, 12.5f));
        sousTitre.setForeground(AppTheme.TEXT_MUTED);
        sousTitre.setAlignmentX(Component.LEFT_ALIGNMENT);
        sousTitre.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));

        JPanel entete = new JPanel();
        entete.setOpaque(false);
        entete.setLayout(new BoxLayout(entete, BoxLayout.Y_AXIS));
        entete.add(icone);
        entete.add(titre);
        entete.add(sousTitre);

        JPanel piedDePage = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        piedDePage.setOpaque(false);
        JButton boutonQuitter = new JButton(Messages.texte("commun.action.quitter"),
                IconeFactory.get("x", 16, AppTheme.TEXT));
        boutonQuitter.addActionListener(e -> confirmerQuitter());
        piedDePage.add(boutonQuitter);

        racine.add(entete, BorderLayout.NORTH);
        racine.add(formulaire, BorderLayout.CENTER);
        racine.add(piedDePage, BorderLayout.SOUTH);

        setContentPane(racine);
    }

    private void confirmerQuitter() {
        int choix = JOptionPane.showConfirmDialog(this,
                Messages.texte("etablissement.question.quitter"),
                Messages.texte("commun.titre.confirmation"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Only an explicit Yes closes the dialog. No, or closing the confirmation box, leaves the
        // form open with its input intact.
        if (choix == JOptionPane.YES_OPTION) {
            enregistre = false;
            dispose();
        }
    }

    /**
     * Affiche la boîte de dialogue et bloque jusqu'à sa fermeture.
     *
     * @return `true` si les paramètres ont été enregistrés avec succès,
     *         `false` si l'utilisateur a quitté sans enregistrer.
     */
    public static boolean afficherEtSaisir(Frame parent) {
        ParametresEtablissementDialog dialog = new ParametresEtablissementDialog(parent);
        // The dialog is modal, so this call blocks until `dispose()` is called by a save or a
        // confirmed Quit.
        dialog.setVisible(true);
        return dialog.enregistre;
    }
}
