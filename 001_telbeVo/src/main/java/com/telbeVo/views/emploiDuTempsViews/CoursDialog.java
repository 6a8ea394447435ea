/*
 * Builds a modal form for one timetable slot and returns the validated input as a Saisie, or null
 * when the user cancels. afficher fills combo boxes from the class curriculum and the rooms,
 * preselects values from an existing course, and then lets jourInitial and plageInitiale override
 * the day and times. It shows the form in a loop, rebuilding the panel around the same field
 * components, until valider accepts the input or the user cancels. In REMPLACEMENT mode the day
 * and time fields are neither shown nor validated, and they come back as null. In AJOUT mode, when
 * partner classes exist, ZonePartage lists one checkbox per partner class of the selected subject,
 * follows the subject combo through an action listener, and its checked teaching ids are returned.
 */
package com.telbeVo.views.emploiDuTempsViews;

import com.github.lgooddatepicker.components.TimePicker;
import com.telbeVo.dao.dto.EnseignementDetaille;
import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Cours;
import com.telbeVo.models.Salle;
import com.telbeVo.services.CoursService;
import com.telbeVo.services.dto.EmploiDuTemps;
import com.telbeVo.services.dto.PlageHoraire;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.PickerFactory;
import com.telbeVo.views.reusables.ReglagesDialogue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.sql.Time;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Saisie d'un créneau : enseignement du curriculum de la classe, salle, jour,
 * heures de début et de fin, verrouillage.
 *
 * <p>En mode AJOUT, des classes partenaires peuvent être cochées pour partager
 * le créneau. En mode REMPLACEMENT, le jour et les heures ne sont pas modifiables.</p>
 */
public final class CoursDialog {

    /**
     * Each mode stores a message key rather than text. getTitre resolves the key at each call, so
     * the title follows the current language.
     */
    public enum Mode {
        AJOUT("cours.dialogue.ajout"),
        MODIFICATION("cours.dialogue.modification"),
        REMPLACEMENT("cours.dialogue.remplacement");

        private final String cleDuTitre;

        Mode(String cleDuTitre) {
            this.cleDuTitre = cleDuTitre;
        }

        public String getTitre() {
            return Messages.texte(cleDuTitre);
        }
    }

    /**
     * Saisie validée. {@code idEnseignementsPartages} : enseignements des classes
     * partenaires cochées (vide si le créneau n'est pas partagé).
     */
    public record Saisie(int idEnseignement, int idSalle, String jourSemaine,
                         Time heureDebut, Time heureFin, boolean verrouille,
                         List<Integer> idEnseignementsPartages) {

        /** Vrai si des classes partenaires sont liées à ce créneau. */
        public boolean estCommune() {
            // Requires a non-null list; afficher always supplies either List.of() or the result of
            // cochees(), which is never null.
            return !idEnseignementsPartages.isEmpty();
        }
    }

    /**
     * The class is only used through its static methods, so no instance can be created.
     */
    private CoursDialog() {
    }

    public static Saisie afficher(Component parent, Mode mode, Cours existant,
                                  List<EnseignementDetaille> curriculum, List<Salle> salles,
                                  String jourInitial, PlageHoraire plageInitiale) {
        // Passing an empty map means aQuelqueChoseAProposer is false, so this overload never
        // offers sharing.
        return afficher(parent, mode, existant, curriculum, salles, jourInitial,
                plageInitiale, Map.of());
    }

