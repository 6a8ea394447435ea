/*
 * Builds the pupil record dialog for two pupils in one class, one with a stored PNG photo and one
 * without. It then reads the labels of each content pane to check the photo, the registration
 * number and the no-photo message.
 */
package com.telbeVo.views.eleveViews;

import com.telbeVo.BaseDeTest;
import com.telbeVo.EcoleDeTest;
import com.telbeVo.controllers.EleveController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.services.InscriptionService.ScolariteALInscription;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import static com.telbeVo.views.PiloteEcran.composants;
import static com.telbeVo.views.PiloteEcran.surEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Fiche de l'élève sous Xvfb : la photo enregistrée en base s'affiche, ou son absence est dite. */
class FicheEleveDialogTest {

    @Test
    void photoDeLaBaseAfficheeDansLaFiche() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        ClasseScolaire classe = EcoleDeTest.classeMensuelle(EcoleDeTest.annee(2026, false), "6e A", 0);
        EleveController eleves = new EleveController();
        Eleve awa = inscrire(classe, "Diallo");
        Eleve moussa = inscrire(classe, "Ndiaye");

        // A blank 120 by 150 image is enough, since only its presence and its displayed size are
        // checked.
        BufferedImage image = new BufferedImage(120, 150, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        eleves.enregistrerPhoto(awa.getId(), png.toByteArray());

        // The dialogs are built on the Swing thread with no owner and are never shown. Their
        // labels are read straight from the content pane.
        List<JLabel> avecPhoto = surEdt(() -> composants(
                new FicheEleveDialog(null, eleves.getEleveById(awa.getId()), eleves).getContentPane(), JLabel.class));
        List<JLabel> sansPhoto = surEdt(() -> composants(
                new FicheEleveDialog(null, eleves.getEleveById(moussa.getId()), eleves).getContentPane(), JLabel.class));

        JLabel photo = avecPhoto.stream().filter(l -> l.getIcon() != null).findFirst().orElseThrow();
        // The icon is 160 by 190 although the source image is 120 by 150, so the record scales the
        // stored photo to this size.
        assertEquals(160, photo.getIcon().getIconWidth());
        assertEquals(190, photo.getIcon().getIconHeight());
        assertTrue(avecPhoto.stream().anyMatch(l -> awa.getMatricule().equals(l.getText())));
        assertTrue(sansPhoto.stream().anyMatch(l -> Messages.texte("eleve.photo.absente").equals(l.getText())));
    }

    /**
     * Registers a pupil with the given surname, no amount paid and no tuition at registration, and
     * keeps only the pupil.
     */
    private static Eleve inscrire(ClasseScolaire classe, String nom) {
        return EcoleDeTest.inscrire(nom, "Awa", classe, 0, ScolariteALInscription.AUCUNE).eleve();
    }
}
