package com.telbeVo.views.auditViews;

import com.telbeVo.controllers.AuditController;
import com.telbeVo.controllers.RapportController;
import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.EvenementAudit;
import com.telbeVo.services.AuditService;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.uikit.pickers.CalendarDatePicker;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.FormatHorodatage;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.PickerFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Consultation du journal d'audit : chronologie des actions filtrée par période, par
 * utilisateur et par type d'action. Le journal est en lecture seule.
 */
public class JournalAuditPane extends EcranEntiteTelbeVo {

    /** Libellé du bouton « Afficher » traduit. */
    private static String libelleAfficher() {
        return Messages.texte("commun.action.afficher");
    }

    /** Entrée « toutes les actions » du filtre traduite. */
    private static String toutesLesActions() {
        return Messages.texte("audit.filtre.toutesActions");
    }

    /** Libellé d'état « en cours » (bouton et compteur) traduit. */
    private static String libelleEnCours() {
        return Messages.texte("commun.statut.chargement");
    }

    private final AuditController auditController = new AuditController();
    private final RapportController rapportController = new RapportController();

    private final CalendarDatePicker champDebut;
    private final CalendarDatePicker champFin;
    private final JTextField champUtilisateur;
    private final JComboBox<String> champAction;

    private final JButton boutonAfficher;
    private final JButton boutonExporter;

    /** Nombre d'événements par page. */
    private static final int LIGNES_PAR_PAGE = 50;

    /** Les événements consultés (même ordre que le modèle). */
    private final List<EvenementAudit> evenementsAffiches = new ArrayList<>();

    /** Bornes de la période des événements consultés. */
    private LocalDateTime debutAffiche;
    private LocalDateTime finAffiche;

