package com.telbeVo.services.planification.algo;

import com.telbeVo.services.planification.modele.ClasseAPlanifier;
import com.telbeVo.services.planification.modele.EnseignementAPlanifier;
import com.telbeVo.services.planification.modele.EntreePlanification;
import com.telbeVo.services.planification.modele.GrilleHoraire;
import com.telbeVo.services.planification.modele.Jour;
import com.telbeVo.services.planification.modele.ProfesseurAPlanifier;
import com.telbeVo.services.planification.modele.SalleDisponible;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * État mutable de la recherche : masques d'occupation et affectations en cours.
 *
 * <p>Encapsule les opérations atomiques « poser/retirer un bloc » qui
 * mettent à jour les quatre vues cohérentes de l'occupation :
 * <ul>
 *   <li>{@code occupationClasse} : masque des créneaux occupés par classe</li>
 *   <li>{@code occupationProfesseur} : masque des créneaux occupés par professeur
 *       (les indisponibilités y sont pré-incorporées)</li>
 *   <li>{@code occupationSalle} : masque des créneaux occupés par salle (les
 *       salles déjà prises y sont pré-incorporées)</li>
 *   <li>{@code joursUtilises} : jours de la semaine déjà utilisés pour chaque
 *       (classe, matière), encodés par masque d'un bit par index de jour</li>
 * </ul>
 *
 * <p>Un bloc est placable si la classe, le professeur et la salle sont libres,
 * si le jour n'est pas déjà utilisé pour (classe, matière) et si le plafond
 * d'heures journalier du professeur n'est pas dépassé.
 */
public final class ContexteRecherche {

    private final EntreePlanification entree;
    private final GrilleHoraire grille;

    // Index par id pour des accès O(1) pendant la recherche.
    private final Map<Integer, ClasseAPlanifier> classesParId = new HashMap<>();
    private final Map<Integer, ProfesseurAPlanifier> professeursParId = new HashMap<>();
    private final Map<Integer, SalleDisponible> sallesParId = new HashMap<>();
    private final Map<Integer, EnseignementAPlanifier> enseignementsParId = new HashMap<>();

    // État mutable de la recherche
    private final Map<Integer, Occupation> occupationClasse = new HashMap<>();
    private final Map<Integer, Occupation> occupationProfesseur = new HashMap<>();
    private final Map<Integer, Occupation> occupationSalle = new HashMap<>();
    /**
     * Keyed by clefClasseMatiere, with one bit per day index in the value. Java int shifts use
     * only the low five bits, so a day index of 32 or more would wrap onto a lower day.
     */
    private final Map<Long, Integer> joursUtilises = new HashMap<>();
    // Créneaux d'indisponibilité par professeur (hors plafond d'heures)
    private final Map<Integer, Long> indisponibilitesProfesseur = new HashMap<>();
    /**
     * Keyed by block id in placement order, so placing the same block again replaces its previous
     * position.
     */
    private final Map<Integer, Position> affectation = new LinkedHashMap<>();

    /**
     * Builds the id indexes, then folds teacher unavailabilities and already-taken rooms into the
     * occupation masks, so a fresh context already refuses those slots. A duplicate id keeps the
     * last entry. A day outside the grid throws IllegalArgumentException here.
     */
    public ContexteRecherche(EntreePlanification entree) {
        this.entree = Objects.requireNonNull(entree, "entree");
        this.grille = entree.grille();
        for (ClasseAPlanifier c : entree.classes()) classesParId.put(c.id(), c);
        for (ProfesseurAPlanifier p : entree.professeurs()) professeursParId.put(p.id(), p);
        for (SalleDisponible s : entree.salles()) sallesParId.put(s.id(), s);
        for (EnseignementAPlanifier e : entree.enseignements()) enseignementsParId.put(e.id(), e);

        // Indisponibilités professeurs : incorporées dès l'init dans l'occupation prof.
        for (var indispo : entree.indisponibilites()) {
            long masque = grille.masque(indiceDuJour(indispo.jour()),
                    indispo.positionDebut(), indispo.duree());
            occupationProfesseur(indispo.idProfesseur()).occuper(masque);
            // Unavailabilities are also kept apart so heuresJourProfesseur can subtract them: they
            // block slots but do not count toward the daily cap.
            indisponibilitesProfesseur.merge(indispo.idProfesseur(), masque, (a, b) -> a | b);
        }
        // Salles déjà prises : incorporées dans l'occupation salle.
        for (var prise : entree.sallesPrises()) {
            long masque = grille.masque(indiceDuJour(prise.jour()),
                    prise.positionDebut(), prise.duree());
            // Unlike unavailabilities, taken rooms are not recorded separately; once in the mask
            // they cannot be told apart from placed blocks.
            occupationSalle(prise.idSalle()).occuper(masque);
        }
    }

