/*
 * Defines a remote contract for managing plans, alert rules, plan labels, sync settings and usage
 * queries, together with the Android Binder code that carries those calls between processes. A
 * client turns an IBinder into an IAsyncService with Stub.asInterface. It gets the service object
 * itself when both sides share a process, and a Proxy otherwise. The Proxy writes the interface
 * token, the arguments in a fixed order and the callback binder into a Parcel, then sends it
 * one-way under a numbered transaction code. Stub.onTransact checks the token, reads the same
 * fields back in the same order and calls the matching abstract method. Nothing is written to a
 * reply, so any result has to travel back through the ICallback sent with the request, and the
 * code table at the end must be identical on both sides.
 */
package com.velnovel.android.mdm.common.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.GeoRegion;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MdmDate;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;

import java.util.List;

/**
 * When reached through a Proxy, every method returns as soon as the request is handed to the
 * binder driver, without waiting for the service to act. A RemoteException from such a call
 * therefore signals a transport problem, not the service's verdict on the request. Outcomes can
 * reach the caller only through the ICallback argument, and syncAll takes none. When the
 * implementation lives in the same process, asInterface returns it directly, so these calls become
 * ordinary synchronous Java calls on the caller's thread.
 */
public interface IAsyncService extends IInterface {

    /**
     * Adds a plan.
     *
     * @param planConfig the plan to add
     * @param callback the callback to invoke when the request has completed
     */
    void addPlan(PlanConfig planConfig, ICallback callback) throws RemoteException;

    /**
     * Adds an alert rule.
     *
     * @param alertRule the alert rule
     * @param callback the callback to invoke when the request has completed
     */
    void addAlertRule(AlertRule alertRule, ICallback callback) throws RemoteException;

    /**
     * Sets the plan mode.
     * 
     * @param mode the plan mode
     * @param callback the callback to invoke when the request has completed
     */
    void setPlanMode(PlanModeTypeEnum mode, ICallback callback) throws RemoteException;

    /**
     * Acknowledges a triggered alert.
     * 
     * @param triggeredAlert the triggered alert to acknowledge
     * @param callback the callback to invoke when the request has completed
     */
    void acknowledgeAlert(TriggeredAlert triggeredAlert, ICallback callback) throws RemoteException;

    /**
     * Asynchronously requests regional usage for the specified params.
     * 
     * @param subscriberId the subscriber ID
     * @param toTime end of the interval
     * @param fromTime start of the interval
     * @param geoRegion the geo region on which to retrieve usage
     * @param planConfigs the plan configs on which to filter
     * @param usageCategoryEnum the plan category type whose usage is to be reported.
     * @param keepEmptyResults indicates whether empty results should be returned in the response
     * @param callback the callback to invoke when usage data is returned
     */
    void requestRegionalUsage(String subscriberId, long toTime, long fromTime, GeoRegion geoRegion, List<PlanConfig> planConfigs, 
            UsageCategoryEnum usageCategoryEnum, boolean keepEmptyResults, ICallback callback) throws RemoteException;

    /**
     * Asynchronously requests usage for the specified params.
     *
     * @param subscriberId the subscriber ID
     * @param toTime end of the interval
     * @param fromTime start of the interval
     * @param planConfigs the plan configs on which to filter
     * @param usageCategoryEnum the plan category type whose usage is to be reported.
     * @param callback the callback to invoke when usage data is returned
     */
    void requestUsageData(String subscriberId, long toTime, long fromTime, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategoryEnum, ICallback callback) throws RemoteException;

    /**
     * Asynchronously requests usage intervals for the specified params.
     *
     * @param subscriberId the subscriber ID
     * @param toTime end of the interval
     * @param fromTime start of the interval
     * @param planConfigs the plan configs on which to filter
     * @param usageCategoryEnum the plan category type whose usage is to be reported.
     * @param keepEmptyResults whether to keep empty results
     * @param intervalTypeEnum the time interval type to use.
     * @param intervalValue the interval value.
     * @param billingDate the billing date to use.
     * @param callback the callback to invoke when usage data is returned
     */
    void requestUsageInterval(String subscriberId, long toTime, long fromTime, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategoryEnum, boolean keepEmptyResults, IntervalTypeEnum intervalTypeEnum, int intervalValue, MdmDate billingDate, ICallback callback) throws RemoteException;
    
    /**
     * Requests the status.
     *
     * @param callback the callback to invoke when the request has completed
     */
    void requestStatus(ICallback callback) throws RemoteException;

    /**
     * Requests a refresh.
     *
     * @param callback the callback to invoke when the request has completed
     */
    void requestRefresh(ICallback callback) throws RemoteException;

