/*
 * Gathers the planner's input into an immutable object that is filled through its Builder. Each
 * avec... method appends to a mutable list of the builder and returns the builder, so calls can be
 * chained. build() hands the builder to the private constructor, which requires a grid, takes a
 * copy of every list and resolves the daily teacher maximum, falling back to the grid's slots per
 * day when none was set. Later changes to the builder never reach an object that was already
 * built.
 */
package com.telbeVo.services.planification.modele;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Données d'entrée du planificateur.
 *
 * <p>Construite via un {@link Builder}.
 */
public final class EntreePlanification {

    private final GrilleHoraire grille;
    private final List<ClasseAPlanifier> classes;
    private final List<ProfesseurAPlanifier> professeurs;
    private final List<SalleDisponible> salles;
    private final List<EnseignementAPlanifier> enseignements;
    private final List<IndisponibiliteProfesseur> indisponibilites;
    private final List<IndisponibiliteSalle> sallesPrises;
    private final List<CoursVerrouille> coursVerrouilles;
    /**
     * Always positive: the builder default is 2 and its setter rejects zero or negative values.
     */
    private final int dureeMaxBloc;
    /**
     * Always positive after construction, for example 8 when no maximum was given and the grid has
     * 8 slots per day.
     */
    private final int maxHeuresParJourProfesseur;

    private EntreePlanification(Builder b) {
        // The grid is checked only here, because builder(null) passes the null through; the
        // fallback below also reads the grid.
        grille = Objects.requireNonNull(b.grille, "grille horaire");
        // List.copyOf takes unmodifiable snapshots, so the getters can return the fields directly.
        // It throws NullPointerException if a null element was added through the builder.
        classes = List.copyOf(b.classes);
        professeurs = List.copyOf(b.professeurs);
        salles = List.copyOf(b.salles);
        enseignements = List.copyOf(b.enseignements);
        indisponibilites = List.copyOf(b.indisponibilites);
        sallesPrises = List.copyOf(b.sallesPrises);
        coursVerrouilles = List.copyOf(b.coursVerrouilles);
        dureeMaxBloc = b.dureeMaxBloc;
        // Sans maximum fourni, un professeur peut enseigner toute la journée.
        maxHeuresParJourProfesseur = b.maxHeuresParJourProfesseur > 0 ? b.maxHeuresParJourProfesseur
                : grille.creneauxParJour();
    }

    public GrilleHoraire grille() {
        return grille;
    }

    public List<ClasseAPlanifier> classes() {
        return classes;
    }

    public List<ProfesseurAPlanifier> professeurs() {
        return professeurs;
    }

    public List<SalleDisponible> salles() {
        return salles;
    }

    public List<EnseignementAPlanifier> enseignements() {
        return enseignements;
    }

    public List<IndisponibiliteProfesseur> indisponibilites() {
        return indisponibilites;
    }

    public List<IndisponibiliteSalle> sallesPrises() {
        return sallesPrises;
    }

    public List<CoursVerrouille> coursVerrouilles() {
        return coursVerrouilles;
    }

    public int dureeMaxBloc() {
        return dureeMaxBloc;
    }

    public int maxHeuresParJourProfesseur() {
        return maxHeuresParJourProfesseur;
    }

    /**
     * No null check here; a missing grid fails only when build() is called.
     */
    public static Builder builder(GrilleHoraire grille) {
        return new Builder(grille);
    }

    /** Constructeur incrémental pour ne fournir que les données pertinentes d'un scénario. */
    public static final class Builder {
        private final GrilleHoraire grille;
        private final List<ClasseAPlanifier> classes = new ArrayList<>();
        private final List<ProfesseurAPlanifier> professeurs = new ArrayList<>();
        private final List<SalleDisponible> salles = new ArrayList<>();
        private final List<EnseignementAPlanifier> enseignements = new ArrayList<>();
        private final List<IndisponibiliteProfesseur> indisponibilites = new ArrayList<>();
        private final List<IndisponibiliteSalle> sallesPrises = new ArrayList<>();
        private final List<CoursVerrouille> coursVerrouilles = new ArrayList<>();
        private int dureeMaxBloc = 2;
        /**
         * -1 means "not provided"; the setter accepts only positive values, so this sentinel can't
         * be confused with a real maximum.
         */
        private int maxHeuresParJourProfesseur = -1;

        private Builder(GrilleHoraire grille) {
            this.grille = grille;
        }

        public Builder avecClasse(ClasseAPlanifier c) {
            classes.add(c);
            return this;
        }

        /**
         * Appends rather than replaces, so repeated or mixed single and list calls add up.
         * Duplicates are kept.
         */
        public Builder avecClasses(List<ClasseAPlanifier> cs) {
            classes.addAll(cs);
            return this;
        }

        public Builder avecProfesseur(ProfesseurAPlanifier p) {
            professeurs.add(p);
            return this;
        }

        public Builder avecProfesseurs(List<ProfesseurAPlanifier> ps) {
            professeurs.addAll(ps);
            return this;
        }

        public Builder avecSalle(SalleDisponible s) {
            salles.add(s);
            return this;
        }

        public Builder avecSalles(List<SalleDisponible> ss) {
            salles.addAll(ss);
            return this;
        }

        public Builder avecEnseignement(EnseignementAPlanifier e) {
            enseignements.add(e);
            return this;
        }

        public Builder avecEnseignements(List<EnseignementAPlanifier> es) {
            enseignements.addAll(es);
            return this;
        }

        public Builder avecIndisponibilite(IndisponibiliteProfesseur i) {
            indisponibilites.add(i);
            return this;
        }

        public Builder avecIndisponibilites(List<IndisponibiliteProfesseur> is) {
            indisponibilites.addAll(is);
            return this;
        }

        public Builder avecSallesPrises(List<IndisponibiliteSalle> ps) {
            sallesPrises.addAll(ps);
            return this;
        }

        public Builder avecCoursVerrouille(CoursVerrouille c) {
            coursVerrouilles.add(c);
            return this;
        }

        public Builder avecCoursVerrouilles(List<CoursVerrouille> cs) {
            coursVerrouilles.addAll(cs);
            return this;
        }

        /**
         * Rejecting the value here makes a bad setting fail at the call site rather than later in
         * build().
         */
        public Builder dureeMaxBloc(int dureeMaxBloc) {
            if (dureeMaxBloc <= 0) {
                throw new IllegalArgumentException("dureeMaxBloc doit être positif.");
            }
            this.dureeMaxBloc = dureeMaxBloc;
            return this;
        }

        public Builder maxHeuresParJourProfesseur(int max) {
            if (max <= 0) {
                throw new IllegalArgumentException("maxHeuresParJourProfesseur doit être positif.");
            }
            this.maxHeuresParJourProfesseur = max;
            return this;
        }

        /**
         * Can be called more than once; each call snapshots the lists as they are at that moment.
         */
        public EntreePlanification build() {
            return new EntreePlanification(this);
        }
    }
}
