package com.telbeVo.services;

import com.telbeVo.dao.ClasseScolaireDAO;
import com.telbeVo.dao.EleveDAO;
import com.telbeVo.dao.InscriptionDAO;
import com.telbeVo.dao.daoImpl.InscriptionDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Inscription;
import com.telbeVo.models.Paiement;
import com.telbeVo.services.dto.LigneInscriptionRecente;
import com.telbeVo.utils.DBConnexion;
import com.telbeVo.utils.GenerateurNumeroUnique;
import com.telbeVo.utils.HorodatageEvenement;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.Year;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service métier pour la gestion des inscriptions des élèves dans les classes.
 * Contient la logique métier : vérifications d'éligibilité, capacité max,
 * validation métier avant de confier la persistance au DAO.
 */
public class InscriptionService {
    private static final String STATUS_EN_ATTENTE = "PENDING";
    private static final String STATUS_VALIDEE = "COMPLETED";
    private static final String STATUS_ANNULEE = "CANCELLED";
    private static final String TYPE_PAIEMENT_INSCRIPTION = "INSCRIPTION";
    private static final Logger logger = LoggerFactory.getLogger(InscriptionService.class);

    private final InscriptionDAO inscriptionDAO;
    private final EleveDAO eleveDAO;
    private final ClasseScolaireDAO classeScolaireDAO;
    private final com.telbeVo.dao.PaiementDAO paiementDAO;
    private final java.util.function.Supplier<Set<String>> fournisseurRoles;
    private final java.util.function.Supplier<Connection> connexionSupplier;
    private final java.util.function.Supplier<String> generateurMatricule;
    private final java.util.function.Function<Connection, String> generateurReference;
    private final java.util.function.Supplier<Boolean> dateNaissanceObligatoire;
    private final ConfirmationParMotDePasse confirmation;

    public InscriptionService() {
        this(
                new InscriptionDAOImpl(),
                new com.telbeVo.dao.daoImpl.EleveDAOImpl(),
                new com.telbeVo.dao.daoImpl.ClasseScolaireDAOImpl());
    }

    public InscriptionService(InscriptionDAO inscriptionDAO,
            EleveDAO eleveDAO,
            ClasseScolaireDAO classeScolaireDAO) {
        // A null roles supplier means the session roles, through the full constructor.
        this(inscriptionDAO, eleveDAO, classeScolaireDAO, null);
    }

    public InscriptionService(InscriptionDAO inscriptionDAO,
            EleveDAO eleveDAO,
            ClasseScolaireDAO classeScolaireDAO,
            java.util.function.Supplier<Set<String>> fournisseurRoles) {
        // This overload always uses a new PaiementDAOImpl and DBConnexion connections, with the
        // default matricule and reference generators.
        this(inscriptionDAO, eleveDAO, classeScolaireDAO, new com.telbeVo.dao.daoImpl.PaiementDAOImpl(),
                fournisseurRoles, com.telbeVo.utils.DBConnexion::getConnection, null, null);
    }

    public InscriptionService(InscriptionDAO inscriptionDAO,
            EleveDAO eleveDAO,
            ClasseScolaireDAO classeScolaireDAO,
            com.telbeVo.dao.PaiementDAO paiementDAO,
            java.util.function.Supplier<Set<String>> fournisseurRoles,
            java.util.function.Supplier<Connection> connexionSupplier,
            java.util.function.Supplier<String> generateurMatricule,
            java.util.function.Function<Connection, String> generateurReference) {
        this(inscriptionDAO, eleveDAO, classeScolaireDAO, paiementDAO, fournisseurRoles,
                connexionSupplier, generateurMatricule, generateurReference, null);
    }

    public InscriptionService(InscriptionDAO inscriptionDAO,
            EleveDAO eleveDAO,
            ClasseScolaireDAO classeScolaireDAO,
            com.telbeVo.dao.PaiementDAO paiementDAO,
            java.util.function.Supplier<Set<String>> fournisseurRoles,
            java.util.function.Supplier<Connection> connexionSupplier,
            java.util.function.Supplier<String> generateurMatricule,
            java.util.function.Function<Connection, String> generateurReference,
            java.util.function.Supplier<Boolean> dateNaissanceObligatoire) {
        this(inscriptionDAO, eleveDAO, classeScolaireDAO, paiementDAO, fournisseurRoles,
                connexionSupplier, generateurMatricule, generateurReference, dateNaissanceObligatoire, null);
    }

