/*
 * Runs seven static checks over a planning input and collects every feasibility problem they find,
 * instead of stopping at the first one. `verifier` calls the checks in a fixed order on one shared
 * list, so the results come out grouped from F1 to F7. Most checks compare a weekly hour total
 * with the number of set bits in an availability mask built from the grid. A professor's mask is
 * the full week minus that professor's declared unavailabilities. The class keeps no state and
 * exposes only static methods.
 */
package com.telbeVo.services.planification.algo;

import com.telbeVo.services.planification.modele.ClasseAPlanifier;
import com.telbeVo.services.planification.modele.EnseignementAPlanifier;
import com.telbeVo.services.planification.modele.EntreePlanification;
import com.telbeVo.services.planification.modele.GrilleHoraire;
import com.telbeVo.services.planification.modele.Jour;
import com.telbeVo.services.planification.modele.ProfesseurAPlanifier;
import com.telbeVo.services.planification.modele.SalleDisponible;
import com.telbeVo.services.planification.modele.TypeSalle;
import com.telbeVo.services.planification.resultat.CodeFaisabilite;
import com.telbeVo.services.planification.resultat.MessageDiagnostic;
import com.telbeVo.services.planification.resultat.ProblemeFaisabilite;
import com.telbeVo.services.planification.resultat.RessourcePartagee;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

/**
 * Contrôleur de faisabilité préalable.
 *
 * <p>Met en œuvre les vérifications F1 à F7 qui détectent <b>en amont</b> les
 * surcharges structurelles.
 *
 * <p>L'algorithme n'arrête pas au premier problème : il accumule tous les
 * problèmes détectables en une seule passe pour donner un diagnostic complet.
 */
public final class ControleurFaisabilite {

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * `verifier`.
     */
    private ControleurFaisabilite() {}

    /**
     * Vérifie l'entrée et retourne la liste des problèmes de faisabilité.
     * Liste vide = entrée plausiblement faisable.
     */
    public static List<ProblemeFaisabilite> verifier(EntreePlanification entree) {
        // Every check appends to this one list, so the order of the calls below sets the order of
        // problems in the result.
        List<ProblemeFaisabilite> problemes = new ArrayList<>();
        verifierChargeClasse(entree, problemes);
        verifierChargeProfesseur(entree, problemes);
        verifierEtalement(entree, problemes);
        verifierSallesSpecialisees(entree, problemes);
        verifierCapacite(entree, problemes);
        verifierConflitStructurel(entree, problemes);
        verifierVerrousIncoherents(entree, problemes);
        // Returns an unmodifiable copy. An empty list only means that none of the seven checks
        // fired.
        return List.copyOf(problemes);
    }

    /** F1 : Σ volume_horaire_hebdo(classe) ≤ Σ créneaux_dispo(classe). */
    private static void verifierChargeClasse(
            EntreePlanification entree, List<ProblemeFaisabilite> problemes) {
        for (ClasseAPlanifier classe : entree.classes()) {
            // Counts free slots as the set bits of the class's effective mask. For example, 30
            // free slots against teachings totalling 32 hours adds a problem with (name, 32, 30).
            int disponible = Long.bitCount(classe.masqueDisponibiliteEffectif(entree.grille()));
            int somme = entree.enseignements().stream()
                    .filter(e -> e.idClasse() == classe.id())
                    .mapToInt(EnseignementAPlanifier::volumeHoraireHebdo).sum();
            if (somme > disponible) {
                problemes.add(new ProblemeFaisabilite(
                        CodeFaisabilite.F1_CHARGE_CLASSE,
                        MessageDiagnostic.CHARGE_CLASSE,
                        List.of(classe.nom(), somme, disponible)));
            }
        }
    }

