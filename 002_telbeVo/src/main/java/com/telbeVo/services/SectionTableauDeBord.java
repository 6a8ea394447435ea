package com.telbeVo.services;

import com.telbeVo.langues.Messages;
import com.telbeVo.models.ModuleFonctionnel;
import com.telbeVo.services.licence.ContexteLicence;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Les sections du tableau de bord : A QUI elles s'adressent et QUELLES cartes
 * elles montrent. Ajouter une section consiste a ajouter une constante ici.
 *
 * <p>{@link #estVisiblePour(Set)} verifie deux choses : le role de
 * l'utilisateur, et si le module fonctionnel de la section est ouvert.</p>
 */
public enum SectionTableauDeBord {

    /**
     * SCOLARITE has no section module, so only roles decide whether it shows. Its
     * classesSansProfesseur card is still hidden on its own while PEDAGOGIE is closed.
     */
    SCOLARITE("tableauDeBord.section.scolarite",
            Set.of("ADMIN", "SECRETAIRE", "SG"), null,
            List.of(
                    Carte.socle("tableauDeBord.carte.elevesInscrits"),
                    Carte.socle("tableauDeBord.carte.inscriptionsDuMois"),
                    Carte.de("tableauDeBord.carte.classesSansProfesseur", ModuleFonctionnel.PEDAGOGIE),
                    Carte.socle("tableauDeBord.carte.dossiersSansPhoto")
            )),

    FINANCE("tableauDeBord.section.finance",
            Set.of("ADMIN", "COMPTABLE"), null,
            List.of(
                    Carte.socle("tableauDeBord.carte.encaisseCeMois"),
                    Carte.socle("tableauDeBord.carte.elevesNonEnRegle"),
                    Carte.de("tableauDeBord.carte.depensesBudget", ModuleFonctionnel.COMPTABILITE),
                    Carte.de("tableauDeBord.carte.professeursAPayer", ModuleFonctionnel.PAIE_PROFESSEURS)
            )),

    /**
     * This whole section disappears for every role while PEDAGOGIE is closed, not just some of its
     * cards.
     */
    PEDAGOGIE("tableauDeBord.section.pedagogie",
            Set.of("ADMIN", "SG"), ModuleFonctionnel.PEDAGOGIE,
            List.of(
                    Carte.socle("tableauDeBord.carte.evaluationsCreees"),
                    Carte.socle("tableauDeBord.carte.notesSaisies"),
                    Carte.socle("tableauDeBord.carte.classesPretesBulletins")
            )),

    ADMINISTRATION("tableauDeBord.section.administration",
            Set.of("ADMIN"), null,
            List.of(
                    Carte.socle("tableauDeBord.carte.comptesActifs"),
                    Carte.socle("tableauDeBord.carte.derniereSauvegarde"),
                    Carte.socle("tableauDeBord.carte.sauvegardesSurCePoste")
            ));

    private final String cleDuTitre;
    private final Set<String> roles;
    private final ModuleFonctionnel module;
    private final List<Carte> cartes;

    /**
     * Une tuile. {@code module} non nul signifie qu'elle porte des donnees de ce
     * module : si celui-ci est ferme, la tuile n'est pas ouverte. Une tuile sans
     * module n'est reglee que par les roles de sa section.
     *
     * <p>Le LIBELLE est une cle de catalogue, pas un texte.</p>
     */
    public record Carte(String cleDuLibelle, ModuleFonctionnel module) {

        /**
         * A card without a module is never closed by the licence. Only the roles of its section
         * govern it.
         */
        static Carte socle(String cleDuLibelle) {
            return new Carte(cleDuLibelle, null);
        }

        static Carte de(String cleDuLibelle, ModuleFonctionnel module) {
            return new Carte(cleDuLibelle, module);
        }

        /** Le libelle dans la langue de l'interface — resolu a cet instant. */
        public String libelle() {
            // Resolved on each call, so a language change shows on the next read without
            // rebuilding the enum.
            return Messages.texte(cleDuLibelle);
        }

        public boolean estOuverte() {
            // Checked on every call rather than stored, so a change in ContexteLicence shows on
            // the next call.
            return module == null || ContexteLicence.ouvre(module);
        }
    }

    SectionTableauDeBord(String cleDuTitre, Set<String> roles,
                         ModuleFonctionnel module, List<Carte> cartes) {
        this.cleDuTitre = cleDuTitre;
        // Set.copyOf and List.copyOf give immutable copies and throw on null elements or a null
        // argument, so getRoles and getCartes can return the fields directly.
        this.roles = Set.copyOf(roles);
        this.module = module;
        this.cartes = List.copyOf(cartes);
    }

    /**
     * Le titre visible dans la langue de l'interface.
     *
     * <p>On ne stocke PAS le texte mais la cle qui le designe : il est relu dans
     * {@link Messages} a chaque appel et suit donc la langue courante.</p>
     */
    public String getTitre() {
        return Messages.texte(cleDuTitre);
    }

    public Set<String> getRoles() {
        return roles;
    }

    public List<Carte> getCartes() {
        return cartes;
    }

    /** Les libelles traduits de toutes les cartes. */
    public List<String> getLibelles() {
        // Includes cards whose module is closed; libellesOuverts gives only what is displayed.
        return cartes.stream().map(Carte::libelle).toList();
    }

    /** Les libelles (traduits) des cartes qui s'affichent. */
    public List<String> libellesOuverts() {
        return cartes.stream().filter(Carte::estOuverte).map(Carte::libelle).toList();
    }

    /** Indique si la carte a cet index est ouverte ; {@code false} si l'index est hors bornes. */
    public boolean carteOuverte(int index) {
        // A negative or too large index returns false instead of throwing.
        return index >= 0 && index < cartes.size() && cartes.get(index).estOuverte();
    }

    /**
     * La regle de visibilite : le module de la section (s'il y en a un) doit
     * etre ouvert, et l'utilisateur doit avoir au moins un des roles de la
     * section.
     */
    public boolean estVisiblePour(Set<String> rolesUtilisateur) {
        // A null role set sees no section. An empty set also gives false, through anyMatch.
        if (rolesUtilisateur == null) {
            return false;
        }
        // The module check comes before the roles, so a closed module hides the section whatever
        // roles the user holds.
        if (module != null && !ContexteLicence.ouvre(module)) {
            return false;
        }
        return rolesUtilisateur.stream().anyMatch(roles::contains);
    }

    /**
     * Les sections visibles pour un ensemble de roles, dans l'ordre de
     * declaration.
     */
    public static List<SectionTableauDeBord> visiblesPour(Set<String> rolesUtilisateur) {
        // values() follows declaration order and LinkedHashSet keeps insertion order, so the
        // dashboard order is the order of the constants above.
        Set<SectionTableauDeBord> visibles = new LinkedHashSet<>();
        for (SectionTableauDeBord section : values()) {
            if (section.estVisiblePour(rolesUtilisateur)) {
                visibles.add(section);
            }
        }
        // Immutable list, empty when no section is visible.
        return List.copyOf(visibles);
    }
}
