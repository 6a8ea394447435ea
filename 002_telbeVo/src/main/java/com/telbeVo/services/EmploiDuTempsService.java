package com.telbeVo.services;

import com.telbeVo.dao.EnseignementDAO;
import com.telbeVo.dao.daoImpl.EnseignementDAOImpl;
import com.telbeVo.dao.dto.EnseignementDetaille;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Cours;
import com.telbeVo.models.Salle;
import com.telbeVo.models.Semestre;
import com.telbeVo.services.dto.CreneauEmploiDuTemps;
import com.telbeVo.services.dto.EmploiDuTemps;
import com.telbeVo.services.dto.PlageHoraire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Construction des emplois du temps : assemble les {@link Cours} d'une
 * classe et d'un semestre en grille.
 *
 * <p>Chaque créneau est joint à son enseignement (matière, professeur,
 * coefficient) et à sa salle. Les modifications sont déléguées à
 * {@link CoursService}.</p>
 */
public class EmploiDuTempsService {

    private final CoursService coursService;
    private final EnseignementDAO enseignementDAO;
    private final ClasseScolaireService classeScolaireService;
    private final SemestreService semestreService;
    private final AnneeScolaireService anneeScolaireService;
    private final SalleService salleService;

    public EmploiDuTempsService() {
        this(new CoursService(), new EnseignementDAOImpl(),
                new ClasseScolaireService(), new SemestreService(),
                new AnneeScolaireService(), new SalleService());
    }

    public EmploiDuTempsService(CoursService coursService,
                                EnseignementDAO enseignementDAO,
                                ClasseScolaireService classeScolaireService,
                                SemestreService semestreService,
                                AnneeScolaireService anneeScolaireService,
                                SalleService salleService) {
        this.coursService = coursService;
        this.enseignementDAO = enseignementDAO;
        this.classeScolaireService = classeScolaireService;
        this.semestreService = semestreService;
        this.anneeScolaireService = anneeScolaireService;
        this.salleService = salleService;
    }

    /**
     * L'emploi du temps de la classe pour le semestre choisi.
     *
     * @throws ServiceException si la classe ou le semestre est introuvable
     */
    public EmploiDuTemps consulter(int idClasse, int idSemestre) {
        ClasseScolaire classe = classeScolaireService.getClasseById(idClasse);
        if (classe == null) {
            throw new ServiceException(Messages.texte("service.emploiDuTemps.classeIntrouvable", idClasse));
        }
        Semestre semestre = semestreService.getSemestreById(idSemestre);
        if (semestre == null) {
            throw new ServiceException(Messages.texte("service.emploiDuTemps.semestreIntrouvable", idSemestre));
        }

        // Both indexes are built once, so each course is matched through a map lookup instead of
        // one query per row.
        Map<Integer, EnseignementDetaille> curriculum = indexerCurriculum(idClasse);
        Map<Integer, Salle> salles = indexerSalles();

        List<CreneauEmploiDuTemps> creneaux = new ArrayList<>();
        // Courses with no day, no start or end hour, or a day outside EmploiDuTemps.JOURS are
        // dropped without any error.
        for (Cours cours : coursService.listerCoursDeLaClasse(idClasse, idSemestre)) {
            CreneauEmploiDuTemps creneau = versCreneau(cours, curriculum, salles);
            if (creneau != null) {
                creneaux.add(creneau);
            }
        }

        // A missing school year yields an empty label rather than an error, while a missing class
        // or semester throws.
        AnneeScolaire annee = anneeScolaireService.getAnneeScolaireById(semestre.getIdAnnee());
        // The semester label is built here, for example "Semestre 2" for numero 2.
        return new EmploiDuTemps(
                classe.getNom(),
                classe.getNiveau(),
                "Semestre " + semestre.getNumero(),
                annee != null ? annee.getLibelle() : "",
                creneaux);
    }

