/*
 * Builds a themed, scrollable table panel around a caller-supplied model. A title label is placed
 * in the north only when the title is non-blank, and the table, inside a borderless scroll pane,
 * fills the center. Header columns are fixed in place.
 */
package com.telbeVo.views.reusables;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

/**
 * Tableau TelbeVo : titre facultatif, en-tete fige, couleurs du theme et defilement.
 */
public class TablePanel extends JPanel {

    private JTable table;
    private DefaultTableModel tableModel;

    public TablePanel(DefaultTableModel tableModel, String title) {
        // Non-opaque, so the parent's background shows around the title and padding.
        setOpaque(false);
        setLayout(new BorderLayout());

        // A null or whitespace-only title adds no label, so the scroll pane takes the whole panel.
        if (title != null && !title.isBlank()) {
            JLabel titleLbl = new JLabel(title);
            titleLbl.setFont(titleLbl.getFont().deriveFont(Font.PLAIN, 13.5f));
            titleLbl.setForeground(AppTheme.TEXT_MUTED);
            titleLbl.setBorder(BorderFactory.createEmptyBorder(0, 2, 8, 0));
            add(titleLbl, BorderLayout.NORTH);
        }

        this.tableModel = tableModel;
        table = new JTable(tableModel);
        table.setRowHeight(38);
        // Stretches the table to the viewport height so the surface color also covers the area
        // below the last row when there are few rows.
        table.setFillsViewportHeight(true);
        table.setBackground(AppTheme.SURFACE);
        table.setForeground(AppTheme.TEXT);
        table.setGridColor(AppTheme.DIVIDER);
        table.setSelectionBackground(AppTheme.ACCENT_HOVER);
        table.setSelectionForeground(AppTheme.TEXT);

        JTableHeader tableHeader = table.getTableHeader();
        tableHeader.setReorderingAllowed(false);
        tableHeader.setResizingAllowed(false);
        tableHeader.setBackground(AppTheme.SURFACE);
        tableHeader.setForeground(AppTheme.TEXT_MUTED);
        tableHeader.setFont(tableHeader.getFont().deriveFont(Font.PLAIN, 13.5f));

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // The viewport gets the same surface color for any area the table does not paint.
        scrollPane.getViewport().setBackground(AppTheme.SURFACE);
        add(scrollPane, BorderLayout.CENTER);
    }

    public JTable getTable() {
        return table;
    }

    public void setTable(JTable table) {
        this.table = table;
    }

    public DefaultTableModel getTableModel() {
        return tableModel;
    }

    public void setTableModel(DefaultTableModel tableModel) {
        this.tableModel = tableModel;
    }
}
