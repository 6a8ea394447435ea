/*
 * Tests the school structure through its controllers: classes, subjects, rooms, semesters and
 * teachings, each backed by the test database reset before every test. The first test creates,
 * modifies and deletes each kind of record and rereads it. The second test covers class rules on
 * names, amounts, changes of payment mode and deletion of classes with enrolments. The third test
 * inserts a timetable row directly in SQL so that a room, a semester and a teaching are in use. It
 * then checks that the controllers reject invalid or conflicting operations and leave the stored
 * data unchanged.
 */
package com.telbeVo.controllers;

import com.telbeVo.BaseDeTest;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Enseignement;
import com.telbeVo.models.Matiere;
import com.telbeVo.models.ModalitePaiement;
import com.telbeVo.models.Salle;
import com.telbeVo.models.Semestre;
import com.telbeVo.services.InscriptionService.ScolariteALInscription;
import com.telbeVo.utils.DBConnexion;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;

import static com.telbeVo.EcoleDeTest.annee;
import static com.telbeVo.EcoleDeTest.classeAnnuelle;
import static com.telbeVo.EcoleDeTest.classeMensuelle;
import static com.telbeVo.EcoleDeTest.inscrire;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Classes, matières, salles, semestres et enseignements, du contrôleur à la base de test. */
class StructureScolaireTest {

    /**
     * Bounds used to split the year into semesters: semester 1 starts on DEBUT and semester 2 ends
     * on FIN.
     */
    private static final LocalDate DEBUT = LocalDate.of(2026, 9, 1);
    private static final LocalDate FIN = LocalDate.of(2027, 7, 31);

