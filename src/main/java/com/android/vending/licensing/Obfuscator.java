package com.android.vending.licensing;

import java.security.GeneralSecurityException;

/**
 * Obfuscates the licence values kept in the shared preferences.
 */
public interface Obfuscator {

	String obfuscate(String original);

	String unobfuscate(String obfuscated) throws GeneralSecurityException;
}
