/*
 * Builds a modal dialog that sets the three commercial editions side by side, each listing what it
 * adds to the one before, with a footer offering a purchase link and a close button. The
 * constructor assembles a header, a grid of cards and a footer inside a vertically scrolling pane,
 * then caps the window size. The edition held by the current licence is read from ContexteLicence
 * and mapped through CODES_HISTORIQUES. It drives both the header subtitle and which card is
 * highlighted and badged. Labels are looked up through Messages each time the catalogue is built.
 */
package com.telbeVo.views.licence;

import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Licence;
import com.telbeVo.models.ModuleFonctionnel;
import com.telbeVo.services.licence.ContexteLicence;
import com.telbeVo.services.licence.LienAchat;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.IconeFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Page « Découvrir nos modules » : trois colonnes présentent les éditions et
 * ce que chacune apporte par rapport à la précédente, avec un lien vers
 * l'achat. L'édition détenue est signalée par un badge.
 */
@SuppressWarnings("serial")
public class DecouvrirModulesDialog extends JDialog {

    /** Détail d'une édition commerciale : nom de vitrine, promesse et apports. */
    private record Edition(String code, String nom, String promesse, List<String> apports) {}

    /** Anciens codes d'édition, ramenés aux codes actuels (PRO, PREMIUM). */
    private static final Map<String, String> CODES_HISTORIQUES =
            Map.of("SCOLARITE", "PRO", "INTEGRALE", "PREMIUM");

    /**
     * A new list is built on every call, so its texts follow Messages at that moment. The list
     * order sets the left-to-right column order and the grid's column count. The upper-case codes
     * must match what editionCouranteNormalisee returns, or no card is highlighted.
     */
    private static List<Edition> catalogue() {
        return List.of(
                new Edition("ESSENTIEL", Messages.texte("editions.essentiel.nom"),
                        Messages.texte("editions.essentiel.promesse"),
                        List.of(Messages.texte("editions.essentiel.apport.eleves"),
                                Messages.texte("editions.essentiel.apport.paiements"),
                                Messages.texte("editions.essentiel.apport.comptes"),
                                Messages.texte("editions.essentiel.apport.sauvegarde"))),
                new Edition("PRO", Messages.texte("editions.pro.nom"),
                        Messages.texte("editions.pro.promesse"),
                        List.of(Messages.texte("editions.pro.apport.essentiel"),
                                LibellesMetier.module(ModuleFonctionnel.PEDAGOGIE),
                                LibellesMetier.module(ModuleFonctionnel.VIE_SCOLAIRE),
                                LibellesMetier.module(ModuleFonctionnel.CONSEIL_DE_CLASSE))),
                new Edition("PREMIUM", Messages.texte("editions.premium.nom"),
                        Messages.texte("editions.premium.promesse"),
                        List.of(Messages.texte("editions.premium.apport.pro"),
                                LibellesMetier.module(ModuleFonctionnel.EMPLOI_DU_TEMPS),
                                LibellesMetier.module(ModuleFonctionnel.COMPTABILITE),
                                LibellesMetier.module(ModuleFonctionnel.PAIE_PROFESSEURS),
                                LibellesMetier.module(ModuleFonctionnel.AUDIT))));
    }

