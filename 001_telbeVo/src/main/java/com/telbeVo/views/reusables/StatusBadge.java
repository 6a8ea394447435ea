/*
 * Draws a pill-shaped status label whose color pair and icon depend on a tone, and provides a
 * table renderer factory that turns yes/no cell values into success or danger badges. The label
 * stays non-opaque, so JLabel skips its own rectangular fill. paintComponent draws the rounded
 * background first and then lets JLabel paint the text and icon over it.
 */
package com.telbeVo.views.reusables;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Marqueur d'état compact.
 */
public class StatusBadge extends JLabel {

    /**
     * NEUTRAL is handled by the default branches and gets no icon.
     */
    public enum Tone { SUCCESS, DANGER, NEUTRAL }

    public StatusBadge(String text, Tone tone) {
        super(text, SwingConstants.CENTER);
        applyTone(tone);
        setFont(getFont().deriveFont(Font.PLAIN, 12f));
        setBorder(BorderFactory.createEmptyBorder(3, 12, 3, 12));
        setIconTextGap(5);
        setOpaque(false);
    }

    /**
     * The color switch must run first, because the icon is tinted with the foreground it sets. A
     * null tone makes the enum switch throw NullPointerException.
     */
    private void applyTone(Tone tone) {
        switch (tone) {
            case SUCCESS -> { setBackground(AppTheme.SUCCESS_BG); setForeground(AppTheme.SUCCESS_FG); }
            case DANGER  -> { setBackground(AppTheme.DANGER_BG); setForeground(AppTheme.DANGER_FG); }
            default      -> { setBackground(AppTheme.NEUTRAL_TAG_BG); setForeground(AppTheme.NEUTRAL_TAG_FG); }
        }
        switch (tone) {
            case SUCCESS -> setIcon(IconeFactory.get("check", 12, getForeground()));
            case DANGER  -> setIcon(IconeFactory.get("x", 12, getForeground()));
            default -> setIcon(null);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Drawing on a copy keeps the antialiasing hint from leaking into the label's own
        // painting, and disposing the copy releases it.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(getBackground());
        // Using the height as both arc sizes makes the ends fully round; for example, a
        // 24-pixel-high badge gets 12-pixel end radii.
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
        g2.dispose();
        super.paintComponent(g);
    }

    public static TableCellRenderer rendererFor(String labelYes, String labelNo) {
        return (table, value, isSelected, hasFocus, row, column) -> {
            // Boolean.TRUE, or the text "Oui" or "Actif" in any case, counts as yes. Null, false
            // and any other text show labelNo in the danger tone.
            boolean yes = Boolean.TRUE.equals(value)
                    || "Oui".equalsIgnoreCase(String.valueOf(value))
                    || "Actif".equalsIgnoreCase(String.valueOf(value));
            JPanel wrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            wrap.add(new StatusBadge(yes ? labelYes : labelNo, yes ? Tone.SUCCESS : Tone.DANGER));
            wrap.setBackground(isSelected ? AppTheme.ACCENT_HOVER : AppTheme.SURFACE);
            // The wrapper paints the selection color only when selected; otherwise it paints no
            // background of its own.
            wrap.setOpaque(isSelected);
            return wrap;
        };
    }
}
