package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.HeureProfesseur;
import com.telbeVo.services.HeureProfesseurService;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Controleur HeureProfesseur : couche mince entre l'interface graphique et le
 * {@link HeureProfesseurService}. Ne contient aucune regle metier :
 * se contente de deleguer au service. Les erreurs metier ({@link ServiceException})
 * et d'acces donnees ({@link DataAccessException}) sont propagees ; toute autre
 * erreur technique non prevue est convertie en {@link ServiceException}.
 */
public class HeureProfesseurController {

    /**
     * Set once. All calls go through executer.
     */
    private final HeureProfesseurService heureProfesseurService;

    public HeureProfesseurController() {
        this(new HeureProfesseurService());
    }

    public HeureProfesseurController(HeureProfesseurService heureProfesseurService) {
        this.heureProfesseurService = heureProfesseurService;
    }

    public HeureProfesseur enregistrerHeure(HeureProfesseur heure) {
        return executer(() -> heureProfesseurService.enregistrerHeure(heure));
    }

    public void modifierHeure(HeureProfesseur heure) {
        // Void calls return null to fit Callable, and the value is dropped.
        executer(() -> {
            heureProfesseurService.modifierHeure(heure);
            return null;
        });
    }

    public void supprimerHeure(int id) {
        executer(() -> {
            heureProfesseurService.supprimerHeure(id);
            return null;
        });
    }

    public HeureProfesseur getHeureById(int id) {
        return executer(() -> heureProfesseurService.getHeureById(id));
    }

    public List<HeureProfesseur> listerHeuresParProfesseur(int idProfesseur) {
        return executer(() -> heureProfesseurService.listerHeuresParProfesseur(idProfesseur));
    }

    public List<HeureProfesseur> listerHeuresParProfesseurEtPeriode(int idProfesseur, LocalDate debut, LocalDate fin) {
        // debut and fin are forwarded unchanged. No null check or ordering check between them
        // happens here.
        return executer(() -> heureProfesseurService.listerHeuresParProfesseurEtPeriode(idProfesseur, debut, fin));
    }

    /**
     * Execute l'operation fournie, en propageant les exceptions metier et
     * d'acces aux donnees et en convertissant les autres erreurs techniques
     * non prevues en {@link ServiceException}.
     */
    private <T> T executer(Callable<T> operation) {
        // Both rethrown types must be unchecked, given the missing throws clause. Their catches
        // must stay before catch (Exception).
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            // The cause is preserved. If it has no message, the text ends with "null".
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
