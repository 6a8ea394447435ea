package com.telbeVo.uikit.table;

import com.telbeVo.langues.Messages;
import com.telbeVo.uikit.components.EnteteEcran;
import com.telbeVo.views.reusables.RoundedPanel;
import com.telbeVo.uikit.forms.FiltreBar;
import com.telbeVo.uikit.theme.UiTheme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;

import raven.swingpack.JPagination;

/**
 * Squelette commun aux écrans « liste d'entités ».
 *
 * <p>En-tête (eyebrow + titre + action principale), barre de filtres et
 * tableau stylisé intégré. Les boutons d'action reçoivent leur comportement
 * via {@code setOnAfficher} / {@code setOnModifier} / {@code setOnSupprimer}
 * sans modifier le squelette.</p>
 */
public class EntityScreenPanel extends JPanel {

    private final FiltreBar filtreBar;
    private final JPanel actionButtons;
    private final JPanel headerActionZone; // bouton principal à droite du titre
    private final JPanel top;
    private final JTable table;
    private final DefaultTableModel tableModel;

    private final JButton btnAfficher;
    private final JButton btnModifier;
    private final JButton btnSupprimer;

    private final JLabel countLabel;
    private final JLabel totalLabel;
    private JButton actionPrincipale; // bouton d'action de l'en-tête (Enter déclenche celui-ci)
    private JComponent zoneFiltreActuelle; // zone placée au Center de top (filtre par défaut ou
                                           // zone personnalisée remplaçant le filtre)
    private final JPanel piedTableau;    // pied sous le tableau : pagination puis total
    private final JPanel bottom;
    private final JPanel zonePagination;  // masquée tant que la liste tient sur une page
    private JPagination pagination;
    /**
     * Stays 0 until activerPagination, then at least 1. nombreDePages and afficherPage divide or
     * multiply by it, so they only run once pagination exists.
     */
    private int tailleDePage;

    // Données complètes : la pagination découpe cette source page par page.
    private Object[][] toutesLesLignes = new Object[0][];
    /**
     * Never null: setTableModel replaces a null column array or a null row array with an empty
     * one, so later code can read their lengths without checks.
     */
    private String[] colonnesCourantes = new String[0];
    private boolean majPaginationEnCours; // garde : ignore les notifications de la pagination pendant sa mise à jour

