package com.telbeVo.views.config;

import com.telbeVo.langues.Messages;
import com.telbeVo.utils.AmorceInstallation;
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
import java.io.IOException;
import java.sql.SQLException;
import java.util.Optional;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Configuration de la connexion à la base de données.
 *
 * <p>Si l'assistant d'installation a laissé un fichier d'amorce
 * (voir {@link AmorceInstallation}), les champs sont préremplis et le
 * chemin des outils fourni par l'amorce est enregistré avec la
 * configuration.</p>
 */
public class ConfigurationInitialeDialog extends JDialog {

    private final JTextField champHote       = new JTextField(15);
    private final JTextField champPort       = new JTextField(6);
    private final JTextField champNomBase    = new JTextField(15);
    private final JTextField champUtilisateur = new JTextField(15);
    private final JPasswordField champMotDePasse = new JPasswordField(15);
    private final JLabel labelStatut = new JLabel(" ");

    /** Indication sous le champ mot de passe, choisie selon la configuration
     *  existante ou l'amorce détectée au chargement. */
    private final JLabel indiceMotDePasse;

    private JButton boutonTester;
    private JButton boutonEnregistrer;

    /**
     * Mot de passe déjà enregistré (vide sans configuration existante) :
     * appliqué quand le champ mot de passe est laissé vide.
     */
    private final String motDePasseExistant;

    /**
     * Libellé du bouton de test, réutilisé pour restaurer le bouton après un
     * test et dans le message exigeant un test.
     */
    private static String libelleBoutonTester() {
        return Messages.texte("config.action.tester");
    }

    /** Chemin des outils fourni par l'amorce d'installation (vide sinon). */
    private String cheminOutilsDeLAmorce = "";

    /** Mémorise la signature de la saisie particulière qui a réellement réussi le test. */
    private final EtatTestConnexion etatTest = new EtatTestConnexion();

    /** Enregistrement confirmé par l'utilisateur (distinct d'une simple fermeture sans configurer). */
    private boolean configurationReussie = false;

    /** Résultat d'un test de connexion avec le texte à afficher, quelle qu'en soit l'issue. */
    private record ResultatTest(boolean reussi, String message) { }

    private ConfigurationInitialeDialog(Frame parent) {
        this(parent, false);
    }

    /**
     * @param ignorerConfigurationExistante repart des valeurs de l'amorce ou
     *        des valeurs par défaut même si un fichier de configuration
     *        existe déjà.
     */
    private ConfigurationInitialeDialog(Frame parent, boolean ignorerConfigurationExistante) {
        super(parent, Messages.texte("config.fenetre.titre"), true);
        // La croix ne ferme pas la fenêtre : on en sort par « Quitter » ou
        // par l'enregistrement.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Sauf demande contraire, la configuration existante préremplit les champs.
        Properties configurationExistante = ignorerConfigurationExistante
                ? null : chargerConfigurationExistanteSiPresente();
        if (configurationExistante != null) {
            champHote.setText(ConfigManager.getHote(configurationExistante));
            champPort.setText(ConfigManager.getPort(configurationExistante));
            champNomBase.setText(ConfigManager.getNomBase(configurationExistante));
            champUtilisateur.setText(ConfigManager.getUtilisateur(configurationExistante));
            motDePasseExistant = ConfigManager.getMotDePasse(configurationExistante);
            indiceMotDePasse = new JLabel("<html>" + Messages.texte("config.indice.motDePasseConserve") + "</html>");
        } else {
            champHote.setText("localhost");
            champPort.setText("3306");
            champNomBase.setText("gestion_ecole");
            champUtilisateur.setText("root");
            motDePasseExistant = "";

            // Préremplir avec les réglages choisis pendant l'installation,
            // s'il en existe.
            Optional<AmorceInstallation.Amorce> amorce = AmorceInstallation.lire();
            amorce.ifPresent(this::preremplirDepuisAmorce);
            // Both final fields are assigned in each branch before construireInterface reads
            // indiceMotDePasse, so this has to stay ahead of the UI construction.
            indiceMotDePasse = new JLabel(amorce.isPresent()
                    ? "<html>" + Messages.texte("config.indice.valeursDeLInstallation") + "</html>" : " ");
        }

        construireInterface();
        // This is installed after the prefill, so the setText calls above do not go through it.
        // Any later change, including to the password, requires a new test.
        installerInvalidationDuTestSurModification();

        // The dialog is packed first so the adjustment works on real sizes. The default button
        // needs boutonEnregistrer, which is created in construireInterface.
        pack();
        // Entrée = Enregistrer.
        getRootPane().setDefaultButton(boutonEnregistrer);
        ReglagesDialogue.ajusterApresPack(this, parent, 0, 0);
        setResizable(false);
    }

