/*
 * Tests how ImputationMensualites.imputer splits one payment over monthly fees, on the paiement
 * table of the test database. Before each test a new inscription is inserted and its generated id
 * is kept. The helper `imputer` fixes every argument except the months and the amount paid, with a
 * monthly amount of 10 000. One test traces a split across three months, and the other checks that
 * an overpayment is refused with nothing written.
 */
package com.telbeVo.services;

import com.telbeVo.BaseDeTest;
import com.telbeVo.dao.daoImpl.PaiementDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Paiement;
import com.telbeVo.services.dto.ResultatPaiementMensualites;
import com.telbeVo.utils.DBConnexion;
import com.telbeVo.utils.GenerateurNumeroUnique;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.List;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Répartition d'un versement sur les mois, sur la table paiement de la base de test. */
class ImputationMensualitesTest {

    private final PaiementDAOImpl paiementDAO = new PaiementDAOImpl();
    /**
     * Builds the payment reference from the next unique number of the paiement table, using the
     * connection passed in, so the whole batch gets a single reference.
     */
    private final Function<Connection, String> reference =
            connexion -> "PAY-" + GenerateurNumeroUnique.prochainNumero(connexion, "paiement");

    private int idInscription;

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparer();
        try (Connection connexion = DBConnexion.getConnection();
             Statement instruction = connexion.createStatement()) {
            // RETURN_GENERATED_KEYS makes the new inscription id readable through
            // getGeneratedKeys.
            instruction.executeUpdate("INSERT INTO inscription (idAnnee, idClasse, idEleve, dateInscription, status) "
                    + "VALUES (1, 1, 1, NOW(), 'ACTIVE')", Statement.RETURN_GENERATED_KEYS);
            try (ResultSet cles = instruction.getGeneratedKeys()) {
                // next() must move onto the only key row before getInt can read it.
                cles.next();
                idInscription = cles.getInt(1);
            }
        }
    }

    private ResultatPaiementMensualites imputer(Connection connexion, List<Integer> mois, double verse) {
        // Every call uses the same inscription, amount and payment mode, so successive calls add
        // to the same months.
        return ImputationMensualites.imputer(connexion, paiementDAO, reference, 1, idInscription, 1,
                10_000, mois, verse, LocalDateTime.now(), "ESPECES", null);
    }

    @Test
    void versementReparti_moisChoisisPuisMoisPayablesDansLOrdreDeLAnnee() throws Exception {
        try (Connection connexion = DBConnexion.getConnection()) {
            // 4 000 on November leaves 6 000 due for that month.
            imputer(connexion, List.of(11), 4_000);

            // Novembre doit encore 6 000 ; le reste va aux autres mois payables dans l'ordre de l'année : octobre, puis décembre.
            ResultatPaiementMensualites resultat = imputer(connexion, List.of(11), 20_000);

            List<Paiement> paiements = resultat.getPaiementsEnregistres();
            // The 20 000 is split as 6 000 to close November, the chosen month, then 10 000 to
            // October, then the remaining 4 000 to December, following the school-year order.
            assertEquals(List.of(11, 10, 12), paiements.stream().map(Paiement::getMois).toList());
            assertEquals(List.of(6_000.0, 10_000.0, 4_000.0), paiements.stream().map(Paiement::getMontant).toList());
            // December got only 4 000 of its 10 000, so it is not listed as settled.
            assertEquals(List.of(11, 10), resultat.getMoisSoldes());
            // Une seule référence de versement pour tout le lot.
            assertEquals(1, paiements.stream().map(Paiement::getReferenceVersement).distinct().count());
            // November now holds 4 000 + 6 000 = 10 000, its full monthly amount.
            assertEquals(10_000, paiementDAO.getMontantPayeParEleveMoisEtAnnee(connexion, 1, 11, 1), 0.001);
        }
    }

    @Test
    void versementAuDelaDuDuAnnuelRefuseSansRienEcrire() throws Exception {
        try (Connection connexion = DBConnexion.getConnection()) {
            // 90 001 is one unit above what the test treats as the annual due, and the refusal
            // comes as a ServiceException.
            assertThrows(ServiceException.class, () -> imputer(connexion, List.of(10), 90_001));
            // October shows nothing paid, so the refusal left no partial split behind.
            assertEquals(0, paiementDAO.getMontantPayeParEleveMoisEtAnnee(connexion, 1, 10, 1), 0.001);
        }
    }
}
