package com.telbeVo.services;

import com.telbeVo.dao.SemestreDAO;
import com.telbeVo.dao.daoImpl.SemestreDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Semestre;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

/**
 * Gère les semestres d'une année scolaire : création, modification,
 * suppression et consultation. Une année a au plus deux semestres,
 * numérotés 1 et 2.
 */
public class SemestreService {

    private final SemestreDAO semestreDAO;

    /** Une année scolaire comporte au plus deux semestres, numérotés 1 et 2. */
    public static final int NOMBRE_SEMESTRES_PAR_ANNEE = 2;

    public SemestreService() {
        // Default wiring uses SemestreDAOImpl; the other constructor takes any SemestreDAO.
        this.semestreDAO = new SemestreDAOImpl();
    }

    public SemestreService(SemestreDAO semestreDAO) {
        this.semestreDAO = semestreDAO;
    }

    /**
     * Crée un semestre après avoir vérifié les règles métier : dates cohérentes,
     * unicité du numéro au sein de l'année, nombre de semestres et bornes du numéro.
     */
    public Semestre creerSemestre(Semestre semestre) {
        // Dates are checked before any DAO call, so invalid input never reaches the database.
        if (semestre.getDateDebut() == null || semestre.getDateFin() == null) {
            throw new ServiceException(Messages.texte("service.semestre.datesObligatoires"));
        }
        // The start must be strictly before the end; equal dates are refused.
        if (!semestre.getDateDebut().isBefore(semestre.getDateFin())) {
            throw new ServiceException(Messages.texte("service.semestre.datesIncoherentes"));
        }
        // The duplicate numero is tested before the count, so a second semestre 1 gets the
        // numeroExistant message rather than the per-year limit.
        if (semestreDAO.getSemestreByAnneeIdAndNumero(semestre.getIdAnnee(), semestre.getNumero()) != null) {
            throw new ServiceException(
                    Messages.texte("service.semestre.numeroExistant", semestre.getNumero()));
        }
        int dejaPresents = semestreDAO.getSemestresByAnneeId(semestre.getIdAnnee()).size();
        // With the limit at 2, a third semestre is refused even when its numero is not taken.
        if (dejaPresents >= NOMBRE_SEMESTRES_PAR_ANNEE) {
            throw new ServiceException(
                    Messages.texte("service.semestre.deuxParAnnee", NOMBRE_SEMESTRES_PAR_ANNEE));
        }
        // The numero bounds are checked after the DAO lookups. A numero of 0 or 3 is refused here
        // whatever the year already holds.
        if (semestre.getNumero() < 1 || semestre.getNumero() > NOMBRE_SEMESTRES_PAR_ANNEE) {
            throw new ServiceException(
                    Messages.texte("service.semestre.numeroHorsBornes", NOMBRE_SEMESTRES_PAR_ANNEE));
        }

        // A false return from the DAO becomes a ServiceException. On success the same object that
        // was passed in is returned.
        if (!semestreDAO.saveSemestre(semestre)) {
            throw new ServiceException(Messages.texte("service.semestre.echecCreation"));
        }
        return semestre;
    }

    /**
     * Modifie un semestre existant après vérification de son existence
     * et de la cohérence des dates.
     */
    public void modifierSemestre(Semestre semestre) {
        // Only existence and dates are validated here. Numero and year go to updateSemestre as
        // given.
        if (semestreDAO.getSemestreById(semestre.getId()) == null) {
            throw new ServiceException(
                    Messages.texte("service.semestre.introuvable", semestre.getId()));
        }
        if (semestre.getDateDebut() == null || semestre.getDateFin() == null) {
            throw new ServiceException(Messages.texte("service.semestre.datesObligatoires"));
        }
        if (!semestre.getDateDebut().isBefore(semestre.getDateFin())) {
            throw new ServiceException(Messages.texte("service.semestre.datesIncoherentes"));
        }

        if (!semestreDAO.updateSemestre(semestre)) {
            throw new ServiceException(Messages.texte("service.semestre.echecMiseAJour"));
        }
    }

    /**
     * Supprime un semestre encore inutilisé ; un semestre déjà utilisé
     * est refusé.
     */
    public void supprimerSemestre(int id) {
        // Existence is tested first, so an unknown id reports introuvable rather than a usage or
        // deletion error.
        if (semestreDAO.getSemestreById(id) == null) {
            throw new ServiceException(Messages.texte("service.semestre.introuvable", id));
        }
        // A semestre the DAO reports as used is refused before any delete is attempted.
        if (semestreDAO.estUtilise(id)) {
            throw new ServiceException(Messages.texte("service.semestre.dejaUtilise"));
        }

        if (!semestreDAO.deleteSemestre(id)) {
            throw new ServiceException(Messages.texte("service.semestre.echecSuppression"));
        }
    }

    /**
     * Recherche un semestre par son identifiant.
     * @return le semestre trouvé, ou {@code null}.
     */
    public Semestre getSemestreById(int id) {
        return semestreDAO.getSemestreById(id);
    }

    /** @return la liste de tous les semestres. */
    public List<Semestre> listerSemestres() {
        return semestreDAO.getAllSemestres();
    }

    /**
     * @return les semestres rattachés à une année scolaire précise
     *         (en principe deux, numérotés 1 et 2).
     */
    public List<Semestre> listerSemestresParAnnee(int idAnnee) {
        return semestreDAO.getSemestresByAnneeId(idAnnee);
    }

