/*
 * One observer's subscription: the notification type, an optional sender and the Notifiable to
 * call.
 */
package com.pelroria.im;

public class NotificationRegistration
{
	Notifiable.Type type;
	Object sender;
	Notifiable observer;
	
	public NotificationRegistration(Notifiable.Type type, Object sender, Notifiable observer)
	{
		this.type =type;
		this.sender = sender;
		this.observer = observer;
	}

	/**
	 * The sender is left null with this constructor.
	 */
	public NotificationRegistration(Notifiable.Type type, Notifiable observer)
	{
		this.type = type;
		this.sender = null;
		this.observer = observer;
	}

	public Object getSender()
	{
		return sender;
	}

	public Notifiable.Type getType()
	{
		return type;
	}

	public Notifiable getObserver()
	{
		return observer;
	}
	
}
