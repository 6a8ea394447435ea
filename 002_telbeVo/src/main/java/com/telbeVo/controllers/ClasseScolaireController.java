package com.telbeVo.controllers;

import com.telbeVo.contexte.Contexte;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.services.ClasseScolaireService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Contrôleur de haut niveau pour les classes scolaires.
 * Il délègue au service et convertit toute exception technique en ServiceException ;
 * les ServiceException et DataAccessException sont relancées telles quelles.
 */
public class ClasseScolaireController {

    /** Durée de validité des listes de classes en mémoire. */
    private static final long DUREE_CACHE_MS = 60_000;

    private final ClasseScolaireService classeScolaireService;
    private final LongSupplier horloge;

    /**
     * Les lectures memoisees sont celles de chaque ecole, logees dans l'etat de l'ecole : ainsi,
     * un fil travaillant pour une ecole ne recoit jamais les classes d'une autre.
     */
    private static final class Memoire {
        private volatile List<ClasseScolaire> toutesLesClasses;
        private volatile long toutesLesClassesHorodatage;
        /**
         * Per-year lists and their stamps live in two maps keyed by year id. Invalidation clears
         * both together.
         */
        private final Map<Integer, List<ClasseScolaire>> parAnnee = new ConcurrentHashMap<>();
        private final Map<Integer, Long> parAnneeHorodatage = new ConcurrentHashMap<>();
    }

    private static Memoire memoire() {
        return Contexte.ecole().etat(Memoire.class, Memoire::new);
    }

    public ClasseScolaireController() {
        this(new ClasseScolaireService());
    }

    // Constructeur d'injection du service.
    public ClasseScolaireController(ClasseScolaireService classeScolaireService) {
        this(classeScolaireService, System::currentTimeMillis);
    }

    ClasseScolaireController(ClasseScolaireService classeScolaireService, LongSupplier horloge) {
        this.classeScolaireService = classeScolaireService;
        this.horloge = horloge;
    }

    // Les listes de classes sont conservées en mémoire pendant DUREE_CACHE_MS. Toute
    // création, modification, suppression ou duplication de classes invalide ces valeurs.
    public ClasseScolaire creerClasse(ClasseScolaire classe) {
        // The cache is invalidated only after the service call succeeds. A failed write leaves the
        // cached lists in place.
        ClasseScolaire resultat = executer(() -> classeScolaireService.creerClasse(classe));
        invaliderCache();
        return resultat;
    }

    public void modifierClasse(ClasseScolaire classe) {
        executer(() -> { classeScolaireService.modifierClasse(classe); return null; });
        invaliderCache();
    }

    public void supprimerClasse(int id) {
        executer(() -> { classeScolaireService.supprimerClasse(id); return null; });
        invaliderCache();
    }

    public ClasseScolaire getClasseById(int id) {
        return executer(() -> classeScolaireService.getClasseById(id));
    }

    public List<ClasseScolaire> listerClasses() {
        return executer(() -> {
            Memoire memoire = memoire();
            List<ClasseScolaire> cache = memoire.toutesLesClasses;
            // This fast path takes no lock. A list stamped at 1 000 ms is served until 60 999 ms
            // and is reloaded from 61 000.
            if (cache != null && horloge.getAsLong() - memoire.toutesLesClassesHorodatage < DUREE_CACHE_MS) {
                return cache;
            }
            // The check is repeated under this school's Memoire lock, so threads that miss
            // together trigger a single service load.
            synchronized (memoire) {
                if (memoire.toutesLesClasses != null
                        && horloge.getAsLong() - memoire.toutesLesClassesHorodatage < DUREE_CACHE_MS) {
                    return memoire.toutesLesClasses;
                }
                // The copy is immutable, so callers sharing the cached list cannot change it for
                // others.
                List<ClasseScolaire> frais = List.copyOf(classeScolaireService.listerClasses());
                memoire.toutesLesClasses = frais;
                memoire.toutesLesClassesHorodatage = horloge.getAsLong();
                return frais;
            }
        });
    }

    public List<ClasseScolaire> listerClassesParAnnee(int idAnneeScolaire) {
        return executer(() -> {
            Memoire memoire = memoire();
            // An entry counts only when both the list and its stamp are present and the stamp is
            // less than 60 000 ms old.
            Long horodatage = memoire.parAnneeHorodatage.get(idAnneeScolaire);
            List<ClasseScolaire> cache = memoire.parAnnee.get(idAnneeScolaire);
            if (cache != null && horodatage != null && horloge.getAsLong() - horodatage < DUREE_CACHE_MS) {
                return cache;
            }
            // This path takes no lock. Each thread that misses calls the service and stores its
            // own result for that year.
            List<ClasseScolaire> frais = List.copyOf(classeScolaireService.listerClassesParAnnee(idAnneeScolaire));
            memoire.parAnnee.put(idAnneeScolaire, frais);
            memoire.parAnneeHorodatage.put(idAnneeScolaire, horloge.getAsLong());
            return frais;
        });
    }

    /**
     * Counts and free places are not cached. They are always read through the service.
     */
    public Map<Integer, Integer> compterInscritsParClasse(int idAnnee) {
        return executer(() -> classeScolaireService.compterInscritsParClasse(idAnnee));
    }

    public int getPlacesDisponibles(int idClasse, int idAnnee) {
        return executer(() -> classeScolaireService.getPlacesDisponibles(idClasse, idAnnee));
    }

    public boolean aDeLaPlace(int idClasse, int idAnnee) {
        return executer(() -> classeScolaireService.aDeLaPlace(idClasse, idAnnee));
    }

    public int dupliquerClassesDepuis(int idAnneeSource, int idAnneeCible) {
        // Les classes dupliquées apparaissent dès la lecture suivante, le cache étant invalidé.
        int resultat = executer(
                () -> classeScolaireService.dupliquerClassesDepuis(idAnneeSource, idAnneeCible));
        invaliderCache();
        return resultat;
    }

    /**
     * This clears the whole-school list and every year's list for the current school, even when a
     * write touched a single year.
     */
    static void invaliderCache() {
        Memoire memoire = memoire();
        synchronized (memoire) {
            memoire.toutesLesClasses = null;
            memoire.parAnnee.clear();
            memoire.parAnneeHorodatage.clear();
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
