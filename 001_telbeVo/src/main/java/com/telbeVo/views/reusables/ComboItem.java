package com.telbeVo.views.reusables;

/**
 * Élément d'une {@link javax.swing.JComboBox} associant une valeur (l'identifiant du choix)
 * à un libellé affiché.
 * <p>
 * C'est typiquement cet objet enveloppe qui est ajouté dans une {@code JComboBox} :
 * <pre>{@code
 * comboProfesseur.addItem(new ComboItem<>(id, nomComplet));
 * }</pre>
 * La méthode {@link #toString()} renvoie le libellé afin que la combobox l'affiche.
 *
 * @param <T> le type de la valeur associée (par exemple {@code Long})
 */
public class ComboItem<T> {
    /** Valeur technique liée au choix (généralement l'identifiant). */
	private final T valeur;
    /** Libellé affiché dans la combobox. */
	private final String libelle;

    /**
     * Crée un élément de combobox.
     *
     * @param valeur  valeur technique associée (ex. identifiant)
     * @param libelle texte affiché pour ce choix
     */
	public ComboItem(T valeur, String libelle) {
        this.valeur = valeur;
        this.libelle = libelle;
    }

    /**
     * Retourne la valeur technique associée.
     *
     * @return la valeur (ex. identifiant)
     */
	public T getValeur() { 
        return valeur; 
    }

    /**
     * Retourne le libellé affiché dans la combobox.
     *
     * @return le texte du choix
     */
    @Override
    public String toString() { 
        // This is the only display hook. The class has no equals or hashCode, so two items with
        // the same value stay distinct for a combobox (identity comparison).
        return libelle; 
    }
}
