/*
 * Tests school-year management end to end through the controllers, against the database that
 * BaseDeTest prepares with an administrator before each test. The first test creates, edits,
 * deletes and activates years. It then builds a source year with a teacher, a subject, two
 * classes, the year's semesters and one teaching, copies classes, semesters and teachings into a
 * target year, checks the copies field by field, and checks that a second run creates nothing. The
 * second test covers the refusals: a blank or already used label, an end date before the start, an
 * unknown year, and copies that have nothing to copy or target their own source.
 */
package com.telbeVo.controllers;

import com.telbeVo.BaseDeTest;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Enseignement;
import com.telbeVo.models.Matiere;
import com.telbeVo.models.ModalitePaiement;
import com.telbeVo.models.Professeur;
import com.telbeVo.models.Semestre;
import com.telbeVo.services.EnseignementService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Années scolaires et reconduction de leur structure, du contrôleur à la base de test. */
class AnneeScolaireControllerTest {

    /**
     * JUnit's default lifecycle creates a new test instance for each test method, so these
     * controllers are new in each test.
     */
    private final AnneeScolaireController annees = new AnneeScolaireController();
    private final ClasseScolaireController classes = new ClasseScolaireController();
    private final SemestreController semestres = new SemestreController();
    private final EnseignementController enseignements = new EnseignementController();

    @BeforeEach
    void preparer() throws Exception {
        // The exact lists and counts asserted below assume the only years present are the ones
        // each test creates after this call.
        BaseDeTest.preparerAvecAdministrateur();
    }

    /**
     * Any validation failure surfaces as a ServiceException from this call, which the second test
     * relies on.
     */
    private AnneeScolaire annee(String libelle, LocalDate debut, LocalDate fin) {
        AnneeScolaire a = new AnneeScolaire();
        a.setLibelle(libelle);
        a.setDateDebut(debut);
        a.setDateFin(fin);
        return annees.creerAnneeScolaire(a);
    }

    private ClasseScolaire classe(int idAnnee, String nom, ModalitePaiement modalite) {
        // The short code is the first two characters of the name, so "6e A" gives "6e"; a name
        // shorter than two characters would make substring throw. The capacity of 40 is checked
        // again on the copied class.
        ClasseScolaire c = new ClasseScolaire(idAnnee, nom, nom.substring(0, 2), "Moyen", null, 40);
        c.setModalitePaiement(modalite);
        c.setMontantMensualite(15_000);
        c.setMontantInscription(10_000);
        // Only ANNUEL classes get the yearly total of 120 000 and the first instalment of 40 000,
        // which the copy check later reads back from the target class.
        if (modalite == ModalitePaiement.ANNUEL) {
            c.setMontantAnnuel(120_000);
            c.setMontantPremierVersement(40_000);
        }
        return classes.creerClasse(c);
    }

    private void enseignement(int idClasse, int idMatiere, int idProf, int coefficient) {
        Enseignement e = new Enseignement();
        e.setIdClasse(idClasse);
        e.setIdMatiere(idMatiere);
        e.setIdProf(idProf);
        e.setCoefficient(coefficient);
        e.setVolumeHoraireHebdo(3);
        // The created teaching is not returned to the test, so the copy is found again through
        // listerParClasse.
        enseignements.creerEnseignement(e);
    }