    /**
     * A configuration that cannot be read, or whose password cannot be decrypted, is treated as
     * absent. The fields then fall back to the defaults or to the installer values, as on a first
     * run.
     */
    private static Properties chargerConfigurationExistanteSiPresente() {
        // Configuration absente ou illisible → null, sans erreur remontée
        // à l'utilisateur.
        if (!ConfigManager.configExiste()) return null;
        try {
            Properties configuration = ConfigManager.charger();
            ConfigManager.getMotDePasse(configuration); // mot de passe indéchiffrable = illisible
            return configuration;
        } catch (IOException | IllegalStateException e) {
            return null;
        }
    }

    private void preremplirDepuisAmorce(AmorceInstallation.Amorce amorce) {
        remplacerSiRenseigne(champHote, amorce.hote());
        remplacerSiRenseigne(champPort, amorce.port());
        remplacerSiRenseigne(champNomBase, amorce.nomBase());
        remplacerSiRenseigne(champUtilisateur, amorce.utilisateur());
        // The installer password goes into the field rather than into motDePasseExistant, so it is
        // tested and saved as if typed. An empty one leaves the field blank.
        if (!amorce.motDePasse().isEmpty()) champMotDePasse.setText(amorce.motDePasse());
        // The tools path is replaced even when the installer left it empty. In the
        // existing-configuration branch it stays empty and is saved as such.
        cheminOutilsDeLAmorce = amorce.cheminOutils();
    }

    private static void remplacerSiRenseigne(JTextField champ, String valeur) {
        if (!valeur.isEmpty()) champ.setText(valeur);
    }

