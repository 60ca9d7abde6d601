/*
 * Routes typed notifications from senders to observers through one shared instance. A weak map
 * links each sender to a delegate, and each delegate links a notification type to a list of weakly
 * held observers. Registering with a null sender files the observer under a shared placeholder
 * key, so it hears that type from every sender. Posting delivers first to the given sender's
 * delegate, then to the placeholder's delegate. Registration keeps neither senders nor observers
 * alive, and cleared entries are pruned lazily during register, unregister and post.
 */
package com.pelroria.im;

import com.pelroria.im.util.Log;

import java.lang.ref.WeakReference;
import java.util.ListIterator;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** 
 * Central class for notification handling.
 * 
 */
public class NotificationCenter
{
	// Static notification center instance
    private static NotificationCenter instance = new NotificationCenter();
    
    /**
     * Placeholder key for null-sender registrations; this static field holds it strongly, so its
     * entry in the weak map is never cleared.
     */
    private static final Object NULL_OBJECT = new Object(); 
    
    /**
     * Keys are held weakly: once a sender is unreachable elsewhere, its delegate and every
     * registration made against it disappear.
     */
    private WeakHashMap<Object, NotificationDelegate> notificationDelegatesKeyedBySender;
    
    public final static NotificationCenter sharedCenter()
    {
        return instance;
    }
    
    private NotificationCenter()
    {
        notificationDelegatesKeyedBySender = new WeakHashMap<Object, NotificationDelegate>(200);        
    }
    
    /**
     * Synchronized because WeakHashMap is not thread-safe. When the flag is true, a missing
     * delegate is created and stored; when false, null is returned instead.
     */
    private synchronized NotificationDelegate delegateForSender(Object sender, boolean createIfExists)
    {
        NotificationDelegate del = notificationDelegatesKeyedBySender.get(sender);
        if (del == null && createIfExists)
        {
            del = new NotificationDelegate();
            notificationDelegatesKeyedBySender.put(sender, del);
        }
        return del;
    }
    
    public void registerNotification(NotificationRegistration reg)
    {
    	registerNotification(reg.getType(), reg.getSender(), reg.getObserver());
    }

    public void unregisterNotification(NotificationRegistration reg)
    {
    	unregisterNotification(reg.getType(), reg.getSender(), reg.getObserver());
    }
    
    /**
     * An observer registered with a null sender receives this type from any sender, including
     * posts made with a null sender.
     */
    public void registerNotification(Notifiable.Type notificationType, Object sender, Notifiable observer)
    {
        if (sender == null)
            sender = NULL_OBJECT;
    	
        delegateForSender(sender, true).register(notificationType, observer);        
    }
    
    public void unregisterNotification(Notifiable.Type notificationType, Object sender, Notifiable observer)
    {
        if (sender == null)
            sender = NULL_OBJECT;

        // Passes false so that unregistering never creates an empty delegate.
        NotificationDelegate del = delegateForSender(sender, false);
        if (del == null)
            return;
        del.unregister(notificationType, observer);
    }
    
    public void postNotification(Notifiable.Type notificationType, Object sender)
    {
        postNotification(notificationType, sender, null);
    }
    
    /**
     * Example: posting type X from sender A reaches observers registered for (X, A) and for (X,
     * null), but not those for (X, B). An observer registered both ways is called twice.
     */
    public void postNotification(Notifiable.Type notificationType, Object sender, Object data)
    {
    	NotificationDelegate del;
    	if (sender != null)
    	{
    		del = delegateForSender(sender, false);
    		if (del != null)
    			del.post(notificationType, sender, data);
    	}
    	// This also runs when the sender is null, so those posts reach only null-sender observers;
    	// the notification still carries null, not the placeholder.
    	del = delegateForSender(NULL_OBJECT, false);
    	if (del != null)
    		del.post(notificationType, sender, data);
    }
    
    // Static helper methods
    public static void register(Notifiable.Type type, Object sender, Notifiable observer)
    {
    	sharedCenter().registerNotification(type, sender, observer);
    }
    
    public static void unregister(Notifiable.Type type, Object sender, Notifiable observer)
    {
    	sharedCenter().unregisterNotification(type, sender, observer);
    }
    
    static class NotificationDelegate
    {
        /**
         * Concurrent collections let a post iterate while observers register or unregister,
         * including from inside notificationReceived.
         */
        private ConcurrentHashMap<Notifiable.Type, CopyOnWriteArrayList<WeakReference<Notifiable>>> observers =
        		new ConcurrentHashMap<Notifiable.Type, CopyOnWriteArrayList<WeakReference<Notifiable>>>();

        private void register(Notifiable.Type type, Notifiable observer)
        {
            CopyOnWriteArrayList<WeakReference<Notifiable>> observerList = observers.get(type);
            if (observerList == null)
            {
                observerList = new CopyOnWriteArrayList<WeakReference<Notifiable>>();
                observers.put(type, observerList);
            }     
            
            // The copy-on-write iterator walks a snapshot, so removing cleared entries inside the
            // loop does not disturb it.
            ListIterator<WeakReference<Notifiable>> it = observerList.listIterator();
            WeakReference<Notifiable> item;
            
            while (it.hasNext())
            {
            	item = it.next();

                // Matches on equals of the referent and stops at the first match, so the same
                // observer is never listed twice for a type.
                if (observer.equals(item.get()))
                    return;
                else if (item.get() == null)
                    observerList.remove(item);
            }
            
            observerList.add(new WeakReference<Notifiable>(observer)); 
        }

        private void unregister(Notifiable.Type type, Notifiable observer)
        {
        	 CopyOnWriteArrayList<WeakReference<Notifiable>> observerList = observers.get(type);
            if (observerList == null)
                return;

            ListIterator<WeakReference<Notifiable>> it = observerList.listIterator();
            WeakReference<Notifiable> item;
            
            while (it.hasNext())
            {
            	item = it.next();

                // Only the first entry equal to the observer is removed, with cleared references
                // before it pruned along the way.
                if (observer.equals(item.get()))
                {
                    observerList.remove(item);
                    return;
                }
                else if (item.get() == null)
                    observerList.remove(item);
            }
            
            // Reached only when no entry matched; a list left empty by pruning is dropped, so post
            // returns early for this type.
            if (observerList.isEmpty())
                observers.remove(type);     
        }

        private void post(Notifiable.Type notificationType, Object sender, Object data)
        {
        	CopyOnWriteArrayList<WeakReference<Notifiable>> observerList = observers.get(notificationType);
            if (observerList == null)
            {
                if (Log.verboseEnabled())            	
                	Log.v(this.getClass(), "No observers registered for the Notification " +
                	         notificationType +
                	         " from sender " +
                	         sender +
	                         " ignoring..");
                return;
            }
            
            // One notification object is shared by every observer called in this post.
            IncomingNotification notification = new IncomingNotification(notificationType, sender, data);

            ListIterator<WeakReference<Notifiable>> it = observerList.listIterator();
            WeakReference<Notifiable> item;

            while (it.hasNext())
            {
            	item = it.next();
            	
                // The observer has been garbage-collected, so its reference is removed and
                // skipped.
                if (item.get() == null)
                {
                    observerList.remove(item);
                    continue;
                }

                // An exception from one observer is logged and the remaining observers are still
                // called.
                try
                {
                    item.get().notificationReceived(notification);
                }
                catch (Exception ex)
                {
                	if (Log.errorEnabled())
                	{
                    	// TODO: remove the bad object from the list, avoid problems issue with iterator state.
                    	Log.e(this.getClass(), "notificationReceived on observer " + item.get() + " failed", ex);
                	}
                }
            }
        }
    }
}
