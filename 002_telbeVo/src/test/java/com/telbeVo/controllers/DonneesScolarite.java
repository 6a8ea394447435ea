package com.telbeVo.controllers;

import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.ModalitePaiement;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;

/** Années, classes et élèves des tests de scolarité, créés par les contrôleurs du programme. */
final class DonneesScolarite {

    private DonneesScolarite() {
    }

    /** Année scolaire de septembre {@code debut} à juillet suivant. */
    static AnneeScolaire annee(int debut) {
        AnneeScolaire annee = new AnneeScolaire();
        annee.setLibelle(debut + "-" + (debut + 1));
        annee.setDateDebut(LocalDate.of(debut, 9, 1));
        annee.setDateFin(LocalDate.of(debut + 1, 7, 31));
        return new AnneeScolaireController().creerAnneeScolaire(annee);
    }

    /** Classe à paiement mensuel. */
    static ClasseScolaire classe(int idAnnee, String nom, int effectifMax, double mensualite, double frais) {
        ClasseScolaire classe = new ClasseScolaire();
        classe.setIdAnnee(idAnnee);
        classe.setNom(nom);
        classe.setNiveau("6e");
        classe.setCycle("Collège");
        classe.setEffetifMax(effectifMax);
        classe.setMontantMensualite(mensualite);
        classe.setMontantInscription(frais);
        return new ClasseScolaireController().creerClasse(classe);
    }

    /** Classe à paiement annuel. */
    static ClasseScolaire classeAnnuelle(int idAnnee, String nom, double annuel, double premierVersement) {
        ClasseScolaire classe = new ClasseScolaire();
        classe.setIdAnnee(idAnnee);
        classe.setNom(nom);
        classe.setNiveau("Terminale");
        classe.setCycle("Lycée");
        classe.setEffetifMax(40);
        classe.setModalitePaiement(ModalitePaiement.ANNUEL);
        classe.setMontantAnnuel(annuel);
        classe.setMontantPremierVersement(premierVersement);
        return new ClasseScolaireController().creerClasse(classe);
    }

    /** Fiche d'un nouvel élève, pas encore enregistrée. */
    static Eleve eleve(String nom, String prenom) {
        Eleve eleve = new Eleve();
        eleve.setNom(nom);
        eleve.setPrenom(prenom);
        eleve.setSexe("F");
        eleve.setDateNaissance(LocalDate.of(2014, 3, 12));
        return eleve;
    }

    /** Résultat d'un {@code SELECT COUNT(*)} (ou d'une autre valeur entière). */
    static int compter(String sql) throws Exception {
        try (Connection connexion = DBConnexion.getConnection();
             Statement instruction = connexion.createStatement();
             ResultSet resultat = instruction.executeQuery(sql)) {
            resultat.next();
            return resultat.getInt(1);
        }
    }
}
