package com.telbeVo.services;

import com.telbeVo.dao.CoursDAO;
import com.telbeVo.dao.EnseignementDAO;
import com.telbeVo.dao.daoImpl.CoursDAOImpl;
import com.telbeVo.dao.daoImpl.EnseignementDAOImpl;
import com.telbeVo.dao.dto.EnseignementDetaille;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Cours;
import com.telbeVo.models.Enseignement;
import com.telbeVo.models.Salle;
import com.telbeVo.models.Semestre;
import com.telbeVo.services.dto.EmploiDuTemps;

import java.sql.Time;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Gestion du placement des cours à l'emploi du temps.
 *
 *  1. A-t-on le droit de le placer là ? Ce n'est pas le cas quand la
 *     classe, le professeur ou la salle est déjà occupé sur ce créneau.
 *     En cas de conflit, le message <b>nomme l'autre cours</b> plutôt que
 *     de se contenter d'un « conflit de salle ».
 *
 *  2. A-t-il atteint sa durée prévue ? L'écart avec le volume horaire est
 *     <b>signalé</b>, jamais refusé.
 *
 * Action écran : EMPLOI_DU_TEMPS.
 */
public class CoursService {

    /**
     * Rien à ignorer : un cours qui n'existe pas encore ne peut pas entrer en
     * conflit avec lui-même.
     */
    private static final int AUCUN_COURS_A_IGNORER = 0;

    private final CoursDAO coursDAO;
    private final EnseignementDAO enseignementDAO;
    private final ClasseScolaireService classeScolaireService;
    private final SemestreService semestreService;
    private final SalleService salleService;
    private final Supplier<Set<String>> fournisseurRoles;

    /**
     * Le résultat d'une action sur un cours.
     *
     * @param avertissementVolumeHoraire null quand il n'y a rien à signaler,
     *        un message lisible dans le cas contraire — pas une erreur :
     *        l'action a bien eu lieu.
     */
    public record ResultatCours(Cours cours, String avertissementVolumeHoraire) {

        /** Vrai quand un avertissement accompagne le résultat. */
        public boolean aUnAvertissement() {
            return avertissementVolumeHoraire != null;
        }
    }

    /**
     * Un enseignement jumeau : la même matière d'un même professeur, dans une
     * autre classe de la même année scolaire.
     *
     * C'est le seul cas où placer un cours à l'identique dans plusieurs classes
     * n'est <em>pas</em> un conflit : le professeur fait cours à toutes ces
     * classes à la fois.
     *
     * @param idEnseignement l'enseignement jumeau de cette classe-là
     * @param idClasse       la classe jumelle
     * @param nomClasse      son nom, pour l'affichage
     */
    public record ClassePartenaire(int idEnseignement, int idClasse, String nomClasse) { }

    /**
     * This uses the concrete DAOs and services, and the connected user's roles.
     */
    public CoursService() {
        this(new CoursDAOImpl(), new EnseignementDAOImpl(), new ClasseScolaireService(),
                new SemestreService(), new SalleService(), null);
    }

    public CoursService(CoursDAO coursDAO, EnseignementDAO enseignementDAO,
                        ClasseScolaireService classeScolaireService, SemestreService semestreService,
                        SalleService salleService) {
        this(coursDAO, enseignementDAO, classeScolaireService, semestreService, salleService, null);
    }

    public CoursService(CoursDAO coursDAO, EnseignementDAO enseignementDAO,
                        ClasseScolaireService classeScolaireService, SemestreService semestreService,
                        SalleService salleService, Supplier<Set<String>> fournisseurRoles) {
        this.coursDAO = coursDAO;
        this.enseignementDAO = enseignementDAO;
        this.classeScolaireService = classeScolaireService;
        this.semestreService = semestreService;
        this.salleService = salleService;
        // A null supplier falls back to the connected roles. Because it is a supplier, the roles
        // are read again at each action rather than once at construction.
        this.fournisseurRoles =
                fournisseurRoles != null ? fournisseurRoles : () -> AuthService.getInstance().getRolesConnectes();
    }

    // ==================== Créations et modifications ====================

