package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Licence;
import com.telbeVo.services.licence.LicenceService;

import java.nio.file.Path;
import java.util.concurrent.Callable;

/**
 * Controleur Licence : couche mince entre la couche Vue et le
 * {@link LicenceService} (aucune regle metier).
 *
 * <p>Gestion d'erreurs commune : les {@link ServiceException} et les
 * {@link DataAccessException} sont propagees telles quelles ; toute autre erreur
 * technique non prevue est convertie en {@link ServiceException}.</p>
 */
public class LicenceController {

    /**
     * Set once. All calls go through executer.
     */
    private final LicenceService licenceService;

    public LicenceController() {
        this(new LicenceService());
    }

    public LicenceController(LicenceService licenceService) {
        this.licenceService = licenceService;
    }

    /** Indique si une licence est activee. */
    public boolean estActivee() {
        // The Boolean from executer is unboxed. A null result would throw NullPointerException
        // here, outside the try, and would not be wrapped.
        return executer(licenceService::estActivee);
    }

    /** Licence actuellement activee. */
    public Licence chargerLicenceActive() {
        return executer(licenceService::chargerLicenceActive);
    }

    /** Active la licence a partir du fichier choisi par l'utilisateur. */
    public Licence activer(Path fichier) {
        // The path is forwarded as given. This class neither opens nor checks the file.
        return executer(() -> licenceService.activer(fichier));
    }

    /** Verifie que la licence est compatible avec la version de l'application. */
    public void verifierCompatibiliteVersion(Licence licence) {
        // A void call returns null to fit Callable, and the value is ignored.
        executer(() -> {
            licenceService.verifierCompatibiliteVersion(licence);
            return null;
        });
    }

    // ======================================================================
    //  Gestion d'erreurs commune
    // ======================================================================

    private <T> T executer(Callable<T> operation) {
        // Both rethrown types must be unchecked, since there is no throws clause. Their catches
        // must stay above catch (Exception).
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            // A cause with no message yields text ending in "null". The cause is preserved.
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
