package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.EvenementAudit;
import com.telbeVo.services.AuditService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur de haut niveau pour le journal d'audit. Il délègue au service et convertit toute
 * exception technique en ServiceException ; les ServiceException et DataAccessException sont
 * relancées telles quelles.
 */
public class AuditController {

    private final AuditService auditService;

    public AuditController() {
        this(new AuditService());
    }

    // Constructeur d'injection du service.
    public AuditController(AuditService auditService) {
        this.auditService = auditService;
    }

    public List<EvenementAudit> consulter(LocalDateTime debut, LocalDateTime fin,
                                          String nomUtilisateur, String action) {
        // The arguments reach the service unchanged. How null bounds or filters are handled is
        // decided by AuditService.
        return executer(() -> auditService.consulter(debut, fin, nomUtilisateur, action));
    }

    /**
     * A ServiceException raised here always carries the original exception as its cause.
     * DataAccessException passes through unwrapped.
     */
    private <T> T executer(Callable<T> operation) {
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            // Une panne d'accès aux données est relancée telle quelle, sans préfixe technique.
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
