package com.telbeVo.services;

import com.telbeVo.dao.ClasseScolaireDAO;
import com.telbeVo.dao.EleveDAO;
import com.telbeVo.dao.InscriptionDAO;
import com.telbeVo.dao.PaiementDAO;
import com.telbeVo.dao.daoImpl.ClasseScolaireDAOImpl;
import com.telbeVo.dao.daoImpl.EleveDAOImpl;
import com.telbeVo.dao.daoImpl.InscriptionDAOImpl;
import com.telbeVo.dao.daoImpl.PaiementDAOImpl;
import com.telbeVo.dao.dto.FiltrePaiements;
import com.telbeVo.dao.dto.PaiementDeLHistorique;
import com.telbeVo.dao.dto.TotalDesPaiements;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Inscription;
import com.telbeVo.models.Paiement;
import com.telbeVo.services.dto.ResultatPaiementMensualites;
import com.telbeVo.services.dto.SituationScolariteAnnuelle;
import com.telbeVo.utils.DBConnexion;
import com.telbeVo.utils.FormatMonnaie;
import com.telbeVo.utils.GenerateurNumeroUnique;
import com.telbeVo.utils.HorodatageEvenement;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service de gestion des paiements d'élèves.
 * Encapsule la logique métier autour des paiements (mensualités de scolarité,
 * versements annuels, historique, totaux).
 */
public class PaiementService {

    private static final Logger logger = LoggerFactory.getLogger(PaiementService.class);

    /** Plus petit numéro de mois accepté. */
    private static final int MOIS_MIN = 1;
    /** Plus grand numéro de mois accepté. */
    private static final int MOIS_MAX = 12;
    /** Type de paiement scolaire (avec composant mensuel). */
    private static final String TYPE_SCOLARITE = "SCOLARITE";
    private final PaiementDAO paiementDAO;
    private final EleveDAO eleveDAO;
    private final InscriptionDAO inscriptionDAO;
    private final ClasseScolaireDAO classeScolaireDAO;
    private final Function<Connection, String> generateurReference;
    private final Supplier<Connection> connexionSupplier;
    private final Supplier<Set<String>> fournisseurRoles;
    private final ConfirmationParMotDePasse confirmation;

    /**
     * Constructeur par défaut (utilise les implémentations par défaut des
     * DAOs).
     */
    public PaiementService() {
        this(new PaiementDAOImpl(), new EleveDAOImpl(), new InscriptionDAOImpl());
    }

    /**
     * Constructeur avec injection des DAOs.
     */
    public PaiementService(PaiementDAO paiementDAO, EleveDAO eleveDAO, InscriptionDAO inscriptionDAO) {
        this(paiementDAO, eleveDAO, inscriptionDAO, null, DBConnexion::getConnection);
    }

    /**
     * Constructeur avec injection des DAOs et du fournisseur de référence.
     * La connexion reste celle de l'application.
     *
     * @param generateurReference fournisseur de référence de paiement ;
     *        lorsqu'il reçoit une {@link Connection}, celle-ci appartient à la
     *        transaction en cours. Si {@code null}, on utilise le générateur
     *        par défaut.
     */
    public PaiementService(PaiementDAO paiementDAO, EleveDAO eleveDAO, InscriptionDAO inscriptionDAO,
                           Function<Connection, String> generateurReference) {
        this(paiementDAO, eleveDAO, inscriptionDAO, generateurReference, DBConnexion::getConnection);
    }

    /**
     * Constructeur avec générateur de référence et fournisseur de connexion.
     */
    public PaiementService(PaiementDAO paiementDAO, EleveDAO eleveDAO, InscriptionDAO inscriptionDAO,
                           Function<Connection, String> generateurReference, Supplier<Connection> connexionSupplier) {
        this(paiementDAO, eleveDAO, inscriptionDAO, new ClasseScolaireDAOImpl(), generateurReference, connexionSupplier);
    }

    /**
     * Constructeur avec DAO des classes injectable.
     */
    public PaiementService(PaiementDAO paiementDAO, EleveDAO eleveDAO, InscriptionDAO inscriptionDAO,
                           ClasseScolaireDAO classeScolaireDAO, Function<Connection, String> generateurReference,
                           Supplier<Connection> connexionSupplier) {
        this(paiementDAO, eleveDAO, inscriptionDAO, classeScolaireDAO, generateurReference, connexionSupplier, null);
    }

