package com.telbeVo.views.miseajour;

import com.telbeVo.langues.Messages;
import com.telbeVo.services.miseajour.AdressePlateforme;
import com.telbeVo.services.miseajour.MiseAJourDisponible;
import com.telbeVo.services.miseajour.MiseAJourService;

import java.awt.Window;
import java.util.Optional;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recherche d'une mise à jour : interroge la plateforme et propose, le cas
 * échéant, la mise à jour trouvée.
 *
 * <p>Sans serveur configuré ou sans version proposée, un simple message
 * d'information s'affiche.</p>
 */
public class RechercheMiseAJour {

    private static final Logger logger = LoggerFactory.getLogger(RechercheMiseAJour.class);

    private final Window parent;

    public RechercheMiseAJour(Window parent) {
        this.parent = parent;
    }

    /** Vérifie la plateforme et ouvre la fenêtre de mise à jour si une version est proposée. */
    public void chercher() {
        // Everything here runs on the calling thread; service.chercher() is not wrapped in a
        // background task.
        Optional<String> adresse = AdressePlateforme.lire();
        if (adresse.isEmpty()) {
            JOptionPane.showMessageDialog(parent,
                    Messages.texte("miseAJour.aucunServeur"),
                    Messages.texte("miseAJour.titre"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // One service per search. It is passed on to the dialog so preparation uses the same
        // platform address.
        MiseAJourService service = new MiseAJourService(adresse.get());
        Optional<MiseAJourDisponible> trouvee = service.chercher();
        // When no version is offered, the user gets an information message, not an error.
        if (trouvee.isEmpty()) {
            JOptionPane.showMessageDialog(parent,
                    Messages.texte("miseAJour.aucuneDisponible"),
                    Messages.texte("miseAJour.titre"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        logger.info("Mise à jour {} proposée à cette installation.", trouvee.get().version());
        MiseAJourDialog.afficher(parent, service, trouvee.get());
    }
}
