/*
 * Builds a padded screen frame with a header and two rounded panels. The header shows a small
 * muted breadcrumb above a larger title. A top panel of fixed preferred height sits below the
 * header, and a bottom panel fills the remaining space. Callers fill the public topPanel and
 * bottomPanel after construction.
 */
package com.telbeVo.views.reusables;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PremierModel extends JPanel {
    public JPanel topPanel;
    public JPanel bottomPanel;

    public PremierModel(String title) {
        // Delegates with a fixed breadcrumb text, so only the title varies.
        this("GestionEcole", title);
    }

    /**
     * @param breadcrumb fil d'Ariane de l'écran
     * @param title titre du module
     */
    public PremierModel(String breadcrumb, String title) {
        // The 12-pixel vertical gap separates topWrap in NORTH from bottomPanel in CENTER.
        setLayout(new BorderLayout(0, 12));
        setBackground(AppTheme.BACKGROUND);
        setBorder(BorderFactory.createEmptyBorder(24, 28, 20, 28));

        // En-tête : fil d'Ariane au-dessus, titre en dessous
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
        header.setBorder(BorderFactory.createEmptyBorder(0, 0, 14, 0));

        // Panneau du haut
        topPanel = new RoundedPanel(10);
        // BorderLayout keeps the 150-pixel preferred height of a CENTER child inside a NORTH
        // wrapper, while the width stretches to the container.
        topPanel.setPreferredSize(new Dimension(800, 150));

        bottomPanel = new RoundedPanel(10);

        JPanel topWrap = new JPanel(new BorderLayout());
        topWrap.setOpaque(false);
        topWrap.add(header, BorderLayout.NORTH);
        topWrap.add(topPanel, BorderLayout.CENTER);

        add(topWrap, BorderLayout.NORTH);
        // CENTER receives all height left after NORTH's preferred height.
        add(bottomPanel, BorderLayout.CENTER);
    }
}
