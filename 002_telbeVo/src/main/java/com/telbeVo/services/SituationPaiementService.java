package com.telbeVo.services;

import com.telbeVo.dao.ClasseScolaireDAO;
import com.telbeVo.dao.EleveDAO;
import com.telbeVo.dao.daoImpl.ClasseScolaireDAOImpl;
import com.telbeVo.dao.daoImpl.EleveDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.services.dto.DettesAnnuelles;
import com.telbeVo.services.dto.LigneDetteAnnuelle;
import com.telbeVo.services.dto.LigneSituationMensuelle;
import com.telbeVo.services.dto.LigneSituationPaiement;
import com.telbeVo.services.dto.SituationPaiement;
import com.telbeVo.services.dto.SituationScolariteAnnuelle;
import com.telbeVo.utils.CalendrierScolaire;

import java.util.ArrayList;
import java.util.List;

/**
 * Calcule la situation de la scolarité d'une classe pour un mois donné :
 * pour chaque élève, le montant dû et s'il est en règle.
 *
 * <p>C'est la logique métier du rapport « paiements scolarité » : elle dit QUI a
 * payé et QUI est en retard.</p>
 */
public class SituationPaiementService {

    /** Mois civil minimal/maximal pour la validation des paramètres. */
    private static final int MOIS_MIN = 1;
    private static final int MOIS_MAX = 12;

    private final ClasseScolaireDAO classeScolaireDAO;
    private final EleveDAO eleveDAO;
    private final PaiementService paiementService;

    /** Constructeur de production : câble les DAO réels et le PaiementService par défaut. */
    public SituationPaiementService() {
        // Production wiring. The other constructor takes both DAOs and the PaiementService
        // directly.
        this(new ClasseScolaireDAOImpl(), new EleveDAOImpl(), new PaiementService());
    }

    /** Constructeur d'injection des dépendances. */
    public SituationPaiementService(ClasseScolaireDAO classeScolaireDAO, EleveDAO eleveDAO,
                                    PaiementService paiementService) {
        this.classeScolaireDAO = classeScolaireDAO;
        this.eleveDAO = eleveDAO;
        this.paiementService = paiementService;
    }

