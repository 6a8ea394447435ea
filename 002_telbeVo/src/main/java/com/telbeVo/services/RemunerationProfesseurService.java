package com.telbeVo.services;

import com.telbeVo.dao.ConfigurationRemunerationProfesseurDAO;
import com.telbeVo.dao.ProfesseurDAO;
import com.telbeVo.dao.TauxHoraireProfesseurDAO;
import com.telbeVo.dao.daoImpl.ConfigurationRemunerationProfesseurDAOImpl;
import com.telbeVo.dao.daoImpl.ProfesseurDAOImpl;
import com.telbeVo.dao.daoImpl.TauxHoraireProfesseurDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ConfigurationRemunerationProfesseur;
import com.telbeVo.models.TauxHoraireProfesseur;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Service de gestion des rémunérations des professeurs.
 *
 * Configure le mode de rémunération d'un professeur (horaire ou salaire fixe)
 * et l'ensemble de ses taux horaires (historique avec date d'effet).
 *
 * <p>Autorisations : toute écriture est protégée par
 * {@link PermissionService} sur l'écran REMUNERATION_PROFESSEURS.
 * Les lectures (configuration, historique, taux applicable) ne sont pas contrôlées.</p>
 */
public class RemunerationProfesseurService {

    private final ConfigurationRemunerationProfesseurDAO configurationDAO;
    private final TauxHoraireProfesseurDAO tauxHoraireDAO;
    private final ProfesseurDAO professeurDAO;
    private final Supplier<Set<String>> fournisseurRoles;

    public RemunerationProfesseurService() {
        this(new ConfigurationRemunerationProfesseurDAOImpl(),
                new TauxHoraireProfesseurDAOImpl(),
                new ProfesseurDAOImpl());
    }

    public RemunerationProfesseurService(ConfigurationRemunerationProfesseurDAO configurationDAO,
                                         TauxHoraireProfesseurDAO tauxHoraireDAO,
                                         ProfesseurDAO professeurDAO) {
        this(configurationDAO, tauxHoraireDAO, professeurDAO, null);
    }

    public RemunerationProfesseurService(ConfigurationRemunerationProfesseurDAO configurationDAO,
                                         TauxHoraireProfesseurDAO tauxHoraireDAO,
                                         ProfesseurDAO professeurDAO,
                                         Supplier<Set<String>> fournisseurRoles) {
        this.configurationDAO = configurationDAO;
        this.tauxHoraireDAO = tauxHoraireDAO;
        this.professeurDAO = professeurDAO;
        // Without an injected supplier, the roles of the connected user are read from AuthService
        // on each write.
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles : () -> AuthService.getInstance().getRolesConnectes();
    }

    /**
     * Définit le mode de rémunération d'un professeur.
     *
     * @param idProfesseur identifiant du professeur
     * @param modeRemuneration "HORAIRE" ou "SALAIRE_FIXE"
     * @param montantSalaireFixe montant du salaire fixe, requis si modeRemuneration = "SALAIRE_FIXE"
     * @return la configuration enregistrée
     */
    public ConfigurationRemunerationProfesseur definirModeRemuneration(int idProfesseur,
                                                                       String modeRemuneration,
                                                                       Double montantSalaireFixe) {
        // The permission check runs before any DAO read, so an unauthorised call fails without
        // touching the teacher table.
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.REMUNERATION_PROFESSEURS);

        if (professeurDAO.getProfesseurById(idProfesseur) == null) {
            throw new ServiceException(Messages.texte("service.professeur.introuvable", idProfesseur));
        }
        // The match is exact and case-sensitive. A null mode also fails here, because equals(null)
        // returns false.
        if (!"HORAIRE".equals(modeRemuneration) && !"SALAIRE_FIXE".equals(modeRemuneration)) {
            throw new ServiceException(
                    Messages.texte("service.remuneration.modeInvalide", "HORAIRE", "SALAIRE_FIXE"));
        }

        ConfigurationRemunerationProfesseur config = new ConfigurationRemunerationProfesseur();
        config.setIdProfesseur(idProfesseur);
        config.setModeRemuneration(modeRemuneration);

        if ("SALAIRE_FIXE".equals(modeRemuneration)) {
            // The null test must come first: the <= comparison unboxes the Double and would throw
            // on null. Zero and negative amounts are refused.
            if (montantSalaireFixe == null || montantSalaireFixe <= 0) {
                throw new ServiceException(Messages.texte("service.remuneration.salaireFixeInvalide"));
            }
            config.setMontantSalaireFixe(montantSalaireFixe);
        } else {
            // In hourly mode any amount the caller passes is ignored, and the saved configuration
            // always carries a null fixed salary.
            config.setMontantSalaireFixe(null);
        }

        // A false return from the DAO becomes an exception, so callers never receive a
        // configuration that was not stored.
        if (!configurationDAO.sauvegarder(config)) {
            throw new ServiceException(Messages.texte("service.remuneration.echecEnregistrementConfiguration"));
        }
        return config;
    }

    /**
     * Reads are not permission-checked and pass the DAO result through unchanged.
     */
    public ConfigurationRemunerationProfesseur getConfiguration(int idProfesseur) {
        return configurationDAO.getByProfesseur(idProfesseur);
    }

    /**
     * Ajoute un nouveau taux horaire pour un professeur.
     *
     * @param idProfesseur identifiant du professeur
     * @param montantParHeure montant du taux horaire, doit être strictement positif
     * @param dateEffet date d'effet du nouveau taux, défaut = aujourd'hui
     * @return le taux horaire créé
     */
    public TauxHoraireProfesseur definirTauxHoraire(int idProfesseur,
                                                    double montantParHeure,
                                                    LocalDate dateEffet) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.REMUNERATION_PROFESSEURS);

        if (professeurDAO.getProfesseurById(idProfesseur) == null) {
            throw new ServiceException(Messages.texte("service.professeur.introuvable", idProfesseur));
        }
        // Zero is refused as well as negative rates.
        if (montantParHeure <= 0) {
            throw new ServiceException(Messages.texte("service.remuneration.tauxHoraireInvalide"));
        }

        TauxHoraireProfesseur taux = new TauxHoraireProfesseur();
        taux.setIdProfesseur(idProfesseur);
        taux.setMontantParHeure(montantParHeure);
        // A null date defaults to today. Each call adds a new rate row, and this method never
        // changes earlier rates, so the history is kept.
        taux.setDateEffet(dateEffet != null ? dateEffet : LocalDate.now());

        if (!tauxHoraireDAO.saveTaux(taux)) {
            throw new ServiceException(Messages.texte("service.remuneration.echecEnregistrementTaux"));
        }
        return taux;
    }

    /** Historique des taux d'un professeur. */
    public List<TauxHoraireProfesseur> listerHistoriqueTaux(int idProfesseur) {
        return tauxHoraireDAO.getHistoriqueByProfesseur(idProfesseur);
    }

    /**
     * Retourne le taux horaire applicable à une date donnée.
     *
     * @param idProfesseur identifiant du professeur
     * @param date date pour laquelle le taux doit être valide
     * @return le taux applicable
     * @throws ServiceException si aucun taux n'est défini à cette date
     */
    public TauxHoraireProfesseur getTauxApplicable(int idProfesseur, LocalDate date) {
        TauxHoraireProfesseur taux = tauxHoraireDAO.getTauxApplicable(idProfesseur, date);
        // A missing rate becomes an exception carrying the date, so this method never returns
        // null.
        if (taux == null) {
            throw new ServiceException(Messages.texte("service.remuneration.aucunTauxALaDate", date));
        }
        return taux;
    }
}
