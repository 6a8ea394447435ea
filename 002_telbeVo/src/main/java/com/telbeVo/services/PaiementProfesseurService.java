/*
 * Pays a teacher either by the hour or with a fixed monthly salary, minus any absence deductions
 * not yet deducted, and records each payment in its own JDBC transaction. Each payment method
 * first checks the caller's roles, then validates its inputs and the teacher's pay setup. It then
 * turns autocommit off and reads the rows to pay through the DAOs. After that it computes the net
 * amount, saves the payment and stamps the paid rows with the new payment id before committing.
 * Any failure rolls back and surfaces as a ServiceException, and the audit entry is written only
 * after a successful commit. The constructors chain into the widest one, which fills in the
 * default reference generator and role source.
 */
package com.telbeVo.services;

import com.telbeVo.dao.AbsenceProfesseurDAO;
import com.telbeVo.dao.ConfigurationRemunerationProfesseurDAO;
import com.telbeVo.dao.HeureProfesseurDAO;
import com.telbeVo.dao.PaiementProfesseurDAO;
import com.telbeVo.dao.ProfesseurDAO;
import com.telbeVo.dao.TauxHoraireProfesseurDAO;
import com.telbeVo.dao.daoImpl.AbsenceProfesseurDAOImpl;
import com.telbeVo.dao.daoImpl.ConfigurationRemunerationProfesseurDAOImpl;
import com.telbeVo.dao.daoImpl.HeureProfesseurDAOImpl;
import com.telbeVo.dao.daoImpl.PaiementProfesseurDAOImpl;
import com.telbeVo.dao.daoImpl.ProfesseurDAOImpl;
import com.telbeVo.dao.daoImpl.TauxHoraireProfesseurDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AbsenceProfesseur;
import com.telbeVo.models.ConfigurationRemunerationProfesseur;
import com.telbeVo.models.HeureProfesseur;
import com.telbeVo.models.PaiementProfesseur;
import com.telbeVo.models.TauxHoraireProfesseur;
import com.telbeVo.utils.DBConnexion;
import com.telbeVo.utils.GenerateurNumeroUnique;
import com.telbeVo.utils.HorodatageEvenement;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service de paiement des professeurs, qui orchestre :
 * <ul>
 *   <li>les <b>heures non payées</b> d'un professeur sur une période donnée ;</li>
 *   <li>les <b>retenues non déduites</b> de la même période ;</li>
 *   <li>le calcul du montant NET à payer
 *       ({@code heures × taux applicable − retenues}) ;</li>
 *   <li>la création du paiement ;</li>
 *   <li>le marquage des heures et retenues comme « payées/déduites » dans
 *       une <b>même transaction SQL</b>, pour qu'une période ne puisse
 *       être rémunérée deux fois.</li>
 * </ul>
 * <p>
 * L'autorisation ({@code PermissionService}) est vérifiée côté service.
 * </p>
 */
public class PaiementProfesseurService {

    /**
     * Used only to warn when autocommit cannot be switched back on after a payment attempt.
     */
    private static final Logger logger = LoggerFactory.getLogger(PaiementProfesseurService.class);

    private final PaiementProfesseurDAO paiementProfesseurDAO;
    private final HeureProfesseurDAO heureProfesseurDAO;
    private final AbsenceProfesseurDAO absenceProfesseurDAO;
    private final TauxHoraireProfesseurDAO tauxHoraireDAO;
    private final ConfigurationRemunerationProfesseurDAO configurationDAO;
    private final ProfesseurDAO professeurDAO;
    /**
     * Receives the connection of the running transaction so the reference can be drawn inside it;
     * defaults to genererReferenceParDefaut.
     */
    private final Function<Connection, String> generateurReference;
    /**
     * Unlike the reference generator and the role source, a null here is stored as is, so callers
     * of the two widest constructors must supply one.
     */
    private final Supplier<Connection> connexionSupplier;
    /**
     * Queried at the start of each payment method and never cached, so the roles checked are those
     * current at the time of the call.
     */
    private final Supplier<Set<String>> fournisseurRoles;

