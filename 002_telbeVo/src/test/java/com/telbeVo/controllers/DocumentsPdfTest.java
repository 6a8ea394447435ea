/*
 * Builds each document other than receipts through the same controllers its screens call, then
 * reads the PDF text back and checks for expected strings. The data comes from the test itself,
 * written into the test base before each test. preparer creates the 2026 year, class TS2-B with
 * two enrolled pupils, the year's semesters and a Philosophy teaching, and stores them in fields.
 * The eleve and noter helpers and every test read those fields. Each test covers one kind of
 * document: report cards, unpaid fees, class list, audit log and timetable.
 */
package com.telbeVo.controllers;

import com.telbeVo.BaseDeTest;
import com.telbeVo.EcoleDeTest;
import com.telbeVo.JeuDEssai;
import com.telbeVo.JeuScolaire;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Cours;
import com.telbeVo.models.Enseignement;
import com.telbeVo.models.EvenementAudit;
import com.telbeVo.models.Evaluation;
import com.telbeVo.models.Salle;
import com.telbeVo.models.Semestre;
import com.telbeVo.models.TypeEvaluation;
import com.telbeVo.services.InscriptionService.ScolariteALInscription;
import com.telbeVo.services.dto.BulletinComplet;
import com.telbeVo.services.dto.LigneSituationPaiement;
import com.telbeVo.services.dto.SituationPaiement;
import com.telbeVo.utils.CalendrierScolaire;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Les documents hors reçus, produits comme leurs écrans les demandent
 * (contrôleur → service → DAO → base de test) sur des données saisies par le
 * test, et relus dans le texte du PDF.
 */
class DocumentsPdfTest {

    private final RapportController rapportController = new RapportController();

    /**
     * Refilled by preparer before every test, so no test sees objects created by another.
     */
    private AnneeScolaire annee;
    private ClasseScolaire classe;
    private Semestre semestre;
    private Enseignement enseignement;

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        annee = EcoleDeTest.annee(2026, true);
        // The class's monthly fee works out to 15,000: the unpaid-fees test expects 30 000 for
        // November, which is two pupils each owing one 15,000 month.
        classe = EcoleDeTest.classeMensuelle(annee, "TS2-B", 40, 15_000, 10_000);
        // Awa also settles month 10 with 15,000 at enrolment, while Moussa pays only the 10,000.
        // This leaves month 11 unpaid for both pupils, which etatDesImpayes relies on.
        EcoleDeTest.inscrire("Ndiaye", "Awa", classe, 10_000, new ScolariteALInscription(List.of(10), 15_000));
        EcoleDeTest.inscrire("Sarr", "Moussa", classe, 10_000);

        SemestreController semestres = new SemestreController();
        // Semesters must exist before one can be fetched. Number 1 is the semester that the
        // evaluations and the timetable course attach to.
        semestres.creerSemestresDeLAnnee(annee.getId(), annee.getDateDebut(), annee.getDateFin());
        semestre = semestres.getSemestreParAnneeEtNumero(annee.getId(), 1);

