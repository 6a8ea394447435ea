package com.telbeVo.uikit.pickers;

import com.github.lgooddatepicker.components.DatePicker;
import com.github.lgooddatepicker.components.DatePickerSettings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Champ de date des écrans : le {@link DatePicker} de LGoodDatePicker (zone de saisie et
 * calendrier déroulant), réglé sur une langue et un format d'affichage, dont le bouton
 * d'ouverture du calendrier porte une icône au lieu de son libellé « ... ».
 *
 * <p>La date se lit et s'écrit en {@link java.time.LocalDate} par {@code getDate()} et
 * {@code setDate(...)} ; {@code null} signifie « aucune date ».</p>
 */
public class CalendarDatePicker extends DatePicker {

    /**
     * @param langue langue des noms de mois et de jours du calendrier
     * @param format motif d'affichage et de saisie de la date (p. ex. {@code dd/MM/yyyy})
     * @param icone  icône du bouton d'ouverture du calendrier, ou {@code null} pour le libellé
     *               par défaut
     */
    public CalendarDatePicker(Locale langue, String format, Icon icone) {
        // The settings have to exist before the superclass constructor runs, so they come from a
        // static helper.
        super(parametres(langue, format));
        if (icone != null) {
            JButton bouton = getComponentToggleCalendarButton();
            // The text is cleared only when an icon is given. The button then shows the icon
            // alone. With a null icon it keeps its default label.
            bouton.setText("");
            bouton.setIcon(icone);
        }
    }

    private static DatePickerSettings parametres(Locale langue, String format) {
        DatePickerSettings parametres = new DatePickerSettings(langue);
        // Only the common-era format is set here. The locale given to the settings still supplies
        // the month and day names.
        parametres.setFormatForDatesCommonEra(format);
        return parametres;
    }
}