    /** Montage de production. */
    public PaiementProfesseurService() {
        // Goes through the six-DAO constructor, which supplies DBConnexion::getConnection and a
        // null generator that is later replaced by the default one.
        this(new PaiementProfesseurDAOImpl(),
                new HeureProfesseurDAOImpl(),
                new AbsenceProfesseurDAOImpl(),
                new TauxHoraireProfesseurDAOImpl(),
                new ConfigurationRemunerationProfesseurDAOImpl(),
                new ProfesseurDAOImpl());
    }

    /** Montage de test : dépendances injectées, références par défaut. */
    public PaiementProfesseurService(PaiementProfesseurDAO paiementProfesseurDAO,
                                     HeureProfesseurDAO heureProfesseurDAO,
                                     AbsenceProfesseurDAO absenceProfesseurDAO,
                                     TauxHoraireProfesseurDAO tauxHoraireDAO,
                                     ConfigurationRemunerationProfesseurDAO configurationDAO,
                                     ProfesseurDAO professeurDAO) {
        // The null generator is swapped for genererReferenceParDefaut by the widest constructor.
        this(paiementProfesseurDAO, heureProfesseurDAO, absenceProfesseurDAO,
                tauxHoraireDAO, configurationDAO, professeurDAO, null,
                DBConnexion::getConnection);
    }

    /** Montage de test : séquence de référence et connexion simulées. */
    public PaiementProfesseurService(PaiementProfesseurDAO paiementProfesseurDAO,
                                     HeureProfesseurDAO heureProfesseurDAO,
                                     AbsenceProfesseurDAO absenceProfesseurDAO,
                                     TauxHoraireProfesseurDAO tauxHoraireDAO,
                                     ConfigurationRemunerationProfesseurDAO configurationDAO,
                                     ProfesseurDAO professeurDAO,
                                     Function<Connection, String> generateurReference,
                                     Supplier<Connection> connexionSupplier) {
        // The null role source becomes the AuthService lookup in the widest constructor.
        this(paiementProfesseurDAO, heureProfesseurDAO, absenceProfesseurDAO,
                tauxHoraireDAO, configurationDAO, professeurDAO,
                generateurReference, connexionSupplier, null);
    }

    /** Montage de test : toutes les dépendances, rôles compris, sont injectées. */
    public PaiementProfesseurService(PaiementProfesseurDAO paiementProfesseurDAO,
                                     HeureProfesseurDAO heureProfesseurDAO,
                                     AbsenceProfesseurDAO absenceProfesseurDAO,
                                     TauxHoraireProfesseurDAO tauxHoraireDAO,
                                     ConfigurationRemunerationProfesseurDAO configurationDAO,
                                     ProfesseurDAO professeurDAO,
                                     Function<Connection, String> generateurReference,
                                     Supplier<Connection> connexionSupplier,
                                     Supplier<Set<String>> fournisseurRoles) {
        this.paiementProfesseurDAO = paiementProfesseurDAO;
        this.heureProfesseurDAO = heureProfesseurDAO;
        this.absenceProfesseurDAO = absenceProfesseurDAO;
        this.tauxHoraireDAO = tauxHoraireDAO;
        this.configurationDAO = configurationDAO;
        this.professeurDAO = professeurDAO;
        this.generateurReference = generateurReference != null
                ? generateurReference : this::genererReferenceParDefaut;
        this.connexionSupplier = connexionSupplier;
        // The lambda is evaluated on each get(), so AuthService is consulted per payment, not at
        // construction.
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles : () -> AuthService.getInstance().getRolesConnectes();
    }

