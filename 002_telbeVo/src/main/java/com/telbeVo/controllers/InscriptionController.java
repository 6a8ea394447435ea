package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Inscription;
import com.telbeVo.services.InscriptionService;
import com.telbeVo.services.dto.LigneInscriptionRecente;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Controleur Inscription : couche mince entre l'interface graphique et le
 * {@link InscriptionService}. Aucune regle metier ici, juste delegation au service.
 *
 * <h3>Gestion d'erreurs commune</h3>
 * <ul>
 *     <li>Les {@link ServiceException} (erreurs metier : doublon, classe complete,
 *     etc.) sont propagees telles quelles — elles portent un message destine
 *     a l'utilisateur ;</li>
 *     <li>Les {@link DataAccessException} (erreurs techniques de la couche
 *     dao) sont propagees elles aussi — pas d'encapsulation supplementaire,
 *     elles fournissent deja un message utilisateur ;</li>
 *     <li>Toute autre exception technique non prevue est convertie en
 *     {@link ServiceException} avec un message generique.</li>
 * </ul>
 */
public class InscriptionController {

    /**
     * Set once. Every call goes through executer.
     */
    private final InscriptionService inscriptionService;

    public InscriptionController() {
        this(new InscriptionService());
    }

    public InscriptionController(InscriptionService inscriptionService) {
        this.inscriptionService = inscriptionService;
    }

    public Inscription inscrireEleve(int idEleve, int idClasse, int idAnneeScolaire) {
        // Eleve, class and year ids are all int, so a swapped order compiles. They must follow the
        // service signature.
        return executer(() -> inscriptionService.inscrireEleve(idEleve, idClasse, idAnneeScolaire));
    }

    /** Inscription d'un eleve accompagnee de son paiement. */
    public InscriptionService.ResultatInscriptionComplete inscrireAvecPaiement(Eleve eleve,
            int idClasse, int idAnneeScolaire, double montantFrais,
            InscriptionService.ScolariteALInscription scolarite, String modePaiement) {
        // montantFrais is a double and is forwarded without rounding or a range check here. The
        // Eleve object is passed by reference.
        return executer(() -> inscriptionService.inscrireAvecPaiement(
                eleve, idClasse, idAnneeScolaire, montantFrais, scolarite, modePaiement));
    }

    /**
     * Takes an existing eleve id instead of an Eleve object. The other arguments match
     * inscrireAvecPaiement.
     */
    public InscriptionService.ResultatInscriptionComplete reinscrireAvecPaiement(int idEleve,
            int idClasse, int idAnneeScolaire, double montantFrais,
            InscriptionService.ScolariteALInscription scolarite, String modePaiement) {
        return executer(() -> inscriptionService.reinscrireAvecPaiement(
                idEleve, idClasse, idAnneeScolaire, montantFrais, scolarite, modePaiement));
    }

    public void annulerInscription(int idInscription) {
        // Void service calls return null so they fit Callable, and the result is discarded.
        executer(() -> {
            inscriptionService.annulerInscription(idInscription);
            return null;
        });
    }

    public void changerDeClasse(int idInscription, int idNouvelleClasse, String motDePasse) {
        executer(() -> {
            // The password is passed through unchanged; this class never looks at it.
            inscriptionService.changerDeClasse(idInscription, idNouvelleClasse, motDePasse);
            return null;
        });
    }

    public void modifierInscription(Inscription inscription) {
        executer(() -> {
            inscriptionService.modifierInscription(inscription);
            return null;
        });
    }

    public void supprimerInscription(int idInscription) {
        executer(() -> {
            inscriptionService.supprimerInscription(idInscription);
            return null;
        });
    }

    public Inscription getInscriptionById(int id) {
        return executer(() -> inscriptionService.getInscriptionById(id));
    }

    public List<Inscription> listerInscriptions() {
        // Method references bind inscriptionService before executer runs. A null service would
        // throw outside the try, unwrapped.
        return executer(inscriptionService::listerInscriptions);
    }

    public List<Inscription> listerInscriptionsParClasse(int idClasse, int idAnneeScolaire) {
        return executer(() -> inscriptionService.listerInscriptionsParClasse(idClasse, idAnneeScolaire));
    }

    public List<Inscription> listerInscriptionsParEleve(int idEleve) {
        return executer(() -> inscriptionService.listerInscriptionsParEleve(idEleve));
    }

    /** Derniere classe connue de chaque eleve. */
    public Map<Integer, Integer> derniereClasseParEleve() {
        // The map is returned exactly as the service builds it.
        return executer(inscriptionService::derniereClasseParEleve);
    }

    public List<Inscription> listerInscriptionsParAnnee(int idAnneeScolaire) {
        return executer(() -> inscriptionService.listerInscriptionsParAnnee(idAnneeScolaire));
    }

    public int getNombreEleve() {
        // The Integer from executer is unboxed to int. A null result would throw
        // NullPointerException here, outside the try.
        return executer(inscriptionService::getNombreEleve);
    }

    public List<Inscription> getDernieresInscriptions() {
        return executer(inscriptionService::getDernieresInscriptions);
    }

    /** Dernieres inscriptions avec leurs details. */
    public List<LigneInscriptionRecente> getDernieresInscriptionsAvecDetails() {
        return executer(inscriptionService::getDernieresInscriptionsAvecDetails);
    }

    // ======================================================================
    //  Gestion d'erreurs commune
    // ======================================================================

    /**
     * Execute l'operation fournie, en propageant les exceptions metier et
     * d'acces aux donnees et en convertissant les autres erreurs techniques
     * non prevues en {@link ServiceException}.
     */
    private <T> T executer(Callable<T> operation) {
        // Callable.call declares Exception, which requires the final catch-all. Errors pass
        // through unchanged.
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            // When getMessage() is null, the text ends with "null". The original exception stays
            // attached as the cause.
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