    /**
     * Updates an existing plan.
     *
     * @param planConfig the plan to update
     * @param callback the callback to invoke when the request has completed
     */
    void updatePlan(PlanConfig planConfig, ICallback callback) throws RemoteException;

    /**
     * Updates an existing alert rule
     *
     * @param alertRule the alert rule to update
     * @param callback the callback to invoke when the request has completed
     */
    void updateAlertRule(AlertRule alertRule, ICallback callback) throws RemoteException;

    /**
     * Deletes an existing plan.
     *
     * @param planConfig which plan to remove
     * @param callback the callback to invoke when the request has completed
     */
    void deletePlan(PlanConfig planConfig, ICallback callback) throws RemoteException;

    /**
     * Removes an alert rule for a plan.
     * 
     * @param alertRule which rule to remove
     * @param callback the callback to invoke when the request has completed
     */
    void removeAlertRule(AlertRule alertRule, ICallback callback) throws RemoteException;

    /**
     * Sets a plan label.
     */
    void setPlanLabel(String subscriberId, String planLabel, ICallback callback) throws RemoteException;

    /**
     * Removes a plan label.
     */    
    void removePlanLabel(String subscriberId, String planLabel, ICallback callback) throws RemoteException;

    /**
     * Resets a plan.
     *
     * @param planConfig which plan to reset
     * @param callback the callback to invoke when the request has completed
     */
    void resetPlan(PlanConfig planConfig, ICallback callback) throws RemoteException;

    /**
     * Sets plan options.
     *
     * @param planConfig which plan to set options for
     * @param planName the plan name
     * @param incrementalChargesFlag the incremental charges flag
     * @param callback the callback to invoke when the request has completed
     */
    void setPlanOptions(PlanConfig planConfig, String planName, boolean incrementalChargesFlag, ICallback callback) throws RemoteException;

    /**
     * Removes a plan.
     * 
     * @param planName the plan to remove
     * @param callback the callback to invoke when the request has completed
     */
    void removePlan(String planName, ICallback callback) throws RemoteException;
    
    /**
     * Updates the collection of plan configs assigned to an existing plan.
     *
     * @param planName the plan name
     * @param planConfig the plan configs to assign
     * @param callback the callback to invoke when the request has completed
     */
    void setPlanConfigs(String planName, List<PlanConfig> planConfig, ICallback callback) throws RemoteException;
    
    /**
     * Removes plan config(s) from a plan.
     *
     * @param planName the plan name
     * @param planConfig the plan configs to remove
     * @param callback the callback to invoke when the request has completed
     */
    void removePlanConfigs(String planName, List<PlanConfig> planConfig, ICallback callback) throws RemoteException;
    
    /**
     * Loads a plan by name.
     * 
     * @param planName the plan name to load.
     * @param callback the callback that will receive the result.
     */
    public void loadPlanByName(String planName, ICallback callback) throws RemoteException;

    /**
     * Loads a plan by ID.
     * 
     * @param subscriberId the subscriber ID associated with 'planId'
     * @param planId the plan ID to load.
     * @param callback the callback that will receive the result.
     */
    public void loadPlanById(String subscriberId, long planId, ICallback callback) throws RemoteException;
    
    /**
     * Requests a sync.
     * 
     * @param callback the callback to invoke when the request has completed
     */
    public void requestSync(ICallback callback) throws RemoteException;
    
    /**
     * Requests a usage summary for the specified params.
     * 
     * @param subscriberId the subscriber ID
     * @param toTime end of the interval
     * @param fromTime start of the interval
     * @param planConfigs the plan configs on which to filter
     * @param usageCategoryEnum the plan category type whose usage is to be reported.
     * @param callback the callback to invoke when the request has completed
     */
    public void requestUsageSummary(String subscriberId, long toTime, long fromTime, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategoryEnum, ICallback callback) throws RemoteException;
    
    /**
     * Triggers a full sync.
     */
    public void syncAll() throws RemoteException;
    
    /**
     * Requests plans for the given plan names.
     * @param names is a String List of plan names to request.
     * @param callback the callback to invoke when the request has completed
     */
    public void requestPlansByNames(List<String> names, ICallback callback) throws RemoteException;

    /**
     * Enables or disables automatic syncing.
     * @param enabled true to enable, false to disable automatic syncing.
     * @param callback the callback to invoke when the request has completed
     */
    public void setAutoSync(boolean enabled, ICallback callback) throws RemoteException;

    /**
     * Registers for callbacks.
     * 
     * @param callback the callback to register
     */
    public abstract void registerCallback(ICallback callback) throws RemoteException;

    /**
     * Unregisters the specified callback
     * 
     * @param callback the callback to unregister
     */
    public abstract void unregisterCallback(ICallback callback) throws RemoteException;

