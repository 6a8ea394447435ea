/*
 * Validates teacher absences and writes them through the DAO, rejecting bad input with a
 * ServiceException. Each of the three write methods runs the same steps in order: the screen
 * permission check, then checks against stored data, then field checks, then the DAO write, then
 * an audit entry. The DAO signals failure by returning false, and that becomes an exception. The
 * audit entry is written only after a successful write. The read methods pass straight through to
 * the DAO with no permission check.
 */
package com.telbeVo.services;

import com.telbeVo.dao.AbsenceProfesseurDAO;
import com.telbeVo.dao.ProfesseurDAO;
import com.telbeVo.dao.daoImpl.AbsenceProfesseurDAOImpl;
import com.telbeVo.dao.daoImpl.ProfesseurDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AbsenceProfesseur;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Service métier de l'enregistrement des absences de professeurs.
 *
 * <p>Cette classe porte les règles suivantes :</p>
 * <ul>
 *     <li>accès réservé aux profils autorisés à l'écran de rémunération ;</li>
 *     <li>enseignant désigné et existant, date obligatoire ;</li>
 *     <li>horaires cohérents (la fin postérieure au début) lorsqu'ils sont
 *         renseignés ;</li>
 *     <li>montant de retenue non négatif ;</li>
 *     <li>modification et suppression interdites pour une absence déjà déduite
 *         d'un paiement.</li>
 * </ul>
 */
public class AbsenceProfesseurService {

    private final AbsenceProfesseurDAO absenceProfesseurDAO;
    private final ProfesseurDAO professeurDAO;
    /**
     * Called again on every write, so roles are read when the operation runs, not when the service
     * is built.
     */
    private final Supplier<Set<String>> fournisseurRoles;

    public AbsenceProfesseurService() {
        this(new AbsenceProfesseurDAOImpl(), new ProfesseurDAOImpl());
    }

    public AbsenceProfesseurService(AbsenceProfesseurDAO absenceProfesseurDAO,
                                    ProfesseurDAO professeurDAO) {
        // A null supplier tells the full constructor to use the roles of the current AuthService
        // session.
        this(absenceProfesseurDAO, professeurDAO, null);
    }

    public AbsenceProfesseurService(AbsenceProfesseurDAO absenceProfesseurDAO,
                                    ProfesseurDAO professeurDAO,
                                    Supplier<Set<String>> fournisseurRoles) {
        this.absenceProfesseurDAO = absenceProfesseurDAO;
        this.professeurDAO = professeurDAO;
        // The lambda waits until get() before calling AuthService.getInstance(), so building the
        // service does not touch the session.
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
    }

    /**
     * Enregistre une absence de professeur.
     *
     * @throws ServiceException au premier contrôle de gestion qui échoue
     */
    public AbsenceProfesseur enregistrerAbsence(AbsenceProfesseur absence) {
        // The permission check comes before any DAO access, so a refused caller triggers no
        // lookup.
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.REMUNERATION_PROFESSEURS);
        // The teacher must exist before the date is checked, so a missing teacher is reported even
        // when the date is also missing.
        if (professeurDAO.getProfesseurById(absence.getIdProfesseur()) == null) {
            throw new ServiceException(Messages.texte(
                    "service.professeur.introuvable", absence.getIdProfesseur()));
        }
        if (absence.getDate() == null) {
            throw new ServiceException(Messages.texte("service.absenceProfesseur.dateObligatoire"));
        }
        // The time range is checked before the deduction amount, so an absence that fails both
        // checks reports the time error.
        verifierHoraires(absence);
        verifierRetenue(absence);

