package com.telbeVo.services.planification.algo;

import java.util.List;
import java.util.Random;

/**
 * Phase d'amélioration par recuit simulé d'une solution déjà placée.
 *
 * <p>À chaque itération, on tire au hasard soit un déplacement de bloc vers une autre position de son
 * domaine, soit un échange de position entre deux blocs. Le mouvement est accepté s'il réduit le coût
 * ({@link CalculCout}), ou avec une probabilité {@code exp(-delta / T)} lorsqu'il l'augmente, où
 * {@code T} est la température courante. Sur les premières itérations, {@code T} est élevée et la
 * recherche accepte volontiers des solutions plus coûteuses ; la température décroissant, elle devient
 * gloutonne.
 *
 * <p>Le refroidissement suit une décroissance géométrique sur {@code T0, T0 * alpha, T0 * alpha^2, ...}
 * jusqu'à une température finale minimale. La recherche s'interrompt à l'échéance du budget de temps.
 */
public final class RecuitSimule {

    /** Température initiale. */
    private static final double TEMPERATURE_INITIALE = 50.0;
    /** Température finale : en dessous, la recherche s'arrête. */
    private static final double TEMPERATURE_MINIMALE = 0.01;
    /** Coefficient de refroidissement géométrique appliqué à chaque itération. */
    private static final double COEFFICIENT_REFROIDISSEMENT = 0.995;

    private RecuitSimule() {
    }

    /**
     * Améliore la solution décrite par {@code ctx}, dans la limite du budget de temps donné.
     *
     * <p>Chaque bloc de {@code blocsPlaces} doit être reflété dans {@code ctx} par un
     * {@link ContexteRecherche#placer}.
     *
     * @param blocsPlaces les blocs placés de la solution initiale
     * @param ctx contexte tenu en phase avec les affectations des blocs, mis à jour à chaque mouvement accepté
     * @param poids pondérations des critères de coût
     * @param budgetMillis temps maximal consacré à l'amélioration, en millisecondes
     * @param graine graine du générateur aléatoire (rend l'exécution reproductible)
     */
    public static void ameliorer(List<Bloc> blocsPlaces, ContexteRecherche ctx, PoidsCout poids, long budgetMillis,
                                 long graine) {
        // Fewer than two blocks makes any exchange impossible. A non-positive budget leaves ctx
        // untouched.
        if (blocsPlaces.size() < 2 || budgetMillis <= 0) {
            return;
        }
        Random rng = new Random(graine);
        // The deadline is wall-clock time, so the seed makes a run reproducible only when cooling,
        // not the deadline, ends the loop.
        long echeance = System.currentTimeMillis() + budgetMillis;
        // The cost is evaluated once here and then kept up to date by adding accepted deltas, so
        // ctx must match blocsPlaces on entry.
        double coutCourant = CalculCout.evaluer(ctx, blocsPlaces, poids);

        double temperature = TEMPERATURE_INITIALE;
        // Cooling alone caps the run at about 1700 iterations, since 50 * 0.995^n falls below 0.01
        // near n = 1699.
        while (temperature > TEMPERATURE_MINIMALE && System.currentTimeMillis() < echeance) {
            boolean tenterEchange = rng.nextBoolean();
            Double delta = tenterEchange
                    ? tenterEchange(blocsPlaces, ctx, poids, rng, coutCourant, temperature)
                    : tenterDeplacement(blocsPlaces, ctx, poids, rng, coutCourant, temperature);
            if (delta != null) {
                coutCourant += delta;
            }
            // Cooling applies on every iteration, including rejected or impossible moves.
            temperature *= COEFFICIENT_REFROIDISSEMENT;
        }
    }

    /**
     * Tire au hasard un bloc et une nouvelle position de son domaine, puis teste l'acceptation.
     *
     * @return le delta de coût si le mouvement a été accepté (et appliqué), sinon {@code null}
     */
    private static Double tenterDeplacement(List<Bloc> blocs, ContexteRecherche ctx, PoidsCout poids, Random rng,
                                            double coutCourant, double temperature) {
        Bloc b = blocs.get(rng.nextInt(blocs.size()));
        Position ancienne = ctx.positionDe(b);
        // A block with no current position, or with a single-position domain, has nothing to move
        // to.
        if (ancienne == null || b.domaine().size() < 2) {
            return null;
        }
        Position nouvelle = b.domaine().get(rng.nextInt(b.domaine().size()));
        if (nouvelle.equals(ancienne)) {
            return null;
        }

        // The block is removed before the test so that its own old slot does not conflict with the
        // new one.
        ctx.retirer(b, ancienne);
        if (!ctx.estPlacable(b, nouvelle)) {
            ctx.placer(b, ancienne);
            return null;
        }
        ctx.placer(b, nouvelle);
        double nouveauCout = CalculCout.evaluer(ctx, blocs, poids);
        double delta = nouveauCout - coutCourant;
        if (accepter(delta, temperature, rng)) {
            // The new position stays applied, and the caller adds delta to the running cost.
            return delta;
        }
        // Refus : on annule le déplacement.
        ctx.retirer(b, nouvelle);
        ctx.placer(b, ancienne);
        return null;
    }

    /**
     * Tire au hasard deux blocs, leur permute leurs positions si chacune est dans le domaine de l'autre,
     * puis teste l'acceptation.
     *
     * @return le delta de coût si le mouvement a été accepté (et appliqué), sinon {@code null}
     */
    private static Double tenterEchange(List<Bloc> blocs, ContexteRecherche ctx, PoidsCout poids, Random rng,
                                        double coutCourant, double temperature) {
        Bloc b1 = blocs.get(rng.nextInt(blocs.size()));
        Bloc b2 = blocs.get(rng.nextInt(blocs.size()));
        if (b1 == b2) {
            return null;
        }
        Position p1 = ctx.positionDe(b1);
        Position p2 = ctx.positionDe(b2);
        if (p1 == null || p2 == null || p1.equals(p2)) {
            return null;
        }
        // Chaque bloc doit pouvoir accueillir la position de l'autre.
        if (!b1.domaine().contains(p2) || !b2.domaine().contains(p1)) {
            return null;
        }

        // Both blocks are removed first so that each can take the slot the other just freed.
        ctx.retirer(b1, p1);
        ctx.retirer(b2, p2);
        boolean placable = ctx.estPlacable(b1, p2);
        if (placable) {
            ctx.placer(b1, p2);
            placable = ctx.estPlacable(b2, p1);
            if (!placable) {
                // b1 is taken off p2 so that the restore below starts from both blocks removed.
                ctx.retirer(b1, p2);
            }
        }
        if (!placable) {
            ctx.placer(b1, p1);
            ctx.placer(b2, p2);
            return null;
        }
        ctx.placer(b2, p1);
        double nouveauCout = CalculCout.evaluer(ctx, blocs, poids);
        double delta = nouveauCout - coutCourant;
        if (accepter(delta, temperature, rng)) {
            return delta;
        }
        // Refus : on annule l'échange.
        ctx.retirer(b1, p2);
        ctx.retirer(b2, p1);
        ctx.placer(b1, p1);
        ctx.placer(b2, p2);
        return null;
    }

    /** Critère d'acceptation de Metropolis : toujours si améliorant, sinon avec probabilité décroissante. */
    private static boolean accepter(double delta, double temperature, Random rng) {
        if (delta <= 0) {
            return true;
        }
        // With delta 5, T = 50 gives exp(-0.1), about 0.90, while T = 1 gives exp(-5), about
        // 0.007.
        double probabilite = Math.exp(-delta / temperature);
        return rng.nextDouble() < probabilite;
    }
}