    public InscriptionService(InscriptionDAO inscriptionDAO,
            EleveDAO eleveDAO,
            ClasseScolaireDAO classeScolaireDAO,
            com.telbeVo.dao.PaiementDAO paiementDAO,
            java.util.function.Supplier<Set<String>> fournisseurRoles,
            java.util.function.Supplier<Connection> connexionSupplier,
            java.util.function.Supplier<String> generateurMatricule,
            java.util.function.Function<Connection, String> generateurReference,
            java.util.function.Supplier<Boolean> dateNaissanceObligatoire,
            ConfirmationParMotDePasse confirmation) {
        // Each null argument below falls back to a default; the three DAOs and paiementDAO get
        // none and are kept as given.
        this.confirmation = confirmation != null ? confirmation : ConfirmationParMotDePasse.deLaSession();
        this.dateNaissanceObligatoire = dateNaissanceObligatoire != null ? dateNaissanceObligatoire
                : com.telbeVo.services.ParametresEtablissementService::dateNaissanceObligatoireSelonLEcole;
        this.inscriptionDAO = inscriptionDAO;
        this.eleveDAO = eleveDAO;
        this.classeScolaireDAO = classeScolaireDAO;
        this.paiementDAO = paiementDAO;
        // The default reads the roles of the current session at each operation, not once at
        // construction.
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
        this.connexionSupplier = connexionSupplier != null ? connexionSupplier : DBConnexion::getConnection;
        this.generateurMatricule = generateurMatricule != null ? generateurMatricule : this::genererMatriculeParDefaut;
        this.generateurReference = generateurReference != null ? generateurReference : this::genererReferenceParDefaut;
    }

    /**
     * Inscrit un élève à une classe pour une année donnée. Cette surcharge
     * historique n'écrit pas le paiement des frais ; utiliser plutôt
     * {@link #inscrireAvecPaiement(Eleve, int, int, double, String)}.
     *
     * @param idEleve  l'ID de l'élève à inscrire
     * @param idClasse l'ID de la classe où l'élève est inscrit
     * @param idAnnee  l'ID de l'année scolaire
     * @return L'inscription créée
     * @throws ServiceException si une règle métier est violée
     */
    @Deprecated
    public Inscription inscrireEleve(int idEleve, int idClasse, int idAnnee) {
        // This path runs its checks and the save as separate DAO calls, with no shared transaction
        // and no class lock, and writes no payment.
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.INSCRIPTION_ELEVE,
                PermissionService.Action.CREER);

        // --- Vérification 1 : l'élève existe-t-il ? ---
        Eleve eleve = eleveDAO.getEleveById(idEleve);
        if (eleve == null) {
            throw new ServiceException(Messages.texte(
                    "service.eleve.introuvable", idEleve));
        }

        // --- Vérification 2 : la classe existe-t-elle ? ---
        ClasseScolaire classe = classeScolaireDAO.findById(idClasse);
        if (classe == null) {
            throw new ServiceException(Messages.texte(
                    "service.classe.introuvable", idClasse));
        }

        // --- Vérification 3 : l'élève n'est pas déjà inscrit pour cette année ? ---
        boolean dejaInscrit = inscriptionDAO.getInscriptionsByEleve(idEleve).stream()
                .anyMatch(i -> i.getIdAnnee() == idAnnee
                        && !"CANCELLED".equals(i.getStatus()));
        if (dejaInscrit) {
            throw new ServiceException(Messages.texte(
                    "service.inscription.dejaInscrit"));
        }

        // --- Vérification 4 : la capacité max n'est pas dépassée ? ---
        long nbInscrits = inscriptionDAO.getInscriptionsByClasse(idClasse, idAnnee)
                .stream()
                .filter(i -> "COMPLETED".equals(i.getStatus()))
                .count();
        // Same seat rule as in ecrireInscriptionComplete: with effectifMax 30, 30 COMPLETED
        // enrolments refuse the next one.
        if (nbInscrits >= classe.getEffectifMax()) {
            throw new ServiceException(Messages.texte(
                    "service.inscription.classeComplete",
                    classe.getNom(), classe.getEffectifMax()));
        }

        // --- Toutes les vérifications sont passées : on crée l'inscription ---
        Inscription inscription = new Inscription();
        inscription.setIdEleve(idEleve);
        inscription.setIdClasse(idClasse);
        inscription.setIdAnnee(idAnnee);
        inscription.setDateInscription(LocalDateTime.now());
        inscription.setStatus("COMPLETED");

        boolean saved = inscriptionDAO.saveInscription(inscription);

        if (!saved) {
            throw new ServiceException(Messages.texte(
                    "service.inscription.echec"));
        }

