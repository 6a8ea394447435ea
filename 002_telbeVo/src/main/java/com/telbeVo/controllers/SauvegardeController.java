/*
 * Forwards each backup request (server-post check, mysqldump availability, backup to the default
 * or a given folder, restore, listing) to one SauvegardeService that is fixed for the controller's
 * lifetime. Every public method runs through executer, so callers only ever receive
 * ServiceException or DataAccessException and never a checked exception.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.services.SauvegardeService;
import com.telbeVo.services.dto.DisponibiliteMysqldump;
import com.telbeVo.services.dto.InfoSauvegarde;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur de la sauvegarde de la base de données.
 *
 * <p>Pure façade : aucune logique métier, juste la délégation au
 * {@link SauvegardeService} et la traduction des exceptions inattendues
 * en {@link ServiceException}.</p>
 */
public class SauvegardeController {

    private final SauvegardeService sauvegardeService;

    public SauvegardeController() {
        // The no-argument constructor builds its own service, so each controller created this way
        // holds a separate instance; the other constructor lets a caller supply one instead.
        this(new SauvegardeService());
    }

    public SauvegardeController(SauvegardeService sauvegardeService) {
        this.sauvegardeService = sauvegardeService;
    }

    /** @see SauvegardeService#estPosteServeur() */
    public boolean estPosteServeur() {
        return executer(sauvegardeService::estPosteServeur);
    }

    /** @see SauvegardeService#disponibiliteMysqldump() */
    public DisponibiliteMysqldump disponibiliteMysqldump() {
        return executer(sauvegardeService::disponibiliteMysqldump);
    }

    /** @see SauvegardeService#sauvegarder() */
    public Path sauvegarder() {
        return executer(sauvegardeService::sauvegarder);
    }

    /** @see SauvegardeService#sauvegarder(Path) */
    public Path sauvegarder(Path dossierDestination) {
        return executer(() -> sauvegardeService.sauvegarder(dossierDestination));
    }

    /** @see SauvegardeService#restaurer(Path) */
    public void restaurer(Path archive) {
        // restaurer has no result, so the lambda returns null to fit Callable, and executer's
        // return value is discarded.
        executer(() -> { sauvegardeService.restaurer(archive); return null; });
    }

    /** @see SauvegardeService#listerSauvegardes() */
    public List<InfoSauvegarde> listerSauvegardes() {
        return executer(sauvegardeService::listerSauvegardes);
    }

    /**
     * Runs the operation and rethrows ServiceException and DataAccessException unchanged. Any
     * other Exception, checked or unchecked, is wrapped in a ServiceException that keeps it as the
     * cause. Errors are not caught and pass straight through.
     */
    private <T> T executer(Callable<T> operation) {
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            // The cause's text is appended: a failure whose message is "x" gives "Une erreur
            // technique est survenue : x", and a null message gives "... : null".
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