    private final ClasseScolaireController classes = new ClasseScolaireController();
    private final MatiereController matieres = new MatiereController();
    private final SalleController salles = new SalleController();
    private final SemestreController semestres = new SemestreController();
    private final EnseignementController enseignements = new EnseignementController();
    private AnneeScolaire annee;
    private int idAnnee;

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        // A 2026 school year, passed as false to the helper. Each test starts from this single
        // year.
        annee = annee(2026, false);
        idAnnee = annee.getId();
    }

    private Matiere matiere(String nom, String code) {
        Matiere matiere = new Matiere();
        matiere.setNom(nom);
        matiere.setCode(code);
        return matieres.creerMatiere(matiere);
    }

    private Salle salle(String nom, int capacite, String batiment) {
        Salle salle = new Salle();
        salle.setNom(nom);
        salle.setCapacite(capacite);
        salle.setBatiment(batiment);
        return salles.creerSalle(salle);
    }

    /**
     * Builds the teaching without saving it, so tests can pass invalid values to creerEnseignement
     * and expect a refusal.
     */
    private Enseignement enseignement(int idClasse, int idMatiere, int coefficient, int heures) {
        Enseignement enseignement = new Enseignement();
        enseignement.setIdClasse(idClasse);
        enseignement.setIdMatiere(idMatiere);
        enseignement.setCoefficient(coefficient);
        enseignement.setVolumeHoraireHebdo(heures);
        return enseignement;
    }

    @Test
    void structureCreeeModifieePuisSupprimee() {
        ClasseScolaire sixiemeA = classeMensuelle(annee, "6e A", 40, 15_000, 10_000);
        ClasseScolaire sixiemeB = classeMensuelle(annee, "6e B", 2, 12_500, 5_000);
        // Only the monthly amount changes. Rereading the class checks that modifierClasse stored
        // it.
        sixiemeB.setMontantMensualite(13_000);
        classes.modifierClasse(sixiemeB);
        assertEquals(13_000, classes.getClasseById(sixiemeB.getId()).getMontantMensualite(), 0.001);

        Matiere maths = matiere("Mathématiques", "MATH");
        Matiere francais = matiere("Français", "FR");
        francais.setNom("Langue française");
        matieres.modifierMatiere(francais);
        // Anglais is created then deleted at once. Only the two remaining subjects are expected,
        // Français under its new name.
        matieres.supprimerMatiere(matiere("Anglais", "ANG").getId());
        assertEquals(List.of("Mathématiques", "Langue française"),
                matieres.listerMatieres().stream().map(Matiere::getNom).toList());

        Salle salle1 = salle("Salle 1", 40, "Bâtiment A");
        Salle labo = salle("Labo", 20, "Bâtiment B");
        labo.setNom("Labo SVT");
        salles.modifierSalle(labo);
        assertEquals(List.of("Labo SVT"), salles.listerParBatiment("Bâtiment B").stream().map(Salle::getNom).toList());
        salles.supprimerSalle(labo.getId());
        // After the lab is deleted, only Salle 1 is left in the room list.
        assertEquals(List.of(salle1.getId()), salles.listerSalles().stream().map(Salle::getId).toList());

        // L'année est partagée en deux semestres qui la couvrent du premier au dernier jour.
        assertEquals(2, semestres.creerSemestresDeLAnnee(idAnnee, DEBUT, FIN));
        // Sorted by number because the list order is not relied on.
        List<Semestre> deux = semestres.listerSemestresParAnnee(idAnnee).stream()
                .sorted(Comparator.comparingInt(Semestre::getNumero)).toList();
        assertEquals(DEBUT, deux.get(0).getDateDebut());
        assertEquals(FIN, deux.get(1).getDateFin());
        Semestre second = deux.get(1);
        // Moving the second semester's start to 15 February is accepted and rereads unchanged.
        second.setDateDebut(LocalDate.of(2027, 2, 15));
        semestres.modifierSemestre(second);
        assertEquals(LocalDate.of(2027, 2, 15), semestres.getSemestreById(second.getId()).getDateDebut());

        Enseignement enMaths = enseignements.creerEnseignement(enseignement(sixiemeA.getId(), maths.getId(), 4, 5));
        Enseignement enFrancais = enseignements.creerEnseignement(enseignement(sixiemeA.getId(), francais.getId(), 3, 4));
        enMaths.setCoefficient(5);
        enseignements.modifierEnseignement(enMaths);
        // The French teaching is deleted, leaving one teaching whose coefficient was raised from 4
        // to 5.
        enseignements.supprimerEnseignement(enFrancais.getId());
        List<Enseignement> programme = enseignements.listerParClasse(sixiemeA.getId());
        assertEquals(1, programme.size());
        assertEquals(5, programme.get(0).getCoefficient());

        classes.supprimerClasse(sixiemeB.getId());
        assertEquals(List.of(sixiemeA.getId()),
                classes.listerClassesParAnnee(idAnnee).stream().map(ClasseScolaire::getId).toList());
    }

    @Test
    void classesRefusees_selonNomMontantsEtInscriptions() {
        ClasseScolaire sixiemeA = classeMensuelle(annee, "6e A", 40, 15_000, 10_000);
        ClasseScolaire sixiemeB = classeMensuelle(annee, "6e B", 40, 12_500, 5_000);
        // Awa pays month 10 at enrolment, a monthly payment. Fatou below pays only 5,000 at
        // enrolment.
        inscrire("Diallo", "Awa", sixiemeA, 0, new ScolariteALInscription(List.of(10), 15_000));
        inscrire("Sow", "Fatou", sixiemeB, 5_000);

        // Le nom est unique dans l'année, sans égard à la casse ni aux espaces ; une autre année le reprend.
        assertThrows(ServiceException.class, () -> classeMensuelle(annee, " 6E a ", 40, 1, 1));
        classeMensuelle(annee(2027, false), "6e A", 40, 15_000, 10_000);
        // An annual class with both amounts at zero is refused, as is one whose second amount,
        // 100,001, exceeds the first, 100,000.
        assertThrows(ServiceException.class, () -> classeAnnuelle(annee, "Tle C", 0, 0));
        assertThrows(ServiceException.class, () -> classeAnnuelle(annee, "Tle C", 100_000, 100_001));

        // Une mensualité encaissée fige la modalité ; des frais d'inscription seuls, non.
        sixiemeA.setModalitePaiement(ModalitePaiement.ANNUEL);
        sixiemeA.setMontantAnnuel(120_000);
        // Refused because sixiemeA already has a monthly payment. sixiemeB changes mode, since
        // Fatou's enrolment payment does not count.
        assertThrows(ServiceException.class, () -> classes.modifierClasse(sixiemeA));
        sixiemeB.setModalitePaiement(ModalitePaiement.ANNUEL);
        sixiemeB.setMontantAnnuel(120_000);
        classes.modifierClasse(sixiemeB);

        // A class with an enrolment cannot be deleted. The refused changes left sixiemeA in
        // monthly mode.
        assertThrows(ServiceException.class, () -> classes.supprimerClasse(sixiemeA.getId()));
        assertEquals(ModalitePaiement.MENSUEL, classes.getClasseById(sixiemeA.getId()).getModalitePaiement());
        assertEquals(ModalitePaiement.ANNUEL, classes.getClasseById(sixiemeB.getId()).getModalitePaiement());
    }

    @Test
    void sallesSemestresMatieresEtEnseignementsRefuses() throws Exception {
        ClasseScolaire sixiemeA = classeMensuelle(annee, "6e A", 40, 15_000, 10_000);
        Matiere maths = matiere("Mathématiques", "MATH");
        Matiere francais = matiere("Français", "FR");
        Salle salle1 = salle("Salle 1", 40, "Bâtiment A");
        semestres.creerSemestresDeLAnnee(idAnnee, DEBUT, FIN);
        Semestre premier = semestres.getSemestreParAnneeEtNumero(idAnnee, 1);
        Enseignement enMaths = enseignements.creerEnseignement(enseignement(sixiemeA.getId(), maths.getId(), 4, 5));
        // Inserted directly so that maths in class A occupies Salle 1 in semester 1. This puts all
        // three in use for the refusals below.
        try (Connection connexion = DBConnexion.getConnection(); Statement instruction = connexion.createStatement()) {
            instruction.executeUpdate("INSERT INTO cours (idEnseignement, idSemestre, idSalle, jourSemaine, heureDebut, heureFin)"
                    + " VALUES (" + enMaths.getId() + ", " + premier.getId() + ", " + salle1.getId() + ", 'LUNDI', '08:00', '10:00')");
        }

        // Room names are unique across buildings, and a capacity of 0 is refused.
        assertThrows(ServiceException.class, () -> salle("Salle 1", 30, "Bâtiment B"));
        assertThrows(ServiceException.class, () -> salle("Salle 3", 0, "Bâtiment B"));
        // Salle 1 and semester 1 are both used by the timetable row, so neither can be deleted.
        assertThrows(ServiceException.class, () -> salles.supprimerSalle(salle1.getId()));
        assertThrows(ServiceException.class, () -> semestres.supprimerSemestre(premier.getId()));
        // Both semesters already exist, so the year cannot be split again, and a third semester is
        // refused.
        assertThrows(ServiceException.class, () -> semestres.creerSemestresDeLAnnee(idAnnee, DEBUT, FIN));
        Semestre troisieme = new Semestre();
        troisieme.setIdAnnee(idAnnee);
        troisieme.setNumero(3);
        troisieme.setDateDebut(DEBUT);
        troisieme.setDateFin(FIN);
        assertThrows(ServiceException.class, () -> semestres.creerSemestre(troisieme));
        // An end date equal to the semester's start is refused.
        premier.setDateFin(DEBUT);
        assertThrows(ServiceException.class, () -> semestres.modifierSemestre(premier));
        // Subject codes must be unique and not blank.
        assertThrows(ServiceException.class, () -> matiere("Maths avancées", "MATH"));
        assertThrows(ServiceException.class, () -> matiere("Anglais", " "));
        // Maths is already taught in this class. Coefficient 11 and 13 weekly hours are refused
        // for French.
        assertThrows(ServiceException.class, () ->
                enseignements.creerEnseignement(enseignement(sixiemeA.getId(), maths.getId(), 2, 2)));
        assertThrows(ServiceException.class, () ->
                enseignements.creerEnseignement(enseignement(sixiemeA.getId(), francais.getId(), 11, 2)));
        assertThrows(ServiceException.class, () ->
                enseignements.creerEnseignement(enseignement(sixiemeA.getId(), francais.getId(), 2, 13)));

        // Nothing changed: the room exists, the year still has two semesters, and the class has
        // one teaching.
        assertEquals(salle1.getId(), salles.getSalleById(salle1.getId()).getId());
        assertEquals(2, semestres.listerSemestresParAnnee(idAnnee).size());
        assertEquals(1, enseignements.listerParClasse(sixiemeA.getId()).size());

        // Un semestre libre supprimé se recrée seul, sans toucher à l'autre.
        semestres.supprimerSemestre(semestres.getSemestreParAnneeEtNumero(idAnnee, 2).getId());
        assertNull(semestres.getSemestreParAnneeEtNumero(idAnnee, 2));
        // Only the missing semester 2 is recreated, so the count is 1. It ends on FIN again.
        assertEquals(1, semestres.creerSemestresDeLAnnee(idAnnee, DEBUT, FIN));
        assertEquals(FIN, semestres.getSemestreParAnneeEtNumero(idAnnee, 2).getDateFin());
    }
}
