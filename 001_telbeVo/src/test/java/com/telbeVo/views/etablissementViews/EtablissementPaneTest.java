/*
 * Saves establishment settings with a logo, opens the settings pane, waits for it to load, edits
 * only the phone and saves again. It then checks that the logo bytes survived, and that a new main
 * window header shows the licence holder name and a logo. The database and the theme are prepared
 * before each test.
 */
package com.telbeVo.views.etablissementViews;

import com.telbeVo.BaseDeTest;
import com.telbeVo.controllers.ParametresEtablissementController;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ParametresEtablissement;
import com.telbeVo.services.licence.ContexteLicence;
import com.telbeVo.views.MyFrame;
import com.telbeVo.views.reusables.AppTheme;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static com.telbeVo.views.PiloteEcran.bouton;
import static com.telbeVo.views.PiloteEcran.composants;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * L'écran « Établissement » sous Xvfb : une fiche rechargée puis réenregistrée garde son logo,
 * et l'en-tête de la fenêtre principale montre le nom et le logo de l'établissement.
 */
class EtablissementPaneTest {

    private final ParametresEtablissementController controleur = new ParametresEtablissementController();

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        // The theme is installed on the Swing thread before any pane is built.
        SwingUtilities.invokeAndWait(AppTheme::install);
    }

    private static byte[] logoPng() throws Exception {
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", sortie);
        return sortie.toByteArray();
    }

    /** Attend que la condition, lue sur le fil graphique, devienne vraie. */
    private static void attendre(java.util.function.BooleanSupplier condition) throws Exception {
        // Makes up to 100 tries 100 ms apart, about ten seconds. Each read of the condition runs
        // on the Swing thread because it looks at components.
        for (int essai = 0; essai < 100; essai++) {
            AtomicReference<Boolean> vrai = new AtomicReference<>(false);
            SwingUtilities.invokeAndWait(() -> vrai.set(condition.getAsBoolean()));
            if (vrai.get()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Condition jamais atteinte.");
    }

    @Test
    void ficheRechargeeEtReenregistreeGardeSonLogoEtLEnTeteLaMontre() throws Exception {
        byte[] logo = logoPng();
        ParametresEtablissement initiale = new ParametresEtablissement();
        initiale.setAdresse("Rue 10, Dakar");
        initiale.setTelephone("338000000");
        initiale.setLogo(logo);
        controleur.enregistrer(initiale);

        AtomicReference<EtablissementPane> ecran = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> ecran.set(new EtablissementPane()));
        List<JTextField> champs = composants(ecran.get(), JTextField.class);
        // The fields may be filled after construction, so the test waits until the saved address
        // appears instead of reading them right away.
        attendre(() -> champs.stream().anyMatch(c -> c.getText().equals("Rue 10, Dakar")));
        // The first field shows the licence holder name.
        assertEquals(ContexteLicence.titulaire(), champs.get(0).getText());

        // Seul le téléphone change, puis « Enregistrer ».
        AbstractButton enregistrer = bouton(ecran.get(), Messages.texte("etablissement.action.enregistrer"));
        SwingUtilities.invokeAndWait(() -> {
            // The phone field is found by its saved value, not by position. Editing and clicking
            // run in one Swing task, so the save sees the new text.
            champs.stream().filter(c -> c.getText().equals("338000000")).findFirst().orElseThrow().setText("338000001");
            enregistrer.doClick();
        });
        attendre(() -> "338000001".equals(controleur.charger().getTelephone()));
        // The new phone proves that the second save landed. The logo must still match the original
        // bytes, even though only the phone was edited.
        assertArrayEquals(logo, controleur.charger().getLogo());

        AtomicReference<MyFrame> fenetre = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> fenetre.set(new MyFrame()));
        try {
            List<JLabel> etiquettes = composants(fenetre.get().getContentPane(), JLabel.class);
            assertTrue(etiquettes.stream().anyMatch(l -> l.getText() != null
                    && l.getText().contains(ContexteLicence.titulaire())));
            // The header logo is 110 pixels wide while the source is 40 by 30, so the header
            // scales it.
            assertTrue(etiquettes.stream().anyMatch(l -> l.getIcon() != null && l.getIcon().getIconWidth() == 110));
        } finally {
            // The frame is disposed even when an assertion fails, so it does not stay open for
            // later tests.
            SwingUtilities.invokeAndWait(() -> fenetre.get().dispose());
        }
    }
}