        // The audit line below reads absence.getId() only after this save has succeeded.
        if (!absenceProfesseurDAO.saveAbsence(absence)) {
            throw new ServiceException(Messages.texte(
                    "service.absenceProfesseur.echecEnregistrement"));
        }
        // AuditService.journaliser does nothing when no session is open and only logs its own
        // failures, so a saved absence is never rolled back here.
        AuditService.journaliser(AuditService.ABSENCE_PROFESSEUR_ENREGISTREE,
                "absence_professeur", absence.getId(),
                "Absence du " + absence.getDate()
                        + " — professeur #" + absence.getIdProfesseur()
                        + ", retenue de " + AuditService.formaterMontant(absence.getMontantRetenue())
                        + ".");
        // Returns the same object the caller passed in.
        return absence;
    }

    /**
     * Modifie une absence, à condition qu'elle ne soit pas déjà déduite d'un paiement.
     */
    public void modifierAbsence(AbsenceProfesseur absence) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.REMUNERATION_PROFESSEURS);
        // The deducted flag is read from the stored row, not from the incoming object, so changing
        // the flag on the argument cannot unlock the edit.
        AbsenceProfesseur existante = absenceProfesseurDAO.getAbsenceById(absence.getId());
        if (existante == null) {
            throw new ServiceException(Messages.texte(
                    "service.absenceProfesseur.introuvable", absence.getId()));
        }
        // The deducted check comes before the field checks, so editing a deducted absence fails
        // even when the new data is valid.
        if (existante.estDeduite()) {
            throw new ServiceException(Messages.texte(
                    "service.absenceProfesseur.dejaDeduiteModification"));
        }
        if (absence.getDate() == null) {
            throw new ServiceException(Messages.texte("service.absenceProfesseur.dateObligatoire"));
        }
        verifierHoraires(absence);
        verifierRetenue(absence);

        if (!absenceProfesseurDAO.updateAbsence(absence)) {
            throw new ServiceException(Messages.texte(
                    "service.absenceProfesseur.echecMiseAJour"));
        }
        AuditService.journaliser(AuditService.ABSENCE_PROFESSEUR_MODIFIEE,
                "absence_professeur", absence.getId(),
                "Absence du " + absence.getDate()
                        + " — retenue portée à " + AuditService.formaterMontant(
                        absence.getMontantRetenue()) + ".");
    }

    /** Supprime une absence, à condition qu'elle ne soit pas déjà déduite d'un paiement. */
    public void supprimerAbsence(int id) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.REMUNERATION_PROFESSEURS);
        // The stored row is loaded first: it is needed for the deducted check and for the audit
        // text once the row is deleted.
        AbsenceProfesseur existante = absenceProfesseurDAO.getAbsenceById(id);
        if (existante == null) {
            throw new ServiceException(Messages.texte(
                    "service.absenceProfesseur.introuvable", id));
        }
        if (existante.estDeduite()) {
            throw new ServiceException(Messages.texte(
                    "service.absenceProfesseur.dejaDeduiteSuppression"));
        }
        if (!absenceProfesseurDAO.deleteAbsence(id)) {
            throw new ServiceException(Messages.texte(
                    "service.absenceProfesseur.echecSuppression"));
        }
        // The date and teacher come from the row loaded before the deletion.
        AuditService.journaliser(AuditService.ABSENCE_PROFESSEUR_SUPPRIMEE,
                "absence_professeur", id,
                "Absence du " + existante.getDate() + " retirée — professeur #"
                        + existante.getIdProfesseur() + ".");
    }

    public AbsenceProfesseur getAbsenceById(int id) {
        return absenceProfesseurDAO.getAbsenceById(id);
    }

    /** Toutes les absences d'un professeur. */
    public List<AbsenceProfesseur> listerAbsencesParProfesseur(int idProfesseur) {
        return absenceProfesseurDAO.getAbsencesByProfesseur(idProfesseur);
    }

    /** Absences d'un professeur sur une période. */
    public List<AbsenceProfesseur> listerAbsencesParProfesseurEtPeriode(int idProfesseur,
                                                                       LocalDate debut, LocalDate fin) {
        // The bounds go to the DAO unchanged; whether they are inclusive is decided there.
        return absenceProfesseurDAO.getAbsencesByProfesseurEtPeriode(idProfesseur, debut, fin);
    }

    /**
     * Une plage horaire se décrit soit entièrement (début et fin), soit pas du
     * tout ; hors journée entière, la fin doit être postérieure au début.
     */
    private void verifierHoraires(AbsenceProfesseur absence) {
        // Either both times are set or neither is, so 08:00 with no end time is rejected as
        // incomplete.
        boolean horaireIncomplet = absence.getHeureDebut() != null
                && absence.getHeureFin() == null
                || absence.getHeureDebut() == null && absence.getHeureFin() != null;
        if (horaireIncomplet) {
            throw new ServiceException(Messages.texte(
                    "service.absenceProfesseur.horaireIncomplet"));
        }
        // Once the first check passes, both times are present whenever estJourneeEntiere() is
        // false. isAfter is strict, so 10:00 to 10:00 is rejected, and so is 10:00 to 09:30.
        if (!absence.estJourneeEntiere()
                && !absence.getHeureFin().isAfter(absence.getHeureDebut())) {
            throw new ServiceException(Messages.texte(
                    "service.absenceProfesseur.horairesIncoherents"));
        }
    }

    private void verifierRetenue(AbsenceProfesseur absence) {
        // Zero is accepted, so an absence can carry no deduction, while -1 is rejected.
        if (absence.getMontantRetenue() < 0) {
            throw new ServiceException(Messages.texte(
                    "service.absenceProfesseur.retenueNegative"));
        }
    }
}
