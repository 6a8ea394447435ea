package com.telbeVo;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.InscriptionController;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Inscription;
import com.telbeVo.models.ModalitePaiement;
import com.telbeVo.services.InscriptionService.ResultatInscriptionComplete;
import com.telbeVo.services.InscriptionService.ScolariteALInscription;

import java.time.LocalDate;

/**
 * Les briques des jeux d'essai, saisies par les contrôleurs du programme : une année
 * scolaire, ses classes payées au mois ou à l'année, des élèves inscrits comme au
 * guichet d'inscription.
 */
public final class EcoleDeTest {

    private EcoleDeTest() {
    }

    /** L'année scolaire de septembre {@code debut} à juillet suivant, active ou non. */
    public static AnneeScolaire annee(int debut, boolean active) {
        AnneeScolaire annee = new AnneeScolaire();
        // A start of 2026 gives the label "2026-2027".
        annee.setLibelle(debut + "-" + (debut + 1));
        // The year always runs from September 1 to July 31 of the next year.
        annee.setDateDebut(LocalDate.of(debut, 9, 1));
        annee.setDateFin(LocalDate.of(debut + 1, 7, 31));
        annee.setActive(active);
        // The controller's result is returned because it carries the id that later classes and
        // semesters need.
        return new AnneeScolaireController().creerAnneeScolaire(annee);
    }

    /** Une classe payée au mois, de 30 places, sans frais d'inscription. */
    public static ClasseScolaire classeMensuelle(AnneeScolaire annee, String nom, double mensualite) {
        // Defaults: 30 places and no enrollment fee.
        return classeMensuelle(annee, nom, 30, mensualite, 0);
    }

    /** Une classe payée au mois, avec son effectif maximal et ses frais d'inscription. */
    public static ClasseScolaire classeMensuelle(AnneeScolaire annee, String nom, int effectifMax,
                                                 double mensualite, double inscription) {
        ClasseScolaire classe = classe(annee, nom, effectifMax);
        classe.setMontantMensualite(mensualite);
        classe.setMontantInscription(inscription);
        return new ClasseScolaireController().creerClasse(classe);
    }

    /** Une classe payée à l'année, avec son premier versement minimal. */
    public static ClasseScolaire classeAnnuelle(AnneeScolaire annee, String nom, double annuel, double premier) {
        ClasseScolaire classe = classe(annee, nom, 30);
        // Only annual classes set a payment mode; monthly ones keep whatever default
        // ClasseScolaire has.
        classe.setModalitePaiement(ModalitePaiement.ANNUEL);
        classe.setMontantAnnuel(annuel);
        classe.setMontantPremierVersement(premier);
        return new ClasseScolaireController().creerClasse(classe);
    }

    private static ClasseScolaire classe(AnneeScolaire annee, String nom, int effectifMax) {
        ClasseScolaire classe = new ClasseScolaire();
        // The year must already be saved, because its id is copied here.
        classe.setIdAnnee(annee.getId());
        classe.setNom(nom);
        // The level is the same text as the name.
        classe.setNiveau(nom);
        classe.setEffectifMax(effectifMax);
        return classe;
    }

    /** Fiche d'un nouvel élève, pas encore enregistrée. */
    public static Eleve eleve(String nom, String prenom) {
        Eleve eleve = new Eleve();
        eleve.setNom(nom);
        eleve.setPrenom(prenom);
        // Fixed values fill every identity field, including the birth date the settings require by
        // default.
        eleve.setSexe("F");
        eleve.setDateNaissance(LocalDate.of(2009, 3, 14));
        eleve.setLieuNaissance("Thiès");
        eleve.setTelephoneTuteur("77 123 45 67");
        return eleve;
    }

    /** Inscrit un nouvel élève dans la classe, sans frais. */
    public static Inscription inscrire(String nom, String prenom, ClasseScolaire classe) {
        return inscrire(nom, prenom, classe, 0);
    }

    /** Inscrit un nouvel élève dans la classe en encaissant {@code frais} à l'inscription. */
    public static Inscription inscrire(String nom, String prenom, ClasseScolaire classe, double frais) {
        // AUCUNE means no schooling is paid at enrollment; only the enrollment is returned.
        return inscrire(nom, prenom, classe, frais, ScolariteALInscription.AUCUNE).inscription();
    }

    /** Inscrit un nouvel élève, avec frais et scolarité encaissés comme au guichet d'inscription. */
    public static ResultatInscriptionComplete inscrire(String nom, String prenom, ClasseScolaire classe,
                                                       double frais, ScolariteALInscription scolarite) {
        // The year comes from the class, so the two cannot disagree. Payment is always recorded as
        // cash ("Espèces").
        return new InscriptionController().inscrireAvecPaiement(eleve(nom, prenom), classe.getId(),
                classe.getIdAnnee(), frais, scolarite, "Espèces");
    }
}
