package com.evsavo.fmh2013.billing.security;

import android.text.TextUtils;
import android.util.Log;

import com.evsavo.fmh2013.billing.BillingController;
import com.evsavo.fmh2013.billing.utils.Base64;
import com.evsavo.fmh2013.billing.utils.Base64DecoderException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks SHA1withRSA signatures against the Base64 X.509 public key from the configuration.
 * Problems with the configuration, the data or the signature return false. A key that cannot be
 * decoded throws IllegalArgumentException instead.
 */
public class DefaultSignatureValidator implements ISignatureValidator {
	/** Generates a PublicKey instance from a string containing the
	 * Base64-encoded public key.
	 * 
	 * @param publicKey Base64-encoded public key
	 * @throws IllegalArgumentException if publicKey is invalid
	 */
	protected PublicKey generatePublicKey(String publicKey) {
		try {
			// The key must be Base64 of an X.509 SubjectPublicKeyInfo encoding, not a bare RSA
			// modulus and exponent.
			byte[] decodedKey = Base64.decode(publicKey);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// "RSA" is guaranteed to be available.
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			Log.e("EvsaVo", "Invalid key specification.");
			throw new IllegalArgumentException(e);
		} catch (Base64DecoderException e) {
			Log.e("EvsaVo", "Base64 decoding failed.");
			throw new IllegalArgumentException(e);
		}
	}

	/** Algorithm used to generate the key. */
	protected static final String KEY_FACTORY_ALGORITHM = "RSA";
	/** Signing algorithm. */
	protected static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	private BillingController.IConfiguration configuration;

	public DefaultSignatureValidator(BillingController.IConfiguration configuration) {
		this.configuration = configuration;
	}
	
	/**
	 * Returns true only when verify succeeds. Every checked failure is logged and turned into
	 * false.
	 */
	protected boolean validate(PublicKey publicKey, String signedData, String signature) {
		boolean verified = false;
		try {
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(publicKey);
			// The bytes use the platform default charset, so the signer must have signed the same
			// byte sequence.
			sig.update(signedData.getBytes());
			if (!sig.verify(Base64.decode(signature))) {
				Log.e("EvsaVo", "Signature verification failed.");
				verified = false;
			} else {
				verified = true;
			}
		} catch (NoSuchAlgorithmException e) {
			Log.e("EvsaVo", "NoSuchAlgorithmException");
			verified = false;
		} catch (InvalidKeyException e) {
			Log.e("EvsaVo", "Invalid key specification");
			verified = false;
		} catch (SignatureException e) {
			Log.e("EvsaVo", "Signature exception");
			verified = false;
		} catch (Base64DecoderException e) {
			Log.e("EvsaVo", "Base64 decoding failed");
			verified = false;
		}
		
		return verified;
	}

	/** Verifies that the data was signed with the given signature using
	 * the configured public key.
	 * @param signedData the signed data (signed, not encrypted)
	 * @param signature the signature for the data, signed with the private key
	 * @return true if the signature is valid
	 */
	@Override
	public boolean validate(String signedData, String signature) {
		// Configuration validation
		if (configuration == null) {
			// A missing configuration or an empty key rejects every signature without throwing.
			Log.w("EvsaVo", "Please set the public key or turn on debug mode");
			return false;
		}
		
		String publicKey = configuration.getPublicKey();
		if (TextUtils.isEmpty(publicKey)) {
			Log.w("EvsaVo", "Please set the public key or turn on debug mode");
			return false;
		}

		if (signedData == null) {
			Log.e("EvsaVo", "Data is null");
			return false;
		}

		// A malformed key throws IllegalArgumentException out of this method rather than returning
		// false.
		PublicKey key = generatePublicKey(publicKey);
		return validate(key, signedData, signature);
	}
}