    /**
     * Calcule la situation pour un mois donné. Les classes mensuelles utilisent
     * le montant dû du mois ; les classes à montant annuel, le solde annuel
     * restant. Les classes sans montant renseigné ne sont pas comptées — voir
     * {@link SituationPaiement#isAuMoinsUneClasseSansMensualite()}.
     *
     * @param idAnnee  id de l'année scolaire concernée
     * @param idClasse {@code null} pour toutes les classes de l'année, ou l'id d'une
     *                 classe précise
     * @param mois     mois civil 1..12
     * @return la situation, jamais {@code null}
     * @throws ServiceException si le mois est hors bornes ou la classe est introuvable
     */
    public SituationPaiement calculerSituation(int idAnnee, Integer idClasse, int mois) {
        // Only calculerSituation validates the month; calculerDettes uses moisConsideres as given.
        if (mois < MOIS_MIN || mois > MOIS_MAX) {
            throw new ServiceException(Messages.texte("service.paiement.moisHorsBornes", MOIS_MIN, MOIS_MAX));
        }

        // Throws if idClasse is given but unknown. With null, a year without classes gives an
        // empty situation with zero totals.
        List<ClasseScolaire> classes = classesAExaminer(idAnnee, idClasse);

        double totalDu = 0;
        int nbElevesNonEnRegle = 0;
        boolean auMoinsUneClasseSansMensualite = false;
        List<LigneSituationPaiement> lignes = new ArrayList<>();
        // Chargée à la demande, une seule fois par appel : alimente les classes à
        // montant annuel ; aucune requête supplémentaire pour les classes mensuelles.
        java.util.Map<Integer, Double> versementsAnnuelsParEleve = null;

        for (ClasseScolaire classe : classes) {
            // For an annual class the mois argument plays no part; each line carries the remaining
            // yearly balance.
            if (classe.estAnnuelle()) {
                // Scolarité payée en une fois : l'élève doit le montant annuel ;
                // la ligne porte le SOLDE exigible (montant annuel − versé).
                if (classe.getMontantAnnuel() <= 0) {
                    // A zero or negative annual amount raises the same incompleteness flag as a
                    // monthly class without mensualite. Its pupils get no line at all.
                    auMoinsUneClasseSansMensualite = true;
                    continue;
                }
                // Loaded at the first annual class that has an amount, then reused for the rest of
                // this call.
                if (versementsAnnuelsParEleve == null) {
                    versementsAnnuelsParEleve =
                            paiementService.getMontantsScolariteAnnuellePayesParEleve(idAnnee);
                }
                for (Eleve eleve : eleveDAO.findByClasseIdAndAnneeScolaireId(classe.getId(), idAnnee)) {
                    // Example: annual 150000 with 100000 paid gives reste 50000. With 160000 paid,
                    // Math.max gives 0, so an overpayment never shows as negative debt.
                    double reste = Math.max(0,
                            classe.getMontantAnnuel()
                                    - versementsAnnuelsParEleve.getOrDefault(eleve.getId(), 0.0));
                    boolean enRegle = reste <= 0;
                    if (!enRegle) {
                        nbElevesNonEnRegle++;
                        totalDu += reste;
                    }
                    lignes.add(new LigneSituationPaiement(
                            eleve.getNom(), eleve.getPrenom(), eleve.getTelephoneTuteur(),
                            classe.getNom(), enRegle, reste));
                }
                continue;
            }
            if (classe.getMontantMensualite() <= 0) {
                auMoinsUneClasseSansMensualite = true;
                continue;
            }
            for (Eleve eleve : eleveDAO.findByClasseIdAndAnneeScolaireId(classe.getId(), idAnnee)) {
                // The amount due for the month comes from PaiementService. The pupil is en regle
                // when it is zero or less.
                double montantDu = paiementService.getMontantDuMois(
                        classe.getMontantMensualite(), eleve.getId(), mois, idAnnee);
                boolean enRegle = montantDu <= 0;
                if (!enRegle) {
                    nbElevesNonEnRegle++;
                    totalDu += montantDu;
                }
                lignes.add(new LigneSituationPaiement(
                        eleve.getNom(), eleve.getPrenom(), eleve.getTelephoneTuteur(),
                        classe.getNom(), enRegle, montantDu));
            }
        }
        // totalDu and the count cover only unpaid pupils, but paid pupils still have a line.
        return new SituationPaiement(lignes, totalDu, nbElevesNonEnRegle, auMoinsUneClasseSansMensualite);
    }

    /**
     * Ne garde, de {@link #calculerSituation(int, Integer, int)}, que les lignes
     * des élèves qui ne sont pas en règle ; les totaux sont ceux de la situation
     * complète.
     *
     * @param idClasse {@code null} pour toutes les classes de l'année, ou l'id d'une classe précise
     * @param mois     mois civil 1..12
     * @return impayés seuls, jamais {@code null}
     * @throws ServiceException si le mois est hors bornes ou la classe introuvable
     */
    public SituationPaiement listerImpayes(int idAnnee, Integer idClasse, int mois) {
        // Totals are reused from the full computation. They already sum only unpaid lines, so they
        // agree with the filtered list.
        SituationPaiement situationComplete = calculerSituation(idAnnee, idClasse, mois);
        List<LigneSituationPaiement> impayes = situationComplete.getLignes().stream()
                .filter(ligne -> !ligne.isEnRegle())
                .toList();
        return new SituationPaiement(impayes,
                situationComplete.getTotalDu(),
                situationComplete.getNbElevesNonEnRegle(),
                situationComplete.isAuMoinsUneClasseSansMensualite());
    }

    /**
     * Calcule la dette AGREGEE de chaque eleve sur les mois payables de l'annee
     * ({@link CalendrierScolaire#MOIS_PAYABLES}) : pour une classe mensuelle, la
     * somme, mois par mois, de « mensualite − deja paye ce mois-la » ; pour une
     * classe annuelle, le solde annuel restant.
     *
     * @param idAnnee  id de l'annee scolaire
     * @param idClasse {@code null} pour toutes les classes de l'annee
     * @return une ligne PAR ELEVE, avec son total du ; totaux agreges ;
     *         jamais {@code null}
     * @throws ServiceException si la classe est introuvable
     */
    public DettesAnnuelles calculerDettesAnnuelles(int idAnnee, Integer idClasse) {
        return calculerDettes(idAnnee, idClasse, CalendrierScolaire.MOIS_PAYABLES);
    }