    /** F2 : Σ volume_horaire_hebdo(prof) ≤ nombre_créneaux_dispo_prof. */
    private static void verifierChargeProfesseur(
            EntreePlanification entree, List<ProblemeFaisabilite> problemes) {
        entree.grille().totalCreneaux();

        for (ProfesseurAPlanifier prof : entree.professeurs()) {
            int somme = entree.enseignements().stream()
                    .filter(e -> e.idProfesseur() == prof.id())
                    .mapToInt(EnseignementAPlanifier::volumeHoraireHebdo).sum();
            // Availability here removes only declared unavailabilities. It does not account for
            // the daily cap or for locked courses.
            int dispo = Long.bitCount(masqueDisponibiliteProfesseur(entree, prof.id()));
            if (somme > dispo) {
                problemes.add(new ProblemeFaisabilite(
                        CodeFaisabilite.F2_CHARGE_PROFESSEUR,
                        MessageDiagnostic.CHARGE_PROFESSEUR,
                        List.of(prof.nom(), somme, dispo)));
            }
        }
    }

    /** F3 : nombre de blocs d'un enseignement > nombre de jours ouvrés (étalement impossible). */
    private static void verifierEtalement(
            EntreePlanification entree, List<ProblemeFaisabilite> problemes) {
        int nbJours = entree.grille().nombreJours();
        Map<Integer, ClasseAPlanifier> classes = parId(
                entree.classes(), ClasseAPlanifier::id);

        for (EnseignementAPlanifier e : entree.enseignements()) {
            // The block count comes from `Decomposeur`. The search allows at most one block per
            // (class, subject) per day, so more blocks than working days cannot be spread out. For
            // example, 7h with `dureeMaxBloc` 1 gives 7 blocks, which is more than 5 days and is
            // flagged. With `dureeMaxBloc` 2 it gives {2,2,2,1}, which is 4 blocks and passes.
            int nbBlocs = Decomposeur.decomposer(e.volumeHoraireHebdo(),
                    entree.dureeMaxBloc()).size();
            if (nbBlocs > nbJours) {
                // If a teaching refers to a class id that is not in the input, the message falls
                // back to "classe #id" instead of failing.
                String nomClasse = classes.containsKey(e.idClasse())
                        ? classes.get(e.idClasse()).nom() : "classe #" + e.idClasse();
                problemes.add(new ProblemeFaisabilite(
                        CodeFaisabilite.F3_ETALEMENT,
                        MessageDiagnostic.ETALEMENT,
                        List.of(nomClasse, e.volumeHoraireHebdo(),
                                e.nomMatiere(), nbJours)));
            }
        }
    }

    /** F4 : ⌈Σ heures_exigées(type) / créneaux_hebdo⌉ ≤ nombre_de_salles(type). */
    private static void verifierSallesSpecialisees(
            EntreePlanification entree, List<ProblemeFaisabilite> problemes) {
        int totalCreneaux = entree.grille().totalCreneaux();

        // The `LinkedHashSet` removes duplicate types and keeps their first-seen order, so room
        // problems follow teaching order. Teachings with a null required type are ignored.
        Set<TypeSalle> typesRequis = new LinkedHashSet<>();
        for (EnseignementAPlanifier e : entree.enseignements()) {
            if (e.typeSalleRequis() != null) typesRequis.add(e.typeSalleRequis());
        }

        for (TypeSalle type : typesRequis) {
            int sommeHeures = entree.enseignements().stream()
                    .filter(e -> e.typeSalleRequis() == type)
                    .mapToInt(EnseignementAPlanifier::volumeHoraireHebdo).sum();
            long nbSalles = entree.salles().stream()
                    .filter(s -> s.type() == type).count();
            // This is integer ceiling division. For example, 70 hours over 35 weekly slots gives
            // (70+34)/35 = 2 rooms, and 71 hours gives 3.
            int nbSallesNecessaires = (sommeHeures + totalCreneaux - 1) / totalCreneaux;
            if (nbSallesNecessaires > nbSalles) {
                problemes.add(new ProblemeFaisabilite(
                        CodeFaisabilite.F4_SALLES_SPECIALISEES,
                        MessageDiagnostic.SALLES_INSUFFISANTES,
                        List.of(nbSallesNecessaires, (int) nbSalles, type)));
            }
        }
    }

