package com.telbeVo.views.reusables;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;

/**
 * Registre unique du grisage des contrôles d'écriture selon l'état de la connexion.
 *
 * <p>Plutôt que de propager l'état le long de l'arbre des composants, les boutons d'écriture
 * s'inscrivent eux-mêmes et chaque basculement de connexion parcourt le registre.
 *
 * <p>Pour chaque bouton, le registre retient son réglage métier (actif ou non selon l'écran) afin de
 * le restituer à la reconnexion : un bouton déjà grisé avant la perte de connexion le reste ensuite.
 *
 * <p>Les références sont faibles, un écran fermé n'est donc pas gardé en vie par le registre, et
 * les entrées dont le bouton a disparu sont purgées au passage.
 */
public final class EtatConnexionUI {

    private static final class Enregistrement {

        private final WeakReference<AbstractButton> reference;

        /** Réglage métier du bouton : {@code true} s'il doit être actif lorsque la connexion est là. */
        private boolean actifMetier;

        private Enregistrement(AbstractButton bouton) {
            this.reference = new WeakReference<>(bouton);
            // Captured at registration time. A button registered while disabled stays disabled on
            // reconnection unless its business setting is changed.
            this.actifMetier = bouton.isEnabled();
        }
    }

    private static final List<Enregistrement> ENREGISTREMENTS = new ArrayList<>();

    /**
     * Starts connected, so buttons registered before any appliquerEtat call keep their own state.
     */
    private static boolean connecte = true;

    private EtatConnexionUI() {
    }

    /**
     * Inscrit un contrôle d'écriture. Le réglage métier retenu est l'activation qu'il porte au moment
     * de l'inscription ; hors connexion, le bouton est aussitôt grisé.
     */
    public static void enregistrerBoutonEcriture(AbstractButton bouton) {
        if (bouton == null) {
            return;
        }
        // Registering the same button twice is a no-op; identity, not equals, decides.
        purger();
        for (Enregistrement enregistrement : ENREGISTREMENTS) {
            if (enregistrement.reference.get() == bouton) {
                return;
            }
        }
        ENREGISTREMENTS.add(new Enregistrement(bouton));
        // While offline the new button is greyed, but its business setting keeps the state that
        // was read just before.
        if (!connecte) {
            bouton.setEnabled(false);
        }
    }

    /**
     * Applique l'état de la connexion à tous les contrôles d'écriture inscrits.
     *
     * <p>À la perte de connexion, le réglage métier n'est capturé que si l'on était connecté : des
     * appels répétés hors connexion trouveraient les boutons déjà grisés et ne captureraient qu'un
     * faux {@code false}.
     */
    public static void appliquerEtat(boolean nouvelEtatConnecte) {
        purger();
        for (Enregistrement enregistrement : ENREGISTREMENTS) {
            AbstractButton bouton = enregistrement.reference.get();
            if (bouton == null) {
                continue;
            }
            if (!nouvelEtatConnecte) {
                // Capture uniquement lors du passage de connecté à hors connexion.
                if (connecte) {
                    // connecte still holds the previous state here because it is updated only
                    // after the loop.
                    enregistrement.actifMetier = bouton.isEnabled();
                }
                bouton.setEnabled(false);
                continue;
            }
            // On reconnection a button is enabled if its business setting says so, or if it was
            // enabled while offline.
            bouton.setEnabled(enregistrement.actifMetier || bouton.isEnabled());
        }
        connecte = nouvelEtatConnecte;
    }

    /**
     * Modifie le réglage métier d'un contrôle : s'il est inscrit, son activation suit aussi l'état de
     * la connexion ; sinon, il reçoit simplement l'activation demandée.
     */
    public static void definirEtatMetier(AbstractButton bouton, boolean actif) {
        if (bouton == null) {
            return;
        }
        for (Enregistrement enregistrement : ENREGISTREMENTS) {
            if (enregistrement.reference.get() == bouton) {
                enregistrement.actifMetier = actif;
                // Enabled only when both the business setting and the connection allow it. While
                // offline, the setting is stored for the next reconnection.
                bouton.setEnabled(actif && connecte);
                return;
            }
        }
        // Unregistered buttons follow the request directly, whatever the connection state.
        bouton.setEnabled(actif);
    }

    /** État de connexion actuellement appliqué. */
    public static boolean estConnecte() {
        return connecte;
    }

    /**
     * Oublie tous les contrôles inscrits et revient à l'état connecté.
     */
    public static void oublierTout() {
        // Buttons that are already greyed are not re-enabled; only the registry and the flag are
        // reset.
        ENREGISTREMENTS.clear();
        connecte = true;
    }

    private static void purger() {
        Iterator<Enregistrement> iterateur = ENREGISTREMENTS.iterator();
        while (iterateur.hasNext()) {
            if (iterateur.next().reference.get() == null) {
                iterateur.remove();
            }
        }
    }
}
