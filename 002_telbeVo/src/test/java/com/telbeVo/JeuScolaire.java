package com.telbeVo;

import com.telbeVo.controllers.EnseignementController;
import com.telbeVo.controllers.MatiereController;
import com.telbeVo.controllers.ProfesseurController;
import com.telbeVo.controllers.SalleController;
import com.telbeVo.controllers.SemestreController;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Enseignement;
import com.telbeVo.models.Matiere;
import com.telbeVo.models.Professeur;
import com.telbeVo.models.Salle;
import com.telbeVo.models.Semestre;
import com.telbeVo.services.InscriptionService.ScolariteALInscription;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Une petite école créée par les contrôleurs du programme, comme l'écran le ferait :
 * une année active et ses deux semestres, les classes 6e A (trois élèves) et 6e B
 * (un élève), deux salles, un professeur de mathématiques qui enseigne aux deux
 * classes et une professeure de français en 6e A.
 */
public final class JeuScolaire {

    /**
     * Public fields so tests read the created objects directly; only creer fills them.
     */
    public AnneeScolaire annee;
    public Semestre semestre1;
    public Semestre semestre2;
    public ClasseScolaire classeA;
    public ClasseScolaire classeB;
    public Salle salle1;
    public Salle salle2;
    public Professeur profMaths;
    public Professeur profFrancais;
    /** Mathématiques en 6e A : coefficient 4, 4 h. */
    public Enseignement mathsA;
    /** Français en 6e A : coefficient 2, 3 h. */
    public Enseignement francaisA;
    /** Mathématiques en 6e B, même professeur : coefficient 4, 4 h. */
    public Enseignement mathsB;
    /** Élèves de 6e A, dans l'ordre d'inscription : Ndiaye Awa, Fall Ibrahima, Sarr Khady. */
    public final List<Eleve> elevesA = new ArrayList<>();
    public Eleve eleveB;

    /**
     * Only creer builds an instance.
     */
    private JeuScolaire() {
    }

    /** Base vidée, administrateur connecté, puis l'école ci-dessus. */
    public static JeuScolaire creer() throws Exception {
        // The base is emptied first, so each call starts from an empty school.
        BaseDeTest.preparerAvecAdministrateur();
        JeuScolaire jeu = new JeuScolaire();
        AnneeScolaire annee = EcoleDeTest.annee(2026, true);
        jeu.annee = annee;
        SemestreController semestres = new SemestreController();
        // The semesters are split from the year's bounds, then read back by number 1 and 2 to get
        // their ids.
        semestres.creerSemestresDeLAnnee(annee.getId(), annee.getDateDebut(), annee.getDateFin());
        jeu.semestre1 = semestres.getSemestreParAnneeEtNumero(annee.getId(), 1);
        jeu.semestre2 = semestres.getSemestreParAnneeEtNumero(annee.getId(), 2);
        // Both classes have 35 places, 5000 per month and no enrollment fee.
        jeu.classeA = EcoleDeTest.classeMensuelle(annee, "6e A", 35, 5_000, 0);
        jeu.classeB = EcoleDeTest.classeMensuelle(annee, "6e B", 35, 5_000, 0);
        jeu.salle1 = salle("Salle 1", 40);
        jeu.salle2 = salle("Salle 2", 30);
        jeu.profMaths = professeur("Diallo", "Amadou");
        jeu.profFrancais = professeur("Sow", "Fatou");
        Matiere maths = matiere("Mathématiques", "MATH");
        Matiere francais = matiere("Français", "FR");
        // The argument order is coefficient, then weekly hours: 4 and 4 for mathematics, 2 and 3
        // for French.
        jeu.mathsA = enseignement(jeu.classeA, maths, jeu.profMaths, 4, 4);
        jeu.francaisA = enseignement(jeu.classeA, francais, jeu.profFrancais, 2, 3);
        jeu.mathsB = enseignement(jeu.classeB, maths, jeu.profMaths, 4, 4);
        // The order of these calls sets the order of elevesA that tests rely on.
        jeu.elevesA.add(inscrire("Ndiaye", "Awa", jeu.classeA));
        jeu.elevesA.add(inscrire("Fall", "Ibrahima", jeu.classeA));
        jeu.elevesA.add(inscrire("Sarr", "Khady", jeu.classeA));
        jeu.eleveB = inscrire("Faye", "Moussa", jeu.classeB);
        return jeu;
    }

    /** Une salle du bâtiment A. */
    public static Salle salle(String nom, int capacite) {
        Salle salle = new Salle();
        salle.setNom(nom);
        salle.setCapacite(capacite);
        salle.setBatiment("A");
        // The controller's result is returned because it carries the id.
        return new SalleController().creerSalle(salle);
    }

    /** Un professeur embauché en septembre 2020. */
    public static Professeur professeur(String nom, String prenom) {
        Professeur professeur = new Professeur();
        professeur.setNom(nom);
        professeur.setPrenom(prenom);
        // Every professor gets the same phone number.
        professeur.setTelephone("770000000");
        professeur.setDateEmbauche(LocalDate.of(2020, 9, 1));
        return new ProfesseurController().creerProfesseur(professeur);
    }

    /** Une matière et son code. */
    public static Matiere matiere(String nom, String code) {
        Matiere matiere = new Matiere();
        matiere.setNom(nom);
        matiere.setCode(code);
        return new MatiereController().creerMatiere(matiere);
    }

    /** La matière enseignée dans la classe par le professeur, avec son coefficient et ses heures. */
    public static Enseignement enseignement(ClasseScolaire classe, Matiere matiere, Professeur professeur,
                                            int coefficient, int heures) {
        Enseignement enseignement = new Enseignement();
        enseignement.setIdClasse(classe.getId());
        enseignement.setIdMatiere(matiere.getId());
        enseignement.setIdProf(professeur.getId());
        enseignement.setCoefficient(coefficient);
        enseignement.setVolumeHoraireHebdo(heures);
        return new EnseignementController().creerEnseignement(enseignement);
    }

    private static Eleve inscrire(String nom, String prenom, ClasseScolaire classe) {
        // No fee and no schooling payment; only the student is kept from the result.
        return EcoleDeTest.inscrire(nom, prenom, classe, 0, ScolariteALInscription.AUCUNE).eleve();
    }
}