        return inscription;
    }

    public record ResultatInscriptionComplete(Eleve eleve,
            Inscription inscription,
            Paiement paiement,
            List<Paiement> mensualites) {
        public ResultatInscriptionComplete(Eleve eleve, Inscription inscription, Paiement paiement) {
            // Without monthly payments the list is empty, never null, which premierPaiement relies
            // on.
            this(eleve, inscription, paiement, List.of());
        }

        /**
         * Premier paiement enregistré : les frais d'inscription s'il y en a,
         * sinon la première mensualité, ou null si rien n'a été encaissé.
         */
        public Paiement premierPaiement() {
            if (paiement != null) {
                return paiement;
            }
            return mensualites.isEmpty() ? null : mensualites.get(0);
        }
    }

    /**
     * Scolarité payée dès l'inscription : les mois à régler et le montant reçu.
     *
     * <p>La répartition est déléguée à {@link ImputationMensualites}.
     * {@link #AUCUNE} représente l'inscription sans versement de scolarité,
     * sans avoir à tester {@code null} à chaque appel.</p>
     */
    public record ScolariteALInscription(List<Integer> mois, double montant) {
        /** L'inscription sans versement : frais d'inscription seuls, ou rien du tout. */
        public static final ScolariteALInscription AUCUNE = new ScolariteALInscription(List.of(), 0.0);

        public ScolariteALInscription {
            // A null list becomes empty; any other list is copied, so later changes to the
            // caller's list do not reach the record, and List.copyOf refuses null months.
            mois = mois == null ? List.of() : List.copyOf(mois);
        }

        boolean estDemandee() {
            // True if either part is set; exigerDroitsCommuns then insists that both are.
            return !mois.isEmpty() || montant > 0.0;
        }
    }

    /**
     * Obtient l'élève saisi ou réinscrit, dans la connexion de la transaction
     * en cours.
     */
    @FunctionalInterface
    private interface FournisseurEleve {
        /**
         * Called inside the transaction after the class checks; throwing a ServiceException aborts
         * and rolls back the whole enrolment.
         */
        Eleve obtenir(Connection connexion);
    }

    /**
     * Inscrit un nouvel élève dans une classe et enregistre atomiquement le frais
     * d'inscription. Si le montant est nul, l'inscription seule est enregistrée ;
     * sinon, l'élève n'est créé que si les deux écritures réussissent toutes les deux.
     */
    public ResultatInscriptionComplete inscrireAvecPaiement(Eleve eleve,
            int idClasse,
            int idAnnee,
            double montantFrais,
            String modePaiement) {
        return inscrireAvecPaiement(eleve, idClasse, idAnnee, montantFrais, ScolariteALInscription.AUCUNE, modePaiement);
    }

    /**
     * Inscrit un nouvel élève en une seule transaction, en réglant la scolarité
     * des mois demandés.
     */
    public ResultatInscriptionComplete inscrireAvecPaiement(Eleve eleve,
            int idClasse,
            int idAnnee,
            double montantFrais,
            ScolariteALInscription scolarite,
            String modePaiement) {
        // Roles are read once, and the same set serves all three permission checks.
        Set<String> roles = fournisseurRoles.get();
        PermissionService.exigerAutorisation(roles,
                PermissionService.Ecran.INSCRIPTION_ELEVE,
                PermissionService.Action.CREER);
        // Permissions and the schooling request are checked before the student is validated and
        // before any connection is opened.
        exigerDroitsCommuns(roles, montantFrais, scolarite);
        validerEleve(eleve);
        return ecrireInscriptionComplete(idClasse, idAnnee, montantFrais, scolarite, modePaiement, connexion -> {
            // A given matricule must not exist yet, looked up on the transaction connection. A
            // null or blank one is replaced by a generated one, which is not looked up.
            if (eleve.getMatricule() != null && !eleve.getMatricule().isBlank()) {
                if (eleveDAO.findByMatricule(connexion, eleve.getMatricule()) != null) {
                    throw new ServiceException(Messages.texte(
                            "service.eleve.matriculeExistant", eleve.getMatricule()));
                }
            } else {
                eleve.setMatricule(generateurMatricule.get());
            }

            // The save runs on the transaction connection, so a later failure rolls the new
            // student back too.
            if (!eleveDAO.saveEleve(connexion, eleve)) {
                throw new ServiceException(Messages.texte("service.eleve.echecCreation"));
            }
            return eleve;
        });
    }

    /**
     * Réinscrit un élève existant pour une nouvelle année. Le montant positif
     * crée explicitement le premier encaissement de la nouvelle inscription.
     */
    public ResultatInscriptionComplete reinscrireAvecPaiement(int idEleve,
            int idClasse,
            int idAnnee,
            double montantFrais,
            String modePaiement) {
        return reinscrireAvecPaiement(idEleve, idClasse, idAnnee, montantFrais, ScolariteALInscription.AUCUNE, modePaiement);
    }

    /**
     * Réinscrit un élève existant, en réglant la scolarité des mois demandés.
     */
    public ResultatInscriptionComplete reinscrireAvecPaiement(int idEleve,
            int idClasse,
            int idAnnee,
            double montantFrais,
            ScolariteALInscription scolarite,
            String modePaiement) {
        Set<String> roles = fournisseurRoles.get();
        PermissionService.exigerAutorisation(roles,
                PermissionService.Ecran.INSCRIPTION_ELEVE,
                PermissionService.Action.CREER);
        exigerDroitsCommuns(roles, montantFrais, scolarite);
        // A re-enrolment skips validerEleve; the existing student is read on the transaction
        // connection, and its absence aborts the whole operation.
        return ecrireInscriptionComplete(idClasse, idAnnee, montantFrais, scolarite, modePaiement, connexion -> {
            Eleve existant = eleveDAO.getEleveById(connexion, idEleve);
            if (existant == null) {
                throw new ServiceException(Messages.texte("service.eleve.introuvable", idEleve));
            }
            return existant;
        });
    }

    private void exigerDroitsCommuns(Set<String> roles,
            double montantFrais,
            ScolariteALInscription scolarite) {
        PermissionService.exigerAutorisation(roles, PermissionService.Ecran.INSCRIPTION_ELEVE);
        // estDemandee is true as soon as either months or an amount is given, and then both are
        // required. Months 9 and 10 with an amount of 0 are refused, as is an amount of 50 with no
        // months.
        if (scolarite.estDemandee()) {
            if (scolarite.mois().isEmpty()) {
                throw new ServiceException(Messages.texte("service.paiement.aucunMoisSelectionne"));
            }
            if (scolarite.montant() <= 0.0) {
                throw new ServiceException(Messages.texte("service.inscription.moisSansMontant"));
            }
        }
        // Tout encaissement exige aussi le droit sur les paiements.
        if (montantFrais > 0.0 || scolarite.estDemandee()) {
            PermissionService.exigerAutorisation(roles, PermissionService.Ecran.PAIEMENTS);
        }
    }

    private ResultatInscriptionComplete ecrireInscriptionComplete(int idClasse,
            int idAnnee,
            double montantFrais,
            ScolariteALInscription scolarite,
            String modePaiement,
            FournisseurEleve fournisseurEleve) {
        boolean avecPaiement = montantFrais > 0.0;
        // Un seul horodatage, partagé par le frais et les mensualités.
        LocalDateTime horodatage = HorodatageEvenement.completer(null);
        Eleve eleve;
        Inscription inscription;
        Paiement paiement = null;
        List<Paiement> mensualites = List.of();

        // The outer try owns the connection and closes it; the inner try owns the transaction.
        // Every write below goes through this one connection, so a rollback also removes a student
        // just created by the FournisseurEleve.
        try (Connection connexion = connexionSupplier.get()) {
            try {
                connexion.setAutoCommit(false);

                // The class is read through verrouillerPourMiseAJour on the transaction connection
                // before any seat is counted, so that read, the count and the insert all belong to
                // the same transaction.
                ClasseScolaire classe = classeScolaireDAO.verrouillerPourMiseAJour(connexion, idClasse);
                if (classe == null) {
                    throw new ServiceException(Messages.texte(
                            "service.classe.introuvable", idClasse));
                }
                // Only COMPLETED enrolments take a seat; PENDING and CANCELLED ones do not. With
                // effectifMax 30, the next enrolment is refused once 30 are COMPLETED, and
                // effectifMax 0 refuses every enrolment.
                long nbInscrits = inscriptionDAO.getInscriptionsByClasse(connexion, idClasse, idAnnee)
                        .stream()
                        .filter(i -> "COMPLETED".equals(i.getStatus()))
                        .count();
                if (nbInscrits >= classe.getEffectifMax()) {
                    throw new ServiceException(Messages.texte(
                            "service.inscription.classeComplete",
                            classe.getNom(), classe.getEffectifMax()));
                }
                // Une classe annuelle ne se règle pas par mois.
                if (scolarite.estDemandee() && classe.estAnnuelle()) {
                    throw new ServiceException(Messages.texte(
                            "service.inscription.moisSurClasseAnnuelle",
                            classe.getNom()));
                }

                // The student is obtained only after the class checks pass, so no new student is
                // saved for a missing class, a full class, or an annual class asked for months.
                eleve = fournisseurEleve.obtenir(connexion);
                // Any status except CANCELLED, PENDING included, blocks a second enrolment of the
                // same student for the same year.
                boolean dejaInscrit = inscriptionDAO.getInscriptionsByEleve(connexion, eleve.getId()).stream()
                        .anyMatch(i -> i.getIdAnnee() == idAnnee
                                && !"CANCELLED".equals(i.getStatus()));
                if (dejaInscrit) {
                    throw new ServiceException(Messages.texte(
                            "service.inscription.dejaInscrit"));
                }

                inscription = new Inscription();
                inscription.setIdEleve(eleve.getId());
                inscription.setIdClasse(idClasse);
                inscription.setIdAnnee(idAnnee);
                inscription.setDateInscription(LocalDateTime.now());
                inscription.setStatus("COMPLETED");
                // The payments below read inscription.getId(), so this save must stay before them.
                if (!inscriptionDAO.saveInscription(connexion, inscription)) {
                    throw new ServiceException(Messages.texte("service.inscription.echec"));
                }

                // A montantFrais of zero or less writes no fee payment at all.
                if (avecPaiement) {
                    // For an annual class the amount is checked by RegleVersementAnnuel against
                    // what the student already paid for the year, read on the transaction
                    // connection, and the payment is typed SCOLARITE_ANNUELLE instead of
                    // INSCRIPTION.
                    if (classe.estAnnuelle()) {
                        // Premier versement annuel : contrôlé par la règle des
                        // versements annuels, à partir du montant déjà payé.
                        RegleVersementAnnuel.verifier(classe,
                                paiementDAO.getMontantScolariteAnnuellePaye(
                                        connexion, eleve.getId(), idAnnee),
                                montantFrais, false);
                    }
                    paiement = new Paiement();
                    paiement.setIdEleve(eleve.getId());
                    paiement.setIdInscription(inscription.getId());
                    // Une classe annuelle enregistre un versement de scolarité annuelle.
                    paiement.setTypePaiement(
                            classe.estAnnuelle() ? "SCOLARITE_ANNUELLE" : "INSCRIPTION");
                    paiement.setMois(0);
                    paiement.setMontant(montantFrais);
                    paiement.setDatePaiement(horodatage);
                    paiement.setModePaiement(modePaiement);
                    // The default reference generator draws its number through this connection, so
                    // the reference is taken inside the transaction.
                    paiement.setReference(generateurReference.apply(connexion));
                    // Quand la scolarité est aussi réglée, le frais porte la référence du versement.
                    if (scolarite.estDemandee()) {
                        // The same reference is also passed to ImputationMensualites as its last
                        // argument below, which ties the fee and the monthly payments to one
                        // versement.
                        paiement.setReferenceVersement(paiement.getReference());
                    }
                    if (!paiementDAO.savePaiement(connexion, paiement)) {
                        throw new ServiceException(Messages.texte("service.inscription.echecFrais"));
                    }
                }

                if (scolarite.estDemandee()) {
                    // Annual classes were refused earlier when schooling is asked, so only a
                    // monthly class reaches this split, at classe.getMontantMensualite() per
                    // month.
                    mensualites = ImputationMensualites.imputer(connexion, paiementDAO, generateurReference,
                                    eleve.getId(),
                                    inscription.getId(),
                                    idAnnee,
                                    classe.getMontantMensualite(),
                                    scolarite.mois(),
                                    scolarite.montant(),
                                    horodatage,
                                    modePaiement,
                                    paiement != null ? paiement.getReference() : null)
                            .getPaiementsEnregistres();
                }

                // Nothing is committed until the enrolment, the fee and every monthly payment are
                // written; any failure above undoes all of them together.
                connexion.commit();
            } catch (RuntimeException | SQLException e) {
                // A rollback failure is attached as suppressed, so the first error is still the
                // one thrown.
                try {
                    connexion.rollback();
                } catch (SQLException erreurRollback) {
                    e.addSuppressed(erreurRollback);
                }
                // A ServiceException keeps its business message; any other RuntimeException or
                // SQLException is wrapped with the technical message.
                if (e instanceof ServiceException serviceException) {
                    throw serviceException;
                }
                throw new ServiceException(Messages.texte(
                        "service.inscription.erreurTechnique", e.getMessage()), e);
            } finally {
                // Autocommit is restored before try-with-resources closes the connection. A
                // failure here is only logged, so it cannot replace the outcome of the
                // transaction.
                try {
                    connexion.setAutoCommit(true);
                } catch (SQLException ignoree) {
                    logger.warn("Impossible de restaurer l'autocommit apres une inscription complete", ignoree);
                }
            }
        } catch (SQLException e) {
            // Only closing the connection can throw here, since the inner try catches everything
            // else. If that happens after the commit, the writes stay while the caller gets this
            // exception.
            throw new ServiceException(Messages.texte(
                    "service.inscription.connexionImpossible", e.getMessage()), e);
        }

        // L'audit n'a lieu qu'après la validation complète de la transaction.
        if (paiement != null) {
            // paiement stays null unless montantFrais is above zero, so an enrolment without a fee
            // logs no fee entry. The label follows the type chosen when the payment was built.
            String libelle = "SCOLARITE_ANNUELLE".equals(paiement.getTypePaiement())
                    ? "Premier versement annuel" : "Frais d'inscription";
            AuditService.journaliser("PAIEMENT_CREE", "paiement", paiement.getId(),
                    libelle + " (réf. " + paiement.getReference()
                            + ") — élève #" + eleve.getId()
                            + ", inscription #" + inscription.getId() + ".");
        }
        if (!mensualites.isEmpty()) {
            // One audit entry covers all the months, keyed by the id of the first monthly payment.
            AuditService.journaliser("PAIEMENT_CREE", "paiement", mensualites.get(0).getId(),
                    "Scolarité réglée à l'inscription : " + PaiementService.formaterMontant(scolarite.montant())
                            + " sur " + mensualites.size() + " mois (versement réf. "
                            + mensualites.get(0).getReferenceVersement()
                            + ") — élève #" + eleve.getId()
                            + ", inscription #" + inscription.getId() + ".");
        }
        return new ResultatInscriptionComplete(eleve, inscription, paiement, mensualites);
    }

    private void validerEleve(Eleve eleve) {
        if (eleve == null) {
            throw new ServiceException(Messages.texte(
                    "service.inscription.eleveObligatoire"));
        }
        if (eleve.getNom() == null || eleve.getNom().isBlank()
                || eleve.getPrenom() == null || eleve.getPrenom().isBlank()) {
            throw new ServiceException(Messages.texte(
                    "service.eleve.identiteObligatoire"));
        }
        // The setting is consulted only when the date is missing, and anew on each call.
        if (eleve.getDateNaissance() == null && dateNaissanceObligatoire.get()) {
            throw new ServiceException(Messages.texte(
                    "service.eleve.dateNaissanceObligatoire"));
        }
        // A null sex is accepted; any other value must be in EleveService.SEXES.
        if (eleve.getSexe() != null && !EleveService.SEXES.contains(eleve.getSexe())) {
            throw new ServiceException(Messages.texte("service.eleve.sexeInvalide"));
        }
    }

    private String genererMatriculeParDefaut() {
        // Example: a year value modulo 100 of 7 and number 42 give ELV-07-00042. %05d pads but
        // does not cut, so 123456 keeps six digits. This number is drawn without the transaction
        // connection.
        int anneeSurDeuxChiffres = Year.now().getValue() % 100;
        int numero = GenerateurNumeroUnique.prochainNumero("ELEVE");
        return "ELV-" + String.format("%02d", anneeSurDeuxChiffres) + "-"
                + String.format("%05d", numero);
    }

    private String genererReferenceParDefaut(Connection connexion) {
        int annee = Year.now().getValue();
        // With a connection the number is drawn through it; with null, the variant without a
        // connection is used. Example: number 123 gives PAY-, the full four-digit year, then
        // -00123.
        int numero = connexion != null
                ? GenerateurNumeroUnique.prochainNumero(connexion, "PAIEMENT")
                : GenerateurNumeroUnique.prochainNumero("PAIEMENT");
        return "PAY-" + annee + "-" + String.format("%05d", numero);
    }

    /**
     * Annule une inscription : passe son statut à "CANCELLED" au lieu de la supprimer.
     * L'historique d'inscription reste conservé.
     *
     * @param idInscription l'ID de l'inscription à annuler
     */
    public void annulerInscription(int idInscription) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.INSCRIPTION_ELEVE,
                PermissionService.Action.MODIFIER);

        Inscription inscription = inscriptionDAO.getInscriptionById(idInscription);
        if (inscription == null) {
            throw new ServiceException(Messages.texte(
                    "service.inscription.introuvable", idInscription));
        }
        // The current status is not checked, so cancelling an already cancelled enrolment writes
        // CANCELLED again. Once cancelled, it no longer counts as a duplicate for its year nor, if
        // it was COMPLETED, as a taken seat.
        inscription.setStatus("CANCELLED");

        boolean updated = inscriptionDAO.updateInscription(inscription);

        if (!updated) {
            throw new ServiceException(Messages.texte(
                    "service.inscription.echecAnnulation"));
        }
    }

    /**
     * Déplace une inscription vers une autre classe (transfert d'élève), après
     * confirmation par mot de passe. Vérifie que la nouvelle classe est de la même
     * année scolaire et ne dépasse pas sa capacité maximale.
     *
     * @param idInscription     l'ID de l'inscription à déplacer
     * @param idNouvelleClasse  l'ID de la classe de destination
     * @param motDePasse        le mot de passe de confirmation
     */
    public void changerDeClasse(int idInscription, int idNouvelleClasse, String motDePasse) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.INSCRIPTION_ELEVE,
                PermissionService.Action.DEPLACER);
        // The password is checked after the permission and before anything is read.
        confirmation.exiger(motDePasse);
        Inscription inscription = inscriptionDAO.getInscriptionById(idInscription);
        if (inscription == null) {
            throw new ServiceException(Messages.texte(
                    "service.inscription.introuvable", idInscription));
        }
        // Moving to the same class is refused before any connection is opened.
        if (inscription.getIdClasse() == idNouvelleClasse) {
            throw new ServiceException(Messages.texte(
                    "service.inscription.dejaDansCetteClasse"));
        }

        // Read outside the transaction. It may be null, in which case the modality check is
        // skipped and the audit shows the class id instead of a name.
        ClasseScolaire ancienneClasse = classeScolaireDAO.findById(inscription.getIdClasse());
        ClasseScolaire nouvelleClasse;
        try (Connection connexion = connexionSupplier.get()) {
            try {
                connexion.setAutoCommit(false);

                nouvelleClasse = classeScolaireDAO.verrouillerPourMiseAJour(
                        connexion, idNouvelleClasse);
                if (nouvelleClasse == null) {
                    throw new ServiceException(Messages.texte(
                            "service.classe.introuvable", idNouvelleClasse));
                }
                // The target class must belong to the enrolment's year, since seats are counted
                // for that year.
                if (nouvelleClasse.getIdAnnee() != inscription.getIdAnnee()) {
                    throw new ServiceException(Messages.texte(
                            "service.inscription.classeDUneAutreAnnee", nouvelleClasse.getNom()));
                }

                // Refuse le changement de modalité une fois la scolarité encaissée.
                refuserChangementDeModaliteApresEncaissement(inscription, ancienneClasse, nouvelleClasse);

                // The moved enrolment is not yet in the target class, so it is not part of this
                // count.
                long nbInscrits = inscriptionDAO.getInscriptionsByClasse(
                                connexion, idNouvelleClasse, inscription.getIdAnnee()).stream()
                        .filter(i -> "COMPLETED".equals(i.getStatus()))
                        .count();
                if (nbInscrits >= nouvelleClasse.getEffectifMax()) {
                    throw new ServiceException(Messages.texte(
                            "service.inscription.classeCompleteSansEffectif", nouvelleClasse.getNom()));
                }

                if (!inscriptionDAO.changerDeClasse(connexion, idInscription, idNouvelleClasse)) {
                    throw new ServiceException(Messages.texte(
                            "service.inscription.echecTransfert"));
                }
                connexion.commit();
            } catch (RuntimeException | SQLException e) {
                try {
                    connexion.rollback();
                } catch (SQLException erreurRollback) {
                    e.addSuppressed(erreurRollback);
                }
                if (e instanceof ServiceException serviceException) {
                    throw serviceException;
                }
                throw new ServiceException(Messages.texte(
                        "service.inscription.erreurTechnique", e.getMessage()), e);
            } finally {
                try {
                    connexion.setAutoCommit(true);
                } catch (SQLException ignoree) {
                    logger.warn("Impossible de restaurer l'autocommit apres un changement de classe", ignoree);
                }
            }
        } catch (SQLException e) {
            throw new ServiceException(Messages.texte(
                    "service.inscription.connexionImpossible", e.getMessage()), e);
        }
        // L'audit n'a lieu qu'après la validation complète de la transaction.
        AuditService.journaliser("ELEVE_CHANGE_DE_CLASSE", "inscription", idInscription,
                "Élève n° " + inscription.getIdEleve()
                        + " passé de la classe "
                        + (ancienneClasse != null ? "« " + ancienneClasse.getNom() + " »"
                                                  : "n° " + inscription.getIdClasse())
                        + " à la classe « " + nouvelleClasse.getNom() + " ».");
        inscription.setIdClasse(idNouvelleClasse);
    }

    /**
     * Interdit le changement de modalité de paiement entre l'ancienne et la
     * nouvelle classe dès qu'un versement de scolarité (mensuel ou annuel) a été
     * encaissé sur l'inscription.
     *
     * <p>Un versement d'inscription seul ne bloque pas.</p>
     */
    private void refuserChangementDeModaliteApresEncaissement(Inscription inscription,
                                                              ClasseScolaire ancienneClasse,
                                                              ClasseScolaire nouvelleClasse) {
        // Without an old class, or with the same modality on both sides, there is nothing to
        // refuse.
        if (ancienneClasse == null
                || ancienneClasse.getModalitePaiement() == nouvelleClasse.getModalitePaiement()) {
            return;
        }
        // Read through paiementDAO without the transaction connection. Only SCOLARITE and
        // SCOLARITE_ANNUELLE payments block the move; INSCRIPTION ones do not.
        boolean scolariteDejaReglee = paiementDAO.getPaiementsByInscriptionId(inscription.getId()).stream()
                .anyMatch(p -> "SCOLARITE".equals(p.getTypePaiement())
                        || "SCOLARITE_ANNUELLE".equals(p.getTypePaiement()));
        if (scolariteDejaReglee) {
            throw new ServiceException(Messages.texte(
                    "service.inscription.modaliteDifferenteApresEncaissement", nouvelleClasse.getNom()));
        }
    }

    /**
     * Met à jour une inscription. Interdit de déplacer un élève entre les classes :
     * {@link #changerDeClasse} porte ses propres contrôles (capacité, année scolaire)
     * et reste le chemin d'un déplacement.
     */
    public void modifierInscription(Inscription inscription) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.INSCRIPTION_ELEVE,
                PermissionService.Action.MODIFIER);
        Inscription inscriptionExistante = inscriptionDAO.getInscriptionById(inscription.getId());
        if (inscriptionExistante == null) {
            throw new ServiceException(Messages.texte(
                    "service.inscription.introuvable", inscription.getId()));
        }
        // Only a class change is refused here; the other fields are written as given.
        if (inscription.getIdClasse() != inscriptionExistante.getIdClasse()) {
            throw new ServiceException(Messages.texte(
                    "service.inscription.classeParChangementDeClasse"));
        }
        inscription.setDateInscription(HorodatageEvenement.reviser(
                inscription.getDateInscription(), inscriptionExistante.getDateInscription()));
        if (!inscriptionDAO.updateInscription(inscription)) {
            throw new ServiceException(Messages.texte(
                    "service.inscription.echecMiseAJour"));
        }
    }

    /**
     * Supprime définitivement une inscription.
     * Note : préférer annulerInscription() pour conserver l'historique.
     *
     * @param idInscription l'ID de l'inscription à supprimer
     */
    public void supprimerInscription(int idInscription) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.INSCRIPTION_ELEVE,
                PermissionService.Action.SUPPRIMER);
        Inscription inscription = inscriptionDAO.getInscriptionById(idInscription);
        if (inscription == null) {
            throw new ServiceException(Messages.texte(
                    "service.inscription.introuvable", idInscription));
        }
        boolean supprimee = inscriptionDAO.deleteInscription(idInscription);
        if (!supprimee) {
            throw new ServiceException(Messages.texte("service.inscription.echecSuppression"));
        }
    }

    /**
     * Récupère une inscription par son ID.
     *
     * @param id l'ID de l'inscription
     * @return l'inscription correspondante ou null si introuvable
     */
    public Inscription getInscriptionById(int id) {
        return inscriptionDAO.getInscriptionById(id);
    }

    /**
     * Liste toutes les inscriptions.
     *
     * @return la liste de toutes les inscriptions
     */
    public List<Inscription> listerInscriptions() {
        return inscriptionDAO.getAllInscriptions();
    }

    /**
     * Liste les inscriptions d'une classe pour une année donnée.
     *
     * @param idClasse  l'ID de la classe
     * @param idAnnee   l'ID de l'année scolaire
     * @return la liste des inscriptions
     */
    public List<Inscription> listerInscriptionsParClasse(int idClasse, int idAnnee) {
        return inscriptionDAO.getInscriptionsByClasse(idClasse, idAnnee);
    }

    /**
     * Liste les inscriptions d'un élève.
     *
     * @param idEleve l'ID de l'élève
     * @return la liste des inscriptions
     */
    public List<Inscription> listerInscriptionsParEleve(int idEleve) {
        return inscriptionDAO.getInscriptionsByEleve(idEleve);
    }

    /**
     * Id de la classe où chaque élève a sa dernière inscription connue : la date
     * d'inscription la plus récente, puis l'id le plus grand.
     */
    public java.util.Map<Integer, Integer> derniereClasseParEleve() {
        return dernieresClasses(inscriptionDAO.getAllInscriptions());
    }

    /**
     * Id de la classe où les élèves donnés ont leur dernière inscription connue,
     * en ne chargeant que les inscriptions de ces élèves.
     */
    public java.util.Map<Integer, Integer> derniereClasseDe(java.util.Collection<Integer> idsEleves) {
        return dernieresClasses(inscriptionDAO.getInscriptionsDesEleves(idsEleves));
    }

    private static java.util.Map<Integer, Integer> dernieresClasses(List<Inscription> inscriptions) {
        // Undated enrolments sort first, so any dated one wins over them; equal dates fall back to
        // the larger id. Status is not looked at, so a CANCELLED enrolment can be the latest.
        // Example: ids 4 and 9 on the same date give the class of 9.
        java.util.Comparator<Inscription> plusRecente = java.util.Comparator
                .comparing(Inscription::getDateInscription,
                        java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()))
                .thenComparingInt(Inscription::getId);
        java.util.Map<Integer, Inscription> dernieres = new java.util.HashMap<>();
        for (Inscription inscription : inscriptions) {
            // Keeps, per student, whichever of the two compares later.
            dernieres.merge(inscription.getIdEleve(), inscription,
                    (retenue, candidate) -> plusRecente.compare(candidate, retenue) > 0 ? candidate : retenue);
        }
        java.util.Map<Integer, Integer> classes = new java.util.HashMap<>();
        dernieres.forEach((idEleve, derniere) -> classes.put(idEleve, derniere.getIdClasse()));
        return classes;
    }

    /**
     * Liste les inscriptions d'une année scolaire donnée.
     *
     * @param idAnnee l'ID de l'année scolaire
     * @return la liste des inscriptions de cette année
     */
    public List<Inscription> listerInscriptionsParAnnee(int idAnnee) {
        return inscriptionDAO.getInscriptionsByAnnee(idAnnee);
    }

    /**
     * Compte les inscriptions valides (statut COMPLETED).
     *
     * @return le nombre d'inscriptions dans un état actif
     */
    public int getNombreEleve() {
        // Counts COMPLETED enrolments of every year, not only the current one.
        return (int) inscriptionDAO.getAllInscriptions().stream()
                .filter(i -> "COMPLETED".equals(i.getStatus()))
                .count();
    }

    /**
     * Retourne les dernières inscriptions d'élèves.
     *
     * @return la liste des 10 dernieres inscriptions d'élève
     */
    public List<Inscription> getDernieresInscriptions() {
        return inscriptionDAO.getDernieresInscriptions(10);
    }

    /**
     * Variante enrichie de {@link #getDernieresInscriptions()} : les 10 dernières
     * inscriptions accompagnées de leurs détails d'affichage.
     */
    public List<LigneInscriptionRecente> getDernieresInscriptionsAvecDetails() {
        return inscriptionDAO.getDernieresInscriptionsAvecDetails(10);
    }

}
