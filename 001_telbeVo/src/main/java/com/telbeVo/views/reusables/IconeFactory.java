package com.telbeVo.views.reusables;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usine à icônes vectorielles centralisée.
 *
 * <p>Une icône se charge depuis le classpath ({@code icons/<nom>.svg}) <b>taillée et colorée au
 * chargement</b>, puis est mémorisée pour être réutilisée.</p>
 *
 * <h3>Couleur : un remplacement total de la couleur</h3>
 * <p>{@code FlatSVGIcon.ColorFilter} ignore la couleur d'origine du fichier pour la remplacer par
 * celle du site d'appel : toute l'icône est peinte dans la couleur demandée.</p>
 *
 * <h3>Contrat d'échec doux</h3>
 * <p>Une icône introuvable ou impossible à décoder ne doit jamais empêcher l'écran de s'afficher :
 * l'incident est journalisé (warn) et une icône <b>vide</b> de la bonne taille est rendue, pour que
 * la mise en page n'en souffre pas.</p>
 */
public final class IconeFactory {

    private static final Logger logger = LoggerFactory.getLogger(IconeFactory.class);

    /**
     * The leading slash makes Class.getResource resolve from the classpath root. The slash is
     * removed again for FlatSVGIcon.
     */
    private static final String DOSSIER_ICONES = "/icons/";

    // --- Noms des icônes disponibles ----------------------------------------------------------

    public static final String DASHBOARD = "dashboard";
    /**
     * Each value is the base name of a file icons/<name>.svg and must match it exactly.
     */
    public static final String USER_PLUS = "user-plus";
    public static final String SEARCH = "search";

    public static final String USERS = "users";
    public static final String SCHOOL = "school";
    public static final String BOOK = "book";
    public static final String LINK = "link";
    public static final String CREDIT_CARD = "credit-card";
    public static final String ALERT_TRIANGLE = "alert-triangle";
    public static final String RECEIPT = "receipt";
    public static final String WALLET = "wallet";
    public static final String TAG = "tag";
    public static final String GRADUATION_CAP = "graduation-cap";
    public static final String CALENDAR = "calendar";
    public static final String FILE_TEXT = "file-text";

    public static final String LOG_OUT = "log-out";

    public static final String USER = "user";
    public static final String SUN = "sun";
    public static final String MOON = "moon";
    public static final String WIFI = "wifi";
    public static final String WIFI_OFF = "wifi-off";
    public static final String EYE = "eye";
    public static final String PENCIL = "pencil";
    public static final String TRASH = "trash-2";
    public static final String PLUS = "plus";
    public static final String FILTER = "filter";
    public static final String X = "x";
    public static final String CHECK = "check";
    public static final String SAVE = "save";
    public static final String REFRESH = "refresh-cw";
    public static final String DOWNLOAD = "download";
    public static final String PRINTER = "printer";
    public static final String COPY = "copy";
    public static final String LANGUAGES = "languages";
    public static final String KEY_ROUND = "key-round";
    public static final String LOCK_OPEN = "lock-open";
    public static final String USER_CHECK = "user-check";
    public static final String USER_X = "user-x";

    // --- Cache : une icône par nom, taille et couleur -----------------------------------------

    private static final Map<String, Icon> CACHE = new ConcurrentHashMap<>();

    private IconeFactory() {
    }

    /**
     * @param nom      nom de base de l'icône (ex. {@link #EYE})
     * @param taille   côté en pixels
     * @param couleur  couleur de remplissage, ou {@code null} pour ne filtrer aucune couleur
     */
    public static Icon get(String nom, int taille, Color couleur) {
        // The key separates name, size and ARGB color, so the same icon at another size or color
        // gets its own entry. Having no color gives a key distinct from every color.
        final String cle = nom + "|" + taille + "|" + (couleur != null ? couleur.getRGB() : "null");
        // Fallback empty icons are cached too, so a missing icon is logged once per key until
        // viderCache(). The cache only grows until then.
        return CACHE.computeIfAbsent(cle, k -> charger(nom, taille, couleur));
    }

    /** Icône dans la couleur atténuée du thème ({@link AppTheme#TEXT_MUTED}). */
    public static Icon get(String nom, int taille) {
        return get(nom, taille, AppTheme.TEXT_MUTED);
    }

    private static Icon charger(String nom, int taille, Color couleur) {
        final String chemin = DOSSIER_ICONES + nom + ".svg";
        // The existence check comes first, so a missing file gives a warning and an empty icon
        // instead of an exception.
        if (IconeFactory.class.getResource(chemin) == null) {
            logger.warn("Icône introuvable dans le classpath : {}", chemin);
            return new EmptyIcon(taille);
        }
        try {
            FlatSVGIcon icone = new FlatSVGIcon(chemin.substring(1)); // clé sans l'"/" de tête
            // The size and the filter apply to the derived instance returned here.
            icone = icone.derive(taille, taille);
            if (couleur != null) {
                // On remplace TOUTE couleur du fichier par celle du site d'appel (cf. doc de classe).
                final FlatSVGIcon.ColorFilter filtre = new FlatSVGIcon.ColorFilter(c -> couleur);
                icone.setColorFilter(filtre);
            }
            return icone;
        } catch (Exception e) {
            logger.warn("Impossible de charger l'icône '{}', une icône vide est utilisée à la place",
                    nom, e);
            return new EmptyIcon(taille);
        }
    }

    /** Vide le cache : les icônes suivantes sont rechargées depuis le classpath. */
    public static void viderCache() {
        // Icons already handed to components are not affected; only later calls reload.
        CACHE.clear();
    }

    /** Icône transparente de taille fixe : maintient la géométrie quand l'image est introuvable. */
    private static final class EmptyIcon implements Icon {
        private final int taille;

        private EmptyIcon(int taille) {
            this.taille = taille;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // volontairement vide
        }

        @Override
        public int getIconWidth() {
            return taille;
        }

        @Override
        public int getIconHeight() {
            return taille;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof EmptyIcon other)) {
                return false;
            }
            return taille == other.taille;
        }

        @Override
        public int hashCode() {
            return Objects.hash(taille);
        }
    }
}
