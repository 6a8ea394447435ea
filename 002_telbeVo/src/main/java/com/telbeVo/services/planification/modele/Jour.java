/*
 * Days of the week, Monday to Sunday, from which the grid's working days are chosen.
 */
package com.telbeVo.services.planification.modele;

public enum Jour {
    LUNDI, MARDI, MERCREDI, JEUDI, VENDREDI, SAMEDI, DIMANCHE
}
