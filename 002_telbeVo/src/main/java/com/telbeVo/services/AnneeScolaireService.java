package com.telbeVo.services;

import com.telbeVo.dao.AnneeScolaireDAO;
import com.telbeVo.dao.daoImpl.AnneeScolaireDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Service métier des années scolaires.
 *
 * <p>La classe centralise les règles avant toute opération de persistance :
 * libellé présent, dates chronologiques, unicité du libellé et contrainte
 * d'une seule année active.</p>
 */
public class AnneeScolaireService {

    /** Persistance des années scolaires. */
    private final AnneeScolaireDAO anneeScolaireDAO;
    /**
     * Read on every call, so each operation checks the roles of the session open at that moment. A
     * null supplier falls back to AuthService.
     */
    private final Supplier<Set<String>> fournisseurRoles;

    public AnneeScolaireService() {
        this(new AnneeScolaireDAOImpl());
    }

    /**
     * Constructeur d'injection du DAO.
     */
    public AnneeScolaireService(AnneeScolaireDAO anneeScolaireDAO) {
        this(anneeScolaireDAO, null);
    }

    public AnneeScolaireService(AnneeScolaireDAO anneeScolaireDAO,
                                Supplier<Set<String>> fournisseurRoles) {
        this.anneeScolaireDAO = anneeScolaireDAO;
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
    }

    /**
     * Crée une année scolaire après l'ensemble des contrôles obligatoires.
     * Si elle est active, les autres années actives sont ensuite désactivées.
     *
     * @throws ServiceException au premier contrôle qui échoue
     */
    public AnneeScolaire creerAnneeScolaire(AnneeScolaire anneeScolaire) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.ANNEE_SCOLAIRE);
        // Validation also checks that the label is unique, so it runs before the save and a
        // failing check persists nothing.
        exigerValide(anneeScolaire);

        if (!anneeScolaireDAO.save(anneeScolaire)) {
            throw new ServiceException(Messages.texte(
                    "service.anneeScolaire.echecCreation"));
        }
        // The other years are switched off only after the save succeeds, so a failed save leaves
        // the currently active year untouched.
        if (anneeScolaire.isActive()) {
            desactiverLesAutres(anneeScolaire.getId());
        }
        return anneeScolaire;
    }

    /** Met à jour une année existante, avec les mêmes règles qu'à la création. */
    public void modifierAnneeScolaire(AnneeScolaire anneeScolaire) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.ANNEE_SCOLAIRE);
        // The year must exist before validation runs. Validation uses this id to tell the year's
        // own label apart from one held by another year.
        AnneeScolaire existante = anneeScolaireDAO.findById(anneeScolaire.getId());
        if (existante == null) {
            throw new ServiceException(Messages.texte(
                    "service.anneeScolaire.introuvable", anneeScolaire.getId()));
        }
        exigerValide(anneeScolaire);
        if (!anneeScolaireDAO.update(anneeScolaire)) {
            throw new ServiceException(Messages.texte(
                    "service.anneeScolaire.echecMiseAJour"));
        }
        if (anneeScolaire.isActive()) {
            desactiverLesAutres(anneeScolaire.getId());
        }
    }

    /** Active une année : elle devient la seule année active. */
    public void activerAnneeScolaire(int id) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.ANNEE_SCOLAIRE);
        AnneeScolaire annee = anneeScolaireDAO.findById(id);
        if (annee == null) {
            throw new ServiceException(Messages.texte(
                    "service.anneeScolaire.introuvable", id));
        }
        annee.setActive(true);
        if (!anneeScolaireDAO.update(annee)) {
            throw new ServiceException(Messages.texte(
                    "service.anneeScolaire.echecActivation"));
        }
        // Same order as creation: this year is stored as active first, and only then are the
        // others turned off.
        desactiverLesAutres(id);
        AuditService.journaliser(AuditService.ANNEE_ACTIVEE, "annee_scolaire", id,
                "Activation de l'année scolaire « " + annee.getLibelle() + " ».");
    }

    /** Supprime une année scolaire existante. */
    public void supprimerAnneeScolaire(int id) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.ANNEE_SCOLAIRE);
        if (anneeScolaireDAO.findById(id) == null) {
            throw new ServiceException(Messages.texte(
                    "service.anneeScolaire.introuvable", id));
        }
        if (!anneeScolaireDAO.delete(id)) {
            throw new ServiceException(Messages.texte(
                    "service.anneeScolaire.echecSuppression"));
        }
    }

    /** Retourne une année scolaire à partir de son identifiant. */
    public AnneeScolaire getAnneeScolaireById(int id) {
        return anneeScolaireDAO.findById(id);
    }

    /** Retourne l'ensemble des années scolaires configurées. */
    public List<AnneeScolaire> listerAnneesScolaires() {
        return anneeScolaireDAO.findAll();
    }

    /** Retourne la première année scolaire active, ou null si aucune ne l'est. */
    public AnneeScolaire getAnneeActive() {
        // If several rows are active, the first in findAll order is returned.
        return anneeScolaireDAO.findAll().stream()
                .filter(AnneeScolaire::isActive)
                .findFirst()
                .orElse(null);
    }

    /** Vérifie les contraintes de gestion applicables à une année scolaire. */
    private void exigerValide(AnneeScolaire anneeScolaire) {
        if (anneeScolaire.getLibelle() == null || anneeScolaire.getLibelle().isBlank()) {
            throw new ServiceException(Messages.texte(
                    "service.anneeScolaire.libelleObligatoire"));
        }
        if (anneeScolaire.getDateDebut() == null || anneeScolaire.getDateFin() == null) {
            throw new ServiceException(Messages.texte(
                    "service.anneeScolaire.datesObligatoires"));
        }
        // The comparison is strict, so a year that starts and ends on the same day is rejected.
        if (!anneeScolaire.getDateDebut().isBefore(anneeScolaire.getDateFin())) {
            throw new ServiceException(Messages.texte(
                    "service.anneeScolaire.datesIncoherentes"));
        }

        AnneeScolaire homonyme = anneeScolaireDAO.findByLibelle(anneeScolaire.getLibelle());
        // A match that has the same id is the year itself being modified, so keeping the current
        // label passes.
        if (homonyme != null && homonyme.getId() != anneeScolaire.getId()) {
            throw new ServiceException(Messages.texte(
                    "service.anneeScolaire.libelleExistant", anneeScolaire.getLibelle()));
        }
    }

    /** Désactive toutes les années actives autres que celle indiquée. */
    private void desactiverLesAutres(int idAnneeActive) {
        for (AnneeScolaire autre : anneeScolaireDAO.findAll()) {
            if (autre.getId() != idAnneeActive && autre.isActive()) {
                autre.setActive(false);
                anneeScolaireDAO.update(autre);
            }
        }
    }
}
