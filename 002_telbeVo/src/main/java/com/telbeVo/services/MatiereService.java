/*
 * Validates and stores school subjects through a MatiereDAO, turning each broken rule or failed
 * DAO write into a ServiceException with a localized message, while reads pass straight through.
 * Subject codes are kept unique by looking them up before each create or update.
 */
package com.telbeVo.services;

import com.telbeVo.dao.MatiereDAO;
import com.telbeVo.dao.daoImpl.MatiereDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Matiere;

import java.util.List;

public class MatiereService {

    private final MatiereDAO matiereDAO;

    /**
     * The no-argument constructor binds to MatiereDAOImpl, and the other accepts any DAO supplied
     * by the caller.
     */
    public MatiereService() {
        this.matiereDAO = new MatiereDAOImpl();
    }

    public MatiereService(MatiereDAO matiereDAO) {
        this.matiereDAO = matiereDAO;
    }

    /**
     * Requires a non-blank name and code and no subject already holding that code. It returns the
     * same object that was handed to saveMatiere.
     */
    public Matiere creerMatiere(Matiere matiere) {
        if (matiere.getNom() == null || matiere.getNom().isBlank()) {
            throw new ServiceException(Messages.texte("service.matiere.nomObligatoire"));
        }
        if (matiere.getCode() == null || matiere.getCode().isBlank()) {
            throw new ServiceException(Messages.texte("service.matiere.codeObligatoire"));
        }
        if (matiereDAO.getMatiereByCode(matiere.getCode()) != null) {
            throw new ServiceException(Messages.texte("service.matiere.codeExistant", matiere.getCode()));
        }
        if (!matiereDAO.saveMatiere(matiere)) {
            throw new ServiceException(Messages.texte("service.matiere.echecCreation"));
        }
        return matiere;
    }

    /**
     * The subject must already exist by id. Its code may match only itself, so keeping an
     * unchanged code passes, while taking another subject's code fails.
     */
    public void modifierMatiere(Matiere matiere) {
        Matiere existante = matiereDAO.getMatiereById(matiere.getId());
        if (existante == null) {
            throw new ServiceException(Messages.texte("service.matiere.introuvable", matiere.getId()));
        }
        if (matiere.getNom() == null || matiere.getNom().isBlank()) {
            throw new ServiceException(Messages.texte("service.matiere.nomObligatoire"));
        }
        if (matiere.getCode() == null || matiere.getCode().isBlank()) {
            throw new ServiceException(Messages.texte("service.matiere.codeObligatoire"));
        }
        Matiere autreAvecMemeCode = matiereDAO.getMatiereByCode(matiere.getCode());
        if (autreAvecMemeCode != null && autreAvecMemeCode.getId() != matiere.getId()) {
            throw new ServiceException(Messages.texte("service.matiere.codeUtiliseParUneAutre", matiere.getCode()));
        }
        if (!matiereDAO.updateMatiere(matiere)) {
            throw new ServiceException(Messages.texte("service.matiere.echecMiseAJour"));
        }
    }

    /**
     * Existence is checked first, so a missing id reports the not-found message instead of the
     * generic deletion failure.
     */
    public void supprimerMatiere(int id) {
        if (matiereDAO.getMatiereById(id) == null) {
            throw new ServiceException(Messages.texte("service.matiere.introuvable", id));
        }
        if (!matiereDAO.deleteMatiere(id)) {
            throw new ServiceException(Messages.texte("service.matiere.echecSuppression"));
        }
    }

    public Matiere getMatiereById(int id) {
        return matiereDAO.getMatiereById(id);
    }

    /**
     * A null result for an unknown code is what creerMatiere treats as the code being free.
     */
    public Matiere getMatiereByCode(String code) {
        return matiereDAO.getMatiereByCode(code);
    }

    public List<Matiere> listerMatieres() {
        return matiereDAO.getAllMatieres();
    }

    public List<Matiere> rechercherParNom(String nom) {
        return matiereDAO.findByNom(nom);
    }
}
