package com.pelroria.im;

/** The Exception thrown if user license key is not valid.
 *  
 */
public class InvalidLicenseKeyException
	extends Exception
{
	public static final String KEY_EMPTY = "empty";
	public static final String KEY_INVALID = "invalid";
	public static final String KEY_EXPIRED = "expired";
	public static final String KEY_IN_USE = "in.use";
	public static final String KEY_MISMATCH = "key.mismatch";
	public static final String KEY_PIN_MISMATCH = "pin.mismatch";
	public static final String KEY_SEATS_FILLED = "license.seats.filledup";
	public static final String KEY_ACCESS_DENIED = "license.access.denied";
	
	/* Reason code for the exception */
	String reason;
	
	/**
	 * Constructor
	 * 
	 * @param reason Reason code of the license check failure.
	 */
	public InvalidLicenseKeyException(String reason)
	{
		super(reason);
		this.reason = reason;
	}
	
	/* Accessors */

	public String getReasonCode()
	{
		return reason;
	}
	
	public boolean isKeyEmpty()
	{
		return KEY_EMPTY.equals(reason);
	}
	
	public boolean isKeyInvalid()
	{
		return KEY_INVALID.equals(reason);
	}

	public boolean isKeyExpired()
	{
		return KEY_EXPIRED.equals(reason);
	}

	public boolean isKeyAlreadyInUse()
	{
		return KEY_IN_USE.equals(reason);
	}
	
	/**
	 * True when the trimmed reason code is KEY_MISMATCH.
	 * @return
	 */
	public boolean isKeyMismatch()
	{
		return KEY_MISMATCH.equals(reason == null?reason:reason.trim());
	}

	/**
	 * True when the trimmed reason code is KEY_PIN_MISMATCH.
	 * 
	 * @return
	 */
	public boolean isPinMismatch()
	{
		return KEY_PIN_MISMATCH.equals(reason == null?reason:reason.trim());
	}
	
	/**
	 * True when the trimmed reason code is KEY_SEATS_FILLED.
	 * @return
	 */
	public boolean isSeatsFilledUp()
	{
		return KEY_SEATS_FILLED.equals(reason == null?reason:reason.trim());
	}

	/**
	 * True when the trimmed reason code is KEY_ACCESS_DENIED.
	 * @return
	 */
	public boolean isAccessDenied()
	{
		return KEY_ACCESS_DENIED.equals(reason == null?reason:reason.trim());
	}
		
}
