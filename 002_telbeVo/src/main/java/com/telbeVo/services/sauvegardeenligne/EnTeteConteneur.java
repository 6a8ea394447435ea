package com.telbeVo.services.sauvegardeenligne;

/**
 * En-tête {@code .gesauv}. Porte ce qui doit être lisible sans la clé de chiffrement :
 * identité de la licence, et les copies de la clé de données WRAPPÉE — par la clé école,
 * par la clé de recouvrement. La clé publique de recouvrement n'y figure que par un
 * identifiant.
 */
public record EnTeteConteneur(
		int formatConteneur,
		String idLicence,
		String titulaire,
		String dateArchive,
		/** Identifiant de la clé publique de recouvrement. */
		String kidRecouvrement,
		String cleParEcole,
		String cleParRecouvrement,
		/** Absent des en-têtes créés par le constructeur à sept champs (null). */
		String cleEcoleParRecouvrement) {

	public static final int FORMAT_COURANT = 2;

	/** Forme sans {@code cleEcoleParRecouvrement}, qui vaut alors null. */
	public EnTeteConteneur(int formatConteneur, String idLicence, String titulaire, String dateArchive,
			String kidRecouvrement, String cleParEcole, String cleParRecouvrement) {
		// Delegates with cleEcoleParRecouvrement set to null, so readers of a header must accept
		// that field being absent.
		this(formatConteneur, idLicence, titulaire, dateArchive, kidRecouvrement, cleParEcole, cleParRecouvrement,
				null);
	}
}