    public EntityScreenPanel(String eyebrow, String titre) {
        setLayout(new BorderLayout());
        setOpaque(false);
        setBorder(new EmptyBorder(24, 28, 20, 28));

        // ========== En-tête ========================================================
        JPanel headerTexte = EnteteEcran.construireTexte(eyebrow, titre, null);
        headerActionZone = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        headerActionZone.setOpaque(false);
        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.add(headerTexte, BorderLayout.WEST);
        header.add(headerActionZone, BorderLayout.EAST);
        header.setBorder(new EmptyBorder(0, 0, 14, 0));

        // FiltreBar au centre du top
        filtreBar = new FiltreBar();
        JPanel topLocal = new JPanel(new BorderLayout());
        topLocal.setOpaque(false);
        topLocal.add(header, BorderLayout.NORTH);
        topLocal.add(filtreBar, BorderLayout.CENTER);
        topLocal.setBorder(new EmptyBorder(0, 0, 8, 0));

        this.top = topLocal;
        this.zoneFiltreActuelle = filtreBar;

        // ========== Barre d'actions + tableau ======================================
        JPanel actionBar = new JPanel(new BorderLayout());
        actionBar.setOpaque(false);
        actionBar.setBorder(new EmptyBorder(16, 0, 10, 0));

        actionButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        actionButtons.setOpaque(false);

        btnAfficher = new JButton(Messages.texte("commun.action.afficher"));
        btnModifier = new JButton(Messages.texte("commun.action.modifier"));
        btnSupprimer = new JButton(Messages.texte("commun.action.supprimer"));

        for (JButton b : new JButton[]{btnAfficher, btnModifier, btnSupprimer}) {
            // No row is selected when the panel is built, so the contextual actions start
            // disabled.
            b.setEnabled(false);
            actionButtons.add(b);
        }

        countLabel = new JLabel();
        countLabel.setFont(UiTheme.police(12.5f));
        countLabel.setForeground(UiTheme.TEXT_MUTED);

        actionBar.add(actionButtons, BorderLayout.WEST);
        actionBar.add(countLabel, BorderLayout.EAST);

        // Read-only cells, so a double click never opens an editor over the data.
        tableModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) { return false; }
        };

        table = new JTable(tableModel);
        table.setRowHeight(38);
        table.setFillsViewportHeight(true);
        table.setBackground(UiTheme.SURFACE);
        table.setForeground(UiTheme.TEXT);
        table.setGridColor(UiTheme.DIVIDER);
        // With single selection, indexGlobalSelectionne always refers to one row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setSelectionBackground(UiTheme.ACCENT_HOVER);
        table.setSelectionForeground(UiTheme.TEXT);
        table.getSelectionModel().addListSelectionListener(this::surChangementSelection);
        // View column order stays equal to the order of the colonnes array.
        table.getTableHeader().setReorderingAllowed(false);

        RoundedPanel tableWrap = new RoundedPanel(10);
        tableWrap.setLayout(new BorderLayout());
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(UiTheme.SURFACE);
        tableWrap.add(table.getTableHeader(), BorderLayout.NORTH);
        tableWrap.add(scroll, BorderLayout.CENTER);

        bottom = new JPanel(new BorderLayout());
        bottom.setOpaque(false);
        bottom.add(actionBar, BorderLayout.NORTH);
        bottom.add(tableWrap, BorderLayout.CENTER);

        // ========== Total (bas du tableau) =========================================
        totalLabel = new JLabel();
        totalLabel.setFont(UiTheme.police(13.5f));
        totalLabel.setForeground(UiTheme.ACCENT_200);
        totalLabel.setBorder(new EmptyBorder(10, 4, 0, 4));
        totalLabel.setVisible(false); // masqué tant qu'aucun texte n'est défini

        // ========== Pagination (au-dessus du total) ================================
        // Masquée tant que la liste tient sur une page ou que la pagination n'est
        // pas activée (activerPagination).
        zonePagination = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 8));
        zonePagination.setOpaque(false);
        zonePagination.setVisible(false);

        // Pied du tableau : pagination au-dessus, total en dessous.
        piedTableau = new JPanel(new BorderLayout());
        piedTableau.setOpaque(false);
        piedTableau.add(zonePagination, BorderLayout.NORTH);
        piedTableau.add(totalLabel, BorderLayout.SOUTH);
        bottom.add(piedTableau, BorderLayout.SOUTH);

        add(top, BorderLayout.NORTH);
        add(bottom, BorderLayout.CENTER);
    }

    // ========== Gestion de la sélection (Boutons actions) =============

    private void surChangementSelection(ListSelectionEvent e) {
        // Skips the intermediate events of a drag selection, so the buttons are updated once the
        // selection settles.
        if (e.getValueIsAdjusting()) return;
        appliquerEtatSelection(table.getSelectedRow() >= 0);
    }

    /**
     * Active/désactive l'ensemble des boutons d'action contextuels (Afficher,
     * Modifier, Supprimer et ceux ajoutés via {@link #addActionBarButton}) selon
     * la sélection courante. Surchargeable par les Screens qui nécessitent une
     * logique supplémentaire sur la sélection.
     */
    protected void appliquerEtatSelection(boolean selection) {
        // Covers every component currently in the action bar, including buttons from
        // addActionBarButton. Buttons taken out by retirer* are no longer updated.
        for (Component c : actionButtons.getComponents()) {
            c.setEnabled(selection);
        }
    }

    /** Bouton d'action principal placé à droite du titre ; devient le bouton par défaut (Enter). */
    public void definirActionPrincipale(JButton bouton) {
        headerActionZone.removeAll();
        if (bouton != null) headerActionZone.add(bouton);
        this.actionPrincipale = bouton;
        headerActionZone.revalidate();
        headerActionZone.repaint();
        // Before the panel is in a window there is no root pane. addNotify then sets the default
        // button. A null button empties the zone but leaves any earlier default button in place.
        if (isDisplayable() && getRootPane() != null && bouton != null) {
            getRootPane().setDefaultButton(bouton);
        }
    }

    /**
     * L'action de l'en-tête, déclenchée par Enter.
     */
    public JButton getActionPrincipale() {
        return actionPrincipale;
    }

    /**
     * Une fois le panneau dans l'arbre, le bouton d'en-tête devient le bouton
     * par défaut de la fenêtre (Enter).
     */
    @Override
    public void addNotify() {
        // Covers the case where definirActionPrincipale ran before the panel was added to a
        // window.
        super.addNotify();
        if (actionPrincipale != null && getRootPane() != null) {
            getRootPane().setDefaultButton(actionPrincipale);
        }
    }

    /**
     * Retire le tableau et place l'en-tête (zone de filtre comprise) au centre.
     */
    public void masquerLeTableau() {
        // Drops the action bar, the table and its footer. The top then fills the remaining space.
        // No method shown puts bottom back.
        remove(bottom);
        remove(top);

        add(top, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    // ========== Filtres ===============================================

    /** Ajoute un champ (label + composant) à la FiltreBar. */
    public void ajouterChampFiltre(String label, JComponent champ) {
        filtreBar.ajouterChamp(label, champ);
    }

    /** Ajoute un bouton d'action à la FiltreBar (à droite). */
    public void ajouterActionFiltre(JButton bouton) {
        filtreBar.ajouterAction(bouton);
    }

    /** Remplace la zone de filtre (Center du top) par un panneau personnalisé. */
    public void setZoneFiltrePersonnalisee(JComponent composant) {
        // After a replacement, ajouterChampFiltre and ajouterActionFiltre still add to filtreBar,
        // which is no longer displayed.
        top.remove(zoneFiltreActuelle);
        top.add(composant, BorderLayout.CENTER);
        zoneFiltreActuelle = composant;
        top.revalidate();
        top.repaint();
    }

    // ========== Tableau ===============================================

    /**
     * Alimente le tableau avec les lignes {@code lignes} ; sans pagination, tout
     * est affiché. <b>Avec pagination active, {@code lignes} devient la source
     * complète que la pagination découpe page par page</b>, et l'affichage
     * revient à la première page.
     */
    public void setTableModel(String[] colonnes, Object[][] lignes) {
        this.colonnesCourantes = colonnes != null ? colonnes : new String[0];
        this.toutesLesLignes = lignes != null ? lignes : new Object[0][];
        // Without pagination the table shows every row, with no copy into pages.
        if (pagination == null) {
            // Sans pagination : une seule page regroupant toutes les lignes d'origine.
            tableModel.setDataVector(toutesLesLignes, colonnesCourantes);
            return;
        }
        // Avec pagination : >= 1 page quoi qu'il arrive (la liste peut être vide).
        int nombreDePages = nombreDePages();
        // Setting the flag before the two pagination calls and clearing it in finally means an
        // exception cannot leave the change listener muted for good.
        majPaginationEnCours = true;
        try {
            // Les notifications émises ici sont ignorées ; la page 1 est affichée ensuite.
            pagination.setPageRange(1, nombreDePages);
            pagination.setSelectedPage(1);
        } finally {
            majPaginationEnCours = false;
        }
        // A single page needs no page selector.
        zonePagination.setVisible(nombreDePages > 1);
        afficherPage(1);
    }

    /**
     * Active la pagination pour ce tableau (sans effet si elle l'est déjà).
     *
     * @param tailleDePage nombre maxi de lignes par page (au moins 1).
     */
    public void activerPagination(int tailleDePage) {
        if (pagination != null) {
            return;
        }
        // A size of 0 or less becomes 1, which keeps the page count division well defined.
        this.tailleDePage = Math.max(1, tailleDePage);
        pagination = new JPagination();
        // A valid 1..1 range exists before any data arrives; setTableModel widens it later.
        pagination.setPageRange(1, 1);
        // Ignores notifications raised while setTableModel resets the range and page. Without the
        // guard, each such notification would rebuild the model once more before the final
        // afficherPage(1).
        pagination.addChangeListener(e -> { if (!majPaginationEnCours) afficherPage(pagination.getSelectedPage()); });
        zonePagination.add(pagination);
        // Si des colonnes existaient déjà (setTableModel appelé avant l'activation),
        // repaginer maintenant les mêmes données avec la taille de page choisie.
        if (colonnesCourantes.length > 0) {
            setTableModel(colonnesCourantes, toutesLesLignes);
        }
    }

    /** Vrai si la pagination a été activée sur ce tableau. */
    public boolean estPagine() {
        return pagination != null;
    }

    /**
     * Ligne SÉLECTIONNÉE -> index DANS {@link #toutesLesLignes}, ou -1 sans sélection.
     * Sans pagination : suit juste le tri de la table. Avec pagination : ajoute
     * (page - 1) * taille-de-page, car la table montre une page mais les données
     * complètes gardent l'ordre d'origine.
     */
    public int indexGlobalSelectionne() {
        return indexGlobalDeLaLigne(table.getSelectedRow());
    }

    /**
     * Comme {@link #indexGlobalSelectionne} mais pour une ligne VUE quelconque ;
     * -1 si la ligne est hors du tableau.
     */
    public int indexGlobalDeLaLigne(int ligneVue) {
        // The bounds are the row count of the current page, not of the full list.
        if (ligneVue < 0 || ligneVue >= table.getRowCount()) {
            return -1;
        }
        int indexDansLaPage = table.convertRowIndexToModel(ligneVue);
        if (pagination == null) {
            return indexDansLaPage;
        }
        // Example: page 3, page size 20, row 5 within the page gives (3 - 1) * 20 + 5 = 45. Any
        // sort only reorders rows inside the current page, because the model holds just that page.
        return (pagination.getSelectedPage() - 1) * tailleDePage + indexDansLaPage;
    }

    /**
     * Aller à la page N, bornée aux pages existantes. Sans effet si la
     * liste n'est pas paginée.
     */
    void allerALaPage(int page) {
        if (pagination != null) {
            // Example with 3 pages: 0 becomes 1 and 9 becomes 3. Outside setTableModel the flag is
            // false, so the listener then shows the chosen page.
            pagination.setSelectedPage(Math.max(1, Math.min(page, nombreDePages())));
        }
    }

    private int nombreDePages() {
        // Examples: 45 rows at 20 per page gives ceil(2.25) = 3 pages. 0 rows gives 0, raised to 1
        // so the page range never becomes empty.
        return Math.max(1, (int) Math.ceil(toutesLesLignes.length / (double) tailleDePage));
    }

    /** N'affiche que la tranche de lignes de la page {@code page}. */
    private void afficherPage(int page) {
        // Example: 45 rows, page 3, size 20 gives debut 40 and fin 45. On an empty list, page 1
        // gives debut 0 and fin 0, so an empty page is shown.
        int debut = (page - 1) * tailleDePage;
        int fin = Math.min(debut + tailleDePage, toutesLesLignes.length);
        Object[][] pageCourante = debut < fin
                ? Arrays.copyOfRange(toutesLesLignes, debut, fin)
                : new Object[0][];
        tableModel.setDataVector(pageCourante, colonnesCourantes);
        // Changer de page change aussi ce que « la ligne sélectionnée » désigne :
        // vide la sélection et relâche les boutons contextuels pour qu'ils ne
        // restent pas activés sur une sélection devenue invisible.
        table.clearSelection();
        // Called directly so that overrides of appliquerEtatSelection also see false when no
        // selection event is fired, for example when nothing was selected before.
        appliquerEtatSelection(false);
    }

    public JTable getTable() { return table; }
    public DefaultTableModel getTableModel() { return tableModel; }
    public void setRowCountLabel(String texte) { countLabel.setText(texte); }

    /**
     * Texte en bas du tableau. Masqué s'il est nul ou vide.
     */
    public void setTotalLabel(String texte) {
        totalLabel.setText(texte);
        // A whitespace-only text is hidden as well, although it is still stored in the label.
        totalLabel.setVisible(texte != null && !texte.isBlank());
    }

    public void setOnAfficher(Runnable r)   { remplacerAction(btnAfficher, r); }
    public void setOnModifier(Runnable r)   { remplacerAction(btnModifier, r); }
    public void setOnSupprimer(Runnable r)  { remplacerAction(btnSupprimer, r); }

    /**
     * Retire le bouton Modifier de la barre d'actions.
     */
    public void retirerModifier() {
        retirerDeLaBarre(btnModifier);
    }

    /**
     * Retire le bouton Supprimer de la barre d'actions.
     */
    public void retirerSupprimer() {
        retirerDeLaBarre(btnSupprimer);
    }

    public void retirerAfficher() {
        retirerDeLaBarre(btnAfficher);
    }

    private void retirerDeLaBarre(JButton bouton) {
        actionButtons.remove(bouton);
        actionButtons.revalidate();
        actionButtons.repaint();
    }

    /**
     * Remplace tous les ActionListener d'un bouton par la nouvelle action.
     */
    private void remplacerAction(JButton bouton, Runnable r) {
        // Every listener is removed, including any added through getBoutonAfficher and similar
        // getters, so repeated setOn* calls keep exactly one action.
        for (ActionListener l : bouton.getActionListeners()) {
            bouton.removeActionListener(l);
        }
        bouton.addActionListener(e -> r.run());
    }
    /**
     * A new button starts in the state matching the current selection, then follows
     * appliquerEtatSelection.
     */
    public void addActionBarButton(JButton bouton) { bouton.setEnabled(table.getSelectedRow() >= 0); actionButtons.add(bouton); }

    protected JButton getBoutonAfficher()     { return btnAfficher; }
    protected JButton getBoutonModifier()     { return btnModifier; }
    protected JButton getBoutonSupprimer()    { return btnSupprimer; }
    protected JPanel getPanneauActionsContextuelles()   { return actionButtons; }
    protected FiltreBar getFiltreBar()        { return filtreBar;   }
}
