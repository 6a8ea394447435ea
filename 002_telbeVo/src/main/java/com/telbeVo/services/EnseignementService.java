/*
 * Enforces the rules for assigning subjects to school classes, then hands each write to
 * EnseignementDAO. Create, modify, delete and the year-to-year copy each start with a permission
 * check for the ENSEIGNEMENTS screen. Create and modify then validate the ids and the coefficient
 * and weekly-hours bounds, and allow at most one teaching per subject in a class. The year copy
 * matches classes by name and uses a set of subject ids to avoid duplicates. When a subject is
 * already taken, the error text is built from the class curriculum and the class name.
 */
package com.telbeVo.services;

import com.telbeVo.dao.ClasseScolaireDAO;
import com.telbeVo.dao.EnseignementDAO;
import com.telbeVo.dao.daoImpl.ClasseScolaireDAOImpl;
import com.telbeVo.dao.daoImpl.EnseignementDAOImpl;
import com.telbeVo.dao.dto.EnseignementDetaille;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Enseignement;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/// Défend les règles d’affectation des matières aux classes.
///
/// Le service rejette les coefficients ou volumes hors bornes et ne permet qu’un seul
/// enseignement par matière dans une classe donnée.
public class EnseignementService {

    /**
     * Both ranges are inclusive: a coefficient from 1 to 10 passes, while 0 or 11 is rejected.
     * Weekly hours from 0 to 12 pass, so a teaching with zero hours is accepted.
     */
    public static final int COEFFICIENT_MIN = 1;
    public static final int COEFFICIENT_MAX = 10;
    public static final int VOLUME_HORAIRE_MIN = 0;
    public static final int VOLUME_HORAIRE_MAX = 12;
    /**
     * Passed as the id to ignore when creating. Any stored teaching whose id is not -1 then counts
     * as a conflict.
     */
    private static final int AUCUN_ID_A_IGNORER = -1;

    private final EnseignementDAO enseignementDAO;
    private final ClasseScolaireDAO classeScolaireDAO;
    /**
     * Called once per write operation, so the roles are read when the call is made, not when the
     * service is built.
     */
    private final Supplier<Set<String>> fournisseurRoles;

    /// Raccordement normal à l’application connectée.
    public EnseignementService() {
        // Uses the concrete DAOs, and a null role supplier so that the roles come from the
        // logged-in user.
        this(new EnseignementDAOImpl(), new ClasseScolaireDAOImpl());
    }

    /// Utilise les rôles de l’utilisateur connecté.
    public EnseignementService(EnseignementDAO enseignementDAO, ClasseScolaireDAO classeScolaireDAO) {
        this(enseignementDAO, classeScolaireDAO, null);
    }

    /// Permet de fournir les rôles ; à défaut, ceux de l’utilisateur connecté sont utilisés.
    public EnseignementService(
            EnseignementDAO enseignementDAO,
            ClasseScolaireDAO classeScolaireDAO,
            Supplier<Set<String>> fournisseurRoles
    ) {
        this.enseignementDAO = enseignementDAO;
        this.classeScolaireDAO = classeScolaireDAO;
        // A null supplier becomes a lambda that calls AuthService only when get() runs, so
        // building the service never touches the AuthService singleton.
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
    }

    /// Bilan d’une reprise de plan pédagogique.
    public record ReconductionEnseignements(int crees, int dejaPresents) {
    }

