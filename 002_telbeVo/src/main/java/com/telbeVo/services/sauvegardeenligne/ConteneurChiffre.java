/*
 * Writes and reads the encrypted backup container. chiffrer serializes the header, writes the
 * magic bytes, the header length, the header, a random nonce, then streams the archive through
 * AES-GCM with the header bytes as AAD. lireEnTete parses only the header, with no key needed.
 * dechiffrer reads the header and nonce again, streams decryption into a temporary file, and moves
 * that file to the destination only once the tag has been checked. Writer and reader share
 * transferer and the header parser, so any format change must be made on both sides.
 */
package com.telbeVo.services.sauvegardeenligne;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Le conteneur d'une sauvegarde : [magique (8)] [longueur d'en-tête (4)] [en-tête
 * JSON][nonce (12)][flux de l'archive chiffrée AES-GCM, étiquette incluse à la fin].
 * L'en-tête porte les métadonnées (format, id de licence, clés WRAPPÉES) et sert d'AAD :
 * toute altération de l'en-tête — ou des octets chiffrés — fait échouer le déchiffrement.
 */
public final class ConteneurChiffre {

	private static final Logger logger = LoggerFactory.getLogger(ConteneurChiffre.class);

	/**
	 * lireEnTete compares these eight bytes exactly, so changing them makes every existing
	 * container unreadable.
	 */
	static final byte[] MAGIQUE = { 'G', 'E', 'S', 'A', 'U', 'V', 0, 1 };

	public static final String EXTENSION = ".gesauv";

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";

	private static final int TAILLE_NONCE = 12;

	private static final int TAILLE_ETIQUETTE_BITS = 128;

	private static final int TAILLE_TAMPON = 64 * 1024;

	/**
	 * Caps the declared header length so a corrupt length field is rejected before a buffer is
	 * allocated for it.
	 */
	private static final int TAILLE_MAX_ENTETE = 64 * 1024;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final SecureRandom ALEA = new SecureRandom();

	private ConteneurChiffre() {
	}

	/**
	 * Chiffre {@code archive} vers {@code destination}, en streaming
	 * (aucun chargement mémoire de l'archive).
	 */
	public static void chiffrer(Path archive, Path destination, EnTeteConteneur enTete, SecretKey cleDeDonnees)
			throws IOException {
		byte[] octetsEnTete = serialiser(enTete);
		byte[] nonce = new byte[TAILLE_NONCE];
		// A fresh nonce for each container, because GCM must never reuse a nonce under the same
		// key.
		ALEA.nextBytes(nonce);
		try (InputStream entree = Files.newInputStream(archive);
				OutputStream sortie = Files.newOutputStream(destination);
				DataOutputStream donnees = new DataOutputStream(sortie)) {
			donnees.write(MAGIQUE);
			// A 4-byte big-endian length, which lireEnTete reads back with readInt.
			donnees.writeInt(octetsEnTete.length);
			donnees.write(octetsEnTete);
			donnees.write(nonce);
			Cipher chiffreur = Cipher.getInstance(TRANSFORMATION);
			chiffreur.init(Cipher.ENCRYPT_MODE, cleDeDonnees,
					new GCMParameterSpec(TAILLE_ETIQUETTE_BITS, nonce));
			// The AAD must be supplied before any update call; the exact serialized bytes are
			// authenticated.
			chiffreur.updateAAD(octetsEnTete);
			transferer(entree, donnees, chiffreur);
		} catch (GeneralSecurityException e) {
			throw new IOException("Chiffrement de la sauvegarde impossible.", e);
		}
	}

	/** Lit seulement l'en-tête (aucune clé requise). */
	public static EnTeteConteneur lireEnTete(Path conteneur) throws IOException {
		try (InputStream entree = Files.newInputStream(conteneur);
				DataInputStream donnees = new DataInputStream(entree)) {
			return lireEnTete(donnees).enTete();
		}
	}

	/**
	 * Déchiffre vers {@code destination}. Intégrité d'abord : un fichier temporaire adjacent
	 * reçoit le clair, et seulement une fois l'étiquette GCM validée il est renommé en
	 * {@code destination} — une clé fausse ou une donnée altérée ne produit jamais de fichier.
	 */
	public static void dechiffrer(Path conteneur, Path destination, SecretKey cleDeDonnees) throws IOException {
		// The temporary file is created in the destination's directory, so the final move stays on
		// the same file system.
		Path temporaire = Files.createTempFile(destination.toAbsolutePath().getParent(), "dechiffrement_", ".partiel");
		try (InputStream entree = Files.newInputStream(conteneur);
				DataInputStream donnees = new DataInputStream(entree);
				OutputStream sortie = Files.newOutputStream(temporaire)) {
			EnTeteLu lu = lireEnTete(donnees);
			// readNBytes returns fewer bytes at end of stream rather than throwing, hence the
			// length check.
			byte[] nonce = donnees.readNBytes(TAILLE_NONCE);
			if (nonce.length != TAILLE_NONCE) {
				throw new IOException("Conteneur tronqué : nonce incomplet.");
			}
			Cipher dechiffreur = Cipher.getInstance(TRANSFORMATION);
			dechiffreur.init(Cipher.DECRYPT_MODE, cleDeDonnees,
					new GCMParameterSpec(TAILLE_ETIQUETTE_BITS, nonce));
			// Uses the header bytes as read, not a re-serialization, so any byte-level change to
			// the header makes the tag fail.
			dechiffreur.updateAAD(lu.octets());
			transferer(donnees, sortie, dechiffreur);
		} catch (GeneralSecurityException e) {
			Files.deleteIfExists(temporaire);
			logger.warn("Déchiffrement refusé : archive altérée ou clé incorrecte.", e);
			throw new IOException("Cette sauvegarde n'a pas pu être déchiffrée : elle a été modifiée "
					+ "depuis son envoi, ou la clé fournie n'est pas la sienne.", e);
		} catch (IOException e) {
			Files.deleteIfExists(temporaire);
			throw e;
		}
		// Reached only when transferer's doFinal has completed, meaning the tag was verified.
		Files.move(temporaire, destination, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Keeps the raw header bytes alongside the parsed value so they can serve as AAD.
	 */
	private record EnTeteLu(EnTeteConteneur enTete, byte[] octets) {
	}

	private static EnTeteLu lireEnTete(DataInputStream donnees) throws IOException {
		byte[] magique = donnees.readNBytes(MAGIQUE.length);
		if (!Arrays.equals(magique, MAGIQUE)) {
			throw new IOException("Ce fichier n'est pas une sauvegarde GestionEcole chiffrée.");
		}
		int longueur = donnees.readInt();
		// For example, a length of 0, a negative length, or 70000 (above 65536) is rejected as not
		// a container.
		if (longueur <= 0 || longueur > TAILLE_MAX_ENTETE) {
			throw new IOException("Ce fichier n'est pas une sauvegarde GestionEcole chiffrée.");
		}
		byte[] octets = donnees.readNBytes(longueur);
		if (octets.length != longueur) {
			throw new IOException("Conteneur tronqué : en-tête incomplet.");
		}
		try {
			return new EnTeteLu(MAPPER.readValue(octets, EnTeteConteneur.class), octets);
		} catch (IOException e) {
			throw new IOException("En-tête de sauvegarde illisible.", e);
		}
	}

	private static byte[] serialiser(EnTeteConteneur enTete) throws IOException {
		return MAPPER.writeValueAsBytes(enTete);
	}

	private static void transferer(InputStream entree, OutputStream sortie, Cipher cipher) throws IOException,
			GeneralSecurityException {
		byte[] tampon = new byte[TAILLE_TAMPON];
		int lus;
		while ((lus = entree.read(tampon)) != -1) {
			// update may return null while the cipher is buffering input, hence the null check.
			byte[] morceau = cipher.update(tampon, 0, lus);
			if (morceau != null) {
				sortie.write(morceau);
			}
		}
		// In decrypt mode doFinal checks the tag and throws a GeneralSecurityException on
		// mismatch, which dechiffrer catches to delete the partial output.
		byte[] dernier = cipher.doFinal();
		if (dernier != null) {
			sortie.write(dernier);
		}
	}
}
