package com.telbeVo;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.EnseignementController;
import com.telbeVo.controllers.InscriptionController;
import com.telbeVo.controllers.MatiereController;
import com.telbeVo.controllers.ProfesseurController;
import com.telbeVo.controllers.SalleController;
import com.telbeVo.controllers.SemestreController;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Enseignement;
import com.telbeVo.models.Matiere;
import com.telbeVo.models.ModalitePaiement;
import com.telbeVo.models.Professeur;
import com.telbeVo.models.Salle;
import com.telbeVo.models.Semestre;
import com.telbeVo.services.InscriptionService;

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

    private JeuScolaire() {
    }

    /** Base vidée, administrateur connecté, puis l'école ci-dessus. */
    public static JeuScolaire creer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        JeuScolaire jeu = new JeuScolaire();
        AnneeScolaire annee = new AnneeScolaire();
        annee.setLibelle("2026-2027");
        annee.setDateDebut(LocalDate.of(2026, 9, 1));
        annee.setDateFin(LocalDate.of(2027, 7, 31));
        annee.setActive(true);
        jeu.annee = new AnneeScolaireController().creerAnneeScolaire(annee);
        SemestreController semestres = new SemestreController();
        semestres.creerSemestresDeLAnnee(annee.getId(), annee.getDateDebut(), annee.getDateFin());
        jeu.semestre1 = semestres.getSemestreParAnneeEtNumero(annee.getId(), 1);
        jeu.semestre2 = semestres.getSemestreParAnneeEtNumero(annee.getId(), 2);
        jeu.classeA = classe(annee, "6e A");
        jeu.classeB = classe(annee, "6e B");
        jeu.salle1 = salle("Salle 1", 40);
        jeu.salle2 = salle("Salle 2", 30);
        jeu.profMaths = professeur("Diallo", "Amadou");
        jeu.profFrancais = professeur("Sow", "Fatou");
        Matiere maths = matiere("Mathématiques", "MATH");
        Matiere francais = matiere("Français", "FR");
        jeu.mathsA = enseignement(jeu.classeA, maths, jeu.profMaths, 4, 4);
        jeu.francaisA = enseignement(jeu.classeA, francais, jeu.profFrancais, 2, 3);
        jeu.mathsB = enseignement(jeu.classeB, maths, jeu.profMaths, 4, 4);
        jeu.elevesA.add(inscrire("Ndiaye", "Awa", jeu.classeA, annee));
        jeu.elevesA.add(inscrire("Fall", "Ibrahima", jeu.classeA, annee));
        jeu.elevesA.add(inscrire("Sarr", "Khady", jeu.classeA, annee));
        jeu.eleveB = inscrire("Faye", "Moussa", jeu.classeB, annee);
        return jeu;
    }

    private static ClasseScolaire classe(AnneeScolaire annee, String nom) {
        ClasseScolaire classe = new ClasseScolaire();
        classe.setIdAnnee(annee.getId());
        classe.setNom(nom);
        classe.setNiveau("6e");
        classe.setEffetifMax(35);
        classe.setModalitePaiement(ModalitePaiement.MENSUEL);
        classe.setMontantMensualite(5000);
        return new ClasseScolaireController().creerClasse(classe);
    }

    private static Salle salle(String nom, int capacite) {
        Salle salle = new Salle();
        salle.setNom(nom);
        salle.setCapacite(capacite);
        salle.setBatiment("A");
        return new SalleController().creerSalle(salle);
    }

    private static Professeur professeur(String nom, String prenom) {
        Professeur professeur = new Professeur();
        professeur.setNom(nom);
        professeur.setPrenom(prenom);
        professeur.setTelephone("770000000");
        professeur.setDateEmbauche(LocalDate.of(2020, 9, 1));
        return new ProfesseurController().creerProfesseur(professeur);
    }

    private static Matiere matiere(String nom, String code) {
        Matiere matiere = new Matiere();
        matiere.setNom(nom);
        matiere.setCode(code);
        return new MatiereController().creerMatiere(matiere);
    }

    private static Enseignement enseignement(ClasseScolaire classe, Matiere matiere, Professeur professeur,
                                             int coefficient, int heures) {
        Enseignement enseignement = new Enseignement();
        enseignement.setIdClasse(classe.getId());
        enseignement.setIdMatiere(matiere.getId());
        enseignement.setIdProf(professeur.getId());
        enseignement.setCoefficient(coefficient);
        enseignement.setVolumeHoraireHebdo(heures);
        return new EnseignementController().creerEnseignement(enseignement);
    }

    private static Eleve inscrire(String nom, String prenom, ClasseScolaire classe, AnneeScolaire annee) {
        Eleve eleve = new Eleve();
        eleve.setNom(nom);
        eleve.setPrenom(prenom);
        eleve.setSexe("F");
        eleve.setDateNaissance(LocalDate.of(2014, 3, 12));
        return new InscriptionController().inscrireAvecPaiement(eleve, classe.getId(), annee.getId(), 0,
                InscriptionService.ScolariteALInscription.AUCUNE, "Espèces").eleve();
    }
}