    public GrilleHoraire grille() { return grille; }
    public EntreePlanification entree() { return entree; }

    /**
     * This lookup and the three below throw IllegalStateException on an unknown id rather than
     * returning null.
     */
    public ClasseAPlanifier classe(int idClasse) {
        ClasseAPlanifier c = classesParId.get(idClasse);
        if (c == null) {
            throw new IllegalStateException(
                    "Classe inconnue référencée par un enseignement : id=" + idClasse);
        }
        return c;
    }

    public ProfesseurAPlanifier professeur(int idProfesseur) {
        ProfesseurAPlanifier p = professeursParId.get(idProfesseur);
        if (p == null) {
            throw new IllegalStateException(
                    "Professeur inconnu référencé par un enseignement : id=" + idProfesseur);
        }
        return p;
    }

    public SalleDisponible salle(int idSalle) {
        SalleDisponible s = sallesParId.get(idSalle);
        if (s == null) {
            throw new IllegalStateException(
                    "Salle inconnue référencée : id=" + idSalle);
        }
        return s;
    }

    public EnseignementAPlanifier enseignement(int idEnseignement) {
        EnseignementAPlanifier e = enseignementsParId.get(idEnseignement);
        if (e == null) {
            throw new IllegalStateException(
                    "Enseignement inconnu référencé : id=" + idEnseignement);
        }
        return e;
    }

    /**
     * The index is the day's position in the grid's working-day list, and the masks and day bits
     * use that index. A day outside the list throws.
     */
    public int indiceDuJour(Jour jour) {
        int indice = grille.joursOuvres().indexOf(jour);
        if (indice < 0) {
            throw new IllegalArgumentException(
                    "Le jour " + jour + " n'est pas un jour ouvré de la grille horaire.");
        }
        return indice;
    }

    /**
     * The first access creates an empty occupation, so an id with no constraints reads as fully
     * free. restaurerEtat replaces these instances, so do not hold one across a restore.
     */
    public Occupation occupationClasse(int idClasse) {
        return occupationClasse.computeIfAbsent(idClasse, k -> new Occupation());
    }

    public Occupation occupationProfesseur(int idProfesseur) {
        return occupationProfesseur.computeIfAbsent(idProfesseur, k -> new Occupation());
    }

    public Occupation occupationSalle(int idSalle) {
        return occupationSalle.computeIfAbsent(idSalle, k -> new Occupation());
    }

    /**
     * Pose tous les cours verrouillés en pré-fixant les masques d'occupation et la
     * table des jours utilisés. Doit être appelé AVANT toute affectation libre.
     */
    public void poserVerrous() {
        // Locked courses are not put in affectation, so nombreAffectes and affectationCourante
        // cover only freely placed blocks. Overlaps between locks are not checked here; F7 in
        // ControleurFaisabilite reports them.
        for (var v : entree.coursVerrouilles()) {
            long masque = grille.masque(indiceDuJour(v.jour()), v.positionDebut(), v.duree());
            occupationClasse(v.idClasse()).occuper(masque);
            occupationProfesseur(v.idProfesseur()).occuper(masque);
            occupationSalle(v.idSalle()).occuper(masque);
            // Marquer le jour comme utilisé pour éviter le dédoublement
            var e = enseignement(v.idEnseignement());
            marquerJourUtilise(v.idClasse(), e.idMatiere(), indiceDuJour(v.jour()));
        }
    }

