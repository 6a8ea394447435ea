package com.telbeVo.views.reusables;

import com.github.lgooddatepicker.components.TimePicker;
import com.github.lgooddatepicker.components.TimePickerSettings;
import com.telbeVo.uikit.pickers.CalendarDatePicker;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Fabrique des sélecteurs de date et d'heure de l'application.
 *
 * <ul>
 *   <li>{@link #creerDatePicker} renvoie un {@link CalendarDatePicker} au format
 *       {@code dd/MM/yyyy}.</li>
 *   <li>{@link #creerTimePicker} renvoie le {@link TimePicker} de la bibliothèque
 *       LGoodDatePicker, dont la liste déroulante propose des créneaux de 5 minutes.</li>
 * </ul>
 */
public final class PickerFactory {

    /** Format 24 h sans marque de période. */
    private static final DateTimeFormatter FORMAT_AFFICHAGE_HEURE =
            DateTimeFormatter.ofPattern("HH:mm");

    private PickerFactory() {
    }

    /**
     * @return un sélecteur de date vide, au format {@code dd/MM/yyyy}, langue française
     */
    public static CalendarDatePicker creerDatePicker() {
        // The calendar icon is 14 px, in the muted theme color.
        return new CalendarDatePicker(Locale.FRENCH, "dd/MM/yyyy",
                IconeFactory.get(IconeFactory.CALENDAR, 14));
    }

    /**
     * @param valeurInitiale date préremplie, ou {@code null}
     * @see #creerDatePicker()
     */
    public static CalendarDatePicker creerDatePicker(LocalDate valeurInitiale) {
        final CalendarDatePicker picker = creerDatePicker();
        // A null date leaves the picker empty.
        picker.setDate(valeurInitiale);
        return picker;
    }

    /**
     * @return un sélecteur d'heure à liste régulière (toutes les 5 minutes), format 24 h
     * ({@code HH:mm})
     */
    public static TimePicker creerTimePicker() {
        // All settings are applied before the TimePicker that receives them is constructed.
        final TimePickerSettings parametres = new TimePickerSettings(Locale.FRENCH);
        // Affichage et liste : même format, sans marque de période.
        parametres.setFormatForDisplayTime(FORMAT_AFFICHAGE_HEURE);
        parametres.setFormatForMenuTimes(FORMAT_AFFICHAGE_HEURE);
        // Créneaux réguliers de la liste déroulante.
        parametres.generatePotentialMenuTimes(TimePickerSettings.TimeIncrement.FiveMinutes,
                null, null);
        final TimePicker picker = new TimePicker(parametres);
        // Six columns fit the five characters of HH:mm with a small margin.
        picker.getComponentTimeTextField().setColumns(6);
        return picker;
    }

    /**
     * @param valeurInitiale heure préremplie, ou {@code null}
     * @see #creerTimePicker()
     */
    public static TimePicker creerTimePicker(LocalTime valeurInitiale) {
        final TimePicker picker = creerTimePicker();
        picker.setTime(valeurInitiale);
        return picker;
    }
}