    /**
     * Rémunère les heures NON payées d'un professeur sur la période donnée,
     * en déduisant les retenues non déduites de cette période.
     *
     * @param idProfesseur   professeur à rémunérer.
     * @param periodeDebut   début de la période (inclus) de calcul.
     * @param periodeFin     fin de la période (incluse) de calcul.
     * @param datePaiement   date effective du versement.
     * @param modePaiement   code du mode de paiement.
     * @return le paiement enregistré.
     * @throws ServiceException si la période est invalide, si le professeur
     *                          est introuvable ou n'est pas en mode horaire,
     *                          s'il n'y a aucune heure à payer, si aucun taux
     *                          horaire n'est connu pour certaines heures, ou
     *                          si les retenues atteignent le montant brut dû.
     */
    public PaiementProfesseur payerHeures(int idProfesseur, LocalDate periodeDebut,
                                          LocalDate periodeFin, LocalDate datePaiement,
                                          String modePaiement) {
        // Runs before any validation or query, so an unauthorised call touches no data.
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.REMUNERATION_PROFESSEURS);

        // Both ends are inclusive: a period whose start equals its end covers one day and is
        // accepted, while an end before the start is rejected.
        if (periodeDebut == null || periodeFin == null
                || periodeFin.isBefore(periodeDebut)) {
            throw new ServiceException(Messages.texte("service.paiementProfesseur.periodeInvalide"));
        }
        // Checked outside the transaction, before any connection is taken from the supplier.
        if (professeurDAO.getProfesseurById(idProfesseur) == null) {
            throw new ServiceException(Messages.texte("service.professeur.introuvable",
                    idProfesseur));
        }
        ConfigurationRemunerationProfesseur configuration =
                configurationDAO.getByProfesseur(idProfesseur);
        // A teacher with no pay configuration is refused the same way as one on a fixed salary.
        if (configuration == null || !configuration.estHoraire()) {
            throw new ServiceException(Messages.texte("service.paiementProfesseur.pasEnModeHoraire"));
        }
        // The payment timestamp is derived once, before the transaction starts.
        LocalDateTime date = HorodatageEvenement.horodater(datePaiement);

        PaiementProfesseur paiement;

