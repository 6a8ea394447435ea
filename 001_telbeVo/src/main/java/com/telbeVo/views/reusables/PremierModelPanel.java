/*
 * Builds a reusable list screen: a breadcrumb and title header, a rounded filter area, an action
 * bar with view, edit and delete buttons plus a row count, a read-only single-selection table, and
 * an optional total line under it. Callers fill the filter area with addFilterField,
 * addFullWidthFilterField and addFilterAction, or replace it whole with setCustomFilterArea. They
 * load data through setTableModel or the exposed model, and attach handlers with the setOn
 * methods. Table selection drives the enabled state of every action-bar button. The first filter
 * field added gets the menu-shortcut+F binding, and the button given to setBoutonPrincipal gets
 * menu-shortcut+S and becomes the root pane's default button once the panel is displayable.
 */
package com.telbeVo.views.reusables;

import com.telbeVo.langues.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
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

public class PremierModelPanel extends JPanel {

    private final JPanel filterGrid;
    /**
     * Starts with the JPanel default FlowLayout and is switched to GridBagLayout by the first
     * addFullWidthFilterField call.
     */
    private final JPanel filterFullWidthRows;
    private final JPanel filterActionsPanel;
    private final JPanel actionButtons;
    private final JTable table;
    private final DefaultTableModel tableModel;
    private final JButton btnView;
    private final JButton btnEdit;
    private final JButton btnDelete;
    private final JLabel totalLabel;
    private final JLabel countLabel;
    private final JPanel top;
    /**
     * Tracks which component currently sits in the CENTER of top, so setCustomFilterArea knows
     * what to remove.
     */
    private JComponent zoneFiltreActuelle;
    /**
     * Kept so addNotify can make it the default button later, when a root pane exists.
     */
    private JButton boutonPrincipal;
    /**
     * Only the first field registered by either add method is stored and receives the search
     * shortcut.
     */
    private JComponent premierChampFiltre;