    /// Recopie les enseignements de chaque classe source vers la classe cible de même nom.
    /// Une matière déjà enseignée dans la classe cible n’est pas recréée.
    public ReconductionEnseignements reconduireEnseignementsDepuis(int idAnneeSource, int idAnneeCible) {
        // The permission check comes before the same-year guard and before any DAO read.
        PermissionService.exigerAutorisation(
                fournisseurRoles.get(),
                PermissionService.Ecran.ENSEIGNEMENTS
        );
        // With equal ids, every class would match itself and each subject would count as already
        // present, so the call is rejected at once.
        if (idAnneeSource == idAnneeCible) {
            throw new ServiceException(Messages.texte("service.classe.anneesIdentiques"));
        }
        // The target classes are loaded once and scanned for each source class. A source class
        // with a null name never matches, because the filter and equalsIgnoreCase(null) both
        // return false.
        List<ClasseScolaire> classesCible = classeScolaireDAO.findByAnneeScolaire(idAnneeCible);
        int crees = 0;
        int dejaPresents = 0;
        for (ClasseScolaire source : classeScolaireDAO.findByAnneeScolaire(idAnneeSource)) {
            // The name comparison ignores case and takes the first match. If two target classes
            // share a name, only the first one receives copies.
            ClasseScolaire cible = classesCible.stream()
                    .filter(c -> c.getNom() != null && c.getNom().equalsIgnoreCase(source.getNom()))
                    .findFirst().orElse(null);
            if (cible == null) continue;
            // Seeded with the subjects the target class already has. add() returns false both for
            // those subjects and for a subject repeated in the source list. Example: target {3},
            // source 3, 5, 5 gives dejaPresents 2 and crees 1 if the save succeeds.
            Set<Integer> matieresDejaEnseignees = new HashSet<>();
            for (Enseignement existant : enseignementDAO.getByClasse(cible.getId())) {
                matieresDejaEnseignees.add(existant.getIdMatiere());
            }
            for (Enseignement modele : enseignementDAO.getByClasse(source.getId())) {
                if (!matieresDejaEnseignees.add(modele.getIdMatiere())) {
                    dejaPresents++;
                    continue;
                }
                // The copy carries no id, only the model's professor, coefficient and hours as
                // stored. It goes to save() directly, without validerContrat or the uniqueness
                // query.
                Enseignement copie = new Enseignement();
                copie.setIdClasse(cible.getId());
                copie.setIdMatiere(modele.getIdMatiere());
                copie.setIdProf(modele.getIdProf());
                copie.setCoefficient(modele.getCoefficient());
                copie.setVolumeHoraireHebdo(modele.getVolumeHoraireHebdo());
                // A failed save throws nothing and is left out of both counts. The loop goes on,
                // and the subject stays in the set.
                if (enseignementDAO.save(copie)) crees++;
            }
        }
        return new ReconductionEnseignements(crees, dejaPresents);
    }

    /**
     * The caller's object is returned after save(), carrying whatever the DAO set on it.
     */
    public Enseignement creerEnseignement(Enseignement enseignement) {
        PermissionService.exigerAutorisation(
                fournisseurRoles.get(),
                PermissionService.Ecran.ENSEIGNEMENTS
        );
        validerContrat(enseignement);
        verifierUniciteMatiereDansLaClasse(enseignement, AUCUN_ID_A_IGNORER);
        if (!enseignementDAO.save(enseignement)) {
            throw new ServiceException(Messages.texte("service.enseignement.echecCreation"));
        }
        return enseignement;
    }

    public void modifierEnseignement(Enseignement enseignement) {
        PermissionService.exigerAutorisation(
                fournisseurRoles.get(),
                PermissionService.Ecran.ENSEIGNEMENTS
        );
        validerContrat(enseignement);

        // The existence check runs after validation, so a bad contract is reported before a
        // missing row.
        if (enseignementDAO.getById(enseignement.getId()) == null) {
            throw new ServiceException(Messages.texte("service.enseignement.disparu"));
        }

        // The teaching's own id is ignored, so saving it with the same class and subject does not
        // conflict with itself.
        verifierUniciteMatiereDansLaClasse(enseignement, enseignement.getId());
        if (!enseignementDAO.update(enseignement)) {
            throw new ServiceException(Messages.texte("service.enseignement.echecMiseAJour"));
        }
    }

    public void supprimerEnseignement(int id) {
        PermissionService.exigerAutorisation(
                fournisseurRoles.get(),
                PermissionService.Ecran.ENSEIGNEMENTS
        );
        // Looking the row up first separates a missing teaching from a delete that failed.
        if (enseignementDAO.getById(id) == null) {
            throw new ServiceException(Messages.texte("service.enseignement.disparu"));
        }
        if (!enseignementDAO.delete(id)) {
            throw new ServiceException(Messages.texte("service.enseignement.echecSuppression"));
        }
    }

    /**
     * These read methods make no permission check and pass the DAO result straight through.
     */
    public Enseignement getEnseignementById(int id) {
        return enseignementDAO.getById(id);
    }

    public List<Enseignement> listerParClasse(int idClasse) {
        return enseignementDAO.getByClasse(idClasse);
    }

    public List<Enseignement> listerParProfesseur(int idProfesseur) {
        return enseignementDAO.getByProfesseur(idProfesseur);
    }

    public Enseignement getEnseignementDeClasseEtMatiere(int idClasse, int idMatiere) {
        return enseignementDAO.getByClasseEtMatiere(idClasse, idMatiere);
    }

    public List<EnseignementDetaille> getCurriculumDeClasse(int idClasse) {
        return enseignementDAO.getCurriculumDeClasse(idClasse);
    }

