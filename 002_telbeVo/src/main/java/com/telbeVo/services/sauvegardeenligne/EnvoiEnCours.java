package com.telbeVo.services.sauvegardeenligne;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Point de reprise d'un envoi : la liaison entre un id serveur et l'empreinte de
 * ce qui a été envoyé. Son absence vaut « aucun envoi ».
 */
public record EnvoiEnCours(
		String conteneur,
		long tailleOctets,
		String sha256,
		String dateArchive,
		/** Chemin absolu de l'archive locale. */
		String archiveLocale,
		/** Id côté serveur — {@code null} tant qu'aucun id n'est attribué. */
		Long idEnvoi) {

	private static final Logger logger = LoggerFactory.getLogger(EnvoiEnCours.class);

	/** Extension du fichier de point de reprise. */
	public static final String SUFFIXE = ".envoi";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Point de reprise sans id. */
	public static EnvoiEnCours prepare(Path conteneur, long tailleOctets, String sha256, Instant dateArchive,
			Path archiveLocale) {
		// Only the file name is kept, so conteneurDans can resolve the container in any folder.
		// The archive path is made absolute.
		return new EnvoiEnCours(conteneur.getFileName().toString(), tailleOctets, sha256, dateArchive.toString(),
				archiveLocale.toAbsolutePath().toString(), null);
	}

	public EnvoiEnCours avecId(long id) {
		return new EnvoiEnCours(conteneur, tailleOctets, sha256, dateArchive, archiveLocale, id);
	}

	/** Manifeste adjacent au conteneur. */
	public static Path manifesteDe(Path conteneur) {
		// For example, "x.gesauv" gives "x.gesauv.manifeste" in the same directory.
		return conteneur.resolveSibling(conteneur.getFileName() + ".manifeste");
	}

	/** La même entrée, sans id. */
	public EnvoiEnCours sansId() {
		return new EnvoiEnCours(conteneur, tailleOctets, sha256, dateArchive, archiveLocale, null);
	}

	public boolean estOuvert() {
		return idEnvoi != null;
	}

	public Instant date() {
		return Instant.parse(dateArchive);
	}

	public Path conteneurDans(Path dossier) {
		return dossier.resolve(conteneur);
	}

	/** Point de reprise adjacent au conteneur. */
	public static Path journalDe(Path conteneur) {
		// For example, "x.gesauv" gives "x.gesauv.envoi".
		return conteneur.resolveSibling(conteneur.getFileName() + SUFFIXE);
	}

	/** Écriture via un fichier temporaire puis renommage, atomique si le système le permet. */
	public void ecrire(Path journal) throws IOException {
		Files.createDirectories(journal.getParent());
		Path temporaire = journal.resolveSibling(journal.getFileName() + ".partiel");
		Files.write(temporaire, MAPPER.writeValueAsBytes(this));
		try {
			// The atomic move may be unsupported, which throws an IOException. The fallback then
			// replaces the file non-atomically.
			Files.move(temporaire, journal, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			Files.move(temporaire, journal, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Lecture défensive : fichier absent ou illisible ⇒ {@link Optional#empty} (aucun envoi à reprendre). */
	public static Optional<EnvoiEnCours> lire(Path journal) {
		if (!Files.isRegularFile(journal)) {
			return Optional.empty();
		}
		try {
			EnvoiEnCours envoi = MAPPER.readValue(Files.readAllBytes(journal), EnvoiEnCours.class);
			// A missing tailleOctets field comes back as 0, so the check <= 0 also catches an
			// absent size.
			if (envoi.conteneur() == null || envoi.conteneur().isBlank() || envoi.sha256() == null
					|| envoi.tailleOctets() <= 0) {
				throw new IOException("Journal d'envoi incomplet.");
			}
			// Parsed only to validate. A null or malformed date throws and the result becomes
			// empty.
			envoi.date();
			return Optional.of(envoi);
		} catch (Exception e) {
			logger.warn("Journal d'envoi « {} » illisible : cet envoi sera abandonné.", journal, e);
			return Optional.empty();
		}
	}
}