    public PremierModelPanel(String breadcrumb, String title) {
        super(new BorderLayout());
        setBackground(AppTheme.BACKGROUND);
        setBorder(new EmptyBorder(24, 28, 20, 28));

        // ---- Header ----
        JPanel header = new JPanel();
        header.setOpaque(false);
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));

        JLabel crumb = new JLabel(breadcrumb);
        crumb.setFont(crumb.getFont().deriveFont(Font.PLAIN, 12f));
        crumb.setForeground(AppTheme.TEXT_MUTED);
        crumb.setAlignmentX(LEFT_ALIGNMENT);

        JLabel titleLbl = new JLabel(title);
        titleLbl.setFont(titleLbl.getFont().deriveFont(Font.PLAIN, 24f));
        titleLbl.setForeground(AppTheme.TEXT);
        titleLbl.setAlignmentX(LEFT_ALIGNMENT);

        header.add(crumb);
        header.add(titleLbl);
        header.setBorder(new EmptyBorder(0, 0, 14, 0));

        // ---- Filter panel ----
        RoundedPanel filterPanel = new RoundedPanel(10);
        filterPanel.setLayout(new BorderLayout());

        // Zero rows with four columns means fields fill left to right and a fifth field starts a
        // second row.
        filterGrid = new JPanel(new GridLayout(0, 4, 14, 12));
        filterGrid.setOpaque(false);

        filterFullWidthRows = new JPanel();
        filterFullWidthRows.setOpaque(false);
        filterFullWidthRows.setBorder(new EmptyBorder(12, 0, 0, 0));

        filterActionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        filterActionsPanel.setOpaque(false);
        filterActionsPanel.setBorder(new EmptyBorder(16, 0, 0, 0));

        JPanel filterGridAndFullWidth = new JPanel(new BorderLayout());
        filterGridAndFullWidth.setOpaque(false);
        filterGridAndFullWidth.add(filterGrid, BorderLayout.NORTH);
        filterGridAndFullWidth.add(filterFullWidthRows, BorderLayout.SOUTH);

        filterPanel.add(filterGridAndFullWidth, BorderLayout.CENTER);
        filterPanel.add(filterActionsPanel, BorderLayout.SOUTH);

        // ---- Action bar above table ----
        JPanel actionBar = new JPanel(new BorderLayout());
        actionBar.setOpaque(false);
        actionBar.setBorder(new EmptyBorder(16, 0, 10, 0));

        actionButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        actionButtons.setOpaque(false);

        btnView = new JButton(Messages.texte("commun.action.afficher"), IconeFactory.get("eye", 16, AppTheme.TEXT));
        btnEdit = new JButton(Messages.texte("commun.action.modifier"), IconeFactory.get("pencil", 16, AppTheme.TEXT));
        btnDelete = new JButton(Messages.texte("commun.action.supprimer"), IconeFactory.get("trash-2", 16, AppTheme.TEXT));
        // All three start disabled because no row can be selected yet; onSelectionChanged enables
        // them later.
        for (JButton b : new JButton[]{btnView, btnEdit, btnDelete}) {
            b.setEnabled(false);
            actionButtons.add(b);
        }

        // Mnémoniques alt+lettre
        btnView.setMnemonic(KeyEvent.VK_H);
        btnEdit.setMnemonic(KeyEvent.VK_O);
        btnDelete.setMnemonic(KeyEvent.VK_P);

        btnView.setToolTipText(Messages.texte("commun.infobulle.afficherLigne"));
        btnEdit.setToolTipText(Messages.texte("commun.infobulle.modifierLigne"));
        btnDelete.setToolTipText(Messages.texte("commun.infobulle.supprimerLigne"));

        // Only edit and delete are registered here; the view button is not passed to
        // enregistrerBoutonEcriture.
        EtatConnexionUI.enregistrerBoutonEcriture(btnEdit);
        EtatConnexionUI.enregistrerBoutonEcriture(btnDelete);

        countLabel = new JLabel();
        countLabel.setFont(countLabel.getFont().deriveFont(Font.PLAIN, 12.5f));
        countLabel.setForeground(AppTheme.TEXT_MUTED);

        actionBar.add(actionButtons, BorderLayout.WEST);
        actionBar.add(countLabel, BorderLayout.EAST);

        // ---- Table ----
        tableModel = new DefaultTableModel() {
            // Every cell is read-only, so double-clicking never opens an editor and data changes
            // only through the model.
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        table = new JTable(tableModel);
        table.setRowHeight(38);
        table.setFillsViewportHeight(true);
        table.setBackground(AppTheme.SURFACE);
        table.setForeground(AppTheme.TEXT);
        table.setGridColor(AppTheme.DIVIDER);
        // With single selection, getSelectedRow names the one row the view, edit and delete
        // handlers act on.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setSelectionBackground(AppTheme.ACCENT_HOVER);
        table.setSelectionForeground(AppTheme.TEXT);
        table.getSelectionModel().addListSelectionListener(this::onSelectionChanged);

        // With reordering off, view column indexes stay equal to model column indexes.
        table.getTableHeader().setReorderingAllowed(false);

        RoundedPanel tableWrap = new RoundedPanel(10);
        tableWrap.setLayout(new BorderLayout());
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(AppTheme.SURFACE);
        tableWrap.add(table.getTableHeader(), BorderLayout.NORTH);
        tableWrap.add(scroll, BorderLayout.CENTER);

        totalLabel = new JLabel();
        totalLabel.setFont(totalLabel.getFont().deriveFont(Font.PLAIN, 13.5f));
        totalLabel.setForeground(AppTheme.ACCENT_200);
        totalLabel.setBorder(new EmptyBorder(10, 4, 0, 4));
        // Stays hidden until setTotalLabel receives non-blank text.
        totalLabel.setVisible(false);

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setOpaque(false);
        bottom.add(actionBar, BorderLayout.NORTH);
        bottom.add(tableWrap, BorderLayout.CENTER);
        bottom.add(totalLabel, BorderLayout.SOUTH);

        // ---- Layout ----
        JPanel topLocal = new JPanel(new BorderLayout());
        topLocal.setOpaque(false);
        topLocal.add(header, BorderLayout.NORTH);
        topLocal.add(filterPanel, BorderLayout.CENTER);
        topLocal.setBorder(new EmptyBorder(0, 0, 8, 0));

        // Stored so setCustomFilterArea can swap the CENTER child of top; the built-in filterPanel
        // is the first occupant.
        top = topLocal;
        zoneFiltreActuelle = filterPanel;
        add(top, BorderLayout.NORTH);
        add(bottom, BorderLayout.CENTER);
    }

    private void onSelectionChanged(ListSelectionEvent e) {
        // Intermediate events during a mouse drag are skipped, so button state is computed once
        // the selection settles.
        if (e.getValueIsAdjusting()) return;
        boolean ligneSelectionnee = table.getSelectedRow() >= 0;
        // This covers the three built-in buttons and any added through addActionBarButton. Buttons
        // go through EtatConnexionUI.definirEtatMetier with the selection flag; any other
        // component is enabled directly.
        for (Component c : actionButtons.getComponents()) {
            if (c instanceof AbstractButton bouton) {
                EtatConnexionUI.definirEtatMetier(bouton, ligneSelectionnee);
            } else {
                c.setEnabled(ligneSelectionnee);
            }
        }
    }

    // ---- Filter API ----

    public void setBoutonPrincipal(JButton bouton) {
        // A later call rebinds menu-shortcut+S to the new button, because the same action name is
        // reused on this panel.
        this.boutonPrincipal = bouton;
        RaccourcisClavier.enregistrerAvecCtrlS(this, bouton);
        // Before the panel is displayable the default button cannot be set yet, so addNotify does
        // it when the panel joins a window.
        if (isDisplayable() && getRootPane() != null) {
            getRootPane().setDefaultButton(bouton);
        }
    }

    @Override
    public void addNotify() {
        // Runs each time the panel is added to a displayable hierarchy, so the stored main button
        // is reapplied after every re-add.
        super.addNotify();
        if (boutonPrincipal != null && getRootPane() != null) {
            getRootPane().setDefaultButton(boutonPrincipal);
        }
    }

    /**
     * Wraps the label above the field and appends it to the next cell of the four-column grid. The
     * first field ever added also gets the search shortcut.
     */
    public void addFilterField(String label, JComponent field) {
        JPanel wrap = new JPanel(new BorderLayout(0, 4));
        wrap.setOpaque(false);
        JLabel lbl = new JLabel(label);
        lbl.setFont(lbl.getFont().deriveFont(Font.PLAIN, 13f));
        lbl.setForeground(AppTheme.TEXT_MUTED);
        wrap.add(lbl, BorderLayout.NORTH);
        wrap.add(field, BorderLayout.CENTER);
        filterGrid.add(wrap);
        memoriserPremierChampFiltre(field);
    }

    private void memoriserPremierChampFiltre(JComponent field) {
        // Later fields are ignored, so the search shortcut stays on whichever field came first
        // from either add method.
        if (premierChampFiltre == null) {
            premierChampFiltre = field;
            RaccourcisClavier.rechercherAvecCtrlF(this, field);
        }
    }

    /**
     * Each full-width field spans its own row below the grid, with a 12-pixel gap beneath it.
     */
    public void addFullWidthFilterField(String label, JComponent field) {
        JPanel wrap = new JPanel(new BorderLayout(0, 4));
        wrap.setOpaque(false);
        JLabel lbl = new JLabel(label);
        lbl.setFont(lbl.getFont().deriveFont(Font.PLAIN, 13f));
        lbl.setForeground(AppTheme.TEXT_MUTED);
        wrap.add(lbl, BorderLayout.NORTH);
        wrap.add(field, BorderLayout.CENTER);

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 12, 0);
        // The layout is replaced only once; replacing it again would drop the constraints of rows
        // already added.
        if (!(filterFullWidthRows.getLayout() instanceof GridBagLayout)) {
            filterFullWidthRows.setLayout(new GridBagLayout());
        }
        filterFullWidthRows.add(wrap, c);
        memoriserPremierChampFiltre(field);
    }

    public void addFilterAction(JButton button) {
        // Buttons are appended left to right in call order, under the filter fields.
        filterActionsPanel.add(button);
    }

    /**
     * Removes the current filter area, including the built-in fields and actions, and puts
     * composant in its place. Later addFilterField, addFullWidthFilterField and addFilterAction
     * calls still add to the detached built-in panels, which are no longer shown.
     */
    public void setCustomFilterArea(JComponent composant) {
        top.remove(zoneFiltreActuelle);
        top.add(composant, BorderLayout.CENTER);
        zoneFiltreActuelle = composant;
        // Needed because the hierarchy changes after it may already be on screen.
        top.revalidate();
        top.repaint();
    }

    public void addActionBarButton(JButton button) {
        // The initial state matches the current selection. It uses setEnabled directly, while
        // later selection changes route the button through EtatConnexionUI.
        button.setEnabled(table.getSelectedRow() >= 0);
        actionButtons.add(button);
    }

    // ---- Table API ----

    public void setTableModel(String[] columns, Object[][] rows) {
        // Replaces both columns and rows, one inner array per row in column order; for example,
        // columns {"Nom","Age"} with rows {{"A", 3}} gives one row of two cells.
        tableModel.setDataVector(rows, columns);
    }

    public JTable getTable() { return table; }

    public DefaultTableModel getTableModel() { return tableModel; }

    public void setRowCountLabel(String text) { countLabel.setText(text); }

    /** Sets the highlighted total line shown under the table. Hidden if blank. */
    public void setTotalLabel(String text) {
        totalLabel.setText(text);
        // A null text counts as blank, so setTotalLabel(null) also hides the line.
        totalLabel.setVisible(text != null && !text.isBlank());
    }

    // ---- Action wiring ----

    public void setOnView(Runnable r) { for (ActionListener l : btnView.getActionListeners()) btnView.removeActionListener(l); btnView.addActionListener(e -> r.run()); }
    /**
     * Each setOn method first removes every listener on its button, so a second call replaces the
     * handler instead of stacking it. The new handler runs on clicks, on the Alt mnemonic and on
     * doClick.
     */
    public void setOnEdit(Runnable r) { for (ActionListener l : btnEdit.getActionListeners()) btnEdit.removeActionListener(l); btnEdit.addActionListener(e -> r.run()); }
    public void setOnDelete(Runnable r) { for (ActionListener l : btnDelete.getActionListeners()) btnDelete.removeActionListener(l); btnDelete.addActionListener(e -> r.run()); }
}
