/*
 * Walks this workstation through joining the main workstation in two card steps. In the address
 * step, a background network search fills a list, or the user types a name. Se connecter opens a
 * ClientEnrolement link off the event thread; on success it shows the link's verification words
 * and switches to the code step. The code step sends the typed code over that same link, saves the
 * returned settings with the connected address, and closes the dialog. The open link is held in a
 * field so that a new attempt, a failed code or any dispose closes it, and raccordementReussi
 * carries the outcome back to the caller.
 */
package com.telbeVo.views.enrolement;

import com.telbeVo.langues.Messages;
import com.telbeVo.services.decouverte.DecouverteDuPostePrincipal;
import com.telbeVo.services.decouverte.PostePrincipalTrouve;
import com.telbeVo.services.enrolement.ClientEnrolement;
import com.telbeVo.services.enrolement.ParametresEnrolement;
import com.telbeVo.services.enrolement.RaccordementDuPoste;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.ReglagesDialogue;
import com.telbeVo.views.reusables.RoundedPanel;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * Assistant qui raccorde <em>ce</em> poste à l'école : il contacte le
 * poste principal, fait comparer le mot de vérification, puis reçoit et
 * enregistre les réglages remis.
 */
public final class RaccorderCePosteDialog extends JDialog {

    /**
     * Card names: each must match both the name used when the panel is added to corps and the name
     * passed to etapes.show, or the switch silently shows nothing new.
     */
    private static final String ETAPE_ADRESSE = "adresse";
    private static final String ETAPE_CODE = "code";

    /**
     * Kept as a field because the async callbacks switch steps by calling show on it with corps.
     */
    private final CardLayout etapes = new CardLayout();
    private final JPanel corps = new JPanel(etapes);

    /** Poste saisi à la main (repli quand rien ne s'annonce). */
    private final JTextField champPostePrincipal = new JTextField(18);
    /** Postes trouvés sur le réseau local. */
    private final DefaultListModel<PostePrincipalTrouve> postesTrouves = new DefaultListModel<>();
    /**
     * Backed by postesTrouves, so clearing and refilling the model is what refreshes the list on
     * screen.
     */
    private final JList<PostePrincipalTrouve> listePostes = new JList<>(postesTrouves);
    /** Cadre de la liste : il ne prend de place que s'il y a quelque chose à montrer. */
    private final JScrollPane cadreListe = new JScrollPane(listePostes);
    /**
     * Both status labels start as a single space so they keep a line's height before any message
     * appears, and the dialog does not jump when one is set.
     */
    private final JTextField champCode = new JTextField(8);
    private final JLabel statutAdresse = new JLabel(" ");
    private final JLabel statutCode = new JLabel(" ");
    /**
     * Filled with the open link's verification words once a connection succeeds.
     */
    private final JLabel motsAComparer = new JLabel(" ");

    /**
     * Created in construireInterface rather than at declaration, so the constructor must build the
     * interface before making boutonSeConnecter the default button.
     */
    private JButton boutonSeConnecter;
    private JButton boutonChercher;
    private JButton boutonValider;

    /** Liaison ouverte pendant l'étape du code ; détenue ici pour pouvoir la fermer. */
    private transient ClientEnrolement liaison;
    /** Poste principal auquel la liaison ouverte est raccordée. */
    private String postePrincipalConnecte;
    /** Vrai une fois le raccordement conclu. */
    private boolean raccordementReussi;

