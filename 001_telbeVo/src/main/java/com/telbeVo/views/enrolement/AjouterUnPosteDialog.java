package com.telbeVo.views.enrolement;

import com.telbeVo.langues.Messages;
import com.telbeVo.services.enrolement.CodeEnrolement;
import com.telbeVo.services.enrolement.EnrolementException;
import com.telbeVo.services.enrolement.ParametresDuPostePrincipal;
import com.telbeVo.services.enrolement.ParametresEnrolement;
import com.telbeVo.services.enrolement.ProfilDuReseau;
import com.telbeVo.services.enrolement.ServiceEnrolement;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.FormatHorodatage;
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
import java.awt.event.KeyEvent;
import java.time.Clock;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Écran du poste principal qui émet un code d'enrôlement et attend qu'un poste client le ressaisisse.
 *
 * <p>Il affiche le nom de ce poste, le code et son heure d'expiration, puis l'état de la demande reçue
 * (mots à comparer, raccordement ou motif du refus).</p>
 *
 * <p>À la fermeture, l'écoute s'arrête par {@link ServiceEnrolement#close()}.</p>
 */
public final class AjouterUnPosteDialog extends JDialog {

    /**
     * Width in pixels at which paragraphe wraps its text.
     */
    private static final int LARGEUR_TEXTE = 400;

    /**
     * Valeur posée sur le code avant le premier tirage, pour que {@link #pack()} mesure l'étiquette à sa
     * vraie taille plutôt que vide.
     */
    private static final String GABARIT_CODE = "000000";

    /**
     * Read once when the screen opens, and reused for every new code.
     */
    private final transient ParametresEnrolement aRemettre;
    /**
     * The same clock draws the code, gives its expiry time and is handed to the service.
     */
    private final transient Clock horloge;

    /** Le nom de ce poste, affiché en grand. */
    private final JLabel valeurNomDuPoste = new JLabel();

    /** Le code à ressaisir sur le client, affiché en grand. */
    private final JLabel valeurCode = new JLabel();

    private final JLabel indiceValidite = new JLabel();
    private final JLabel statut = new JLabel();

    /** Les mots à comparer avec ceux du poste client, en grand. */
    private final JLabel motsAComparer = new JLabel();
    private final JLabel consigneComparaison = new JLabel();

    /** Le service est recréé à chaque nouveau code. */
    private transient ServiceEnrolement service;

    private AjouterUnPosteDialog(Frame parent, ParametresEnrolement aRemettre, Clock horloge) {
        super(parent, Messages.texte("enrolement.principal.fenetre.titre"), true);
        this.aRemettre = aRemettre;
        this.horloge = horloge;
        // With DISPOSE_ON_CLOSE, the title-bar cross goes through the overridden dispose(), which
        // stops listening.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        construireInterface();
        // Escape also calls dispose(), so it stops listening just like the Close button.
        getRootPane().registerKeyboardAction(
                event -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Packing after construireInterface sizes the window from the values set by
        // poserLesGabarits.
        pack();
        ReglagesDialogue.ajusterApresPack(this, parent, 0, 0);
    }

    /** Ouvre l'écran et ne rend la main qu'à sa fermeture : c'est lui qui arrête l'écoute. */
    public static void afficher(Frame parent) {
        // Production entry point, using the system clock in the default time zone.
        afficher(parent, Clock.systemDefaultZone());
    }

    static void afficher(Frame parent, Clock horloge) {
        ParametresEnrolement aRemettre;
        try {
            // If the main station's settings cannot be read, a warning is shown and no screen
            // opens.
            aRemettre = ParametresDuPostePrincipal.lire();
        } catch (EnrolementException erreur) {
            JOptionPane.showMessageDialog(parent, erreur.getMessage(),
                    Messages.texte("enrolement.principal.erreur.titre"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        AjouterUnPosteDialog ecran = new AjouterUnPosteDialog(parent, aRemettre, horloge);
        // Listening starts before setVisible, because setVisible on this modal dialog only returns
        // once the dialog is closed. If listening fails, the dialog is disposed without ever being
        // shown.
        if (!ecran.demarrerEcoute()) {
            ecran.dispose();
            return;
        }
        ecran.setVisible(true);
    }

    /**
     * Tire un code neuf et démarre l'écoute qui l'accompagne, après avoir fermé la précédente.
     *
     * @return {@code true} si l'écoute a démarré, {@code false} si le service n'a pu démarrer.
     */
    private boolean demarrerEcoute() {
        // Only one service runs at a time. The previous code's listening is closed before a new
        // code is drawn, so if the start below fails, no service is left running and service stays
        // null.
        fermerEcoute();
        CodeEnrolement code = CodeEnrolement.tirer(horloge);
        try {
            // The supplier always returns the settings read once when the screen opened, so every
            // new code hands over the same instance.
            service = ServiceEnrolement.demarrer(code, () -> aRemettre, horloge, new Ecoute());
        } catch (EnrolementException erreur) {
            JOptionPane.showMessageDialog(this, erreur.getMessage(),
                    Messages.texte("enrolement.principal.erreur.titre"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // The labels change only after the service has started.
        valeurCode.setText(code.chiffres());
        indiceValidite.setText(Messages.texte("enrolement.principal.indice.dureeDeVie",
                FormatHorodatage.formaterHeure(code.expiration())));

        afficherAttente();
        // Remis à zéro, le panneau peut manquer de place : la fenêtre reprend la hauteur qu'il réclame.
        ReglagesDialogue.agrandirPourLeContenu(this);
        return true;
    }

    /** Remet le panneau dans son état d'écoute : prêt au code qu'on vient de tirer. */
    private void afficherAttente() {
        statut.setForeground(AppTheme.TEXT_MUTED);
        statut.setText(Messages.texte("enrolement.principal.statut.enAttente"));
        // A single space rather than an empty string keeps each label one line tall, so the card
        // does not collapse between requests.
        motsAComparer.setText(" ");
        consigneComparaison.setText(" ");
    }

    /**
     * Reçoit du service les étapes de la demande et les affiche.
     *
     * <p>Appelé depuis un fil quelconque : ne touche rien de Swing sans repasser par l'EDT.</p>
     */
    private final class Ecoute implements ServiceEnrolement.Observateur {
        @Override public void postePresente(String mots) {
            SwingUtilities.invokeLater(() -> {
                statut.setForeground(AppTheme.TEXT);
                statut.setText(Messages.texte("enrolement.principal.statut.postePresente"));
                motsAComparer.setText(mots);
                consigneComparaison.setText(paragraphe(Messages.texte("enrolement.principal.consigne.comparer")));
                // Le panneau change de hauteur ici : la fenêtre doit suivre.
                ReglagesDialogue.agrandirPourLeContenu(AjouterUnPosteDialog.this);
            });
        }

        /**
         * There is no resize here because the status was already measured on this same message in
         * poserLesGabarits.
         */
        @Override public void posteRaccorde() {
            SwingUtilities.invokeLater(() -> {
                statut.setForeground(AppTheme.SUCCESS_FG);
                statut.setText(Messages.texte("enrolement.principal.statut.raccorde"));
            });
        }

        @Override public void demandeRefusee(String motif) {
            // On affiche le motif du refus et on efface la comparaison.
            SwingUtilities.invokeLater(() -> {
                statut.setForeground(AppTheme.DANGER_FG);
                // The reason is wrapped at LARGEUR_TEXTE like the other long texts, and the window
                // then grows to fit it.
                statut.setText(paragraphe(motif));
                motsAComparer.setText(" ");
                consigneComparaison.setText(" ");
                ReglagesDialogue.agrandirPourLeContenu(AjouterUnPosteDialog.this);
            });
        }
    }

    private void construireInterface() {
        JPanel racine = new JPanel(new BorderLayout(0, 14));
        racine.setBackground(AppTheme.BACKGROUND);
        racine.setBorder(BorderFactory.createEmptyBorder(24, 26, 22, 26));
        racine.add(construireEntete(), BorderLayout.NORTH);
        racine.add(construireCarte(), BorderLayout.CENTER);
        racine.add(construireBas(), BorderLayout.SOUTH);
        setContentPane(racine);
    }

    private JComponent construireEntete() {
        JLabel titre = new JLabel(Messages.texte("enrolement.principal.titre"));
        titre.setFont(titre.getFont().deriveFont(Font.PLAIN, 18f));
        titre.setForeground(AppTheme.TEXT);

        JLabel explication = new JLabel(paragraphe(Messages.texte("enrolement.principal.explication")));
        explication.setFont(explication.getFont().deriveFont(Font.PLAIN, 12.5f));
        explication.setForeground(AppTheme.TEXT_MUTED);
        explication.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));

        JPanel entete = new JPanel();
        entete.setOpaque(false);
        entete.setLayout(new BoxLayout(entete, BoxLayout.Y_AXIS));
        titre.setAlignmentX(Component.LEFT_ALIGNMENT);
        explication.setAlignmentX(Component.LEFT_ALIGNMENT);
        entete.add(titre);
        entete.add(explication);
        return entete;
    }

    /**
     * Pose sur les étiquettes une valeur de la taille de celle qu'elles auront réellement.
     *
     * <p>Le panneau se mesure avant que le premier code soit tiré : sans valeur, ces étiquettes seraient
     * mesurées vides.</p>
     */
    private void poserLesGabarits() {
        valeurCode.setText(GABARIT_CODE);
        indiceValidite.setText(Messages.texte(
                "enrolement.principal.indice.dureeDeVie",
                "00:00"));
        // The status is measured on the connected message and the instruction on its full text.
        // The words stay blank, so their first display enlarges the window in postePresente.
        statut.setText(Messages.texte("enrolement.principal.statut.raccorde"));
        motsAComparer.setText(" ");
        consigneComparaison.setText(paragraphe(Messages.texte("enrolement.principal.consigne.comparer")));
    }

    /** Enveloppe un texte en HTML pour qu'il passe à la ligne dans une largeur fixe. */
    private static String paragraphe(String texte) {
        return "<html><div style='width:" + LARGEUR_TEXTE + "px'>" + texte + "</div></html>";
    }

    private JComponent construireCarte() {
        // Le panneau se mesure avec les gabarits : le premier code n'est tiré qu'au démarrage de l'écoute.
        poserLesGabarits();

        RoundedPanel carte = new RoundedPanel(10);
        carte.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets = new Insets(6, 6, 0, 6);

        int ligne = 0;

        c.gridy = ligne++;
        carte.add(libelle(Messages.texte("enrolement.principal.libelle.nomDeCePoste")), c);
        String nom = aRemettre.nomDuPostePrincipal();
        // A blank name is replaced by a wrapped explanation in a smaller, plain, muted font. A
        // known name is shown bold at 22.
        boolean nomConnu = !nom.isBlank();
        valeurNomDuPoste.setText(nomConnu ? nom : paragraphe(Messages.texte("enrolement.principal.valeur.nomInconnu")));
        valeurNomDuPoste.setFont(valeurNomDuPoste.getFont().deriveFont(
                nomConnu ? Font.BOLD : Font.PLAIN, nomConnu ? 22f : 13.5f));
        valeurNomDuPoste.setForeground(nomConnu ? AppTheme.TEXT : AppTheme.TEXT_MUTED);
        c.gridy = ligne++;
        c.insets = new Insets(0, 6, 14, 6);
        carte.add(valeurNomDuPoste, c);

        c.gridy = ligne++;
        c.insets = new Insets(6, 6, 0, 6);
        carte.add(libelle(Messages.texte("enrolement.principal.libelle.code")), c);
        // A monospaced font gives every digit the same width, so a six-digit code is as wide as
        // GABARIT_CODE.
        valeurCode.setFont(new Font(Font.MONOSPACED, Font.BOLD, 34));
        valeurCode.setForeground(AppTheme.ACCENT);
        c.gridy = ligne++;
        c.insets = new Insets(0, 6, 0, 6);
        carte.add(valeurCode, c);

        indiceValidite.setFont(indiceValidite.getFont().deriveFont(Font.ITALIC, 11.5f));
        indiceValidite.setForeground(AppTheme.TEXT_MUTED);
        c.gridy = ligne++;
        c.insets = new Insets(2, 6, 14, 6);
        carte.add(indiceValidite, c);

        statut.setFont(statut.getFont().deriveFont(Font.PLAIN, 13.5f));
        c.gridy = ligne++;
        c.insets = new Insets(6, 6, 0, 6);
        carte.add(statut, c);

        motsAComparer.setFont(motsAComparer.getFont().deriveFont(Font.BOLD, 19f));
        motsAComparer.setForeground(AppTheme.TEXT);
        c.gridy = ligne++;
        c.insets = new Insets(6, 6, 0, 6);
        carte.add(motsAComparer, c);

        consigneComparaison.setFont(consigneComparaison.getFont().deriveFont(Font.PLAIN, 12.5f));
        consigneComparaison.setForeground(AppTheme.DANGER_FG);
        // This is the last row, so ligne is not incremented. The rows run from 0 to 6 in display
        // order.
        c.gridy = ligne;
        c.insets = new Insets(4, 6, 6, 6);
        carte.add(consigneComparaison, c);

        return carte;
    }

    /**
     * Avertit si ce poste est relié à un réseau public.
     *
     * <p>La recherche se fait hors de l'EDT ; l'avertissement n'apparaît que s'il y a des réseaux publics
     * et que la fenêtre est encore affichable.</p>
     */
    private void verifierLeProfilDuReseau(JLabel avertissement) {
        // doInBackground runs off the EDT. done() runs on the EDT, so it may touch the labels and
        // the window.
        new SwingWorker<List<String>, Void>() {
            @Override
            protected List<String> doInBackground() {
                return new ProfilDuReseau().reseauxPublics();
            }

            @Override
            protected void done() {
                try {
                    List<String> publics = get();
                    // isDisplayable() here is the dialog's own method, since SwingWorker has none.
                    // It turns false once the dialog is disposed, for example when it was closed
                    // before the search ended, or was never shown because listening failed to
                    // start.
                    if (publics.isEmpty() || !isDisplayable()) {
                        return;
                    }
                    avertissement.setText(paragraphe(
                            Messages.texte("enrolement.principal.avertissement.reseauPublic", String.join(", ", publics))));
                    avertissement.setVisible(true);
                    ReglagesDialogue.agrandirPourLeContenu(AjouterUnPosteDialog.this);
                } catch (InterruptedException erreurInterruption) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException delai) {
                    // Sans résultat, on n'avertit pas.
                }
            }
        }.execute();
    }

    private JComponent construireBas() {
        JLabel rappelReseau = new JLabel(paragraphe(Messages.texte("enrolement.principal.rappel.reseau")));
        rappelReseau.setFont(rappelReseau.getFont().deriveFont(Font.ITALIC, 11.5f));
        rappelReseau.setForeground(AppTheme.TEXT_MUTED);

        // L'avertissement démarre vide et n'apparaît que s'il a de quoi dire.
        JLabel avertissementReseau = new JLabel();
        avertissementReseau.setFont(avertissementReseau.getFont().deriveFont(Font.BOLD, 12f));
        avertissementReseau.setForeground(AppTheme.DANGER_FG);
        avertissementReseau.setVisible(false);
        // The search starts while the window is still being built, before listening has been
        // tried.
        verifierLeProfilDuReseau(avertissementReseau);

        JPanel rappels = new JPanel(new BorderLayout(0, 8));
        rappels.setOpaque(false);
        rappels.add(avertissementReseau, BorderLayout.NORTH);
        rappels.add(rappelReseau, BorderLayout.SOUTH);

        // Un nouveau code, sans quitter l'écran.
        JButton nouveauCode = new JButton(Messages.texte("enrolement.principal.action.nouveauCode"),
                IconeFactory.get("refresh-cw", 16, AppTheme.TEXT));
        // The result is ignored because, on failure, demarrerEcoute has already shown the warning.
        nouveauCode.addActionListener(e -> demarrerEcoute());

        JButton fermer = new JButton(Messages.texte("commun.action.fermer"), IconeFactory.get("x", 16, AppTheme.TEXT));
        fermer.addActionListener(e -> dispose());

        JPanel boutons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        boutons.setOpaque(false);
        boutons.add(nouveauCode);
        boutons.add(fermer);

        JPanel bas = new JPanel(new BorderLayout(0, 10));
        bas.setOpaque(false);
        bas.add(rappels, BorderLayout.NORTH);
        bas.add(boutons, BorderLayout.SOUTH);
        return bas;
    }

    private JLabel libelle(String texte) {
        JLabel label = new JLabel(texte);
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 13.5f));
        label.setForeground(AppTheme.TEXT_MUTED);
        return label;
    }

    @Override
    public void dispose() {
        // Quelle que soit la manière de fermer (bouton, échap, croix), on arrête l'écoute.
        fermerEcoute();
        super.dispose();
    }

    /**
     * Setting service back to null makes a second call do nothing. This lets dispose() run several
     * times, and lets demarrerEcoute call this before any service exists.
     */
    private void fermerEcoute() {
        if (service != null) {
            service.close();
            service = null;
        }
    }
}