    public static Saisie afficher(Component parent, Mode mode, Cours existant,
                                  List<EnseignementDetaille> curriculum, List<Salle> salles,
                                  String jourInitial, PlageHoraire plageInitiale,
                                  Map<Integer, List<CoursService.ClassePartenaire>> partenaires) {
        // JComboBox selects the first item added, and each matching option then replaces that
        // selection. If no teaching matches the existing course, the first one stays selected; if
        // several match, the last one wins.
        JComboBox<ComboItem<EnseignementDetaille>> champMatiere = new JComboBox<>();
        for (ComboItem<EnseignementDetaille> option : optionsEnseignements(curriculum)) {
            champMatiere.addItem(option);
            if (existant != null && option.getValeur().idEnseignement() == existant.getIdEnseignement()) {
                champMatiere.setSelectedItem(option);
            }
        }

        JComboBox<ComboItem<Salle>> champSalle = new JComboBox<>();
        for (Salle salle : salles) {
            // Items display as "name (building)" and carry the Salle itself, so valeur(champSalle)
            // later yields the room id.
            ComboItem<Salle> item = new ComboItem<>(salle, salle.getNom() + " (" + salle.getBatiment() + ")");
            champSalle.addItem(item);
            if (existant != null && salle.getId() == existant.getIdSalle()) {
                champSalle.setSelectedItem(item);
            }
        }

        // Items are the raw day keys from EmploiDuTemps.JOURS. The renderer only changes the
        // displayed label, so getSelectedItem still returns the key that goes into Saisie.
        JComboBox<String> champJour = new JComboBox<>(EmploiDuTemps.JOURS.toArray(new String[0]));
        champJour.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> liste, Object valeur, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                Component rendu = super.getListCellRendererComponent(liste, valeur, index, isSelected, cellHasFocus);
                // Values that are not Strings, such as null, keep the default rendering.
                if (valeur instanceof String jour) {
                    setText(LibellesMetier.jourSemaine(jour));
                }
                return rendu;
            }
        });
        TimePicker champHeureDebut = PickerFactory.creerTimePicker();
        TimePicker champHeureFin = PickerFactory.creerTimePicker();
        JCheckBox champVerrouille = new JCheckBox(Messages.texte("cours.champ.verrouiller"));
        champVerrouille.setToolTipText(Messages.texte("cours.infobulle.verrouiller"));

        // Fields that are null on the existing course leave the pickers at their defaults.
        if (existant != null) {
            if (existant.getJourSemaine() != null) {
                champJour.setSelectedItem(existant.getJourSemaine());
            }
            if (existant.getHeureDebut() != null) {
                champHeureDebut.setTime(existant.getHeureDebut().toLocalTime());
            }
            if (existant.getHeureFin() != null) {
                champHeureFin.setTime(existant.getHeureFin().toLocalTime());
            }
            champVerrouille.setSelected(existant.isVerrouille());
        }
        // Applied after the existing course's values, so a day or time range supplied by the
        // caller overrides the course being edited.
        if (jourInitial != null) {
            champJour.setSelectedItem(jourInitial);
        }
        if (plageInitiale != null) {
            champHeureDebut.setTime(plageInitiale.getDebut());
            champHeureFin.setTime(plageInitiale.getFin());
        }

        // When false, the day and time fields are left out of the form, skipped by valider and
        // returned as null.
        boolean creneauModifiable = mode != Mode.REMPLACEMENT;

        // Partage : uniquement à l'ajout d'un créneau et seulement si au
        // moins une matière de la classe est jumelable avec une autre.
        ZonePartage zonePartage = new ZonePartage(partenaires == null ? Map.of() : partenaires);
        // A null partner map is treated as empty. Sharing is offered only when adding and when at
        // least one teaching has a non-empty partner list.
        boolean partagePropose = mode == Mode.AJOUT && zonePartage.aQuelqueChoseAProposer();
        if (partagePropose) {
            // Rebuilds the checkboxes each time the subject changes, which drops any earlier
            // ticks. The event argument is ignored, so the direct call with null below is enough
            // to fill the boxes for the initial selection before the first display.
            java.awt.event.ActionListener suivreLaMatiere = ignore -> {
                if (champMatiere.getSelectedItem() != null) {
                    zonePartage.montrerPour(valeur(champMatiere).idEnseignement());
                }
            };
            champMatiere.addActionListener(suivreLaMatiere);
            suivreLaMatiere.actionPerformed(null);
        }

        // Each pass builds a new panel but reuses the same field components. Adding a component to
        // the new panel detaches it from the old one, so values typed before a failed validation
        // are still there.
        while (true) {
            JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
            formulaire.add(new JLabel(Messages.texte("cours.formulaire.matiere")));
            formulaire.add(champMatiere);
            formulaire.add(new JLabel(Messages.texte("cours.formulaire.salle")));
            formulaire.add(champSalle);
            if (creneauModifiable) {
                formulaire.add(new JLabel(Messages.texte("cours.formulaire.jour")));
                formulaire.add(champJour);
                formulaire.add(new JLabel(Messages.texte("cours.formulaire.heureDebut")));
                formulaire.add(champHeureDebut);
                formulaire.add(new JLabel(Messages.texte("cours.formulaire.heureFin")));
                formulaire.add(champHeureFin);
            }
            // An empty label fills the first column so the checkbox sits in the value column.
            formulaire.add(new JLabel(""));
            formulaire.add(champVerrouille);

            JPanel contenu = new JPanel(new BorderLayout(0, 8));
            contenu.add(formulaire, BorderLayout.NORTH);
            if (partagePropose) {
                JPanel partage = new JPanel(new BorderLayout(0, 4));
                JLabel titrePartage = new JLabel(Messages.texte("cours.formulaire.partager"));
                titrePartage.setToolTipText(Messages.texte("cours.infobulle.partager"));
                partage.add(titrePartage, BorderLayout.NORTH);
                partage.add(zonePartage, BorderLayout.CENTER);
                contenu.add(partage, BorderLayout.CENTER);
            }

            // Any result other than OK, including closing the window, returns null and discards
            // the input.
            int choix = ReglagesDialogue.afficherFormulaire(parent, contenu, mode.getTitre());
            if (choix != JOptionPane.OK_OPTION) {
                return null;
            }

            // A null result means the input is valid. Otherwise a warning is shown and the loop
            // displays the same fields again.
            String erreur = valider(champMatiere, champSalle, creneauModifiable, champHeureDebut, champHeureFin);
            if (erreur == null) {
                break;
            }
            JOptionPane.showMessageDialog(parent, erreur, Messages.texte("cours.titre.saisieIncomplete"), JOptionPane.WARNING_MESSAGE);
        }

        EnseignementDetaille enseignement = valeur(champMatiere);
        int idSalle = valeur(champSalle).getId();
        boolean verrouille = champVerrouille.isSelected();
        // Replacement keeps the current day and times, so only teaching, room and lock are
        // returned, with no shared classes.
        if (!creneauModifiable) {
            return new Saisie(enseignement.idEnseignement(), idSalle, null, null, null, verrouille, List.of());
        }
        // Time.valueOf cannot receive null here because valider already rejected missing times in
        // this mode. Shared ids are sent only when sharing was offered; otherwise the list is
        // empty.
        return new Saisie(enseignement.idEnseignement(), idSalle, (String) champJour.getSelectedItem(),
                Time.valueOf(champHeureDebut.getTime()), Time.valueOf(champHeureFin.getTime()), verrouille,
                partagePropose ? zonePartage.cochees() : List.of());
    }

    /** Options de la liste « matière » : matière, professeur et coefficient. */
    static List<ComboItem<EnseignementDetaille>> optionsEnseignements(List<EnseignementDetaille> curriculum) {
        // A null curriculum gives an empty list. That leaves the combo empty, and valider then
        // reports curriculumVide.
        List<ComboItem<EnseignementDetaille>> options = new ArrayList<>();
        if (curriculum == null) {
            return options;
        }
        for (EnseignementDetaille enseignement : curriculum) {
            options.add(new ComboItem<>(enseignement, libelleEnseignement(enseignement)));
        }
        return options;
    }

    static String libelleEnseignement(EnseignementDetaille enseignement) {
        // Combines the subject name, the professor name from nomCompletProfesseur (which receives
        // a localized text as argument) and the localized coefficient text.
        return enseignement.nomMatiere() + " — "
                + enseignement.nomCompletProfesseur(Messages.texte("enseignement.professeurADesigner"))
                + " " + Messages.texte("cours.libelle.coefficient", enseignement.coefficient());
    }

    // Les heures de début/fin ne sont vérifiées que si le créneau est modifiable
    private static String valider(JComboBox<ComboItem<EnseignementDetaille>> champMatiere, JComboBox<ComboItem<Salle>> champSalle,
                                  boolean creneauModifiable, TimePicker champHeureDebut, TimePicker champHeureFin) {
        // Checks run in order (subject, room, then times), and the first failure's message is
        // returned. Example: 10:00 to 10:00 fails isBefore and yields heureFinAvantDebut, so equal
        // times are rejected.
        if (champMatiere.getSelectedItem() == null) {
            return Messages.texte("cours.erreur.curriculumVide");
        }
        if (champSalle.getSelectedItem() == null) {
            return Messages.texte("cours.erreur.aucuneSalle");
        }
        if (creneauModifiable) {
            LocalTime debut = champHeureDebut.getTime();
            LocalTime fin = champHeureFin.getTime();
            if (debut == null || fin == null) {
                return Messages.texte("cours.erreur.heuresRequises");
            }
            if (!debut.isBefore(fin)) {
                return Messages.texte("cours.erreur.heureFinAvantDebut");
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T valeur(JComboBox<ComboItem<T>> combo) {
        return ((ComboItem<T>) combo.getSelectedItem()).getValeur();
    }

    // =========================================================================
    // Cases à cocher des classes partenaires
    // =========================================================================

    /**
     * Grille des classes partenaires (2 colonnes) : une case par classe
     * partenaire de la matière choisie, ou un message s'il n'y en a aucune.
     * Rien n'est coché par défaut.
     */
    static final class ZonePartage extends JPanel {

        /**
         * Keyed by the idEnseignement of this class's teaching; each value lists the partner
         * classes that can share it.
         */
        private final Map<Integer, List<CoursService.ClassePartenaire>> partenaires;
        /**
         * Keyed by the partner's idEnseignement. Insertion order matches display order, so cochees
         * returns ids in the order the boxes appear.
         */
        private final Map<Integer, JCheckBox> cases = new LinkedHashMap<>();

        ZonePartage(Map<Integer, List<CoursService.ClassePartenaire>> partenaires) {
            super(new GridLayout(0, 2, 8, 2));
            this.partenaires = partenaires;
        }

        /** Vrai si au moins une matière a des classes partenaires. */
        boolean aQuelqueChoseAProposer() {
            // A teaching whose partner list is empty does not count.
            return partenaires.values().stream().anyMatch(liste -> !liste.isEmpty());
        }

        /** (Re)dessine les cases pour la matière choisie. */
        void montrerPour(int idEnseignement) {
            // Clearing both the panel and the map keeps ticks from a previously selected subject
            // out of cochees.
            removeAll();
            cases.clear();
            List<CoursService.ClassePartenaire> proposees =
                    partenaires.getOrDefault(idEnseignement, List.of());
            if (proposees.isEmpty()) {
                add(new JLabel(Messages.texte("cours.partage.aucune")));
            }
            for (CoursService.ClassePartenaire partenaire : proposees) {
                JCheckBox caseACocher = new JCheckBox(partenaire.nomClasse());
                // If two partners share an idEnseignement, both boxes are shown, but only the
                // later one stays in the map and counts in cochees.
                cases.put(partenaire.idEnseignement(), caseACocher);
                add(caseACocher);
            }
            // The contents change after the panel may already be displayed, so the layout and
            // painting must be refreshed.
            revalidate();
            repaint();
        }

        /** Les idEnseignement cochés (jamais null). */
        List<Integer> cochees() {
            List<Integer> ids = new ArrayList<>();
            cases.forEach((id, caseACocher) -> {
                if (caseACocher.isSelected()) {
                    ids.add(id);
                }
            });
            // Returns an unmodifiable copy, so callers cannot change the ticks through it.
            return List.copyOf(ids);
        }

        void cocher(int idEnseignement) {
            // The id must belong to a box created by the last montrerPour call; otherwise get
            // returns null and the call throws.
            cases.get(idEnseignement).setSelected(true);
        }
    }
}
