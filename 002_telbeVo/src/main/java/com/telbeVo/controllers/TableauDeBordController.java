/*
 * Loads the indicator groups of a multi-role dashboard (schooling, finance, receipts per month,
 * teaching, administration) by forwarding each request to one TableauDeBordService. Some methods
 * take a year id, others the whole AnneeScolaire, and the month-based ones take a YearMonth.
 * executer limits what escapes to ServiceException or DataAccessException.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.services.TableauDeBordService;
import com.telbeVo.services.dto.EncaissementMois;
import com.telbeVo.services.dto.IndicateursAdministration;
import com.telbeVo.services.dto.IndicateursFinance;
import com.telbeVo.services.dto.IndicateursPedagogie;
import com.telbeVo.services.dto.IndicateursScolarite;

import java.time.YearMonth;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur léger du tableau de bord multi-rôles.
 *
 * <p>Délègue tout le calcul au {@link TableauDeBordService} et se contente de
 * traduire d'éventuels problèmes techniques inattendus en
 * {@link ServiceException}.</p>
 */
public class TableauDeBordController {

    private final TableauDeBordService tableauDeBordService;

    public TableauDeBordController() {
        // Without an injected service, a fresh TableauDeBordService is built for this controller
        // alone.
        this(new TableauDeBordService());
    }

    /** Constructeur injectable. */
    public TableauDeBordController(TableauDeBordService tableauDeBordService) {
        this.tableauDeBordService = tableauDeBordService;
    }

    /** @see TableauDeBordService#chargerScolarite(int, YearMonth) */
    public IndicateursScolarite chargerScolarite(int idAnnee, YearMonth mois) {
        // The year is passed by id here, while the finance methods receive the AnneeScolaire
        // object itself. Both are forwarded unchanged.
        return executer(() -> tableauDeBordService.chargerScolarite(idAnnee, mois));
    }

    /** @see TableauDeBordService#chargerFinance(AnneeScolaire, YearMonth) */
    public IndicateursFinance chargerFinance(AnneeScolaire annee, YearMonth mois) {
        return executer(() -> tableauDeBordService.chargerFinance(annee, mois));
    }

    /** @see TableauDeBordService#chargerEncaissementsParMois(AnneeScolaire, YearMonth) */
    public List<EncaissementMois> chargerEncaissementsParMois(AnneeScolaire annee, YearMonth jusqua) {
        // jusqua is forwarded as is, and the list the service returns is handed back directly, not
        // copied.
        return executer(() -> tableauDeBordService.chargerEncaissementsParMois(annee, jusqua));
    }

    /** @see TableauDeBordService#chargerPedagogie(int) */
    public IndicateursPedagogie chargerPedagogie(int idAnnee) {
        return executer(() -> tableauDeBordService.chargerPedagogie(idAnnee));
    }

    /** @see TableauDeBordService#chargerAdministration() */
    public IndicateursAdministration chargerAdministration() {
        // This method takes no argument, so a method reference stands in for a lambda.
        return executer(tableauDeBordService::chargerAdministration);
    }

    /** Traduit les exceptions vérifiées inattendues en runtime. */
    private <T> T executer(Callable<T> operation) {
        // Passes ServiceException and DataAccessException through untouched and wraps any other
        // Exception in a ServiceException with the cause kept. Errors are not caught.
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            // For example, a cause with message "x" gives "Une erreur technique est survenue : x";
            // if the cause has no message, the text ends in "null".
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