    /**
     * Constructeur avec fournisseur de rôles injectable.
     */
    public PaiementService(PaiementDAO paiementDAO, EleveDAO eleveDAO, InscriptionDAO inscriptionDAO,
                           ClasseScolaireDAO classeScolaireDAO, Function<Connection, String> generateurReference,
                           Supplier<Connection> connexionSupplier, Supplier<Set<String>> fournisseurRoles) {
        this(paiementDAO, eleveDAO, inscriptionDAO, classeScolaireDAO, generateurReference, connexionSupplier,
                fournisseurRoles, null);
    }

    /**
     * Constructeur avec confirmation par mot de passe injectable.
     */
    public PaiementService(PaiementDAO paiementDAO, EleveDAO eleveDAO, InscriptionDAO inscriptionDAO,
                           ClasseScolaireDAO classeScolaireDAO, Function<Connection, String> generateurReference,
                           Supplier<Connection> connexionSupplier, Supplier<Set<String>> fournisseurRoles,
                           ConfirmationParMotDePasse confirmation) {
        // Defaults are chosen here, so every shorter constructor that passes null gets the
        // session's password check.
        this.confirmation = confirmation != null ? confirmation : ConfirmationParMotDePasse.deLaSession();
        this.paiementDAO = paiementDAO;
        this.eleveDAO = eleveDAO;
        this.inscriptionDAO = inscriptionDAO;
        this.classeScolaireDAO = classeScolaireDAO;
        // A null generator falls back to genererReferenceParDefaut, which numbers with the given
        // connection when it gets one.
        this.generateurReference = generateurReference != null ? generateurReference : this::genererReferenceParDefaut;
        // No default: a null supplier fails only in the methods that open their own transaction.
        this.connexionSupplier = connexionSupplier;
        // The default reads the logged-in user's roles on each call, so a role change applies
        // without rebuilding the service.
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
    }

    // ---------------------------------------------------------------------------
    // Gestion des paiements (CRUD)
    // ---------------------------------------------------------------------------

    /**
     * Enregistre un nouveau paiement.
     */
    public Paiement enregistrerPaiement(Paiement paiement) {
        // The permission check comes before any validation or database read.
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.PAIEMENTS);
        if (paiement.getMontant() <= 0) {
            throw new ServiceException(Messages.texte("service.paiement.montantInvalide"));
        }
        if (paiement.getTypePaiement() == null || paiement.getTypePaiement().isBlank()) {
            throw new ServiceException(Messages.texte("service.paiement.typeObligatoire"));
        }
        // Month 0 means "no month"; any other value must lie in 1..12, so 13 or -1 is refused.
        if (paiement.getMois() != 0 && (paiement.getMois() < MOIS_MIN || paiement.getMois() > MOIS_MAX)) {
            throw new ServiceException(Messages.texte("service.paiement.moisHorsBornes", MOIS_MIN, MOIS_MAX));
        }

        Eleve eleve = eleveDAO.getEleveById(paiement.getIdEleve());
        if (eleve == null) {
            throw new ServiceException(Messages.texte("service.eleve.introuvable", paiement.getIdEleve()));
        }
        Inscription inscription = inscriptionDAO.getInscriptionById(paiement.getIdInscription());
        if (inscription == null) {
            throw new ServiceException(Messages.texte("service.paiement.inscriptionIntrouvable",
                    paiement.getIdInscription()));
        }
        // Stops a payment for one pupil from being booked against another pupil's inscription.
        if (inscription.getIdEleve() != paiement.getIdEleve()) {
            throw new ServiceException(Messages.texte("service.paiement.inscriptionAutreEleve"));
        }
        // Runs before the duplicate and ceiling checks, so SCOLARITE_ANNUELLE and monthly
        // SCOLARITE on an annual class are refused whatever the amount.
        refuserScolariteHorsModalite(paiement.getTypePaiement(), inscription);

