package com.telbeVo.services.passage;

import com.telbeVo.contexte.Contexte;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.time.Duration;
import java.util.Optional;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Le poste sait-il que l'école est passée en ligne ? Réponse gardée en
 * mémoire : les écrans la consultent sans toucher la base à chaque appel.
 *
 * <p>La mémoire vit dans le {@link Contexte#ecole()} : un état par école.
 */
public final class BasculeEnLigne {

    private static final Logger logger = LoggerFactory.getLogger(BasculeEnLigne.class);

    /**
     * Âge au-delà duquel {@link #mention()} relit la base au lieu de resservir
     * sa réponse mémorisée.
     */
    static final Duration FRAICHEUR = Duration.ofSeconds(30);

    /** Comment lire la mention — la base réelle par défaut, un autre pour les tests. */
    @FunctionalInterface
    public interface Lecteur {
        /**
         * An empty result means the base holds no mention. Throwing instead keeps the last known
         * mention.
         */
        Optional<MentionDeBascule> lire() throws Exception;
    }

    /** Mémoire rangée dans le {@link Contexte}, une instance par école servie. */
    private static final class Memoire {
        // volatiles : lue et écrite depuis plusieurs fils.
        private volatile Lecteur lecteur;
        private volatile LongSupplier horlogeNanos;
        private volatile MentionDeBascule mention;
        private volatile boolean dejaLue;
        private volatile long lueA;
    }

    /**
     * State is kept per school, so surveiller, retenir and reinitialiser affect only the current
     * Contexte.ecole().
     */
    private static Memoire memoire() {
        return Contexte.ecole().etat(Memoire.class, Memoire::new);
    }

    private BasculeEnLigne() {
    }

    /** Branche la surveillance sur la base du poste, horloge système. */
    public static void surveiller() {
        surveiller(() -> {
            // Each read opens and closes its own connection. The cache in mention() keeps this to
            // one read per FRAICHEUR.
            try (Connection base = DBConnexion.getConnection()) {
                return MentionDeBascule.lire(base);
            }
        }, System::nanoTime);
    }

    /**
     * Branche la surveillance avec ses propres lecture et horloge, et efface
     * la mémoire courante.
     */
    public static void surveiller(Lecteur lecteur, LongSupplier horlogeNanos) {
        Memoire memoire = memoire();
        memoire.lecteur = lecteur;
        memoire.horlogeNanos = horlogeNanos;
        // Clearing dejaLue makes the next mention() call read at once, whatever the clock says.
        memoire.dejaLue = false;
        memoire.mention = null;
    }

    /**
     * La mention, si l'école est passée en ligne. Vide tant qu'aucune
     * surveillance n'est branchée. La base est relue au plus une fois par
     * {@link #FRAICHEUR} ; une lecture en échec garde la dernière mention
     * connue, une lecture sans mention l'efface.
     */
    public static Optional<MentionDeBascule> mention() {
        Memoire memoire = memoire();
        Lecteur lecteur = memoire.lecteur;
        if (lecteur == null) {
            return Optional.empty();
        }
        long maintenant = memoire.horlogeNanos.getAsLong();
        // dejaLue is needed because lueA starts at 0 and nanoTime has no fixed origin. The
        // difference is compared, not the raw values, which stays correct when nanoTime wraps.
        // Example: after a read at 10 s, a call at 39 s serves the cache and a call at 40 s reads
        // again.
        if (!memoire.dejaLue || maintenant - memoire.lueA >= FRAICHEUR.toNanos()) {
            try {
                memoire.mention = lecteur.lire().orElse(null);
            } catch (Exception illisible) {
                logger.debug("Mention de bascule illisible : la dernière connue reste valable.", illisible);
            }
            // même après un échec, la prochaine lecture attend FRAICHEUR.
            memoire.dejaLue = true;
            // A failing base is therefore retried at most once every 30 s.
            memoire.lueA = maintenant;
        }
        return Optional.ofNullable(memoire.mention);
    }

    /**
     * Retient une mention qui vient d'être posée, sans attendre la prochaine
     * relecture.
     */
    public static void retenir(MentionDeBascule mention) {
        Memoire memoire = memoire();
        memoire.mention = mention;
        // Without a reader the clock may be null, so only the mention is stored.
        if (memoire.lecteur != null) {
            // on vient d'écrire la mention dans la base : inutile de la relire.
            memoire.dejaLue = true;
            memoire.lueA = memoire.horlogeNanos.getAsLong();
        }
    }

    /** Débranche la surveillance et efface la mémoire. */
    public static void reinitialiser() {
        Memoire memoire = memoire();
        // Until surveiller is called again, mention() returns empty whatever was retained.
        memoire.lecteur = null;
        memoire.horlogeNanos = null;
        memoire.mention = null;
        memoire.dejaLue = false;
        memoire.lueA = 0L;
    }
}