    /** Vérifie si un (classe, matière) a déjà un cours un jour donné. */
    public boolean jourDejaUtilise(int idClasse, int idMatiere, int indiceJour) {
        Integer masqueJours = joursUtilises.get(clefClasseMatiere(idClasse, idMatiere));
        // A missing key means the (class, subject) has no day used yet.
        return masqueJours != null && (masqueJours & (1 << indiceJour)) != 0;
    }

    /** Marque un jour comme utilisé par (classe, matière). */
    public void marquerJourUtilise(int idClasse, int idMatiere, int indiceJour) {
        joursUtilises.merge(clefClasseMatiere(idClasse, idMatiere),
                1 << indiceJour, (a, b) -> a | b);
    }

    public void demarquerJourUtilise(int idClasse, int idMatiere, int indiceJour) {
        // Clears only this day's bit; a pair that was never marked stays absent.
        joursUtilises.computeIfPresent(clefClasseMatiere(idClasse, idMatiere),
                (k, v) -> v & ~(1 << indiceJour));
    }

    private static long clefClasseMatiere(int idClasse, int idMatiere) {
        // The class id goes in the high 32 bits and the subject in the low 32. Masking with
        // 0xFFFFFFFFL stops a negative subject id from sign-extending over the class. Example:
        // class 3, subject 7 gives 3 × 2^32 + 7 = 12884901895.
        return ((long) idClasse << 32) | (idMatiere & 0xFFFFFFFFL);
    }

    /**
     * Nombre de créneaux actuellement occupés par le professeur sur le jour donné.
     */
    public int heuresJourProfesseur(int idProfesseur, int indiceJour) {
        // Unavailability bits are masked out, so only taught slots count. Example: 2 unavailable
        // slots and 3 taught slots on the same day give 3.
        long masqueJour = grille.masqueJour(indiceJour);
        long indispo = indisponibilitesProfesseur.getOrDefault(idProfesseur, 0L);
        return Long.bitCount(occupationProfesseur(idProfesseur).masque() & ~indispo & masqueJour);
    }

    /**
     * Question unifiée : le bloc peut-il être placé à cette position ?
     *
     * <ul>
     *   <li>Classe libre sur le créneau</li>
     *   <li>Professeur libre sur le créneau</li>
     *   <li>Salle libre sur le créneau</li>
     *   <li>Jour pas déjà utilisé pour (classe, matière)</li>
     *   <li>Plafond d'heures journalier prof non dépassé</li>
     * </ul>
     */
    public boolean estPlacable(Bloc b, Position p) {
        // Stops at the first failed rule. Every check is a bit test or a map lookup, so the order
        // only decides which rule rejects first.
        if (!classeLibre(b, p)) return false;
        if (!profLibre(b, p)) return false;
        if (!salleLibre(p)) return false;
        if (!jourEncoreLibre(b, p)) return false;
        if (!heuresProfesseurOk(b, p)) return false;
        return true;
    }

    /** Classe libre sur le créneau (indépendant du jour déjà utilisé). */
    public boolean classeLibre(Bloc b, Position p) {
        return occupationClasse(b.idClasse()).estLibre(p.masque());
    }

    /** Professeur libre sur le créneau (indépendant du jour déjà utilisé). */
    public boolean profLibre(Bloc b, Position p) {
        return occupationProfesseur(b.idProfesseur()).estLibre(p.masque());
    }

    /** Salle libre sur le créneau. */
    public boolean salleLibre(Position p) {
        return occupationSalle(p.idSalle()).estLibre(p.masque());
    }

    /** Jour pas déjà utilisé pour (classe, matière). */
    public boolean jourEncoreLibre(Bloc b, Position p) {
        return !jourDejaUtilise(b.idClasse(), b.idMatiere(), p.indiceJour());
    }