        // The inner finally restores autocommit before try-with-resources closes the connection.
        try (Connection connexion = connexionSupplier.get()) {
            try {
                // Autocommit off so the payment insert, the hour marking and the deduction marking
                // are committed or rolled back together.
                connexion.setAutoCommit(false);

                // 1) Heures à payer, et leur valorisation au taux applicable.
                List<HeureProfesseur> heuresAPayer = heureProfesseurDAO
                        .getHeuresNonPayeesPourMiseAJour(connexion, idProfesseur,
                                periodeDebut, periodeFin);
                // Thrown inside the try, so it still passes through the rollback below and reaches
                // the caller unchanged.
                if (heuresAPayer.isEmpty()) {
                    throw new ServiceException(Messages.texte("service.paiementProfesseur.aucuneHeureNonPayee",
                            periodeDebut, periodeFin));
                }
                double montantTotal = 0.0;
                // Each hour is priced at the rate in force on its own date, so a rate change
                // mid-period splits the total. Example: 2 h at 1500 before the change plus 3 h at
                // 2000 after it gives 3000 + 6000 = 9000.
                for (HeureProfesseur heure : heuresAPayer) {
                    TauxHoraireProfesseur taux = tauxHoraireDAO
                            .getTauxApplicable(connexion, idProfesseur, heure.getDate());
                    // One hour without a rate aborts the whole payment; no subset of the hours is
                    // paid.
                    if (taux == null) {
                        throw new ServiceException(Messages.texte("service.paiementProfesseur.aucunTauxHoraire",
                                heure.getDate(), heure.getId()));
                    }
                    montantTotal += heure.getDureeHeures() * taux.getMontantParHeure();
                }

                // 2) Retenues de la période, déduites du montant brut.
                List<AbsenceProfesseur> retenues = absenceProfesseurDAO
                        .getRetenuesNonDeduitesPourMiseAJour(connexion,
                                idProfesseur, periodeDebut, periodeFin);
                // An empty deduction list sums to 0.0, leaving the gross amount unchanged.
                double montantRetenu = totalDesRetenues(retenues);
                double montantNet = montantTotal - montantRetenu;
                // The net must be strictly positive. With 9000 gross, deductions of 2500 give
                // 6500, which is saved, while deductions of exactly 9000 give 0 and are rejected.
                if (montantNet <= 0.0) {
                    throw new ServiceException(Messages.texte("service.paiementProfesseur.retenuesSuperieuresAuDu",
                            AuditService.formaterMontant(montantRetenu),
                            AuditService.formaterMontant(montantTotal)));
                }

                // 3) Enregistrement du paiement, dans cette même connexion.
                paiement = new PaiementProfesseur();
                paiement.setIdProfesseur(idProfesseur);
                // The hourly path stores "HORAIRE"; the fixed-salary path stores "SALAIRE_FIXE".
                paiement.setModeRemuneration("HORAIRE");
                paiement.setPeriodeDebut(periodeDebut);
                paiement.setPeriodeFin(periodeFin);
                paiement.setMontant(montantNet);
                paiement.setDatePaiement(date);
                paiement.setModePaiement(modePaiement);
                // Drawn only after every amount check has passed, and through the transaction's
                // connection.
                paiement.setReference(generateurReference.apply(connexion));
                // A false return is treated like an exception, so the rollback undoes everything
                // done so far.
                if (!paiementProfesseurDAO.savePaiement(connexion, paiement)) {
                    throw new ServiceException(Messages.texte("service.paiementProfesseur.echecEnregistrement"));
                }

                // 4) Les heures payées ne peuvent plus être rémunérées.
                List<Integer> idsHeures = heuresAPayer.stream()
                        .map(HeureProfesseur::getId).toList();
                // Uses the id carried by the payment object after savePaiement to link every hour
                // of the list to this payment.
                if (!heureProfesseurDAO.marquerCommePayees(connexion, idsHeures, paiement.getId())) {
                    throw new ServiceException(Messages.texte("service.paiementProfesseur.echecMarquageHeures"));
                }

                // 5) Les retenues sont marquées comme déduites par ce paiement.
                if (!marquerLesRetenues(connexion, retenues, paiement.getId())) {
                    throw new ServiceException(Messages.texte("service.paiementProfesseur.echecMarquageRetenues"));
                }

                // Reached only when the save and both markings have succeeded.
                connexion.commit();
            } catch (RuntimeException | SQLException e) {
                // ServiceException is unchecked and is caught here as well, so business refusals
                // also trigger the rollback. A rollback failure is attached as suppressed, keeping
                // the original error as the cause.
                try {
                    connexion.rollback();
                } catch (SQLException erreurRollback) {
                    e.addSuppressed(erreurRollback);
                }
                // Business errors keep their own message; any other RuntimeException or
                // SQLException is wrapped under the technical-error message.
                if (e instanceof ServiceException) {
                    throw (ServiceException) e;
                }
                throw new ServiceException(Messages.texte("service.paiementProfesseur.erreurTechnique",
                        e.getMessage()), e);
            } finally {
                try {
                    // A failure here is only logged, so it never replaces the returned payment or
                    // the exception already in flight.
                    connexion.setAutoCommit(true);
                } catch (SQLException ignoree) {
                    logger.warn("Impossible de restaurer l'autocommit après payerHeures()", ignoree);
                }
            }
        } catch (SQLException e) {
            // Only an SQLException from closing the connection arrives here, since the inner block
            // converts all others. By then the commit or rollback has already happened.
            throw new ServiceException(Messages.texte("service.paiementProfesseur.connexionImpossible",
                    e.getMessage()), e);
        }

