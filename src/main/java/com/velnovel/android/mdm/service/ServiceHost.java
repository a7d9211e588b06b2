package com.velnovel.android.mdm.service;

import android.content.Context;

import com.velnovel.android.mdm.common.sdk.ICallback;

/**
 * Host of the MDM service, giving access to its context and state.
 */
public interface ServiceHost {

    /**
     * Gets whether the service is ready to handle requests.
     */
    boolean isReady();

    /**
     * Gets the current service context.
     *
     * @return The service context.
     */
    Context getContext();


    /**
     * Restarts the service.
     */
    void restart();

    /**
     * Gets whether the service is registered.
     *
     * @return True if registered; false, otherwise.
     */
    boolean isRegistered();

    /**
     * Gets the subscriber ID (named apart from Context.getDeviceId).
     */
    String getSubscriberId();

    /**
     * Gets whether the user can perform the requested action.
     *
     * @param actionRequest The action to check for.
     * @return A boolean indicating whether the action is allowed.
     */
    boolean isAllowed(String actionRequest);

    /**
     * Returns whether the service has a requested transaction pending.
     *
     * @param type The transaction type to check for.
     * @return A boolean indicating whether there is a transaction in progress.
     */
    boolean isPending(String type);

    /**
     * Requests a refresh of the given type.
     *
     * @param type    A constant indicating the requested action.
     * @param id      The callback ID to register.
     * @param service The client callback to register.
     * @return A boolean indicating whether the request succeeded.
     */
    boolean requestRefresh(String type, long id, ICallback service);

    /**
     * Sets the current user.
     *
     * @param id The user ID.
     */
    void setUser(String id);

    /**
     * Sets a global application state value.
     */
    void setValue(boolean key, String value);

    /**
     * Gets the application state.
     *
     * @return An integer representation of the application state.
     */
    int getStatus();

    /**
     * Gets whether the application is connected.
     */
    boolean isConnected();

    /**
     * Verifies whether a plan with the given ID is known.
     *
     * @param plandId The plan ID to check for.
     * @return A boolean indicating whether the plan is present.
     */
    boolean hasPlan(long plandId);

    /**
     * Registers a client callback to receive notification of service events.
     *
     * @param component The component to callback.
     * @return A boolean indicating whether registration was successful.
     */
    boolean registerCallback(ICallback component);

    /**
     * Gets whether the service is in a started state.
     *
     * @return A boolean indicating whether the service is running.
     */
    boolean isRunning();

    /**
     * Sets a global application state value.
     *
     * @param value     The new value to set.
     * @param stateName The name of the state.
     */
    void setFlag(boolean value, String stateName);
}