    /**
     * Place un cours à l'emploi du temps.
     *
     * @throws ServiceException quand le cours est invalide ou que le placement
     *         crée un conflit, qui est alors nommé
     */
    public ResultatCours creerCours(Cours cours) {
        // Permission is checked before any validation or read, so a refused user learns nothing
        // about the course.
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.EMPLOI_DU_TEMPS);
        Enseignement enseignement = validerCours(cours);
        verifierAbsenceDeConflit(cours, enseignement, AUCUN_COURS_A_IGNORER, null);
        if (!coursDAO.save(cours)) {
            throw new ServiceException(Messages.texte("service.cours.echecEnregistrement"));
        }
        // The warning is computed after the save, so the new course is counted in the placed
        // minutes.
        return new ResultatCours(cours, avertissementVolumeHoraire(enseignement, cours.getIdSemestre()));
    }

    /**
     * Modifie un cours déjà placé. Le cours conserve son id. Les conflits et
     * le volume horaire sont revérifiés exactement comme à la création. Une
     * case de séance commune déplace toute la séance.
     *
     * @param cours le cours tel qu'il doit être (son id dit lequel)
     * @throws ServiceException si le cours n'existe pas, s'il change de classe,
     *         ou si le nouvel emplacement est en conflit
     */
    public ResultatCours modifierCours(Cours cours) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.EMPLOI_DU_TEMPS);
        if (cours == null) {
            throw new ServiceException(Messages.texte("service.cours.aucunFourni"));
        }
        Cours existant = coursDAO.getById(cours.getId());
        if (existant == null) {
            throw new ServiceException(Messages.texte("service.cours.introuvable", cours.getId()));
        }
        // The stored row decides the path, not the submitted one. Once the course is common, the
        // submitted object only supplies its id, its enseignement and the slot fields. The usual
        // validation happens per row inside modifierSeanceCommune.
        if (existant.estCommune()) {
            return modifierSeanceCommune(existant, cours);
        }
        Enseignement enseignement = validerCours(cours);
        verifierQueLaClasseNeChangePas(existant, enseignement);
        // The course's own id is ignored. Without that, saving a course back to its own slot would
        // conflict with its stored row.
        verifierAbsenceDeConflit(cours, enseignement, cours.getId(), null);
        if (!coursDAO.update(cours)) {
            throw new ServiceException(Messages.texte("service.cours.echecMiseAJour"));
        }
        return new ResultatCours(cours, avertissementVolumeHoraire(enseignement, cours.getIdSemestre()));
    }

    /**
     * Retire un cours de l'emploi du temps. Le retour signale aussi l'écart
     * de volume horaire qui en résulte pour l'enseignement.
     */
    public ResultatCours supprimerCours(int idCours) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.EMPLOI_DU_TEMPS);
        Cours cours = coursDAO.getById(idCours);
        if (cours == null) {
            throw new ServiceException(Messages.texte("service.cours.introuvable", idCours));
        }
        if (!coursDAO.delete(idCours)) {
            throw new ServiceException(Messages.texte("service.cours.echecSuppression"));
        }
        // The flag is set only once the delete has succeeded, so the returned course reflects the
        // removal.
        cours.setSupprime(true);
        Enseignement enseignement = enseignementDAO.getById(cours.getIdEnseignement());
        // The volume is read after the delete, so the removed course no longer counts. If the
        // enseignement itself is gone, the volume is not checked and a fixed message is returned
        // instead.
        String avertissement = enseignement == null
                ? Messages.texte("service.cours.enseignementRetireVolumeNonVerifie")
                : avertissementVolumeHoraire(enseignement, cours.getIdSemestre());
        // Retirer l'un des jumeaux ne retire pas l'autre : on le dit.
        return new ResultatCours(cours, joindre(avertissement, seanceRestanteAilleurs(cours)));
    }

    /**
     * Les classes où la séance reste placée quand on n'en retire qu'une — ou
     * {@code null} si le cours n'est pas commun, ou si aucune autre classe ne
     * reste.
     */
    private String seanceRestanteAilleurs(Cours coursRetire) {
        if (!coursRetire.estCommune()) {
            return null;
        }
        List<String> autres = nomsDesAutresClasses(coursRetire);
        return autres.isEmpty()
                ? null
                : Messages.texte("service.cours.commune.resteAilleurs", String.join(", ", autres));
    }

    /**
     * The two messages are joined with a blank line. The result is null only when both are null.
     */
    private static String joindre(String premier, String second) {
        if (premier == null) {
            return second;
        }
        return second == null ? premier : premier + "\n\n" + second;
    }

    /**
     * Verrouille ou déverrouille un cours.
     */
    public ResultatCours definirVerrouillage(int idCours, boolean verrouille) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.EMPLOI_DU_TEMPS);
        Cours cours = coursDAO.getById(idCours);
        if (cours == null) {
            throw new ServiceException(Messages.texte("service.cours.introuvable", idCours));
        }
        // Locking skips validation and the conflict check. For a row of a common session, only
        // this row changes.
        cours.setVerrouille(verrouille);
        if (!coursDAO.update(cours)) {
            throw new ServiceException(Messages.texte("service.cours.echecMiseAJour"));
        }
        return new ResultatCours(cours, null);
    }

    // ==================== Séances communes ====================

    /**
     * Place un même cours <b>dans plusieurs classes partenaires, le même jour
     * à la même heure</b>.
     *
     * La case existe une fois par classe, chacune réelle, chacune soumise aux
     * conflits comme toute autre. Elles sont reliées par un identifiant de
     * séance et validées <b>ensemble</b> : une seule case en conflit fait
     * échouer toute la séance.
     *
     * @param cours                   une instance complète du créneau, pour la
     *                                classe choisie
     * @param idEnseignementsPartages les enseignements jumeaux où le créneau apparaîtra aussi
     *                                (<b>sans</b> celui de {@code cours})
     * @return le résultat pour la case de {@code cours}
     * @throws ServiceException quand aucune autre classe n'est demandée, quand
     *         une classe demandée n'est pas partenaire ou qu'une case est en conflit
     */
    public ResultatCours creerSeanceCommune(Cours cours, List<Integer> idEnseignementsPartages) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.EMPLOI_DU_TEMPS);
        // An empty list is refused before any validation: a common session needs at least one
        // other class.
        if (idEnseignementsPartages == null || idEnseignementsPartages.isEmpty()) {
            throw new ServiceException(Messages.texte("service.cours.commune.aucuneAutreClasse"));
        }
        Enseignement enseignement = validerCours(cours);

        // On ne fait confiance à rien : un id qui ne désigne pas un jumeau de la
        // classe est rejeté, même si l'enseignement existe par ailleurs.
        Set<Integer> admis = new HashSet<>();
        for (ClassePartenaire partenaire : classesPartenaires(enseignement)) {
            admis.add(partenaire.idEnseignement());
        }
        // The LinkedHashSet drops duplicate ids while keeping the request order, so a twin asked
        // for twice gets only one copy. The copies are then created in that order.
        Set<Integer> demandes = new LinkedHashSet<>(idEnseignementsPartages);
        // Partners never include the course's own class, so passing the chosen course's own
        // enseignement id here is refused as "not a partner". Any id that is not a twin of this
        // class is refused too, even if it exists.
        if (!admis.containsAll(demandes)) {
            throw new ServiceException(Messages.texte("service.cours.commune.classeNonPartenaire"));
        }

        // Une séance commune est toujours créée verrouillée.
        cours.setVerrouille(true);

        List<Cours> lignes = new ArrayList<>();
        lignes.add(cours);
        for (int idEnseignement : demandes) {
            lignes.add(copieDuCreneau(cours, idEnseignement));
        }
        // Les conflits sont vérifiés ENSEMBLE : une case qui tombe en conflit
        // fait échouer la séance entière.
        for (Cours ligne : lignes) {
            // The identity test reuses the enseignement already validated for the chosen row. Each
            // copy gets the full validation of its own (semester year, class, room).
            Enseignement enseignementDeLaLigne = ligne == cours ? enseignement : validerCours(ligne);
            // Checks run only against courses already stored. The rows of this new session are not
            // stored yet, so they are not compared with each other.
            verifierAbsenceDeConflit(ligne, enseignementDeLaLigne, AUCUN_COURS_A_IGNORER, null);
        }
        // Nothing is written until every row has passed validation and the conflict check. The
        // whole list goes to the DAO in one call.
        if (!coursDAO.saveSeanceCommune(lignes)) {
            throw new ServiceException(Messages.texte("service.cours.echecEnregistrement"));
        }
        // Only the chosen class's volume is reported; the twins' volumes are not checked here.
        return new ResultatCours(cours, avertissementVolumeHoraire(enseignement, cours.getIdSemestre()));
    }

    /**
     * Modifie une case qui fait partie d'une séance commune : toutes les cases
     * de la séance sont modifiées <b>à la fois</b>. La matière ne peut pas
     * changer. Le volume horaire renvoyé est celui de la case modifiée.
     */
    private ResultatCours modifierSeanceCommune(Cours existant, Cours modifie) {
        // The check compares enseignement ids. Moving a shared row to any other enseignement is
        // refused, even one with the same subject.
        if (modifie.getIdEnseignement() != existant.getIdEnseignement()) {
            throw new ServiceException(Messages.texte("service.cours.commune.matiereFigee"));
        }
        int idSeance = existant.getIdSeanceCommune();
        List<Cours> lignes = coursDAO.getBySeanceCommune(idSeance);
        Cours ligneAffichee = null;
        // Only the slot fields (semester, room, day, times, lock) are copied onto the stored rows.
        // Each row keeps its own id and enseignement.
        for (Cours ligne : lignes) {
            ligne.setIdSemestre(modifie.getIdSemestre());
            ligne.setIdSalle(modifie.getIdSalle());
            ligne.setJourSemaine(modifie.getJourSemaine());
            ligne.setHeureDebut(modifie.getHeureDebut());
            ligne.setHeureFin(modifie.getHeureFin());
            ligne.setVerrouille(modifie.isVerrouille());
            if (ligne.getId() == modifie.getId()) {
                ligneAffichee = ligne;
            }
        }
        // This guards against the session's list coming back without the row that was asked for.
        // In that case nothing is updated.
        if (ligneAffichee == null) {
            throw new ServiceException(Messages.texte("service.cours.introuvable", modifie.getId()));
        }
        // Chaque case est revalidée ; les autres cases de la même séance ne
        // comptent pas comme conflits.
        Enseignement enseignementAffiche = null;
        for (Cours ligne : lignes) {
            Enseignement enseignement = validerCours(ligne);
            // Each row ignores itself by id, and ignores its sister rows through the session id.
            // Without the session id, the shared teacher and slot would make every row clash with
            // the others.
            verifierAbsenceDeConflit(ligne, enseignement, ligne.getId(), idSeance);
            if (ligne == ligneAffichee) {
                enseignementAffiche = enseignement;
            }
        }
        // All rows are written together, and only after each of them has passed.
        if (!coursDAO.updateSeanceCommune(lignes)) {
            throw new ServiceException(Messages.texte("service.cours.echecMiseAJour"));
        }
        return new ResultatCours(ligneAffichee,
                avertissementVolumeHoraire(enseignementAffiche, ligneAffichee.getIdSemestre()));
    }

    /**
     * Les classes avec lesquelles un enseignement peut partager une séance :
     * le même professeur, la même matière, une autre classe de la même année
     * scolaire.
     *
     * @return les jumeaux triés par nom de classe — une liste vide pour un
     *         enseignement sans professeur
     */
    public List<ClassePartenaire> classesPartenaires(Enseignement enseignement) {
        // Fresh caches are used for each call, so nothing is kept between calls.
        return classesPartenaires(enseignement, new HashMap<>(), new HashMap<>());
    }

    /**
     * Les jumeaux de chaque enseignement d'une classe. Les enseignements par
     * professeur et les classes sont lus une seule fois, puis gardés en
     * mémoire.
     *
     * @return les jumeaux par id d'enseignement
     */
    public Map<Integer, List<ClassePartenaire>> classesPartenairesParEnseignement(int idClasse) {
        // The caches are shared across all enseignements of the class. Each teacher's
        // enseignements and each class are read once for the whole map, not once per enseignement.
        Map<Integer, List<ClassePartenaire>> parEnseignement = new HashMap<>();
        Map<Integer, List<Enseignement>> parProfesseur = new HashMap<>();
        Map<Integer, ClasseScolaire> classes = new HashMap<>();
        for (Enseignement enseignement : enseignementDAO.getByClasse(idClasse)) {
            parEnseignement.put(enseignement.getId(),
                    classesPartenaires(enseignement, parProfesseur, classes));
        }
        return parEnseignement;
    }

    private List<ClassePartenaire> classesPartenaires(Enseignement enseignement,
                                                      Map<Integer, List<Enseignement>> parProfesseur,
                                                      Map<Integer, ClasseScolaire> classes) {
        // Without a teacher there are no twins, and the class is not even read.
        if (!enseignement.aUnProfesseur()) {
            return List.of();
        }
        // HashMap.computeIfAbsent does not store a null result, so a class that cannot be found is
        // looked up again on each encounter.
        ClasseScolaire classe = classes.computeIfAbsent(
                enseignement.getIdClasse(), classeScolaireService::getClasseById);
        if (classe == null) {
            return List.of();
        }
        List<ClassePartenaire> partenaires = new ArrayList<>();
        for (Enseignement candidat : parProfesseur.computeIfAbsent(
                enseignement.getIdProf(), enseignementDAO::getByProfesseur)) {
            // The candidate must have the same subject and a different class. That rule also
            // excludes the enseignement itself.
            if (candidat.getIdMatiere() != enseignement.getIdMatiere()
                    || candidat.getIdClasse() == enseignement.getIdClasse()) {
                continue;
            }
            ClasseScolaire autre = classes.computeIfAbsent(
                    candidat.getIdClasse(), classeScolaireService::getClasseById);
            if (autre == null) {
                continue;
            }
            // Seules les classes de la même année scolaire sont partenaires.
            if (autre.getIdAnnee() != classe.getIdAnnee()) {
                continue;
            }
            partenaires.add(new ClassePartenaire(candidat.getId(), autre.getId(), autre.getNom()));
        }
        // Names are sorted without regard to case, so "b2" and "B1" order as B1, b2.
        partenaires.sort(Comparator.comparing(ClassePartenaire::nomClasse, String.CASE_INSENSITIVE_ORDER));
        return partenaires;
    }

    /**
     * Les noms des autres classes de la séance commune de ce cours ; une liste
     * vide si le cours n'existe pas ou n'est pas commun.
     */
    public List<String> classesDeLaSeanceCommune(int idCours) {
        Cours cours = coursDAO.getById(idCours);
        // A missing course or a course that is not common gives an empty list, never null.
        return cours == null || !cours.estCommune() ? List.of() : nomsDesAutresClasses(cours);
    }

    /** Les autres cases de la séance, par leur nom de classe. */
    private List<String> nomsDesAutresClasses(Cours cours) {
        List<String> noms = new ArrayList<>();
        for (Cours ligne : coursDAO.getBySeanceCommune(cours.getIdSeanceCommune())) {
            // The row itself is skipped by id, so only the other classes are named.
            if (ligne.getId() == cours.getId()) {
                continue;
            }
            Enseignement enseignement = enseignementDAO.getById(ligne.getIdEnseignement());
            if (enseignement != null) { // une case dont l'enseignement a disparu ne compte pas
                noms.add(nomClasse(enseignement.getIdClasse()));
            }
        }
        return noms;
    }

    /**
     * The copy takes only the slot fields and the given enseignement. It has no id and no session
     * id of its own.
     */
    private static Cours copieDuCreneau(Cours modele, int idEnseignement) {
        Cours copie = new Cours();
        copie.setIdEnseignement(idEnseignement);
        copie.setIdSemestre(modele.getIdSemestre());
        copie.setIdSalle(modele.getIdSalle());
        copie.setJourSemaine(modele.getJourSemaine());
        copie.setHeureDebut(modele.getHeureDebut());
        copie.setHeureFin(modele.getHeureFin());
        copie.setVerrouille(modele.isVerrouille());
        return copie;
    }

    // ==================== Lectures ====================

    /** @return le cours, ou null s'il n'existe pas */
    public Cours getCours(int idCours) {
        return coursDAO.getById(idCours);
    }

    /** Les cours d'une classe sur un semestre. */
    public List<Cours> listerCoursDeLaClasse(int idClasse, int idSemestre) {
        return coursDAO.getByClasseEtSemestre(idClasse, idSemestre);
    }

    /** Les cours donnés par un professeur sur un semestre. */
    public List<Cours> listerCoursDuProfesseur(int idProfesseur, int idSemestre) {
        return coursDAO.getByProfesseurEtSemestre(idProfesseur, idSemestre);
    }

    /** Les cours placés pour un enseignement sur un semestre. */
    public List<Cours> listerCoursDeLEnseignement(int idEnseignement, int idSemestre) {
        return coursDAO.getByEnseignementEtSemestre(idEnseignement, idSemestre);
    }

    /**
     * Vérifie, sans rien modifier, si un enseignement est planifié au volume
     * horaire prévu sur un semestre.
     *
     * @return null quand c'est le cas — un message lisible dans le cas contraire
     * @throws ServiceException si l'enseignement n'existe pas
     */
    public String verifierVolumeHoraire(int idEnseignement, int idSemestre) {
        Enseignement enseignement = enseignementDAO.getById(idEnseignement);
        if (enseignement == null) {
            throw new ServiceException(
                    Messages.texte("service.cours.enseignementIntrouvable", idEnseignement));
        }
        return avertissementVolumeHoraire(enseignement, idSemestre);
    }

    // ==================== Validations ====================

    private Enseignement validerCours(Cours cours) {
        if (cours == null) {
            throw new ServiceException(Messages.texte("service.cours.aucunFourni"));
        }
        // The day must match an entry of EmploiDuTemps.JOURS exactly. The message lists the
        // accepted values.
        if (cours.getJourSemaine() == null || !EmploiDuTemps.JOURS.contains(cours.getJourSemaine())) {
            throw new ServiceException(
                    Messages.texte("service.cours.jourInvalide", String.join(", ", EmploiDuTemps.JOURS)));
        }
        Time debut = cours.getHeureDebut();
        Time fin = cours.getHeureFin();
        if (debut == null || fin == null) {
            throw new ServiceException(Messages.texte("service.cours.heuresObligatoires"));
        }
        // Start must be strictly before end. Equal times, a zero-length slot, are refused.
        if (!debut.before(fin)) {
            throw new ServiceException(Messages.texte("service.cours.heuresIncoherentes"));
        }

        // The cheap field checks come first; the reads from storage follow.
        Enseignement enseignement = enseignementDAO.getById(cours.getIdEnseignement());
        if (enseignement == null) {
            throw new ServiceException(
                    Messages.texte("service.cours.enseignementIntrouvablePourPlacement", cours.getIdEnseignement()));
        }
        Semestre semestre = semestreService.getSemestreById(cours.getIdSemestre());
        if (semestre == null) {
            throw new ServiceException(
                    Messages.texte("service.cours.semestreIntrouvable", cours.getIdSemestre()));
        }
        ClasseScolaire classe = classeScolaireService.getClasseById(enseignement.getIdClasse());
        if (classe == null) {
            throw new ServiceException(
                    Messages.texte("service.classe.introuvable", enseignement.getIdClasse()));
        }
        // The semester must belong to the class's school year.
        if (semestre.getIdAnnee() != classe.getIdAnnee()) {
            throw new ServiceException(
                    Messages.texte("service.cours.semestreHorsAnneeDeLaClasse", classe.getNom()));
        }
        if (salleService.getSalleById(cours.getIdSalle()) == null) {
            throw new ServiceException(
                    Messages.texte("service.cours.salleIntrouvable", cours.getIdSalle()));
        }
        return enseignement;
    }

    private void verifierQueLaClasseNeChangePas(Cours existant, Enseignement nouvelEnseignement) {
        Enseignement enseignementActuel = enseignementDAO.getById(existant.getIdEnseignement());
        // Garde-fou doux : si l'enseignement d'origine a disparu (cours orphelin),
        // on ne bloque pas son déplacement.
        if (enseignementActuel != null && enseignementActuel.getIdClasse() != nouvelEnseignement.getIdClasse()) {
            throw new ServiceException(Messages.texte("service.cours.classeDOrigineDifferente",
                    nomClasse(enseignementActuel.getIdClasse()), nomClasse(nouvelEnseignement.getIdClasse())));
        }
    }

    // Lève une exception qui nomme le premier cours en conflit
    private void verifierAbsenceDeConflit(Cours cours, Enseignement enseignement,
                                          int idCoursAIgnorer, Integer idSeanceAIgnorer) {
        // One query covers class, teacher and room. For a new course, id 0 means nothing is
        // ignored.
        List<Cours> conflits = coursDAO.trouverConflits(
                cours.getIdSemestre(), cours.getJourSemaine(),
                cours.getHeureDebut(), cours.getHeureFin(),
                enseignement.getIdClasse(), enseignement.getIdProf(), cours.getIdSalle(),
                idCoursAIgnorer);
        for (Cours conflit : conflits) {
            // Deux cours d'une même séance commune occupent le même créneau pour
            // le même professeur — c'est le but, pas un conflit.
            if (idSeanceAIgnorer != null && idSeanceAIgnorer.equals(conflit.getIdSeanceCommune())) {
                continue;
            }
            // Only the first conflict that is not ignored is named; the rest are not reported.
            throw new ServiceException(messageDeConflit(cours, enseignement, conflit));
        }
    }

    private String messageDeConflit(Cours cours, Enseignement enseignement, Cours conflit) {
        Enseignement enseignementEnConflit = enseignementDAO.getById(conflit.getIdEnseignement());
        String quand = Messages.texte("service.cours.conflit.quand",
                nomDuJour(cours.getJourSemaine()),
                formaterHeure(conflit.getHeureDebut()), formaterHeure(conflit.getHeureFin()));

        // L'enseignement du cours concurrent est introuvable : on désigne ce
        // cours par son id.
        if (enseignementEnConflit == null) {
            return Messages.texte("service.cours.conflit.enseignementRetire", quand, conflit.getId());
        }
        String matiere = nomMatiere(enseignementEnConflit);
        String classeEnConflit = nomClasse(enseignementEnConflit.getIdClasse());

        // The order matters. A clash that is both class and room is reported as a class clash, and
        // a clash on teacher and room as a teacher clash. The room is named only when neither
        // class nor teacher matches.
        if (enseignementEnConflit.getIdClasse() == enseignement.getIdClasse()) {
            return Messages.texte("service.cours.conflit.classe",
                    classeEnConflit, quand, matiere, nomSalle(conflit.getIdSalle()));
        }
        // aUnProfesseur is required so that two enseignements without a teacher are never reported
        // as a teacher clash.
        if (enseignement.aUnProfesseur() && enseignementEnConflit.getIdProf() == enseignement.getIdProf()) {
            return Messages.texte("service.cours.conflit.professeur",
                    nomProfesseur(enseignementEnConflit), quand, matiere, classeEnConflit);
        }
        // Sinon, c'est la salle qui est en conflit.
        return Messages.texte("service.cours.conflit.salle",
                nomSalle(conflit.getIdSalle()), quand, matiere, classeEnConflit);
    }

    // Un écart se signale ; il ne se punit pas
    private String avertissementVolumeHoraire(Enseignement enseignement, int idSemestre) {
        // Slots missing a start or end time add nothing. For example, 08:00 to 09:30 adds 90
        // minutes.
        long minutesPlacees = 0;
        for (Cours seance : coursDAO.getByEnseignementEtSemestre(enseignement.getId(), idSemestre)) {
            if (seance.getHeureDebut() != null && seance.getHeureFin() != null) {
                minutesPlacees += Duration
                        .between(seance.getHeureDebut().toLocalTime(), seance.getHeureFin().toLocalTime())
                        .toMinutes();
            }
        }
        // The weekly volume is turned into minutes, for example 3 h gives 180. The 60L keeps the
        // product in long arithmetic. It is compared with the sum of every slot placed for the
        // semester.
        long minutesPrevues = enseignement.getVolumeHoraireHebdo() * 60L;

        // Only exact equality is silent. Both too few and too many minutes produce a message.
        if (minutesPlacees == minutesPrevues) {
            return null;
        }
        // A planned volume of 0 with slots placed has no reference to compare against, so only the
        // placed total is shown.
        if (minutesPrevues == 0) {
            return Messages.texte("service.cours.volumeSansReference", formaterDuree(minutesPlacees));
        }
        return Messages.texte("service.cours.volumeDifferent",
                formaterDuree(minutesPlacees), formaterDuree(minutesPrevues));
    }

    // ==================== Noms lisibles ====================

    private EnseignementDetaille detail(Enseignement enseignement) {
        // Each call reads the class's whole curriculum and scans it for the matching id.
        for (EnseignementDetaille ligne : enseignementDAO.getCurriculumDeClasse(enseignement.getIdClasse())) {
            if (ligne.idEnseignement() == enseignement.getId()) {
                return ligne;
            }
        }
        return null;
    }

    private String nomMatiere(Enseignement enseignement) {
        EnseignementDetaille detail = detail(enseignement);
        return detail != null ? detail.nomMatiere()
                : Messages.texte("service.cours.matiereSansNom", enseignement.getIdMatiere());
    }

    private String nomProfesseur(Enseignement enseignement) {
        EnseignementDetaille detail = detail(enseignement);
        // The text passed in is what is shown when the enseignement's teacher still has to be
        // named.
        return detail != null ? detail.nomCompletProfesseur(Messages.texte("enseignement.professeurADesigner"))
                : Messages.texte("service.cours.professeurSansNom", enseignement.getIdProf());
    }

    private String nomClasse(int idClasse) {
        ClasseScolaire classe = classeScolaireService.getClasseById(idClasse);
        return classe != null ? classe.getNom()
                : Messages.texte("service.cours.classeSansNom", idClasse);
    }

    private String nomSalle(int idSalle) {
        Salle salle = salleService.getSalleById(idSalle);
        return salle != null ? salle.getNom()
                : Messages.texte("service.cours.salleSansNom", idSalle);
    }

    // ==================== Formatage ====================

    /**
     * @return « 8h » quand l'heure tombe pile, « 10h30 » sinon, « ? » sans heure.
     */
    private static String formaterHeure(Time heure) {
        if (heure == null) {
            return "?";
        }
        LocalTime valeur = heure.toLocalTime();
        // Examples: 08:00 gives "8h", 10:30 gives "10h30", 9:05 gives "9h05".
        return valeur.getMinute() == 0
                ? valeur.getHour() + "h"
                : valeur.getHour() + "h" + String.format("%02d", valeur.getMinute());
    }

    /**
     * Examples: 120 gives heures 2, 45 gives minutes 45, 90 gives heures and minutes (1, 30), and
     * 0 gives heures 0.
     */
    private static String formaterDuree(long minutes) {
        long heures = minutes / 60;
        long reste = minutes % 60;
        if (reste == 0) {
            return Messages.texte("commun.duree.heures", heures);
        }
        return heures == 0
                ? Messages.texte("commun.duree.minutes", reste)
                : Messages.texte("commun.duree.heuresEtMinutes", heures, reste);
    }

    /** Le libellé localisé d'un jour stocké en base ; tel quel s'il est inconnu. */
    private static String nomDuJour(String jourEnBase) {
        // An unknown day is shown as stored, and null is shown as an empty string.
        if (jourEnBase == null || !EmploiDuTemps.JOURS.contains(jourEnBase)) {
            return jourEnBase == null ? "" : jourEnBase;
        }
        // The key is built from the stored day in lower case. The fixed locale keeps the result
        // independent of the machine's default locale.
        return Messages.texte("commun.jour." + jourEnBase.toLowerCase(Locale.FRENCH));
    }
}
