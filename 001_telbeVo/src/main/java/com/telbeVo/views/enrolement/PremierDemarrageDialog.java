/*
 * The first-start screen for an unconfigured workstation, offering three ways out: connect this
 * workstation, configure it by hand, or quit after confirmation. afficherEtConfigurer first checks
 * for an installation bootstrap; when one exists, it skips this screen and returns the result of
 * the initial configuration dialog. Otherwise it opens this modal dialog, and setVisible blocks
 * until a handler calls dispose. Each handler sets the configure flag before disposing, and
 * afficherEtConfigurer returns that flag once the dialog is gone.
 */
package com.telbeVo.views.enrolement;

import com.telbeVo.langues.Messages;
import com.telbeVo.utils.AmorceInstallation;
import com.telbeVo.views.config.ConfigurationInitialeDialog;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.ReglagesDialogue;
import com.telbeVo.views.reusables.RoundedPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public final class PremierDemarrageDialog extends JDialog {

    /**
     * Starts false and becomes true only when a sub-dialog reports success. It is read by
     * afficherEtConfigurer once the modal dialog has been disposed, so a confirmed quit yields
     * false.
     */
    private boolean configure;

    private PremierDemarrageDialog(Frame parent) {
        super(parent, Messages.texte("premierDemarrage.fenetre.titre"), true);
        // The window's close box does nothing. The user leaves through one of the buttons, and
        // quitting always passes through the confirmation in confirmerQuitter.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        construireInterface(parent);
        pack();
        // Adjusts placement relative to the parent after pack has computed the preferred size.
        // Resizing is then switched off so the measured layout stays fixed.
        ReglagesDialogue.ajusterApresPack(this, parent, 0, 0);
        setResizable(false);
    }

    /**
     * Si une amorce d'installation existe, ouvre directement la configuration initiale ; sinon propose de
     * raccorder ce poste ou de le configurer à la main.
     *
     * @return {@code true} si le poste a été configuré
     */
    public static boolean afficherEtConfigurer(Frame parent) {
        // When a bootstrap is present, this screen is never built. The returned value is exactly
        // the one from the configuration dialog.
        if (AmorceInstallation.lire().isPresent()) {
            return ConfigurationInitialeDialog.afficherEtConfigurer(parent);
        }
        PremierDemarrageDialog ecran = new PremierDemarrageDialog(parent);
        // The dialog is modal (the third argument to super is true), so this call returns only
        // after dispose, by which time configure holds its final value.
        ecran.setVisible(true);
        return ecran.configure;
    }

    private void construireInterface(Frame parent) {
        JPanel racine = new JPanel(new BorderLayout(0, 14));
        racine.setBackground(AppTheme.BACKGROUND);
        racine.setBorder(BorderFactory.createEmptyBorder(24, 26, 22, 26));

        JLabel titre = new JLabel(Messages.texte("premierDemarrage.titre"));
        titre.setFont(titre.getFont().deriveFont(Font.PLAIN, 18f));
        titre.setForeground(AppTheme.TEXT);
        JLabel explication = texteAuLarge(Messages.texte("premierDemarrage.explication"));
        explication.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));

        JPanel entete = new JPanel();
        entete.setOpaque(false);
        entete.setLayout(new BoxLayout(entete, BoxLayout.Y_AXIS));
        titre.setAlignmentX(Component.LEFT_ALIGNMENT);
        explication.setAlignmentX(Component.LEFT_ALIGNMENT);
        entete.add(titre);
        entete.add(explication);

        racine.add(entete, BorderLayout.NORTH);
        racine.add(construireCarte(parent), BorderLayout.CENTER);
        racine.add(construireBas(parent), BorderLayout.SOUTH);
        setContentPane(racine);
    }

    private JComponent construireCarte(Frame parent) {
        RoundedPanel carte = new RoundedPanel(10);
        carte.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(10, 10, 0, 10);

        JButton raccorder = new JButton(Messages.texte("premierDemarrage.action.raccorder"),
                IconeFactory.get("link", 18, AppTheme.TEXT));
        raccorder.setFont(raccorder.getFont().deriveFont(Font.BOLD, 14f));
        // The parent frame is passed down so the connection dialog opens over the same window as
        // this one.
        raccorder.addActionListener(e -> raccorder(parent));
        c.gridy = 0;
        carte.add(raccorder, c);

        c.gridy = 1;
        c.insets = new Insets(6, 10, 12, 10);
        // The explanation sits under the button with a 12-pixel bottom margin, closing the card.
        carte.add(texteAuLarge(Messages.texte("premierDemarrage.raccorder.comment")), c);
        return carte;
    }

    private JComponent construireBas(Frame parent) {
        JButton technicien = new JButton(Messages.texte("premierDemarrage.action.configurationManuelle"));
        technicien.setFont(technicien.getFont().deriveFont(Font.PLAIN, 12f));
        technicien.addActionListener(e -> configurerAlaMain(parent));

        JButton quitter = new JButton(Messages.texte("commun.action.quitter"),
                IconeFactory.get("x", 16, AppTheme.TEXT));
        quitter.addActionListener(e -> confirmerQuitter());

        JPanel bas = new JPanel(new BorderLayout());
        bas.setOpaque(false);
        JPanel gauche = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        gauche.setOpaque(false);
        gauche.add(technicien);
        JPanel droite = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        droite.setOpaque(false);
        droite.add(quitter);
        // The manual-configuration button sits on the left and quit on the right, kept apart so
        // they are not confused.
        bas.add(gauche, BorderLayout.WEST);
        bas.add(droite, BorderLayout.EAST);
        return bas;
    }

    /** Ouvre le raccordement de ce poste et ferme l'écran s'il a réussi. */
    private void raccorder(Frame parent) {
        // On failure or cancel, this screen stays open, and the user can try connecting again or
        // choose another option.
        if (RaccorderCePosteDialog.afficherEtRaccorder(parent)) {
            configure = true;
            dispose();
        }
    }

    private void configurerAlaMain(Frame parent) {
        // Follows the same rule as raccorder: only a true result marks the workstation configured
        // and closes the screen.
        if (ConfigurationInitialeDialog.afficherEtConfigurer(parent)) {
            configure = true;
            dispose();
        }
    }

    private void confirmerQuitter() {
        int choix = JOptionPane.showConfirmDialog(this,
                Messages.texte("config.question.quitter"),
                Messages.texte("commun.titre.confirmation"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // NO, or closing the confirmation box (CLOSED_OPTION), leaves the screen open.
        if (choix == JOptionPane.YES_OPTION) {
            // Written explicitly so the returned result is false even if the flag's default were
            // ever changed.
            configure = false;
            dispose();
        }
    }

    private static JLabel texteAuLarge(String texte) {
        // Wraps the text in HTML with a fixed 400-pixel width so the label breaks lines instead of
        // widening the dialog. It uses the same width as paragraphe in AjouterUnPosteDialog.
        JLabel label = new JLabel("<html><div style='width:400px'>" + texte + "</div></html>");
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 12.5f));
        label.setForeground(AppTheme.TEXT_MUTED);
        return label;
    }
}