    /**
     * The rules run in order and the first failure throws. The null check comes first so the
     * getters below can be called. The class and subject ids must be strictly positive.
     */
    private void validerContrat(Enseignement enseignement) {
        if (enseignement == null) {
            throw new ServiceException(Messages.texte("service.enseignement.aucunAEnregistrer"));
        }
        if (enseignement.getIdClasse() <= 0) {
            throw new ServiceException(
                    Messages.texte("service.enseignement.classeObligatoire")
            );
        }
        if (enseignement.getIdMatiere() <= 0) {
            throw new ServiceException(
                    Messages.texte("service.enseignement.matiereObligatoire")
            );
        }

        // Example: a coefficient of 0 throws coefficientHorsBornes with the bounds 1 and 10 as
        // arguments.
        if (enseignement.getCoefficient() < COEFFICIENT_MIN
                || enseignement.getCoefficient() > COEFFICIENT_MAX) {
            throw new ServiceException(
                    Messages.texte("service.enseignement.coefficientHorsBornes", COEFFICIENT_MIN, COEFFICIENT_MAX)
            );
        }

        if (enseignement.getVolumeHoraireHebdo() < VOLUME_HORAIRE_MIN
                || enseignement.getVolumeHoraireHebdo() > VOLUME_HORAIRE_MAX) {
            throw new ServiceException(Messages.texte("service.enseignement.volumeHoraireHorsBornes", VOLUME_HORAIRE_MIN, VOLUME_HORAIRE_MAX));
        }
    }

    private void verifierUniciteMatiereDansLaClasse(Enseignement enseignement, int idAIgnorer) {
        Enseignement existant = enseignementDAO.getByClasseEtMatiere(
                enseignement.getIdClasse(),
                enseignement.getIdMatiere()
        );

        // A conflict is any stored teaching for this class and subject whose id differs from
        // idAIgnorer.
        if (existant != null && existant.getId() != idAIgnorer) {
            throw new ServiceException(
                    messageMatiereDejaEnseignee(enseignement.getIdClasse(), enseignement.getIdMatiere())
            );
        }
    }

    /// Renseigne la matière bloquée, sa classe et, lorsqu’elle est connue, l’identité du professeur déjà affecté.
    private String messageMatiereDejaEnseignee(int idClasse, int idMatiere) {
        EnseignementDetaille detail = null;
        // Scans the class curriculum for the first row with this subject, to get its name and
        // teacher.
        for (EnseignementDetaille ligne : enseignementDAO.getCurriculumDeClasse(idClasse)) {
            if (ligne.idMatiere() == idMatiere) {
                detail = ligne;
                break;
            }
        }

        // A missing row or a blank name falls back to the unnamed-subject label.
        String matiere = detail == null || detail.nomMatiere() == null || detail.nomMatiere().isBlank()
                ? Messages.texte("service.enseignement.matiereNonNommee")
                : Messages.texte("service.enseignement.matiereNommee", detail.nomMatiere());
        ClasseScolaire classe = classeScolaireDAO.findById(idClasse);
        // Left null when the class is not found or its name is blank, which drives the choice of
        // message below.
        String nomClasse = classe == null || classe.getNom() == null || classe.getNom().isBlank()
                ? null
                : classe.getNom();
        String professeur = nomComplet(detail);

        // Four message keys cover the cases where the class name and the teacher are each known or
        // not. Example: class name known and teacher empty gives dejaEnseignee.classe.
        if (nomClasse != null && !professeur.isEmpty()) {
            return Messages.texte("service.enseignement.dejaEnseignee.classeEtProfesseur", matiere, nomClasse, professeur);
        }
        if (nomClasse != null) {
            return Messages.texte("service.enseignement.dejaEnseignee.classe", matiere, nomClasse);
        }
        if (!professeur.isEmpty()) {
            return Messages.texte("service.enseignement.dejaEnseignee.professeur", matiere, professeur);
        }
        return Messages.texte("service.enseignement.dejaEnseignee.simple", matiere);
    }

    /**
     * Null parts become empty, and each part and the joined result are trimmed. A null first name
     * with last name " X " gives "X", and a null detail gives "".
     */
    private static String nomComplet(EnseignementDetaille detail) {
        if (detail == null) {
            return "";
        }
        String prenom = detail.prenomProfesseur() == null ? "" : detail.prenomProfesseur().trim();
        String nom = detail.nomProfesseur() == null ? "" : detail.nomProfesseur().trim();
        return (prenom + " " + nom).trim();
    }
}
