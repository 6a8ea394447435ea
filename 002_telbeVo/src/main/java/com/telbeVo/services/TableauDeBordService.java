package com.telbeVo.services;

import com.telbeVo.dao.TableauDeBordDAO;
import com.telbeVo.dao.daoImpl.TableauDeBordDAOImpl;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.services.dto.EncaissementMois;
import com.telbeVo.services.dto.IndicateursAdministration;
import com.telbeVo.services.dto.IndicateursFinance;
import com.telbeVo.services.dto.IndicateursPedagogie;
import com.telbeVo.services.dto.IndicateursScolarite;
import com.telbeVo.services.dto.InfoSauvegarde;
import com.telbeVo.utils.CalendrierScolaire;

import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Calcule les indicateurs du tableau de bord : scolarité, finance, pédagogie et
 * administration, chacun chargé séparément.
 */
public class TableauDeBordService {

    private final TableauDeBordDAO tableauDeBordDAO;
    private final SituationPaiementService situationPaiementService;
    private final SauvegardeService sauvegardeService;

    public TableauDeBordService() {
        this(new TableauDeBordDAOImpl(), new SituationPaiementService(), new SauvegardeService());
    }

    public TableauDeBordService(TableauDeBordDAO tableauDeBordDAO,
                                SituationPaiementService situationPaiementService,
                                SauvegardeService sauvegardeService) {
        this.tableauDeBordDAO = tableauDeBordDAO;
        this.situationPaiementService = situationPaiementService;
        this.sauvegardeService = sauvegardeService;
    }

    /** Scolarité : effectifs par classe de l'année sur le mois donné. */
    public IndicateursScolarite chargerScolarite(int idAnnee, YearMonth mois) {
        LocalDateTime debut = mois.atDay(1).atStartOfDay();
        // The month is the half-open interval from its first instant to the first instant of the
        // next month, so its last day is fully counted.
        LocalDateTime debutSuivant = mois.plusMonths(1).atDay(1).atStartOfDay();
        return new IndicateursScolarite(tableauDeBordDAO.effectifsParClasse(idAnnee, debut, debutSuivant));
    }

    /** Finance : encaissements du mois et du précédent, élèves non en règle, dépenses et budget de l'année. */
    public IndicateursFinance chargerFinance(AnneeScolaire annee, YearMonth mois) {
        LocalDateTime debut = mois.atDay(1).atStartOfDay();
        LocalDateTime debutSuivant = mois.plusMonths(1).atDay(1).atStartOfDay();
        LocalDateTime debutPrecedent = mois.minusMonths(1).atDay(1).atStartOfDay();

        IndicateursFinance montants = tableauDeBordDAO.chargerFinance(
                annee.getId(), debutPrecedent, debut, debutSuivant);

        // Mois payables de l'année déjà échus au début du mois affiché.
        List<Integer> moisEchus = CalendrierScolaire.moisPayablesEchus(
                annee.getDateDebut(), annee.getDateFin(), mois.atDay(1));
        int nonEnRegle = situationPaiementService.compterElevesNonEnRegleSurLesMois(
                annee.getId(), moisEchus);

        // The count of students not in good standing comes from the payment service over elapsed
        // payable months. All other figures are copied from the DAO result.
        return new IndicateursFinance(
                montants.encaisseMois(), montants.encaisseMoisPrecedent(),
                nonEnRegle, montants.depensesAnnee(), montants.budgetAnnee(),
                montants.professeursEnAttenteRemuneration());
    }