    /** F5 : effectif(classe) > capacité(salle attitrée). */
    private static void verifierCapacite(
            EntreePlanification entree, List<ProblemeFaisabilite> problemes) {
        Map<Integer, SalleDisponible> salles =
                parId(entree.salles(), SalleDisponible::id);
        for (ClasseAPlanifier classe : entree.classes()) {
            // A class whose assigned room id is not among the available rooms is skipped, not
            // reported.
            SalleDisponible salle = salles.get(classe.idSalleAttitree());
            if (salle != null && classe.effectif() > salle.capacite()) {
                problemes.add(new ProblemeFaisabilite(
                        CodeFaisabilite.F5_CAPACITE,
                        MessageDiagnostic.CAPACITE_SALLE,
                        List.of(classe.nom(), classe.effectif(), salle.capacite())));
            }
        }
    }

    /**
     * F6 : professeur affecté à 2 classes dont la somme des heures exigées
     * dépasse le nombre de créneaux où le professeur et les deux classes sont libres.
     */
    private static void verifierConflitStructurel(
            EntreePlanification entree, List<ProblemeFaisabilite> problemes) {
        Map<Integer, ClasseAPlanifier> classes = parId(entree.classes(), ClasseAPlanifier::id);
        Map<Integer, ProfesseurAPlanifier> profs = parId(
                entree.professeurs(), ProfesseurAPlanifier::id);

        // Pré-collecter les classes par professeur
        Map<Integer, Set<Integer>> classesParProf = new LinkedHashMap<>();
        // Groups the distinct class ids each professor teaches, in encounter order. Several
        // teachings of the same class count once.
        for (EnseignementAPlanifier e : entree.enseignements()) {
            classesParProf.computeIfAbsent(e.idProfesseur(), k -> new LinkedHashSet<>())
                    .add(e.idClasse());
        }

        for (var entry : classesParProf.entrySet()) {
            int idProf = entry.getKey();
            List<Integer> idsClasses = new ArrayList<>(entry.getValue());
            // A professor with a single class has no pair to conflict, so the pairwise test is
            // skipped.
            if (idsClasses.size() < 2) continue;

            long masqueProf = masqueDisponibiliteProfesseur(entree, idProf);

            // Visits each unordered pair once because j starts at i+1. A professor with n classes
            // gives n(n-1)/2 pairs.
            for (int i = 0; i < idsClasses.size(); i++) {
                for (int j = i + 1; j < idsClasses.size(); j++) {
                    int idA = idsClasses.get(i);
                    int idB = idsClasses.get(j);
                    ClasseAPlanifier classeA = classes.get(idA);
                    ClasseAPlanifier classeB = classes.get(idB);
                    // Pairs in which either class id is unknown are skipped rather than failing.
                    if (classeA == null || classeB == null) continue;

                    // Keeps only the slots where the professor and both classes are free together.
                    long commun = masqueProf
                            & classeA.masqueDisponibiliteEffectif(entree.grille())
                            & classeB.masqueDisponibiliteEffectif(entree.grille());
                    int k = Long.bitCount(commun);

                    // Adds up the hours this professor owes to either class of the pair. For
                    // example, 3h for A plus 4h for B gives 7. With 6 common slots, 7 > 6 and a
                    // problem with (k=6, volumeAB=7) is added.
                    int volumeAB = entree.enseignements().stream()
                            .filter(e -> e.idProfesseur() == idProf
                                    && (e.idClasse() == idA || e.idClasse() == idB))
                            .mapToInt(EnseignementAPlanifier::volumeHoraireHebdo).sum();
                    if (volumeAB > k) {
                        String nomProf = profs.containsKey(idProf)
                                ? profs.get(idProf).nom() : "professeur #" + idProf;
                        problemes.add(new ProblemeFaisabilite(
                                CodeFaisabilite.F6_CONFLIT_STRUCTUREL,
                                MessageDiagnostic.CONFLIT_HORAIRES_COMMUNS,
                                List.of(nomProf, classeA.nom(), classeB.nom(),
                                        k, volumeAB)));
                    }
                }
            }
        }
    }