    /**
     * Trouve le semestre d'une année scolaire par son numéro ({@code 1} ou {@code 2}).
     * Sert à retrouver le 1er ou le 2ème semestre sans en connaître l'identifiant.
     * @return le semestre trouvé, ou {@code null} s'il n'existe pas.
     */
    public Semestre getSemestreParAnneeEtNumero(int idAnnee, int numero) {
        return semestreDAO.getSemestreByAnneeIdAndNumero(idAnnee, numero);
    }

    /**
     * Crée automatiquement les semestres d'une année scolaire à partir de
     * ses dates de début et de fin. L'année est coupée en deux périodes
     * consécutives et de même durée (deux semestres).
     *
     * <p>Refusé si les deux semestres existent déjà ; ne crée que ceux
     * qui manquent. Les semestres existants ne sont jamais modifiés.</p>
     *
     * @return le nombre de semestres effectivement créés.
     */
    public int creerSemestresDeLAnnee(int idAnnee, LocalDate dateDebut, LocalDate dateFin) {
        if (dateDebut == null || dateFin == null || !dateDebut.isBefore(dateFin)) {
            throw new ServiceException(Messages.texte("service.semestre.datesAnneeInvalides"));
        }

        List<Semestre> existants = semestreDAO.getSemestresByAnneeId(idAnnee);
        // Refuses only when the year is full. With one semestre present, only the missing numero
        // is created.
        if (existants.size() >= NOMBRE_SEMESTRES_PAR_ANNEE) {
            throw new ServiceException(Messages.texte("service.semestre.deuxParAnneeCreationGroupee",
                    NOMBRE_SEMESTRES_PAR_ANNEE));
        }

        return creerSemestresManquants(idAnnee, existants, dateDebut, dateFin);
    }

    /**
     * Crée, pour l'année cible, les semestres manquants répartis à durée égale
     * sur les dates fournies. Sans effet si l'année cible a déjà ses deux
     * semestres ; ne crée que ceux qui manquent. Les semestres de la cible ne
     * sont jamais modifiés.
     *
     * @return le nombre de semestres effectivement créés.
     */
    public int dupliquerSemestresDepuis(int idAnneeSource, int idAnneeCible, LocalDate dateDebutCible,
                                        LocalDate dateFinCible) {
        // The source year takes part only in this check; the dates and the existing semestres come
        // from the target.
        if (idAnneeSource == idAnneeCible) {
            throw new ServiceException(Messages.texte("service.classe.anneesIdentiques"));
        }
        // Les dates de la cible doivent être cohérentes
        // (mêmes règles que creerSemestresDeLAnnee).
        if (dateDebutCible == null || dateFinCible == null || !dateDebutCible.isBefore(dateFinCible)) {
            throw new ServiceException(Messages.texte("service.semestre.datesAnneeCibleInvalides"));
        }

        // Les semestres de la cible déjà existants : la duplication ne crée que
        // ceux (numéros) qui manquent et ne modifie jamais un existant.
        List<Semestre> semestresCibleExistants = semestreDAO.getSemestresByAnneeId(idAnneeCible);
        // A target that already holds two semestres returns 0 here, where creerSemestresDeLAnnee
        // would throw.
        return creerSemestresManquants(idAnneeCible, semestresCibleExistants, dateDebutCible, dateFinCible);
    }

    /**
     * Crée, dans une année cible, les semestres manquants répartis sur la période
     * fournie à durée égale. Sans effet si les deux existent déjà ; ne crée que
     * ceux qui manquent.
     *
     * @return le nombre de semestres effectivement créés.
     */
    private int creerSemestresManquants(int idAnnee, List<Semestre> existants,
                                        LocalDate dateDebut, LocalDate dateFin) {
        // Example: 301 days between the dates gives 150 per semestre. Semestre 1 runs from start
        // to start+150, and semestre 2 from start+150 to dateFin. The boundary day belongs to
        // both, and the odd day goes to semestre 2.
        long totalJours = ChronoUnit.DAYS.between(dateDebut, dateFin);
        long joursParSemestre = totalJours / NOMBRE_SEMESTRES_PAR_ANNEE;

        int nombreCrees = 0;
        for (int numero = 1; numero <= NOMBRE_SEMESTRES_PAR_ANNEE; numero++) {
            // Effectively final copy of the loop counter, needed by the lambda.
            int numeroCourant = numero;
            boolean existeDeja = existants.stream().anyMatch(s -> s.getNumero() == numeroCourant);
            if (existeDeja) {
                continue;
            }

            LocalDate debut = dateDebut.plusDays((numero - 1) * joursParSemestre);
            // Le dernier semestre s'arrête exactement à la date de fin de l'année,
            // sans dernier jour perdu par la division entière.
            LocalDate fin = (numero == NOMBRE_SEMESTRES_PAR_ANNEE)
                    ? dateFin : debut.plusDays(joursParSemestre);

            Semestre semestre = new Semestre();
            semestre.setIdAnnee(idAnnee);
            semestre.setNumero(numero);
            semestre.setDateDebut(debut);
            semestre.setDateFin(fin);

            // A failed save does not throw; that semestre is simply left out of the returned
            // count.
            if (semestreDAO.saveSemestre(semestre)) {
                nombreCrees++;
            }
        }
        return nombreCrees;
    }
}
