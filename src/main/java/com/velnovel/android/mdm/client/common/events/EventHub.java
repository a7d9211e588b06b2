package com.velnovel.android.mdm.client.common.events;

import android.os.Bundle;

import java.util.Observable;

/**
 * A centralised location for common event dispatchers
 */
public final class EventHub 
{
    // Local storage of singular event signals
    public static SignalSource systemTimeSignal = new SignalSource();
    public static SignalSource localeSignal = new SignalSource();
    public static SignalSource appUpdateSignal = new SignalSource(); 
    public static SignalSource spareSignal = new SignalSource();
    
    // Notifiers carry data along with the event
    public static Notifier<Bundle> alertReceivedNotifier = new Notifier<Bundle>();
    
    /**
     * A signal dispatcher. 
     * Used for indicating that a particular event has occurred. Event listeners
     * register for any event through the Observer/Observable pattern used by the event dispatcher class.
     * 
     * Unlike Notifier objects, this class doesn't allow any additional data to be transferred along with
     * an event.
     */
    public static final class SignalSource extends Observable
    {        
        /**
         * Fire the signal, this will update all registered event listeners
         */
        public final void fire()
        {
            // Observable.notifyObservers does nothing unless setChanged was called first, so this
            // call must come before it.
            setChanged();
            notifyObservers();
        }
    }
    
    /**
     * A notifier dispatcher.
     * Used for indicating a particular event has occurred and for passing additional information along with
     * the event data. Event listeners register for any event through the Observer/Observable pattern used by 
     * the event dispatcher class.
     */
    public static final class Notifier<T> extends Observable
    {        
        /**
         * Publish the specified data to all listeners
         * @param data the additional message data that needs to be passed along to all listeners. 
         */
        public final void publish(T data)
        {
            // setChanged must come first or notifyObservers sends nothing; observers get the data
            // as the second update argument.
            setChanged();
            notifyObservers(data);
        }
    }
}
