package com.telbeVo.services.planification;

import com.telbeVo.dao.ClasseScolaireDAO;
import com.telbeVo.dao.CoursDAO;
import com.telbeVo.dao.EnseignementDAO;
import com.telbeVo.dao.ProfesseurDAO;
import com.telbeVo.dao.SalleDAO;
import com.telbeVo.dao.daoImpl.ClasseScolaireDAOImpl;
import com.telbeVo.dao.daoImpl.CoursDAOImpl;
import com.telbeVo.dao.daoImpl.EnseignementDAOImpl;
import com.telbeVo.dao.daoImpl.ProfesseurDAOImpl;
import com.telbeVo.dao.daoImpl.SalleDAOImpl;
import com.telbeVo.dao.dto.EnseignementDetaille;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Cours;
import com.telbeVo.models.Professeur;
import com.telbeVo.models.Salle;
import com.telbeVo.services.AuthService;
import com.telbeVo.services.PermissionService;
import com.telbeVo.services.planification.modele.ClasseAPlanifier;
import com.telbeVo.services.planification.modele.CoursVerrouille;
import com.telbeVo.services.planification.modele.EnseignementAPlanifier;
import com.telbeVo.services.planification.modele.EntreePlanification;
import com.telbeVo.services.planification.modele.IndisponibiliteProfesseur;
import com.telbeVo.services.planification.modele.IndisponibiliteSalle;
import com.telbeVo.services.planification.modele.Jour;
import com.telbeVo.services.planification.modele.ProfesseurAPlanifier;
import com.telbeVo.services.planification.modele.SalleDisponible;
import com.telbeVo.services.planification.modele.TypeSalle;
import com.telbeVo.services.planification.resultat.ResultatPlanification;
import com.telbeVo.services.planification.resultat.SeanceProposee;

