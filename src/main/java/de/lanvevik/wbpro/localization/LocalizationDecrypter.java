/*
 * Decrypts a localization code with AESEncryption and parses it as "projectId;uniBIN". The result
 * records whether the text had that shape, whether its project id equals the expected one, and the
 * uniBIN it names.
 */
package de.lanvevik.wbpro.localization;

import android.text.TextUtils;

import de.lanvevik.wbpro.util.AESEncryption;

public class LocalizationDecrypter {

	private boolean validCode;
	private boolean matchesProjectId;
	private String uniBIN;

	public LocalizationDecrypter(boolean validCode, boolean matchesProjectId, String uniBIN) {
		super();
		this.validCode = validCode;
		this.matchesProjectId = matchesProjectId;
		this.uniBIN = uniBIN;
	}

	public boolean isValidCode() {
		return validCode;
	}

	public boolean matchesProjectId() {
		return matchesProjectId;
	}

	public String getUniBIN() {
		return uniBIN;
	}

	/**
	 * A matching project id is reported only for a valid code; callers should check isValidCode
	 * before trusting matchesProjectId or the uniBIN.
	 */
	public static LocalizationDecrypter decrypt(String key, String projectId, String text) {
		String decryptedText = AESEncryption.decrypt(text, key);
		String[] split = decryptedText.split(";");

		boolean validCode;
		boolean matchesProjectId;
		String uniBIN;

		// Exactly two parts are accepted. For example, "p1;E7" with projectId "p1" gives valid,
		// matching and uniBIN "E7". "p1;E7;x" is rejected, and so is "p1;", because split drops
		// the trailing empty part and leaves one element.
		if (TextUtils.isEmpty(decryptedText) || split.length != 2) {
			validCode = false;
			matchesProjectId = false;
			uniBIN = "";
		} else {
			validCode = true;
			matchesProjectId = projectId.equals(split[0]);
			uniBIN = split[1];
		}

		return new LocalizationDecrypter(validCode, matchesProjectId, uniBIN);
	}

}