        // Written after the transaction and only on success, so a rolled-back payment leaves no
        // audit entry.
        AuditService.journaliser("PAIEMENT_PROFESSEUR_CREE", "paiement_professeur", paiement.getId(),
                "Rémunération horaire de " + AuditService.formaterMontant(paiement.getMontant())
                        + " — professeur #" + idProfesseur
                        + ", période du " + periodeDebut + " au " + periodeFin
                        + " (réf. " + paiement.getReference() + ").");
        return paiement;
    }

    /**
     * Verse le salaire mensuel fixe d'un professeur, en déduisant les
     * retenues non déduites du mois.
     *
     * @throws ServiceException si le mois est hors bornes, si le professeur
     *                          est introuvable ou n'est pas en mode salaire
     *                          fixe, si un salaire a déjà été versé pour ce
     *                          mois, ou si les retenues atteignent le salaire.
     */
    public PaiementProfesseur payerSalaireFixe(int idProfesseur, int mois, int annee,
                                               LocalDate datePaiement, String modePaiement) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.REMUNERATION_PROFESSEURS);

        // Checked before LocalDate.of so that an out-of-range month yields this message instead of
        // a date exception.
        if (mois < 1 || mois > 12) {
            throw new ServiceException(Messages.texte("service.paiementProfesseur.moisHorsBornes"));
        }
        if (professeurDAO.getProfesseurById(idProfesseur) == null) {
            throw new ServiceException(Messages.texte("service.professeur.introuvable",
                    idProfesseur));
        }
        ConfigurationRemunerationProfesseur configuration =
                configurationDAO.getByProfesseur(idProfesseur);
        if (configuration == null || !configuration.estSalaireFixe()) {
            throw new ServiceException(Messages.texte("service.paiementProfesseur.pasEnModeSalaireFixe"));
        }
        // The period is the whole calendar month. For example, mois 2 of a leap year runs from the
        // 1st to the 29th.
        LocalDate periodeDebut = LocalDate.of(annee, mois, 1);
        LocalDate periodeFin = periodeDebut.with(TemporalAdjusters.lastDayOfMonth());

        PaiementProfesseur paiement;
        // Declared outside the try so the audit message after the commit can mention it.
        double montantRetenu;

        try (Connection connexion = connexionSupplier.get()) {
            try {
                connexion.setAutoCommit(false);

                // Vérifié dans la transaction, sous verrou : deux règlements simultanés ne passent pas tous deux.
                if (paiementProfesseurDAO.existePaiementSalaireFixePourMois(connexion, idProfesseur, mois, annee)) {
                    // Thrown after autocommit is off, so it still goes through the rollback and
                    // the autocommit restore.
                    throw new ServiceException(Messages.texte("service.paiementProfesseur.salaireDejaPaye",
                            mois, annee));
                }

                // Toute retenue saisie sur le mois vient en déduction du salaire.
                List<AbsenceProfesseur> retenues = absenceProfesseurDAO
                        .getRetenuesNonDeduitesPourMiseAJour(connexion,
                                idProfesseur, periodeDebut, periodeFin);
                montantRetenu = totalDesRetenues(retenues);
                // Example: a salary of 300000 with deductions of 45000 pays 255000. Deductions
                // equal to or above the salary are rejected.
                double montantNet = configuration.getMontantSalaireFixe() - montantRetenu;
                if (montantNet <= 0.0) {
                    throw new ServiceException(Messages.texte("service.paiementProfesseur.retenuesSuperieuresAuDu",
                            AuditService.formaterMontant(montantRetenu),
                            AuditService.formaterMontant(configuration.getMontantSalaireFixe())));
                }

                paiement = new PaiementProfesseur();
                paiement.setIdProfesseur(idProfesseur);
                paiement.setModeRemuneration("SALAIRE_FIXE");
                paiement.setPeriodeDebut(periodeDebut);
                paiement.setPeriodeFin(periodeFin);
                paiement.setMontant(montantNet);
                // Unlike payerHeures, the timestamp is computed inside the transaction, just
                // before the save.
                paiement.setDatePaiement(HorodatageEvenement.horodater(datePaiement));
                paiement.setModePaiement(modePaiement);
                paiement.setReference(generateurReference.apply(connexion));
                if (!paiementProfesseurDAO.savePaiement(connexion, paiement)) {
                    throw new ServiceException(Messages.texte("service.paiementProfesseur.echecEnregistrement"));
                }
                // No hours are marked on this path. An empty deduction list is still passed to
                // marquerCommeDeduites, so that DAO's result for an empty id list decides whether
                // the payment commits.
                if (!marquerLesRetenues(connexion, retenues, paiement.getId())) {
                    throw new ServiceException(Messages.texte("service.paiementProfesseur.echecMarquageRetenues"));
                }
                connexion.commit();
            } catch (RuntimeException | SQLException e) {
                try {
                    connexion.rollback();
                } catch (SQLException erreurRollback) {
                    e.addSuppressed(erreurRollback);
                }
                if (e instanceof ServiceException) {
                    throw (ServiceException) e;
                }
                throw new ServiceException(Messages.texte("service.paiementProfesseur.erreurTechnique",
                        e.getMessage()), e);
            } finally {
                try {
                    connexion.setAutoCommit(true);
                } catch (SQLException ignoree) {
                    logger.warn("Impossible de restaurer l'autocommit après payerSalaireFixe()", ignoree);
                }
            }
        } catch (SQLException e) {
            throw new ServiceException(Messages.texte("service.paiementProfesseur.connexionImpossible",
                    e.getMessage()), e);
        }

        // The deduction is mentioned only when it is above zero.
        AuditService.journaliser("PAIEMENT_PROFESSEUR_CREE", "paiement_professeur", paiement.getId(),
                "Salaire fixe de " + AuditService.formaterMontant(paiement.getMontant())
                        + " — professeur #" + idProfesseur
                        + ", " + mois + "/" + annee
                        + (montantRetenu > 0.0
                        ? ", après retenue de " + AuditService.formaterMontant(montantRetenu) : "")
                        + " (réf. " + paiement.getReference() + ").");
        return paiement;
    }

    /**
     * Sums the amounts as doubles; an empty list gives 0.0.
     */
    private static double totalDesRetenues(List<AbsenceProfesseur> retenues) {
        return retenues.stream().mapToDouble(AbsenceProfesseur::getMontantRetenue).sum();
    }

    /**
     * Every deduction in the list is tagged with the same payment id, in list order.
     */
    private boolean marquerLesRetenues(Connection connexion, List<AbsenceProfesseur> retenues,
                                       int idPaiement) {
        List<Integer> idsAbsences = retenues.stream()
                .map(AbsenceProfesseur::getId).toList();
        return absenceProfesseurDAO.marquerCommeDeduites(connexion, idsAbsences, idPaiement);
    }

    /**
     * A direct DAO delegation: no role check, connection or transaction is handled here.
     */
    public PaiementProfesseur getPaiementById(int id) {
        return paiementProfesseurDAO.getPaiementById(id);
    }

    /**
     * Returns the DAO's list of all payments as is.
     */
    public List<PaiementProfesseur> listerPaiements() {
        return paiementProfesseurDAO.getAllPaiements();
    }

    /**
     * Returns the DAO's payments for one teacher as is.
     */
    public List<PaiementProfesseur> listerPaiementsParProfesseur(int idProfesseur) {
        return paiementProfesseurDAO.getPaiementsByProfesseur(idProfesseur);
    }

    private String genererReferenceParDefaut(Connection connexion) {
        // The year comes from the system clock, not from the payment date or the period paid.
        int annee = Year.now().getValue();
        // With a connection, the counter is advanced through that transaction; without one, the
        // connection-less overload is used.
        int numero = connexion != null
                ? GenerateurNumeroUnique.prochainNumero(connexion, "SALAIRE_PROFESSEUR")
                : GenerateurNumeroUnique.prochainNumero("SALAIRE_PROFESSEUR");
        // %05d sets a minimum width: counter 42 gives "SAL-<year>-00042", while a counter above
        // 99999 prints all its digits.
        return "SAL-" + annee + "-" + String.format("%05d", numero);
    }
}