        enseignement = JeuScolaire.enseignement(classe, JeuScolaire.matiere("Philosophie", "PHILO"),
                JeuScolaire.professeur("Diop", "Cheikh"), 3, 4);
    }

    /**
     * Looks up the pupil's id by first name among this class's pupils for the year. The two first
     * names here differ, and an unknown name throws from orElseThrow.
     */
    private int eleve(String prenom) {
        return new EleveController().listerElevesParClasseEtAnnee(classe.getId(), annee.getId()).stream()
                .filter(eleve -> eleve.getPrenom().equals(prenom)).findFirst().orElseThrow().getId();
    }

    /**
     * Creates one evaluation of the given type in semester 1 for Philosophy, titled with the
     * type's name. It then records one mark for each of the two pupils, so each call adds exactly
     * two marks.
     */
    private void noter(TypeEvaluation type, double noteAwa, double noteMoussa) {
        Evaluation evaluation = new Evaluation();
        evaluation.setIdEnseignement(enseignement.getId());
        evaluation.setIdSemestre(semestre.getId());
        evaluation.setTitre(type.name());
        evaluation.setType(type);
        evaluation.setDateEval(LocalDate.of(2026, 11, 20));
        evaluation = new EvaluationController().creerEvaluation(evaluation);
        new NoteController().saisirNote(evaluation.getId(), eleve("Awa"), noteAwa, null);
        new NoteController().saisirNote(evaluation.getId(), eleve("Moussa"), noteMoussa, null);
    }

    @Test
    void bulletinDUnEleve_puisDeTouteLaClasse() throws Exception {
        // Awa gets 14 then 16 and Moussa 9 then 11. The report-card checks below look for these
        // figures written with a decimal comma.
        noter(TypeEvaluation.DEVOIR, 14, 9);
        noter(TypeEvaluation.COMPOSITION, 16, 11);
        BulletinController bulletins = new BulletinController();

        // Documents › bulletin d'un élève : assemblage, puis le PDF.
        BulletinComplet complet = bulletins.assemblerBulletinComplet(eleve("Awa"), classe.getId(), semestre.getId());
        // The report card is assembled from the base first and only then turned into a file, so
        // the PDF step receives ready data plus the class, semester and year for its header.
        String texte = JeuDEssai.texteDuPdf(rapportController.genererBulletinPdf(complet, classe, semestre, annee));
        // The birth date and place are not set in this class; they come with the pupil data that
        // EcoleDeTest.inscrire writes.
        assertTrue(texte.contains("Ndiaye") && texte.contains("14/03/2009 à Thiès"), texte);
        // 15,00 is expected alongside the two marks and equals the plain mean of 14 and 16.
        assertTrue(texte.contains("Philosophie") && texte.contains("14,00") && texte.contains("16,00")
                && texte.contains("15,00"), texte);
        assertTrue(texte.contains("TS2-B") && texte.contains("2026-2027") && texte.contains("École test"), texte);

        // Bulletins de la classe : un PDF par élève.
        List<File> fichiers = bulletins.assemblerBulletinsCompletsDeClasse(classe.getId(), semestre.getId()).stream()
                .map(bulletin -> rapportController.genererBulletinPdf(bulletin, classe, semestre, annee)).toList();
        // One file per enrolled pupil, so two pupils give two files.
        assertEquals(2, fichiers.size());
        // Moussa's file is found by his first name in the file name, which shows that generated
        // file names carry it.
        String deMoussa = JeuDEssai.texteDuPdf(fichiers.stream()
                .filter(fichier -> fichier.getName().contains("Moussa")).findFirst().orElseThrow());
        assertTrue(deMoussa.contains("Sarr") && deMoussa.contains("11,00"), deMoussa);
    }

    @Test
    void etatDesImpayes() throws Exception {
        // The third argument selects month 11. The only months paid in preparer are month 10 for
        // Awa, so both pupils are listed.
        SituationPaiement impayes = new SituationPaiementController().listerImpayes(annee.getId(), classe.getId(), 11);
        List<LigneSituationPaiement> lignes = impayes.getLignes();
        // The total is summed from the lines here and handed to the PDF, which prints it as given:
        // 15,000 + 15,000 = 30,000.
        double totalDu = lignes.stream().mapToDouble(LigneSituationPaiement::getMontantDu).sum();

        File pdf = rapportController.genererSituationPaiementPdf(lignes, classe.getNom(),
                CalendrierScolaire.nomDuMois(11), annee.getLibelle(), totalDu);

        String texte = JeuDEssai.texteDuPdf(pdf);
        assertTrue(texte.contains("Ndiaye") && texte.contains("Sarr") && texte.contains("77 123 45 67"), texte);
        // The amount is checked with spaces as thousands separators and the FCFA suffix, and the
        // month with its name from CalendrierScolaire.
        assertTrue(texte.contains("30 000 FCFA") && texte.contains("Novembre"), texte);
    }

    @Test
    void listeDeClasse() throws Exception {
        File pdf = rapportController.genererListeClassePdf(
                new EleveController().listerElevesParClasseEtAnnee(classe.getId(), annee.getId()),
                classe.getNom(), annee.getLibelle());

        String texte = JeuDEssai.texteDuPdf(pdf);
        // The list must show the birth date as well as the names.
        assertTrue(texte.contains("Ndiaye") && texte.contains("Moussa") && texte.contains("14/03/2009"), texte);
        assertTrue(texte.contains("TS2-B") && texte.contains("2026-2027"), texte);
    }

    @Test
    void journalDAudit() throws Exception {
        // Les frais d'inscription encaissés plus haut ont été journalisés.
        List<EvenementAudit> evenements = new AuditController().consulter(
                LocalDateTime.now().minusHours(1), LocalDateTime.now().plusHours(1), null, null);

        // The period text names December dates unrelated to the search window. It is only checked
        // to be printed verbatim in the PDF.
        String periode = Messages.texte("audit.periode", "01/12/2026 à 00:00", "31/12/2026 à 23:59");
        File pdf = rapportController.genererJournalAuditPdf(evenements, periode);

        String texte = JeuDEssai.texteDuPdf(pdf);
        assertTrue(texte.contains("Frais d'inscription") && texte.contains("admin"), texte);
        assertTrue(texte.contains(periode), texte);
    }

    @Test
    void emploiDuTemps() throws Exception {
        // A single Tuesday 08:00–10:00 course in Salle 12 is saved before the grid is read back,
        // so the PDF shows only this course.
        Salle salle = JeuScolaire.salle("Salle 12", 40);
        Cours cours = new Cours();
        cours.setIdEnseignement(enseignement.getId());
        cours.setIdSemestre(semestre.getId());
        cours.setIdSalle(salle.getId());
        cours.setJourSemaine("Mardi");
        cours.setHeureDebut(Time.valueOf("08:00:00"));
        cours.setHeureFin(Time.valueOf("10:00:00"));
        EmploiDuTempsController emplois = new EmploiDuTempsController();
        emplois.ajouterCours(cours);

        File pdf = rapportController.genererEmploiDuTempsPdf(emplois.consulter(classe.getId(), semestre.getId()));

        String texte = JeuDEssai.texteDuPdf(pdf);
        assertTrue(texte.contains("Philosophie") && texte.contains("Salle 12") && texte.contains("Diop"), texte);
        // The hour appears without seconds, and the semester by its title.
        assertTrue(texte.contains("08:00") && texte.contains("Semestre 1"), texte);
    }
}