    /**
     * Encaissements mois par mois sur une courbe continue.
     *
     * <p>Borne basse : mois de la rentrée (ou le plus ancien mois encaissé s'il est
     * antérieur). Borne haute : le mois demandé, sans dépasser la fin d'année (ou le
     * plus récent mois encaissé s'il est postérieur). Les mois sans encaissement valent
     * {@code 0}. Une liste vide est renvoyée si le mois demandé précède la plage de
     * recherche.
     */
    public List<EncaissementMois> chargerEncaissementsParMois(AnneeScolaire annee, YearMonth jusqua) {
        YearMonth rentree = YearMonth.from(annee.getDateDebut());
        YearMonth fin = YearMonth.from(annee.getDateFin());
        // La recherche déborde de quelques mois avant la rentrée et après la fin
        // d'année, sans dépasser le mois demandé.
        YearMonth premierCherche = rentree.minusMonths(TableauDeBordService.MOIS_DE_MARGE);
        // The upper search bound is the earlier of the requested month and the end of the year
        // plus MOIS_DE_MARGE. For example, for a year from September 2023 to June 2024, the search
        // covers June 2023 to September 2024. Asking for December 2023 narrows it to June through
        // December 2023.
        YearMonth dernierCherche = min(jusqua, fin.plusMonths(TableauDeBordService.MOIS_DE_MARGE));
        // This happens only when the requested month is earlier than the start of the year minus
        // the margin; the DAO is then not queried.
        if (dernierCherche.isBefore(premierCherche)) {
            return List.of();
        }

        Map<YearMonth, Double> encaisse = new TreeMap<>();
        for (EncaissementMois point : tableauDeBordDAO.encaissementsParMois(
                annee.getId(),
                premierCherche.atDay(1).atStartOfDay(),
                dernierCherche.plusMonths(1).atDay(1).atStartOfDay())) {
            // If the DAO returns the same month twice, the later amount replaces the earlier one.
            encaisse.put(point.mois(), point.montant());
        }

        // La courbe va de la rentrée au mois demandé (borné à la fin d'année),
        // élargie aux mois encaissés hors de cet intervalle.
        YearMonth debut = rentree;
        // If the requested month falls before the start of the school year but within the margin,
        // dernier starts before debut. The curve is then empty unless payments were collected
        // before the start of the year, which moves debut back.
        YearMonth dernier = min(jusqua, fin);
        // This loop only widens the bounds. A collected month outside the
        // start-of-year-to-requested-month range extends the curve, even when it lies after the
        // requested month.
        for (YearMonth mois : encaisse.keySet()) {
            if (mois.isBefore(debut)) {
                debut = mois;
            }
            if (mois.isAfter(dernier)) {
                dernier = mois;
            }
        }

        List<EncaissementMois> courbe = new ArrayList<>();
        // Every month from debut to dernier, both included, gets a point, with 0.0 where nothing
        // was collected, so the curve has no gaps.
        for (YearMonth mois = debut; !mois.isAfter(dernier); mois = mois.plusMonths(1)) {
            courbe.add(new EncaissementMois(mois, encaisse.getOrDefault(mois, 0.0)));
        }
        return List.copyOf(courbe);
    }

    /** Nombre de mois recherchés avant la rentrée et après la fin d'année. */
    static final int MOIS_DE_MARGE = 3;

    private static YearMonth min(YearMonth a, YearMonth b) {
        return a.isBefore(b) ? a : b;
    }

    /** Pédagogie : suivi de la saisie des notes par classe. */
    public IndicateursPedagogie chargerPedagogie(int idAnnee) {
        return new IndicateursPedagogie(tableauDeBordDAO.suiviNotesParClasse(idAnnee));
    }

    /** Administration : comptes actifs, nombre de sauvegardes et date de la dernière. */
    public IndicateursAdministration chargerAdministration() {
        int comptesActifs = tableauDeBordDAO.compterComptesActifs();
        List<InfoSauvegarde> sauvegardes = sauvegardeService.listerSauvegardes();
        // Backups with no creation date are skipped when finding the latest, but they still count
        // in the total. The date is null when no backup is dated.
        LocalDateTime derniere = sauvegardes.stream()
                .map(InfoSauvegarde::getDateCreation)
                .filter(Objects::nonNull)
                .max(Comparator.naturalOrder())
                .orElse(null);
        return new IndicateursAdministration(comptesActifs, sauvegardes.size(), derniere);
    }
}