    /**
     * Clears registered callbacks.
     */
    public abstract void clearCallbacks(ICallback callback) throws RemoteException;
    
    /**
     * Clears registered status callbacks.
     */
    public abstract void clearStatusCallbacks(ICallback callback) throws RemoteException;


    /**
     * Binder stub that unmarshals incoming transactions and dispatches them to this service.
     */
    public static abstract class Stub extends Binder implements IAsyncService {

        /**
         * Interface token that every Proxy method writes first and every Stub case checks first.
         * Both sides must use the identical string. It is also the key under which the Stub
         * registers itself for same-process lookup in the constructor and in asInterface.
         */
        private static final String DESCRIPTOR = "com.velnovel.android.mdm.common.sdk.IAsyncService";

        public Stub() {
            // Registering this object under DESCRIPTOR makes queryLocalInterface on its own binder
            // return it. That lookup is what lets asInterface hand back the implementation itself
            // instead of wrapping it in a Proxy when client and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Resolves a binder into an IAsyncService in three cases. A null binder yields null. A
         * binder whose local interface is an IAsyncService yields that very object, so calls skip
         * parceling entirely. Anything else, typically a binder from another process, is wrapped
         * in a Proxy.
         */
        public static IAsyncService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test keeps a local object registered under the same descriptor, but
            // not implementing this interface, from being cast and failing later.
            if (iin != null && (iin instanceof IAsyncService)) {
                return (IAsyncService) iin;
            }
            // A new Proxy is built on every call, so two lookups of the same remote binder give
            // two distinct but equivalent objects. Compare them through asBinder() rather than by
            // reference.
            return new IAsyncService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, so writing the service object into a Parcel transfers
            // this object to the other side.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query before any token check, because
                    // that query carries no token. A peer uses it to learn which interface this
                    // binder serves.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // enforceInterface reads the token the Proxy wrote first and throws a
                    // SecurityException if it differs from DESCRIPTOR. A Parcel meant for another
                    // interface therefore never reaches the service, and every case below does
                    // this before reading any argument.
                    data.enforceInterface(DESCRIPTOR);
                    // The callback binder is the only payload. readStrongBinder yields null when
                    // the caller sent no callback, and that null is what is handed to
                    // ICallback.Stub.asInterface.
                    this.registerCallback(ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same layout as registration, the token followed by one binder. The service
                    // receives an interface built around that binder, so matching it to an earlier
                    // registration is up to the implementation.
                    this.unregisterCallback(ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_clearCallbacks: {
                    data.enforceInterface(DESCRIPTOR);
                    // Although this request clears callbacks, the wire format still carries one
                    // callback binder, read exactly as in the registration case.
                    this.clearCallbacks(ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_clearStatusCallbacks: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same single-binder layout as clearCallbacks, dispatched under its own code,
                    // FIRST_CALL_TRANSACTION + 3, which is 4.
                    this.clearStatusCallbacks(ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_setPlanMode: {
                    data.enforceInterface(DESCRIPTOR);
                    PlanModeTypeEnum _planModeTypeEnum = null;
                    // A leading int acts as a presence flag. Zero means the Proxy had null and
                    // wrote nothing more. Any other value means the enum's Parcelable fields
                    // follow. For example, a null mode arrives as token, 0, binder, and the
                    // service is called with null.
                    if (0 != data.readInt()) {
                        _planModeTypeEnum = PlanModeTypeEnum.CREATOR.createFromParcel(data);
                    }
                    // The callback binder is read last because the Proxy writes it after the mode.
                    // Reading it earlier would consume the flag or enum bytes instead.
                    this.setPlanMode(_planModeTypeEnum, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_addPlan: {
                    data.enforceInterface(DESCRIPTOR);
                    PlanConfig _planConfig = null;
                    // A non-null PlanConfig arrives as token, 1, its fields, then the binder.
                    // CREATOR must consume exactly the bytes that PlanConfig.writeToParcel
                    // produced, or the binder read below starts at the wrong offset.
                    if (0 != data.readInt()) {
                        _planConfig = PlanConfig.CREATOR.createFromParcel(data);
                    }
                    this.addPlan(_planConfig, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_updatePlan: {
                    data.enforceInterface(DESCRIPTOR);
                    PlanConfig _planConfig = null;
                    // Identical wire layout to addPlan. Only the transaction code, 7 here against
                    // 6 for addPlan, tells an update from an add.
                    if (0 != data.readInt()) {
                        _planConfig = PlanConfig.CREATOR.createFromParcel(data);
                    }
                    this.updatePlan(_planConfig, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_addAlertRule: {
                    data.enforceInterface(DESCRIPTOR);
                    AlertRule _alertRule = null;
                    // AlertRule uses the same flag-then-fields layout. A zero flag hands the
                    // service a null rule, so addAlertRule implementations see null whenever the
                    // client passed null.
                    if (0 != data.readInt()) {
                        _alertRule = AlertRule.CREATOR.createFromParcel(data);
                    }
                    this.addAlertRule(_alertRule, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_updateAlertRule: {
                    data.enforceInterface(DESCRIPTOR);
                    AlertRule _alertRule = null;
                    // Same AlertRule layout as addAlertRule, arriving under code 9 rather than 8.
                    if (0 != data.readInt()) {
                        _alertRule = AlertRule.CREATOR.createFromParcel(data);
                    }
                    this.updateAlertRule(_alertRule, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_removeAlertRule: {
                    data.enforceInterface(DESCRIPTOR);
                    AlertRule _alertRule = null;
                    // Same AlertRule layout again, under code 10, so add, update and remove differ
                    // only in the code.
                    if (0 != data.readInt()) {
                        _alertRule = AlertRule.CREATOR.createFromParcel(data);
                    }
                    this.removeAlertRule(_alertRule, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_setAutoSync: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _enabled = false;
                    // The boolean travels as an int, and any non-zero value reads as true. A Proxy
                    // writes 1, but a sender writing 5 would also enable auto sync, and only 0
                    // disables it.
                    if (0 != data.readInt()) {
                        _enabled = true;
                    }
                    this.setAutoSync(_enabled, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_resetPlan: {
                    data.enforceInterface(DESCRIPTOR);
                    PlanConfig _planConfig = null;
                    // Same PlanConfig flag layout as addPlan, dispatched under code 12.
                    if (0 != data.readInt()) {
                        _planConfig = PlanConfig.CREATOR.createFromParcel(data);
                    }
                    this.resetPlan(_planConfig, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_setPlanOptions: {
                    data.enforceInterface(DESCRIPTOR);
                    PlanConfig _planConfig = null;
                    // Reads follow the Proxy's write order: PlanConfig flag and body, then the
                    // name, then the flag int, then the binder. Moving any of these reads would
                    // shift every value after it.
                    if (0 != data.readInt()) {
                        _planConfig = PlanConfig.CREATOR.createFromParcel(data);
                    }
                    // writeString of null round-trips as null, so the service can receive a null
                    // plan name here.
                    String _planName = data.readString();
                    // Same int-as-boolean rule as setAutoSync: zero is false, anything else true.
                    boolean _incrementalChargesFlag = data.readInt() != 0;
                    this.setPlanOptions(_planConfig, _planName, _incrementalChargesFlag, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_requestRefresh: {
                    data.enforceInterface(DESCRIPTOR);
                    // Carries only the callback, like requestStatus and requestSync. Only the
                    // code, 14, selects the refresh.
                    this.requestRefresh(ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_deletePlan: {
                    data.enforceInterface(DESCRIPTOR);
                    PlanConfig _planConfig = null;
                    // Same PlanConfig flag layout as addPlan, under code 15.
                    if (0 != data.readInt()) {
                        _planConfig = PlanConfig.CREATOR.createFromParcel(data);
                    }
                    this.deletePlan(_planConfig, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_acknowledgeAlert: {
                    data.enforceInterface(DESCRIPTOR);
                    TriggeredAlert _alert = null;
                    // The TriggeredAlert is rebuilt only when its flag is non-zero. Otherwise the
                    // service is asked to acknowledge null.
                    if (0 != data.readInt()) {
                        _alert = TriggeredAlert.CREATOR.createFromParcel(data);
                    }
                    this.acknowledgeAlert(_alert, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_setPlanLabel: {
                    data.enforceInterface(DESCRIPTOR);
                    // Subscriber ID is read first, then the label. Both are plain strings with no
                    // type marker, so swapping these reads would silently swap the values.
                    String _subscriberId = data.readString();
                    String _planLabel = data.readString();
                    this.setPlanLabel(_subscriberId, _planLabel, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_removePlanLabel: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same two-string layout as setPlanLabel. The code, 18 against 17, is the only
                    // difference on the wire.
                    String _subscriberId = data.readString();
                    String _planLabel = data.readString();
                    this.removePlanLabel(_subscriberId, _planLabel, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_requestStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    // Single-binder request under code 19, read the same way as requestRefresh.
                    this.requestStatus(ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_requestUsageData: {
                    data.enforceInterface(DESCRIPTOR);
                    // Layout is the subscriber string, toTime, fromTime, the typed PlanConfig
                    // list, the category flag and body, then the callback. toTime comes before
                    // fromTime both on the wire and in the parameter list, so a caller passing
                    // start and end in the opposite order gets a reversed range with no error
                    // here.
                    String _subscriberId = data.readString();
                    long _toTime = data.readLong();
                    long _fromTime = data.readLong();
                    // createTypedArrayList reads the element count written by writeTypedList and
                    // rebuilds each PlanConfig through CREATOR. A list sent as null, encoded as
                    // count -1, comes back null, and an empty list comes back as an empty
                    // ArrayList.
                    List<PlanConfig> _planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);
                    UsageCategoryEnum _usageCategoryEnum = null;
                    if (0 != data.readInt()) {
                        _usageCategoryEnum = UsageCategoryEnum.CREATOR.createFromParcel(data);
                    }
                    this.requestUsageData(_subscriberId, _toTime, _fromTime, _planConfigs, _usageCategoryEnum,
                            ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_requestUsageInterval: {
                    // The longest layout: string, two longs, plan list, category flag and body,
                    // keepEmptyResults int, interval-type flag and body, intervalValue int,
                    // billing-date flag and body, binder. For example, with a null category, a
                    // present interval type, value 3 and no billing date, the ints after the list
                    // read 0, then the keep flag, then 1 plus the type's fields, then 3, then 0.
                    data.enforceInterface(DESCRIPTOR);
                    String _subscriberId = data.readString();
                    long _toTime = data.readLong();
                    long _fromTime = data.readLong();
                    List<PlanConfig> _planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);
                    UsageCategoryEnum _usageCategoryEnum = null;
                    if (0 != data.readInt()) {
                        _usageCategoryEnum = UsageCategoryEnum.CREATOR.createFromParcel(data);
                    }
                    // keepEmptyResults sits between the category and the interval type as a bare
                    // int without a presence flag, so it always takes exactly one int slot.
                    boolean _keepEmptyResults = data.readInt() != 0;
                    IntervalTypeEnum _intervalTypeEnum = null;
                    if (0 != data.readInt()) {
                        _intervalTypeEnum = IntervalTypeEnum.CREATOR.createFromParcel(data);
                    }
                    // intervalValue is a plain int with no flag. It can never be null, and zero or
                    // negative values pass through unchanged for the service to judge.
                    int _intervalValue = data.readInt();
                    MdmDate _billingDate = null;
                    // The billing date follows the same presence-flag rule, so a client that sent
                    // no date makes the service see null here.
                    if (0 != data.readInt()) {
                        _billingDate = MdmDate.CREATOR.createFromParcel(data);
                    }
                    // Arguments are passed to the service in declaration order, which differs from
                    // nothing on the wire except in grouping. The callback binder is read inside
                    // the call expression, after every other field.
                    this.requestUsageInterval(_subscriberId, _toTime, _fromTime, _planConfigs, _usageCategoryEnum, _keepEmptyResults, _intervalTypeEnum, _intervalValue, _billingDate,
                            ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_requestRegionalUsage: {
                    data.enforceInterface(DESCRIPTOR);
                    // Here the GeoRegion flag and body come before the plan list. In the other
                    // usage queries the list follows fromTime directly, so this layout cannot
                    // share a reader with them.
                    String _subscriberId = data.readString();
                    long _toTime = data.readLong();
                    long _fromTime = data.readLong();
                    GeoRegion _geoRegion = null;
                    if (0 != data.readInt()) {
                        _geoRegion = GeoRegion.CREATOR.createFromParcel(data);
                    }
                    // The plan list follows the region, using the same count-prefixed encoding as
                    // the other usage queries, with null for a count of -1.
                    List<PlanConfig> _planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);
                    UsageCategoryEnum _usageCategoryEnum = null;
                    if (0 != data.readInt()) {
                        _usageCategoryEnum = UsageCategoryEnum.CREATOR.createFromParcel(data);
                    }
                    // This trailing int becomes the interface's keepEmptyResults argument. Only
                    // its position, not the local name, ties it to the Proxy's includeEmptyResults
                    // write.
                    boolean _includeEmptyResults = data.readInt() != 0;
                    this.requestRegionalUsage(_subscriberId, _toTime, _fromTime, _geoRegion, _planConfigs, _usageCategoryEnum, _includeEmptyResults,
                            ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_requestUsageSummary: {
                    // Same field layout as requestUsageData: string, two longs, list, category
                    // flag and body, binder. Only the code, 23 against 20, tells the two apart.
                    data.enforceInterface(DESCRIPTOR);
                    String _subscriberId = data.readString();
                    long _toTime = data.readLong();
                    long _fromTime = data.readLong();
                    List<PlanConfig> _planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);
                    UsageCategoryEnum _usageCategoryEnum = null;
                    if (0 != data.readInt()) {
                        _usageCategoryEnum = UsageCategoryEnum.CREATOR.createFromParcel(data);
                    }
                    this.requestUsageSummary(_subscriberId, _toTime, _fromTime, _planConfigs, _usageCategoryEnum, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_setPlanConfigs: {
                    // The plan name is read before the list. The service gets whatever list was
                    // sent, including an empty one or null.
                    data.enforceInterface(DESCRIPTOR);
                    String _planName = data.readString();
                    List<PlanConfig> _planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);
                    this.setPlanConfigs(_planName, _planConfigs, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_removePlanConfigs: {
                    // Same name-then-list layout as setPlanConfigs, dispatched under code 25
                    // instead of 24.
                    data.enforceInterface(DESCRIPTOR);
                    String _planName = data.readString();
                    List<PlanConfig> _planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);
                    this.removePlanConfigs(_planName, _planConfigs, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_requestSync: {
                    // Single-binder request under code 26.
                    data.enforceInterface(DESCRIPTOR);
                    this.requestSync(ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_syncAll: {
                    // The only request that carries nothing after the token, not even a callback,
                    // so the caller gets no completion notice through this call.
                    data.enforceInterface(DESCRIPTOR);
                    this.syncAll();
                    return true;
                }
                case TRANSACTION_loadPlanByName: {
                    // A single string, possibly null, followed by the callback, under code 28.
                    data.enforceInterface(DESCRIPTOR);
                    String _planName = data.readString();
                    this.loadPlanByName(_planName, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_loadPlanById: {
                    // The plan ID is read as a 64-bit long right after the subscriber string,
                    // matching writeLong in the Proxy. The full long range passes through
                    // unchanged.
                    data.enforceInterface(DESCRIPTOR);
                    String _subscriberId = data.readString();
                    long _planId = data.readLong();
                    this.loadPlanById(_subscriberId, _planId, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_removePlan: {
                    // Same string-then-binder layout as loadPlanByName, under code 30.
                    data.enforceInterface(DESCRIPTOR);
                    String _planName = data.readString();
                    this.removePlan(_planName, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_requestPlansByNames: {
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArrayList returns an ArrayList, which the service receives
                    // through its List parameter. A list written as null comes back as null.
                    java.util.ArrayList<String> planNames = data.createStringArrayList();
                    this.requestPlansByNames(planNames, ICallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
            }
            // Codes not matched above, including any number beyond the table, fall to Binder's own
            // handling. That handles the framework's built-in codes and otherwise returns false,
            // so the transaction is reported as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation used when the service lives in another process. Each method
         * packs its arguments into a pooled Parcel and sends it one-way to mRemote, returning once
         * the binder driver accepts it.
         */
        private static final class Proxy implements IAsyncService {
            /**
             * The binder given to asInterface. It is assigned only in the constructor, so a Proxy
             * stays tied to that one remote object and has to be rebuilt through asInterface if
             * the service is bound again.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public final IBinder asBinder() {
                // Returning the remote binder rather than this wrapper means that writing a Proxy
                // into a Parcel transfers the service itself, not a local object.
                return mRemote;
            }

            @Override
            public final void registerCallback(ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder rather than skipped, so the slot is
                    // always present and the Stub's reads stay aligned.
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    // FLAG_ONEWAY lets transact return without waiting for the service to run
                    // registerCallback. The registration may not yet have taken effect when this
                    // method returns, and callbacks sent by the service in the meantime could miss
                    // it.
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void unregisterCallback(ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void clearCallbacks(ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_clearCallbacks, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void clearStatusCallbacks(ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_clearStatusCallbacks, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void setPlanMode(PlanModeTypeEnum planModeTypeEnum, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and then the enum's Parcelable body, or only 0 for null. The Stub's
                    // readInt test depends on the flag coming before the body.
                    if (planModeTypeEnum != null) {
                        _data.writeInt(1);
                        planModeTypeEnum.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    // Sent under code 5, FIRST_CALL_TRANSACTION + 4. No result comes back on this
                    // path.
                    mRemote.transact(Stub.TRANSACTION_setPlanMode, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void addPlan(PlanConfig planConfig, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeToParcel is called with flags 0, so PlanConfig writes itself as a plain
                    // argument. The Parcel then holds token, 1, the PlanConfig fields and the
                    // callback binder, sent under code 6.
                    if (planConfig != null) {
                        _data.writeInt(1);
                        planConfig.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_addPlan, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void updatePlan(PlanConfig planConfig, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same layout as addPlan, sent under code 7. The receiving side cannot tell an
                    // update from an add except by that code.
                    if (planConfig != null) {
                        _data.writeInt(1);
                        planConfig.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_updatePlan, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            
            @Override
            public final void addAlertRule(AlertRule alertRule, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // AlertRule flag and body, then the callback, under code 8.
                    if (alertRule != null) {
                        _data.writeInt(1);
                        alertRule.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_addAlertRule, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void updateAlertRule(AlertRule alertRule, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same AlertRule layout under code 9.
                    if (alertRule != null) {
                        _data.writeInt(1);
                        alertRule.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_updateAlertRule, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void removeAlertRule(AlertRule alertRule, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same AlertRule layout under code 10.
                    if (alertRule != null) {
                        _data.writeInt(1);
                        alertRule.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_removeAlertRule, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void setAutoSync(boolean enabled, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean goes out as 1 or 0 ahead of the callback, under code 11. The
                    // Stub treats any non-zero value as true.
                    _data.writeInt(enabled ? 1 : 0);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_setAutoSync, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void resetPlan(PlanConfig planConfig, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same PlanConfig flag layout as addPlan, under code 12.
                    if (planConfig != null) {
                        _data.writeInt(1);
                        planConfig.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_resetPlan, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void setPlanOptions(PlanConfig planConfig, String planName, boolean incrementalChargesFlag, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Order is PlanConfig flag and body, name, flag int, callback, under code 13.
                    // It must stay in step with the four reads in the Stub's setPlanOptions case.
                    if (planConfig != null) {
                        _data.writeInt(1);
                        planConfig.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // writeString accepts null, and the Stub then reads back null for the name.
                    _data.writeString(planName);
                    _data.writeInt(incrementalChargesFlag ? 1 : 0);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_setPlanOptions, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void requestRefresh(ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the callback after the token, under code 14.
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_requestRefresh, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void deletePlan(PlanConfig planConfig, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same PlanConfig flag layout as addPlan, under code 15.
                    if (planConfig != null) {
                        _data.writeInt(1);
                        planConfig.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_deletePlan, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void acknowledgeAlert(TriggeredAlert alert, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // TriggeredAlert flag and body, then the callback, under code 16.
                    if (alert != null) {
                        _data.writeInt(1);
                        alert.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_acknowledgeAlert, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void setPlanLabel(String subscriberId, String planLabel, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Subscriber ID first, then the label, under code 17. This order is the only
                    // thing that tells the two strings apart on the receiving side.
                    _data.writeString(subscriberId);
                    _data.writeString(planLabel);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_setPlanLabel, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void removePlanLabel(String subscriberId, String planLabel, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same two-string order as setPlanLabel, under code 18.
                    _data.writeString(subscriberId);
                    _data.writeString(planLabel);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_removePlanLabel, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void requestStatus(ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the callback after the token, under code 19.
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_requestStatus, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void requestUsageData(String subscriberId, long toTime, long fromTime, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategoryEnum, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(subscriberId);
                    // toTime is written before fromTime, matching the parameter order. A call with
                    // toTime 2000 and fromTime 1000 arrives as the longs 2000 then 1000.
                    _data.writeLong(toTime);
                    _data.writeLong(fromTime);
                    // writeTypedList writes the element count, then each PlanConfig with a
                    // presence marker and its fields. A null list is written as -1 alone. For
                    // example, a two-element list becomes 2 followed by the two entries.
                    _data.writeTypedList(planConfigs);
                    if (usageCategoryEnum != null) {
                        _data.writeInt(1);
                        usageCategoryEnum.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    // Sent under code 20, FIRST_CALL_TRANSACTION + 19.
                    mRemote.transact(Stub.TRANSACTION_requestUsageData, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void requestUsageInterval(String subscriberId, long toTime, long fromTime, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategoryEnum, boolean keepEmptyResults,
                    IntervalTypeEnum intervalTypeEnum, int intervalValue, MdmDate billingDate, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Field order here is mirrored by the Stub's requestUsageInterval case, read
                    // by read. The three nullable objects each get a 1/0 flag, while
                    // keepEmptyResults and intervalValue are bare ints.
                    _data.writeString(subscriberId);
                    _data.writeLong(toTime);
                    _data.writeLong(fromTime);
                    _data.writeTypedList(planConfigs);
                    if (usageCategoryEnum != null) {
                        _data.writeInt(1);
                        usageCategoryEnum.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // keepEmptyResults takes one int between the category and the interval type,
                    // with no presence flag of its own.
                    _data.writeInt((keepEmptyResults ? 1 : 0));
                    if (intervalTypeEnum != null) {
                        _data.writeInt(1);
                        intervalTypeEnum.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // intervalValue is written raw, so any int, including 0 or a negative number,
                    // reaches the service unchanged.
                    _data.writeInt(intervalValue);
                    if (billingDate != null) {
                        _data.writeInt(1);
                        billingDate.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    // Sent under code 21, FIRST_CALL_TRANSACTION + 20.
                    mRemote.transact(Stub.TRANSACTION_requestUsageInterval, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void requestRegionalUsage(String subscriberId, long toTime, long fromTime, GeoRegion geoRegion, List<PlanConfig> planConfigs,
                    UsageCategoryEnum usageCategoryEnum, boolean includeEmptyResults, 
                    ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(subscriberId);
                    _data.writeLong(toTime);
                    _data.writeLong(fromTime);
                    // The region goes out before the plan list, unlike the other usage queries.
                    // Keeping this position is what lets the Stub's requestRegionalUsage case read
                    // it back.
                    if (geoRegion != null) {
                        _data.writeInt(1);
                        geoRegion.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeTypedList(planConfigs);
                    if (usageCategoryEnum != null) {
                        _data.writeInt(1);
                        usageCategoryEnum.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The parameter is named includeEmptyResults here, but it lands in the
                    // interface's keepEmptyResults argument because only position links the two.
                    _data.writeInt((includeEmptyResults ? 1 : 0));
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    // Sent under code 22, FIRST_CALL_TRANSACTION + 21.
                    mRemote.transact(Stub.TRANSACTION_requestRegionalUsage, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public final void requestUsageSummary(String subscriberId, long toTime, long fromTime, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategoryEnum,
                    ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // Byte-for-byte the same layout as requestUsageData, sent under code 23
                    // instead of 20.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(subscriberId);
                    _data.writeLong(toTime);
                    _data.writeLong(fromTime);
                    _data.writeTypedList(planConfigs);
                    if (usageCategoryEnum != null) {
                        _data.writeInt(1);
                        usageCategoryEnum.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_requestUsageSummary, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            
            @Override
            public final void setPlanConfigs(String planName, List<PlanConfig> planConfigs, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Plan name then typed list, under code 24. A null list goes out as -1 and the
                    // service receives null.
                    _data.writeString(planName);
                    _data.writeTypedList(planConfigs);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_setPlanConfigs, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            
            @Override
            public final void removePlanConfigs(String planName, List<PlanConfig> planConfigs, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same name-then-list layout, under code 25.
                    _data.writeString(planName);
                    _data.writeTypedList(planConfigs);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_removePlanConfigs, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            
            @Override
            public final void requestSync(ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // Only the callback after the token, under code 26.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_requestSync, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            
            @Override
            public final void syncAll() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // Only the token is sent, under code 27. With no callback and a one-way call,
                    // the caller learns nothing about completion from this method.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_syncAll, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            
            @Override
            public final void loadPlanByName(String planName, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Plan name then callback, under code 28.
                    _data.writeString(planName);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_loadPlanByName, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            
            @Override
            public final void loadPlanById(String subscriberId, long planId, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Subscriber string then the 64-bit ID, under code 29. The Stub reads them
                    // with readString and readLong in that order.
                    _data.writeString(subscriberId);
                    _data.writeLong(planId);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_loadPlanById, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            
            @Override
            public final void removePlan(String planName, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Plan name then callback, under code 30.
                    _data.writeString(planName);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_removePlan, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            
            @Override
            public final void requestPlansByNames(List<String> planNames, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeStringList writes a count and then each string, with null for a null
                    // list. The Stub rebuilds it with createStringArrayList under code 31.
                    _data.writeStringList(planNames);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_requestPlansByNames, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Transaction codes are offsets from FIRST_CALL_TRANSACTION, which is 1, so
         * registerCallback is 1 and requestPlansByNames is 31. Proxy and Stub both rely on this
         * table, and both peers must be built from the same one. Renumbering or inserting an entry
         * shifts the codes, and a peer using the old table would then dispatch a Parcel to the
         * wrong method and misread its fields.
         */
        static final int TRANSACTION_registerCallback            = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregisterCallback          = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_clearCallbacks              = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_clearStatusCallbacks        = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setPlanMode                 = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_addPlan                     = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_updatePlan                  = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_addAlertRule                = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_updateAlertRule             = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_removeAlertRule             = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setAutoSync                 = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_resetPlan                   = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setPlanOptions              = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_requestRefresh              = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_deletePlan                  = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_acknowledgeAlert            = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_setPlanLabel                = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_removePlanLabel             = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_requestStatus               = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_requestUsageData            = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_requestUsageInterval        = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_requestRegionalUsage        = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_requestUsageSummary         = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_setPlanConfigs              = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_removePlanConfigs           = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_requestSync                 = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_syncAll                     = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_loadPlanByName              = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_loadPlanById                = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_removePlan                  = IBinder.FIRST_CALL_TRANSACTION + 29;
        /**
         * Highest offset in use is 30. A new method should take offset 31, giving code 32, so that
         * every existing code keeps its meaning.
         */
        static final int TRANSACTION_requestPlansByNames         = IBinder.FIRST_CALL_TRANSACTION + 30;
        
    }
}