    /**
     * Meme calcul que {@link #calculerDettesAnnuelles(int, Integer)}, restreint a la
     * liste des mois fournie.
     *
     * @param mois mois civils 1..12 a sommer
     */
    public DettesAnnuelles calculerDettesSurLesMois(int idAnnee, Integer idClasse, List<Integer> mois) {
        // The months are summed exactly as listed, so a month listed twice is counted twice.
        return calculerDettes(idAnnee, idClasse, mois);
    }

    /**
     * Compte les eleves en dette sur la periode : un eleve est debiteur si sa
     * dette agregee sur ces mois est strictement positive (voir
     * {@link #calculerDettes}).
     *
     * @param moisConsideres mois civils 1..12 a prendre en compte (liste vide ou {@code null} → 0)
     * @return le nombre d'eleves en retard sur la periode (≥ 0)
     */
    public int compterElevesNonEnRegleSurLesMois(int idAnnee, List<Integer> moisConsideres) {
        // Returns before any query when there is no month to consider.
        if (moisConsideres == null || moisConsideres.isEmpty()) return 0;
        return calculerDettes(idAnnee, null, moisConsideres).getNbElevesDebiteurs();
    }

    /**
     * Socle commun : applique la regle par eleve (annuelle → montant annuel − verse ;
     * mensuelle → somme des impayes sur {@code moisConsideres}).
     *
     * <p>Les classes d'un meme calcul peuvent melanger des montants mensuels et
     * annuels : on applique la bonne regle classe par classe.
     * Les classes dont le montant applicable n'est pas renseigne ne sont pas
     * comptees et levent le drapeau d'incompletude.</p>
     */
    private DettesAnnuelles calculerDettes(int idAnnee, Integer idClasse, List<Integer> moisConsideres) {
        List<ClasseScolaire> classes = classesAExaminer(idAnnee, idClasse);
        // Loaded once up front, even when every class turns out to be annual.
        java.util.Map<Integer, java.util.Map<Integer, Double>> paiementsParEleve =
                paiementService.getMontantsPayesParEleveEtMois(idAnnee);
        java.util.Map<Integer, Double> versementsAnnuelsParEleve = null;

        double totalDu = 0;
        int nbElevesDebiteurs = 0;
        boolean auMoinsUneClasseSansMensualite = false;
        List<LigneDetteAnnuelle> lignes = new ArrayList<>();

        for (ClasseScolaire classe : classes) {
            if (classe.estAnnuelle()) {
                if (classe.getMontantAnnuel() <= 0) {
                    auMoinsUneClasseSansMensualite = true;
                    continue;
                }
                // La « dette des mois consideres » d'une classe annuelle est SON
                // SOLDE EXIGIBLE (montant annuel − verse, jamais negatif).
                if (versementsAnnuelsParEleve == null) {
                    versementsAnnuelsParEleve =
                            paiementService.getMontantsScolariteAnnuellePayesParEleve(idAnnee);
                }
                double exigible = classe.getMontantAnnuel();
                for (Eleve eleve : eleveDAO.findByClasseIdAndAnneeScolaireId(classe.getId(), idAnnee)) {
                    double verse = versementsAnnuelsParEleve.getOrDefault(eleve.getId(), 0.0);
                    // Same rule as in calculerSituation: an overpayment counts as zero, never as
                    // credit.
                    double du = Math.max(0, exigible - verse);
                    if (du > 0) {
                        nbElevesDebiteurs++;
                        totalDu += du;
                    }
                    lignes.add(new LigneDetteAnnuelle(
                            eleve.getId(), classe.getId(),
                            eleve.getNom(), eleve.getPrenom(), eleve.getMatricule(),
                            classe.getNom(), eleve.getTelephoneTuteur(), du));
                }
                continue;
            }
            if (classe.getMontantMensualite() <= 0) {
                auMoinsUneClasseSansMensualite = true;
                continue;
            }
            for (Eleve eleve : eleveDAO.findByClasseIdAndAnneeScolaireId(classe.getId(), idAnnee)) {
                java.util.Map<Integer, Double> paiementsDeLEleve =
                        paiementsParEleve.getOrDefault(eleve.getId(), java.util.Map.of());
                double duSurLAnnee = 0;
                for (int mois : moisConsideres) {
                    double paye = paiementsDeLEleve.getOrDefault(mois, 0.0);
                    // Each month is capped at zero on its own, so overpaying one month does not
                    // cover another. Example: mensualite 10000, months 10 and 11, 12000 paid in 10
                    // and 4000 in 11 gives 0 + 6000 = 6000.
                    duSurLAnnee += Math.max(0, classe.getMontantMensualite() - paye);
                }
                // Une dette totale > 0 signifie l'eleve a au moins un impaye sur
                // les mois consideres.
                if (duSurLAnnee > 0) {
                    nbElevesDebiteurs++;
                    totalDu += duSurLAnnee;
                }
                lignes.add(new LigneDetteAnnuelle(
                        eleve.getId(), classe.getId(),
                        eleve.getNom(), eleve.getPrenom(), eleve.getMatricule(),
                        classe.getNom(), eleve.getTelephoneTuteur(), duSurLAnnee));
            }
        }
        return new DettesAnnuelles(lignes, totalDu, nbElevesDebiteurs,
                auMoinsUneClasseSansMensualite);
    }

