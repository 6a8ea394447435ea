/*
 * Exposes bulletin generation, full bulletin assembly for one pupil or a whole class, and a
 * completeness check per class and semester, routing each call to one of two services. Generation
 * and the completeness check go to BulletinService, and assembly goes to BulletinCompletService.
 * Every call passes through executer, which lets ServiceException and DataAccessException through
 * and wraps any other exception.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.services.BulletinCompletService;
import com.telbeVo.services.BulletinService;
import com.telbeVo.services.dto.Bulletin;
import com.telbeVo.services.dto.BulletinComplet;
import com.telbeVo.services.dto.ResultatCompletude;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur de haut niveau pour les bulletins : génération et assemblage complet.
 * Il délègue aux services et convertit toute exception technique en ServiceException ;
 * les ServiceException et DataAccessException sont relancées telles quelles.
 */
public class BulletinController {

    private final BulletinService bulletinService;
    private final BulletinCompletService bulletinCompletService;

    public BulletinController() {
        this(new BulletinService(), new BulletinCompletService());
    }

    // Constructeurs d'injection des services.
    public BulletinController(BulletinService bulletinService) {
        // Only the generation service is supplied here, so a fresh assembly service is created and
        // the two-argument constructor still receives both.
        this(bulletinService, new BulletinCompletService());
    }

    /**
     * Both services are stored as given, with no null check. A null service fails only when a
     * method using it is called, and executer then wraps the resulting NullPointerException in a
     * ServiceException.
     */
    public BulletinController(BulletinService bulletinService,
                              BulletinCompletService bulletinCompletService) {
        this.bulletinService = bulletinService;
        this.bulletinCompletService = bulletinCompletService;
    }

    // ----- Bulletin complet -----

    public BulletinComplet assemblerBulletinComplet(int idEleve, int idClasse, int idSemestre) {
        return executer(() -> bulletinCompletService.assembler(idEleve, idClasse, idSemestre));
    }

    public List<BulletinComplet> assemblerBulletinsCompletsDeClasse(int idClasse, int idSemestre) {
        return executer(() -> bulletinCompletService.assemblerClasse(idClasse, idSemestre));
    }

    // ----- Bulletins -----

    public Bulletin genererBulletin(int idEleve, int idClasse, int idSemestre) {
        return executer(() -> bulletinService.genererBulletin(idEleve, idClasse, idSemestre));
    }

    public List<Bulletin> genererBulletinsDeClasse(int idClasse, int idSemestre) {
        return executer(() -> bulletinService.genererBulletinsDeClasse(idClasse, idSemestre));
    }

    // ----- Controle de completude -----

    public ResultatCompletude verifierCompletude(int idClasse, int idSemestre) {
        return executer(() -> bulletinService.verifierCompletude(idClasse, idSemestre));
    }

    /**
     * The two rethrow clauses must stay ahead of the general one. Both exceptions are unchecked,
     * since executer declares nothing, so placed after catch (Exception) they would be unreachable
     * and the code would not compile.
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
