/*
 * Declares recording of single audit events and a search over them by time range, user name and
 * action, capped by a limit.
 */
package com.telbeVo.dao;

import com.telbeVo.models.EvenementAudit;

import java.time.LocalDateTime;
import java.util.List;

public interface AuditDAO {
    boolean enregistrer(EvenementAudit evenement);

    List<EvenementAudit> rechercher(LocalDateTime debut, LocalDateTime fin, String nomUtilisateur, String action, int limite);
}