import java.sql.Time;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Façade de la génération d'emploi du temps côté application : elle assemble
 * l'{@linkplain com.telbeVo.services.planification.modele.EntreePlanification
 * entrée du moteur} à partir du curriculum et de l'existant, lance le
 * {@linkplain PlanificateurEmploiDuTemps planificateur}, puis applique la
 * solution retenue dans la base.
 *
 * <p>Les deux gardes-fous métier sont tranchés ici, avant tout calcul :</p>
 * <ul>
 *   <li>un enseignement sans professeur désigné refuse la génération, en
 *       nommant les matières concernées ;</li>
 *   <li>une classe dont le curriculum est vide est refusée aussi.</li>
 * </ul>
 *
 * <p>{@link #proposer} et {@link #appliquer} exigent tous deux la permission
 * {@code EMPLOI_DU_TEMPS MODIFIER}.</p>
 */
public class GenerationEmploiDuTempsService {

    private final ClasseScolaireDAO classeScolaireDAO;
    private final EnseignementDAO enseignementDAO;
    private final ProfesseurDAO professeurDAO;
    private final SalleDAO salleDAO;
    /** Source des cours déjà posés — verrous et conflits lisent dedans. */
    private final CoursDAO coursDAO;

    /** Source des rôles connectés, injectable pour tester les permissions. */
    private final Supplier<Set<String>> fournisseurRoles;

    private final PlanificateurEmploiDuTemps planificateur = new PlanificateurEmploiDuTemps();

    /** Câblage de production sur les DAO concrets et la session connectée. */
    public GenerationEmploiDuTempsService() {
        this(new ClasseScolaireDAOImpl(), new EnseignementDAOImpl(), new ProfesseurDAOImpl(),
                new SalleDAOImpl(), new CoursDAOImpl(), null);
    }

    /** Câblage de test : DAO et source des rôles au choix ({@code null} = session). */
    public GenerationEmploiDuTempsService(ClasseScolaireDAO classeScolaireDAO, EnseignementDAO enseignementDAO,
                                          ProfesseurDAO professeurDAO, SalleDAO salleDAO, CoursDAO coursDAO,
                                          Supplier<Set<String>> fournisseurRoles) {
        this.classeScolaireDAO = classeScolaireDAO;
        this.enseignementDAO = enseignementDAO;
        this.professeurDAO = professeurDAO;
        this.salleDAO = salleDAO;
        this.coursDAO = coursDAO;
        this.fournisseurRoles = fournisseurRoles != null ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
    }

    /**
     * Calcule la proposition pour une classe et un semestre, sans rien
     * écrire : {@link #appliquer} s'en charge ensuite.
     *
     * @throws ServiceException si le rôle ne permet pas de modifier l'emploi
     *     du temps, si un enseignement n'a pas de professeur, si le
     *     curriculum est vide ou si la classe est inconnue
     */
    public ResultatPlanification proposer(int idClasse, int idSemestre, ParametresGrille grille,
                                          ParametresRecherche recherche) {
        PermissionService.exigerAutorisation(
                fournisseurRoles.get(), PermissionService.Ecran.EMPLOI_DU_TEMPS, PermissionService.Action.MODIFIER);
        ClasseScolaire classe = classeScolaireDAO.findById(idClasse);
        if (classe == null) {
            throw new ServiceException(Messages.texte("service.generationEmploiDuTemps.classeIntrouvable", idClasse));
        }
        List<EnseignementDetaille> curriculum = enseignementDAO.getCurriculumDeClasse(idClasse);
        if (curriculum.isEmpty()) {
            throw new ServiceException(
                    Messages.texte("service.generationEmploiDuTemps.curriculumVide", classe.getNom()));
        }
        refuserLesEnseignementsSansProfesseur(classe, curriculum);

        EntreePlanification entree = construireEntree(classe, curriculum, idSemestre, grille);
        return planificateur.planifier(entree, recherche);
    }

    /** Refuse la génération en nommant les matières sans professeur. */
    private static void refuserLesEnseignementsSansProfesseur(
            ClasseScolaire classe, List<EnseignementDetaille> curriculum) {
        List<String> matieres = new java.util.ArrayList<>();
        for (EnseignementDetaille ligne : curriculum) {
            if (!ligne.aUnProfesseur()) {
                matieres.add(ligne.nomMatiere());
            }
        }
        if (!matieres.isEmpty()) {
            throw new ServiceException(Messages.texte("service.generationEmploiDuTemps.professeursADesigner",
                    classe.getNom(), String.join(", ", matieres)));
        }
    }

    /** Monte l'entrée de l'algorithme à partir de la base et des paramètres de grille. */
    private EntreePlanification construireEntree(ClasseScolaire classe,
                                                 List<EnseignementDetaille> curriculum,
                                                 int idSemestre, ParametresGrille grille) {
        EntreePlanification.Builder builder = EntreePlanification.builder(grille.versGrilleHoraire());

        List<Salle> salles = salleDAO.getAllSalles();
        if (salles.isEmpty()) {
            throw new ServiceException(Messages.texte("service.generationEmploiDuTemps.aucuneSalle"));
        }

        // La classe : effectif maximal et salle la mieux dimensionnée.
        builder.avecClasse(new ClasseAPlanifier(classe.getId(), classe.getNom(),
                classe.getEffectifMax(), salleAttitree(classe, salles).getId(), -1L));

        // Professeurs : le curriculum décide du périmètre.
        Set<Integer> idsProfesseurs = new LinkedHashSet<>();
        for (EnseignementDetaille ligne : curriculum) {
            idsProfesseurs.add(ligne.idProfesseur());
        }
        for (Professeur professeur : professeurDAO.getAllProfesseurs()) {
            if (idsProfesseurs.contains(professeur.getId())) {
                builder.avecProfesseur(new ProfesseurAPlanifier(professeur.getId(), nomComplet(professeur)));
            }
        }

        // Salles : le parc entier, toutes de type standard.
        for (Salle salle : salles) {
            builder.avecSalle(new SalleDisponible(salle.getId(), salle.getNom(), TypeSalle.STANDARD, salle.getCapacite()));
        }

        for (EnseignementDetaille ligne : curriculum) {
            builder.avecEnseignement(new EnseignementAPlanifier(ligne.idEnseignement(), ligne.idClasse(),
                    ligne.idMatiere(), ligne.nomMatiere(), ligne.idProfesseur(),
                    ligne.volumeHoraireHebdo(), null, false));
        }

        builder.avecCoursVerrouilles(verrous(classe, curriculum, idSemestre, grille));
        occupationsDesAutresClasses(builder, classe, idsProfesseurs, salles, idSemestre, grille);
        return builder.build();
    }

    /**
     * Les occupations déjà en base sur le semestre : les heures prises ailleurs
     * par les professeurs de la classe et les salles occupées par les autres
     * classes de l'année deviennent autant d'indisponibilités. Les cours de la
     * classe elle-même ne figurent jamais ici.
     */
    private void occupationsDesAutresClasses(EntreePlanification.Builder builder, ClasseScolaire classe,
                                             Set<Integer> idsProfesseurs, List<Salle> salles,
                                             int idSemestre, ParametresGrille grille) {
        Set<Integer> coursDeLaClasse = new HashSet<>();
        for (Cours cours : coursDAO.getByClasseEtSemestre(classe.getId(), idSemestre)) {
            coursDeLaClasse.add(cours.getId());
        }

        List<IndisponibiliteProfesseur> professeursPris = new java.util.ArrayList<>();
        for (int idProfesseur : idsProfesseurs) {
            for (Cours cours : coursDAO.getByProfesseurEtSemestre(idProfesseur, idSemestre)) {
                if (coursDeLaClasse.contains(cours.getId())) {
                    continue; // cours de la classe elle-même
                }
                int[] plage = plageSurLaGrille(cours, grille);
                if (plage != null) {
                    professeursPris.add(new IndisponibiliteProfesseur(idProfesseur, jourDe(cours.getJourSemaine()),
                            plage[0], plage[1]));
                }
            }
        }
        builder.avecIndisponibilites(professeursPris);

        // Salles : on parcourt le planning des autres classes de l'année.
        Set<Integer> idsSalles = new HashSet<>();
        for (Salle salle : salles) {
            idsSalles.add(salle.getId());
        }
        List<IndisponibiliteSalle> sallesPrises = new java.util.ArrayList<>();
        for (ClasseScolaire autre : classeScolaireDAO.findByAnneeScolaire(classe.getIdAnnee())) {
            if (autre.getId() == classe.getId()) {
                continue;
            }
            for (Cours cours : coursDAO.getByClasseEtSemestre(autre.getId(), idSemestre)) {
                int[] plage = plageSurLaGrille(cours, grille);
                if (plage != null && idsSalles.contains(cours.getIdSalle())) {
                    sallesPrises.add(new IndisponibiliteSalle(cours.getIdSalle(), jourDe(cours.getJourSemaine()),
                            plage[0], plage[1]));
                }
            }
        }
        builder.avecSallesPrises(sallesPrises);
    }

    /** Les créneaux touchés par un cours existant, ou {@code null} si hors grille. */
    private static int[] plageSurLaGrille(Cours cours, ParametresGrille grille) {
        Jour jour = jourDe(cours.getJourSemaine());
        if (jour == null || !grille.joursOuvres().contains(jour)
                || cours.getHeureDebut() == null || cours.getHeureFin() == null) {
            return null;
        }
        return grille.creneauxTouches(heure(cours.getHeureDebut()), heure(cours.getHeureFin()));
    }

    /** La plus petite salle qui tient l'effectif, sinon la plus grande. */
    private static Salle salleAttitree(ClasseScolaire classe, List<Salle> salles) {
        return salles.stream()
                .filter(salle -> salle.getCapacite() >= classe.getEffectifMax())
                .min(Comparator.comparingInt(Salle::getCapacite))
                .orElseGet(() -> salles.stream()
                        .max(Comparator.comparingInt(Salle::getCapacite))
                        .orElseThrow());
    }

    /**
     * Repère les cours verrouillés du semestre et les convertit en verrous de
     * l'algorithme ; un cours verrouillé hors grille refuse la génération
     * plutôt que d'être contourné en silence.
     */
    private List<CoursVerrouille> verrous(ClasseScolaire classe, List<EnseignementDetaille> curriculum,
                                          int idSemestre, ParametresGrille grille) {
        List<CoursVerrouille> verrous = new java.util.ArrayList<>();
        for (Cours cours : coursDAO.getByClasseEtSemestre(classe.getId(), idSemestre)) {
            if (!cours.isVerrouille()) {
                continue;
            }
            EnseignementDetaille ligne = curriculum.stream()
                    .filter(detail -> detail.idEnseignement() == cours.getIdEnseignement())
                    .findFirst().orElse(null);
            if (ligne == null) {
                continue; // enseignement absent du curriculum
            }
            Jour jour = jourDe(cours.getJourSemaine());
            int position = grille.creneauCommencantA(heure(cours.getHeureDebut()));
            int duree = grille.creneauxCouverts(heure(cours.getHeureDebut()), heure(cours.getHeureFin()));
            if (jour == null || position < 0 || duree <= 0 || !grille.joursOuvres().contains(jour)
                    || position + duree > grille.creneauxParJour()) {
                throw new ServiceException(Messages.texte("service.generationEmploiDuTemps.verrouHorsGrille",
                        ligne.nomMatiere(), cours.getJourSemaine(),
                        heure(cours.getHeureDebut()).toString(), heure(cours.getHeureFin()).toString()));
            }
            verrous.add(new CoursVerrouille(cours.getId(), cours.getIdEnseignement(), classe.getId(),
                    ligne.idProfesseur(), cours.getIdSalle(), jour, position, duree));
        }
        return verrous;
    }

    /**
     * Rend la proposition effective : remplace les cours non verrouillés du
     * semestre par les séances retenues.
     *
     * <p>La proposition est d'abord contrôlée par rapport à la base telle
     * qu'elle est <em>maintenant</em> : si un cours est apparu depuis la
     * génération, l'application est refusée plutôt que de l'écraser.</p>
     *
     * @return le nombre de séances écrites
     */
    public int appliquer(int idClasse, int idSemestre, List<SeanceProposee> seances, ParametresGrille grille) {
        PermissionService.exigerAutorisation(
                fournisseurRoles.get(), PermissionService.Ecran.EMPLOI_DU_TEMPS, PermissionService.Action.MODIFIER);

        Set<Integer> aRemplacer = new HashSet<>();
        for (Cours existant : coursDAO.getByClasseEtSemestre(idClasse, idSemestre)) {
            if (!existant.isVerrouille()) {
                aRemplacer.add(existant.getId());
            }
        }
        refuserUnePropositionDepassee(idClasse, idSemestre, seances, grille, aRemplacer);

        List<Cours> nouveaux = new java.util.ArrayList<>();
        for (SeanceProposee seance : seances) {
            if (seance.verrouille()) {
                continue; // le cours existe déjà en base
            }
            Cours cours = new Cours();
            cours.setIdEnseignement(seance.idEnseignement());
            cours.setIdSemestre(idSemestre);
            cours.setIdSalle(seance.idSalle());
            cours.setJourSemaine(libelleDuJour(seance.jour()));
            cours.setHeureDebut(Time.valueOf(grille.debutDuCreneau(seance.positionDebut())));
            cours.setHeureFin(Time.valueOf(grille.finDuBloc(seance.positionDebut(), seance.duree())));
            cours.setVerrouille(false);
            nouveaux.add(cours);
        }
        // Un seul tout : une panne en cours d'écriture laisse l'emploi du temps tel qu'il était.
        if (!coursDAO.remplacer(aRemplacer, nouveaux)) {
            throw new ServiceException(Messages.texte("service.generationEmploiDuTemps.echecEcriture"));
        }
        return nouveaux.size();
    }

    /**
     * Refuse toute la proposition si un bloc écrirait par-dessus un cours
     * survenu depuis la génération : même heure, même classe, même professeur
     * ou même salle. Un conflit avec un cours qu'on est précisément en train
     * de remplacer compte pour rien.
     */
    private void refuserUnePropositionDepassee(int idClasse, int idSemestre,
                                               List<SeanceProposee> seances,
                                               ParametresGrille grille, Set<Integer> aRemplacer) {
        for (SeanceProposee seance : seances) {
            if (seance.verrouille()) {
                continue; // cours déjà en base, pas d'écriture
            }
            java.util.List<Cours> conflits = coursDAO.trouverConflits(idSemestre,
                    libelleDuJour(seance.jour()),
                    Time.valueOf(grille.debutDuCreneau(seance.positionDebut())),
                    Time.valueOf(grille.finDuBloc(seance.positionDebut(), seance.duree())),
                    idClasse, seance.idProfesseur(), seance.idSalle(), 0);
            boolean nouveauConflit = conflits.stream()
                    .anyMatch(conflit -> !aRemplacer.contains(conflit.getId()));
            if (nouveauConflit) {
                throw new ServiceException(Messages.texte("service.generationEmploiDuTemps.propositionDepassee"));
            }
        }
    }

    private static String nomComplet(Professeur professeur) {
        String prenom = professeur.getPrenom() == null ? "" : professeur.getPrenom().trim();
        String nom = professeur.getNom() == null ? "" : professeur.getNom().trim();
        return (prenom + " " + nom).trim();
    }

    private static LocalTime heure(Time heure) {
        return heure.toLocalTime();
    }

    /** Le jour tel qu'il est stocké en base (« Lundi »…), ou {@code null}. */
    private static Jour jourDe(String libelle) {
        if (libelle == null) {
            return null;
        }
        try {
            return Jour.valueOf(libelle.toUpperCase(Locale.FRENCH));
        } catch (IllegalArgumentException inconnu) {
            return null;
        }
    }

    private static String libelleDuJour(Jour jour) {
        String nom = jour.name().toLowerCase(Locale.FRENCH);
        return Character.toUpperCase(nom.charAt(0)) + nom.substring(1);
    }
}