    public JournalAuditPane() {
        super(Messages.texte("fenetre.menu.administration"), Messages.texte("audit.titre"));
        // Pagination must be on before the first setTableModel call, so the first load is already
        // split into pages of LIGNES_PAR_PAGE rows.
        activerPagination(LIGNES_PAR_PAGE);

        champDebut = PickerFactory.creerDatePicker();
        champFin = PickerFactory.creerDatePicker();
        champUtilisateur = new JTextField();
        champAction = new JComboBox<>();
        // Entrée neutre en tête : « ne pas filtrer par action » (toutes les actions).
        champAction.addItem(toutesLesActions());
        for (final String action : AuditService.actionsConnues()) {
            champAction.addItem(action);
        }
        // Les actions sont stockées en CODE mais affichées dans LA LANGUE DE
        // L'UTILISATEUR. Le rendu traduit le code ; l'entrée « toutes les
        // actions » (qui n'est pas un code) reste telle quelle.
        champAction.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> liste, Object valeur,
                    int index, boolean selectionne, boolean focus) {
                java.awt.Component rendu = super.getListCellRendererComponent(liste, valeur, index, selectionne, focus);
                // The neutral entry is not an action code, so it is shown as is and never passed
                // to actionAudit. Every other entry is a code and is shown translated.
                if (valeur instanceof String code && !toutesLesActions().equals(code)) {
                    setText(LibellesMetier.actionAudit(code));
                }
                return rendu;
            }
        });

        ajouterChampFiltre(Messages.texte("commun.champ.dateDebut"), champDebut);
        ajouterChampFiltre(Messages.texte("commun.champ.dateFin"), champFin);
        ajouterChampFiltre(Messages.texte("audit.champ.utilisateur"), champUtilisateur);
        ajouterChampFiltre(Messages.texte("audit.champ.action"), champAction);

        // Par défaut : le dernier mois roulant.
        champDebut.setDate(LocalDate.now().minusMonths(1));
        champFin.setDate(LocalDate.now());

        boutonAfficher = new BoutonActionPrincipale(libelleAfficher(),
                IconeFactory.get("search", 16, Color.WHITE));
        boutonAfficher.addActionListener(e -> rafraichir());
        // Alt+R triggers the refresh.
        boutonAfficher.setMnemonic(KeyEvent.VK_R);
        setBoutonPrincipal(boutonAfficher);

        boutonExporter = new JButton(Messages.texte("audit.action.exporter"),
                IconeFactory.get("file-text", 16, AppTheme.TEXT));
        boutonExporter.addActionListener(e -> exporterPdf());
        boutonExporter.setToolTipText(Messages.texte("audit.infobulle.exporter"));
        addActionBarButton(boutonExporter);

        // Le journal est en lecture seule : « Modifier » et « Supprimer »
        // affichent une explication.
        setOnAfficher(this::afficherDetails);
        // Edit and delete stay wired but only explain that the journal cannot be changed.
        setOnModifier(this::expliquerLectureSeule);
        setOnSupprimer(this::expliquerLectureSeule);

        // The first query runs at construction, using the default one-month period.
        rafraichir();
    }

    /** Consulte le journal et le projette dans la table (la pagination découpe ensuite). */
    @Override
    public void rafraichir() {
        final LocalDate debut = champDebut.getDate();
        final LocalDate fin = champFin.getDate();
        // The order is checked only when both dates are set. An empty date leaves that side of the
        // period open and is passed on as null.
        if (debut != null && fin != null && debut.isAfter(fin)) {
            JOptionPane.showMessageDialog(this, Messages.texte("audit.erreur.periodeInvalide"),
                    Messages.texte("audit.titre.periodeInvalide"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        final LocalDateTime instantDebut = debut == null ? null : debut.atStartOfDay();
        // LocalTime.MAX makes the end date inclusive. An end date of the 10th covers events up to
        // 23:59:59.999999999 that day, whereas atStartOfDay would drop the whole last day.
        final LocalDateTime instantFin = fin == null ? null : fin.atTime(LocalTime.MAX);
        final String utilisateur = champUtilisateur.getText().trim();
        // « Toutes les actions » (entrée neutre) n'est PAS un type d'action à filtrer :
        // on passe alors null pour ne pas filtrer du tout.
        final String action = toutesLesActions().equals(champAction.getSelectedItem())
                ? null : (String) champAction.getSelectedItem();

        // The button stays disabled while the query runs, so a second click cannot start an
        // overlapping query. The last callback below restores it.
        setRowCountLabel(libelleEnCours());
        boutonAfficher.setEnabled(false);
        boutonAfficher.setText(libelleEnCours());
        TacheAsync.executer(this, () -> auditController.consulter(instantDebut, instantFin,
                        utilisateur.isEmpty() ? null : utilisateur, action),
                evenements -> {
                    // The list and the period bounds are replaced together in the success callback
                    // only. The export always describes exactly what is on screen, and a failed
                    // query leaves the previous result in place.
                    evenementsAffiches.clear();
                    evenementsAffiches.addAll(evenements);
                    debutAffiche = instantDebut;
                    finAffiche = instantFin;
                    // Row i of the model is event i of evenementsAffiches. evenementSelectionne
                    // relies on this shared order to map a selected row back to its event.
                    final Object[][] lignes = new Object[evenements.size()][];
                    for (int i = 0; i < evenements.size(); i++) {
                        final EvenementAudit e = evenements.get(i);
                        // L'action est stockée en CODE : l'afficher traduit dans la langue de
                        // l'utilisateur.
                        lignes[i] = new Object[] {
                                FormatHorodatage.formater(e.getDateHeure()),
                                valeurOuTiret(e.getNomUtilisateur()),
                                valeurOuTiret(e.getRole()),
                                valeurOuTiret(LibellesMetier.actionAudit(e.getAction())),
                                valeurOuTiret(e.getDetails())};
                    }
                    setTableModel(new String[] {
                            Messages.texte("audit.colonne.dateHeure"), Messages.texte("audit.champ.utilisateur"),
                            Messages.texte("audit.colonne.roles"), Messages.texte("audit.champ.action"),
                            Messages.texte("audit.colonne.detail")}, lignes);
                    // This count is the total number of events returned, not the number of rows on
                    // the current page.
                    setRowCountLabel(Messages.texte("audit.compte", evenements.size()));
                },
                () -> {
                    boutonAfficher.setEnabled(true);
                    boutonAfficher.setText(libelleAfficher());
                });
    }

    /** Affiche le détail de l'événement sélectionné. */
    private void afficherDetails() {
        final EvenementAudit evenement = evenementSelectionne();
        if (evenement == null) {
            return;
        }
        final String details = Messages.texte("audit.details.corps",
                FormatHorodatage.formater(evenement.getDateHeure()),
                valeurOuTiret(evenement.getNomUtilisateur()),
                valeurOuTiret(evenement.getRole()),
                // L'action est stockée en code : l'afficher traduite.
                valeurOuTiret(LibellesMetier.actionAudit(evenement.getAction())),
                valeurOuTiret(evenement.getEntite())
                        + (evenement.getIdEntite() != null ? " #" + evenement.getIdEntite() : ""))
                + "\n\n" + valeurOuTiret(evenement.getDetails());
        JOptionPane.showMessageDialog(this, details, Messages.texte("audit.details.titre"), JOptionPane.INFORMATION_MESSAGE);
    }

    /** « Modifier » et « Supprimer » expliquent que le journal est en lecture seule. */
    private void expliquerLectureSeule() {
        JOptionPane.showMessageDialog(this,
                Messages.texte("audit.lectureSeule"),
                Messages.texte("audit.titre.lectureSeule"), JOptionPane.INFORMATION_MESSAGE);
    }

    /** Génère le PDF du journal affiché, puis l'ouvre dans le lecteur du système. */
    private void exporterPdf() {
        if (evenementsAffiches.isEmpty()) {
            JOptionPane.showMessageDialog(this, Messages.texte("audit.erreur.rienAExporter"),
                    Messages.texte("audit.titre.exportImpossible"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The export works on a snapshot, so a refresh finishing during PDF generation cannot
        // change the list being written.
        final List<EvenementAudit> aExporter = List.copyOf(evenementsAffiches);
        final String periode = Messages.texte("audit.periode",
                FormatHorodatage.formater(debutAffiche),
                FormatHorodatage.formater(finAffiche));
        TacheAsync.executer(this,
                () -> rapportController.genererJournalAuditPdf(aExporter, periode),
                rapportController::ouvrirPdf);
    }

    private EvenementAudit evenementSelectionne() {
        // This index spans all pages, not just the visible one. A negative value, or one past the
        // list after a reload, returns null, and the callers then do nothing.
        final int index = indexGlobalSelectionne();
        return index >= 0 && index < evenementsAffiches.size()
                ? evenementsAffiches.get(index) : null;
    }

    private static String valeurOuTiret(String valeur) {
        // Blank strings, not only null, are shown as "-" so empty cells stay visibly empty.
        return valeur == null || valeur.isBlank() ? "-" : valeur;
    }
}
