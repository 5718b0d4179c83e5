package com.evsavo.fmh2013.billing.security;

/** Verifies that the data was signed.
 *
 */
public interface ISignatureValidator {
	/** Verifies that the data was signed with the given signature.
	 * @param signedData the signed data (signed, not encrypted)
	 * @param signature the signature for the data, signed with the private key
	 * @return true if the signature is valid
	 */
	boolean validate(String signedData, String signature);
}
