package com.telbeVo.services;

import com.telbeVo.dao.EleveDAO;
import com.telbeVo.dao.EvaluationDAO;
import com.telbeVo.dao.NoteDAO;
import com.telbeVo.dao.daoImpl.EleveDAOImpl;
import com.telbeVo.dao.daoImpl.EvaluationDAOImpl;
import com.telbeVo.dao.daoImpl.NoteDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Evaluation;
import com.telbeVo.models.Note;
import com.telbeVo.models.Semestre;
import com.telbeVo.models.TypeEvaluation;
import com.telbeVo.services.dto.GrilleNotes;
import com.telbeVo.services.dto.GrilleNotes.Bilan;
import com.telbeVo.services.dto.GrilleNotes.Colonne;
import com.telbeVo.services.dto.GrilleNotes.Saisie;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Saisie de la grille ELEVE x EVALUATION d'une matiere sur un semestre : façade de
 * l'écran "notes par classe". Il traduit la grille en évaluations et en notes.
 *
 * <h3>Ce que l'écran voit</h3>
 * <pre>
 *          Devoir 1   Devoir 2   ...   Devoir N   Compo
 * Alice       14         16              12        15
 * Bob         11         [  ]            10        [  ]
 * </pre>
 * Seulement "Devoir 1", "Devoir 2" et "Composition", en colonnes. Le code traduit chaque
 * cellule en une note sur une vraie évaluation, parce que c'est ainsi que la donnée est
 * rangée en base.
 *
 * <h3>Correspondance vers une évaluation existante</h3>
 * <p>Chargeant la grille, la méthode {@link #construireColonnes(List)} range les
 * {@link TypeEvaluation#DEVOIR} par date (les devoirs sans date en dernier) puis par
 * identifiant, et place la {@link TypeEvaluation#COMPOSITION} à part, en dernière colonne.</p>
 *
 * <p>Trois règles encadrent cette correspondance :</p>
 * <ul>
 *   <li><b>Colonne sans évaluation</b> : l'évaluation n'est créée qu'à l'enregistrement, et
 *   uniquement s'il y a au moins une note à poser. Elle porte alors le
 *   {@link TypeEvaluation} déduit du rôle de la colonne.</li>
 *   <li><b>Devoir intercalaire vide</b> : s'il reste d'autres devoirs notés <em>plus</em>
 *   loin, on lui crée tout de même son évaluation, pour qu'il continue d'occuper sa colonne.
 *   Les devoirs <em>de queue</em> vides ne reçoivent pas d'évaluation.</li>
 *   <li><b>Garde-fou</b> : avant d'écrire, la correspondance est relue. Si elle a changé
 *   entre-temps, l'enregistrement est refusé plutôt que d'écrire une ligne de devoirs
 *   différente de celle qui est à l'écran.</li>
 * </ul>
 *
 * <h3>Enregistrement</h3>
 * <p>La grille est écrite en une seule transaction ({@link java.sql.Connection}) :</p>
 * <ul>
 *   <li><em>créer</em> les évaluations de correspondance manquantes ({@code saveEvaluation},
 *       qui renseigne leur identifiant) ;</li>
 *   <li><em>créer</em> les notes apparues, dans la cellule prévue ;</li>
 *   <li><em>corriger</em> celles dont la valeur a changé ;</li>
 *   <li><em>supprimer</em> celles effacées.</li>
 * </ul>
 * <p>Une erreur annule tout : la grille doit s'enregistrer en entier ou pas du tout.</p>
 *
 * <h3>Autorisations</h3>
 * <p>L'enregistrement impose l'écran BULLETINS ; une correction y ajoute {@code MODIFIER},
 * un effacement {@code SUPPRIMER} ({@link PermissionService}). Ces deux actions ne sont pas
 * exigées si aucune note n'est corrigée ou effacée.</p>
 *
 * <h3>Une cellule vide n'est pas un zéro</h3>
 * <p>Un élève qui n'a pas composé n'a pas de {@code Note} : la cellule s'affiche vide, elle
 * ne contient pas zéro.</p>
 *
 * <h3>Moyennes</h3>
 * <p>{@link #moyenneDesDevoirs} et {@link #moyenneDeLaMatiere} sont statiques : elles ne
 * tirent leur entrée que des valeurs qui leur sont passées.</p>
 */
public class SaisieNotesClasseService {

    /**
     * L'écran propose toujours au moins trois devoirs, même pour une matière sans
     * évaluation.
     */
    public static final int NOMBRE_MINIMUM_DE_DEVOIRS = 3;

    private static final double NOTE_MIN = 0.0;
    private static final double NOTE_MAX = 20.0;

    /**
     * Ecart en deçà duquel une note revue à l'écran est la même qu'en base.
     */
    private static final double ECART_NEGLIGEABLE = 1e-9;

    private final NoteDAO noteDAO;
    private final EvaluationDAO evaluationDAO;
    private final EleveDAO eleveDAO;
    private final Supplier<Set<String>> fournisseurRoles;
    private final Supplier<Connection> connexionSupplier;

    private final Supplier<LocalDate> aujourdhui;

    public SaisieNotesClasseService() {
        this(new NoteDAOImpl(), new EvaluationDAOImpl(), new EleveDAOImpl(),
                null, DBConnexion::getConnection, LocalDate::now);
    }

    public SaisieNotesClasseService(NoteDAO noteDAO, EvaluationDAO evaluationDAO, EleveDAO eleveDAO,
                                    Supplier<Set<String>> fournisseurRoles,
                                    Supplier<Connection> connexionSupplier,
                                    Supplier<LocalDate> aujourdhui) {
        this.noteDAO = noteDAO;
        this.evaluationDAO = evaluationDAO;
        this.eleveDAO = eleveDAO;
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles : () -> AuthService.getInstance().getRolesConnectes();
        this.connexionSupplier = connexionSupplier;
        this.aujourdhui = aujourdhui;
    }

    /**
     * Charge la grille d'une matière sur un semestre.
     *
     * @param idClasse classe enseignée
     * @param idAnnee année de la classe
     * @param idSemestre semestre de la grille
     * @param idEnseignement matière
     * @return évaluations et notes dont l'élève est inscrit
     */
    public GrilleNotes chargerGrille(int idClasse, int idAnnee, int idSemestre, int idEnseignement) {
        List<Eleve> eleves = eleveDAO.findByClasseIdAndAnneeScolaireId(idClasse, idAnnee);
        // Load and save build the columns with the same routine, so ranks keep the same meaning in
        // both.
        List<Colonne> colonnes = construireColonnes(evaluationsDuSemestre(idEnseignement, idSemestre));

        Set<Integer> inscrits = new HashSet<>();
        for (Eleve eleve : eleves) {
            inscrits.add(eleve.getId());
        }

        // Notes are keyed by student id, then by column rank rather than evaluation id, matching
        // how the screen addresses cells.
        Map<Integer, Map<Integer, Note>> notes = new HashMap<>();
        int horsPopulation = 0;
        for (int rang = 0; rang < colonnes.size(); rang++) {
            Integer idEvaluation = colonnes.get(rang).idEvaluation();
            if (idEvaluation == null) {
                continue; // Colonne sans correspondance : rien n'y est encore posé.
            }
            for (Note note : noteDAO.getNotesByEvaluationId(idEvaluation)) {
                if (inscrits.contains(note.getIdEleve())) {
                    // If the DAO returns two notes for one student on one evaluation, the later
                    // one is kept.
                    notes.computeIfAbsent(note.getIdEleve(), id -> new HashMap<>()).put(rang, note);
                } else {
                    // Une note d'un élève non inscrit dans la classe ne peut pas s'afficher :
                    // la ligne de cet élève n'existe pas.
                    horsPopulation++;
                }
            }
        }
        return new GrilleNotes(eleves, colonnes, notes, horsPopulation);
    }

    /**
     * Ordonne les colonnes : les DEVOIRS par date (sans date en dernier) puis par
     * identifiant, complétés jusqu'au minimum, puis UNE COMPOSITION.
     */
    static List<Colonne> construireColonnes(List<Evaluation> evaluations) {
        List<Evaluation> devoirs = new ArrayList<>();
        Evaluation composition = null;
        for (Evaluation evaluation : evaluations) {
            // Any evaluation that is not COMPOSITION, whatever its type, becomes a devoir column.
            // Later compositions are left out of the grid.
            if (evaluation.getType() == TypeEvaluation.COMPOSITION) {
                // Seule la première composition est retenue.
                if (composition == null) {
                    composition = evaluation;
                }
            } else {
                devoirs.add(evaluation);
            }
        }

        // Example: ids 9 (day 2), 4 (day 2), 7 (day 10), 3 (no date) sort as 4, 9, 7, 3.
        devoirs.sort(Comparator.comparing(Evaluation::getDateEval, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparingInt(Evaluation::getId));

        List<Colonne> colonnes = new ArrayList<>();
        // Example: one devoir in base gives three DEVOIR columns (rank 0 linked, ranks 1 and 2
        // empty) plus the composition at rank 3. Five devoirs give six columns. The composition is
        // always the last rank.
        int nombreDeDevoirs = Math.max(NOMBRE_MINIMUM_DE_DEVOIRS, devoirs.size());
        for (int i = 0; i < nombreDeDevoirs; i++) {
            colonnes.add(new Colonne(TypeEvaluation.DEVOIR, i + 1,
                    i < devoirs.size() ? devoirs.get(i) : null));
        }
        // La composition a toujours sa cellule, existe-t-elle en base ou pas.
        colonnes.add(new Colonne(TypeEvaluation.COMPOSITION, 1, composition));
        return colonnes;
    }

    /**
     * Moyenne des devoirs posés d'un élève.
     *
     * @param notesDeDevoir note de chaque devoir, absente si non renseignée
     * @return moyenne des devoirs, {@code null} s'il n'en a aucun
     */
    public static Double moyenneDesDevoirs(List<Double> notesDeDevoir) {
        // Null entries are skipped, and an empty or all-null list gives null, not zero. Example:
        // 12, null, 16 gives 14.
        double somme = 0.0;
        int nombre = 0;
        for (Double note : notesDeDevoir) {
            if (note != null) {
                somme += note;
                nombre++;
            }
        }
        return nombre == 0 ? null : somme / nombre;
    }

    /**
     * 50/50 autour de la composition : s'il n'y a pas de composition, pas de moyenne ;
     * s'il y en a une mais pas de devoirs, elle vaut la composition ; sinon la moyenne
     * des devoirs et la composition comptent chacune pour moitié.
     *
     * @param moyenneDesDevoirs valeur de {@link #moyenneDesDevoirs}
     * @param composition note de composition, {@code null} si absente
     * @return moyenne de la matière, {@code null} si l'élève n'a pas composé
     */
    public static Double moyenneDeLaMatiere(Double moyenneDesDevoirs, Double composition) {
        if (composition == null) {
            return null;
        }
        if (moyenneDesDevoirs == null) {
            return composition;
        }
        // Example: devoirs averaging 14 and a composition of 10 give 12.
        return (moyenneDesDevoirs + composition) / 2.0;
    }

    /**
     * Enregistre les saisies de la grille en une seule transaction (voir l'en-tête de la
     * classe).
     *
     * @param idEnseignement matière de la grille
     * @param semestre semestre de la grille, dont les dates cadrent une éventuelle création
     * @param colonnes les colonnes affichées lors du chargement
     * @param saisies la grille, telle qu'elle est à l'écran
     * @return bilan des écritures
     */
    public Bilan enregistrer(int idEnseignement, Semestre semestre,
                             List<Colonne> colonnes, List<Saisie> saisies) {
        // Les rôles sont lus une seule fois pour tous les contrôles.
        Set<String> roles = fournisseurRoles.get();
        PermissionService.exigerAutorisation(roles, PermissionService.Ecran.BULLETINS);

        // Une saisie hors grille ou une note hors barème fait rejeter la grille entière.
        for (Saisie saisie : saisies) {
            // An out-of-range rank is rejected before any read or write, so a partial grid is
            // never written.
            if (saisie.colonne() < 0 || saisie.colonne() >= colonnes.size()) {
                throw new ServiceException(Messages.texte("service.grilleNotes.grillePerimee"));
            }
            // A null value means an erased cell and skips the bounds check. Both bounds are
            // inclusive: 0 and 20 are accepted.
            if (saisie.valeur() != null && (saisie.valeur() < NOTE_MIN || saisie.valeur() > NOTE_MAX)) {
                throw new ServiceException(Messages.texte("service.note.valeurHorsBornes", NOTE_MIN, NOTE_MAX));
            }
        }

        // This runs before the notes are read, so the comparison base is built from columns that
        // match the database.
        verifierQueLaGrilleNAPasChange(idEnseignement, semestre.getId(), colonnes);

        Map<Integer, Map<Integer, Note>> enBase = notesEnBase(colonnes);
        Ecritures ecritures = trier(saisies, colonnes, enBase);
        if (!ecritures.modifications().isEmpty()) {
            PermissionService.exigerAutorisation(roles,
                    PermissionService.Ecran.BULLETINS, PermissionService.Action.MODIFIER);
        }
        if (!ecritures.suppressions().isEmpty()) {
            PermissionService.exigerAutorisation(roles,
                    PermissionService.Ecran.BULLETINS, PermissionService.Action.SUPPRIMER);
        }
        // With nothing to write, no connection is opened.
        if (ecritures.estVide()) {
            return new Bilan(0, 0, 0, 0);
        }
        return ecrire(idEnseignement, semestre, colonnes, ecritures);
    }

    /**
     * Les écritures d'une grille, distinguées une à une, seul moyen de savoir quelle
     * autorisation vérifier avant d'ouvrir la transaction.
     *
     * @param creations nouvelles notes, par rang de colonne, à poser sur l'évaluation qui
     * occupe cette colonne ou sur celle qui va lui être créée
     * @param modifications notes déjà posées dont la valeur a changé
     * @param suppressions notes déjà posées à effacer
     */
    private record Ecritures(Map<Integer, List<Note>> creations, List<Note> modifications,
                             List<Integer> suppressions) {
        boolean estVide() {
            return creations.isEmpty() && modifications.isEmpty() && suppressions.isEmpty();
        }
    }

    /**
     * Classe chaque cellule de la grille face au contenu connu de la base. Une saisie dont
     * la valeur n'a pas bougé n'alimente nulle part : ce n'est pas un UPDATE.
     */
    private static Ecritures trier(List<Saisie> saisies, List<Colonne> colonnes,
                                   Map<Integer, Map<Integer, Note>> enBase) {
        Map<Integer, List<Note>> creations = new HashMap<>();
        List<Note> modifications = new ArrayList<>();
        List<Integer> suppressions = new ArrayList<>();

        for (Saisie saisie : saisies) {
            // A column without an evaluation has no entry here, so every filled cell in it counts
            // as a creation.
            Note existante = enBase.getOrDefault(saisie.colonne(), Map.of()).get(saisie.idEleve());
            if (existante == null) {
                if (saisie.valeur() != null) {
                    Note note = new Note();
                    note.setIdEleve(saisie.idEleve());
                    note.setValeur(saisie.valeur());
                    // The evaluation id stays unset until ecrire creates the column's evaluation.
                    Integer idEvaluation = colonnes.get(saisie.colonne()).idEvaluation();
                    if (idEvaluation != null) {
                        note.setIdEval(idEvaluation);
                    }
                    creations.computeIfAbsent(saisie.colonne(), c -> new ArrayList<>()).add(note);
                }
                // Vide des deux côtés : rien à faire.
                continue;
            }
            if (saisie.valeur() == null) {
                suppressions.add(existante.getId());
            } else if (Math.abs(existante.getValeur() - saisie.valeur()) > ECART_NEGLIGEABLE) {
                // The note read from the database is changed in place and sent as the update; its
                // other fields stay as read.
                existante.setValeur(saisie.valeur());
                modifications.add(existante);
            }
            // Un écart négligeable n'est pas une modification.
        }
        return new Ecritures(creations, modifications, suppressions);
    }

    private Bilan ecrire(int idEnseignement, Semestre semestre,
                         List<Colonne> colonnes, Ecritures ecritures) {
        int notesCreees = 0;
        int evaluationsCreees = 0;

        try (Connection connexion = connexionSupplier.get()) {
            try {
                connexion.setAutoCommit(false);

                // Les devoirs vides placés avant le dernier devoir noté reçoivent aussi
                // leur évaluation, pour garder leur colonne.
                int dernierDevoirNote = -1;
                // Only DEVOIR ranks count here. Example: new notes at ranks 0 and 2 with four
                // devoir columns give 2, so an empty rank 1 gets an evaluation and rank 3 does
                // not.
                for (int rang : ecritures.creations().keySet()) {
                    if (colonnes.get(rang).type() == TypeEvaluation.DEVOIR) {
                        dernierDevoirNote = Math.max(dernierDevoirNote, rang);
                    }
                }

                for (int rang = 0; rang < colonnes.size(); rang++) {
                    List<Note> aPoser = ecritures.creations().get(rang);
                    Colonne colonne = colonnes.get(rang);
                    // When the skipped column already has an evaluation, nothing is created or
                    // posted for it.
                    boolean devoirSaute = aPoser == null
                            && colonne.type() == TypeEvaluation.DEVOIR
                            && rang < dernierDevoirNote;
                    if (aPoser == null && !devoirSaute) {
                        continue;
                    }

                    Integer idEvaluation = colonne.idEvaluation();
                    if (idEvaluation == null) {
                        // The evaluation is saved on the transaction's connection and receives its
                        // id there. The notes below then reference it inside the same transaction.
                        Evaluation creee = nouvelleEvaluation(colonne, idEnseignement, semestre, colonnes);
                        if (!evaluationDAO.saveEvaluation(connexion, creee)) {
                            throw new ServiceException(Messages.texte("service.grilleNotes.echecEnregistrement"));
                        }
                        idEvaluation = creee.getId();
                        evaluationsCreees++;
                    }
                    if (aPoser != null) {
                        for (Note note : aPoser) {
                            note.setIdEval(idEvaluation);
                            if (!noteDAO.saveNote(connexion, note)) {
                                throw new ServiceException(Messages.texte("service.grilleNotes.echecEnregistrement"));
                            }
                            notesCreees++;
                        }
                    }
                }

                // The order is creations, then updates, then deletions, all on one connection.
                for (Note note : ecritures.modifications()) {
                    if (!noteDAO.updateNote(connexion, note)) {
                        throw new ServiceException(Messages.texte("service.grilleNotes.echecEnregistrement"));
                    }
                }
                for (int idNote : ecritures.suppressions()) {
                    if (!noteDAO.deleteNote(connexion, idNote)) {
                        throw new ServiceException(Messages.texte("service.grilleNotes.echecEnregistrement"));
                    }
                }

                // Nothing becomes visible before this commit. Any false return above throws and
                // leads to the rollback.
                connexion.commit();
            } catch (RuntimeException | SQLException e) {
                try {
                    // A failed rollback is attached as suppressed, so the original error stays the
                    // one reported.
                    connexion.rollback();
                } catch (SQLException erreurRollback) {
                    e.addSuppressed(erreurRollback);
                }
                // ServiceException and other runtime errors are rethrown unchanged. Only
                // SQLException is wrapped.
                if (e instanceof RuntimeException exceptionMetier) {
                    throw exceptionMetier;
                }
                throw new ServiceException(Messages.texte("service.grilleNotes.echecEnregistrement"), e);
            } finally {
                try {
                    connexion.setAutoCommit(true);
                } catch (SQLException e) {
                    // Ignorée : la connexion est fermée juste après.
                }
            }
        } catch (SQLException e) {
            // Here only closing the connection can throw SQLException; the inner block handles the
            // other SQL errors.
            throw new ServiceException(Messages.texte("service.grilleNotes.echecEnregistrement"), e);
        }
        return new Bilan(notesCreees, ecritures.modifications().size(),
                ecritures.suppressions().size(), evaluationsCreees);
    }

    private Evaluation nouvelleEvaluation(Colonne colonne, int idEnseignement, Semestre semestre,
                                          List<Colonne> colonnes) {
        Evaluation evaluation = new Evaluation();
        evaluation.setIdEnseignement(idEnseignement);
        evaluation.setIdSemestre(semestre.getId());
        evaluation.setType(colonne.type());
        evaluation.setTitre(colonne.type() == TypeEvaluation.COMPOSITION
                ? Messages.texte("notesGrille.titre.composition")
                : Messages.texte("notesGrille.titre.devoir", colonne.numero()));
        // Today is clamped into the semester before it is used as the evaluation date.
        LocalDate date = dateDansLeSemestre(aujourdhui.get(), semestre);
        evaluation.setDateEval(colonne.type() == TypeEvaluation.COMPOSITION
                ? date
                : dateApresLesDevoirs(date, colonnes));
        return evaluation;
    }

    /**
     * Date d'un devoir créé pour une colonne vide : elle le range après les devoirs
     * existants (ceux des colonnes, vérifiées contre la base), sans date si l'un d'eux n'en a pas.
     */
    private static LocalDate dateApresLesDevoirs(LocalDate date, List<Colonne> colonnes) {
        // Example: clamped date day 5 and existing devoirs on day 3 and day 12 give day 12.
        // Devoirs created in the same save are not in the columns, so they all get the same date
        // and are then ordered by id.
        LocalDate retenue = date;
        for (Colonne colonne : colonnes) {
            Evaluation existante = colonne.evaluation();
            if (colonne.type() == TypeEvaluation.COMPOSITION || existante == null) {
                continue;
            }
            // One undated devoir makes the new one undated too, which places it in the nulls-last
            // group.
            if (existante.getDateEval() == null) {
                return null;
            }
            if (existante.getDateEval().isAfter(retenue)) {
                retenue = existante.getDateEval();
            }
        }
        return retenue;
    }

    /**
     * Ramène la date dans les bornes du semestre.
     *
     * <p>Si une borne est absente, la date est gardée telle quelle plutôt qu'inventée.</p>
     */
    static LocalDate dateDansLeSemestre(LocalDate date, Semestre semestre) {
        // Example: today after the semester end returns the end date. The date itself must not be
        // null.
        if (semestre.getDateDebut() != null && date.isBefore(semestre.getDateDebut())) {
            return semestre.getDateDebut();
        }
        if (semestre.getDateFin() != null && date.isAfter(semestre.getDateFin())) {
            return semestre.getDateFin();
        }
        return date;
    }

    /**
     * La correspondance est relue au moment d'écrire : si le nombre de colonnes ou
     * l'évaluation d'une colonne a changé, la grille est périmée et l'enregistrement refusé.
     *
     * @param colonnes colonnes reçues du contrôleur
     */
    private void verifierQueLaGrilleNAPasChange(int idEnseignement, int idSemestre,
                                                List<Colonne> colonnes) {
        List<Colonne> actuelles = construireColonnes(evaluationsDuSemestre(idEnseignement, idSemestre));
        if (actuelles.size() != colonnes.size()) {
            throw new ServiceException(Messages.texte("service.grilleNotes.grillePerimee"));
        }
        for (int rang = 0; rang < colonnes.size(); rang++) {
            // Objects.equals is used because empty columns carry a null id on both sides. Only ids
            // are compared, not dates or titles.
            if (!Objects.equals(actuelles.get(rang).idEvaluation(), colonnes.get(rang).idEvaluation())) {
                throw new ServiceException(Messages.texte("service.grilleNotes.grillePerimee"));
            }
        }
    }

    /**
     * Etat de la base, colonne par colonne : ce à quoi chaque saisie est comparée.
     */
    private Map<Integer, Map<Integer, Note>> notesEnBase(List<Colonne> colonnes) {
        Map<Integer, Map<Integer, Note>> parColonne = new HashMap<>();
        for (int rang = 0; rang < colonnes.size(); rang++) {
            Integer idEvaluation = colonnes.get(rang).idEvaluation();
            if (idEvaluation == null) {
                continue;
            }
            Map<Integer, Note> parEleve = new HashMap<>();
            // Unlike chargerGrille, this map is not filtered by enrolment.
            for (Note note : noteDAO.getNotesByEvaluationId(idEvaluation)) {
                parEleve.put(note.getIdEleve(), note);
            }
            parColonne.put(rang, parEleve);
        }
        return parColonne;
    }

    private List<Evaluation> evaluationsDuSemestre(int idEnseignement, int idSemestre) {
        // All evaluations of the subject are fetched, then filtered by semester in memory.
        return evaluationDAO.getEvaluationByEnseignement(idEnseignement).stream()
                .filter(evaluation -> evaluation.getIdSemestre() == idSemestre)
                .toList();
    }
}
