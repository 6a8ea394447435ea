/*
 * Holds the application colours as public static fields, switchable between two palettes, and
 * builds fonts from the current look-and-feel defaults. The static block fills the dark palette,
 * so every colour field is set before any caller reads it. install reassigns the palette, then
 * sets up the matching FlatLaf look-and-feel and pushes shared corner arcs and colours into
 * UIManager. A component that already received a Color object keeps it after a later palette
 * switch, because the fields are reassigned rather than mutated.
 */
package com.telbeVo.uikit.theme;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Thème centralisé.
 *
 * <p>Les couleurs sont des sémantiques de rôle ({@code TEXT_MUTED}...) sur
 * deux palettes : {@link Mode#SOMBRE} (défaut) et {@link Mode#CLAIR}. Les
 * champs statiques sont réaffectés à chaque {@link #appliquerPalette} /
 * {@link #install}.</p>
 */
public final class UiTheme {

	private UiTheme() { }

	public enum Mode { SOMBRE, CLAIR }

	/**
	 * Tracks the last mode given to appliquerPalette, whether it was called directly or through
	 * install.
	 */
	private static Mode modeActuel = Mode.SOMBRE;

	public static Color BACKGROUND, SURFACE, SURFACE_ALT, DIVIDER, BORDER;
	public static Color TEXT, TEXT_MUTED, TEXT_FAINT;
	public static Color ACCENT, ACCENT_100, ACCENT_200, ACCENT_800, ACCENT_HOVER;
	public static Color SUCCESS_BG, SUCCESS_FG, DANGER_BG, DANGER_FG;
	public static Color WARNING_BG, WARNING_FG;
	public static Color NEUTRAL_TAG_BG, NEUTRAL_TAG_FG;

	static {
		appliquerPalette(Mode.SOMBRE);
	}

	/**
	 * Mode de palette actuellement appliqué.
	 */
	public static Mode getModeActuel() {
		return modeActuel;
	}

	/**
	 * Pose le mode choisi : palette, FlatLaf et arrondis communs.
	 * @param mode mode de palette à appliquer
	 */
	public static void install(Mode mode) {
		appliquerPalette(mode);
		// Any exception here is swallowed, so the palette fields still hold the new mode even if
		// the look-and-feel or the UIManager entries were only partly applied.
		try {
			if (mode == Mode.CLAIR) {
				FlatLightLaf.setup();
			} else {
				FlatDarkLaf.setup();
			}
			UIManager.put("Button.arc", 8);
			UIManager.put("Component.arc", 8);
			UIManager.put("TextComponent.arc", 8);
			UIManager.put("ScrollBar.thumbArc", 8);
			UIManager.put("ProgressBar.arc", 8);
			// These colour entries must come after appliquerPalette, since they read BORDER and
			// ACCENT from the palette just assigned.
			UIManager.put("Component.borderColor", BORDER);
			UIManager.put("Component.focusColor", ACCENT);
			UIManager.put("Component.accentColor", ACCENT);
		} catch (Exception ignored) {
			// échec de mise en place du look-and-feel ignoré
		}
	}

	/**
	 * Réaffecte les couleurs de la palette du mode donné et mémorise ce mode,
	 * sans toucher au look-and-feel.
	 */
	public static void appliquerPalette(Mode mode) {
		// The mode is stored first, so getModeActuel matches the colours set below. Any value
		// other than CLAIR, including null, falls to the dark branch.
		modeActuel = mode;
		if (mode == Mode.CLAIR) {
			BACKGROUND = new Color(0xF4, 0xF4, 0xF8);
			SURFACE = new Color(0xFF, 0xFF, 0xFF);
			SURFACE_ALT = new Color(0xF0, 0xEF, 0xF6);
			// The fourth Color argument is alpha, from 0 to 255, so colours built this way are
			// translucent and blend with whatever surface lies beneath them.
			DIVIDER = new Color(30, 30, 39, 30);
			BORDER = new Color(0x86, 0x86, 0x9C);
			TEXT = new Color(30, 30, 39);
			TEXT_MUTED = new Color(30, 30, 39, 175);
			TEXT_FAINT = new Color(30, 30, 39, 165);
			ACCENT = new Color(0x6E, 0x5F, 0xC4);
			ACCENT_100 = new Color(0xF5, 0xF4, 0xFF);
			ACCENT_200 = new Color(0x4A, 0x3D, 0x96);
			ACCENT_800 = new Color(0xE7, 0xE5, 0xFE);
			ACCENT_HOVER = new Color(0x6E, 0x5F, 0xC4, 35);
			SUCCESS_BG = new Color(0x2E, 0xA0, 0x5A, 35);
			SUCCESS_FG = new Color(0x1F, 0x7A, 0x43);
			DANGER_BG = new Color(0xC9, 0x3A, 0x3A, 35);
			DANGER_FG = new Color(0xA4, 0x25, 0x25);
			WARNING_BG = new Color(0xE0, 0x9A, 0x2E, 35);
			WARNING_FG = new Color(0x8A, 0x5A, 0x00);
			NEUTRAL_TAG_BG = new Color(0xE4, 0xE4, 0xEC);
			NEUTRAL_TAG_FG = new Color(0x3A, 0x3D, 0x4A);
		} else {
			BACKGROUND = new Color(0x16, 0x18, 0x26);
			SURFACE = new Color(0x23, 0x25, 0x32);
			SURFACE_ALT = new Color(0x1D, 0x1F, 0x2C);
			DIVIDER = new Color(0xE9, 0xE9, 0xED, 40);
			BORDER = new Color(0x6E, 0x72, 0x86);
			TEXT = new Color(0xE9, 0xE9, 0xED);
			TEXT_MUTED = new Color(0xE9, 0xE9, 0xED, 150);
			TEXT_FAINT = new Color(0xE9, 0xE9, 0xED, 145);
			ACCENT = new Color(0x91, 0x84, 0xD9);
			ACCENT_100 = new Color(0xF5, 0xF4, 0xFF);
			ACCENT_200 = new Color(0xE7, 0xE5, 0xFE);
			ACCENT_800 = new Color(0x42, 0x3A, 0x6A);
			ACCENT_HOVER = new Color(0x91, 0x84, 0xD9, 40);
			SUCCESS_BG = new Color(0x6F, 0xBF, 0x8B, 45);
			SUCCESS_FG = new Color(0x8F, 0xD6, 0xA8);
			DANGER_BG = new Color(0xD9, 0x7A, 0x7A, 45);
			DANGER_FG = new Color(0xE6, 0xA0, 0xA0);
			WARNING_BG = new Color(0xE0, 0xB8, 0x6F, 45);
			WARNING_FG = new Color(0xF0, 0xD2, 0xA0);
			NEUTRAL_TAG_BG = new Color(0x3F, 0x42, 0x4D);
			NEUTRAL_TAG_FG = new Color(0xE4, 0xE7, 0xF5);
		}
	}

	public static Font police(float taille) {
		// Looks up "defaultFont" first, then "Label.font", then the font of a new JLabel.
		Font base = UIManager.getFont("defaultFont");
		if (base == null) {
			base = UIManager.getFont("Label.font");
		}
		if (base == null) {
			base = new JLabel().getFont();
		}
		// The style is always forced to PLAIN and only the size changes, so police(12.5f) gives a
		// 12.5-point plain copy of the base font.
		return base.deriveFont(Font.PLAIN, taille);
	}
}