        // Only typed monthly payments other than SCOLARITE are unique per month; SCOLARITE may be
        // paid in several parts for one month and is bounded by verifierPlafondScolarite instead.
        if (paiement.getMois() != 0
                && !TYPE_SCOLARITE.equals(paiement.getTypePaiement())
                // Le doublon se cherche dans l'inscription (donc l'année) : chaque année a son mois d'octobre.
                && paiementDAO.getPaiementsByInscriptionId(paiement.getIdInscription()).stream().anyMatch(p ->
                        p.getMois() == paiement.getMois() && paiement.getTypePaiement().equals(p.getTypePaiement()))) {
            throw new ServiceException(Messages.texte("service.paiement.doublonPourMois",
                    paiement.getTypePaiement(), paiement.getMois()));
        }

        // Checked last, after the cheaper validations, because it reads the class and the amounts
        // already paid.
        verifierPlafondScolarite(paiement, inscription);

        paiement.setDatePaiement(HorodatageEvenement.completer(paiement.getDatePaiement()));
        if (paiement.getReference() == null || paiement.getReference().isBlank()) {
            // Only filled when the screen left the reference empty; a reference supplied by the
            // caller is kept as is.
            paiement.setReference(generateurReference.apply(null));
        }

        // The audit runs only after a successful save, so paiement.getId() is the stored id.
        if (!paiementDAO.savePaiement(paiement)) {
            throw new ServiceException(Messages.texte("service.paiement.echecEnregistrement"));
        }

