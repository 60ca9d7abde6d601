/*
 * Carries one notification to Notifiable observers: its type, the sending object and an untyped
 * payload. Helpers test the type together with the payload's class, and pull accounts out of a
 * payload that may be a single object or a List.
 */
package com.pelroria.im;

import com.pelroria.im.model.Account;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification is passed to applications via a Notifiable.
 *
 * 
 */
public final class IncomingNotification
{
	Notifiable.Type notificationType;
	Object sender;
	Object data;
	
	/**
	 * Constructor
	 * @param notificationType
	 * @param sender 
	 * @param notificationData
	 */
	public IncomingNotification(Notifiable.Type notificationType, Object sender, Object notificationData)
	{
		this.notificationType = notificationType;
		this.sender = sender;
		data = notificationData;
	}

	/**
	 * Determines type of notification 
	 * @return
	 */
	public Notifiable.Type getType()
	{
		return notificationType;
	}
	
	/**
	 * Returns true if the notification is of the specified type
	 * @param type
	 * @return
	 */
	public boolean is(Notifiable.Type type)
	{
		return notificationType == type;
	}

	/**
	 * Gets the sender object.
	 * @return
	 */
	public Object getSender()
	{
		return sender;
	}

	public Object getData()
	{
		return data;
	}
	
	public boolean isTypeAndDataIsList(Notifiable.Type type)
	{
		// Element types are not checked; any non-null List payload of the given type passes.
		return (data != null && notificationType == type && data instanceof List<?>);
	}

	public boolean isTypeAndDataIsUserAccount(Notifiable.Type type)
	{
		return (data != null && notificationType == type && data instanceof UserAccount);
	}

	public boolean isTypeAndDataIsBuddyAccount(Notifiable.Type type)
	{
		return (data != null && notificationType == type && data instanceof BuddyAccount);
	}
	
	/**
	 * A null payload yields an empty new list, and a single BuddyAccount is wrapped in one. Any
	 * other payload is cast to the list and returned as is, not copied.
	 */
	public List<BuddyAccount> getDataAsBuddyList()
	{
		List<BuddyAccount> l = new ArrayList<BuddyAccount>();
		if (data != null)
		{
			if (data instanceof BuddyAccount)
				l.add((BuddyAccount)data);
			else
				l = (List<BuddyAccount>)data;
		}
		return l;
	}

	/**
	 * Matches by acct.equals, returning the payload itself or the first equal list element, else
	 * null; for payload [null, A, B] with acct equal to B, the null is skipped and B is returned.
	 */
	public Account getMatchingAccountFromData(Account acct)
	{
		Account matchedAccount = null;
		if (data != null && acct != null)
		{
			if (data instanceof Account)
			{
				matchedAccount = (Account)data;
				matchedAccount = acct.equals(matchedAccount)?matchedAccount:null;
			}
			else if (data instanceof List<?>)
			{
				List<?> l = (List<?>)data;
				for (Object o:l)
				{
					if (o != null)
					{
						if (acct.equals(o))
						{
							matchedAccount = (Account)o;
							break;
						}
					}
				}
			}
		}
		
		return matchedAccount;
	}
	
	public String toString()
	{
		// notificationType must be non-null here, because toString is called on it.
		return "LocalNotification{" +
				"notificationType='" + notificationType.toString() + '\'' +
				", sender=" + sender +
				", notificationData=" + data +
				'}';
	}

}
