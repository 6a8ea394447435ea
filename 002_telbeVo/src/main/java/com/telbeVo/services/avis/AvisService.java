package com.telbeVo.services.avis;

import com.telbeVo.dao.LicenceDAO;
import com.telbeVo.dao.daoImpl.LicenceDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Licence;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.services.AuthService;
import com.telbeVo.services.licence.ContexteLicence;
import com.telbeVo.services.licence.PreuveLicence;
import com.telbeVo.services.licence.VersionApplication;
import com.telbeVo.services.passage.AdresseEnLigne;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * L'établissement dit s'il est satisfait du fonctionnement du logiciel : une
 * note, un message, un contact facultatif.
 * <p>
 * Le service rassemble ce que porte l'avis, puis l'envoie. Les règles du
 * formulaire vivent dans {@link RegleDesAvis} ; le transport, dans
 * {@link ClientAvisEnLigne}.
 */
public class AvisService {

    private final ClientAvisEnLigne client;

    /** La preuve de la licence installée sur ce poste. */
    private final Supplier<PreuveLicence> preuve;

    /** Le compte connecté au logiciel, ou {@code null} s'il n'y en a pas. */
    private final Supplier<String> auteur;

    /** La version du logiciel. */
    private final Supplier<String> version;

    /**
     * The address is read once, when the service is built. Licence, author and version are read
     * again at each send.
     */
    public AvisService() {
        this(new ClientAvisEnLigne(AdresseEnLigne.lire()),
                () -> preuveDuPoste(new LicenceDAOImpl()),
                AvisService::auteurConnecte,
                VersionApplication::courante);
    }

    /**
     * Each source is a supplier, so none is read before envoyer runs. The public constructor wires
     * in the real ones.
     */
    AvisService(ClientAvisEnLigne client, Supplier<PreuveLicence> preuve,
                Supplier<String> auteur, Supplier<String> version) {
        this.client = client;
        this.preuve = preuve;
        this.auteur = auteur;
        this.version = version;
    }

    /**
     * Contrôle puis envoie l'avis.
     *
     * @param note    une note de 1 à 5, ou {@code null}
     * @param message le commentaire, qui ne peut être vide
     * @param contact pour recevoir la réponse (facultatif)
     * @throws ServiceException si le formulaire est invalide, si aucune licence
     *                          n'est installée, ou si le serveur ne répond pas
     *                          ou refuse l'envoi
     * @throws IOException      si l'avis ne peut pas être mis en JSON
     */
    public void envoyer(Integer note, String message, String contact) throws IOException {
        // Validation runs first, so an invalid form fails before the licence is read from the
        // database.
        RegleDesAvis.exiger(note, message, contact);
        // A blank contact travels as null rather than as spaces. A filled one is stripped, the
        // same way RegleDesAvis measured it.
        String contactNet = (contact == null || contact.isBlank()) ? null : contact.strip();

        // The message is stripped here too, so the 4000 limit checked on stripped text holds for
        // what is sent.
        this.client.envoyer(preuve.get(), new AvisDuBureau(
                note, message.strip(), contactNet, auteur.get(), version.get()));
    }

    // ------------------------------------------------------------------
    // Ce qui voyage dans l'avis, lu de ce poste.
    // ------------------------------------------------------------------

    /**
     * La licence enregistrée dans la base de ce poste, telle quelle, avec
     * l'identifiant de clé de la licence vérifiée s'il y en a une.
     *
     * @throws ServiceException si aucune licence n'est installée
     */
    static PreuveLicence preuveDuPoste(LicenceDAO licences) {
        // With no licence row there is nothing to attach, so the send is refused before any
        // network call.
        LicenceDAO.LigneLicence ligne = licences.lire();
        if (ligne == null) {
            throw new ServiceException(Messages.texte("service.avis.aucuneLicence"));
        }
        // The row is sent even when no verified licence is in context. In that case only the key
        // id is null.
        Licence verifiee = ContexteLicence.licence();
        return new PreuveLicence(
                ligne.chargeBase64(),
                ligne.signatureBase64(),
                verifiee == null ? null : verifiee.kid());
    }

    /**
     * Le compte connecté, sous la forme « nom (identifiant) », ou {@code null}
     * si personne n'est connecté.
     */
    static String auteurConnecte() {
        AuthService session = AuthService.getInstance();
        if (!session.estConnecte()) {
            return null;
        }
        Utilisateur compte = session.getUtilisateurConnecte();
        // A missing or blank full name falls back to the username, so an account "prof1" without
        // one reads "prof1 (prof1)".
        String nom = (compte.getNomComplet() == null || compte.getNomComplet().isBlank())
                ? compte.getUsername() : compte.getNomComplet();
        // L'identifiant du compte suit toujours le nom, entre parenthèses.
        return nom + " (" + compte.getUsername() + ")";
    }
}
