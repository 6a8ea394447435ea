package com.telbeVo.services.sauvegardeenligne;

import com.telbeVo.services.licence.RegistreClesPubliques;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Enveloppes de la clé de données AES-256 d'un conteneur (chiffrement d'enveloppe).
 * Deux destinataires :
 * <ul>
 *   <li><b>clé de l'école</b> (AES-GCM) ;</li>
 *   <li><b>clé publique de recouvrement</b> (RSA-OAEP).</li>
 * </ul>
 */
public final class EnveloppeCles {

	private static final String ALGORITHME_SYMETRIQUE = "AES";

	private static final int TAILLE_CLE_BITS = 256;

	private static final String TRANSFORMATION_SYMETRIQUE = "AES/GCM/NoPadding";

	private static final int TAILLE_NONCE = 12;

	private static final int TAILLE_ETIQUETTE_BITS = 128;

	private static final String TRANSFORMATION_ASYMETRIQUE = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

	private static final SecureRandom ALEA = new SecureRandom();

	private EnveloppeCles() {
	}

	/** Une clé de données neuve, fraîchement tirée. */
	public static SecretKey genererCleDeDonnees() {
		try {
			KeyGenerator generateur = KeyGenerator.getInstance(ALGORITHME_SYMETRIQUE);
			// A 256-bit key, so getEncoded yields 32 bytes.
			generateur.init(TAILLE_CLE_BITS, ALEA);
			return generateur.generateKey();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES indisponible sur cette JVM.", e);
		}
	}

	/** Enveloppe la clé de données sous la clé de l'école (AES, nonce + clé chiffrée, base64). */
	public static String envelopperParEcole(SecretKey cleDeDonnees, SecretKey cleEcole) {
		try {
			byte[] nonce = new byte[TAILLE_NONCE];
			// A fresh nonce per wrap, because the same school key wraps each data key and a GCM
			// nonce must not repeat under one key.
			ALEA.nextBytes(nonce);
			Cipher chiffreur = Cipher.getInstance(TRANSFORMATION_SYMETRIQUE);
			chiffreur.init(Cipher.ENCRYPT_MODE, cleEcole, new GCMParameterSpec(TAILLE_ETIQUETTE_BITS, nonce));
			// No AAD. The result is the 32 key bytes plus the 16-byte tag, 48 bytes in all.
			byte[] enveloppe = chiffreur.doFinal(cleDeDonnees.getEncoded());
			// Layout is nonce then ciphertext: 12 + 48 = 60 bytes, which is 80 base64 characters.
			byte[] assemble = new byte[nonce.length + enveloppe.length];
			System.arraycopy(nonce, 0, assemble, 0, nonce.length);
			System.arraycopy(enveloppe, 0, assemble, nonce.length, enveloppe.length);
			return Base64.getEncoder().encodeToString(assemble);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Enveloppement de la clé de données impossible.", e);
		}
	}

	/** Ouvre l'enveloppe de l'école — échec (clé d'école étrangère à l'archive) ⇒ exception. */
	public static SecretKey ouvrirParEcole(String enveloppeBase64, SecretKey cleEcole)
			throws GeneralSecurityException {
		byte[] assemble = decoder(enveloppeBase64);
		// At least one byte must follow the nonce. Anything shorter is rejected with the same
		// exception type as a tag failure.
		if (assemble.length <= TAILLE_NONCE) {
			throw new GeneralSecurityException("Enveloppe de clé tronquée.");
		}
		byte[] nonce = Arrays.copyOfRange(assemble, 0, TAILLE_NONCE);
		byte[] enveloppe = Arrays.copyOfRange(assemble, TAILLE_NONCE, assemble.length);
		Cipher dechiffreur = Cipher.getInstance(TRANSFORMATION_SYMETRIQUE);
		dechiffreur.init(Cipher.DECRYPT_MODE, cleEcole, new GCMParameterSpec(TAILLE_ETIQUETTE_BITS, nonce));
		// doFinal throws on a foreign school key, so no key object is ever built from an
		// unverified envelope.
		return new SecretKeySpec(dechiffreur.doFinal(enveloppe), ALGORITHME_SYMETRIQUE);
	}

	/** Enveloppe la clé de données sous la clé publique de recouvrement (RSA-OAEP, base64). */
	public static String envelopperParRecouvrement(SecretKey cleDeDonnees, PublicKey clePubliqueRecouvrement) {
		try {
			Cipher chiffreur = Cipher.getInstance(TRANSFORMATION_ASYMETRIQUE);
			// OAEP is randomized, so wrapping the same key twice gives different outputs.
			chiffreur.init(Cipher.ENCRYPT_MODE, clePubliqueRecouvrement, ALEA);
			return Base64.getEncoder().encodeToString(chiffreur.doFinal(cleDeDonnees.getEncoded()));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Enveloppement de recouvrement impossible.", e);
		}
	}

	/** Ouvre l'enveloppe de recouvrement avec la clé privée correspondante. */
	static SecretKey ouvrirParRecouvrement(String enveloppeBase64, PrivateKey clePriveeRecouvrement)
			throws GeneralSecurityException {
		Cipher dechiffreur = Cipher.getInstance(TRANSFORMATION_ASYMETRIQUE);
		// Must use the same transformation string as envelopperParRecouvrement, since the OAEP
		// parameters come from the provider defaults for that string.
		dechiffreur.init(Cipher.DECRYPT_MODE, clePriveeRecouvrement);
		return new SecretKeySpec(dechiffreur.doFinal(decoder(enveloppeBase64)), ALGORITHME_SYMETRIQUE);
	}

	/** Empreinte d'une clé publique, calculée par le registre des clés publiques. */
	public static String empreinte(PublicKey clePublique) {
		// The fingerprint is computed over the base64 text of the encoded key, matching how the
		// registry fingerprints the same key.
		return RegistreClesPubliques.empreinte(Base64.getEncoder().encodeToString(clePublique.getEncoded()));
	}

	private static byte[] decoder(String base64) throws GeneralSecurityException {
		try {
			return Base64.getDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			// Turns bad base64 into a GeneralSecurityException, so callers handle a single failure
			// type.
			throw new GeneralSecurityException("Enveloppe de clé illisible.", e);
		}
	}
}
