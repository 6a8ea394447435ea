package com.telbeVo.views.reusables;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.TableauDeBordController;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.services.AuthService;
import com.telbeVo.services.SectionTableauDeBord;
import com.telbeVo.services.dto.IndicateursAdministration;
import com.telbeVo.services.dto.IndicateursFinance;
import com.telbeVo.services.dto.IndicateursPedagogie;
import com.telbeVo.services.dto.IndicateursScolarite;
import com.telbeVo.utils.FormatMonnaie;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.border.EmptyBorder;

/**
 * Tableau de bord « Vue d'ensemble » : des cartes d'indicateurs regroupées par section.
 *
 * <p>Chaque section visible pour les rôles de la session (scolarité, finance, pédagogie,
 * administration) reçoit ses indicateurs de {@link com.telbeVo.controllers.TableauDeBordController}.
 * Ce panneau les charge, les distribue dans leurs sections et ne décide jamais lui-même quoi compter.
 * La section administration ne dépend pas de l'année scolaire : elle reste chargée même sans année active.
 *
 * <p>Les données sont lues hors du fil Swing via {@link TacheAsync} ; pendant le chargement les cartes
 * affichent « {@value #PLACEHOLDER_CHARGEMENT} », et « {@value #PLACEHOLDER_ERREUR} » en cas d'échec.
 */
public class DashBoardPanel extends JPanel {

    /** Valeur affichée dans une carte tant que sa source n'a pas répondu. */
    private static final String PLACEHOLDER_CHARGEMENT = "…";

    /** Valeur affichée pour un indicateur dont la lecture a échoué. */
    private static final String PLACEHOLDER_ERREUR = "—";

    /** Message d'une section qui a besoin d'une année scolaire alors qu'aucune n'est active. */
    private static String aucuneAnnee() {
        return Messages.texte("tableauDeBord.aucuneAnnee");
    }

    /**
     * Each panel creates its own controllers; nothing here is shared with another dashboard
     * instance.
     */
    private final AnneeScolaireController anneeScolaireController = new AnneeScolaireController();
    private final TableauDeBordController tableauDeBordController = new TableauDeBordController();

    /** Rôles de la session : conditionnent quelles sections sont proposées. */
    private final Set<String> rolesConnectes = AuthService.getInstance().getRolesConnectes();

    /** Sections proposées à cette session, dans l'ordre d'affichage. */
    private final List<SectionTableauDeBord> sections =
            SectionTableauDeBord.visiblesPour(rolesConnectes);

    private JPanel corps;
    private JLabel sousTitre;

    /** Un indicateur prêt à être affiché : sa valeur, son libellé, une teinte d'alerte facultative et son icône. */
    private record Indicateur(String valeur, String libelle, boolean alerte, String nomIcone) {
    }

    /** Résultat du chargement d'une section — ses indicateurs dans l'ordre des cartes, ou l'anomalie rencontrée. */
    private record ResultatSection(SectionTableauDeBord section,
                                   List<Indicateur> indicateurs,
                                   String anomalie) {

        /** Résultat d'un échec de lecture : libellés conservés, valeurs remplacées par le repli, anomalie signalée. */
        static ResultatSection echec(SectionTableauDeBord section, String anomalie) {
            // Failed cards keep their labels so the grid keeps its shape; only the values switch
            // to the error placeholder.
            return new ResultatSection(section, placeholders(section, PLACEHOLDER_ERREUR), anomalie);
        }

        /** État d'attente : libellés conservés, valeurs remplacées par l'habillage de chargement. */
        static ResultatSection enAttente(SectionTableauDeBord section) {
            return new ResultatSection(section, placeholders(section, PLACEHOLDER_CHARGEMENT), null);
        }

        /**
         * Built from libellesOuverts so that waiting and failed grids show the same labels as a
         * loaded one. These cards never carry an alert tint or an icon.
         */
        private static List<Indicateur> placeholders(SectionTableauDeBord section, String valeur) {
            return section.libellesOuverts().stream()
                    .map(libelle -> new Indicateur(valeur, libelle, false, null))
                    .toList();
        }
    }