        // Détail de l'audit : montant, type, référence, élève et mois éventuel.
        AuditService.journaliser("PAIEMENT_CREE", "paiement", paiement.getId(),
                "Paiement de " + formaterMontant(paiement.getMontant())
                        + " (" + paiement.getTypePaiement()
                        + ", réf. " + paiement.getReference() + ")"
                        + " — élève #" + paiement.getIdEleve()
                        + (paiement.getMois() != 0 ? ", mois " + paiement.getMois() : "") + ".");
        return paiement;
    }

    /**
     * Refuse un paiement de scolarité mensuelle dont le montant dépasse le
     * reste dû du mois, recalculé par le service.
     */
    private void verifierPlafondScolarite(Paiement paiement, Inscription inscription) {
        // No ceiling when there is no month or the type is not SCOLARITE.
        if (paiement.getMois() == 0 || !TYPE_SCOLARITE.equals(paiement.getTypePaiement())) {
            return;
        }
        ClasseScolaire classe = classeScolaireDAO.findById(inscription.getIdClasse());
        // A missing class or a monthly fee of zero or less disables the ceiling instead of
        // refusing every amount.
        if (classe == null || classe.getMontantMensualite() <= 0) {
            return;
        }
        // The remaining amount is computed for the inscription's year, not the current one.
        // Example: fee 10000 and 7000 already paid leaves 3000, so 3000 passes and 3001 is
        // refused.
        double resteDu = getMontantDuMois(classe.getMontantMensualite(), paiement.getIdEleve(),
                paiement.getMois(), inscription.getIdAnnee());
        if (paiement.getMontant() > resteDu) {
            // When the month is already fully paid, the remaining amount is 0 and the "solde"
            // message is used instead of the partial one.
            throw new ServiceException(Messages.texte(
                    resteDu <= 0
                            ? "service.paiement.montantDepasseResteDu.solde"
                            : "service.paiement.montantDepasseResteDu.partiel",
                    formaterMontant(paiement.getMontant()),
                    formaterMontant(resteDu)));
        }
    }

    /**
     * Met à jour un paiement existant.
     */
    public void modifierPaiement(Paiement paiement) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.PAIEMENTS,
                PermissionService.Action.MODIFIER);
        // The stored row is read first so the audit can show the old amount and the stored
        // reference.
        Paiement paiementExistant = paiementDAO.getPaiementById(paiement.getId());
        if (paiementExistant == null) {
            throw new ServiceException(Messages.texte("service.paiement.introuvable", paiement.getId()));
        }
        // Unlike creation, only the amount is validated here; type, month and inscription are
        // passed to the DAO as received.
        if (paiement.getMontant() <= 0) {
            throw new ServiceException(Messages.texte("service.paiement.montantInvalide"));
        }

        paiement.setDatePaiement(HorodatageEvenement.reviser(
                paiement.getDatePaiement(), paiementExistant.getDatePaiement()));
        if (!paiementDAO.updatePaiement(paiement)) {
            throw new ServiceException(Messages.texte("service.paiement.echecMiseAJour"));
        }
        AuditService.journaliser("PAIEMENT_MODIFIE", "paiement", paiement.getId(),
                "Modification du paiement réf. " + paiementExistant.getReference()
                        + " — montant " + formaterMontant(paiementExistant.getMontant())
                        + " -> " + formaterMontant(paiement.getMontant()) + ".");
    }

    /**
     * Supprime définitivement un paiement, avec toutes les lignes du même
     * versement, après confirmation par mot de passe. L'audit conserve les
     * détails financiers (référence, élève, type, montant, mois, date).
     */
    public void supprimerPaiement(int id, String motDePasse) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.PAIEMENTS,
                PermissionService.Action.SUPPRIMER);
        // The password is checked before the payment is looked up, so a wrong password is refused
        // even for an unknown id.
        confirmation.exiger(motDePasse);
        Paiement paiement = paiementDAO.getPaiementById(id);
        if (paiement == null) {
            throw new ServiceException(Messages.texte("service.paiement.introuvable", id));
        }
        // Deletion covers every row of the same payment, not only the requested id; the audit
        // still records the requested id.
        List<Paiement> lignes = listerPaiementsDuVersement(paiement);
        List<Integer> ids = lignes.stream().map(Paiement::getId).toList();
        // Failure is raised only when no row at all was deleted.
        if (paiementDAO.supprimerDefinitivement(ids) == 0) {
            throw new ServiceException(Messages.texte("service.paiement.echecSuppression"));
        }
        // The audited amount is the sum of all deleted rows, not the single row that was
        // requested.
        double total = lignes.stream().mapToDouble(Paiement::getMontant).sum();
        StringBuilder detail = new StringBuilder("Paiement réf. ")
                .append(paiement.getReference())
                .append(" effacé définitivement de la base")
                .append(" — élève n° ").append(paiement.getIdEleve())
                .append(", ").append(paiement.getTypePaiement())
                .append(", ").append(formaterMontant(total));
        // Several rows list all their months; a single row shows its month only when it is not 0.
        if (lignes.size() > 1) {
            detail.append(", versement de ").append(lignes.size()).append(" lignes (mois ")
                    .append(lignes.stream().map(l -> String.valueOf(l.getMois())).collect(Collectors.joining(", ")))
                    .append(')');
        } else if (paiement.getMois() > 0) {
            detail.append(", mois ").append(paiement.getMois());
        }
        detail.append(", encaissé le ").append(paiement.getDatePaiement()).append('.');
        AuditService.journaliser("PAIEMENT_SUPPRIME", "paiement", id, detail.toString());
    }

    /**
     * Récupère un paiement par son identifiant.
     */
    public Paiement getPaiementById(int id) {
        return paiementDAO.getPaiementById(id);
    }

    // ---------------------------------------------------------------------------
    // Recherches
    // ---------------------------------------------------------------------------

    public List<Paiement> listerPaiements() {
        return paiementDAO.getAllPaiements();
    }

    public List<Paiement> listerPaiementsParEleve(int idEleve) {
        return paiementDAO.getPaiementsByEleveId(idEleve);
    }

    public List<Paiement> listerPaiementsParInscription(int idInscription) {
        return paiementDAO.getPaiementsByInscriptionId(idInscription);
    }

    public List<Paiement> listerPaiementsParType(String typePaiement) {
        return paiementDAO.getPaiementsByType(typePaiement);
    }

    /** Toutes les lignes constitutives du même versement, reconstituées depuis la BD. */
    public List<Paiement> listerPaiementsDuVersement(Paiement paiement) {
        // Without a payment reference, the payment stands alone, so the list always holds at least
        // the given payment.
        if (paiement.getReferenceVersement() == null || paiement.getReferenceVersement().isBlank()) {
            return List.of(paiement);
        }
        List<Paiement> lignes = paiementDAO.getPaiementsDuVersement(paiement.getReferenceVersement());
        // An unmatched payment reference also falls back to the given payment, so the result is
        // never empty.
        return lignes.isEmpty() ? List.of(paiement) : lignes;
    }

    /**
     * Reconstitue le versement portant le numéro de reçu {@code numero}.
     *
     * @return les lignes du versement portant ce numéro de reçu ; vide si
     *         le numéro est vide ou si aucune ligne ne le porte
     */
    public List<Paiement> listerPaiementsDuRecu(String numero) {
        if (numero == null || numero.isBlank()) {
            return List.of();
        }
        // The receipt number is stripped of surrounding spaces; the first matching row is then
        // expanded to its whole payment.
        List<Paiement> lignes = paiementDAO.getPaiementsParNumeroDeRecu(numero.strip());
        return lignes.isEmpty() ? List.of() : listerPaiementsDuVersement(lignes.get(0));
    }

    // ---------------------------------------------------------------------------
    // Historique filtré et paginé
    // ---------------------------------------------------------------------------

    /**
     * Une page de versements conforme aux critères.
     *
     * @param recherche saisie libre, découpée en mots
     */
    public List<PaiementDeLHistorique> historique(String recherche, FiltrePaiements filtre,
                                                  int debut, int nombre) {
        return paiementDAO.historique(RechercheEleve.mots(recherche), filtre, debut, nombre);
    }

    /**
     * Total global des versements correspondant aux critères.
     */
    public TotalDesPaiements totalHistorique(String recherche, FiltrePaiements filtre) {
        return paiementDAO.totalHistorique(RechercheEleve.mots(recherche), filtre);
    }

    /**
     * Totaux regroupés selon {@code regroupement}, calculés en base sur
     * l'historique correspondant aux critères.
     */
    public List<TotalDesPaiements> totauxHistorique(String recherche, FiltrePaiements filtre,
                                                    TotalDesPaiements.Regroupement regroupement, int limite) {
        return paiementDAO.totauxHistorique(RechercheEleve.mots(recherche), filtre, regroupement, limite);
    }

    public List<Paiement> listerPaiementsParMois(int mois) {
        return paiementDAO.getPaiementsByMois(mois);
    }

    // ---------------------------------------------------------------------------
    // Calculs et agrégations
    // ---------------------------------------------------------------------------

    /**
     * Somme des montants payés pour un élève.
     */
    public double calculerMontantTotalPaye(int idEleve) {
        return paiementDAO.getMontantTotalByEleve(idEleve);
    }

    /**
     * Indique si un paiement existe déjà pour le couple
     * (élève, type de paiement, mois).
     */
    public boolean estDejaPayePourMois(int idEleve, String typePaiement, int mois) {
        // The search spans every year for this pupil and month, not one inscription. A null
        // typePaiement throws a NullPointerException as soon as a row is found.
        return paiementDAO
                .getPaiementsByEleveIdAndMois(idEleve, mois)
                .stream()
                .anyMatch(p -> typePaiement.equals(p.getTypePaiement()));
    }

    /**
     * Produit une référence lisible par défaut si l'écran n'en propose aucune.
     */
    private String genererReferenceParDefaut(Connection connexion) {
        // Calendar year of the system clock, not the school year.
        int annee = Year.now().getValue();
        int numero = connexion != null
                ? GenerateurNumeroUnique.prochainNumero(connexion, "PAIEMENT")
                : GenerateurNumeroUnique.prochainNumero("PAIEMENT");
        // Number 42 gives "PAY-<year>-00042"; numbers above 99999 print with more digits.
        return "PAY-" + annee + "-" + String.format("%05d", numero);
    }

    /**
     * Montant total des paiements d'une année scolaire.
     */
    public double getMontantParAnnee(int idAnnee) {
        return paiementDAO.getMontantTotalByAnnee(idAnnee);
    }

    /**
     * Montant effectivement versé pour un mois scolaire donné.
     */
    public double getMontantPayeMois(int idEleve, int mois, int idAnnee) {
        return paiementDAO.getMontantPayeParEleveMoisEtAnnee(idEleve, mois, idAnnee);
    }

    /**
     * Reste dû pour un mois scolaire : mensualité attendue moins versements.
     * Jamais négatif.
     */
    public double getMontantDuMois(double montantAttendu, int idEleve, int mois, int idAnnee) {
        double montantPaye = getMontantPayeMois(idEleve, mois, idAnnee);
        // Clamped at zero. Example: 15000 expected and 20000 paid gives 0, not -5000.
        return Math.max(0, montantAttendu - montantPaye);
    }

    /**
     * Indique si un élève est entièrement en règle pour un mois scolaire.
     */
    public boolean estEnRegleMois(double montantAttendu, int idEleve, int mois, int idAnnee) {
        // True once the remaining amount reaches zero, including when more than expected was paid.
        return getMontantDuMois(montantAttendu, idEleve, mois, idAnnee) <= 0;
    }

    /**
     * Compte les élèves non en règle pour un mois scolaire donné.
     */
    public int compterElevesNonEnRegleMois(int mois, int idAnnee) {
        return paiementDAO.compterElevesNonEnRegleMois(mois, idAnnee);
    }

    /**
     * Versements de scolarité de l'année :
     * id élève → mois → montant total encaissé.
     */
    public Map<Integer, Map<Integer, Double>> getMontantsPayesParEleveEtMois(int idAnnee) {
        return paiementDAO.getMontantsScolaritePayesParEleveEtMois(idAnnee);
    }

    /**
     * Enregistre UN encaissement couvrant un ou plusieurs mois scolaires,
     * imputé sur les mois sélectionnés dans une seule transaction.
     *
     * @param idEleve              identifiant de l'élève
     * @param idInscription        inscription de l'élève
     * @param idAnnee              année scolaire concernée
     * @param montantMensualite    mensualité attendue par mois
     * @param moisSelectionnes     mois scolaires à régler
     * @param montantVerse         montant total versé (> 0)
     * @param datePaiement         date commune à tous les paiements du lot
     * @param modePaiement         mode commun à tous les paiements du lot
     * @return le récapitulatif complet de l'opération
     * @throws ServiceException si une validation métier est violée
     */
    public ResultatPaiementMensualites enregistrerPaiementMensualites(int idEleve,
                                                                      int idInscription,
                                                                      int idAnnee,
                                                                      double montantMensualite,
                                                                      List<Integer> moisSelectionnes,
                                                                      double montantVerse,
                                                                      LocalDate datePaiement,
                                                                      String modePaiement) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.PAIEMENTS);
        // A null or empty month list is refused before any database access.
        if (moisSelectionnes == null || moisSelectionnes.isEmpty()) {
            throw new ServiceException(Messages.texte("service.paiement.aucunMoisSelectionne"));
        }
        if (montantVerse <= 0) {
            throw new ServiceException(Messages.texte("service.paiement.montantVerseInvalide"));
        }
        if (eleveDAO.getEleveById(idEleve) == null) {
            throw new ServiceException(Messages.texte("service.eleve.introuvable", idEleve));
        }
        Inscription inscriptionPayee = inscriptionDAO.getInscriptionById(idInscription);
        if (inscriptionPayee == null) {
            throw new ServiceException(Messages.texte("service.paiement.inscriptionIntrouvable",
                    idInscription));
        }
        // Refuses this path for annual classes; the type is fixed to SCOLARITE because every row
        // it creates is monthly schooling.
        refuserScolariteHorsModalite(TYPE_SCOLARITE, inscriptionPayee);

        // The timestamp is set once, before the transaction, so all rows of the payment share it.
        LocalDateTime date = HorodatageEvenement.horodater(datePaiement);
        ResultatPaiementMensualites resultat;
        // The inscription is locked before any month is imputed, so two concurrent multi-month
        // payments for the same inscription run one after the other and each sees the other's
        // committed rows.
        try (Connection connexion = connexionSupplier.get()) {
            try {
                connexion.setAutoCommit(false);
                // False means the inscription disappeared between the read above and the lock; the
                // same not-found message is reused.
                if (!inscriptionDAO.verrouillerPourMiseAJour(connexion, idInscription)) {
                    throw new ServiceException(Messages.texte("service.paiement.inscriptionIntrouvable",
                            idInscription));
                }
                resultat = ImputationMensualites.imputer(connexion, paiementDAO, generateurReference, idEleve,
                        idInscription, idAnnee, montantMensualite, moisSelectionnes, montantVerse, date,
                        modePaiement, null);
                connexion.commit();
            } catch (RuntimeException | SQLException e) {
                try {
                    connexion.rollback();
                } catch (SQLException erreurRollback) {
                    // A failing rollback is attached to the original exception instead of
                    // replacing it, so the first cause stays visible.
                    e.addSuppressed(erreurRollback);
                }
                // Business refusals raised inside the transaction reach the caller unchanged after
                // the rollback; only technical failures are wrapped with the multi-month message.
                if (e instanceof ServiceException serviceException) {
                    throw serviceException;
                }
                throw new ServiceException(
                        Messages.texte("service.paiement.erreurTechniqueMultiMois", e.getMessage()), e);
            } finally {
                // Autocommit is put back whatever the outcome, so the connection is not closed in
                // manual-commit mode; a failure here is only logged so it never hides the original
                // exception or a successful commit.
                try {
                    connexion.setAutoCommit(true);
                } catch (SQLException ignoree) {
                    logger.warn("Impossible de restaurer l'autocommit après enregistrerPaiementMensualites()", ignoree);
                }
            }
        } catch (SQLException e) {
            throw new ServiceException(
                    Messages.texte("service.paiement.connexionImpossibleMultiMois", e.getMessage()), e);
        }
        // The audit id is null because one payment can create several rows. The entry is written
        // after the commit, so an audit failure leaves the payment in place.
        AuditService.journaliser("PAIEMENT_CREE", "paiement", null,
                "Versement de " + formaterMontant(montantVerse)
                        + " réparti sur " + resultat.getPaiementsEnregistres().size()
                        + " mois — élève #" + idEleve + ", inscription #" + idInscription + ".");
        return resultat;
    }

    private void refuserScolariteHorsModalite(String typePaiement, Inscription inscription) {
        // Annual payments must go through enregistrerVersementAnnuel, which locks the inscription
        // and applies RegleVersementAnnuel.
        if ("SCOLARITE_ANNUELLE".equals(typePaiement)) {
            throw new ServiceException(Messages.texte("service.paiement.annuel.parSonOnglet"));
        }
        if (!TYPE_SCOLARITE.equals(typePaiement)) {
            return;
        }
        ClasseScolaire classe = classeScolaireDAO.findById(inscription.getIdClasse());
        // A class that cannot be found does not block the payment.
        if (classe != null && classe.estAnnuelle()) {
            throw new ServiceException(Messages.texte("service.paiement.annuel.pasDeMensualite", classe.getNom()));
        }
    }

    // ---------------------------------------------------------------------------
    // Scolarité en versements annuels
    // ---------------------------------------------------------------------------

    /**
     * État de la scolarité annuelle d'un élève pour l'année de la classe :
     * montant annuel, premier versement, versements effectués et total versé.
     */
    public SituationScolariteAnnuelle situationScolariteAnnuelle(int idEleve, ClasseScolaire classe) {
        // Payments are looked up by pupil and the class's year, not by inscription.
        List<Paiement> versements = paiementDAO.getVersementsAnnuels(idEleve, classe.getIdAnnee());
        double totalVerse = versements.stream().mapToDouble(Paiement::getMontant).sum();
        return new SituationScolariteAnnuelle(classe.getMontantAnnuel(),
                classe.getMontantPremierVersement(), versements, totalVerse);
    }

    /**
     * Total versé au titre de la scolarité annuelle par chaque élève de l'année.
     */
    public Map<Integer, Double> getMontantsScolariteAnnuellePayesParEleve(int idAnnee) {
        return paiementDAO.getMontantsScolariteAnnuellePayesParEleve(idAnnee);
    }

    /**
     * Enregistre UN versement au titre de la scolarité annuelle.
     *
     * @throws ServiceException si la classe n'est pas annuelle ou si
     *                          {@link RegleVersementAnnuel} refuse le versement
     */
    public Paiement enregistrerVersementAnnuel(int idEleve, int idInscription, double montant,
                                               LocalDate datePaiement, String modePaiement) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.PAIEMENTS);
        if (montant <= 0) {
            throw new ServiceException(Messages.texte("service.paiement.montantInvalide"));
        }
        if (eleveDAO.getEleveById(idEleve) == null) {
            throw new ServiceException(Messages.texte("service.eleve.introuvable", idEleve));
        }
        Inscription inscription = inscriptionDAO.getInscriptionById(idInscription);
        if (inscription == null) {
            throw new ServiceException(Messages.texte("service.paiement.inscriptionIntrouvable",
                    idInscription));
        }
        // Same guard as in enregistrerPaiement: the inscription must belong to this pupil.
        if (inscription.getIdEleve() != idEleve) {
            throw new ServiceException(Messages.texte("service.paiement.inscriptionAutreEleve"));
        }
        ClasseScolaire classe = classeScolaireDAO.findById(inscription.getIdClasse());
        // A class that cannot be found is refused here, unlike refuserScolariteHorsModalite, which
        // lets it through.
        if (classe == null || !classe.estAnnuelle()) {
            throw new ServiceException(Messages.texte("service.paiement.annuel.classeNonAnnuelle"));
        }
        // L'inscription est verrouillée dans la transaction BD avant le calcul du déjà-versé.
        LocalDateTime instant = HorodatageEvenement.horodater(datePaiement);
        // Created outside the transaction so the audit below can read the id and reference that
        // saving assigned.
        Paiement versement = new Paiement();
        try (Connection connexion = connexionSupplier.get()) {
            try {
                connexion.setAutoCommit(false);
                // The inscription row is locked in this transaction before the amount already paid
                // is read.
                if (!inscriptionDAO.verrouillerPourMiseAJour(connexion, idInscription)) {
                    throw new ServiceException(Messages.texte("service.paiement.inscriptionIntrouvable",
                            idInscription));
                }
                // The amount already paid is read on the locked transaction's connection, after
                // the lock, so RegleVersementAnnuel checks against a total that a concurrent
                // annual payment cannot change before this commit.
                double dejaVerse = paiementDAO.getMontantScolariteAnnuellePaye(
                        connexion, idEleve, inscription.getIdAnnee());
                RegleVersementAnnuel.verifier(classe, dejaVerse, montant);
                versement.setIdEleve(idEleve);
                versement.setIdInscription(idInscription);
                versement.setTypePaiement("SCOLARITE_ANNUELLE");
                // Month 0 marks a payment not tied to any month, which keeps it out of the monthly
                // ceiling and duplicate checks.
                versement.setMois(0);
                versement.setMontant(montant);
                versement.setDatePaiement(instant);
                versement.setModePaiement(modePaiement);
                // The generator gets the transaction's connection here, unlike
                // enregistrerPaiement, which passes null and lets the default generator number
                // without it.
                versement.setReference(generateurReference.apply(connexion));
                if (!paiementDAO.savePaiement(connexion, versement)) {
                    throw new ServiceException(Messages.texte("service.paiement.echecEnregistrement"));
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
                // Every technical failure, from the transaction or from closing the connection,
                // ends in the same annual-payment message with the cause attached.
                throw new ServiceException(Messages.texte("service.paiement.annuel.echecTechnique"), e);
            } finally {
                try {
                    connexion.setAutoCommit(true);
                } catch (SQLException ignoree) {
                    logger.warn("Impossible de restaurer l'autocommit après enregistrerVersementAnnuel()",
                            ignoree);
                }
            }
        } catch (SQLException e) {
            throw new ServiceException(Messages.texte("service.paiement.annuel.echecTechnique"), e);
        }
        AuditService.journaliser("PAIEMENT_CREE", "paiement", versement.getId(),
                "Versement annuel de " + formaterMontant(montant)
                        + " (réf. " + versement.getReference() + ")"
                        + " — élève #" + idEleve + ", inscription #" + idInscription + ".");
        return versement;
    }

    /** Formate un montant pour l'audit. */
    static String formaterMontant(double montant) {
        // Uses a space as the thousands separator.
        return FormatMonnaie.formater(montant, ' ');
    }

}
