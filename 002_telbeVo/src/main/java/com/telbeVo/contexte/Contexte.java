package com.telbeVo.contexte;

import com.telbeVo.langues.Langue;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.utils.DBConnexion;

import java.util.Objects;

/**
 * <p>Indique à quelle école un accès aux données s'applique. La couche d'accès aux données
 * l'interroge pour choisir la source qu'elle utilise.</p>
 *
 * <p>La réponse peut venir de deux endroits, dans cet ordre :</p>
 *
 * <ol>
 *     <li>une <strong>portée</strong> ouverte sur ce fil ({@link #ouvrir}) — l'école de la
 *         requête, dans l'édition en ligne ;</li>
 *     <li>à défaut, le <strong>régime du poste</strong> : l'école fournie par
 *         {@link com.telbeVo.utils.DBConnexion#ecoleDuPoste()}.</li>
 * </ol>
 *
 * <p>Une portée ne vaut que pour le fil qui l'a ouverte. Lorsque la portée est exigée
 * ({@link #exigerUnePortee}), son absence est refusée plutôt que de livrer silencieusement l'école
 * du poste.</p>
 */
public final class Contexte {

    /**
     * One slot per thread. A scope opened on one thread is never seen by another thread, including
     * threads the request hands work to.
     */
    private static final ThreadLocal<Portee> PORTEE = new ThreadLocal<>();

    /**
     * Une fois positionné, l'absence de portée sur un fil n'est plus admise : {@link #ecole()} lève
     * une exception au lieu de se replier sur l'école du poste.
     */
    private static volatile boolean porteeExigee = false;

    private Contexte() {}

    /**
     * L'école dont la couche d'accès aux données doit se servir ici : celle de la portée ouverte sur ce
     * fil, ou, à défaut, l'école du poste.
     *
     * @return l'école de la portée courante, ou celle du poste
     * @throws IllegalStateException si une portée est exigée et qu'aucune n'est ouverte sur ce fil
     */
    public static Ecole ecole() {
        // An open scope always wins, whether or not a scope is required.
        Portee portee = PORTEE.get();
        if (portee != null) {
            return portee.ecole();
        }
        // This check runs only after the scope lookup, so requiring a scope never affects a thread
        // that already has one.
        if (porteeExigee) {
            throw new IllegalStateException(
                    "Aucune école n'est liée à ce traitement. Dans l'édition en ligne, tout accès aux "
                            + "données passe par une portée ouverte pour l'école de la requête.");
        }
        // The station's school is reached only while no scope is required and none is open on this
        // thread.
        return DBConnexion.ecoleDuPoste();
    }

    /**
     * La portée ouverte sur ce fil, ou {@code null} si aucune ne l'est.
     *
     * @return la portée courante, ou null
     */
    public static Portee porteeCourante() {
        return PORTEE.get();
    }

    /**
     * Ouvre une portée pour ce fil. La fermeture (bloc {@code try-with-resources}) doit avoir lieu sur
     * le même fil.
     *
     * <p>La fermeture rétablit la portée précédente plutôt que de l'effacer, ce qui permet
     * d'emboîter des portées ; elles doivent alors être fermées dans l'ordre inverse de leur
     * ouverture.</p>
     *
     * @param ecole       l'école à laquelle s'appliquent les accès
     * @param utilisateur l'utilisateur de la requête (peut être null)
     * @param langue      la langue de la requête
     * @return une fermeture à fermer sur le même fil
     */
    public static Ouverture ouvrir(Ecole ecole, Utilisateur utilisateur, Langue langue) {
        Portee nouvelle = new Portee(
                Objects.requireNonNull(ecole, "ecole"),
                utilisateur,
                Objects.requireNonNull(langue, "langue"));
        // The previous scope is kept so that closing restores it. Opening A, then B, then closing
        // B leaves A in place.
        Portee precedente = PORTEE.get();
        PORTEE.set(nouvelle);
        // The opening thread is captured so that close() can refuse to run on any other thread.
        return new Ouverture(nouvelle, precedente, Thread.currentThread());
    }

    /**
     * Exige désormais une portée ouverte pour tout accès aux données : sans elle, {@link #ecole()}
     * refuse de répondre.
     */
    public static void exigerUnePortee() {
        porteeExigee = true;
    }

    /** Vrai une fois qu'une portée est exigée. */
    public static boolean porteeEstExigee() {
        return porteeExigee;
    }

    /**
     * Retour au régime du poste : aucune portée exigée, et aucune portée sur ce fil.
     */
    public static void revenirAuRegimeDuPoste() {
        // This removes the scope of the calling thread only. Scopes open on other threads stay in
        // place.
        porteeExigee = false;
        PORTEE.remove();
    }

    /** L'école, l'utilisateur et la langue d'une portée. */
    public record Portee(Ecole ecole, Utilisateur utilisateur, Langue langue) {}

    /** Fermeture d'une portée. À utiliser via {@code try-with-resources}. */
    public static final class Ouverture implements AutoCloseable {
        private final Portee ouverte;
        private final Portee precedente;
        private final Thread fil;
        private boolean fermee;

        private Ouverture(Portee ouverte, Portee precedente, Thread fil) {
            this.ouverte = ouverte;
            this.precedente = precedente;
            this.fil = fil;
        }

        public Portee portee() {
            return ouverte;
        }

        @Override
        public void close() {
            // A second close does nothing, so closing twice can never put the outer scope back
            // over a newer one.
            if (fermee) {
                return;
            }
            if (Thread.currentThread() != fil) {
                // Le ThreadLocal n'est modifiable que depuis le fil qui a ouvert la portée.
                throw new IllegalStateException("Une portée se ferme sur le thread qui l'a ouverte.");
            }
            // The scope is marked closed only after the thread check passes, so a close refused on
            // the wrong thread can still be done on the right one.
            fermee = true;
            // A null previous scope means this was the outermost one. The entry is removed rather
            // than set to null.
            if (precedente == null) {
                PORTEE.remove();
            } else {
                PORTEE.set(precedente);
            }
        }
    }
}
