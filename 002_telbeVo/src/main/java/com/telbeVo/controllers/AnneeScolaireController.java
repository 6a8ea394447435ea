package com.telbeVo.controllers;

import com.telbeVo.contexte.Contexte;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.services.AnneeScolaireService;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.LongSupplier;

/**
 * Contrôleur de haut niveau pour les années scolaires.
 * Il délègue au service et convertit toute exception technique en ServiceException ;
 * les ServiceException et DataAccessException sont relancées telles quelles.
 */
public class AnneeScolaireController {

    /** Durée de validité des lectures en mémoire. */
    private static final long DUREE_CACHE_MS = 60_000;

    private final AnneeScolaireService anneeScolaireService;
    /**
     * The time source is in milliseconds. The package-private constructor lets a test supply its
     * own clock.
     */
    private final LongSupplier horloge;

    /**
     * Les lectures memoisees sont celles de chaque ecole, logees dans l'etat de l'ecole : ainsi,
     * un fil travaillant pour une ecole ne recoit ni la liste des annees ni l'annee active d'une
     * autre.
     */
    private static final class Memoire {
        private volatile List<AnneeScolaire> liste;
        private volatile long listeHorodatage;
        private volatile AnneeScolaire anneeActive;
        private volatile long anneeActiveHorodatage;
        private volatile boolean anneeActiveCalculee;
    }

    /**
     * The school is looked up on every call. With a scope required and none open, this throws
     * IllegalStateException, which executer passes on as a ServiceException.
     */
    private static Memoire memoire() {
        return Contexte.ecole().etat(Memoire.class, Memoire::new);
    }

    public AnneeScolaireController() {
        this(new AnneeScolaireService());
    }

    // Constructeur d'injection du service.
    public AnneeScolaireController(AnneeScolaireService anneeScolaireService) {
        this(anneeScolaireService, System::currentTimeMillis);
    }

    AnneeScolaireController(AnneeScolaireService anneeScolaireService, LongSupplier horloge) {
        this.anneeScolaireService = anneeScolaireService;
        this.horloge = horloge;
    }

    // La liste des années et l'année active sont conservées en mémoire pendant
    // DUREE_CACHE_MS. Toute création, modification, activation ou suppression
    // invalide ces valeurs.
    public AnneeScolaire creerAnneeScolaire(AnneeScolaire anneeScolaire) {
        // The cache is invalidated only after the service call succeeds. A failed write leaves the
        // cached values untouched.
        AnneeScolaire resultat = executer(() -> anneeScolaireService.creerAnneeScolaire(anneeScolaire));
        invaliderCache();
        return resultat;
    }

    public void modifierAnneeScolaire(AnneeScolaire anneeScolaire) {
        executer(() -> { anneeScolaireService.modifierAnneeScolaire(anneeScolaire); return null; });
        invaliderCache();
    }

    public void activerAnneeScolaire(int id) {
        executer(() -> { anneeScolaireService.activerAnneeScolaire(id); return null; });
        invaliderCache();
    }

    public void supprimerAnneeScolaire(int id) {
        executer(() -> { anneeScolaireService.supprimerAnneeScolaire(id); return null; });
        invaliderCache();
    }

    public AnneeScolaire getAnneeScolaireById(int id) {
        return executer(() -> anneeScolaireService.getAnneeScolaireById(id));
    }

    public List<AnneeScolaire> listerAnneesScolaires() {
        return executer(() -> {
            Memoire memoire = memoire();
            List<AnneeScolaire> cache = memoire.liste;
            // This fast path takes no lock. A list stamped at 1 000 ms is served until the clock
            // reads 60 999 and is reloaded from 61 000.
            if (cache != null && horloge.getAsLong() - memoire.listeHorodatage < DUREE_CACHE_MS) {
                return cache;
            }
            // The check is repeated under this school's Memoire lock, so threads that miss
            // together cause one service load rather than one each.
            synchronized (memoire) {
                if (memoire.liste != null
                        && horloge.getAsLong() - memoire.listeHorodatage < DUREE_CACHE_MS) {
                    return memoire.liste;
                }
                // The copy is immutable, so callers sharing the cached list cannot change it for
                // others.
                List<AnneeScolaire> frais = List.copyOf(anneeScolaireService.listerAnneesScolaires());
                memoire.liste = frais;
                memoire.listeHorodatage = horloge.getAsLong();
                return frais;
            }
        });
    }

    public AnneeScolaire getAnneeActive() {
        return executer(() -> {
            Memoire memoire = memoire();
            // A null active year is a valid cached answer. The separate flag tells "computed as
            // null" apart from "not yet computed".
            if (memoire.anneeActiveCalculee
                    && horloge.getAsLong() - memoire.anneeActiveHorodatage < DUREE_CACHE_MS) {
                return memoire.anneeActive;
            }
            synchronized (memoire) {
                if (memoire.anneeActiveCalculee
                        && horloge.getAsLong() - memoire.anneeActiveHorodatage < DUREE_CACHE_MS) {
                    return memoire.anneeActive;
                }
                AnneeScolaire fraiche = anneeScolaireService.getAnneeActive();
                memoire.anneeActive = fraiche;
                memoire.anneeActiveCalculee = true;
                memoire.anneeActiveHorodatage = horloge.getAsLong();
                return fraiche;
            }
        });
    }

    /**
     * This clears only the current school's memory. Timestamps are left alone because the null and
     * false markers already force a reload.
     */
    static void invaliderCache() {
        Memoire memoire = memoire();
        synchronized (memoire) {
            memoire.liste = null;
            memoire.anneeActive = null;
            memoire.anneeActiveCalculee = false;
        }
    }

    private <T> T executer(Callable<T> operation) {
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            // Une panne d'accès aux données est relancée telle quelle, sans préfixe technique.
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
