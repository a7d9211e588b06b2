/*
 * Defines a binder contract for a sync service that covers data plans, alert rules, triggered
 * alerts, string settings and usage queries, split into a client proxy and a server stub. A caller
 * passes an IBinder to Stub.asInterface, which returns the in-process Stub itself or wraps the
 * binder in SyncServiceProxy. Each proxy method writes the interface token and its arguments into
 * a pooled Parcel, calls transact with a fixed code, rethrows any remote exception and reads the
 * result. On the service side onTransact switches on that code, reads the arguments back in the
 * same order, calls the subclass's implementation and writes the reply.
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
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method declares RemoteException because a call made through the proxy crosses a process
 * boundary; a caller that got the local Stub from asInterface calls the implementation directly,
 * with no parcelling.
 */
public interface ISyncService extends IInterface {
	/**
	 * Server-side base class: a service subclasses Stub and implements the abstract methods, and
	 * incoming transactions reach those methods only through onTransact below. Both sides must
	 * agree on codes, on argument order and on the 1/0 presence flag written before each nullable
	 * object.
	 */
	public static abstract class Stub extends Binder implements
			ISyncService {
		/**
		 * Client-side implementation used when the service object is not in this process. Its only
		 * state is the remote binder, and each interface call becomes exactly one synchronous
		 * transact on it.
		 */
		private static final class SyncServiceProxy implements
				ISyncService {
			/**
			 * Target of every transact, and the value asBinder hands back, so callers can compare
			 * or re-wrap the same remote object.
			 */
			private IBinder remote;

			/**
			 * Only asInterface creates this proxy, and only with a non-null binder, so remote is
			 * never checked for null here.
			 */
			SyncServiceProxy(IBinder remote) {
				super();
				this.remote = remote;
			}

			@Override
			public final boolean acknowledgeAlert(TriggeredAlert alert)
					throws RemoteException {
				// The result stays true unless the reply int is 0. If readException throws, the
				// method leaves by that exception and this value is never returned, so the
				// starting value only stands for a nonzero reply.
				boolean isAcknowledged = true;
				// Both parcels come from the platform pool and are returned in the finally block,
				// on success and on a thrown exception alike.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					// The token must be written first: the matching case in onTransact calls
					// enforceInterface on it before reading any argument, and a token that does
					// not match makes the call fail instead of misreading the data.
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					// Presence flag for a nullable Parcelable: 1 followed by the object's fields,
					// or a lone 0. The stub reads the flag and passes null to the implementation
					// when it is 0.
					if (alert != null) {
						data.writeInt(1);
						alert.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Flags 0 make this a blocking two-way call, so reply is filled in by the time
					// transact returns.
					this.remote.transact(16, data, reply, 0);
					// The reply starts with an exception header; readException rethrows an
					// exception the service wrote there and skips the header otherwise, so it must
					// run before the result int is read.
					reply.readException();
					if (reply.readInt() == 0) {
						isAcknowledged = false;
					}
				} finally {
					// Recycled parcels must not be read again, which is why every result is read
					// inside the try block before this runs.
					reply.recycle();
					data.recycle();
				}
				return isAcknowledged;
			}

			@Override
			public final IBinder asBinder() {
				// Returns the remote binder rather than the proxy, so asInterface on it yields a
				// proxy to the same service.
				return this.remote;
			}

			@Override
			public final boolean checkPlanName(String planName)
					throws RemoteException {
				// True only when the service's reply int is nonzero; the stub writes 1 when its
				// checkPlanName returns true. This call uses code 28, the value of
				// PLAN_NAME_CHECK.
				boolean isDupe = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					// A null planName is written as a null string and arrives at the service as
					// null.
					data.writeString(planName);
					this.remote.transact(28, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0) {
						isDupe = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return isDupe;
			}

			@Override
			public final boolean clearSettings(List<String> keys)
					throws RemoteException {
				boolean isSuccess = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					// With Parcel's list encoding a null list arrives on the service side as null
					// from createStringArrayList, not as an empty list.
					data.writeStringList(keys);
					this.remote.transact(29, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0) {
						isSuccess = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return isSuccess;
			}

			@Override
			public final boolean deleteAlertRule(AlertRule alertRule)
					throws RemoteException {
				// Same pattern as acknowledgeAlert with code 9: true unless the service answered
				// 0.
				boolean isDeleted = true;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					if (alertRule != null) {
						data.writeInt(1);
						alertRule.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.remote.transact(9, data, reply, 0);
					reply.readException();
					if (reply.readInt() == 0) {
						isDeleted = false;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return isDeleted;
			}

			@Override
			public final List<AlertRule> getAlertRules(
					PlanConfig plan) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					if (plan != null) {
						data.writeInt(1);
						plan.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.remote.transact(12, data, reply, 0);
					reply.readException();
					// createTypedArrayList reads a count and then each element through the
					// CREATOR. When the service returns a null list, writeTypedList encodes it so
					// that this yields null, so callers may get null as well as an empty list.
					List rules = reply.createTypedArrayList(AlertRule.CREATOR);
					return rules;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final PlanConfig getActivePlan() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					this.remote.transact(3, data, reply, 0);
					reply.readException();
					PlanConfig config;
					// A 0 flag means the service's getActivePlan returned null; otherwise the plan
					// is rebuilt from the reply with PlanConfig.CREATOR.
					if (reply.readInt() != 0) {
						config = PlanConfig.CREATOR.createFromParcel(reply);
					} else {
						config = null;
					}
					return config;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final List<PlanConfig> getAllPlans() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					this.remote.transact(4, data, reply, 0);
					reply.readException();
					// Result may be null or empty in the same way as getAlertRules.
					List plans = reply.createTypedArrayList(PlanConfig.CREATOR);
					return plans;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final List<TriggeredAlert> getAllTriggeredAlerts()
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					this.remote.transact(14, data, reply, 0);
					reply.readException();
					List alerts = reply
							.createTypedArrayList(TriggeredAlert.CREATOR);
					return alerts;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final List<PlanConfig> getPlansByMode(
					PlanModeTypeEnum planModeType) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					if (planModeType != null) {
						data.writeInt(1);
						// The mode is itself a Parcelable with a CREATOR, so it takes the same
						// presence flag and field layout as the entity arguments.
						planModeType.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.remote.transact(5, data, reply, 0);
					reply.readException();
					List plans = reply.createTypedArrayList(PlanConfig.CREATOR);
					return plans;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final String getSetting(String key, String defaultvalue)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					data.writeString(key);
					data.writeString(defaultvalue);
					this.remote.transact(17, data, reply, 0);
					reply.readException();
					// Returns whatever string the service wrote. defaultvalue is only carried
					// across; whether it comes back for a missing key is up to the service
					// implementation.
					String value = reply.readString();
					return value;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final MobileSubscriber getSubscriber()
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					this.remote.transact(2, data, reply, 0);
					reply.readException();
					MobileSubscriber subscriber;
					if (reply.readInt() != 0) {
						subscriber = MobileSubscriber.CREATOR
								.createFromParcel(reply);
					} else {
						subscriber = null;
					}
					return subscriber;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final UsageResponse getUsage(long startTime, long endTime,
					List<PlanConfig> planConfigs, UsageCategoryEnum category)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					// Argument order here, startTime, endTime, plan list and then flagged
					// category, is the exact order the getUsage case of onTransact reads them in.
					data.writeLong(startTime);
					data.writeLong(endTime);
					// The list is written as a count followed by each element; a null list is
					// encoded so that the stub's createTypedArrayList yields null.
					data.writeTypedList(planConfigs);
					if (category != null) {
						data.writeInt(1);
						category.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.remote.transact(20, data, reply, 0);
					reply.readException();
					UsageResponse usageResponse;
					if (reply.readInt() != 0) {
						usageResponse = UsageResponse.CREATOR
								.createFromParcel(reply);
					} else {
						usageResponse = null;
					}
					return usageResponse;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final UsageResponse getUsageForInterval(
					long startTime, long endTime, List<PlanConfig> planConfigs,
					UsageCategoryEnum category, boolean showFreeBytes,
					IntervalTypeEnum intervalType, int numberOfIntervals,
					MdmDate startDate) throws RemoteException {
				// Eight arguments are written as two longs, the plan list, flagged category, a
				// boolean int, flagged interval type, a raw int and a flagged start date. The
				// getUsageForInterval case reads them in this same order, so inserting or
				// reordering a field must be done on both sides.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					data.writeLong(startTime);
					data.writeLong(endTime);
					data.writeTypedList(planConfigs);
					if (category != null) {
						data.writeInt(1);
						category.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Booleans cross as an int, 1 for true and 0 for false; the stub treats any
					// nonzero value as true.
					data.writeInt(showFreeBytes ? 1 : 0);
					if (intervalType != null) {
						data.writeInt(1);
						intervalType.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Sent as is with no presence flag and no range check on either side, so a
					// zero or negative count reaches the service unchanged.
					data.writeInt(numberOfIntervals);
					if (startDate != null) {
						data.writeInt(1);
						startDate.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.remote.transact(21, data, reply, 0);
					reply.readException();
					UsageResponse usageResponse;
					if (reply.readInt() != 0) {
						usageResponse = UsageResponse.CREATOR
								.createFromParcel(reply);
					} else {
						usageResponse = null;
					}
					return usageResponse;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final long getPlanUsageTotal(List<PlanConfig> planConfigs)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					// Code 25 shares its wire layout with getTotalUsage (a plan list in, a bare
					// long out), so only the code tells the two apart.
					data.writeTypedList(planConfigs);
					this.remote.transact(25, data, reply, 0);
					reply.readException();
					long total = reply.readLong();
					return total;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final UsageResponse getUsageForRegion(
					long startTime, long endTime, GeoRegion region, List<PlanConfig> planConfigs,
					UsageCategoryEnum usageCategory, boolean showFreeBytes)
					throws RemoteException {
				
				// Unlike getUsage, the region is written between the times and the plan list; the
				// getUsageForRegion case reads it in that same position.
				UsageResponse usageResponse;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					data.writeLong(startTime);
					data.writeLong(endTime);
					if (region != null) {
						data.writeInt(1);
						region.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					data.writeTypedList(planConfigs);
					if (usageCategory != null) {
						data.writeInt(1);
						usageCategory.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					data.writeInt(showFreeBytes ? 1 : 0);
					this.remote.transact(22, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0) {
						usageResponse = UsageResponse.CREATOR
								.createFromParcel(reply);
					} else {
						usageResponse = null;
					}
					return usageResponse;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final long getTotalUsage(
					List<PlanConfig> planConfigs) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					data.writeTypedList(planConfigs);
					// Code 24 is TRANSACTION_getTotalUsage. It shares its wire
					// layout with code 25 but is a different method.
					this.remote.transact(24, data, reply, 0);
					reply.readException();
					// A bare long has no presence flag, so the only way this call signals failure
					// to the caller is a remote exception.
					long total = reply.readLong();
					return total;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final List<TriggeredAlert> getTriggeredAlerts(
					PlanConfig plan) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					if (plan != null) {
						data.writeInt(1);
						plan.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.remote.transact(15, data, reply, 0);
					reply.readException();
					List alerts = reply
							.createTypedArrayList(TriggeredAlert.CREATOR);
					return alerts;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final long getUsageSum(long startTime,
					long endTime, List<PlanConfig> planConfigs,
					UsageCategoryEnum category) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					data.writeLong(startTime);
					data.writeLong(endTime);
					data.writeTypedList(planConfigs);
					if (category != null) {
						data.writeInt(1);
						category.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Code 23 is TRANSACTION_getUsageSum. The arguments are laid out
					// as for getUsage, but the reply is a bare long.
					this.remote.transact(23, data, reply, 0);
					reply.readException();
					long usage = reply.readLong();
					return usage;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final boolean hasPlans() throws RemoteException {
				// True only when the service's reply int is nonzero, using code 19.
				boolean hasPlans = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					this.remote.transact(19, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0) {
						hasPlans = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return hasPlans;
			}

			@Override
			public final boolean isRegistered() throws RemoteException {
				// Same reply handling as hasPlans, with code 26.
				boolean isRegistered = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					this.remote.transact(26, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0) {
						isRegistered = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return isRegistered;
			}

			@Override
			public final boolean isSyncEnabled() throws RemoteException {
				// True unless the reply int is 0; code 1 is the lowest transaction code.
				boolean isEnabled = true;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					this.remote.transact(1, data, reply, 0);
					reply.readException();
					if (reply.readInt() == 0) {
						isEnabled = false;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return isEnabled;
			}

			@Override
			public final void resetSyncState() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					// Nothing is returned, yet the call still blocks for a reply so that a remote
					// exception from resetSyncState is rethrown here.
					this.remote.transact(27, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final boolean savePlanConfig(PlanConfig newPlan)
					throws RemoteException {
				// Reports only success as a boolean, code 6; updatePlanConfig, code 7, instead
				// returns the plan as the service sends it back.
				boolean isSaved = true;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					if (newPlan != null) {
						data.writeInt(1);
						newPlan.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.remote.transact(6, data, reply, 0);
					reply.readException();
					if (reply.readInt() == 0) {
						isSaved = false;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return isSaved;
			}

			@Override
			public final boolean saveAlertRule(AlertRule alertRule)
					throws RemoteException {
				boolean isSaved = true;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					if (alertRule != null) {
						data.writeInt(1);
						alertRule.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.remote.transact(8, data, reply, 0);
					reply.readException();
					if (reply.readInt() == 0) {
						isSaved = false;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return isSaved;
			}

			@Override
			public final boolean setBackgroundSync(boolean isBackground)
					throws RemoteException {
				// Returns the service's answer, which may differ from the requested isBackground
				// value.
				boolean isEnabled = true;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					data.writeInt(isBackground ? 1 : 0);
					this.remote.transact(11, data, reply, 0);
					reply.readException();
					if (reply.readInt() == 0) {
						isEnabled = false;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return isEnabled;
			}

			@Override
			public final boolean setSetting(String key, String newvalue)
					throws RemoteException {
				// True only when the service's reply int is nonzero; both strings may be null and
				// arrive as null.
				boolean isSet = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					data.writeString(key);
					data.writeString(newvalue);
					this.remote.transact(18, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0) {
						isSet = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return isSet;
			}

			@Override
			public final boolean updateAlertRule(AlertRule alertRule)
					throws RemoteException {
				// Same pattern as saveAlertRule and deleteAlertRule, with code 10.
				boolean isUpdated = true;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					if (alertRule != null) {
						data.writeInt(1);
						alertRule.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.remote.transact(10, data, reply, 0);
					reply.readException();
					if (reply.readInt() == 0) {
						isUpdated = false;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return isUpdated;
			}

			@Override
			public final PlanConfig updatePlanConfig(PlanConfig config)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					if (config != null) {
						data.writeInt(1);
						config.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.remote.transact(7, data, reply, 0);
					reply.readException();
					// The caller gets a new object built from the reply, or null when the service
					// returned null, never the config instance that was passed in.
					PlanConfig updatedConfig;
					if (reply.readInt() != 0) {
						updatedConfig = PlanConfig.CREATOR.createFromParcel(reply);
					} else {
						updatedConfig = null;
					}
					return updatedConfig;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final AlertRule getAlertRule(PlanConfig plan,
					String alertDescription, boolean isUsageBased) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.velnovel.android.mdm.common.sdk.ISyncService");
					if (plan != null) {
						data.writeInt(1);
						plan.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Order on the wire is flagged plan, description string, then the boolean int,
					// matching the reads in the getAlertRule case.
					data.writeString(alertDescription);
					data.writeInt(isUsageBased ? 1 : 0);
					this.remote.transact(13, data, reply, 0);
					reply.readException();
					AlertRule alert;
					if (reply.readInt() != 0) {
						alert = AlertRule.CREATOR.createFromParcel(reply);
					} else {
						alert = null;
					}
					return alert;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		/**
		 * Code used by checkPlanName. The proxy methods pass literal codes to transact rather than
		 * these constants, so changing a constant also requires changing the matching literal.
		 */
		static final int PLAN_NAME_CHECK = 28;
		/**
		 * The codes run from 1 to 29 without gaps or repeats. Each is a case label in onTransact,
		 * so a duplicated value fails to compile there, but only the proxy literals keep client
		 * and server pointing at the same method.
		 */
		static final int TRANSACTION_acknowledgeAlert = 16;
		static final int TRANSACTION_clearSettings = 29;
		static final int TRANSACTION_deleteAlertRule = 9;
		static final int TRANSACTION_getActivePlan = 3;
		static final int TRANSACTION_getAlertRule = 13;
		static final int TRANSACTION_getAlertRules = 12;
		static final int TRANSACTION_getAllPlans = 4;
		static final int TRANSACTION_getAllTriggeredAlerts = 14;
		static final int TRANSACTION_getPlanUsageTotal = 25;
		static final int TRANSACTION_getPlansByMode = 5;
		static final int TRANSACTION_getSetting = 17;
		static final int TRANSACTION_getSubscriber = 2;
		static final int TRANSACTION_getTotalUsage = 24;
		static final int TRANSACTION_getTriggeredAlerts = 15;
		static final int TRANSACTION_getUsage = 20;
		static final int TRANSACTION_getUsageForInterval = 21;
		static final int TRANSACTION_getUsageForRegion = 22;
		static final int TRANSACTION_getUsageSum = 23;
		static final int TRANSACTION_hasPlans = 19;
		static final int TRANSACTION_isRegistered = 26;
		static final int TRANSACTION_isSyncEnabled = 1;
		static final int TRANSACTION_resetSyncState = 27;
		static final int TRANSACTION_savePlanConfig = 6;
		static final int TRANSACTION_saveAlertRule = 8;
		static final int TRANSACTION_setBackgroundSync = 11;
		static final int TRANSACTION_setSetting = 18;
		static final int TRANSACTION_updateAlertRule = 10;
		static final int TRANSACTION_updatePlanConfig = 7;

		/**
		 * Registers this object under the descriptor so that queryLocalInterface in the same
		 * process finds it and asInterface skips the proxy.
		 */
		public Stub() {
			attachInterface(this, "com.velnovel.android.mdm.common.sdk.ISyncService");
		}

		/**
		 * Returns null for a null binder, the Stub itself when the binder belongs to this process,
		 * and otherwise a new SyncServiceProxy around the binder.
		 */
		public static ISyncService asInterface(IBinder binder) {
			ISyncService local = null;
			if (binder != null) {
				android.os.IInterface localInterface = binder
						.queryLocalInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				// The instanceof test also sends any object registered under the same descriptor
				// that does not implement ISyncService through a proxy rather than a failing cast.
				if ((localInterface == null)
						|| !(localInterface instanceof ISyncService)) {
					ISyncService.Stub.SyncServiceProxy proxy = new ISyncService.Stub.SyncServiceProxy(
							binder);
					local = proxy;
					return local;
				}
				// In-process path: calls go straight to the implementation with the caller's own
				// argument objects, while through the proxy the service receives fresh objects
				// built from the parcel.
				local = (ISyncService) localInterface;
			}
			return local;
		}

		@Override
		public IBinder asBinder() {
			// Stub is itself the Binder, so it is what a service hands out for clients to pass to
			// asInterface.
			return this;
		}

		/**
		 * Every handled case follows the same order: check the token, read arguments in the
		 * proxy's write order, call the implementation, write the no-exception header, then write
		 * the result. If the implementation throws, control leaves before writeNoException and no
		 * result is written.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			// Set to true by each handled case; only the default branch can make it false.
			boolean bool = false;
			switch (code) {
			// Interface transaction: reply with the descriptor
			case 1598968902:
				reply.writeString("com.velnovel.android.mdm.common.sdk.ISyncService");
				bool = true;
				break;
			case TRANSACTION_isSyncEnabled:
				// Checks the token before anything else is read; the token is part of every
				// request and must be consumed before the arguments.
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				boolean isEnabled = this.isSyncEnabled();
				reply.writeNoException();
				reply.writeInt(isEnabled ? 1 : 0);
				bool = true;
				break;
			case TRANSACTION_getSubscriber:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				MobileSubscriber subscriber = this.getSubscriber();
				reply.writeNoException();
				if (subscriber == null) {
					reply.writeInt(0);
				} else {
					reply.writeInt(1);
					// Replies write Parcelables with flag 1, the platform's return-value flag,
					// whereas proxies write arguments with flag 0.
					subscriber.writeToParcel(reply, 1);
				}
				bool = true;
				break;
			case TRANSACTION_getActivePlan:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				// Java switch cases share one scope, so plan declared here is reassigned and
				// reused by the getAlertRule and getTriggeredAlerts cases. Removing or moving this
				// case would break their compilation.
				PlanConfig plan = this.getActivePlan();
				reply.writeNoException();
				if (plan == null) {
					reply.writeInt(0);
				} else {
					reply.writeInt(1);
					plan.writeToParcel(reply, 1);
				}
				bool = true;
				break;
			case TRANSACTION_getAllPlans:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				List plans = this.getAllPlans();
				reply.writeNoException();
				// A null list from the implementation is encoded so that the proxy reads back
				// null.
				reply.writeTypedList(plans);
				bool = true;
				break;
			case TRANSACTION_getPlansByMode:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				PlanModeTypeEnum mode;
				// Mirror of the proxy's presence flag: 0 passes null to getPlansByMode, anything
				// else reads the enum's fields.
				if (data.readInt() != 0) {
					mode = PlanModeTypeEnum.CREATOR.createFromParcel(data);
				} else {
					mode = null;
				}
				List plansByMode = this.getPlansByMode(mode);
				reply.writeNoException();
				reply.writeTypedList(plansByMode);
				bool = true;
				break;
			case TRANSACTION_savePlanConfig:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				PlanConfig config;
				if (data.readInt() != 0) {
					config = PlanConfig.CREATOR.createFromParcel(data);
				} else {
					config = null;
				}
				boolean saved = this.savePlanConfig(config);
				reply.writeNoException();
				reply.writeInt(saved ? 1 : 0);
				bool = true;
				break;
			case TRANSACTION_updatePlanConfig:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				PlanConfig newPlanFromService;
				if (data.readInt() != 0) {
					newPlanFromService = PlanConfig.CREATOR
							.createFromParcel(data);
				} else {
					newPlanFromService = null;
				}
				// The same variable first holds the request and then the implementation's result,
				// which is what gets written to the reply.
				newPlanFromService = this.updatePlanConfig(newPlanFromService);
				reply.writeNoException();
				if (newPlanFromService == null) {
					reply.writeInt(0);
				} else {
					reply.writeInt(1);
					newPlanFromService.writeToParcel(reply, 1);
				}
				bool = true;
				break;
			case TRANSACTION_saveAlertRule:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				AlertRule alert;
				if (data.readInt() != 0) {
					alert = AlertRule.CREATOR.createFromParcel(data);
				} else {
					alert = null;
				}
				boolean alertSaved = this.saveAlertRule(alert);
				reply.writeNoException();
				reply.writeInt(alertSaved ? 1 : 0);
				bool = true;
				break;
			case TRANSACTION_deleteAlertRule:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				AlertRule alertToDelete;
				if (data.readInt() != 0) {
					alertToDelete = AlertRule.CREATOR.createFromParcel(data);
				} else {
					alertToDelete = null;
				}
				boolean alertDeleted = this.deleteAlertRule(alertToDelete);
				reply.writeNoException();
				reply.writeInt(alertDeleted ? 1 : 0);
				bool = true;
				break;
			case TRANSACTION_updateAlertRule:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				AlertRule alertToUpdate;
				if (data.readInt() != 0) {
					alertToUpdate = AlertRule.CREATOR.createFromParcel(data);
				} else {
					alertToUpdate = null;
				}
				boolean alertUpdated = this.updateAlertRule(alertToUpdate);
				reply.writeNoException();
				reply.writeInt(alertUpdated ? 1 : 0);
				bool = true;
				break;
			case TRANSACTION_setBackgroundSync:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				// result is declared here and reused as a plain boolean holder by the
				// getAlertRule, hasPlans, getUsageForInterval and isRegistered cases, each of
				// which assigns it before reading.
				boolean result = data.readInt() != 0;
				boolean backgroundSyncSet = this.setBackgroundSync(result);
				reply.writeNoException();
				reply.writeInt(backgroundSyncSet ? 1 : 0);
				bool = true;
				break;
			case TRANSACTION_getAlertRules:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				PlanConfig planConfig;
				if (data.readInt() != 0) {
					planConfig = PlanConfig.CREATOR.createFromParcel(data);
				} else {
					planConfig = null;
				}
				List alertRules = this.getAlertRules(planConfig);
				reply.writeNoException();
				reply.writeTypedList(alertRules);
				bool = true;
				break;
			case TRANSACTION_getAlertRule:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				// Same flag check as the if/else form elsewhere, written as a conditional; the
				// plan must be read before the description string because that is the write order.
				plan = data.readInt() != 0 ? PlanConfig.CREATOR
						.createFromParcel(data) : null;
				String alertDescription = data.readString();
				result = data.readInt() != 0;
				AlertRule alertRule = this.getAlertRule(plan, alertDescription, result);
				reply.writeNoException();
				if (alertRule == null) {
					reply.writeInt(0);
				} else {
					reply.writeInt(1);
					alertRule.writeToParcel(reply, 1);
				}
				bool = true;
				break;
			case TRANSACTION_getAllTriggeredAlerts:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				List triggeredAlerts = this.getAllTriggeredAlerts();
				reply.writeNoException();
				reply.writeTypedList(triggeredAlerts);
				bool = true;
				break;
			case TRANSACTION_getTriggeredAlerts:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				plan = data.readInt() != 0 ? PlanConfig.CREATOR
						.createFromParcel(data) : null;
				triggeredAlerts = this.getTriggeredAlerts(plan);
				reply.writeNoException();
				reply.writeTypedList(triggeredAlerts);
				bool = true;
				break;
			case TRANSACTION_acknowledgeAlert:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				TriggeredAlert triggeredAlert;
				if (data.readInt() != 0) {
					triggeredAlert = TriggeredAlert.CREATOR.createFromParcel(data);
				} else {
					triggeredAlert = null;
				}
				boolean acknowledged = this.acknowledgeAlert(triggeredAlert);
				reply.writeNoException();
				reply.writeInt(acknowledged ? 1 : 0);
				bool = true;
				break;
			case TRANSACTION_getSetting:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				// Java evaluates arguments left to right, so the first readString is the key and
				// the second the default, matching the proxy's write order.
				String setting = this.getSetting(data.readString(),
						data.readString());
				reply.writeNoException();
				reply.writeString(setting);
				bool = true;
				break;
			case TRANSACTION_setSetting:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				boolean settingSaved = this.setSetting(data.readString(),
						data.readString());
				reply.writeNoException();
				reply.writeInt(settingSaved ? 1 : 0);
				bool = true;
				break;
			case TRANSACTION_hasPlans:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				result = this.hasPlans();
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				bool = true;
				break;
			case TRANSACTION_getUsage:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				long usageStartTime = data.readLong();
				long usageEndTime = data.readLong();
				// Reads the arguments in getUsage's order: two longs, the list and then the
				// flagged category.
				List usagePlanConfigs = data.createTypedArrayList(PlanConfig.CREATOR);
				UsageCategoryEnum usageCategory = data.readInt() != 0 ? UsageCategoryEnum.CREATOR
						.createFromParcel(data) : null;
				UsageResponse usageResponse = this.getUsage(usageStartTime,
						usageEndTime, usagePlanConfigs, usageCategory);
				reply.writeNoException();
				if (usageResponse == null) {
					reply.writeInt(0);
				} else {
					reply.writeInt(1);
					usageResponse.writeToParcel(reply, 1);
				}
				bool = true;
				break;
			case TRANSACTION_getUsageSum:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				long startTime = data.readLong();
				long endTime = data.readLong();
				// Declared here and reused by the getUsageForRegion, getTotalUsage and
				// getPlanUsageTotal cases as well as the interval case.
				List planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);
				UsageCategoryEnum usageCategoryEnum;
				if (data.readInt() != 0) {
					usageCategoryEnum = UsageCategoryEnum.CREATOR
							.createFromParcel(data);
				} else {
					usageCategoryEnum = null;
				}
				long totalUsageForPlan = this.getUsageSum(startTime,
						endTime, planConfigs, usageCategoryEnum);
				reply.writeNoException();
				// Written without a presence flag, matching the proxy's bare readLong.
				reply.writeLong(totalUsageForPlan);
				bool = true;
				break;
			case TRANSACTION_getUsageForInterval:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				long barChartStartTime = data.readLong();
				long barChartEndTime = data.readLong();
				// planConfigs and usageCategoryEnum are reused from the getUsageSum
				// case in the same switch scope.
				planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);
				usageCategoryEnum = data.readInt() != 0 ? UsageCategoryEnum.CREATOR
						.createFromParcel(data) : null;
				// Reads the showFreeBytes int that the proxy writes after the category.
				result = data.readInt() != 0;
				IntervalTypeEnum intervalType = data.readInt() != 0 ? IntervalTypeEnum.CREATOR
						.createFromParcel(data) : null;
				// Read as a raw int with no flag, exactly as the proxy wrote it.
				int numberOfIntervals = data.readInt();
				MdmDate startDate = data.readInt() != 0 ? MdmDate.CREATOR
						.createFromParcel(data) : null;
				UsageResponse response = this
						.getUsageForInterval(barChartStartTime,
								barChartEndTime, planConfigs,
								usageCategoryEnum, result, intervalType,
								numberOfIntervals, startDate);
				reply.writeNoException();
				if (response == null) {
					reply.writeInt(0);
				} else {
					reply.writeInt(1);
					response.writeToParcel(reply, 1);
				}
				bool = true;
				break;
			case TRANSACTION_getUsageForRegion:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				// The time variables declared in the getUsageForInterval case are reused here; the
				// region is read before the plan list, matching the proxy.
				barChartStartTime = data.readLong();
				barChartEndTime = data.readLong();
				GeoRegion geoRegion;
				if (data.readInt() != 0) {
					geoRegion = GeoRegion.CREATOR.createFromParcel(data);
				} else {
					geoRegion = null;
				}
				planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);
				usageCategoryEnum = data.readInt() != 0 ? UsageCategoryEnum.CREATOR
						.createFromParcel(data) : null;
				// The last value in this request; a nonzero int means true.
				boolean showFreeBytes = data.readInt() != 0;
				response = this.getUsageForRegion(
						barChartStartTime, barChartEndTime, geoRegion,
						planConfigs, usageCategoryEnum, showFreeBytes);
				reply.writeNoException();
				if (response == null) {
					reply.writeInt(0);
				} else {
					reply.writeInt(1);
					response.writeToParcel(reply, 1);
				}
				bool = true;
				break;
			case TRANSACTION_getTotalUsage:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				// Identical request layout to getPlanUsageTotal below; the case label alone picks
				// which implementation runs.
				planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);
				long totalUsageOccurredForPlans = this
						.getTotalUsage(planConfigs);
				reply.writeNoException();
				reply.writeLong(totalUsageOccurredForPlans);
				bool = true;
				break;
			case TRANSACTION_getPlanUsageTotal:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);
				long totalUsageToPlanStartTime = this
						.getPlanUsageTotal(planConfigs);
				reply.writeNoException();
				reply.writeLong(totalUsageToPlanStartTime);
				bool = true;
				break;
			case TRANSACTION_isRegistered:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				result = this.isRegistered();
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				bool = true;
				break;
			case TRANSACTION_resetSyncState:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				this.resetSyncState();
				reply.writeNoException();
				bool = true;
				break;
			case PLAN_NAME_CHECK:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				// The plan name is read directly as the argument; a null string from the proxy
				// arrives as null.
				boolean isDuplicate = this.checkPlanName(data.readString());
				reply.writeNoException();
				reply.writeInt(isDuplicate ? 1 : 0);
				bool = true;
				break;
			case TRANSACTION_clearSettings:
				data.enforceInterface("com.velnovel.android.mdm.common.sdk.ISyncService");
				// Yields null when the proxy sent a null key list.
				ArrayList<String> settingKeys = data.createStringArrayList();
				boolean updated = this.clearSettings(settingKeys);
				reply.writeNoException();
				reply.writeInt(updated ? 1 : 0);
				bool = true;
				break;
			default:
				// Unknown codes go to Binder.onTransact, which handles the platform's own
				// transactions and returns false for anything else.
				bool = super.onTransact(code, data, reply, flags);
			}
			// True tells the binder layer the code was handled and the reply is valid.
			return bool;
		}
	}

	/**
	 * Code 16; a null alert crosses as a 0 flag and reaches the service as null.
	 */
	boolean acknowledgeAlert(TriggeredAlert alert) throws RemoteException;

	boolean checkPlanName(String planName) throws RemoteException;

	boolean clearSettings(List<String> keys) throws RemoteException;

	boolean deleteAlertRule(AlertRule alertRule) throws RemoteException;

	PlanConfig getActivePlan() throws RemoteException;

	/**
	 * Code 13; returns null when the service finds no rule, since the reply's 0 flag becomes null
	 * in the proxy.
	 */
	AlertRule getAlertRule(PlanConfig plan, String alertDescription,
			boolean isUsageBased) throws RemoteException;

	/**
	 * Code 12; the list may come back null as well as empty.
	 */
	List<AlertRule> getAlertRules(PlanConfig plan)
			throws RemoteException;

	List<PlanConfig> getAllPlans() throws RemoteException;

	List<TriggeredAlert> getAllTriggeredAlerts() throws RemoteException;

	List<PlanConfig> getPlansByMode(PlanModeTypeEnum planModeType) throws RemoteException;

	/**
	 * Code 17; both strings may be null on either side of the call.
	 */
	String getSetting(String key, String defaultvalue) throws RemoteException;

	MobileSubscriber getSubscriber() throws RemoteException;

	List<TriggeredAlert> getTriggeredAlerts(PlanConfig plan) throws RemoteException;

	boolean hasPlans() throws RemoteException;

	boolean isRegistered() throws RemoteException;

	boolean isSyncEnabled() throws RemoteException;

	/**
	 * Code 27; it carries no arguments and no result beyond a possible remote exception.
	 */
	void resetSyncState() throws RemoteException;

	boolean savePlanConfig(PlanConfig newPlan) throws RemoteException;

	boolean saveAlertRule(AlertRule alertRule) throws RemoteException;

	/**
	 * Code 11; the return value is the service's report, not an echo of the argument.
	 */
	boolean setBackgroundSync(boolean isBackground) throws RemoteException;

	boolean setSetting(String key, String newvalue) throws RemoteException;

	boolean updateAlertRule(AlertRule alertRule) throws RemoteException;

	/**
	 * Code 7; the returned config is the service's version and may be null.
	 */
	PlanConfig updatePlanConfig(PlanConfig config) throws RemoteException;
	
	/**
	 * Code 20; the response is null when the service returns none.
	 */
	UsageResponse getUsage(long startTime, long endTime, List<PlanConfig> planConfigs,
		      UsageCategoryEnum category) throws RemoteException;
	
	/**
	 * Code 21; the wire order of the eight arguments follows this parameter order exactly.
	 */
	UsageResponse getUsageForInterval(long startTime, long endTime,
		      List<PlanConfig> planConfigs, UsageCategoryEnum category, boolean showFreeBytes,
		      IntervalTypeEnum intervalType, int numberOfIntervals, MdmDate startDate)
		      throws RemoteException;
	/**
	 * Code 22; on the wire the region comes between the times and the plan list, as in this
	 * signature.
	 */
	UsageResponse getUsageForRegion(long startTime, long endTime,
		      GeoRegion region, List<PlanConfig> planConfigs,
		      UsageCategoryEnum category, boolean showFreeBytes) throws RemoteException;
	/**
	 * Code 23; same arguments as getUsage but answered with a single long.
	 */
	long getUsageSum(long startTime, long endTime,
			List<PlanConfig> planConfigs, UsageCategoryEnum category)
			throws RemoteException;
	
	/**
	 * Code 24; a plan list in and a single long out.
	 */
	long getTotalUsage(List<PlanConfig> planConfigs) throws RemoteException;
	
	/**
	 * Code 25; same wire layout as getTotalUsage, told apart only by its code.
	 */
	long getPlanUsageTotal(List<PlanConfig> planConfigs) throws RemoteException;
}