    /**
     * Private, so instances come only from afficher or pourTests.
     */
    private DecouvrirModulesDialog(Window parent) {
        super(parent, Messages.texte("editions.titre"), ModalityType.APPLICATION_MODAL);
        JPanel contenu = new JPanel(new BorderLayout(0, 16));
        contenu.setBorder(BorderFactory.createEmptyBorder(20, 24, 20, 24));
        contenu.setBackground(AppTheme.BACKGROUND);
        contenu.add(construireEntete(), BorderLayout.NORTH);
        contenu.add(construireColonnes(), BorderLayout.CENTER);
        contenu.add(construirePied(), BorderLayout.SOUTH);

        // Défilement vertical seul : la taille du dialogue est plafonnée
        // ci-dessous, le contenu plus haut défile.
        JScrollPane defilement = new JScrollPane(contenu,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Removing the scroll pane border avoids a second frame around the already padded content;
        // the increment of 16 pixels makes each wheel step move a readable distance.
        defilement.setBorder(null);
        defilement.getVerticalScrollBar().setUnitIncrement(16);
        setContentPane(defilement);

        // pack first computes the preferred size, then each dimension is clamped separately. For
        // example, a preferred 1100×700 becomes 900×620, and the extra height is reached through
        // the vertical scrollbar.
        pack();
        setSize(new Dimension(Math.min(getWidth(), 900), Math.min(getHeight(), 620)));
        // With a null parent, as in pourTests, Swing centres the dialog on the screen.
        setLocationRelativeTo(parent);
    }

    /** Ouvre la grille d'éditions devant {@code parent} (bloquant). */
    public static void afficher(Window parent) {
        // Because the dialog is application-modal, setVisible blocks here until the dialog is
        // disposed by the close button or the window frame.
        new DecouvrirModulesDialog(parent).setVisible(true);
    }

    /** Titre de la page + rappel, sobre, de l'édition actuellement détenue. */
    private JPanel construireEntete() {
        JPanel entete = new JPanel();
        entete.setOpaque(false);
        entete.setLayout(new BoxLayout(entete, BoxLayout.Y_AXIS));

        JLabel titre = new JLabel(Messages.texte("editions.titre"));
        titre.setFont(titre.getFont().deriveFont(Font.PLAIN, 20f));
        titre.setForeground(AppTheme.TEXT);
        titre.setAlignmentX(LEFT_ALIGNMENT);

        JLabel sousTitre = new JLabel(libelleEditionCourante());
        sousTitre.setFont(sousTitre.getFont().deriveFont(Font.PLAIN, 12.5f));
        sousTitre.setForeground(AppTheme.TEXT_MUTED);
        sousTitre.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        sousTitre.setAlignmentX(LEFT_ALIGNMENT);

        entete.add(titre);
        entete.add(sousTitre);
        return entete;
    }

    /** « Édition actuelle : … » — ou le libellé de repli si inconnue. */
    private String libelleEditionCourante() {
        // A missing, null or blank edition gives the fallback label. Blank is tested on the raw
        // value, because normalisation would turn it into an empty code.
        Licence licence = ContexteLicence.licence();
        if (licence == null || licence.edition() == null || licence.edition().isBlank()) {
            return Messages.texte("editions.inconnue");
        }
        // "scolarite " normalises to PRO, so the header shows the PRO display name. A code outside
        // the grid, such as "BASIC", matches no card, and orElse shows the licence's raw edition
        // text instead.
        String code = editionCouranteNormalisee();
        return catalogue().stream()
                .filter(e -> e.code().equals(code))
                .findFirst()
                .map(e -> Messages.texte("editions.courante", e.nom()))
                .orElse(Messages.texte("editions.courante", licence.edition())); // édition hors grille
    }

    private JPanel construireColonnes() {
        List<Edition> editions = catalogue();
        // One row with one equal-width cell per edition and 14 pixels between cards, so adding an
        // edition to catalogue adds a column automatically.
        JPanel colonnes = new JPanel(new GridLayout(1, editions.size(), 14, 0));
        colonnes.setOpaque(false);
        // The code is computed once for all cards. When there is no licence it is the empty
        // string, which equals no catalogue code, so every card gets the plain style.
        String editionCourante = editionCouranteNormalisee();
        for (Edition edition : editions) {
            colonnes.add(construireColonne(edition, edition.code().equals(editionCourante)));
        }
        return colonnes;
    }

    /** Code d'édition courant, ramené aux libellés actuels. */
    private String editionCouranteNormalisee() {
        Licence licence = ContexteLicence.licence();
        if (licence == null || licence.edition() == null) {
            return "";
        }
        // Trimming and upper-casing make " integrale" become INTEGRALE, which maps to PREMIUM. A
        // current code like "pro" becomes PRO and passes through getOrDefault unchanged.
        String code = licence.edition().trim().toUpperCase();
        return CODES_HISTORIQUES.getOrDefault(code, code);
    }

    /** Une carte d'édition : nom, promesse, liste d'apports, badge éventuel. */
    private JPanel construireColonne(Edition edition, boolean courante) {
        JPanel colonne = new JPanel();
        colonne.setLayout(new BoxLayout(colonne, BoxLayout.Y_AXIS));
        // The held edition gets the accent background and a 2-pixel accent border; the other cards
        // get the surface colour and a 1-pixel neutral border. The inner 16-pixel padding is the
        // same for all cards.
        colonne.setBackground(courante ? AppTheme.ACCENT_100 : AppTheme.SURFACE);
        colonne.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(
                        courante ? AppTheme.ACCENT : AppTheme.BORDER,
                        courante ? 2 : 1),
                BorderFactory.createEmptyBorder(16, 16, 16, 16)));

