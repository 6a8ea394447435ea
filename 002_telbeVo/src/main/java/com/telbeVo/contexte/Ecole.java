package com.telbeVo.contexte;

import com.zaxxer.hikari.HikariDataSource;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import javax.sql.DataSource;

/**
 * <p>Une école : un identifiant, une source de données créée à la première demande, et un état
 * propre conservé d'une requête à l'autre.</p>
 */
public final class Ecole {

    /** Identifiant de l'école. */
    private final String identifiant;
    private final Supplier<DataSource> fabriqueSource;

    /**
     * État propre à l'école, indexé par sa classe. On y loge ce qui doit survivre d'une requête à
     * l'autre — les caches des contrôleurs, par exemple.
     */
    private final ConcurrentMap<Class<?>, Object> etats = new ConcurrentHashMap<>();

    /** La source de données, créée à la première demande. */
    private volatile DataSource source;

    public Ecole(String identifiant, Supplier<DataSource> fabriqueSource) {
        this.identifiant = Objects.requireNonNull(identifiant, "identifiant");
        this.fabriqueSource = Objects.requireNonNull(fabriqueSource, "fabriqueSource");
    }

    public String identifiant() {
        return identifiant;
    }

    /** La source de données de cette école, créée à la première demande et conservée ensuite. */
    public DataSource source() {
        // This is double-checked creation. Once the source exists, the volatile read serves it
        // without taking the lock.
        DataSource resultat = source;
        if (resultat == null) {
            // This uses the same monitor as fermerSource, so creating and closing a source never
            // interleave.
            synchronized (this) {
                resultat = source;
                if (resultat == null) {
                    // If the factory returns null, this call throws and the source stays unset.
                    // The next call tries the factory again.
                    resultat = source = Objects.requireNonNull(fabriqueSource.get(),
                            "La fabrique de source de données de l'école " + identifiant + " a rendu null.");
                }
            }
        }
        return resultat;
    }

    /**
     * La source de cette école si elle a déjà été créée, ou {@code null} sans jamais en créer
     * une.
     */
    public DataSource sourceSiCreee() {
        return source;
    }

    /**
     * Oublie la source de cette école et ferme son pool s'il s'agit d'un pool Hikari. Une demande
     * ultérieure en créera une nouvelle.
     */
    public synchronized void fermerSource() {
        DataSource ouverte = source;
        // The source is cleared before the pool closes, so a failing close still lets the next
        // request build a fresh source.
        source = null;
        if (ouverte instanceof HikariDataSource hikari) {
            hikari.close();
        }
    }

    /**
     * L'état propre à cette école pour une classe donnée, créé une fois à la première demande et
     * conservé ensuite dans l'école.
     */
    public <T> T etat(Class<T> type, Supplier<T> creation) {
        // There is one value per class key, and the Supplier runs at most once per key for this
        // school. The cast fails if a value of another type was stored under that key.
        return type.cast(etats.computeIfAbsent(type, cle -> creation.get()));
    }

    @Override
    public String toString() {
        return "Ecole[" + identifiant + "]";
    }
}
