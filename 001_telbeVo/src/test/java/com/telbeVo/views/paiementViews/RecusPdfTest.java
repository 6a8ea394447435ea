/*
 * Tests that receipt PDFs carry the expected text for each way a payment can be made: enrolment
 * fees, one month, several months in one payment, a reprint from the payment history, a past
 * school year and an annual instalment. Before each test, preparer sets up the base and a monthly
 * class named 6e A. Payments are then recorded through EcoleDeTest.inscrire or PaiementController.
 * The File each generator returns is turned back into text with texteDuPdf and checked by
 * substring.
 */
package com.telbeVo.views.paiementViews;

import com.telbeVo.BaseDeTest;
import com.telbeVo.EcoleDeTest;
import com.telbeVo.controllers.EleveController;
import com.telbeVo.controllers.PaiementController;
import com.telbeVo.controllers.RapportController;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Inscription;
import com.telbeVo.models.Paiement;
import com.telbeVo.services.InscriptionService.ResultatInscriptionComplete;
import com.telbeVo.services.InscriptionService.ScolariteALInscription;
import com.telbeVo.services.dto.ResultatPaiementMensualites;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

import javax.swing.JComboBox;

import static com.telbeVo.JeuDEssai.texteDuPdf;
import static com.telbeVo.views.PiloteEcran.composants;
import static com.telbeVo.views.PiloteEcran.surEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Les reçus, produits comme les écrans les produisent : {@link ReeditionRecu}
 * après une inscription, un paiement ou un versement annuel, et depuis
 * l'historique ou Documents ; le reçu de plusieurs mois par le contrôleur des
 * rapports. Le PDF est relu avec pdftotext.
 */
class RecusPdfTest {

    /**
     * Records the payments in these tests the same way the payment screens do; the stored Paiement
     * it returns is handed straight to the receipt generators.
     */
    private final PaiementController paiementController = new PaiementController();

    private AnneeScolaire annee;
    private ClasseScolaire classe;

