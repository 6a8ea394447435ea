/*
 * Searches the local network for the main workstation and writes the chosen entry's address and
 * port into this workstation's configuration. The search runs through TacheAsync and fills a
 * single-selection list, pre-selecting the first result. Utiliser is enabled only when the latest
 * search returned something. Choosing an entry reloads the current configuration, saves it back
 * with only the address and port replaced, then closes. adresseMiseAJour tells the caller whether
 * that save happened.
 */
package com.telbeVo.views.enrolement;

import com.telbeVo.langues.Messages;
import com.telbeVo.services.decouverte.DecouverteDuPostePrincipal;
import com.telbeVo.services.decouverte.PostePrincipalTrouve;
import com.telbeVo.utils.ConfigManager;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.ReglagesDialogue;
import com.telbeVo.views.reusables.RoundedPanel;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * Retrouve <em>le</em> poste principal sur le réseau local et enregistre son
 * adresse dans la configuration de ce poste, sans toucher au reste.
 *
 * <p>La recherche passe par {@link DecouverteDuPostePrincipal} et s'exécute
 * via {@link TacheAsync}, l'EDT Swing reste libre.
 */
public final class RetrouverLePostePrincipalDialog extends JDialog {

    /**
     * Backed into listePostes, so clearing and refilling the model refreshes the list on screen.
     */
    private final DefaultListModel<PostePrincipalTrouve> postesTrouves = new DefaultListModel<>();
    private final JList<PostePrincipalTrouve> listePostes = new JList<>(postesTrouves);
    /** Cadre de la liste : il ne prend de place que s'il y a quelque chose à montrer. */
    private final JScrollPane cadreListe = new JScrollPane(listePostes);
    /**
     * Starts as a single space so the status line keeps its height before any message appears.
     */
    private final JLabel statut = new JLabel(" ");

    private JButton boutonChercher;
    /**
     * Enabled only by afficher, and only when the latest search found at least one workstation.
     */
    private JButton boutonUtiliser;

    /** Vrai une fois l'adresse choisie enregistrée. */
    private boolean adresseMiseAJour;

