package com.telbeVo.controllers;

import com.telbeVo.dao.dto.BilanEffacementEleve;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Eleve;
import com.telbeVo.services.EleveService;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Controleur Eleve : couche mince entre l'interface graphique et le
 * {@link EleveService}. Aucune regle metier ici, juste delegation au service.
 *
 * <h3>Gestion d'erreurs commune</h3>
 * <ul>
 *     <li>Les {@link ServiceException} (erreurs metier : champ vide, doublon,
 *     etc.) sont propagees telles quelles — elles portent un message destine
 *     a l'utilisateur ;</li>
 *     <li>Les {@link DataAccessException} (erreurs techniques de la couche
 *     dao) sont propagees elles aussi — pas d'encapsulation supplementaire,
 *     elles fournissent deja un message utilisateur ;</li>
 *     <li>Toute autre exception technique non prevue est convertie en
 *     {@link ServiceException} avec un message generique.</li>
 * </ul>
 */
public class EleveController {

    /**
     * Set once in the constructor. Every method below reaches it only through executer.
     */
    private final EleveService eleveService;

    public EleveController() {
        this(new EleveService());
    }

    /**
     * No null check is done here. A null service fails inside the lambdas and is wrapped by
     * executer, except in listerEleves.
     */
    public EleveController(EleveService eleveService) {
        this.eleveService = eleveService;
    }

    public Eleve creerEleve(Eleve eleve) {
        return executer(() -> eleveService.creerEleve(eleve));
    }

    public void modifierEleve(Eleve eleve) {
        // Callable needs a return value, so void service calls return null and the result is
        // discarded.
        executer(() -> {
            eleveService.modifierEleve(eleve);
            return null;
        });
    }

    /** Bilan avant effacement de l'eleve. */
    public BilanEffacementEleve bilanEffacement(int id) {
        return executer(() -> eleveService.bilanEffacement(id));
    }

    /**
     * The password is passed through unchanged; this class never inspects it.
     */
    public void supprimerEleve(int id, String motDePasse) {
        executer(() -> {
            eleveService.supprimerEleve(id, motDePasse);
            return null;
        });
    }

    public Eleve getEleveById(int id) {
        return executer(() -> eleveService.getEleveById(id));
    }

    public Eleve getEleveByMatricule(String matricule) {
        return executer(() -> eleveService.getEleveByMatricule(matricule));
    }

    public List<Eleve> listerEleves() {
        // The method reference binds eleveService before executer runs, so a null service throws
        // outside the try and is not wrapped.
        return executer(eleveService::listerEleves);
    }

    public List<Eleve> listerElevesParClasse(int idClasse) {
        return executer(() -> eleveService.listerElevesParClasse(idClasse));
    }

    public List<Eleve> rechercherParNomOuPrenom(String nom, String prenom) {
        return executer(() -> eleveService.rechercherParNomOuPrenom(nom, prenom));
    }

    public List<Eleve> rechercherParNomOuPrenomEtClasse(String nom, String prenom, int idClasse) {
        return executer(() -> eleveService.rechercherParNomOuPrenomEtClasse(nom, prenom, idClasse));
    }

    public List<Eleve> listerElevesParAnnee(int idAnneeScolaire) {
        return executer(() -> eleveService.listerElevesParAnnee(idAnneeScolaire));
    }

    public List<Eleve> listerElevesParClasseEtAnnee(int idClasse, int idAnneeScolaire) {
        return executer(() -> eleveService.listerElevesParClasseEtAnnee(idClasse, idAnneeScolaire));
    }

    /**
     * The array reference is handed on as is, with no copy, null check or size check in this
     * layer.
     */
    public void enregistrerPhoto(int idEleve, byte[] donneesPhoto) {
        executer(() -> {
            eleveService.enregistrerPhoto(idEleve, donneesPhoto);
            return null;
        });
    }

    public byte[] getPhoto(int idEleve) {
        return executer(() -> eleveService.getPhoto(idEleve));
    }

    public void supprimerPhoto(int idEleve) {
        executer(() -> {
            eleveService.supprimerPhoto(idEleve);
            return null;
        });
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
        // Callable.call declares Exception, which is why the final catch-all is needed. Errors are
        // not caught.
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            // The cause is preserved. A cause without a message yields text ending in "null".
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
