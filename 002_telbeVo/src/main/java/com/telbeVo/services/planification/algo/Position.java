package com.telbeVo.services.planification.algo;

import com.telbeVo.services.planification.modele.Jour;

/**
 * Une position concrète dans la grille : un créneau précis pour un bloc de cours.
 *
 * @param indiceJour index du jour dans la grille ; cf. {@link com.telbeVo.services.planification.modele.GrilleHoraire#jour(int)}
 * @param jour le jour lui-même (redondant avec {@code indiceJour})
 * @param positionDansJour créneau de départ au sein de la journée
 * @param idSalle salle sur laquelle tombe la position
 * @param duree durée en créneaux occupés par la position
 * @param masque masque de bits des créneaux occupés par la position
 */
public record Position(int indiceJour, Jour jour, int positionDansJour, int idSalle, int duree, long masque) {
}
