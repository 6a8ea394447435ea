package com.telbeVo.services;

import com.telbeVo.dao.ClasseScolaireDAO;
import com.telbeVo.dao.SemestreDAO;
import com.telbeVo.dao.daoImpl.ClasseScolaireDAOImpl;
import com.telbeVo.dao.daoImpl.SemestreDAOImpl;
import com.telbeVo.dao.dto.VieScolaireAgregee;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.ConseilClasse;
import com.telbeVo.models.Semestre;
import com.telbeVo.services.dto.Bulletin;
import com.telbeVo.services.dto.BulletinComplet;
import com.telbeVo.services.dto.LigneBulletin;
import com.telbeVo.services.dto.LigneSynthese;
import com.telbeVo.services.dto.VieScolaireSemestre;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assemble les bulletins complets d'une classe pour un semestre (un par élève) :
 * bulletin, vie scolaire, décision du conseil de classe, mention et, au second
 * semestre, tableau de synthèse de l'année. S'appuie sur {@link BulletinService}
 * pour les données pédagogiques.
 */
public class BulletinCompletService {

    private static final Logger logger = LoggerFactory.getLogger(BulletinCompletService.class);

    /** Numéro à partir duquel un semestre est un second semestre. */
    private static final int NUMERO_SECOND_SEMESTRE = 2;

    private final BulletinService bulletinService;
    private final VieScolaireService vieScolaireService;
    private final ConseilClasseService conseilClasseService;
    private final ClasseScolaireDAO classeScolaireDAO;
    private final SemestreDAO semestreDAO;

    /** Constructeur de production. */
    public BulletinCompletService() {
        this(new BulletinService(), new VieScolaireService(), new ConseilClasseService(),
                new ClasseScolaireDAOImpl(), new SemestreDAOImpl());
    }

    /** Constructeur injectable. */
    public BulletinCompletService(BulletinService bulletinService, VieScolaireService vieScolaireService,
                                  ConseilClasseService conseilClasseService,
                                  ClasseScolaireDAO classeScolaireDAO, SemestreDAO semestreDAO) {
        this.bulletinService = bulletinService;
        this.vieScolaireService = vieScolaireService;
        this.conseilClasseService = conseilClasseService;
        this.classeScolaireDAO = classeScolaireDAO;
        this.semestreDAO = semestreDAO;
    }

    /**
     * Assemble le bulletin complet d'un élève précis.
     *
     * @param idEleve    l'identifiant de l'élève
     * @param idClasse   l'identifiant de la classe
     * @param idSemestre l'identifiant du semestre
     * @return le bulletin complet de l'élève
     * @throws ServiceException si l'élève n'est pas inscrit dans cette classe
     *                          pour ce semestre, ou si le semestre est introuvable
     */
    public BulletinComplet assembler(int idEleve, int idClasse, int idSemestre) {
        // The whole class is assembled even for one student, because class averages and
        // first-semester data are computed over all bulletins.
        return assemblerClasse(idClasse, idSemestre).stream()
                .filter(b -> b.bulletin().eleve().getId() == idEleve)
                .findFirst()
                .orElseThrow(() -> new ServiceException(Messages.texte("service.bulletin.eleveNonInscrit")));
    }

    /**
     * Assemble les bulletins complets de tous les élèves d'une classe.
     *
     * @param idClasse   l'identifiant de la classe
     * @param idSemestre l'identifiant du semestre
     * @return un bulletin complet par élève de la classe
     * @throws ServiceException si le semestre est introuvable
     */
    public List<BulletinComplet> assemblerClasse(int idClasse, int idSemestre) {
        List<Bulletin> bulletins = bulletinService.genererBulletinsDeClasse(idClasse, idSemestre);

        // Le numéro du semestre courant gouverne toute la feuille : le second
        // semestre ajoute le tableau de synthèse et juge la mention sur l'année
        Semestre semestre = semestreDAO.getSemestreById(idSemestre);
        if (semestre == null) {
            throw new ServiceException(Messages.texte("service.bulletin.semestreIntrouvablePourImpression"));
        }
        // Any semester number from 2 upward counts as a second semester.
        boolean secondSemestre = semestre.getNumero() >= NUMERO_SECOND_SEMESTRE;

        // These ids follow the order of the bulletins and limit the school-life lookup to exactly
        // these students.
        List<Integer> idsEleves = new ArrayList<>();
        for (Bulletin b : bulletins) {
            idsEleves.add(b.eleve().getId());
        }

        Map<Integer, VieScolaireAgregee> vieScolaire = vieScolaireService.agregerClasse(idClasse, idSemestre, idsEleves);
        Map<Integer, ConseilClasse> conseils = conseilClasseService.consulterSemestre(idSemestre);

        // The class average is computed once, before the per-student loop, and is shared by every
        // bulletin.
        Double moyenneClasseCourante = moyenneDeClasse(bulletins);

        // Le premier semestre est cherché dans l'année de la classe
        Map<Integer, Bulletin> bulletinsPremierSemestre = secondSemestre
                ? chargerPremierSemestre(idClasse, semestre) : Map.of();
        // An empty first-semester map passes null on to the synthesis rather than an average of
        // nothing.
        Double moyenneClassePremierSemestre = bulletinsPremierSemestre.isEmpty()
                ? null : moyenneDeClasse(bulletinsPremierSemestre.values());

        List<BulletinComplet> resultat = new ArrayList<>();
        for (Bulletin bulletin : bulletins) {
            int idEleve = bulletin.eleve().getId();
            // This is null when the student has no first-semester bulletin. The synthesis then
            // uses an unknown first line, and the yearly mean is null.
            Bulletin premier = bulletinsPremierSemestre.get(idEleve);

            List<LigneSynthese> synthese = secondSemestre
                    ? synthese(premier, bulletin, moyenneClassePremierSemestre, moyenneClasseCourante)
                    : List.of();

            // In the second semester the mention is judged on the yearly mean: 12.0 and 14.0 give
            // 13.0. If either semester is missing or not evaluated, the value passed to mention is
            // null.
            Double moyenneJugee = secondSemestre
                    ? moyenneGenerale(premier, bulletin)
                    : moyenneOuNull(bulletin);

            resultat.add(new BulletinComplet(
                    bulletin,
                    secondSemestre,
                    LigneBulletin.formater(moyenneClasseCourante),
                    synthese,
                    VieScolaireSemestre.de(vieScolaire.getOrDefault(idEleve, VieScolaireAgregee.vide(idEleve))),
                    conseils.get(idEleve),
                    ConseilClasseService.mention(moyenneJugee)));
        }
        return resultat;
    }