    /** Assemble la fenêtre : en-tête sur le fond, carte formulaire arrondie au centre, blocs d'actions dans la carte. */
    private void construireInterface() {
        JPanel racine = new JPanel(new BorderLayout(0, 14));
        racine.setBackground(AppTheme.BACKGROUND);
        racine.setBorder(BorderFactory.createEmptyBorder(24, 26, 22, 26));

        JLabel titre = new JLabel(Messages.texte("config.titre"));
        titre.setFont(titre.getFont().deriveFont(Font.PLAIN, 18f));
        titre.setForeground(AppTheme.TEXT);

        JLabel sousTitre = new JLabel("<html>" + Messages.texte("config.explication") + "</html>");
        sousTitre.setFont(sousTitre.getFont().deriveFont(Font.PLAIN, 12.5f));
        sousTitre.setForeground(AppTheme.TEXT_MUTED);
        sousTitre.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));

        JPanel entete = new JPanel();
        entete.setOpaque(false);
        entete.setLayout(new javax.swing.BoxLayout(entete, javax.swing.BoxLayout.Y_AXIS));
        titre.setAlignmentX(Component.LEFT_ALIGNMENT);
        sousTitre.setAlignmentX(Component.LEFT_ALIGNMENT);
        entete.add(titre);
        entete.add(sousTitre);

        // Carte arrondie contenant les champs et les deux blocs d'actions.
        RoundedPanel carte = new RoundedPanel(10);
        carte.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 6, 6, 6);
        c.fill = GridBagConstraints.HORIZONTAL;

        int ligne = 0;
        c.gridy = ligne; c.gridx = 0; carte.add(libelleChamp(Messages.texte("config.champ.hote")), c);
                         c.gridx = 1; carte.add(champHote, c); ligne++;
        c.gridy = ligne; c.gridx = 0; carte.add(libelleChamp(Messages.texte("config.champ.port")), c);
                         c.gridx = 1; carte.add(champPort, c); ligne++;
        c.gridy = ligne; c.gridx = 0; carte.add(libelleChamp(Messages.texte("config.champ.nomBase")), c);
                         c.gridx = 1; carte.add(champNomBase, c); ligne++;
        c.gridy = ligne; c.gridx = 0; carte.add(libelleChamp(Messages.texte("config.champ.utilisateur")), c);
                         c.gridx = 1; carte.add(champUtilisateur, c); ligne++;
        c.gridy = ligne; c.gridx = 0; carte.add(libelleChamp(Messages.texte("config.champ.motDePasse")), c);
                         c.gridx = 1; carte.add(champMotDePasse, c); ligne++;

        // Indication du mot de passe, juste sous le champ.
        indiceMotDePasse.setFont(indiceMotDePasse.getFont().deriveFont(Font.ITALIC, 11.5f));
        indiceMotDePasse.setForeground(AppTheme.TEXT_MUTED);
        // The top inset drops to 0 so the hint sits right under the password field. It is restored
        // on the next line for the rows below.
        c.gridy = ligne; c.gridx = 1; c.insets = new Insets(0, 6, 6, 6);
        carte.add(indiceMotDePasse, c); c.insets = new Insets(6, 6, 6, 6);
        ligne++;

        labelStatut.setFont(labelStatut.getFont().deriveFont(Font.ITALIC, 13.5f));
        labelStatut.setForeground(AppTheme.TEXT_MUTED);
        // The status spans both columns. gridwidth is reset right after, or every later row would
        // span two columns as well.
        c.gridy = ligne; c.gridx = 0; c.gridwidth = 2; carte.add(labelStatut, c);
        c.gridwidth = 1; ligne++;

        // Bouton "tester la connexion" à gauche, Quitter / Enregistrer à droite.
        boutonTester = new JButton(libelleBoutonTester(), IconeFactory.get("link", 16, AppTheme.TEXT));
        boutonTester.addActionListener(e -> testerConnexion());
        c.gridy = ligne; c.gridx = 0; c.insets = new Insets(14, 6, 6, 6);
        carte.add(boutonTester, c);

        JPanel boutonsBas = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        boutonsBas.setOpaque(false);
        JButton boutonAnnuler = new JButton(Messages.texte("commun.action.quitter"), IconeFactory.get("x", 16, AppTheme.TEXT));
        boutonAnnuler.addActionListener(e -> confirmerQuitter());
        boutonEnregistrer = new JButton(Messages.texte("config.action.enregistrerEtDemarrer"),
                IconeFactory.get("save", 16, AppTheme.TEXT));
        boutonEnregistrer.addActionListener(e -> enregistrerEtFermer());
        boutonsBas.add(boutonAnnuler);
        boutonsBas.add(boutonEnregistrer);

        // Same row and the 14-pixel top inset as the test button, so both action blocks line up.
        c.gridx = 1;
        carte.add(boutonsBas, c);

        racine.add(entete, BorderLayout.NORTH);
        racine.add(carte, BorderLayout.CENTER);
        setContentPane(racine);
    }

    private JLabel libelleChamp(String texte) {
        JLabel label = new JLabel(texte);
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 13.5f));
        label.setForeground(AppTheme.TEXT_MUTED);
        return label;
    }

    /** Mot de passe effectivement appliqué à la prochaine tentative de test ou au futur enregistrement. */
    private String motDePasseAUtiliser() {
        String saisi = new String(champMotDePasse.getPassword());
        // A blank field keeps the stored password, so a stored non-empty password cannot be
        // replaced by an empty one from this form.
        return saisi.isEmpty() ? motDePasseExistant : saisi;
    }

    /** Aperçu stable des paramètres qui nécessitent un nouveau test avant d'autoriser l'enregistrement. */
    private String signatureSaisieCourante() {
        // The NUL separator keeps field boundaries unambiguous. Host "ab" with port "c" does not
        // collide with host "a" and port "bc". The effective password is used, so a blank field
        // and typing the stored password give the same signature.
        return String.join("\0",
                champHote.getText().trim(),
                champPort.getText().trim(),
                champNomBase.getText().trim(),
                champUtilisateur.getText().trim(),
                motDePasseAUtiliser());
    }

    private void installerInvalidationDuTestSurModification() {
        // Every keystroke, including whitespace that trimming would discard, clears the validated
        // test. Setting a field's text fires remove and insert events, so it also invalidates.
        DocumentListener invalider = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { etatTest.invalider(); }
            @Override public void removeUpdate(DocumentEvent e)  { etatTest.invalider(); }
            @Override public void changedUpdate(DocumentEvent e) { etatTest.invalider(); }
        };
        champHote.getDocument().addDocumentListener(invalider);
        champPort.getDocument().addDocumentListener(invalider);
        champNomBase.getDocument().addDocumentListener(invalider);
        champUtilisateur.getDocument().addDocumentListener(invalider);
        champMotDePasse.getDocument().addDocumentListener(invalider);
    }

    /**
     * Tente de se connecter avec les paramètres saisis, sans les sauvegarder.
     * L'essai s'exécute via {@link TacheAsync} : un hôte qui ne répond pas ne
     * bloque pas l'interface.
     */
    private void testerConnexion() {
        String hote = champHote.getText().trim();
        String port = champPort.getText().trim();
        String nomBase = champNomBase.getText().trim();
        String utilisateur = champUtilisateur.getText().trim();
        String motDePasse = motDePasseAUtiliser();
        // The signature is captured before the background attempt starts. If the user edits a
        // field while the test runs, the success still records the old values, and saving stays
        // refused because they no longer match the form.
        String signatureTestee = signatureSaisieCourante();

        // A previous success must not authorise saving while a new attempt is pending. Save is
        // also disabled until the attempt finishes.
        etatTest.invalider();
        boutonTester.setEnabled(false);
        boutonTester.setText(Messages.texte("config.statut.testEnCours"));
        boutonEnregistrer.setEnabled(false);
        labelStatut.setForeground(AppTheme.TEXT_MUTED);
        labelStatut.setText(Messages.texte("config.statut.testEnCours"));

        TacheAsync.executer(
                this,
                () -> {
                    try {
                        ConfigManager.testerConnexion(hote, port, nomBase, utilisateur, motDePasse);
                        return new ResultatTest(true, Messages.texte("config.statut.connexionReussie"));
                    } catch (SQLException e) {
                        // Message brut issu du serveur ou du driver.
                        return new ResultatTest(false,
                                Messages.texte("config.statut.echec", e.getMessage()));
                    }
                },
                resultat -> {
                    if (resultat.reussi()) {
                        etatTest.enregistrerSucces(signatureTestee);
                        labelStatut.setForeground(AppTheme.SUCCESS_FG);
                    } else {
                        etatTest.invalider();
                        labelStatut.setForeground(AppTheme.DANGER_FG);
                    }
                    // The message can carry raw server text, so it is escaped before being wrapped
                    // in the label's HTML.
                    labelStatut.setText("<html>" + echapperHtml(resultat.message()) + "</html>");
                },
                () -> {
                    boutonTester.setEnabled(true);
                    boutonTester.setText(libelleBoutonTester());
                    boutonEnregistrer.setEnabled(true);
                });
    }

    /** Échappe le HTML du JLabel statut : un message serveur peut contenir <, > ou & (coupant l'affichage ou interprété comme du balisage). */
    private static String echapperHtml(String texte) {
        return texte.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void enregistrerEtFermer() {
        String hote = champHote.getText().trim();
        String port = champPort.getText().trim();
        String nomBase = champNomBase.getText().trim();
        String utilisateur = champUtilisateur.getText().trim();
        String motDePasse = motDePasseAUtiliser();

        // The password may be empty. Only these four trimmed fields are mandatory.
        if (hote.isEmpty() || port.isEmpty() || nomBase.isEmpty() || utilisateur.isEmpty()) {
            JOptionPane.showMessageDialog(this, Messages.texte("config.erreur.champsManquants"),
                    Messages.texte("config.titre.champsManquants"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Saving needs a successful test on exactly the current trimmed values and effective
        // password. A test that passed on earlier values does not count.
        if (!etatTest.estValidePour(signatureSaisieCourante())) {
            JOptionPane.showMessageDialog(this,
                    Messages.texte("config.erreur.testRequis", libelleBoutonTester()),
                    Messages.texte("config.titre.testRequis"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            ConfigManager.sauvegarder(hote, port, nomBase, utilisateur, motDePasse,
                    cheminOutilsDeLAmorce);
            // The flag is set only once the file is written. On an IOException the dialog stays
            // open with the entered values.
            configurationReussie = true;
            dispose();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this,
                    Messages.texte("config.erreur.enregistrementImpossible", e.getMessage()),
                    Messages.texte("commun.erreur.titre"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Confirme avant d'abandonner la configuration. */
    private void confirmerQuitter() {
        int choix = JOptionPane.showConfirmDialog(this, Messages.texte("config.question.quitter"),
                Messages.texte("commun.titre.confirmation"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choix == JOptionPane.YES_OPTION) {
            configurationReussie = false;
            dispose();
        }
    }

    public static boolean afficherEtConfigurer(Frame parent) {
        ConfigurationInitialeDialog dialog = new ConfigurationInitialeDialog(parent);
        // The dialog is modal, so this call returns only after dispose(). The flag read next is
        // final at that point.
        dialog.setVisible(true);
        return dialog.configurationReussie;
    }

    /** Variante qui ignore la configuration existante : les champs partent des valeurs de l'amorce ou des valeurs par défaut. */
    public static boolean afficherEtReprendreLAmorce(Frame parent) {
        ConfigurationInitialeDialog dialog = new ConfigurationInitialeDialog(parent, true);
        dialog.setVisible(true);
        return dialog.configurationReussie;
    }
}