    /** Résultat d'un cycle de chargement : une {@link ResultatSection} par section proposée. */
    private record ResultatTableauDeBord(String libelleAnnee,
                                         String incidentAnnee,
                                         List<ResultatSection> sections) {
    }

    public DashBoardPanel() {
        setLayout(new BorderLayout());
        setBackground(AppTheme.BACKGROUND);
        setBorder(new EmptyBorder(24, 28, 24, 28));

        // En-tête fixe : titre de page et sous-titre portant l'année scolaire active, l'absence
        // d'année active ou l'incident rencontré lors de son chargement.
        JPanel entete = new JPanel();
        entete.setOpaque(false);
        entete.setLayout(new BoxLayout(entete, BoxLayout.Y_AXIS));

        JLabel titre = new JLabel(Messages.texte("tableauDeBord.titre"));
        titre.setFont(titre.getFont().deriveFont(Font.PLAIN, 24f));
        titre.setForeground(AppTheme.TEXT);
        titre.setAlignmentX(LEFT_ALIGNMENT);

        sousTitre = new JLabel();
        sousTitre.setFont(sousTitre.getFont().deriveFont(Font.PLAIN, 12.5f));
        sousTitre.setForeground(AppTheme.TEXT_MUTED);
        sousTitre.setBorder(new EmptyBorder(2, 0, 18, 0));
        sousTitre.setAlignmentX(LEFT_ALIGNMENT);

        entete.add(titre);
        entete.add(sousTitre);
        entete.setBorder(new EmptyBorder(0, 0, 8, 0));

        // Corps défilant verticalement : les sections y sont empilées les unes sous les autres.
        corps = new CorpsDefilant();
        corps.setOpaque(false);
        corps.setLayout(new BoxLayout(corps, BoxLayout.Y_AXIS));

        // Horizontal scrolling is off because CorpsDefilant tracks the viewport width, so cards
        // wrap instead of overflowing sideways.
        JScrollPane defilement = new JScrollPane(corps,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        defilement.setBorder(null);
        defilement.setOpaque(false);
        defilement.getViewport().setOpaque(false);
        defilement.getVerticalScrollBar().setUnitIncrement(16);

        add(entete, BorderLayout.NORTH);
        add(defilement, BorderLayout.CENTER);

        // Les cartes sont affichées dès l'abord avec leurs libellés et attendent leurs chiffres,
        // chargés hors du fil Swing.
        afficherEtatChargement();
        // The waiting state is drawn first so the panel is never blank while the first load runs.
        refreshData();
    }

    /**
     * Recalcule les chiffres des cartes en arrière-plan puis les applique sur le fil Swing.
     */
    public void refreshData() {
        // charger runs off the Swing thread and appliquer runs on it. Every call starts a fresh
        // load of all sections.
        TacheAsync.executer(this, this::charger, this::appliquer);
    }

    /**
     * Charge chaque section séparément : un échec de source pour une section ne remplace que ses
     * valeurs par {@link #PLACEHOLDER_ERREUR}, jamais celles d'une autre. Tourne hors du fil Swing.
     */
    private ResultatTableauDeBord charger() {
        // A DataAccessException leaves annee null and records its incident id. Any other exception
        // is not caught here.
        AnneeScolaire annee = null;
        String incidentAnnee = null;
        try {
            annee = anneeScolaireController.getAnneeActive();
        } catch (DataAccessException e) {
            incidentAnnee = e.getIdentifiantIncident();
        }
        // Computed once so that every section in the same load counts the same month.
        YearMonth mois = YearMonth.from(LocalDateTime.now());

        List<ResultatSection> resultats = new ArrayList<>();
        for (SectionTableauDeBord section : sections) {
            resultats.add(chargerSection(section, annee, mois, incidentAnnee));
        }
        // libelleAnnee is null both when no year is active and when the lookup failed; appliquer
        // tells these cases apart through incidentAnnee.
        return new ResultatTableauDeBord(annee != null ? annee.getLibelle() : null, incidentAnnee, resultats);
    }

    /**
     * Charge une seule section. Un incident sur l'année scolaire fait échouer toutes les sections ;
     * l'absence d'année active ne fait échouer que celles qui en ont besoin. L'échec d'une section
     * devient son anomalie propre, sans cacher le reste du tableau de bord.
     */
    private ResultatSection chargerSection(SectionTableauDeBord section, AnneeScolaire annee,
                                           YearMonth mois, String incidentAnnee) {
        // This check comes first, so an incident on the year fails every section, ADMINISTRATION
        // included, even though that section needs no year.
        if (incidentAnnee != null) {
            return ResultatSection.echec(section, Messages.texte("tableauDeBord.donneesIndisponibles", incidentAnnee));
        }
        // Without an active year only ADMINISTRATION is loaded. This guard is what lets
        // indicateurs call annee.getId() without a null check.
        if (annee == null && section != SectionTableauDeBord.ADMINISTRATION) {
            return ResultatSection.echec(section, aucuneAnnee());
        }
        try {
            return new ResultatSection(section, indicateurs(section, annee, mois), null);
        } catch (DataAccessException e) {
            return ResultatSection.echec(section,
                    Messages.texte("tableauDeBord.donneesIndisponibles", e.getIdentifiantIncident()));
        }
    }

    /**
     * Calcule le catalogue des cartes d'une section puis ne garde que celles que
     * {@link SectionTableauDeBord#carteOuverte} autorise, selon leur position dans le catalogue.
     */
    private List<Indicateur> indicateurs(SectionTableauDeBord section, AnneeScolaire annee, YearMonth mois) {
        List<Indicateur> catalogue = switch (section) {
            // annee is non-null here because chargerSection rejects a null year for every section
            // except ADMINISTRATION.
            case SCOLARITE -> indicateursScolarite(tableauDeBordController.chargerScolarite(annee.getId(), mois));
            case FINANCE -> indicateursFinance(tableauDeBordController.chargerFinance(annee, mois));
            case PEDAGOGIE -> indicateursPedagogie(tableauDeBordController.chargerPedagogie(annee.getId()));
            // annee may be null for this section, which is why it is not passed.
            case ADMINISTRATION -> indicateursAdministration(tableauDeBordController.chargerAdministration());
        };
        return ouverts(section, catalogue);
    }

    private List<Indicateur> ouverts(SectionTableauDeBord section, List<Indicateur> catalogue) {
        List<Indicateur> retenus = new ArrayList<>();
        // The position is the index in the catalogue, not in the kept list. For example, with
        // cards 0 to 3 and only 1 and 3 open, the result holds two cards.
        for (int position = 0; position < catalogue.size(); position++) {
            if (section.carteOuverte(position)) {
                retenus.add(catalogue.get(position));
            }
        }
        return retenus;
    }

    /** Cartes Scolarité : effectifs, inscriptions du mois, classes sans professeur et élèves sans photo. */
    private List<Indicateur> indicateursScolarite(IndicateursScolarite donnees) {
        List<String> libelles = SectionTableauDeBord.SCOLARITE.getLibelles();
        // Each entry's index must match its label's index in getLibelles and the position that
        // carteOuverte checks, so reorder these together.
        return List.of(
                new Indicateur(String.valueOf(donnees.totalEleves()), libelles.get(0), false, "users"),
                new Indicateur(String.valueOf(donnees.totalInscriptionsDuMois()), libelles.get(1), false, "user-plus"),
                new Indicateur(String.valueOf(donnees.nombreClassesSansProfesseur()), libelles.get(2),
                        donnees.nombreClassesSansProfesseur() > 0, "school"),
                new Indicateur(String.valueOf(donnees.totalElevesSansPhoto()), libelles.get(3),
                        donnees.totalElevesSansPhoto() > 0, "alert-triangle"));
    }

    /** Cartes Finance : l'évolution par rapport au mois précédent, quand elle existe, accompagne le libellé du montant du mois. */
    private List<Indicateur> indicateursFinance(IndicateursFinance donnees) {
        List<String> libelles = SectionTableauDeBord.FINANCE.getLibelles();
        return List.of(
                new Indicateur(FormatMonnaie.formater(donnees.encaisseMois()),
                        libelles.get(0) + evolutionLisible(donnees), false, "credit-card"),
                new Indicateur(String.valueOf(donnees.elevesNonEnRegle()),
                        libelles.get(1), donnees.elevesNonEnRegle() > 0, "alert-triangle"),
                new Indicateur(depensesLisibles(donnees),
                        libelles.get(2), donnees.budgetDepasse(), "wallet"),
                new Indicateur(String.valueOf(donnees.professeursEnAttenteRemuneration()),
                        libelles.get(3), donnees.professeursEnAttenteRemuneration() > 0, "graduation-cap"));
    }

    /** Cartes Pédagogie : évaluations, couverture des notes — saisies sur attendues — et classes prêtes. */
    private List<Indicateur> indicateursPedagogie(IndicateursPedagogie donnees) {
        List<String> libelles = SectionTableauDeBord.PEDAGOGIE.getLibelles();
        String notes = donnees.totalNotesSaisies() + " / " + donnees.totalNotesAttendues();
        // The card is tinted while entry is incomplete. For example, 45 saved of 60 expected shows
        // "45 / 60" tinted, while 60 / 60 and 0 / 0 are not tinted.
        boolean saisieIncomplete = donnees.totalNotesSaisies() < donnees.totalNotesAttendues();
        return List.of(
                new Indicateur(String.valueOf(donnees.totalEvaluations()), libelles.get(0), false, "file-text"),
                new Indicateur(notes, libelles.get(1), saisieIncomplete, "book"),
                new Indicateur(donnees.nombreClassesPretes() + " / " + donnees.nombreClasses(), libelles.get(2),
                        donnees.nombreClassesPretes() < donnees.nombreClasses(), "school"));
    }

    /** Cartes Administration : comptes actifs, dernière sauvegarde et nombre de sauvegardes. */
    private List<Indicateur> indicateursAdministration(IndicateursAdministration donnees) {
        List<String> libelles = SectionTableauDeBord.ADMINISTRATION.getLibelles();
        // A null count means no backup was ever made. Two days is not yet an alert; three days is.
        Long jours = donnees.joursDepuisDerniereSauvegarde();
        String derniere = donnees.derniereSauvegarde() == null ? Messages.texte("tableauDeBord.aucune")
                : FormatHorodatage.formater(donnees.derniereSauvegarde());
        // Sauvegarde de plus de deux jours ou jamais réalisée : la carte passe en alerte.
        boolean sauvegardeAncienne = jours == null || jours > 2;
        return List.of(
                new Indicateur(String.valueOf(donnees.comptesActifs()), libelles.get(0), false, "users"),
                new Indicateur(derniere, libelles.get(1), sauvegardeAncienne, "save"),
                new Indicateur(String.valueOf(donnees.nombreSauvegardes()), libelles.get(2), false, "save"));
    }

    /** Tendance à afficher avec le montant du mois — vide quand aucune évolution n'est disponible. */
    private String evolutionLisible(IndicateursFinance donnees) {
        Double evolution = donnees.evolutionEncaissementPourcent();
        if (evolution == null) {
            return "";
        }
        // The value is signed and rounded to a whole percent in the UI locale: 12.4 gives "+12",
        // -3.6 gives "-4", and 0.2 gives "+0".
        return " " + Messages.texte("tableauDeBord.evolutionMois", String.format(Messages.locale(), "%+.0f", evolution));
    }

    /** Dépenses de l'année — accompagnées du budget quand il est défini. */
    private String depensesLisibles(IndicateursFinance donnees) {
        // A budget of zero or less counts as undefined, and only the spending is shown.
        if (donnees.budgetAnnee() <= 0) {
            return FormatMonnaie.formater(donnees.depensesAnnee());
        }
        // Spending is shown without the currency and the budget with it, so the unit appears once
        // after the pair.
        return FormatMonnaie.formaterSansDevise(donnees.depensesAnnee())
                + " / " + FormatMonnaie.formater(donnees.budgetAnnee());
    }

    /** Met à jour le sous-titre puis reconstruit les sections avec les chiffres chargés (fil Swing). */
    private void appliquer(ResultatTableauDeBord resultat) {
        // An incident on the year takes priority over the year label in the subtitle.
        if (resultat.incidentAnnee() != null) {
            sousTitre.setText(Messages.texte("tableauDeBord.donneesIndisponibles", resultat.incidentAnnee()));
        } else {
            sousTitre.setText(resultat.libelleAnnee() != null
                    ? Messages.texte("tableauDeBord.anneeScolaire", resultat.libelleAnnee())
                    : aucuneAnnee());
        }
        // Sections are rebuilt from scratch on each load. revalidate and repaint are needed
        // because the children change after the panel is already on screen.
        corps.removeAll();
        for (ResultatSection section : resultat.sections()) {
            corps.add(construireSection(section));
        }
        corps.revalidate();
        corps.repaint();
    }

    /** État affiché pendant le chargement : chaque section proposée, avec ses cartes d'attente. */
    private void afficherEtatChargement() {
        sousTitre.setText(Messages.texte("tableauDeBord.chargement"));
        // Only the constructor calls this, before the panel is shown, which is why there is no
        // revalidate here.
        corps.removeAll();
        for (SectionTableauDeBord section : sections) {
            corps.add(construireSection(ResultatSection.enAttente(section)));
        }
    }

    /** Construit une section : son titre de catégorie, son anomalie éventuelle, puis une {@link GrilleCartes}. */
    private JPanel construireSection(ResultatSection resultat) {
        JPanel panneau = new JPanel();
        panneau.setOpaque(false);
        panneau.setLayout(new BoxLayout(panneau, BoxLayout.Y_AXIS));
        panneau.setAlignmentX(LEFT_ALIGNMENT);
        panneau.setBorder(new EmptyBorder(0, 0, 22, 0));

        // Titre de catégorie peu voyant : il regroupe les cartes sans rivaliser avec les indicateurs.
        JLabel titre = new JLabel(resultat.section().getTitre().toUpperCase(Messages.locale()));
        titre.setFont(titre.getFont().deriveFont(Font.BOLD, 11.5f));
        titre.setForeground(AppTheme.TEXT_MUTED);
        titre.setAlignmentX(LEFT_ALIGNMENT);
        titre.setBorder(new EmptyBorder(0, 2, 8, 0));
        panneau.add(titre);

        // L'anomalie d'une section n'efface pas ses cartes : les valeurs restent à « — » et le
        // message s'affiche au-dessus.
        if (resultat.anomalie() != null) {
            panneau.add(construireLigneAnomalie(resultat.anomalie()));
        }
        JPanel grille = new JPanel(new GrilleCartes(16, 16)) {
            @Override
            public Dimension getMaximumSize() {
                // Toute la largeur disponible, mais pas plus que la hauteur préférée : BoxLayout
                // n'étire donc pas la grille en vertical.
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        grille.setOpaque(false);
        grille.setAlignmentX(LEFT_ALIGNMENT);
        // One KpiCard per indicator, in list order. An empty list leaves an empty grid under the
        // title.
        for (Indicateur indicateur : resultat.indicateurs()) {
            grille.add(new KpiCard(indicateur.valeur(), indicateur.libelle(),
                    indicateur.alerte(), indicateur.nomIcone()));
        }
        panneau.add(grille);
        return panneau;
    }

    /**
     * Corps du tableau de bord : suit exactement la largeur du volet d'affichage et défile en
     * vertical selon sa hauteur préférée.
     */
    private static class CorpsDefilant extends JPanel implements Scrollable {
        @Override
        public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

        /**
         * Equal to the 16 set on the vertical scrollbar in the constructor; keep the two values
         * the same.
         */
        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) { return 16; }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // A block scroll moves by one page, meaning the visible height.
            return visible.height;
        }

        /**
         * Tracking the width keeps the body exactly as wide as the viewport, so the card grids
         * wrap to that width.
         */
        @Override
        public boolean getScrollableTracksViewportWidth() { return true; }

        /**
         * Not tracking the height lets the body grow to its preferred height and scroll
         * vertically.
         */
        @Override
        public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /** Ligne d'anomalie d'une section, affichée au-dessus de ses cartes. */
    private JComponent construireLigneAnomalie(String message) {
        JLabel label = new JLabel(message);
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 12.5f));
        label.setForeground(AppTheme.DANGER_FG);
        label.setIcon(IconeFactory.get("alert-triangle", 16, AppTheme.DANGER_FG));
        label.setIconTextGap(8);
        label.setAlignmentX(LEFT_ALIGNMENT);
        label.setBorder(new EmptyBorder(0, 2, 8, 0));
        return label;
    }
}