    private RetrouverLePostePrincipalDialog(Frame parent) {
        // Modal, so setVisible(true) in afficherEtRetrouver blocks until the dialog is disposed.
        super(parent, Messages.texte("retrouverPoste.fenetre.titre"), true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        construireInterface();
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        pack();
        ReglagesDialogue.ajusterApresPack(this, parent, 0, 0);
        setResizable(false);
    }

    /**
     * Ouvre l'écran et lance la recherche. Retourne {@code true} si l'adresse
     * d'un poste principal a été enregistrée dans la configuration locale.
     */
    public static boolean afficherEtRetrouver(Frame parent) {
        RetrouverLePostePrincipalDialog ecran = new RetrouverLePostePrincipalDialog(parent);
        // The search starts before the blocking setVisible; when setVisible returns the dialog is
        // closed, and the flag is read as the final outcome.
        ecran.chercher();
        ecran.setVisible(true);
        return ecran.adresseMiseAJour;
    }

    private void chercher() {
        // Both buttons are disabled during a search so Utiliser cannot act on a list about to be
        // replaced. The last callback re-enables only Chercher; afficher decides for Utiliser.
        boutonChercher.setEnabled(false);
        boutonUtiliser.setEnabled(false);
        statut.setForeground(AppTheme.TEXT_MUTED);
        statut.setText(Messages.texte("enrolement.secondaire.statut.rechercheEnCours"));
        TacheAsync.executer(this,
                DecouverteDuPostePrincipal::chercher,
                this::afficher,
                () -> boutonChercher.setEnabled(true));
    }

    private void afficher(List<PostePrincipalTrouve> trouves) {
        // Replaces rather than appends, so each search shows only its own results.
        postesTrouves.clear();
        trouves.forEach(postesTrouves::addElement);
        cadreListe.setVisible(!trouves.isEmpty());
        // No result leaves Utiliser disabled, so there is nothing to save.
        boutonUtiliser.setEnabled(!trouves.isEmpty());
        if (trouves.isEmpty()) {
            statut.setForeground(AppTheme.TEXT_MUTED);
            statut.setText(Messages.texte("retrouverPoste.statut.aucun"));
        } else {
            // On pré-sélectionne le premier : un clic suffit.
            listePostes.setSelectedIndex(0);
            statut.setForeground(AppTheme.SUCCESS_FG);
            statut.setText(Messages.texte("enrolement.secondaire.statut.postesTrouves",
                    trouves.size()));
        }
        // Packed again because the list frame's visibility changes the height needed.
        pack();
    }

    private void utiliserLePosteChoisi() {
        PostePrincipalTrouve choisi = listePostes.getSelectedValue();
        // With nothing selected it returns without a message and the dialog stays open.
        if (choisi == null) {
            return;
        }
        // Seuls l'adresse et le port changent ; le reste de la configuration
        // est conservé.
        try {
            // The whole current configuration is loaded so the base name, user and password are
            // saved back unchanged.
            Properties configuration = ConfigManager.charger();
            // The discovered portBase replaces the stored port together with the address.
            ConfigManager.sauvegarder(choisi.adresse(), choisi.portBase(),
                    ConfigManager.getNomBase(configuration),
                    ConfigManager.getUtilisateur(configuration),
                    ConfigManager.getMotDePasse(configuration));
            // Set only after the save returned, so the caller sees true only when the
            // configuration was written.
            adresseMiseAJour = true;
            dispose();
        } catch (IOException e) {
            // On a failed save the flag stays false and the dialog stays open with the error, so
            // the user can retry or cancel; the message is set as HTML.
            statut.setForeground(AppTheme.DANGER_FG);
            statut.setText("<html>" + Messages.texte("retrouverPoste.erreur.enregistrement") + "</html>");
        }
    }

    private void construireInterface() {
        JPanel racine = new JPanel(new BorderLayout(0, 14));
        racine.setBackground(AppTheme.BACKGROUND);
        racine.setBorder(BorderFactory.createEmptyBorder(24, 26, 22, 26));

        JLabel titre = new JLabel(Messages.texte("retrouverPoste.titre"));
        titre.setFont(titre.getFont().deriveFont(Font.PLAIN, 18f));
        titre.setForeground(AppTheme.TEXT);

        RoundedPanel carte = new RoundedPanel(10);
        carte.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(6, 6, 0, 6);

        int ligne = 0;
        // A fixed-width HTML div wraps the explanation within the card instead of widening the
        // dialog.
        JLabel explication = new JLabel("<html><div style='width:400px'>"
                + Messages.texte("retrouverPoste.explication") + "</div></html>");
        explication.setFont(explication.getFont().deriveFont(Font.PLAIN, 12.5f));
        explication.setForeground(AppTheme.TEXT_MUTED);
        c.gridy = ligne++;
        carte.add(explication, c);

        listePostes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listePostes.setVisibleRowCount(3);
        listePostes.setCellRenderer(new RenduPosteTrouve());
        cadreListe.setVisible(false);
        c.gridy = ligne++;
        c.insets = new Insets(12, 6, 0, 6);
        carte.add(cadreListe, c);

        statut.setFont(statut.getFont().deriveFont(Font.ITALIC, 12.5f));
        // The status is the last row, so ligne is used without incrementing it.
        c.gridy = ligne;
        c.insets = new Insets(8, 6, 6, 6);
        carte.add(statut, c);

        boutonChercher = new JButton(Messages.texte("enrolement.secondaire.action.chercher"),
                IconeFactory.get("refresh-cw", 16, AppTheme.TEXT));
        boutonChercher.addActionListener(e -> chercher());

        boutonUtiliser = new JButton(Messages.texte("retrouverPoste.action.utiliser"),
                IconeFactory.get("check", 16, AppTheme.TEXT));
        boutonUtiliser.setEnabled(false);
        boutonUtiliser.addActionListener(e -> utiliserLePosteChoisi());

        JButton annuler = new JButton(Messages.texte("commun.action.annuler"),
                IconeFactory.get("x", 16, AppTheme.TEXT));
        annuler.addActionListener(e -> dispose());

        // Right-aligned in the order Chercher, Annuler, Utiliser.
        JPanel boutons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        boutons.setOpaque(false);
        boutons.add(boutonChercher);
        boutons.add(annuler);
        boutons.add(boutonUtiliser);

        racine.add(titre, BorderLayout.NORTH);
        racine.add(carte, BorderLayout.CENTER);
        racine.add(boutons, BorderLayout.SOUTH);
        setContentPane(racine);
    }

    /** Cellule de la liste : le libellé du poste. */
    private static final class RenduPosteTrouve extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> liste, Object valeur, int index,
                                                      boolean selectionne, boolean actif) {
            // The default renderer supplies colours and selection state, and only the text is
            // replaced; other value types keep the default text.
            Component rendu = super.getListCellRendererComponent(liste, valeur, index, selectionne, actif);
            if (valeur instanceof PostePrincipalTrouve poste && rendu instanceof JLabel label) {
                label.setText(poste.libelle());
            }
            return rendu;
        }
    }
}
