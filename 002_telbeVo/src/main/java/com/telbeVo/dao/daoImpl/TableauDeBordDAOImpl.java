/*
 * Computes dashboard figures for one school year with aggregate SQL over classes, enrollments,
 * teachings, sessions, payments, expenses, budgets, teacher hours and user accounts. Each public
 * method opens its own connection from DBConnexion, binds parameters in the exact order of one
 * static query's placeholders, then passes the result set to a static reader that builds the
 * dashboard records. The caller supplies month windows as half-open ranges, with the start
 * included and the end excluded. Any SQLException, including one from opening the connection,
 * becomes a DataAccessException through journaliser, which logs it once with an incident
 * identifier.
 */
package com.telbeVo.dao.daoImpl;

import com.telbeVo.dao.TableauDeBordDAO;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.services.dto.EffectifClasse;
import com.telbeVo.services.dto.EncaissementMois;
import com.telbeVo.services.dto.IndicateursFinance;
import com.telbeVo.services.dto.SuiviNotesClasse;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableauDeBordDAOImpl implements TableauDeBordDAO {

    private static final Logger logger = LoggerFactory.getLogger(TableauDeBordDAOImpl.class);

    /**
     * Returns one row per non-deleted class of the year, ordered by name. The three enrollment
     * counts keep only non-deleted enrollments with the bound status in the class's own year. The
     * photo count joins non-deleted students and, through the left join, keeps only those with no
     * photoeleve row. Teachings and sessions are counted through the class's non-deleted
     * teachings. The six placeholders are, in order: status, status, month start, excluded month
     * end, status, year id.
     */
    static final String SQL_EFFECTIFS_PAR_CLASSE =
            "SELECT c.id AS idClasse, c.nom AS nomClasse, "
                    + "(SELECT COUNT(*) FROM inscription i "
                    + " WHERE i.idClasse = c.id AND i.idAnnee = c.idAnnee AND i.supprime = FALSE AND i.status = ?) AS effectif, "
                    + "(SELECT COUNT(*) FROM inscription i "
                    + " WHERE i.idClasse = c.id AND i.idAnnee = c.idAnnee AND i.supprime = FALSE AND i.status = ? "
                    + "   AND i.dateInscription >= ? AND i.dateInscription < ?) AS inscriptionsDuMois, "
                    + "(SELECT COUNT(*) FROM inscription i "
                    + " JOIN eleve el ON el.id = i.idEleve AND el.supprime = FALSE "
                    + " LEFT JOIN photoeleve ph ON ph.idEleve = el.id "
                    + " WHERE i.idClasse = c.id AND i.idAnnee = c.idAnnee AND i.supprime = FALSE AND i.status = ? "
                    + "   AND ph.idEleve IS NULL) AS elevesSansPhoto, "
                    + "(SELECT COUNT(*) FROM enseignement e "
                    + " WHERE e.idClasse = c.id AND e.supprime = FALSE) AS nombreEnseignements, "
                    + "(SELECT COUNT(*) FROM cours co "
                    + " JOIN enseignement ec ON ec.id = co.idEnseignement AND ec.supprime = FALSE "
                    + " WHERE ec.idClasse = c.id AND co.supprime = FALSE) AS nombreSeances "
                    + "FROM classescolaire c WHERE c.idAnnee = ? AND c.supprime = FALSE "
                    + "ORDER BY c.nom";

    /**
     * Returns one row. The eight placeholders are: year, current month start and excluded end,
     * year, previous month start and excluded end, year for expenses, and year for budget.
     * COALESCE turns a sum over no rows into 0, so a month with no payments reads 0 rather than
     * NULL. The teacher count includes each professor once if any of their non-deleted hour rows
     * has no payment, and it is not filtered by year.
     */
    static final String SQL_FINANCE =
            "SELECT "
                    + "(SELECT COALESCE(SUM(p.montant), 0) FROM paiement p "
                    + " JOIN inscription i ON i.id = p.idInscription AND i.supprime = FALSE "
                    + " WHERE p.supprime = FALSE AND i.idAnnee = ? "
                    + "   AND p.datePaiement >= ? AND p.datePaiement < ?) AS encaisseMois, "
                    + "(SELECT COALESCE(SUM(p.montant), 0) FROM paiement p "
                    + " JOIN inscription i ON i.id = p.idInscription AND i.supprime = FALSE "
                    + " WHERE p.supprime = FALSE AND i.idAnnee = ? "
                    + "   AND p.datePaiement >= ? AND p.datePaiement < ?) AS encaisseMoisPrecedent, "
                    + "(SELECT COALESCE(SUM(d.montant), 0) FROM depense d "
                    + " WHERE d.supprime = FALSE AND d.idAnnee = ?) AS depensesAnnee, "
                    + "(SELECT COALESCE(SUM(b.montantPrevu), 0) FROM budgetdepense b "
                    + " WHERE b.idAnnee = ?) AS budgetAnnee, "
                    + "(SELECT COUNT(DISTINCT h.idProfesseur) FROM heure_professeur h "
                    + " WHERE h.supprime = FALSE AND h.idPaiement IS NULL) AS professeursEnAttente";

    /**
     * Groups payments by calendar month within the half-open range, oldest first. A month without
     * any payment yields no row, so the list holds only months that had payments.
     */
    static final String SQL_ENCAISSEMENTS_PAR_MOIS =
            "SELECT YEAR(p.datePaiement) AS annee, MONTH(p.datePaiement) AS mois, "
                    + "SUM(p.montant) AS montant "
                    + "FROM paiement p "
                    + "JOIN inscription i ON i.id = p.idInscription AND i.supprime = FALSE "
                    + "WHERE p.supprime = FALSE AND i.idAnnee = ? "
                    + "AND p.datePaiement >= ? AND p.datePaiement < ? "
                    + "GROUP BY YEAR(p.datePaiement), MONTH(p.datePaiement) "
                    + "ORDER BY annee, mois";

    /**
     * For each non-deleted class of the year, ordered by name, counts enrollments with the bound
     * status, evaluations of the class's non-deleted teachings, and notes recorded on those
     * evaluations. The placeholders are status, then year. Evaluation and note rows are counted
     * without a deletion filter.
     */
    static final String SQL_SUIVI_NOTES_PAR_CLASSE =
            "SELECT c.id AS idClasse, c.nom AS nomClasse, "
                    + "(SELECT COUNT(*) FROM inscription i "
                    + " WHERE i.idClasse = c.id AND i.idAnnee = c.idAnnee AND i.supprime = FALSE AND i.status = ?) AS effectif, "
                    + "(SELECT COUNT(*) FROM evaluation ev "
                    + " JOIN enseignement e ON e.id = ev.idEnseignement AND e.supprime = FALSE "
                    + " WHERE e.idClasse = c.id) AS nombreEvaluations, "
                    + "(SELECT COUNT(*) FROM note n "
                    + " JOIN evaluation ev ON ev.id = n.idEval "
                    + " JOIN enseignement e ON e.id = ev.idEnseignement AND e.supprime = FALSE "
                    + " WHERE e.idClasse = c.id) AS notesSaisies "
                    + "FROM classescolaire c WHERE c.idAnnee = ? AND c.supprime = FALSE "
                    + "ORDER BY c.nom";

    static final String SQL_COMPTES_ACTIFS =
            "SELECT COUNT(*) AS nbr FROM utilisateur WHERE actif = TRUE";

    @Override
    public List<EffectifClasse> effectifsParClasse(int idAnnee,
                                                   LocalDateTime debutMois,
                                                   LocalDateTime debutMoisSuivant) {
        Connection connexion;
        PreparedStatement preparedStatement;
        ResultSet resultSet;
        List<EffectifClasse> lignes;
        try {
            connexion = DBConnexion.getConnection();
            // Declaring the connection as a resource closes it together with the statement when
            // the block ends, on success or failure. Resources close in reverse order, so the
            // result set closes first.
            try (Connection conn = connexion;
                 PreparedStatement stmt = conn.prepareStatement(SQL_EFFECTIFS_PAR_CLASSE)) {
                preparedStatement = stmt;
                // parametre starts at 1 and advances one step per binding, so the calls must
                // follow the SQL's placeholder order. Reordering subqueries in the SQL means
                // reordering these calls.
                int parametre = 1;
                // The status is bound once for each of the three enrollment subqueries, so only
                // enrollments whose status equals COMPLETED are counted.
                preparedStatement.setString(parametre++, "COMPLETED");
                preparedStatement.setString(parametre++, "COMPLETED");
                preparedStatement.setTimestamp(parametre++, Timestamp.valueOf(debutMois));
                preparedStatement.setTimestamp(parametre++, Timestamp.valueOf(debutMoisSuivant));
                preparedStatement.setString(parametre++, "COMPLETED");
                preparedStatement.setInt(parametre, idAnnee);
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    resultSet = rs;
                    lignes = new ArrayList<>();
                    while (resultSet.next()) {
                        lignes.add(lireEffectifClasse(resultSet));
                    }
                }
            }
        } catch (SQLException e) {
            // journaliser returns the exception instead of throwing it. The throw here ends this
            // path, which is what lets the compiler accept returning lignes below without an
            // initial value.
            throw journaliser("effectifsParClasse", e);
        }
        return lignes;
    }

    /**
     * The three arguments are consecutive month starts: the current month is [debutMois,
     * debutMoisSuivant) and the previous one is [debutMoisPrecedent, debutMois). A payment stamped
     * exactly at debutMois therefore counts for the current month only.
     */
    @Override
    public IndicateursFinance chargerFinance(int idAnnee,
                                             LocalDateTime debutMoisPrecedent,
                                             LocalDateTime debutMois,
                                             LocalDateTime debutMoisSuivant) {
        Connection connexion;
        PreparedStatement preparedStatement;
        IndicateursFinance resultat;
        try {
            connexion = DBConnexion.getConnection();
            try (Connection conn = connexion;
                 PreparedStatement stmt = conn.prepareStatement(SQL_FINANCE)) {
                preparedStatement = stmt;
                int parametre = 1;
                preparedStatement.setInt(parametre++, idAnnee);
                preparedStatement.setTimestamp(parametre++, Timestamp.valueOf(debutMois));
                preparedStatement.setTimestamp(parametre++, Timestamp.valueOf(debutMoisSuivant));
                preparedStatement.setInt(parametre++, idAnnee);
                preparedStatement.setTimestamp(parametre++, Timestamp.valueOf(debutMoisPrecedent));
                preparedStatement.setTimestamp(parametre++, Timestamp.valueOf(debutMois));
                preparedStatement.setInt(parametre++, idAnnee);
                preparedStatement.setInt(parametre, idAnnee);
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    // lireFinance moves onto the single aggregate row itself, so no loop is needed
                    // here.
                    resultat = lireFinance(rs);
                }
            }
        } catch (SQLException e) {
            throw journaliser("chargerFinance", e);
        }
        return resultat;
    }

    /**
     * For a range spanning ten months, the result holds between zero and ten entries, one per
     * month with at least one payment, oldest first.
     */
    @Override
    public List<EncaissementMois> encaissementsParMois(int idAnnee,
                                                       LocalDateTime debut,
                                                       LocalDateTime finExclue) {
        Connection connexion;
        PreparedStatement preparedStatement;
        ResultSet resultSet;
        List<EncaissementMois> lignes;
        try {
            connexion = DBConnexion.getConnection();
            try (Connection conn = connexion;
                 PreparedStatement stmt = conn.prepareStatement(SQL_ENCAISSEMENTS_PAR_MOIS)) {
                preparedStatement = stmt;
                // The fixed positions match the three placeholders: year, range start and excluded
                // range end.
                preparedStatement.setInt(1, idAnnee);
                preparedStatement.setTimestamp(2, Timestamp.valueOf(debut));
                preparedStatement.setTimestamp(3, Timestamp.valueOf(finExclue));
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    resultSet = rs;
                    lignes = new ArrayList<>();
                    while (resultSet.next()) {
                        lignes.add(lireEncaissementMois(resultSet));
                    }
                }
            }
        } catch (SQLException e) {
            throw journaliser("encaissementsParMois", e);
        }
        return lignes;
    }

    @Override
    public List<SuiviNotesClasse> suiviNotesParClasse(int idAnnee) {
        Connection connexion;
        PreparedStatement preparedStatement;
        ResultSet resultSet;
        List<SuiviNotesClasse> lignes;
        try {
            connexion = DBConnexion.getConnection();
            try (Connection conn = connexion;
                 PreparedStatement stmt = conn.prepareStatement(SQL_SUIVI_NOTES_PAR_CLASSE)) {
                preparedStatement = stmt;
                // The status text matches the one used by effectifsParClasse, so a class's
                // effectif is the same in both results.
                preparedStatement.setString(1, "COMPLETED");
                preparedStatement.setInt(2, idAnnee);
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    resultSet = rs;
                    lignes = new ArrayList<>();
                    while (resultSet.next()) {
                        lignes.add(lireSuiviNotesClasse(resultSet));
                    }
                }
            }
        } catch (SQLException e) {
            throw journaliser("suiviNotesParClasse", e);
        }
        return lignes;
    }

    @Override
    public int compterComptesActifs() {
        Connection connexion;
        PreparedStatement preparedStatement;
        int nombre;
        try {
            connexion = DBConnexion.getConnection();
            try (Connection conn = connexion;
                 PreparedStatement stmt = conn.prepareStatement(SQL_COMPTES_ACTIFS)) {
                preparedStatement = stmt;
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    // COUNT(*) returns exactly one row, which lireComptesActifs moves onto. Only
                    // users whose actif flag is true are counted.
                    nombre = lireComptesActifs(rs);
                }
            }
        } catch (SQLException e) {
            throw journaliser("compterComptesActifs", e);
        }
        return nombre;
    }

    /**
     * Reads by column alias, so the aliases in SQL_EFFECTIFS_PAR_CLASSE and the names here must
     * stay in step. The caller has already moved the cursor onto the row.
     */
    static EffectifClasse lireEffectifClasse(ResultSet resultSet) throws SQLException {
        int idClasse = resultSet.getInt("idClasse");
        String nomClasse = resultSet.getString("nomClasse");
        int effectif = resultSet.getInt("effectif");
        int inscriptionsDuMois = resultSet.getInt("inscriptionsDuMois");
        int elevesSansPhoto = resultSet.getInt("elevesSansPhoto");
        int nombreEnseignements = resultSet.getInt("nombreEnseignements");
        int nombreSeances = resultSet.getInt("nombreSeances");
        return new EffectifClasse(
                idClasse, nomClasse, effectif, inscriptionsDuMois,
                elevesSansPhoto, nombreEnseignements, nombreSeances);
    }

    static EncaissementMois lireEncaissementMois(ResultSet resultSet) throws SQLException {
        int annee = resultSet.getInt("annee");
        int mois = resultSet.getInt("mois");
        // getDouble gives 0 if the sum is NULL, and MONTH() yields 1 to 12, which is the range
        // YearMonth.of accepts.
        double montant = resultSet.getDouble("montant");
        return new EncaissementMois(YearMonth.of(annee, mois), montant);
    }

    static SuiviNotesClasse lireSuiviNotesClasse(ResultSet resultSet) throws SQLException {
        int idClasse = resultSet.getInt("idClasse");
        String nomClasse = resultSet.getString("nomClasse");
        int effectif = resultSet.getInt("effectif");
        int nombreEvaluations = resultSet.getInt("nombreEvaluations");
        int notesSaisies = resultSet.getInt("notesSaisies");
        return new SuiviNotesClasse(idClasse, nomClasse, effectif, nombreEvaluations, notesSaisies);
    }

    /**
     * Unlike the row readers, this one advances the cursor itself because the query yields a
     * single row.
     */
    static IndicateursFinance lireFinance(ResultSet resultSet) throws SQLException {
        if (!resultSet.next()) {
            // An aggregate SELECT without GROUP BY yields one row, so reaching this branch means
            // that guarantee failed. The exception is unchecked, since chargerFinance throws it
            // with no throws clause. It therefore passes through chargerFinance's catch of
            // SQLException and is logged only once.
            throw ligneAgregeeAbsente("chargerFinance");
        }
        double encaisseMois = resultSet.getDouble("encaisseMois");
        double encaisseMoisPrecedent = resultSet.getDouble("encaisseMoisPrecedent");
        int principalMois = 0;
        double depensesAnnee = resultSet.getDouble("depensesAnnee");
        double budgetAnnee = resultSet.getDouble("budgetAnnee");
        int professeursEnAttente = resultSet.getInt("professeursEnAttente");
        return new IndicateursFinance(encaisseMois,
                encaisseMoisPrecedent, principalMois, depensesAnnee, budgetAnnee, professeursEnAttente);
    }

    static int lireComptesActifs(ResultSet resultSet) throws SQLException {
        if (!resultSet.next()) {
            throw ligneAgregeeAbsente("compterComptesActifs");
        }
        return resultSet.getInt("nbr");
    }

    private static DataAccessException ligneAgregeeAbsente(String methode) {
        // A new SQLException carries the explanation as the cause, so the log line and the
        // exception look like those of any driver error.
        return journaliser(methode, new SQLException(
                "La requete agregee n'a retourne aucune ligne alors qu'un SELECT d'agregats "
                        + "sans GROUP BY en retourne toujours exactement une."));
    }

    private static DataAccessException journaliser(String methode, Throwable cause) {
        // Wraps the cause with a generic message, logs it, and returns it for the caller to throw.
        DataAccessException erreur = new DataAccessException(
                "Impossible d'accéder aux données.", cause);
        // SLF4J fills the three placeholders with the incident identifier, the method name and the
        // cause message. It takes the trailing cause as the throwable, so its stack trace is
        // logged too.
        logger.error("Erreur technique [{}] dans TableauDeBordDAOImpl.{}() : {}",
                erreur.getIdentifiantIncident(), methode, cause.getMessage(), cause);
        return erreur;
    }
}