    /** Plafond d'heures journalier prof non dépassé en ajoutant le bloc. */
    public boolean heuresProfesseurOk(Bloc b, Position p) {
        // Example: with a cap of 6 and 4 slots already taught that day, a 2-slot block passes (6 ≤
        // 6) and a 3-slot block is refused (7).
        return heuresJourProfesseur(b.idProfesseur(), p.indiceJour()) + b.duree()
                <= entree.maxHeuresParJourProfesseur();
    }

    /**
     * Place le bloc en mettant à jour toutes les vues d'occupation. À n'invoquer
     * qu'après {@link #estPlacable}.
     */
    public void placer(Bloc b, Position p) {
        // No check is made here. Masks are OR-ed in, so an overlapping placement would go
        // unnoticed.
        occupationClasse(b.idClasse()).occuper(p.masque());
        occupationProfesseur(b.idProfesseur()).occuper(p.masque());
        occupationSalle(p.idSalle()).occuper(p.masque());
        marquerJourUtilise(b.idClasse(), b.idMatiere(), p.indiceJour());
        affectation.put(b.id(), p);
    }

    /** Retire le bloc en libérant toutes les vues. Symétrique de {@link #placer}. */
    public void retirer(Bloc b, Position p) {
        // Pass the same Position that was given to placer: bits are cleared unconditionally,
        // whatever set them.
        occupationClasse(b.idClasse()).liberer(p.masque());
        occupationProfesseur(b.idProfesseur()).liberer(p.masque());
        occupationSalle(p.idSalle()).liberer(p.masque());
        demarquerJourUtilise(b.idClasse(), b.idMatiere(), p.indiceJour());
        affectation.remove(b.id());
    }

    /** Nombre de blocs affectés courants. */
    public int nombreAffectes() { return affectation.size(); }

    /** Position courante d'un bloc, ou {@code null} s'il n'est pas affecté. */
    public Position positionDe(Bloc b) { return affectation.get(b.id()); }

    /** Snapshot immuable de la table d'affectation courante. */
    public Map<Integer, Position> affectationCourante() {
        // Immutable copy; later placements do not show through it.
        return Map.copyOf(affectation);
    }

    /**
     * Sauvegarde de l'état courant pour retour-arrière : on capture avant
     * une tentative, puis on restaure en cas d'échec.
     */
    public EtatRecherche capturerEtat() {
        // Occupations are copied as raw masks, not shared instances, so further search cannot
        // alter the snapshot. Indexes and unavailability masks are not captured because they
        // change only in the constructor.
        return new EtatRecherche(
                copierMasques(occupationClasse),
                copierMasques(occupationProfesseur),
                copierMasques(occupationSalle),
                Map.copyOf(joursUtilises),
                Map.copyOf(affectation));
    }

    /** Restaure l'état depuis un snapshot. */
    public void restaurerEtat(EtatRecherche etat) {
        // Each map is cleared before it is refilled, so ids first touched after the snapshot
        // disappear instead of keeping their later masks.
        restaurerMasques(occupationClasse, etat.occupationClasse());
        restaurerMasques(occupationProfesseur, etat.occupationProfesseur());
        restaurerMasques(occupationSalle, etat.occupationSalle());
        joursUtilises.clear();
        joursUtilises.putAll(etat.joursUtilises());
        affectation.clear();
        affectation.putAll(etat.affectation());
    }

    private static Map<Integer, Long> copierMasques(Map<Integer, Occupation> source) {
        Map<Integer, Long> copie = new HashMap<>();
        source.forEach((id, occ) -> copie.put(id, occ.masque()));
        return copie;
    }

    private static void restaurerMasques(Map<Integer, Occupation> cible,
                                         Map<Integer, Long> source) {
        cible.clear();
        source.forEach((id, masque) -> {
            // New Occupation objects replace the old ones, so references obtained before the
            // restore no longer reflect the context.
            cible.put(id, new Occupation(masque));
        });
    }
}