    @Test
    void creerModifierActiverSupprimerPuisReconduireLaStructure() {
        AnneeScolaire source = annee("2025-2026", LocalDate.of(2025, 10, 1), LocalDate.of(2026, 7, 31));
        AnneeScolaire cible = annee("2026-2027", LocalDate.of(2026, 10, 1), LocalDate.of(2027, 7, 31));
        // The third year exists only so it can be deleted.
        AnneeScolaire jetable = annee("2027-2028", LocalDate.of(2027, 10, 1), LocalDate.of(2028, 7, 31));

        source.setDateDebut(LocalDate.of(2025, 9, 15));
        // The new start date is read back through getAnneeScolaireById, which shows it was saved
        // and not only set on the local object.
        annees.modifierAnneeScolaire(source);
        annees.supprimerAnneeScolaire(jetable.getId());
        // The list holds only the two remaining labels, in creation order, once the third year is
        // deleted.
        assertEquals(List.of("2025-2026", "2026-2027"),
                annees.listerAnneesScolaires().stream().map(AnneeScolaire::getLibelle).toList());
        assertEquals(LocalDate.of(2025, 9, 15), annees.getAnneeScolaireById(source.getId()).getDateDebut());

        // The source is activated first so that activating the target later can prove only one
        // year stays active.
        annees.activerAnneeScolaire(source.getId());
        assertEquals(source.getId(), annees.getAnneeActive().getId());

        Professeur prof = new Professeur();
        prof.setNom("Diallo");
        prof.setPrenom("Ibrahima");
        prof.setDateEmbauche(LocalDate.of(2024, 9, 1));
        int idProf = new ProfesseurController().creerProfesseur(prof).getId();
        Matiere maths = new Matiere();
        maths.setNom("Mathématiques");
        maths.setCode("MATH");
        int idMaths = new MatiereController().creerMatiere(maths).getId();
        // Two classes with different payment modes, both in the source year, give the two class
        // copies expected later.
        ClasseScolaire sixieme = classe(source.getId(), "6e A", ModalitePaiement.MENSUEL);
        classe(source.getId(), "5e A", ModalitePaiement.ANNUEL);
        // Semesters are generated from the source year's edited dates; the copy later gets new
        // dates from the target.
        semestres.creerSemestresDeLAnnee(source.getId(), source.getDateDebut(), source.getDateFin());
        // A single teaching, so the first copy reports exactly one created.
        enseignement(sixieme.getId(), idMaths, idProf, 4);

        annees.activerAnneeScolaire(cible.getId());
        assertEquals(cible.getId(), annees.getAnneeActive().getId());
        // Activating the target leaves exactly one active year, so activation switches off the
        // previous one.
        assertEquals(1, annees.listerAnneesScolaires().stream().filter(AnneeScolaire::isActive).count());

        // Each copy returns how many rows it created: two classes and two semesters.
        assertEquals(2, classes.dupliquerClassesDepuis(source.getId(), cible.getId()));
        assertEquals(2, semestres.dupliquerSemestresDepuis(source.getId(), cible.getId(),
                cible.getDateDebut(), cible.getDateFin()));
        // The copy result counts teachings created and teachings already present separately.
        EnseignementService.ReconductionEnseignements reconduits =
                enseignements.reconduireEnseignementsDepuis(source.getId(), cible.getId());
        assertEquals(1, reconduits.crees());

        List<ClasseScolaire> classesCible = classes.listerClassesParAnnee(cible.getId());
        ClasseScolaire cinquieme = classesCible.stream().filter(c -> c.getNom().equals("5e A")).findFirst().orElseThrow();
        // The copied annual class keeps its payment mode, annual amount and capacity.
        assertEquals(ModalitePaiement.ANNUEL, cinquieme.getModalitePaiement());
        assertEquals(120_000, cinquieme.getMontantAnnuel());
        assertEquals(40, cinquieme.getEffectifMax());
        List<Semestre> semestresCible = semestres.listerSemestresParAnnee(cible.getId());
        // Semester 1 starts on the target's start date and semester 2 ends on its end date, so the
        // copy uses the dates passed in rather than the source's dates.
        assertEquals(cible.getDateDebut(), semestresCible.stream().filter(s -> s.getNumero() == 1)
                .findFirst().orElseThrow().getDateDebut());
        assertEquals(cible.getDateFin(), semestresCible.stream().filter(s -> s.getNumero() == 2)
                .findFirst().orElseThrow().getDateFin());
        // The copied teaching is attached to the target's "6e A" class id and keeps subject,
        // teacher and coefficient 4.
        int sixiemeCible = classesCible.stream().filter(c -> c.getNom().equals("6e A")).findFirst().orElseThrow().getId();
        Enseignement copie = enseignements.listerParClasse(sixiemeCible).get(0);
        assertEquals(idMaths, copie.getIdMatiere());
        assertEquals(idProf, copie.getIdProf());
        assertEquals(4, copie.getCoefficient());

        // Une seconde reconduction ne crée aucun doublon.
        assertEquals(0, classes.dupliquerClassesDepuis(source.getId(), cible.getId()));
        // Semesters already present in the target are not created again either.
        assertEquals(0, semestres.dupliquerSemestresDepuis(source.getId(), cible.getId(),
                cible.getDateDebut(), cible.getDateFin()));
        // The teaching copied on the first run now counts as already present: 0 created, 1
        // present.
        reconduits = enseignements.reconduireEnseignementsDepuis(source.getId(), cible.getId());
        assertEquals(0, reconduits.crees());
        assertEquals(1, reconduits.dejaPresents());
        // The target still has two classes, not four.
        assertEquals(2, classes.listerClassesParAnnee(cible.getId()).size());
    }

    @Test
    void refusLibelleVideOuPrisDatesIncoherentesEtReconductionImpossible() {
        AnneeScolaire a = annee("2025-2026", LocalDate.of(2025, 10, 1), LocalDate.of(2026, 7, 31));
        // Neither year gets any class in this test.
        AnneeScolaire vide = annee("2026-2027", LocalDate.of(2026, 10, 1), LocalDate.of(2027, 7, 31));

        // Each of these is refused at creation: a blank label, a label already used by the first
        // year, and an end date before the start date.
        assertThrows(ServiceException.class, () -> annee(" ", LocalDate.of(2028, 10, 1), LocalDate.of(2029, 7, 31)));
        assertThrows(ServiceException.class, () -> annee("2025-2026", LocalDate.of(2028, 10, 1), LocalDate.of(2029, 7, 31)));
        assertThrows(ServiceException.class, () -> annee("2028-2029", LocalDate.of(2029, 7, 31), LocalDate.of(2028, 10, 1)));
        vide.setLibelle("2025-2026");
        // Renaming the second year to the first year's label is refused on update too.
        assertThrows(ServiceException.class, () -> annees.modifierAnneeScolaire(vide));
        assertThrows(ServiceException.class, () -> annees.activerAnneeScolaire(9999));

        // Source sans classe, ou source et cible identiques : rien n'est reconduit.
        assertThrows(ServiceException.class, () -> classes.dupliquerClassesDepuis(vide.getId(), a.getId()));
        assertThrows(ServiceException.class, () -> classes.dupliquerClassesDepuis(a.getId(), a.getId()));
        // The dates are passed in reverse order (end before start), and the semester copy is
        // refused.
        assertThrows(ServiceException.class, () -> semestres.dupliquerSemestresDepuis(a.getId(), vide.getId(),
                vide.getDateFin(), vide.getDateDebut()));
        // The refused calls added no year: only the two created at the start remain.
        assertEquals(2, annees.listerAnneesScolaires().size());
    }
}
