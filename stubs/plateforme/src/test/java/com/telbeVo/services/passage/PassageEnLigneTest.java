package com.telbeVo.services.passage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbeVo.BaseDeTest;
import com.telbeVo.services.SauvegardeService;
import com.telbeVo.stubs.plateforme.PlateformeDeTest;
import com.telbeVo.utils.DBConnexion;

import java.nio.file.Path;
import java.sql.Connection;
import java.time.Clock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Le passage de l'école en ligne, contre la plateforme de remplacement. */
class PassageEnLigneTest {

    @Test
    void copiePuisBascule_refuseeTantQueLesChiffresDifferent(@TempDir Path dossier) throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        String adresse = PlateformeDeTest.demarrer(dossier);
        String code = PlateformeDeTest.codeDeTransfert(adresse);
        ClientPassageEnLigne client = new ClientPassageEnLigne(adresse);
        PassageEnLigneService service = new PassageEnLigneService(new SauvegardeService()::sauvegarder,
                client, PassageEnLigneService.BASE_DU_POSTE, Clock.systemDefaultZone());

        PassageEnLigneService.ResultatCopie copie = service.envoyerUneCopie(code);
        assertTrue(copie.memesChiffres());
        assertEquals(1, copie.recue().bilan().administrateursActifs());

        BilanDeLaBase poste = copie.duPoste();
        BilanDeLaBase autre = new BilanDeLaBase(poste.versionSchema(), poste.eleves() + 1, poste.inscriptions(),
                poste.paiements(), poste.encaisseParAnnee(), poste.comptesActifs(),
                poste.administrateursActifs(), poste.compteurDesRecus(), poste.plusGrandRecuEmis());
        ClientPassageEnLigne.Refus refus = assertThrows(ClientPassageEnLigne.Refus.class,
                () -> client.basculer(code, autre));
        assertEquals("BILANS_DIFFERENTS", refus.code());

        MentionDeBascule mention = service.basculer(code);
        assertEquals(adresse + "/ecoles/" + copie.recue().ecole(), mention.adresse());
        try (Connection base = DBConnexion.getConnection()) {
            assertEquals(mention.adresse(), MentionDeBascule.lire(base).orElseThrow().adresse());
        }
    }
}
