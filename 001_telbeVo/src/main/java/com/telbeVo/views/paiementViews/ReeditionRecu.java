package com.telbeVo.views.paiementViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.controllers.EleveController;
import com.telbeVo.controllers.InscriptionController;
import com.telbeVo.controllers.PaiementController;
import com.telbeVo.controllers.RapportController;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Inscription;
import com.telbeVo.models.Paiement;

import java.io.File;
import java.util.List;

/**
 * Régénération d'un reçu <em>depuis la base</em>.
 *
 * <p>La génération relit l'inscription, l'élève, la classe, l'année et le versement
 * entier : elle doit être exécutée en arrière-plan, par exemple via
 * {@link com.telbeVo.views.reusables.TacheAsync}.
 */
final class ReeditionRecu {

    /**
     * Each instance builds its own controllers. The pane creates a new ReeditionRecu for every
     * reprint.
     */
    private final PaiementController paiementController = new PaiementController();
    private final InscriptionController inscriptionController = new InscriptionController();
    private final ClasseScolaireController classeScolaireController = new ClasseScolaireController();
    private final EleveController eleveController = new EleveController();
    private final AnneeScolaireController anneeScolaireController = new AnneeScolaireController();
    private final RapportController rapportController = new RapportController();

    /**
     * Régénère le reçu du versement concerné par {@code ligne} et en renvoie le fichier.
     * Lève une {@link ServiceException} si l'élève ou la classe est introuvable.
     */
    File generer(Paiement ligne) {
        Inscription inscription = inscriptionController.getInscriptionById(ligne.getIdInscription());
        Eleve eleve = eleveController.getEleveById(ligne.getIdEleve());
        // A missing inscription leaves classe null, which triggers the same exception as a missing
        // student or class.
        ClasseScolaire classe = inscription != null
                ? classeScolaireController.getClasseById(inscription.getIdClasse()) : null;
        if (eleve == null || classe == null) {
            throw new ServiceException(Messages.texte("paiement.erreur.eleveOuClasseIntrouvableRecu"));
        }
        // The whole versement is reloaded so the receipt lists all of its lines. The clicked line
        // is passed as well.
        List<Paiement> versement = paiementController.listerPaiementsDuVersement(ligne);
        // The year is taken from the class, not from the payment.
        AnneeScolaire annee = anneeScolaireController.getAnneeScolaireById(classe.getIdAnnee());
        return rapportController.genererRecuDeLaLignePdf(ligne, versement, eleve, classe, annee);
    }
}