    /**
     * Runs before every test so each one starts from the same base. The class amounts of 12 500
     * and 20 000 are the figures the receipts below are checked against.
     */
    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        annee = EcoleDeTest.annee(2026, true);
        classe = EcoleDeTest.classeMensuelle(annee, "6e A", 40, 12_500, 20_000);
    }

    @Test
    void inscriptionAvecPaiement_puisUnMois_puisPlusieursMois() throws Exception {
        // Inscription avec les frais : le reçu proposé après l'inscription.
        ResultatInscriptionComplete inscrit = EcoleDeTest.inscrire("Sow", "Fatou", classe, 20_000,
                ScolariteALInscription.AUCUNE);
        // The enrolment's first payment is the one the screen offers to print. Its receipt must
        // show first name then last name, the amount with a space as thousands separator, the
        // payment reference and the class name.
        String recuInscription = texteDuPdf(new ReeditionRecu().generer(inscrit.premierPaiement()));
        assertTrue(recuInscription.contains("Fatou Sow") && recuInscription.contains("20 000")
                && recuInscription.contains(inscrit.premierPaiement().getReference())
                && recuInscription.contains("6e A"), recuInscription);

        // Un mois (Paiements › paiement simple), puis son reçu.
        Inscription inscription = inscrit.inscription();
        // Filled the way the simple payment screen fills it: month 11 of the scolarité at the
        // class monthly amount, dated 5 November 2026.
        Paiement novembre = new Paiement();
        novembre.setIdEleve(inscription.getIdEleve());
        novembre.setIdInscription(inscription.getId());
        novembre.setTypePaiement("SCOLARITE");
        novembre.setMois(11);
        novembre.setMontant(12_500);
        novembre.setDatePaiement(LocalDate.of(2026, 11, 5).atStartOfDay());
        novembre.setModePaiement("ESPECES");
        novembre.setReference("");
        // The receipt text is checked for the month name, the amount and the date written as
        // dd/MM/yyyy.
        String recuMois = texteDuPdf(new ReeditionRecu().generer(paiementController.enregistrerPaiement(novembre)));
        assertTrue(recuMois.contains("Novembre") && recuMois.contains("12 500")
                && recuMois.contains("05/11/2026"), recuMois);

        // Plusieurs mois d'un seul versement : reçu multimois.
        ResultatPaiementMensualites versement = paiementController.enregistrerPaiementMensualites(
                inscription.getIdEleve(), inscription.getId(), annee.getId(), classe.getMontantMensualite(),
                List.of(12, 1), 25_000, LocalDate.of(2026, 12, 2), "ESPECES");
        // The multi-month receipt is built by RapportController from the whole versement, the
        // pupil and the class, not from a single Paiement row. Two months at 12 500 give the 25
        // 000 checked below.
        String recuMulti = texteDuPdf(new RapportController().genererRecuMensualitesPdf(versement,
                new EleveController().getEleveById(inscription.getIdEleve()), classe));
        assertTrue(recuMulti.contains("Décembre") && recuMulti.contains("Janvier")
                && recuMulti.contains("25 000"), recuMulti);

        // Historique des paiements / Documents : une ligne du versement redonne le même reçu.
        Paiement ligneJanvier = paiementController.listerPaiementsParEleve(inscription.getIdEleve()).stream()
                .filter(paiement -> paiement.getMois() == 1).findFirst().orElseThrow();
        // Only the January row is passed in, yet the assertion requires both months and the 25 000
        // total. Reprinting one row must therefore reproduce the receipt of the whole payment it
        // belongs to.
        String reimprime = texteDuPdf(new ReeditionRecu().generer(ligneJanvier));
        assertTrue(reimprime.contains("Décembre") && reimprime.contains("Janvier")
                && reimprime.contains("25 000") && reimprime.contains("Fatou Sow"), reimprime);
    }

    @Test
    void inscriptionAvecFraisEtMois_regenereDepuisDocuments() throws Exception {
        // Fees of 20 000 plus October and November paid together for 25 000 at enrolment, so the
        // receipt total is 20 000 + 25 000 = 45 000.
        ResultatInscriptionComplete inscrit = EcoleDeTest.inscrire("Fall", "Ibrahima", classe, 20_000,
                new ScolariteALInscription(List.of(10, 11), 25_000));

        // Documents › reçus de l'élève : le premier paiement de chaque reçu.
        List<List<Paiement>> recus = GenererRecuPaiementPane.regrouperParRecu(
                paiementController.listerPaiementsParEleve(inscrit.eleve().getId()));
        // regrouperParRecu splits the pupil's payment rows by receipt. The first row of the first
        // group is enough to reprint the receipt covering the fees and both months.
        String texte = texteDuPdf(new ReeditionRecu().generer(recus.get(0).get(0)));
        assertTrue(texte.contains("Ibrahima Fall") && texte.contains("Octobre") && texte.contains("Novembre")
                && texte.contains("45 000"), texte);

        // L'écran rouvert (menu Documents) garde la classe et le mois choisis et propose qui a payé ce mois.
        GenererRecuPaiementPane ecran = surEdt(GenererRecuPaiementPane::new);
        // Swing components are touched only on the event dispatch thread through surEdt. After
        // index 9 is selected in the second combo box and the screen refreshed, the third combo
        // must list the one pupil enrolled here.
        int elevesProposes = surEdt(() -> {
            composants(ecran, JComboBox.class).get(1).setSelectedIndex(9);
            ecran.rafraichir();
            return composants(ecran, JComboBox.class).get(2).getItemCount();
        });
        assertEquals(1, elevesProposes);
    }

    @Test
    void recuReediteDUneAnneePasseeGardeSonAnneeEtSonReste() throws Exception {
        // A second class in a year built from 2025, with a monthly amount of 5 000 and fees of 10
        // 000.
        ClasseScolaire cm2 = EcoleDeTest.classeMensuelle(EcoleDeTest.annee(2025, false), "CM2", 30, 5_000, 10_000);
        ResultatInscriptionComplete inscrit = EcoleDeTest.inscrire("Diop", "Mariama", cm2, 10_000,
                new ScolariteALInscription(List.of(10), 5_000));

        // The File is kept so that its path can be checked as well as its text. Both must carry
        // 2025-2026.
        File recu = new ReeditionRecu().generer(inscrit.premierPaiement());
        String texte = texteDuPdf(recu);
        // Rangé et imprimé sous 2025-2026, reste de cette année : 8 mois sur 9 à 5 000.
        assertTrue(recu.getPath().contains("2025-2026") && texte.contains("2025-2026")
                && texte.contains("40 000"), recu + "\n" + texte);
    }

    @Test
    void versementDeScolariteAnnuelle() throws Exception {
        // Annual class whose scolarité is 300 000. The 100 000 paid at enrolment counts toward it,
        // as the 180 000 checked below shows.
        ClasseScolaire annuelle = EcoleDeTest.classeAnnuelle(annee, "Terminale L", 300_000, 0);
        ResultatInscriptionComplete inscrit = EcoleDeTest.inscrire("Ba", "Mariama", annuelle, 100_000,
                ScolariteALInscription.AUCUNE);

        // Second versement, à la date du jour comme le propose l'écran.
        Paiement versement = paiementController.enregistrerVersementAnnuel(inscrit.eleve().getId(),
                inscrit.inscription().getId(), 80_000, LocalDate.now(), "ESPECES");

        // After the 80 000 instalment, the total paid is 100 000 + 80 000 = 180 000 of 300 000,
        // leaving 300 000 − 180 000 = 120 000, both shown in FCFA.
        String texte = texteDuPdf(new ReeditionRecu().generer(versement));
        assertTrue(texte.contains("Mariama Ba") && texte.contains("Terminale L") && texte.contains("80 000")
                && texte.contains("180 000 FCFA sur 300 000 FCFA") && texte.contains("120 000 FCFA"), texte);
    }
}