    /**
     * Le créneau d'une ligne de cours, ou {@code null} si le jour ou les
     * heures sont absents, ou si le jour n'a pas de place dans la grille.
     */
    private CreneauEmploiDuTemps versCreneau(Cours cours,
                                             Map<Integer, EnseignementDetaille> curriculum,
                                             Map<Integer, Salle> salles) {
        if (cours.getJourSemaine() == null
                || cours.getHeureDebut() == null
                || cours.getHeureFin() == null) {
            return null;
        }
        // Un jour hors de EmploiDuTemps.JOURS n'a pas de colonne dans la grille.
        if (!EmploiDuTemps.JOURS.contains(cours.getJourSemaine())) {
            return null;
        }
        // A course whose enseignement is not in this class's curriculum still gets a cell. It
        // shows a placeholder subject, an empty teacher and a coefficient of 0.
        EnseignementDetaille enseignement = curriculum.get(cours.getIdEnseignement());
        // An unknown room id gives an empty room name.
        Salle salle = salles.get(cours.getIdSalle());
        return new CreneauEmploiDuTemps(
                cours.getId(),
                cours.getJourSemaine(),
                new PlageHoraire(cours.getHeureDebut().toLocalTime(),
                        cours.getHeureFin().toLocalTime()),
                enseignement != null ? enseignement.nomMatiere()
                        : Messages.texte("service.emploiDuTemps.enseignementSupprime"),
                enseignement != null
                        ? enseignement.nomCompletProfesseur(Messages.texte("enseignement.professeurADesigner"))
                        : "",
                salle != null ? salle.getNom() : "",
                enseignement != null ? enseignement.coefficient() : 0);
    }

    // --- Édition : délégation au module Cours -------------------------

    /** Ajoute un cours — délégué à {@link CoursService#creerCours(Cours)}. */
    public CoursService.ResultatCours ajouterCours(Cours cours) {
        return coursService.creerCours(cours);
    }

    /** Modifie un cours — délégué à {@link CoursService#modifierCours(Cours)}. */
    public CoursService.ResultatCours modifierCours(Cours cours) {
        return coursService.modifierCours(cours);
    }

    /**
     * Remplace l'enseignement et la salle d'un cours en gardant son jour
     * et ses heures.
     */
    public CoursService.ResultatCours remplacerCours(int idCours, int idEnseignementRemplacant, int idSalle) {
        // Only the enseignement and room change. The day, hours and the rest of the stored course
        // are kept, and every check is left to modifierCours.
        Cours existant = coursService.getCours(idCours);
        if (existant == null) {
            throw new ServiceException(Messages.texte(
                    "service.emploiDuTemps.coursIntrouvable", idCours));
        }
        existant.setIdEnseignement(idEnseignementRemplacant);
        existant.setIdSalle(idSalle);
        return coursService.modifierCours(existant);
    }

    /** Supprime une cellule — délégué à {@link CoursService#supprimerCours(int)}. */
    public CoursService.ResultatCours supprimerCours(int idCours) {
        return coursService.supprimerCours(idCours);
    }

    /** La ligne de cours éditable derrière une cellule (pour préremplir l'éditeur). */
    public Cours getCours(int idCours) {
        return coursService.getCours(idCours);
    }

    private Map<Integer, EnseignementDetaille> indexerCurriculum(int idClasse) {
        Map<Integer, EnseignementDetaille> index = new HashMap<>();
        for (EnseignementDetaille enseignement : enseignementDAO.getCurriculumDeClasse(idClasse)) {
            // If two entries share an idEnseignement, the later one replaces the earlier.
            index.put(enseignement.idEnseignement(), enseignement);
        }
        return index;
    }

    private Map<Integer, Salle> indexerSalles() {
        Map<Integer, Salle> index = new HashMap<>();
        for (Salle salle : salleService.listerSalles()) {
            // If two rooms share an id, the later one replaces the earlier.
            index.put(salle.getId(), salle);
        }
        return index;
    }
}
