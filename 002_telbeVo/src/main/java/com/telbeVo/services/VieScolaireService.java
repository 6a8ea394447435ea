package com.telbeVo.services;

import com.telbeVo.dao.AbsenceDAO;
import com.telbeVo.dao.daoImpl.AbsenceDAOImpl;
import com.telbeVo.dao.dto.VieScolaireAgregee;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Absence;
import com.telbeVo.models.TypeVieScolaire;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Gère les événements de vie scolaire (absences, retards…).
 *
 * <p>Les saisies et les lectures exigent l'autorisation sur
 * {@link PermissionService.Ecran#VIE_SCOLAIRE}, vérifiée dans le service lui-même.
 */
public class VieScolaireService {

    /** Durée maximale d'un événement, en minutes. */
    private static final int DUREE_MAXIMALE_MINUTES = 12 * 60;

    private final AbsenceDAO absenceDAO;
    private final Supplier<Set<String>> fournisseurRoles;

    public VieScolaireService() {
        this(new AbsenceDAOImpl(), null);
    }

    public VieScolaireService(AbsenceDAO absenceDAO) {
        this(absenceDAO, null);
    }

    public VieScolaireService(AbsenceDAO absenceDAO, Supplier<Set<String>> fournisseurRoles) {
        this.absenceDAO = absenceDAO;
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
    }

    /**
     * Enregistre un nouvel événement, une fois vérifiés l'autorisation, les
     * références obligatoires et la cohérence du type et de la durée.
     */
    public Absence enregistrer(Absence absence) {
        // Authorization is checked before validation, so an unauthorised caller gets the
        // permission error whatever the content.
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.VIE_SCOLAIRE);
        valider(absence);

        if (!absenceDAO.save(absence)) {
            throw new ServiceException(Messages.texte("service.vieScolaire.echecEnregistrement"));
        }
        return absence;
    }

    /** Remplace un événement existant après les mêmes vérifications que la création. */
    public void modifier(Absence absence) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.VIE_SCOLAIRE);
        // Existence is checked before validation, so an unknown id is reported as not found even
        // when its fields are also invalid.
        if (absenceDAO.findById(absence.getId()) == null) {
            throw new ServiceException(Messages.texte("service.vieScolaire.introuvable", absence.getId()));
        }
        valider(absence);
        if (!absenceDAO.update(absence)) {
            throw new ServiceException(Messages.texte("service.vieScolaire.echecMiseAJour"));
        }
    }

    /** Supprime un événement après contrôle de son existence. */
    public void supprimer(int id) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.VIE_SCOLAIRE);
        if (absenceDAO.findById(id) == null) {
            throw new ServiceException(Messages.texte("service.vieScolaire.introuvable", id));
        }
        if (!absenceDAO.delete(id)) {
            throw new ServiceException(Messages.texte("service.vieScolaire.echecSuppression"));
        }
    }

    // ----------------------------------------------------------------- validation

    /** Vérifie les obligations communes de saisie et de modification. */
    private void valider(Absence absence) {
        // Identifiers must be positive; zero or a negative value counts as missing.
        if (absence.getIdEleve() <= 0) {
            throw new ServiceException(Messages.texte("service.vieScolaire.eleveObligatoire"));
        }
        if (absence.getIdClasse() <= 0) {
            throw new ServiceException(Messages.texte("service.vieScolaire.classeObligatoire"));
        }
        if (absence.getIdSemestre() <= 0) {
            throw new ServiceException(Messages.texte("service.vieScolaire.semestreObligatoire"));
        }
        if (absence.getDateFait() == null) {
            throw new ServiceException(Messages.texte("service.vieScolaire.dateObligatoire"));
        }
        // Un événement ne peut pas être daté dans le futur.
        if (absence.getDateFait().isAfter(LocalDate.now())) {
            throw new ServiceException(Messages.texte("service.vieScolaire.dateDansLeFutur"));
        }
        if (!TypeVieScolaire.estConnu(absence.getType())) {
            throw new ServiceException(Messages.texte("service.vieScolaire.typeInconnu"));
        }
        // A duration of zero is allowed for every type except RETARD.
        if (absence.getDureeMinutes() < 0) {
            throw new ServiceException(Messages.texte("service.vieScolaire.dureeNegative"));
        }
        // The limit is 720 minutes; the message shows it in hours, since 720 / 60 = 12.
        if (absence.getDureeMinutes() > DUREE_MAXIMALE_MINUTES) {
            throw new ServiceException(
                    Messages.texte("service.vieScolaire.dureeExcessive", DUREE_MAXIMALE_MINUTES / 60));
        }
        // Un retard doit avoir une durée.
        if ("RETARD".equals(absence.getType()) && absence.getDureeMinutes() <= 0) {
            throw new ServiceException(Messages.texte("service.vieScolaire.retardSansDuree"));
        }
    }

    // ----------------------------------------------------------------- lectures

    /** Liste les événements d'une classe pour un semestre précis. */
    public List<Absence> listerParClasseEtSemestre(int idClasse, int idSemestre) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.VIE_SCOLAIRE);
        return absenceDAO.findByClasseEtSemestre(idClasse, idSemestre);
    }

    /** Liste les événements d'un élève pour un semestre précis. */
    public List<Absence> listerParEleveEtSemestre(int idEleve, int idSemestre) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.VIE_SCOLAIRE);
        return absenceDAO.findByEleveEtSemestre(idEleve, idSemestre);
    }

    /**
     * Range les agrégats d'une classe par élève. Tout élève de {@code idsEleves}
     * absent des agrégats (aucun événement) reçoit un agrégat vide.
     */
    public Map<Integer, VieScolaireAgregee> agregerClasse(int idClasse, int idSemestre,
                                                          List<Integer> idsEleves) {
        Map<Integer, VieScolaireAgregee> parEleve = new HashMap<>();
        for (VieScolaireAgregee agregat : absenceDAO.getAgregatsParClasseEtSemestre(idClasse, idSemestre)) {
            // If a student appears twice in the aggregates, the later entry wins.
            parEleve.put(agregat.idEleve(), agregat);
        }
        for (Integer idEleve : idsEleves) {
            // Aggregates from the DAO are kept; only missing students get an empty one. Students
            // that appear in the aggregates but not in idsEleves remain in the map.
            parEleve.computeIfAbsent(idEleve, VieScolaireAgregee::vide);
        }
        return parEleve;
    }
}
