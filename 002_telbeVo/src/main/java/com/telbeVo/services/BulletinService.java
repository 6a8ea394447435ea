/*
 * Builds semester report cards for a whole class from per-subject grade aggregates. Each public
 * entry first runs the permission check for the BULLETINS screen with the roles from
 * fournisseurRoles. Then chargerContexte validates the class, semester and enrolment, and loads
 * the curriculum, the pupils and an index of aggregates keyed by subject and pupil. Completeness
 * is checked before assembly: pupils with graded devoirs but no composition block generation,
 * while verifierCompletude only reports them. assembler then computes subject averages, subject
 * ranks, weighted general averages and class ranks, so a single pupil's card always comes from the
 * full class computation.
 */
package com.telbeVo.services;

import com.telbeVo.dao.ClasseScolaireDAO;
import com.telbeVo.dao.EleveDAO;
import com.telbeVo.dao.EnseignementDAO;
import com.telbeVo.dao.NoteDAO;
import com.telbeVo.dao.SemestreDAO;
import com.telbeVo.dao.daoImpl.ClasseScolaireDAOImpl;
import com.telbeVo.dao.daoImpl.EleveDAOImpl;
import com.telbeVo.dao.daoImpl.EnseignementDAOImpl;
import com.telbeVo.dao.daoImpl.NoteDAOImpl;
import com.telbeVo.dao.daoImpl.SemestreDAOImpl;
import com.telbeVo.dao.dto.EnseignementDetaille;
import com.telbeVo.dao.dto.NotesAgregees;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Semestre;
import com.telbeVo.services.dto.Bulletin;
import com.telbeVo.services.dto.LigneBulletin;
import com.telbeVo.services.dto.ResultatCompletude;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class BulletinService {

    /**
     * Caps how many missing compositions the error text lists one by one; with 13 missing, 10 are
     * listed and the other 3 are summed up in one line.
     */
    private static final int MANQUANTS_ENUMERES_DANS_LE_MESSAGE = 10;

    /**
     * Scale used by cleEgalite: averages are multiplied by it and rounded, so values that differ
     * by less than about half a billionth get the same key and share a rank.
     */
    private static final double ECHELLE_EGALITE = 1_000_000_000.0;

    private final EleveDAO eleveDAO;
    private final EnseignementDAO enseignementDAO;
    private final NoteDAO noteDAO;
    private final ClasseScolaireDAO classeScolaireDAO;
    private final SemestreDAO semestreDAO;
    /**
     * Supplies the current roles at each permission check; it is called anew on every public
     * generation or check, not once at construction.
     */
    private final Supplier<Set<String>> fournisseurRoles;

    /**
     * Wires the default DAO implementations and, through the five-argument constructor, the roles
     * of the connected session.
     */
    public BulletinService() {
        this(new EleveDAOImpl(), new EnseignementDAOImpl(), new NoteDAOImpl(),
                new ClasseScolaireDAOImpl(), new SemestreDAOImpl());
    }

    public BulletinService(EleveDAO eleveDAO, EnseignementDAO enseignementDAO, NoteDAO noteDAO,
                           ClasseScolaireDAO classeScolaireDAO, SemestreDAO semestreDAO) {
        this(eleveDAO, enseignementDAO, noteDAO, classeScolaireDAO, semestreDAO, null);
    }

    /** Constructeur injectable du garde-fou ; sans fournisseur, les rôles de la session connectée sont utilisés. */
    public BulletinService(EleveDAO eleveDAO, EnseignementDAO enseignementDAO, NoteDAO noteDAO,
                           ClasseScolaireDAO classeScolaireDAO, SemestreDAO semestreDAO,
                           Supplier<Set<String>> fournisseurRoles) {
        this.eleveDAO = eleveDAO;
        this.enseignementDAO = enseignementDAO;
        this.noteDAO = noteDAO;
        this.classeScolaireDAO = classeScolaireDAO;
        this.semestreDAO = semestreDAO;
        // A null supplier falls back to reading the connected session's roles from AuthService at
        // each call.
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
    }

    /**
     * Generates the whole class and then picks the pupil, because subject and general ranks need
     * every classmate's average. A missing composition for any classmate therefore blocks this
     * pupil's card too. A pupil who is not among the enrolled pupils gets the eleveNonInscrit
     * error.
     */
    public Bulletin genererBulletin(int idEleve, int idClasse, int idSemestre) {
        List<Bulletin> bulletins = genererBulletinsDeClasse(idClasse, idSemestre);
        return bulletins.stream()
                .filter(bulletin -> bulletin.eleve().getId() == idEleve)
                .findFirst()
                .orElseThrow(() -> new ServiceException(Messages.texte("service.bulletin.eleveNonInscrit")));
    }

    public List<Bulletin> genererBulletinsDeClasse(int idClasse, int idSemestre) {
        // The permission check comes before any DAO read.
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.BULLETINS);

        ContexteClasse contexte = chargerContexte(idClasse, idSemestre);

        // Missing compositions are collected for the whole class and reported together in one
        // exception, rather than failing on the first one inside calculerMatiere.
        List<ResultatCompletude.CompositionManquante> manquants = collecterCompositionsManquantes(contexte);
        if (!manquants.isEmpty()) {
            throw new ServiceException(messageCompositionsManquantes(manquants));
        }

        return assembler(contexte);
    }

    /**
     * Runs the same loading and checks as genererBulletinsDeClasse, but returns the missing
     * compositions instead of throwing. Errors from chargerContexte, such as an unknown class or
     * several compositions in one subject, are still thrown.
     */
    public ResultatCompletude verifierCompletude(int idClasse, int idSemestre) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.BULLETINS);

        ContexteClasse contexte = chargerContexte(idClasse, idSemestre);
        return new ResultatCompletude(idClasse, idSemestre, collecterCompositionsManquantes(contexte));
    }

    /**
     * Holds everything assembly needs, loaded once: the curriculum in DAO order, the enrolled
     * pupils, and aggregates indexed by subject and pupil. An absent key means the pupil has no
     * grade in that subject.
     */
    private record ContexteClasse(
            int idClasse,
            int idSemestre,
            List<EnseignementDetaille> curriculum,
            List<Eleve> eleves,
            Map<CleAgregat, NotesAgregees> agregats
    ) {}

    /**
     * Map key that pairs a subject (enseignement) with a pupil; record equality makes lookups work
     * by value.
     */
    private record CleAgregat(int idEnseignement, int idEleve) {}

    /**
     * Checks in order that the class exists, that the semester exists and that the semester
     * belongs to the class's school year; each failure throws a distinct message. Pupils are
     * fetched for the class and the class's year, and an empty class is an error.
     */
    private ContexteClasse chargerContexte(int idClasse, int idSemestre) {
        ClasseScolaire classe = classeScolaireDAO.findById(idClasse);
        if (classe == null) {
            throw new ServiceException(Messages.texte("service.bulletin.classeIntrouvable"));
        }

        Semestre semestre = semestreDAO.getSemestreById(idSemestre);
        if (semestre == null) {
            throw new ServiceException(Messages.texte("service.bulletin.semestreIntrouvable"));
        }

        if (semestre.getIdAnnee() != classe.getIdAnnee()) {
            throw new ServiceException(Messages.texte("service.bulletin.semestreHorsAnneeDeLaClasse"));
        }

        List<EnseignementDetaille> curriculum = enseignementDAO.getCurriculumDeClasse(idClasse);

        List<Eleve> eleves = eleveDAO.findByClasseIdAndAnneeScolaireId(idClasse, classe.getIdAnnee());
        if (eleves.isEmpty()) {
            throw new ServiceException(Messages.texte("service.bulletin.aucunEleveInscrit"));
        }

        // Sans curriculum, inutile de charger les notes : bulletins vides.
        if (curriculum.isEmpty()) {
            return new ContexteClasse(idClasse, idSemestre, List.of(), eleves, Map.of());
        }

        // Aggregates are loaded only when there is at least one subject; indexer rejects any
        // aggregate with more than one composition.
        List<NotesAgregees> agregats = noteDAO.getAgregatsParClasseEtSemestre(idClasse, idSemestre);
        return new ContexteClasse(idClasse, idSemestre, curriculum, eleves, indexer(agregats));
    }

    /**
     * Turns the aggregate list into a map keyed by subject and pupil, and stops at the first
     * aggregate that counts more than one composition.
     */
    private Map<CleAgregat, NotesAgregees> indexer(List<NotesAgregees> agregats) {
        Map<CleAgregat, NotesAgregees> index = new HashMap<>();
        for (NotesAgregees agregat : agregats) {
            if (agregat.nombreCompositions() > 1) {
                // Une seule composition est admise par matière et par semestre.
                throw new ServiceException(Messages.texte(
                        "service.bulletin.compositionsMultiples",
                        agregat.nombreCompositions()));
            }
            index.put(new CleAgregat(agregat.idEnseignement(), agregat.idEleve()), agregat);
        }
        return index;
    }

    /**
     * Walks pupils in enrolment order and, for each pupil, subjects in curriculum order, so each
     * pupil's entries stay together in the message. A pupil with no aggregate for a subject is not
     * counted as missing; only devoirs without a composition are.
     */
    private List<ResultatCompletude.CompositionManquante> collecterCompositionsManquantes(ContexteClasse contexte) {
        List<ResultatCompletude.CompositionManquante> manquants = new ArrayList<>();
        for (Eleve eleve : contexte.eleves()) {
            for (EnseignementDetaille enseignement : contexte.curriculum()) {
                NotesAgregees agregat = contexte.agregats().get(
                        new CleAgregat(enseignement.idEnseignement(), eleve.getId()));
                // Des devoirs notés sans composition rendent la moyenne de la matière incalculable.
                if (agregat != null && agregat.nombreDevoirs() > 0 && agregat.nombreCompositions() == 0) {
                    manquants.add(new ResultatCompletude.CompositionManquante(
                            eleve.getId(),
                            nomComplet(eleve),
                            enseignement.idEnseignement(),
                            enseignement.nomMatiere(),
                            agregat.nombreDevoirs()));
                }
            }
        }
        return manquants;
    }

    /**
     * Writes a header with the total count, then up to MANQUANTS_ENUMERES_DANS_LE_MESSAGE bullet
     * lines, each giving a pupil name and a subject.
     */
    private String messageCompositionsManquantes(List<ResultatCompletude.CompositionManquante> manquants) {
        StringBuilder message = new StringBuilder();
        message.append(Messages.texte("service.bulletin.compositionsManquantes.entete", manquants.size()))
                .append("\n");

        int enumeres = Math.min(manquants.size(), MANQUANTS_ENUMERES_DANS_LE_MESSAGE);
        for (int i = 0; i < enumeres; i++) {
            ResultatCompletude.CompositionManquante manquant = manquants.get(i);
            message.append("\n  • ")
                    .append(Messages.texte(
                            "service.bulletin.compositionsManquantes.ligne",
                            manquant.nomCompletEleve(),
                            manquant.nomMatiere()));
        }

        // The remainder line and the advice paragraph are added only when the list was cut; with
        // exactly 10 missing, neither appears.
        if (manquants.size() > enumeres) {
            message.append("\n  • ")
                    .append(Messages.texte(
                            "service.bulletin.compositionsManquantes.reste",
                            manquants.size() - enumeres))
                    .append("\n\n")
                    .append(Messages.texte("service.bulletin.compositionsManquantes.conseil"));
        }
        return message.toString();
    }

    /**
     * Makes four passes over pupils and curriculum: compute each pupil's subject results, rank
     * pupils per subject, total points and coefficients per pupil, then build one card per pupil
     * in enrolment order, with lines in curriculum order.
     */
    private List<Bulletin> assembler(ContexteClasse contexte) {
        Map<Integer, Map<Integer, ResultatMatiere>> parEleve = new LinkedHashMap<>();
        for (Eleve eleve : contexte.eleves()) {
            Map<Integer, ResultatMatiere> parMatiere = new LinkedHashMap<>();
            for (EnseignementDetaille enseignement : contexte.curriculum()) {
                NotesAgregees agregat = contexte.agregats().get(
                        new CleAgregat(enseignement.idEnseignement(), eleve.getId()));
                parMatiere.put(enseignement.idEnseignement(), calculerMatiere(agregat, enseignement));
            }
            parEleve.put(eleve.getId(), parMatiere);
        }

        // Per subject, only pupils with a subject average take part. They are ranked, and their
        // count becomes the subject's headcount, so a pupil without grades gets a null subject
        // rank and is not counted.
        Map<Integer, Map<Integer, Integer>> rangsParMatiere = new HashMap<>();
        Map<Integer, Integer> effectifsParMatiere = new HashMap<>();
        for (EnseignementDetaille enseignement : contexte.curriculum()) {
            Map<Integer, Double> scores = new LinkedHashMap<>();
            for (Eleve eleve : contexte.eleves()) {
                Double moyenne = parEleve.get(eleve.getId())
                        .get(enseignement.idEnseignement())
                        .moyenneMatiere();
                if (moyenne != null) {
                    scores.put(eleve.getId(), moyenne);
                }
            }
            rangsParMatiere.put(enseignement.idEnseignement(), rangsDeCompetition(scores));
            effectifsParMatiere.put(enseignement.idEnseignement(), scores.size());
        }

        Map<Integer, Double> totalPointsParEleve = new LinkedHashMap<>();
        Map<Integer, Integer> totalCoefficientsParEleve = new LinkedHashMap<>();
        Map<Integer, Double> moyennesGeneralesParEleve = new LinkedHashMap<>();
        for (Eleve eleve : contexte.eleves()) {
            double totalPoints = 0;
            int totalCoefficients = 0;
            // Only subjects with an average add points and a coefficient. For example, 14 with
            // coefficient 3 and 10 with coefficient 2 give 62 points over 5, a general average of
            // 12.4; ungraded subjects are left out of both sums.
            for (ResultatMatiere resultat : parEleve.get(eleve.getId()).values()) {
                if (resultat.moyenneMatiere() != null) {
                    totalPoints += resultat.points();
                    totalCoefficients += resultat.coefficient();
                }
            }
            totalPointsParEleve.put(eleve.getId(), totalPoints);
            totalCoefficientsParEleve.put(eleve.getId(), totalCoefficients);
            // A pupil with no graded subject gets a general average of 0 instead of a division by
            // zero, and is still ranked.
            moyennesGeneralesParEleve.put(eleve.getId(),
                    totalCoefficients > 0 ? totalPoints / totalCoefficients : 0);
        }

        // Unlike subject ranks, every enrolled pupil is ranked on the general average, and the
        // headcount is the whole class.
        Map<Integer, Integer> rangsFinaux = rangsDeCompetition(moyennesGeneralesParEleve);
        int effectifClasse = contexte.eleves().size();

        List<Bulletin> bulletins = new ArrayList<>();
        for (Eleve eleve : contexte.eleves()) {
            List<LigneBulletin> lignes = new ArrayList<>();
            for (EnseignementDetaille enseignement : contexte.curriculum()) {
                ResultatMatiere resultat = parEleve.get(eleve.getId()).get(enseignement.idEnseignement());
                Map<Integer, Integer> rangsDeLaMatiere = rangsParMatiere.get(enseignement.idEnseignement());
                // Null when the pupil has no average in this subject, which estPartage reports as
                // not shared.
                Integer rangMatiere = rangsDeLaMatiere.get(eleve.getId());
                lignes.add(new LigneBulletin(
                        enseignement.idEnseignement(),
                        enseignement.nomMatiere(),
                        resultat.moyenneDevoirs(),
                        resultat.noteComposition(),
                        resultat.moyenneMatiere(),
                        resultat.coefficient(),
                        resultat.points(),
                        rangMatiere,
                        effectifsParMatiere.get(enseignement.idEnseignement()),
                        estPartage(rangsDeLaMatiere, rangMatiere)));
            }

            double totalPoints = totalPointsParEleve.get(eleve.getId());
            int totalCoefficients = totalCoefficientsParEleve.get(eleve.getId());
            double moyenneGenerale = moyennesGeneralesParEleve.get(eleve.getId());
            Integer rangFinal = rangsFinaux.get(eleve.getId());
            bulletins.add(new Bulletin(
                    eleve,
                    contexte.idClasse(),
                    contexte.idSemestre(),
                    lignes,
                    totalPoints,
                    totalCoefficients,
                    moyenneGenerale,
                    rangFinal,
                    effectifClasse,
                    estPartage(rangsFinaux, rangFinal)));
        }
        return bulletins;
    }

    /**
     * Tells whether at least two pupils hold a rank, returning as soon as a second holder is
     * found; a null rank is never shared.
     */
    private static boolean estPartage(Map<Integer, Integer> rangs, Integer rang) {
        if (rang == null) {
            return false;
        }
        int occupants = 0;
        for (Integer autre : rangs.values()) {
            if (rang.equals(autre)) {
                occupants++;
                if (occupants > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One pupil's result in one subject. Averages and points are null when the pupil has no grade
     * there, while the coefficient always comes from the curriculum.
     */
    private record ResultatMatiere(
            Double moyenneDevoirs,
            Double noteComposition,
            Double moyenneMatiere,
            int coefficient,
            Double points
    ) {}

    /**
     * The subject average is the mean of the devoir average and the composition grade, or the
     * composition alone when there are no devoirs. For example, devoirs 12 and composition 16 give
     * 14, and times coefficient 3 that gives 42 points. The counts, not the stored averages,
     * decide which grades are present.
     */
    private ResultatMatiere calculerMatiere(
            NotesAgregees agregat,
            EnseignementDetaille enseignement) {
        int coefficient = enseignement.coefficient();
        if (agregat == null) {
            return new ResultatMatiere(null, null, null, coefficient, null);
        }

        Double moyenneDevoirs = agregat.nombreDevoirs() > 0 ? agregat.moyenneDevoirs() : null;
        Double noteComposition = agregat.nombreCompositions() > 0 ? agregat.noteComposition() : null;
        Double moyenneMatiere;
        if (moyenneDevoirs != null && noteComposition != null) {
            moyenneMatiere = (moyenneDevoirs + noteComposition) / 2.0;
        } else if (noteComposition != null) {
            moyenneMatiere = noteComposition;
        } else if (moyenneDevoirs != null) {
            // Devoirs without a composition leave the subject average undefined, so they are
            // refused here as well.
            throw new ServiceException(Messages.texte(
                    "service.bulletin.compositionManquante",
                    enseignement.nomMatiere()));
        } else {
            moyenneMatiere = null;
        }

        Double points = moyenneMatiere != null ? moyenneMatiere * coefficient : null;
        return new ResultatMatiere(moyenneDevoirs, noteComposition, moyenneMatiere, coefficient, points);
    }

    /**
     * Standard competition ranking on descending scores: equal keys share the rank of the first
     * holder, and the next distinct score skips ahead, so 15, 12, 12, 10 give ranks 1, 2, 2, 4.
     * Ties are decided by cleEgalite, not by exact double equality.
     */
    private static Map<Integer, Integer> rangsDeCompetition(Map<Integer, Double> scores) {
        List<Map.Entry<Integer, Double>> tries = new ArrayList<>(scores.entrySet());
        tries.sort(Comparator.comparingDouble(Map.Entry<Integer, Double>::getValue).reversed());

        Map<Integer, Integer> rangs = new LinkedHashMap<>();
        // premier forces the first entry to open rank 1, whatever value clePrecedente holds.
        long clePrecedente = 0;
        boolean premier = true;
        int rangCourant = 0;
        int position = 0;
        for (Map.Entry<Integer, Double> entree : tries) {
            position++;
            long cle = cleEgalite(entree.getValue());
            if (premier || cle != clePrecedente) {
                rangCourant = position;
                clePrecedente = cle;
                premier = false;
            }
            rangs.put(entree.getKey(), rangCourant);
        }
        return rangs;
    }

    /**
     * Multiplies by ECHELLE_EGALITE and rounds to a long, so 12.0 and 12.0000000000001 both give
     * 12000000000.
     */
    private static long cleEgalite(double valeur) {
        // Arrondi pour que des scores égaux aux erreurs de calcul flottant près partagent le même rang.
        return Math.round(valeur * ECHELLE_EGALITE);
    }

    /**
     * Builds a display name as nom then prenom, treating null parts as empty and trimming, so a
     * pupil with only a prenom gets no leading space.
     */
    private static String nomComplet(Eleve eleve) {
        String nom = eleve.getNom() != null ? eleve.getNom() : "";
        String prenom = eleve.getPrenom() != null ? eleve.getPrenom() : "";
        return (nom + " " + prenom).trim();
    }
}