    /**
     * Charge les bulletins du premier semestre de l'année d'une classe, indexés
     * par élève.
     */
    private Map<Integer, Bulletin> chargerPremierSemestre(int idClasse, Semestre semestreCourant) {
        ClasseScolaire classe = classeScolaireDAO.findById(idClasse);
        if (classe == null) {
            return Map.of();
        }
        Semestre premier = semestreDAO.getSemestreByAnneeIdAndNumero(classe.getIdAnnee(), 1);
        // Sans premier semestre, le tableau de synthèse est vide, pas zéro
        if (premier == null || premier.getId() == semestreCourant.getId()) {
            logger.info("Bulletin du second semestre de la classe {} : aucun premier semestre "
                    + "n'existe pour l'année {} — le tableau de synthèse imprimera « — ».",
                    idClasse, classe.getIdAnnee());
            return Map.of();
        }
        // Un premier semestre non calculable ne doit pas faire tomber toute la feuille :
        // le tableau de synthèse devient vide (« — »), le reste du bulletin reste imprimable
        try {
            Map<Integer, Bulletin> parEleve = new HashMap<>();
            for (Bulletin bulletin : bulletinService.genererBulletinsDeClasse(idClasse, premier.getId())) {
                parEleve.put(bulletin.eleve().getId(), bulletin);
            }
            return parEleve;
        } catch (ServiceException e) {
            logger.warn("Bulletin du second semestre de la classe {} : le premier semestre (id={}) "
                    + "n'est pas calculable, le tableau de synthèse imprimera « — ». Motif : {}",
                    idClasse, premier.getId(), e.getMessage());
            return Map.of();
        }
    }

    /** Le tableau de synthèse : semestre par semestre, puis l'année tout entière. */
    private List<LigneSynthese> synthese(Bulletin premier, Bulletin second,
                                         Double moyenneClassePremier, Double moyenneClasseSecond) {
        List<LigneSynthese> lignes = new ArrayList<>();
        lignes.add(premier == null
                ? LigneSynthese.inconnue("Premier semestre")
                : new LigneSynthese("Premier semestre", premier.moyenneGeneraleAffichee(),
                premier.rangFinalCourt(), LigneBulletin.formater(moyenneClassePremier)));
        lignes.add(new LigneSynthese("Second semestre", second.moyenneGeneraleAffichee(),
                second.rangFinalCourt(), LigneBulletin.formater(moyenneClasseSecond)));
        // The yearly class average is the mean of the two class averages, not a recomputation over
        // students: 11.0 and 13.0 give 12.0. It is null if either is null.
        lignes.add(new LigneSynthese("Moyenne générale",
                LigneBulletin.formater(moyenneGenerale(premier, second)),
                rangGeneral(second),
                LigneBulletin.formater(moyenne(moyenneClassePremier, moyenneClasseSecond))));
        return lignes;
    }

    /** La moyenne de l'année n'existe que si les deux semestres la connaissent. */
    private static Double moyenneGenerale(Bulletin premier, Bulletin second) {
        return moyenne(moyenneOuNull(premier), moyenneOuNull(second));
    }

    // Le rang général reprend le rang du second semestre
    private static String rangGeneral(Bulletin second) {
        return second.rangFinalCourt();
    }

    private static Double moyenneOuNull(Bulletin bulletin) {
        return bulletin == null || bulletin.estNonEvalue() ? null : bulletin.moyenneGenerale();
    }

    private static Double moyenne(Double premiere, Double seconde) {
        return premiere == null || seconde == null ? null : (premiere + seconde) / 2;
    }

    /** Moyenne non pondérée des moyennes générales des élèves évalués. */
    private static Double moyenneDeClasse(Iterable<Bulletin> bulletins) {
        double somme = 0;
        int comptes = 0;
        for (Bulletin b : bulletins) {
            // Students who were not evaluated are left out. Evaluated means of 10, 12 and 17 give
            // 13.0. With nobody evaluated the result is null, not zero.
            if (!b.estNonEvalue()) {
                somme += b.moyenneGenerale();
                comptes++;
            }
        }
        return comptes == 0 ? null : somme / comptes;
    }
}
