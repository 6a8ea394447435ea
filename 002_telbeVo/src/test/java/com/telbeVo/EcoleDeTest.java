package com.telbeVo;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.InscriptionController;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Inscription;
import com.telbeVo.models.ModalitePaiement;
import com.telbeVo.services.InscriptionService.ScolariteALInscription;

import java.time.LocalDate;

/**
 * Jeu d'essai des écrans Finance, saisi par les contrôleurs du programme : l'année
 * 2025-2026 active, ses classes, des élèves inscrits comme au guichet d'inscription.
 */
public final class EcoleDeTest {

    private EcoleDeTest() {
    }

    /** L'année 2025-2026 (septembre à juillet), active. */
    public static AnneeScolaire annee() {
        AnneeScolaire annee = new AnneeScolaire();
        annee.setLibelle("2025-2026");
        annee.setDateDebut(LocalDate.of(2025, 9, 1));
        annee.setDateFin(LocalDate.of(2026, 7, 31));
        annee.setActive(true);
        return new AnneeScolaireController().creerAnneeScolaire(annee);
    }

    /** Une classe payée au mois. */
    public static ClasseScolaire classeMensuelle(AnneeScolaire annee, String nom, double mensualite) {
        ClasseScolaire classe = classe(annee, nom);
        classe.setMontantMensualite(mensualite);
        return new ClasseScolaireController().creerClasse(classe);
    }

    /** Une classe payée à l'année, avec son premier versement minimal. */
    public static ClasseScolaire classeAnnuelle(AnneeScolaire annee, String nom, double annuel, double premier) {
        ClasseScolaire classe = classe(annee, nom);
        classe.setModalitePaiement(ModalitePaiement.ANNUEL);
        classe.setMontantAnnuel(annuel);
        classe.setMontantPremierVersement(premier);
        return new ClasseScolaireController().creerClasse(classe);
    }

    private static ClasseScolaire classe(AnneeScolaire annee, String nom) {
        ClasseScolaire classe = new ClasseScolaire();
        classe.setIdAnnee(annee.getId());
        classe.setNom(nom);
        classe.setNiveau(nom);
        classe.setEffetifMax(30);
        return classe;
    }

    /** Inscrit un nouvel élève dans la classe, sans frais. */
    public static Inscription inscrire(String nom, String prenom, ClasseScolaire classe) {
        return inscrire(nom, prenom, classe, 0);
    }

    /** Inscrit un nouvel élève dans la classe en encaissant {@code frais} à l'inscription. */
    public static Inscription inscrire(String nom, String prenom, ClasseScolaire classe, double frais) {
        Eleve eleve = new Eleve();
        eleve.setNom(nom);
        eleve.setPrenom(prenom);
        eleve.setTelephoneTuteur("77 000 00 00");
        eleve.setDateNaissance(LocalDate.of(2010, 1, 1));
        return new InscriptionController().inscrireAvecPaiement(eleve, classe.getId(), classe.getIdAnnee(),
                frais, ScolariteALInscription.AUCUNE, "Espèces").inscription();
    }
}