        // The same colour is reused for the contribution lines below, so on the highlighted card
        // the name and the list share the accent shade.
        Color couleurTitre = courante ? AppTheme.ACCENT_800 : AppTheme.TEXT;
        JLabel nom = new JLabel(edition.nom());
        nom.setFont(nom.getFont().deriveFont(Font.BOLD, 15f));
        nom.setForeground(couleurTitre);
        nom.setAlignmentX(LEFT_ALIGNMENT);
        colonne.add(nom);

        JLabel promesse = new JLabel(edition.promesse());
        promesse.setFont(promesse.getFont().deriveFont(Font.ITALIC, 12f));
        promesse.setForeground(courante ? AppTheme.ACCENT_800 : AppTheme.TEXT_MUTED);
        promesse.setBorder(BorderFactory.createEmptyBorder(2, 0, 12, 0));
        promesse.setAlignmentX(LEFT_ALIGNMENT);
        colonne.add(promesse);

        // The badge sits between the promise and the list, only on the held edition's card, so at
        // most one card carries it.
        if (courante) {
            JLabel badge = new JLabel(Messages.texte("editions.badge"));
            badge.setFont(badge.getFont().deriveFont(Font.BOLD, 11f));
            badge.setForeground(AppTheme.ACCENT_800);
            badge.setIcon(IconeFactory.get("check", 14, AppTheme.ACCENT_800));
            badge.setIconTextGap(6);
            badge.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
            badge.setAlignmentX(LEFT_ALIGNMENT);
            colonne.add(badge);
        }

        for (String apport : edition.apports()) {
            // Each contribution is one label with a bullet prefix; long texts are not wrapped.
            JLabel ligne = new JLabel("•  " + apport);
            ligne.setFont(ligne.getFont().deriveFont(Font.PLAIN, 12.5f));
            ligne.setForeground(couleurTitre);
            ligne.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
            ligne.setAlignmentX(LEFT_ALIGNMENT);
            colonne.add(ligne);
        }
        return colonne;
    }

    private JPanel construirePied() {
        JPanel pied = new JPanel(new BorderLayout());
        pied.setOpaque(false);
        JLabel note = new JLabel(Messages.texte("editions.note"));
        note.setFont(note.getFont().deriveFont(Font.PLAIN, 12f));
        note.setForeground(AppTheme.TEXT_MUTED);

        JButton fermer = new JButton(Messages.texte("commun.action.fermer"));
        // dispose closes the dialog and ends the blocking setVisible call in afficher. Making it
        // the default button lets Enter close the page.
        fermer.addActionListener(e -> dispose());
        getRootPane().setDefaultButton(fermer);

        JPanel boutons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        boutons.setOpaque(false);
        // The purchase button exists only when LienAchat supplies an address. It is added before
        // the close button, so in the right-aligned flow it appears to its left.
        LienAchat.adresse().ifPresent(cible -> boutons.add(boutonAcheter(cible)));
        boutons.add(fermer);

        pied.add(note, BorderLayout.CENTER);
        pied.add(boutons, BorderLayout.EAST);
        return pied;
    }

    private JButton boutonAcheter(String cible) {
        JButton acheter = new JButton(Messages.texte("licence.action.acheter"));
        acheter.addActionListener(e -> {
            // When LienAchat.ouvrir reports failure, an information message is shown instead, with
            // the target address passed in as a message argument.
            if (!LienAchat.ouvrir()) {
                JOptionPane.showMessageDialog(this,
                        Messages.texte("licence.achat.corps", cible),
                        Messages.texte("licence.achat.titre"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        });
        return acheter;
    }

    /** Accès test : construit la page sans l'afficher. */
    static DecouvrirModulesDialog pourTests() {
        // Builds the full component tree with no parent and without making it visible.
        return new DecouvrirModulesDialog(null);
    }
}