    private RaccorderCePosteDialog(Frame parent) {
        // Modal, so setVisible(true) in afficherEtRaccorder blocks until the dialog is disposed.
        super(parent, Messages.texte("enrolement.secondaire.fenetre.titre"), true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        construireInterface();
        // Escape goes through the overridden dispose, so an open link is closed just as with
        // Cancel.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Entrée déclenche le bouton de l'étape en cours.
        getRootPane().setDefaultButton(boutonSeConnecter);
        pack();
        ReglagesDialogue.ajusterApresPack(this, parent, 0, 0);
        setResizable(false);
    }

    /**
     * Affiche l'assistant et retourne {@code true} si le poste est raccordé.
     */
    public static boolean afficherEtRaccorder(Frame parent) {
        // The search is started before setVisible because the modal setVisible call blocks; once
        // it returns the dialog is closed, and the flag read below holds the final outcome.
        RaccorderCePosteDialog ecran = new RaccorderCePosteDialog(parent);
        ecran.chercherLesPostes();
        ecran.setVisible(true);
        return ecran.raccordementReussi;
    }

    /** Lance la recherche réseau et remplit la liste. */
    private void chercherLesPostes() {
        // Disabled while a search runs so repeated clicks cannot stack searches; the last callback
        // given to TacheAsync re-enables it.
        boutonChercher.setEnabled(false);
        statutAdresse.setForeground(AppTheme.TEXT_MUTED);
        statutAdresse.setText(Messages.texte("enrolement.secondaire.statut.rechercheEnCours"));
        TacheAsync.executer(this,
                DecouverteDuPostePrincipal::chercher,
                this::afficherLesPostesTrouves,
                () -> boutonChercher.setEnabled(true));
    }

    private void afficherLesPostesTrouves(List<PostePrincipalTrouve> trouves) {
        // Cleared first so a new search replaces the old results: a second search finding 2 after
        // a first finding 3 shows only those 2.
        postesTrouves.clear();
        trouves.forEach(postesTrouves::addElement);
        // Shown only when there is at least one result; otherwise the list takes no room.
        cadreListe.setVisible(!trouves.isEmpty());
        if (trouves.isEmpty()) {
            // Rien ne s'annonce : la saisie manuelle est le parcours attendu,
            // pas une erreur.
            statutAdresse.setForeground(AppTheme.TEXT_MUTED);
            statutAdresse.setText(Messages.texte("enrolement.secondaire.statut.aucunPosteTrouve"));
            champPostePrincipal.requestFocusInWindow();
        } else {
            // On pré-sélectionne le premier : un clic suffit.
            listePostes.setSelectedIndex(0);
            statutAdresse.setForeground(AppTheme.SUCCESS_FG);
            statutAdresse.setText(Messages.texte("enrolement.secondaire.statut.postesTrouves",
                    trouves.size()));
        }
        // Packed again because showing or hiding the list frame changes the height the dialog
        // needs.
        pack();
    }

    /** La liste automatique l'emporte sur la saisie manuelle, si sélection il y a. */
    private String postePrincipalRetenu() {
        // A selection wins over typed text. Typing clears the selection and selecting clears the
        // text, so normally only one of the two holds a value. The fallback is trimmed and may be
        // empty.
        PostePrincipalTrouve choisi = listePostes.getSelectedValue();
        return choisi != null ? choisi.adresse() : champPostePrincipal.getText().trim();
    }

    private void seConnecter() {
        String postePrincipal = postePrincipalRetenu();
        // Input of only spaces trims to empty and gives the missing-name message without
        // contacting anything.
        if (postePrincipal.isEmpty()) {
            statutAdresse.setForeground(AppTheme.DANGER_FG);
            statutAdresse.setText(Messages.texte("enrolement.secondaire.erreur.nomManquant"));
            return;
        }
        // Any link from an earlier attempt is closed before a new one is opened, so at most one
        // link is held.
        fermerLiaison();
        // Un seul essai de connexion à la fois.
        boutonSeConnecter.setEnabled(false);
        statutAdresse.setForeground(AppTheme.TEXT_MUTED);
        statutAdresse.setText(Messages.texte("enrolement.secondaire.statut.connexionEnCours"));
        TacheAsync.executer(this,
                () -> ClientEnrolement.seConnecter(postePrincipal),
                liaisonOuverte -> {
                    // The link and the address it was opened to are stored together; validerLeCode
                    // relies on both.
                    liaison = liaisonOuverte;
                    postePrincipalConnecte = postePrincipal;
                    motsAComparer.setText(liaisonOuverte.motDeVerification());
                    // Resets the code step so text or a message left by an earlier failed attempt
                    // does not carry over.
                    statutCode.setText(" ");
                    champCode.setText("");
                    etapes.show(corps, ETAPE_CODE);
                    // Entrée now triggers Valider instead of Se connecter.
                    getRootPane().setDefaultButton(boutonValider);
                    champCode.requestFocusInWindow();
                    pack();
                },
                () -> {
                    // Re-enables the button and clears the in-progress message; after a success
                    // the code card is already showing, so this only tidies the hidden address
                    // card.
                    boutonSeConnecter.setEnabled(true);
                    statutAdresse.setText(" ");
                });
    }

    private void validerLeCode() {
        // A blank code is refused locally with a message, and the link is left open.
        String code = champCode.getText().trim();
        if (code.isEmpty()) {
            statutCode.setForeground(AppTheme.DANGER_FG);
            statutCode.setText(Messages.texte("enrolement.secondaire.erreur.codeManquant"));
            return;
        }
        // Copied into a local before the task starts, so the background work uses the address tied
        // to this link.
        String postePrincipal = postePrincipalConnecte;
        boutonValider.setEnabled(false);
        statutCode.setForeground(AppTheme.TEXT_MUTED);
        statutCode.setText(Messages.texte("enrolement.secondaire.statut.remiseEnCours"));
        TacheAsync.executer(this,
                () -> {
                    // The request and the save run in one background task, so settings are saved
                    // only after the main workstation has returned them.
                    ParametresEnrolement remis = liaison.demander(code);
                    RaccordementDuPoste.enregistrer(remis, postePrincipal);
                    return remis;
                },
                remis -> {
                    raccordementReussi = true;
                    // The message names the returned workstation name, or the address used when
                    // that name is blank.
                    JOptionPane.showMessageDialog(this,
                            Messages.texte("enrolement.secondaire.reussite.message",
                                    remis.nomDuPostePrincipal().isBlank()
                                            ? postePrincipal : remis.nomDuPostePrincipal()),
                            Messages.texte("enrolement.secondaire.reussite.titre"),
                            JOptionPane.INFORMATION_MESSAGE);
                    // Also closes the link through the overridden dispose.
                    dispose();
                },
                () -> {
                    boutonValider.setEnabled(true);
                    // After a success the flag is already true and the dialog is closing, so
                    // nothing is reset.
                    if (raccordementReussi) {
                        // Le dialogue se ferme déjà.
                        return;
                    }
                    // Échec : la liaison ne sert plus, on repart de l'étape
                    // de l'adresse avec une nouvelle connexion.
                    fermerLiaison();
                    statutCode.setText(" ");
                    etapes.show(corps, ETAPE_ADRESSE);
                    getRootPane().setDefaultButton(boutonSeConnecter);
                });
    }

    private void construireInterface() {
        JPanel racine = new JPanel(new BorderLayout(0, 14));
        racine.setBackground(AppTheme.BACKGROUND);
        racine.setBorder(BorderFactory.createEmptyBorder(24, 26, 22, 26));

        JLabel titre = new JLabel(Messages.texte("enrolement.secondaire.titre"));
        titre.setFont(titre.getFont().deriveFont(Font.PLAIN, 18f));
        titre.setForeground(AppTheme.TEXT);

        corps.setOpaque(false);
        // The first card added is the one CardLayout shows initially, so the address step comes
        // first.
        corps.add(construireEtapeAdresse(), ETAPE_ADRESSE);
        corps.add(construireEtapeCode(), ETAPE_CODE);

        racine.add(titre, BorderLayout.NORTH);
        racine.add(corps, BorderLayout.CENTER);
        racine.add(construireBas(), BorderLayout.SOUTH);
        setContentPane(racine);
    }

    private JComponent construireEtapeAdresse() {
        RoundedPanel carte = new RoundedPanel(10);
        carte.setLayout(new GridBagLayout());
        GridBagConstraints c = contraintes();

        int ligne = 0;
        c.gridy = ligne++;
        carte.add(explication(Messages.texte("enrolement.secondaire.etapeUn.explication")), c);

        // Postes trouvés tout seuls : le cas normal, un clic et on continue.
        listePostes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listePostes.setVisibleRowCount(3);
        listePostes.setCellRenderer(new RenduPosteTrouve());
        // Adjusting events are skipped so the text is cleared once per settled selection; a
        // programmatic setText fires no keyTyped, so these two listeners do not undo each other.
        listePostes.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && listePostes.getSelectedValue() != null) {
                // Une sélection dans la liste efface la saisie à la main.
                champPostePrincipal.setText("");
            }
        });
        // En tapant le poste à la main, on abandonne la sélection automatique.
        champPostePrincipal.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent evenement) {
                // Any keystroke in the manual field drops the list selection, so
                // postePrincipalRetenu falls back to the typed text.
                listePostes.clearSelection();
            }
        });
        // Hidden until afficherLesPostesTrouves reports at least one result.
        cadreListe.setVisible(false);
        c.gridy = ligne++;
        carte.add(cadreListe, c);

        boutonChercher = new JButton(Messages.texte("enrolement.secondaire.action.chercher"),
                IconeFactory.get("refresh-cw", 16, AppTheme.TEXT));
        boutonChercher.addActionListener(e -> chercherLesPostes());
        c.gridy = ligne++;
        // The constraints object is reused row after row, so insets are set again before each add;
        // GridBagLayout copies the constraints it is given, so earlier rows keep their own values.
        c.insets = new Insets(8, 6, 0, 6);
        carte.add(boutonChercher, c);

        // La saisie à la main reste toujours là, pour un poste qui ne
        // s'annonce pas.
        c.gridy = ligne++;
        c.insets = new Insets(16, 6, 0, 6);
        carte.add(libelle(Messages.texte("enrolement.secondaire.champ.postePrincipal")), c);
        c.gridy = ligne++;
        c.insets = new Insets(6, 6, 0, 6);
        carte.add(champPostePrincipal, c);

        boutonSeConnecter = new JButton(Messages.texte("enrolement.secondaire.action.seConnecter"),
                IconeFactory.get("link", 16, AppTheme.TEXT));
        boutonSeConnecter.addActionListener(e -> seConnecter());
        c.gridy = ligne++;
        c.insets = new Insets(12, 6, 0, 6);
        carte.add(boutonSeConnecter, c);

        statutAdresse.setFont(statutAdresse.getFont().deriveFont(Font.ITALIC, 12.5f));
        // The last row uses ligne without incrementing it, since no row follows.
        c.gridy = ligne;
        c.insets = new Insets(8, 6, 6, 6);
        carte.add(statutAdresse, c);
        return carte;
    }

    /** Cellule de la liste : le libellé du poste. */
    private static final class RenduPosteTrouve extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> liste, Object valeur, int index,
                                                      boolean selectionne, boolean actif) {
            // The default renderer supplies colours and selection state, and only the text is
            // replaced; values that are not PostePrincipalTrouve keep the default text.
            Component rendu = super.getListCellRendererComponent(liste, valeur, index, selectionne, actif);
            if (valeur instanceof PostePrincipalTrouve poste && rendu instanceof JLabel label) {
                label.setText(poste.libelle());
            }
            return rendu;
        }
    }

    private JComponent construireEtapeCode() {
        RoundedPanel carte = new RoundedPanel(10);
        carte.setLayout(new GridBagLayout());
        GridBagConstraints c = contraintes();

        int ligne = 0;
        c.gridy = ligne++;
        carte.add(explication(Messages.texte("enrolement.secondaire.etapeDeux.comparer")), c);

        // Les mots à comparer, en grand.
        motsAComparer.setFont(motsAComparer.getFont().deriveFont(Font.BOLD, 19f));
        motsAComparer.setForeground(AppTheme.TEXT);
        c.gridy = ligne++;
        c.insets = new Insets(8, 6, 12, 6);
        carte.add(motsAComparer, c);

        c.gridy = ligne++;
        c.insets = new Insets(6, 6, 0, 6);
        carte.add(libelle(Messages.texte("enrolement.secondaire.champ.code")), c);
        // Large monospaced bold text for the code field.
        champCode.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
        c.gridy = ligne++;
        carte.add(champCode, c);

        boutonValider = new JButton(Messages.texte("enrolement.secondaire.action.valider"),
                IconeFactory.get("check", 16, AppTheme.TEXT));
        boutonValider.addActionListener(e -> validerLeCode());
        c.gridy = ligne++;
        c.insets = new Insets(12, 6, 0, 6);
        carte.add(boutonValider, c);

        statutCode.setFont(statutCode.getFont().deriveFont(Font.ITALIC, 12.5f));
        c.gridy = ligne;
        c.insets = new Insets(8, 6, 6, 6);
        carte.add(statutCode, c);
        return carte;
    }

    private JComponent construireBas() {
        JButton annuler = new JButton(Messages.texte("commun.action.annuler"),
                IconeFactory.get("x", 16, AppTheme.TEXT));
        // Cancel also goes through dispose and so closes any open link.
        annuler.addActionListener(e -> dispose());

        JPanel bas = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        bas.setOpaque(false);
        bas.add(annuler);
        return bas;
    }

    /**
     * Shared starting constraints: one column, full width, left-aligned. Callers change gridy and
     * insets for each row.
     */
    private static GridBagConstraints contraintes() {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(6, 6, 0, 6);
        return c;
    }

    private JLabel explication(String texte) {
        // A fixed-width HTML div makes long explanations wrap inside the card instead of widening
        // the dialog.
        JLabel label = new JLabel("<html><div style='width:360px'>" + texte + "</div></html>");
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 12.5f));
        label.setForeground(AppTheme.TEXT_MUTED);
        return label;
    }

    private JLabel libelle(String texte) {
        JLabel label = new JLabel(texte);
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 13.5f));
        label.setForeground(AppTheme.TEXT_MUTED);
        return label;
    }

    @Override
    public void dispose() {
        fermerLiaison();
        super.dispose();
    }

    private void fermerLiaison() {
        // The field is nulled after closing, so a second call does nothing; this is why it can be
        // called both before reconnecting and on dispose.
        if (liaison != null) {
            liaison.close();
            liaison = null;
        }
    }
}
