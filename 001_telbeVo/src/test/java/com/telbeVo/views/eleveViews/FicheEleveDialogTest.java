package com.telbeVo.views.eleveViews;

import com.telbeVo.BaseDeTest;
import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.EleveController;
import com.telbeVo.controllers.InscriptionController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.services.InscriptionService.ScolariteALInscription;

import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Fiche de l'élève sous Xvfb : la photo enregistrée en base s'affiche, ou son absence est dite. */
class FicheEleveDialogTest {

    @Test
    void photoDeLaBaseAfficheeDansLaFiche() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        AnneeScolaire annee = new AnneeScolaire();
        annee.setLibelle("2026-2027");
        annee.setDateDebut(LocalDate.of(2026, 9, 1));
        annee.setDateFin(LocalDate.of(2027, 7, 31));
        new AnneeScolaireController().creerAnneeScolaire(annee);
        ClasseScolaire classe = new ClasseScolaire();
        classe.setIdAnnee(annee.getId());
        classe.setNom("6e A");
        classe.setEffetifMax(40);
        new ClasseScolaireController().creerClasse(classe);
        EleveController eleves = new EleveController();
        Eleve awa = inscrire(classe, annee, "Diallo");
        Eleve moussa = inscrire(classe, annee, "Ndiaye");

        BufferedImage image = new BufferedImage(120, 150, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        eleves.enregistrerPhoto(awa.getId(), png.toByteArray());

        List<JLabel> avecPhoto = new ArrayList<>();
        List<JLabel> sansPhoto = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            etiquettes(new FicheEleveDialog(null, eleves.getEleveById(awa.getId()), eleves).getContentPane(), avecPhoto);
            etiquettes(new FicheEleveDialog(null, eleves.getEleveById(moussa.getId()), eleves).getContentPane(), sansPhoto);
        });

        JLabel photo = avecPhoto.stream().filter(l -> l.getIcon() != null).findFirst().orElseThrow();
        assertEquals(160, photo.getIcon().getIconWidth());
        assertEquals(190, photo.getIcon().getIconHeight());
        assertTrue(avecPhoto.stream().anyMatch(l -> awa.getMatricule().equals(l.getText())));
        assertTrue(sansPhoto.stream().anyMatch(l -> Messages.texte("eleve.photo.absente").equals(l.getText())));
    }

    private static Eleve inscrire(ClasseScolaire classe, AnneeScolaire annee, String nom) {
        Eleve eleve = new Eleve();
        eleve.setNom(nom);
        eleve.setPrenom("Awa");
        eleve.setDateNaissance(LocalDate.of(2014, 3, 12));
        return new InscriptionController().inscrireAvecPaiement(eleve, classe.getId(), annee.getId(), 0,
                ScolariteALInscription.AUCUNE, "Espèces").eleve();
    }

    private static void etiquettes(Container conteneur, List<JLabel> trouvees) {
        for (Component composant : conteneur.getComponents()) {
            if (composant instanceof JLabel etiquette) {
                trouvees.add(etiquette);
            }
            if (composant instanceof Container enfant) {
                etiquettes(enfant, trouvees);
            }
        }
    }
}