    /** F7 : deux verrous incompatibles posés sur le même créneau. */
    private static void verifierVerrousIncoherents(
            EntreePlanification entree, List<ProblemeFaisabilite> problemes) {
        var verrous = entree.coursVerrouilles();
        GrilleHoraire grille = entree.grille();
        for (int i = 0; i < verrous.size(); i++) {
            for (int j = i + 1; j < verrous.size(); j++) {
                var v1 = verrous.get(i);
                var v2 = verrous.get(j);
                // Locks on different days cannot overlap, so the pair is dropped before any masks
                // are built.
                if (v1.jour() != v2.jour()) continue;
                long m1 = grille.masque(indiceDuJour(grille, v1.jour()),
                        v1.positionDebut(), v1.duree());
                long m2 = grille.masque(indiceDuJour(grille, v2.jour()),
                        v2.positionDebut(), v2.duree());
                // A non-zero AND means the two locks share at least one slot.
                if ((m1 & m2) != 0) {
                    // Identifier la ressource commune qui crée le conflit
                    RessourcePartagee ressource = null;
                    // Only the first shared resource is reported, tested in the order class,
                    // professor, room. Each overlapping pair therefore yields at most one problem.
                    if (v1.idClasse() == v2.idClasse()) {
                        ressource = new RessourcePartagee(
                                RessourcePartagee.Nature.CLASSE,
                                v1.idClasse());
                    } else if (v1.idProfesseur() == v2.idProfesseur()) {
                        ressource = new RessourcePartagee(
                                RessourcePartagee.Nature.PROFESSEUR,
                                v1.idProfesseur());
                    } else if (v1.idSalle() == v2.idSalle()) {
                        ressource = new RessourcePartagee(
                                RessourcePartagee.Nature.SALLE,
                                v1.idSalle());
                    }
                    // Overlapping locks with no common class, professor or room can coexist and
                    // are not reported.
                    if (ressource != null) {
                        problemes.add(new ProblemeFaisabilite(
                                CodeFaisabilite.F7_VERROUS_INCOHERENTS,
                                MessageDiagnostic.VERROUS_CHEVAUCHANTS,
                                List.of(v1.idCours(), v2.idCours(),
                                        v1.jour(), ressource)));
                    }
                }
            }
        }
    }

    /** Calcule le masque de disponibilité du professeur (semaine entière moins ses indispos). */
    private static long masqueDisponibiliteProfesseur(
            EntreePlanification entree, int idProfesseur) {
        // ORs together all of this professor's unavailabilities, so overlapping entries simply
        // merge.
        long indispo = 0L;
        for (var i : entree.indisponibilites()) {
            if (i.idProfesseur() == idProfesseur) {
                indispo |= entree.grille().masque(
                        indiceDuJour(entree.grille(), i.jour()),
                        i.positionDebut(), i.duree());
            }
        }
        // Clears the unavailable bits from the full-week mask. A professor with no unavailability
        // gets the whole week.
        return entree.grille().masqueSemaineComplete() & ~indispo;
    }

    /**
     * Returns the day's position in the grid's working days, which is the index used to build the
     * masks. A day outside the grid throws, and that aborts `verifier` instead of adding a
     * problem.
     */
    private static int indiceDuJour(
            GrilleHoraire grille,
            Jour jour) {
        int indice = grille.joursOuvres().indexOf(jour);
        if (indice < 0) {
            throw new IllegalArgumentException(
                    "Le jour " + jour + " n'est pas un jour ouvré de la grille horaire.");
        }
        return indice;
    }

    /**
     * Indexes elements by id. On a duplicate id the later element replaces the earlier one, and
     * the `LinkedHashMap` keeps insertion order.
     */
    private static <T> Map<Integer, T> parId(List<T> elements, ToIntFunction<T> id) {
        Map<Integer, T> map = new LinkedHashMap<>();
        for (T e : elements) map.put(id.applyAsInt(e), e);
        return map;
    }
}
