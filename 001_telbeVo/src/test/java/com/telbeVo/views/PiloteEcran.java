package com.telbeVo.views;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Aide des tests d'écran : retrouve les fenêtres ouvertes et leurs composants, clique et lit les
 * messages comme le ferait l'utilisateur, sur le fil Swing.
 */
public final class PiloteEcran {

    /**
     * Upper bound on polling in attendre. At 50 ms between tries this allows about 400 tries
     * before the test fails.
     */
    private static final long DELAI_MS = 20_000;

    private PiloteEcran() {
    }

    /** Exécute sur le fil Swing et rend le résultat. */
    public static <T> T surEdt(Callable<T> action) throws Exception {
        // invokeAndWait returns nothing, so this holder carries the action's result back from the
        // Swing thread.
        AtomicReference<T> resultat = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    resultat.set(action.call());
                } catch (Exception e) {
                    // A Runnable cannot throw checked exceptions. The wrapper reaches the caller
                    // as the cause of the InvocationTargetException below.
                    throw new IllegalStateException(e);
                }
            });
        } catch (InvocationTargetException e) {
            // Removes one layer of wrapping. The caller gets the IllegalStateException built
            // above, or whatever unchecked exception the action threw directly.
            throw new IllegalStateException(e.getCause());
        }
        return resultat.get();
    }

    /** Attend la première fenêtre affichée qui vérifie la condition. */
    public static <T extends Window> T attendre(Class<T> type, Predicate<T> condition) throws Exception {
        long limite = System.currentTimeMillis() + DELAI_MS;
        while (System.currentTimeMillis() < limite) {
            // The window list and isShowing are read on the Swing thread. The sleep happens
            // outside it, so the event queue keeps running between tries.
            T trouvee = surEdt(() -> {
                for (Window fenetre : Window.getWindows()) {
                    // Hidden or disposed windows can still be in Window.getWindows(), so only
                    // windows currently showing are accepted.
                    if (type.isInstance(fenetre) && fenetre.isShowing() && condition.test(type.cast(fenetre))) {
                        return type.cast(fenetre);
                    }
                }
                return null;
            });
            if (trouvee != null) {
                return trouvee;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Fenêtre " + type.getSimpleName() + " jamais affichée");
    }

    public static <T extends Window> T attendre(Class<T> type) throws Exception {
        return attendre(type, fenetre -> true);
    }

    /** Attend une boîte de message et rend son JOptionPane. */
    public static JOptionPane attendreMessage() throws Exception {
        // Any other JDialog is skipped. Only a dialog that contains a JOptionPane counts as a
        // message box.
        JDialog boite = attendre(JDialog.class, d -> !composants(d, JOptionPane.class).isEmpty());
        return composants(boite, JOptionPane.class).get(0);
    }

    /** Texte de la boîte de message affichée, qui est ensuite fermée par la réponse donnée. */
    public static String repondre(Object reponse) throws Exception {
        JOptionPane boite = attendreMessage();
        return surEdt(() -> {
            String texte = String.valueOf(boite.getMessage());
            // The message is read first. Setting the value is what closes the option pane's
            // dialog.
            boite.setValue(reponse);
            return texte;
        });
    }

    /** Composants d'un type, dans l'ordre de l'arbre. */
    public static <T extends Component> List<T> composants(Container racine, Class<T> type) {
        // Depth-first, with each parent before its children. A container that matches is still
        // searched for nested matches.
        List<T> trouves = new ArrayList<>();
        for (Component enfant : racine.getComponents()) {
            if (type.isInstance(enfant)) {
                trouves.add(type.cast(enfant));
            }
            if (enfant instanceof Container conteneur) {
                trouves.addAll(composants(conteneur, type));
            }
        }
        return trouves;
    }

    /** Le bouton de ce libellé. */
    public static AbstractButton bouton(Container racine, String libelle) {
        // Returns the first match in tree order. The label must match exactly, and buttons with no
        // text never match.
        return composants(racine, AbstractButton.class).stream()
                .filter(b -> libelle.equals(b.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("Bouton absent : " + libelle));
    }

    /** Clic différé : le bouton peut ouvrir une fenêtre modale. */
    public static void cliquer(AbstractButton bouton) {
        // Running doClick inside invokeAndWait would block the caller until the modal closed.
        // invokeLater leaves the test free to find and answer it.
        SwingUtilities.invokeLater(bouton::doClick);
    }
}
