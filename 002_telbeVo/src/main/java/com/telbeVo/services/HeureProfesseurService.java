/*
 * Records professors' working hours and guards changes to them. Every write first checks the
 * REMUNERATION_PROFESSEURS screen permission. Recording an hour requires a known professor, start
 * and end times with end strictly after start, and a pay configuration in hourly mode; a missing
 * date is set to today. Modify and delete refuse records the store marks as paid. Modify re-checks
 * only the times, not the professor, date or hourly mode.
 */
package com.telbeVo.services;

import com.telbeVo.dao.ConfigurationRemunerationProfesseurDAO;
import com.telbeVo.dao.HeureProfesseurDAO;
import com.telbeVo.dao.ProfesseurDAO;
import com.telbeVo.dao.daoImpl.ConfigurationRemunerationProfesseurDAOImpl;
import com.telbeVo.dao.daoImpl.HeureProfesseurDAOImpl;
import com.telbeVo.dao.daoImpl.ProfesseurDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ConfigurationRemunerationProfesseur;
import com.telbeVo.models.HeureProfesseur;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public class HeureProfesseurService {

    private final HeureProfesseurDAO heureProfesseurDAO;
    private final ProfesseurDAO professeurDAO;
    private final ConfigurationRemunerationProfesseurDAO configurationDAO;
    /**
     * Read at each write call. A null value given to the constructor is replaced by a lambda over
     * AuthService.
     */
    private final Supplier<Set<String>> fournisseurRoles;

    /**
     * Wires the concrete DAOs and a null role supplier.
     */
    public HeureProfesseurService() {
        this(
                new HeureProfesseurDAOImpl(),
                new ProfesseurDAOImpl(),
                new ConfigurationRemunerationProfesseurDAOImpl()
        );
    }

    /// Constructeur d'injection permettant de fournir d'autres implémentations des DAO.
    public HeureProfesseurService(
            HeureProfesseurDAO heureProfesseurDAO,
            ProfesseurDAO professeurDAO,
            ConfigurationRemunerationProfesseurDAO configurationDAO
    ) {
        // Passes null for the supplier, so the roles come from the logged-in user at each call.
        this(heureProfesseurDAO, professeurDAO, configurationDAO, null);
    }

    public HeureProfesseurService(
            HeureProfesseurDAO heureProfesseurDAO,
            ProfesseurDAO professeurDAO,
            ConfigurationRemunerationProfesseurDAO configurationDAO,
            Supplier<Set<String>> fournisseurRoles
    ) {
        this.heureProfesseurDAO = heureProfesseurDAO;
        this.professeurDAO = professeurDAO;
        this.configurationDAO = configurationDAO;
        // AuthService is only reached when get() runs.
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
    }

    /// Enregistre une heure de travail pour un professeur.
    public HeureProfesseur enregistrerHeure(HeureProfesseur heure) {
        // The permission check runs before the professor lookup and every field check.
        PermissionService.exigerAutorisation(
                fournisseurRoles.get(),
                PermissionService.Ecran.REMUNERATION_PROFESSEURS
        );

        // The professor lookup comes before the time checks, so an unknown professor is reported
        // first.
        if (professeurDAO.getProfesseurById(heure.getIdProfesseur()) == null) {
            throw new ServiceException(Messages.texte("service.professeur.introuvable", heure.getIdProfesseur()));
        }

        if (heure.getHeureDebut() == null || heure.getHeureFin() == null) {
            throw new ServiceException(Messages.texte("service.heureProfesseur.heuresObligatoires"));
        }

        // Strict comparison: equal times such as 08:00 to 08:00 are rejected, while 08:00 to 09:30
        // passes.
        if (!heure.getHeureFin().isAfter(heure.getHeureDebut())) {
            throw new ServiceException(Messages.texte("service.heureProfesseur.heuresIncoherentes"));
        }

        // Mutates the caller's object with the date on the system default clock. This happens
        // before the hourly-mode check, so the date is set even when that check then throws.
        if (heure.getDate() == null) {
            heure.setDate(LocalDate.now());
        }

        // A professor who is not in hourly mode is refused only after the time fields have been
        // validated.
        verifierModeHoraire(heure.getIdProfesseur());

        if (!heureProfesseurDAO.saveHeure(heure)) {
            throw new ServiceException(
                    Messages.texte("service.heureProfesseur.echecEnregistrement")
            );
        }

        // The caller's object is returned, including any default date and whatever the DAO set on
        // it.
        return heure;
    }

    /// Modifie une déclaration d'heure non encore payée.
    public void modifierHeure(HeureProfesseur heure) {

        PermissionService.exigerAutorisation(
                fournisseurRoles.get(),
                PermissionService.Ecran.REMUNERATION_PROFESSEURS
        );

        // The paid status is read from the stored record, so a flag on the incoming object cannot
        // unlock a paid hour.
        HeureProfesseur existante = heureProfesseurDAO.getHeureById(heure.getId());

        if (existante == null) {
            throw new ServiceException(
                    Messages.texte("service.heureProfesseur.introuvable", heure.getId())
            );
        }

        if (existante.estPayee()) {
            throw new ServiceException(
                    Messages.texte("service.heureProfesseur.dejaPayeeModification")
            );
        }

        // Only the time checks are repeated here; the professor, date and hourly mode are not
        // checked again.
        if (heure.getHeureDebut() == null || heure.getHeureFin() == null) {
            throw new ServiceException(
                    Messages.texte("service.heureProfesseur.heuresObligatoires")
            );
        }

        if (!heure.getHeureFin().isAfter(heure.getHeureDebut())) {
            throw new ServiceException(
                    Messages.texte("service.heureProfesseur.heuresIncoherentes")
            );
        }

        if (!heureProfesseurDAO.updateHeure(heure)) {
            throw new ServiceException(
                    Messages.texte("service.heureProfesseur.echecMiseAJour")
            );
        }
    }

    public void supprimerHeure(int id) {

        PermissionService.exigerAutorisation(
                fournisseurRoles.get(),
                PermissionService.Ecran.REMUNERATION_PROFESSEURS
        );

        HeureProfesseur existante = heureProfesseurDAO.getHeureById(id);

        if (existante == null) {
            throw new ServiceException(
                    Messages.texte("service.heureProfesseur.introuvable", id)
            );
        }

        // A paid hour can be neither deleted nor modified. The two cases use separate message
        // keys.
        if (existante.estPayee()) {
            throw new ServiceException(
                    Messages.texte("service.heureProfesseur.dejaPayeeSuppression")
            );
        }

        if (!heureProfesseurDAO.deleteHeure(id)) {
            throw new ServiceException(
                    Messages.texte("service.heureProfesseur.echecSuppression")
            );
        }
    }

    /**
     * The reads below make no permission check and return the DAO results as they are.
     */
    public HeureProfesseur getHeureById(int id) {
        return heureProfesseurDAO.getHeureById(id);
    }

    public List<HeureProfesseur> listerHeuresParProfesseur(int idProfesseur) {
        return heureProfesseurDAO.getHeuresByProfesseur(idProfesseur);
    }

    public List<HeureProfesseur> listerHeuresParProfesseurEtPeriode(
            int idProfesseur, LocalDate debut, LocalDate fin
    ) {
        return heureProfesseurDAO.getHeuresByProfesseurEtPeriode(idProfesseur, debut, fin);
    }

    /// Refuse d'enregistrer du temps travaillé si la rémunération du professeur n'est pas en mode horaire.
    private void verifierModeHoraire(int idProfesseur) {
        // Fetches the professor's pay configuration to read its mode.
        ConfigurationRemunerationProfesseur configuration =
                configurationDAO.getByProfesseur(idProfesseur);

        // A missing configuration is refused exactly like a non-hourly one.
        if (configuration == null || !configuration.estHoraire()) {
            throw new ServiceException(
                    Messages.texte("service.heureProfesseur.pasEnModeHoraire")
            );
        }
    }
}
