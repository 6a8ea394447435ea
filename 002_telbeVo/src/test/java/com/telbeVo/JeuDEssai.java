package com.telbeVo;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.InscriptionController;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.ModalitePaiement;
import com.telbeVo.services.InscriptionService.ResultatInscriptionComplete;
import com.telbeVo.services.InscriptionService.ScolariteALInscription;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

/**
 * Jeu d'essai des documents, saisi par les contrôleurs du programme : année
 * active, classe, élève inscrit avec son paiement ; et lecture du texte d'un
 * PDF produit, par {@code pdftotext} (poppler-utils).
 */
public final class JeuDEssai {

    private JeuDEssai() {
    }

    /** L'année 2026-2027, active. */
    public static AnneeScolaire anneeActive() {
        AnneeScolaire annee = new AnneeScolaire();
        annee.setLibelle("2026-2027");
        annee.setDateDebut(LocalDate.of(2026, 10, 1));
        annee.setDateFin(LocalDate.of(2027, 7, 31));
        annee.setActive(true);
        return new AnneeScolaireController().creerAnneeScolaire(annee);
    }

    /** Une classe de l'année ; {@code annuel} > 0 la rend à scolarité annuelle. */
    public static ClasseScolaire classe(AnneeScolaire annee, String nom, double mensualite,
                                        double inscription, double annuel) {
        ClasseScolaire classe = new ClasseScolaire();
        classe.setIdAnnee(annee.getId());
        classe.setNom(nom);
        classe.setNiveau("Terminale");
        classe.setSerie("S2");
        classe.setEffetifMax(40);
        classe.setMontantMensualite(mensualite);
        classe.setMontantInscription(inscription);
        if (annuel > 0) {
            classe.setModalitePaiement(ModalitePaiement.ANNUEL);
            classe.setMontantAnnuel(annuel);
        }
        return new ClasseScolaireController().creerClasse(classe);
    }

    /** Inscrit un nouvel élève, avec frais et scolarité comme au guichet d'inscription. */
    public static ResultatInscriptionComplete inscrire(String prenom, String nom, ClasseScolaire classe,
                                                       double frais, ScolariteALInscription scolarite) {
        Eleve eleve = new Eleve();
        eleve.setPrenom(prenom);
        eleve.setNom(nom);
        eleve.setSexe("F");
        eleve.setDateNaissance(LocalDate.of(2009, 3, 14));
        eleve.setLieuNaissance("Thiès");
        eleve.setTelephoneTuteur("77 123 45 67");
        return new InscriptionController().inscrireAvecPaiement(eleve, classe.getId(), classe.getIdAnnee(),
                frais, scolarite, "ESPECES");
    }

    /** Le texte d'un PDF, mise en page conservée. */
    public static String texteDuPdf(File pdf) throws Exception {
        Process lecture = new ProcessBuilder("pdftotext", "-layout", pdf.getAbsolutePath(), "-")
                .redirectErrorStream(true).start();
        String texte = new String(lecture.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (lecture.waitFor() != 0) {
            throw new IllegalStateException("pdftotext a échoué sur " + pdf + " : " + texte);
        }
        return texte;
    }
}
