package com.telbeVo.services;

import com.telbeVo.dao.SalleDAO;
import com.telbeVo.dao.daoImpl.SalleDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Salle;

import java.util.List;

/**
 * Service de gestion des salles de classe.
 */
public class SalleService {

    private final SalleDAO salleDAO;

    public SalleService() {
        this.salleDAO = new SalleDAOImpl();
    }

    public SalleService(SalleDAO salleDAO) {
        this.salleDAO = salleDAO;
    }

    /**
     * Cree une nouvelle salle.
     * Le nom et la capacite sont obligatoires  et le nom doit etre unique.
     *
     * @param salle objet Salle a creer
     * @return la salle creee
     */
    public Salle creerSalle(Salle salle) {
        // Whitespace-only names are refused. The name is not trimmed before the uniqueness lookup.
        if (salle.getNom() == null || salle.getNom().isBlank()) {
            throw new ServiceException(Messages.texte("service.salle.nomObligatoire"));
        }

        // Capacity must be at least 1.
        if (salle.getCapacite() <= 0) {
            throw new ServiceException(Messages.texte("service.salle.capaciteInvalide"));
        }

        // Uniqueness means whatever getSalleByNom matches for the name as given.
        Salle existante = salleDAO.getSalleByNom(salle.getNom());
        if (existante != null) {
            throw new ServiceException(
                    Messages.texte("service.salle.nomExistant", salle.getNom()));
        }

        if (!salleDAO.saveSalle(salle)) {
            throw new ServiceException(Messages.texte("service.salle.echecCreation"));
        }
        return salle;
    }

    /**
     * Met a jour une salle existante.
     *
     * @param salle objet Salle avec les nouvelles donnees
     */
    public void modifierSalle(Salle salle) {
        // Existence is checked first, so an unknown id is reported before any field error.
        Salle existante = salleDAO.getSalleById(salle.getId());
        if (existante == null) {
            throw new ServiceException(
                    Messages.texte("service.salle.introuvable", salle.getId()));
        }

        if (salle.getNom() == null || salle.getNom().isBlank()) {
            throw new ServiceException(Messages.texte("service.salle.nomObligatoire"));
        }

        if (salle.getCapacite() <= 0) {
            throw new ServiceException(Messages.texte("service.salle.capaciteInvalide"));
        }

        // Le nom ne doit pas etre deja porte par une autre salle
        Salle avecMemeNom = salleDAO.getSalleByNom(salle.getNom());
        // A match on the room's own id is allowed, so an update can keep the same name.
        if (avecMemeNom != null && avecMemeNom.getId() != salle.getId()) {
            throw new ServiceException(
                    Messages.texte("service.salle.nomExistant", salle.getNom()));
        }

        if (!salleDAO.updateSalle(salle)) {
            throw new ServiceException(Messages.texte("service.salle.echecMiseAJour"));
        }
    }

    /**
     * Supprime une salle.
     * Une salle deja utilisee ne peut pas etre supprimee.
     *
     * @param id identifiant de la salle a supprimer
     */
    public void supprimerSalle(int id) {
        Salle existante = salleDAO.getSalleById(id);
        if (existante == null) {
            throw new ServiceException(Messages.texte("service.salle.introuvable", id));
        }

        // A room that is in use is refused before the delete call.
        if (salleDAO.estUtilisee(id)) {
            throw new ServiceException(Messages.texte("service.salle.dejaUtilisee"));
        }

        // A false return from the DAO becomes an exception rather than a silent no-op.
        if (!salleDAO.deleteSalle(id)) {
            throw new ServiceException(Messages.texte("service.salle.echecSuppression"));
        }
    }

    /** Recherche une salle par son identifiant. Retourne null si non trouvee. */
    public Salle getSalleById(int id) {
        return salleDAO.getSalleById(id);
    }

    /** Retourne toutes les salles. */
    public List<Salle> listerSalles() {
        return salleDAO.getAllSalles();
    }

    /** Retourne les salles d un batiment. */
    public List<Salle> listerParBatiment(String batiment) {
        return salleDAO.getSallesByBatiment(batiment);
    }

    /**
     * Retourne les salles ayant au moins une capacite donnee.
     * Utile pour trouver une salle capable d accueillir tous les eleves d une classe.
     *
     * @param capaciteMin capacite minimale requise
     */
    public List<Salle> trouverSallesParCapacite(int capaciteMin) {
        return salleDAO.getSallesByCapaciteMin(capaciteMin);
    }
}