    /** Resout la classe demandee, ou toutes les classes de l'annee. */
    private List<ClasseScolaire> classesAExaminer(int idAnnee, Integer idClasse) {
        // null means every class of the year; a given id is looked up on its own.
        if (idClasse == null) {
            return classeScolaireDAO.findByAnneeScolaire(idAnnee);
        }
        ClasseScolaire classe = classeScolaireDAO.findById(idClasse);
        if (classe == null) {
            throw new ServiceException(Messages.texte("service.classe.introuvable", idClasse));
        }
        // Single-element immutable list.
        return List.of(classe);
    }

    /**
     * Raccourci pour les indicateurs : nombre d'eleves en retard sur un mois donne,
     * delegue au {@link PaiementService}.
     *
     * @param mois mois civil 1..12
     * @return le nombre d'eleves en retard
     */
    public int compterElevesNonEnRegle(int idAnnee, int mois) {
        // Arguments are passed as (mois, idAnnee), the reverse of this method's own order.
        return paiementService.compterElevesNonEnRegleMois(mois, idAnnee);
    }

    /**
     * Situation de la scolarité annuelle d'un élève dans une classe :
     * montant dû, versé, solde.
     *
     * @return la situation annuelle
     * @throws ServiceException si la classe est introuvable
     */
    public SituationScolariteAnnuelle situationScolariteAnnuelle(int idEleve, int idClasse) {
        ClasseScolaire classe = classeScolaireDAO.findById(idClasse);
        if (classe == null) {
            throw new ServiceException(Messages.texte("service.classe.introuvable", idClasse));
        }
        return paiementService.situationScolariteAnnuelle(idEleve, classe);
    }

    /** Situation détaillée mois par mois d'un élève pour une année donnée. */
    public List<LigneSituationMensuelle> calculerSituationAnnuelleEleve(int idEleve, int idClasse, int idAnnee) {
        ClasseScolaire classe = classeScolaireDAO.findById(idClasse);
        if (classe == null) {
            throw new ServiceException(Messages.texte("service.classe.introuvable", idClasse));
        }
        // Classe à montant annuel : aucun mensuel à réclamer.
        double mensualiteReclamee = classe.estAnnuelle() ? 0 : classe.getMontantMensualite();
        List<LigneSituationMensuelle> lignes = new ArrayList<>();
        // One row per month of MOIS_PAYABLES, in that constant's order. A row is en regle when du
        // is zero or less.
        for (int mois : CalendrierScolaire.MOIS_PAYABLES) {
            double paye = paiementService.getMontantPayeMois(idEleve, mois, idAnnee);
            double du = paiementService.getMontantDuMois(mensualiteReclamee, idEleve, mois, idAnnee);
            lignes.add(new LigneSituationMensuelle(mois, paye, du, du <= 0));
        }
        return lignes;
    }
}
