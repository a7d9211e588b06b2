package com.velnovel.android.mdm.common.sdk;

import android.os.IInterface;

public interface ICallback extends IInterface
{

   /** Local-side IPC implementation stub class. */
   public static abstract class Stub extends android.os.Binder implements ICallback
   {
      /**
       * Both ends must use this exact string. It is checked against the token of every incoming
       * call and returned for INTERFACE_TRANSACTION, so changing it breaks callers that were built
       * with the old value.
       */
      private static final java.lang.String DESCRIPTOR = "com.velnovel.android.mdm.common.sdk.ICallback";

      /** Construct the stub and attach it to the interface. */
      public Stub()
      {
         // Registering the descriptor lets queryLocalInterface return this object, so callers in
         // the same process skip parceling entirely.
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Cast an IBinder object into an com.velnovel.android.mdm.common.sdk.ICallback interface,
       * generating a proxy if needed.
       */
      public static com.velnovel.android.mdm.common.sdk.ICallback asInterface(android.os.IBinder obj)
      {
         // A null binder yields a null callback rather than a proxy around nothing.
         if ((obj == null))
         {
            return null;
         }
         android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
         // In the same process the local object is returned directly. Arguments are then passed as
         // the same Java objects, not copies, so a receiver that changes them affects the sender.
         if (((iin != null) && (iin instanceof com.velnovel.android.mdm.common.sdk.ICallback)))
         {
            return ((com.velnovel.android.mdm.common.sdk.ICallback) iin);
         }
         // Otherwise every call is marshalled through a Proxy that parcels its arguments for the
         // remote binder.
         return new com.velnovel.android.mdm.common.sdk.ICallback.Stub.Proxy(obj);
      }

      public android.os.IBinder asBinder()
      {
         // The stub is itself the binder that is handed across processes.
         return this;
      }

      
      /**
       * Each case must read the arguments in exactly the order and format the matching Proxy
       * method writes them. A mismatch reads garbage or throws instead of failing cleanly.
       */
      public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
      {
         switch (code)
         {
            // This system-defined code answers descriptor queries. The reply is only written here
            // because all other calls are one-way and carry no reply.
            case INTERFACE_TRANSACTION:
            {
               reply.writeString(DESCRIPTOR);
               return true;
            }
            case TRANSACTION_setServiceRunning:
            {
               // enforceInterface throws when the caller's token does not match DESCRIPTOR, so a
               // parcel built for another interface is never dispatched.
               data.enforceInterface(DESCRIPTOR);
               boolean _arg0;
               // Any nonzero int is read as true, matching the 1/0 written by the proxy.
               _arg0 = (0 != data.readInt());
               // Nothing is written to reply here: the proxy sends these calls one-way and passes
               // no reply parcel.
               this.setServiceRunning(_arg0);
               return true;
            }
            case TRANSACTION_onMobileSubscriber:
            {
               data.enforceInterface(DESCRIPTOR);
               com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber _arg0;
               // Reads the presence flag the proxy writes: 0 delivers null to the handler, and
               // nonzero means a MobileSubscriber follows in the parcel.
               if ((0 != data.readInt()))
               {
                  // CREATOR must read the fields in the same order writeToParcel wrote them, or
                  // every later field is misread.
                  _arg0 = com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber.CREATOR.createFromParcel(data);
               }
               else
               {
                  _arg0 = null;
               }
               this.onMobileSubscriber(_arg0);
               return true;
            }
            case TRANSACTION_onPlanConfig:
            {
               data.enforceInterface(DESCRIPTOR);
               com.velnovel.android.mdm.common.sdk.entities.PlanConfig _arg0;
               if ((0 != data.readInt()))
               {
                  _arg0 = com.velnovel.android.mdm.common.sdk.entities.PlanConfig.CREATOR.createFromParcel(data);
               }
               else
               {
                  _arg0 = null;
               }
               this.onPlanConfig(_arg0);
               return true;
            }
            case TRANSACTION_onPlanConfigs:
            {
               data.enforceInterface(DESCRIPTOR);
               java.util.List<com.velnovel.android.mdm.common.sdk.entities.PlanConfig> _arg0;
               // A list sent as null arrives as null, so handlers must allow for it as well as for
               // an empty list.
               _arg0 = data.createTypedArrayList(com.velnovel.android.mdm.common.sdk.entities.PlanConfig.CREATOR);
               this.onPlanConfigs(_arg0);
               return true;
            }
            case TRANSACTION_onPlanConfigListUpdated:
            {
               data.enforceInterface(DESCRIPTOR);
               java.util.List<com.velnovel.android.mdm.common.sdk.entities.PlanConfig> _arg0;
               _arg0 = data.createTypedArrayList(com.velnovel.android.mdm.common.sdk.entities.PlanConfig.CREATOR);
               this.onPlanConfigListUpdated(_arg0);
               return true;
            }
            case TRANSACTION_setSyncing:
            {
               data.enforceInterface(DESCRIPTOR);
               boolean _arg0;
               _arg0 = (0 != data.readInt());
               this.setSyncing(_arg0);
               return true;
            }
            case TRANSACTION_onPlanConfigUpdated:
            {
               data.enforceInterface(DESCRIPTOR);
               com.velnovel.android.mdm.common.sdk.entities.PlanConfig _arg0;
               if ((0 != data.readInt()))
               {
                  _arg0 = com.velnovel.android.mdm.common.sdk.entities.PlanConfig.CREATOR.createFromParcel(data);
               }
               else
               {
                  _arg0 = null;
               }
               this.onPlanConfigUpdated(_arg0);
               return true;
            }
            case TRANSACTION_setNotifying:
            {
               data.enforceInterface(DESCRIPTOR);
               boolean _arg0;
               _arg0 = (0 != data.readInt());
               this.setNotifying(_arg0);
               return true;
            }
            case TRANSACTION_setAlertsActive:
            {
               data.enforceInterface(DESCRIPTOR);
               boolean _arg0;
               _arg0 = (0 != data.readInt());
               this.setAlertsActive(_arg0);
               return true;
            }
            case TRANSACTION_setWifiOnly:
            {
               data.enforceInterface(DESCRIPTOR);
               boolean _arg0;
               _arg0 = (0 != data.readInt());
               this.setWifiOnly(_arg0);
               return true;
            }
            case TRANSACTION_setMonitoring:
            {
               data.enforceInterface(DESCRIPTOR);
               boolean _arg0;
               _arg0 = (0 != data.readInt());
               this.setMonitoring(_arg0);
               return true;
            }
            case TRANSACTION_onAlertRules:
            {
               data.enforceInterface(DESCRIPTOR);
               java.util.List<com.velnovel.android.mdm.common.sdk.entities.AlertRule> _arg0;
               _arg0 = data.createTypedArrayList(com.velnovel.android.mdm.common.sdk.entities.AlertRule.CREATOR);
               this.onAlertRules(_arg0);
               return true;
            }
            case TRANSACTION_onAlertRule:
            {
               data.enforceInterface(DESCRIPTOR);
               com.velnovel.android.mdm.common.sdk.entities.AlertRule _arg0;
               if ((0 != data.readInt()))
               {
                  _arg0 = com.velnovel.android.mdm.common.sdk.entities.AlertRule.CREATOR.createFromParcel(data);
               }
               else
               {
                  _arg0 = null;
               }
               this.onAlertRule(_arg0);
               return true;
            }
            case TRANSACTION_onTriggeredAlerts:
            {
               data.enforceInterface(DESCRIPTOR);
               java.util.List<com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert> _arg0;
               _arg0 = data.createTypedArrayList(com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert.CREATOR);
               this.onTriggeredAlerts(_arg0);
               return true;
            }
            case TRANSACTION_onTriggeredAlertsCleared:
            {
               data.enforceInterface(DESCRIPTOR);
               java.util.List<com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert> _arg0;
               _arg0 = data.createTypedArrayList(com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert.CREATOR);
               this.onTriggeredAlertsCleared(_arg0);
               return true;
            }
            case TRANSACTION_setBackgroundEnabled:
            {
               data.enforceInterface(DESCRIPTOR);
               boolean _arg0;
               _arg0 = (0 != data.readInt());
               this.setBackgroundEnabled(_arg0);
               return true;
            }
            case TRANSACTION_onMessage:
            {
               data.enforceInterface(DESCRIPTOR);
               java.lang.String _arg0;
               // readString can return null, because the proxy writes sMessage as given, including
               // null.
               _arg0 = data.readString();
               this.onMessage(_arg0);
               return true;
            }
            case TRANSACTION_setDebugMode:
            {
               data.enforceInterface(DESCRIPTOR);
               boolean _arg0;
               _arg0 = (0 != data.readInt());
               this.setDebugMode(_arg0);
               return true;
            }
            case TRANSACTION_setTrackingEnabled:
            {
               data.enforceInterface(DESCRIPTOR);
               boolean _arg0;
               _arg0 = (0 != data.readInt());
               this.setTrackingEnabled(_arg0);
               return true;
            }
            case TRANSACTION_onUsageResponse:
            {
               data.enforceInterface(DESCRIPTOR);
               com.velnovel.android.mdm.common.sdk.entities.UsageResponse _arg0;
               if ((0 != data.readInt()))
               {
                  _arg0 = com.velnovel.android.mdm.common.sdk.entities.UsageResponse.CREATOR.createFromParcel(data);
               }
               else
               {
                  _arg0 = null;
               }
               this.onUsageResponse(_arg0);
               return true;
            }
            case TRANSACTION_onUsageResponseUpdated:
            {
               data.enforceInterface(DESCRIPTOR);
               com.velnovel.android.mdm.common.sdk.entities.UsageResponse _arg0;
               if ((0 != data.readInt()))
               {
                  _arg0 = com.velnovel.android.mdm.common.sdk.entities.UsageResponse.CREATOR.createFromParcel(data);
               }
               else
               {
                  _arg0 = null;
               }
               this.onUsageResponseUpdated(_arg0);
               return true;
            }
            case TRANSACTION_onUsageReport:
            {
               data.enforceInterface(DESCRIPTOR);
               com.velnovel.android.mdm.common.sdk.entities.UsageResponse _arg0;
               if ((0 != data.readInt()))
               {
                  _arg0 = com.velnovel.android.mdm.common.sdk.entities.UsageResponse.CREATOR.createFromParcel(data);
               }
               else
               {
                  _arg0 = null;
               }
               this.onUsageReport(_arg0);
               return true;
            }
            case TRANSACTION_onUsageSummary:
            {
               data.enforceInterface(DESCRIPTOR);
               com.velnovel.android.mdm.common.sdk.entities.UsageResponse _arg0;
               if ((0 != data.readInt()))
               {
                  _arg0 = com.velnovel.android.mdm.common.sdk.entities.UsageResponse.CREATOR.createFromParcel(data);
               }
               else
               {
                  _arg0 = null;
               }
               this.onUsageSummary(_arg0);
               return true;
            }
            case TRANSACTION_onTimestampResponse:
            {
               data.enforceInterface(DESCRIPTOR);
               com.velnovel.android.mdm.common.sdk.entities.TimestampResponse _arg0;
               if ((0 != data.readInt()))
               {
                  _arg0 = com.velnovel.android.mdm.common.sdk.entities.TimestampResponse.CREATOR.createFromParcel(data);
               }
               else
               {
                  _arg0 = null;
               }
               this.onTimestampResponse(_arg0);
               return true;
            }
            case TRANSACTION_setLoggingEnabled:
            {
               data.enforceInterface(DESCRIPTOR);
               boolean _arg0;
               _arg0 = (0 != data.readInt());
               this.setLoggingEnabled(_arg0);
               return true;
            }

            case TRANSACTION_onImportExportResponse:
            {
                data.enforceInterface(DESCRIPTOR);
                com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse _arg0;
                if ((0 != data.readInt()))
                {
                    _arg0 = com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse.CREATOR.createFromParcel(data);
                }
                else
                {
                    _arg0 = null;
                }
                this.onImportExportResponse(_arg0);
                return true;
            }

            case TRANSACTION_onImportExportCompleted:
            {
                data.enforceInterface(DESCRIPTOR);
                com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse _arg0;
                if ((0 != data.readInt()))
                {
                    _arg0 = com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse.CREATOR.createFromParcel(data);
                }
                else
                {
                    _arg0 = null;
                }
                this.onImportExportCompleted(_arg0);
                return true;
            }

            case TRANSACTION_setCompressed:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean _arg0;
                _arg0 = (0 != data.readInt());
                this.setCompressed(_arg0);
                return true;
            }

            case TRANSACTION_setDirty:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean _arg0;
                _arg0 = (0 != data.readInt());
                this.setDirty(_arg0);
                return true;
            }

         }
         // Codes not listed above go to Binder's default handling, which does not dispatch to any
         // callback method.
         return super.onTransact(code, data, reply, flags);
      }

      private static class Proxy implements com.velnovel.android.mdm.common.sdk.ICallback
      {
         /**
          * Holds the remote binder. Calls fail with RemoteException once the other process has
          * died.
          */
         private android.os.IBinder mRemote;

         Proxy(android.os.IBinder remote)
         {
            mRemote = remote;
         }

         public android.os.IBinder asBinder()
         {
            // Returns the remote binder, not this proxy, so binder identity comparisons match the
            // receiving side.
            return mRemote;
         }

         /**
          * Let the subscribed UI element know if the core service is currently running on
          * the current device.
          *
          * @param bRunning
          */
         public void setServiceRunning(boolean bRunning) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               // The token must be written first, because the receiving side calls
               // enforceInterface before reading anything else and rejects parcels whose
               // descriptor differs.
               _data.writeInterfaceToken(DESCRIPTOR);
               // Booleans travel as an int, 1 for true and 0 for false. The receiver treats any
               // nonzero value as true.
               _data.writeInt(((bRunning) ? (1) : (0)));
               // FLAG_ONEWAY makes transact return without waiting, so no reply parcel is passed.
               // An exception thrown by the remote implementation never reaches this caller; only
               // transport failures surface as RemoteException. One-way calls to the same binder
               // are delivered in the order sent.
               mRemote.transact(Stub.TRANSACTION_setServiceRunning, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               // Recycling in finally returns the parcel to the pool even when transact throws, so
               // failed sends do not leak pooled parcels.
               _data.recycle();
            }
         }

         /**
          * Pushes the current <code>MobileSubscriber</code> over to the subscribed UI element.
          *
          * @param mobileSubscriber Phone subscriber for subscribed UI element
          */
         public void onMobileSubscriber(com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber mobileSubscriber) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               // A presence flag precedes the object so null can be sent: 0 means null and nothing
               // follows, and 1 means the parcelable's fields follow. The reader relies on this
               // exact layout.
               if ((mobileSubscriber != null))
               {
                  _data.writeInt(1);
                  mobileSubscriber.writeToParcel(_data, 0);
               }
               else
               {
                  _data.writeInt(0);
               }
               // If mobileSubscriber is null, only the 0 flag is sent, and the handler receives
               // null.
               mRemote.transact(Stub.TRANSACTION_onMobileSubscriber, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Pushes the most recent synced <code>PlanConfig</code> for the current
          * <code>MobileSubscriber</code> over to the subscribed UI element.
          *
          * @see com.velnovel.android.mdm.common.sdk.entities.PlanConfig
          *
          * @param planConfig Synced <code>PlanConfig</code> for the current
          *           <code>MobileSubscriber</code>
          */
         public void onPlanConfig(com.velnovel.android.mdm.common.sdk.entities.PlanConfig planConfig) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               if ((planConfig != null))
               {
                  _data.writeInt(1);
                  // The flags argument is 0 because this is a call argument, not a return value,
                  // so no write-return flags apply.
                  planConfig.writeToParcel(_data, 0);
               }
               else
               {
                  _data.writeInt(0);
               }
               mRemote.transact(Stub.TRANSACTION_onPlanConfig, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Pushes a <code>List</code> of plan configs over to the subscribed UI element.
          *
          * @see com.velnovel.android.mdm.common.sdk.entities.PlanConfig
          *
          * @param alPlanConfigs <code>List</code> of plan configs
          */
         public void onPlanConfigs(java.util.List<com.velnovel.android.mdm.common.sdk.entities.PlanConfig> alPlanConfigs) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               // writeTypedList records a null list as length -1, and createTypedArrayList on the
               // other side turns that back into null. An empty list arrives as an empty list.
               _data.writeTypedList(alPlanConfigs);
               mRemote.transact(Stub.TRANSACTION_onPlanConfigs, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Pushes a <code>List</code> of plan configs over to the subscribed UI element to
          * replace the entire <code>List</code> of all plan configs for the subscriber.
          *
          * @see com.velnovel.android.mdm.common.sdk.entities.PlanConfig
          *
          * @param alPlanConfigs <code>List</code> to replace entire <code>List</code> of all
          *           plan configs for the subscriber
          */
         public void onPlanConfigListUpdated(java.util.List<com.velnovel.android.mdm.common.sdk.entities.PlanConfig> alPlanConfigs) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeTypedList(alPlanConfigs);
               // This list replaces the receiver's whole list, so an empty list means "no plan
               // configs" rather than "no change".
               mRemote.transact(Stub.TRANSACTION_onPlanConfigListUpdated, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Let the subscribed UI element know that the core service is currently
          * syncing with the server.
          *
          * @param bSyncing Is the core service currently syncing with the server?
          */
         public void setSyncing(boolean bSyncing) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeInt(((bSyncing) ? (1) : (0)));
               mRemote.transact(Stub.TRANSACTION_setSyncing, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Pushes a newly synced <code>PlanConfig</code> over to the UI elements
          *
          * @see com.velnovel.android.mdm.common.sdk.entities.PlanConfig
          *
          * @param planConfig <code>PlanConfig</code> that is newly changed
          */
         public void onPlanConfigUpdated(com.velnovel.android.mdm.common.sdk.entities.PlanConfig planConfig) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               if ((planConfig != null))
               {
                  _data.writeInt(1);
                  planConfig.writeToParcel(_data, 0);
               }
               else
               {
                  _data.writeInt(0);
               }
               mRemote.transact(Stub.TRANSACTION_onPlanConfigUpdated, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Let the subscribed UI element know if the core service is able to send
          * notifications when the alerts are triggered.
          *
          * @param bNotify Should the core service be able to send notifications when
          *           the alerts are triggered?
          */
         public void setNotifying(boolean bNotify) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeInt(((bNotify) ? (1) : (0)));
               mRemote.transact(Stub.TRANSACTION_setNotifying, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Let the subscribed UI element know if the core service sending
          * notifications is disabled.
          *
          * @param bActive Is the core service notification alert active?
          */
         public void setAlertsActive(boolean bActive) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeInt(((bActive) ? (1) : (0)));
               mRemote.transact(Stub.TRANSACTION_setAlertsActive, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Let the subscribed UI element know if the core service monitoring is
          * enabled on Wi-Fi only.
          *
          * @param bEnabled Is the core service monitoring only Wi-Fi usage?
          */
         public void setWifiOnly(boolean bEnabled) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeInt(((bEnabled) ? (1) : (0)));
               mRemote.transact(Stub.TRANSACTION_setWifiOnly, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Let the subscribed UI element know if monitoring is paused or not.
          *
          * @param bMonitoring Is the core service running and monitoring?
          */
         public void setMonitoring(boolean bMonitoring) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeInt(((bMonitoring) ? (1) : (0)));
               mRemote.transact(Stub.TRANSACTION_setMonitoring, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Pass the list of AlertRules to the callback.
          *
          * @param alAlertRules
          */
         public void onAlertRules(java.util.List<com.velnovel.android.mdm.common.sdk.entities.AlertRule> alAlertRules) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               // If the list is null, a length of -1 is written, and the receiver sees null.
               _data.writeTypedList(alAlertRules);
               mRemote.transact(Stub.TRANSACTION_onAlertRules, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Pass the updated AlertRule over to the callback.
          *
          * @param alertRule AlertRule that is updated to pass to the callback
          */
         public void onAlertRule(com.velnovel.android.mdm.common.sdk.entities.AlertRule alertRule) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               if ((alertRule != null))
               {
                  _data.writeInt(1);
                  alertRule.writeToParcel(_data, 0);
               }
               else
               {
                  _data.writeInt(0);
               }
               mRemote.transact(Stub.TRANSACTION_onAlertRule, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Pass the TriggeredAlert that is active to the callback.
          *
          * @param alTriggeredAlerts List of active TriggeredAlerts
          */
         public void onTriggeredAlerts(java.util.List<com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert> alTriggeredAlerts) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeTypedList(alTriggeredAlerts);
               mRemote.transact(Stub.TRANSACTION_onTriggeredAlerts, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Pass the TriggeredAlert that is now cleared to the callback.
          *
          * @param alTriggeredAlerts List of TriggeredAlerts that are now cleared
          */
         public void onTriggeredAlertsCleared(java.util.List<com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert> alTriggeredAlerts) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeTypedList(alTriggeredAlerts);
               mRemote.transact(Stub.TRANSACTION_onTriggeredAlertsCleared, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Let the subscribed UI element know if the core service background service
          * is enabled.
          *
          * @param bEnabled Is the background service enabled?
          */
         public void setBackgroundEnabled(boolean bEnabled) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeInt(((bEnabled) ? (1) : (0)));
               mRemote.transact(Stub.TRANSACTION_setBackgroundEnabled, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Let the subscribed UI element know that the service pushed out a message.
          *
          * @param sMessage Message that was sent from the service.
          */
         public void onMessage(java.lang.String sMessage) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               // writeString accepts null, and the receiver's readString then yields null.
               _data.writeString(sMessage);
               mRemote.transact(Stub.TRANSACTION_onMessage, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Let the subscribed UI element know whether the service is running in debug mode.
          *
          * @param bDebugging Is service is debug mode enabled?
          */
         public void setDebugMode(boolean bDebugging) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeInt(((bDebugging) ? (1) : (0)));
               mRemote.transact(Stub.TRANSACTION_setDebugMode, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Let the subscribed UI element know whether the service is tracking usage or not.
          *
          * @param bTracking Is service is tracking usage?
          */
         public void setTrackingEnabled(boolean bTracking) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeInt(((bTracking) ? (1) : (0)));
               mRemote.transact(Stub.TRANSACTION_setTrackingEnabled, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Push the <code>UsageResponse</code> object to the subscribed UI element.
          *
          * @see com.velnovel.android.mdm.common.sdk.entities.UsageResponse
          *
          * @param usageResponse <code>UsageResponse</code> of the subscriber
          */
         public void onUsageResponse(com.velnovel.android.mdm.common.sdk.entities.UsageResponse usageResponse) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               if ((usageResponse != null))
               {
                  _data.writeInt(1);
                  usageResponse.writeToParcel(_data, 0);
               }
               else
               {
                  _data.writeInt(0);
               }
               mRemote.transact(Stub.TRANSACTION_onUsageResponse, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Let the subscribed UI element know updated <code>UsageResponse</code> object.
          *
          * @see com.velnovel.android.mdm.common.sdk.entities.UsageResponse
          *
          * @param usageResponse <code>UsageResponse</code> of the subscriber
          */
         public void onUsageResponseUpdated(com.velnovel.android.mdm.common.sdk.entities.UsageResponse usageResponse) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               if ((usageResponse != null))
               {
                  _data.writeInt(1);
                  usageResponse.writeToParcel(_data, 0);
               }
               else
               {
                  _data.writeInt(0);
               }
               mRemote.transact(Stub.TRANSACTION_onUsageResponseUpdated, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Let the subscribed UI elements know the usage report.
          *
          * @param usageReport <code>UsageResponse</code> holding the usage report
          */
         public void onUsageReport(com.velnovel.android.mdm.common.sdk.entities.UsageResponse usageReport) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               if ((usageReport != null))
               {
                  _data.writeInt(1);
                  usageReport.writeToParcel(_data, 0);
               }
               else
               {
                  _data.writeInt(0);
               }
               mRemote.transact(Stub.TRANSACTION_onUsageReport, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Let the subscribed UI element know the usage summary changed.
          *
          * @param usageSummary <code>UsageResponse</code> with the usage summary
          */
         public void onUsageSummary(com.velnovel.android.mdm.common.sdk.entities.UsageResponse usageSummary) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               if ((usageSummary != null))
               {
                  _data.writeInt(1);
                  usageSummary.writeToParcel(_data, 0);
               }
               else
               {
                  _data.writeInt(0);
               }
               // Summary, report and response updates all carry a UsageResponse. The receiver
               // tells them apart only by transaction code, so the codes must stay distinct.
               mRemote.transact(Stub.TRANSACTION_onUsageSummary, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Let the subscribed UI element know updated <code>TimestampResponse</code> object.
          *
          * @see com.velnovel.android.mdm.common.sdk.entities.TimestampResponse
          *
          * @param timestampResponse The <code>TimestampResponse</code> object with the data.
          */
         public void onTimestampResponse(com.velnovel.android.mdm.common.sdk.entities.TimestampResponse timestampResponse) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               if ((timestampResponse != null))
               {
                  _data.writeInt(1);
                  timestampResponse.writeToParcel(_data, 0);
               }
               else
               {
                  _data.writeInt(0);
               }
               // When timestampResponse is null, the handler is still invoked, with null.
               mRemote.transact(Stub.TRANSACTION_onTimestampResponse, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Let the subscribed UI element know whether the service is logging to file or not.
          *
          * @param bLogging Is service is logging to file?
          */
         public void setLoggingEnabled(boolean bLogging) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeInt(((bLogging) ? (1) : (0)));
               mRemote.transact(Stub.TRANSACTION_setLoggingEnabled, _data, null, android.os.IBinder.FLAG_ONEWAY);
            }
            finally
            {
               _data.recycle();
            }
         }

         /**
          * Let the subscribed UI element know the Import/Export response as part of the Import/Export request.
          *
          * @param importExportResponse <code>ImportExportResponse</code> with the ImportExport details
          */
         public void onImportExportResponse(com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse importExportResponse) throws android.os.RemoteException
         {
             android.os.Parcel _data = android.os.Parcel.obtain();
             try
             {
                 _data.writeInterfaceToken(DESCRIPTOR);
                 if ((importExportResponse != null))
                 {
                     _data.writeInt(1);
                     // The same presence-flag layout is used for both import/export callbacks;
                     // only the transaction code tells a response from a completion.
                     importExportResponse.writeToParcel(_data, 0);
                 }
                 else
                 {
                     _data.writeInt(0);
                 }
                 mRemote.transact(Stub.TRANSACTION_onImportExportResponse, _data, null, android.os.IBinder.FLAG_ONEWAY);
             }
             finally
             {
                 _data.recycle();
             }
         }

         /**
          * Let the subscribed UI element know the Import/Export result after the Import/Export is completed.
          *
          * @param importExportResponse <code>ImportExportResponse</code> with the ImportExport details
          */
         public void onImportExportCompleted(com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse importExportResponse) throws android.os.RemoteException
         {
             android.os.Parcel _data = android.os.Parcel.obtain();
             try
             {
                 _data.writeInterfaceToken(DESCRIPTOR);
                 if ((importExportResponse != null))
                 {
                     _data.writeInt(1);
                     importExportResponse.writeToParcel(_data, 0);
                 }
                 else
                 {
                     _data.writeInt(0);
                 }
                 mRemote.transact(Stub.TRANSACTION_onImportExportCompleted, _data, null, android.os.IBinder.FLAG_ONEWAY);
             }
             finally
             {
                 _data.recycle();
             }
         }

         /**
          * Let the subscribed UI elements know whether the data usage exchanged with the core service
          * is compressed or not.
          *
          * @param bCompressed Is the data usage exchanged with the core service is compressed or not?
          */
         public void setCompressed(boolean bCompressed) throws android.os.RemoteException
         {
             android.os.Parcel _data = android.os.Parcel.obtain();
             try
             {
                 _data.writeInterfaceToken(DESCRIPTOR);
                 _data.writeInt(((bCompressed) ? (1) : (0)));
                 mRemote.transact(Stub.TRANSACTION_setCompressed, _data, null, android.os.IBinder.FLAG_ONEWAY);
             }
             finally
             {
                 _data.recycle();
             }
         }

         /**
          * Tells the receiver whether data already sent to it is outdated. Encoded like the other
          * boolean flags, as a single 1 or 0 int.
          */
         public void setDirty(boolean bDirty) throws android.os.RemoteException
         {
             android.os.Parcel _data = android.os.Parcel.obtain();
             try
             {
                 _data.writeInterfaceToken(DESCRIPTOR);
                 _data.writeInt(((bDirty) ? (1) : (0)));
                 // This uses the last transaction code, so any later method must take a code after
                 // setDirty's.
                 mRemote.transact(Stub.TRANSACTION_setDirty, _data, null, android.os.IBinder.FLAG_ONEWAY);
             }
             finally
             {
                 _data.recycle();
             }
         }
      }

      /**
       * Every code is an offset from FIRST_CALL_TRANSACTION, and both the sending and receiving
       * side must use the same numbers. Inserting or reordering entries shifts every later code
       * and sends calls to the wrong method, so new methods go at the end.
       */
      static final int TRANSACTION_setServiceRunning = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
      static final int TRANSACTION_onMobileSubscriber = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
      static final int TRANSACTION_onPlanConfig = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
      static final int TRANSACTION_onPlanConfigs = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
      static final int TRANSACTION_onPlanConfigListUpdated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
      static final int TRANSACTION_setSyncing = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
      static final int TRANSACTION_onPlanConfigUpdated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
      static final int TRANSACTION_setNotifying = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
      static final int TRANSACTION_setAlertsActive = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
      static final int TRANSACTION_setWifiOnly = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
      static final int TRANSACTION_setMonitoring = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
      static final int TRANSACTION_onAlertRules = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
      static final int TRANSACTION_onAlertRule = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
      static final int TRANSACTION_onTriggeredAlerts = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
      static final int TRANSACTION_onTriggeredAlertsCleared = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
      static final int TRANSACTION_setBackgroundEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
      static final int TRANSACTION_onMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
      static final int TRANSACTION_setDebugMode = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
      static final int TRANSACTION_setTrackingEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
      static final int TRANSACTION_onUsageResponse = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
      static final int TRANSACTION_onUsageResponseUpdated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
      static final int TRANSACTION_onUsageReport = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
      static final int TRANSACTION_onUsageSummary = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
      static final int TRANSACTION_onTimestampResponse = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
      static final int TRANSACTION_setLoggingEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
      static final int TRANSACTION_onImportExportResponse = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
      static final int TRANSACTION_onImportExportCompleted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 26);
      static final int TRANSACTION_setCompressed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 27);
      /**
       * This is the highest code in use. Adding methods means continuing from offset 29 on both
       * sides.
       */
      static final int TRANSACTION_setDirty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 28);
   }

   /**
    * Let the subscribed UI element know if the core service is currently
    * running on the current device.
    * 
    * @param bRunning
    *           Is the core service currently running on the current device?
    */
   void setServiceRunning(boolean bRunning) throws android.os.RemoteException;

   /**
    * Pushes the current <code>MobileSubscriber</code> over to the subscribed UI element.
    * 
    * @param mobileSubscriber
    *           Phone subscriber for subscribed UI element
    */
   void onMobileSubscriber(com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber mobileSubscriber) throws android.os.RemoteException;

   /**
    * Pushes the most recent synced <code>PlanConfig</code> for the current
    * <code>MobileSubscriber</code> over to the subscribed UI element.
    * 
    * @see com.velnovel.android.mdm.common.sdk.entities.PlanConfig
    *  
    * @param planConfig
    *           Synced <code>PlanConfig</code> for the current
    *           <code>MobileSubscriber</code>
    */
   void onPlanConfig(com.velnovel.android.mdm.common.sdk.entities.PlanConfig planConfig) throws android.os.RemoteException;

   /**
    * Pushes a <code>List</code> of plan configs over to the subscribed UI element.
    * 
    * @see com.velnovel.android.mdm.common.sdk.entities.PlanConfig
    *  
    * @param alPlanConfigs
    *           <code>List</code> of plan configs
    */
   void onPlanConfigs( java.util.List<com.velnovel.android.mdm.common.sdk.entities.PlanConfig> alPlanConfigs) throws android.os.RemoteException;

   /**
    * Pushes a <code>List</code> of plan configs over to the subscribed UI element to
    * replace the entire <code>List</code> of all plan configs for the subscriber.
    * 
    * @see com.velnovel.android.mdm.common.sdk.entities.PlanConfig
    *  
    * @param alPlanConfigs
    *           <code>List</code> to replace entire <code>List</code> of all 
    *           plan configs for the subscriber
    */
   void onPlanConfigListUpdated( java.util.List<com.velnovel.android.mdm.common.sdk.entities.PlanConfig> alPlanConfigs) throws android.os.RemoteException;

   /**
    * Let the subscribed UI element know that the core service is currently syncing
    * with the server.
    * 
    * @param bSyncing
    *           Is the core service currently syncing with the server?
    */
   void setSyncing(boolean bSyncing) throws android.os.RemoteException;

   /**
    * Pushes a newly synced <code>PlanConfig</code> over to the UI elements
    * 
    * @see com.velnovel.android.mdm.common.sdk.entities.PlanConfig
    * 
    * @param planConfig
    *           <code>PlanConfig</code> that is newly changed
    */
   void onPlanConfigUpdated( com.velnovel.android.mdm.common.sdk.entities.PlanConfig planConfig) throws android.os.RemoteException;

   /**
    * Let the subscribed UI element know if the core service is able to send
    * notifications when the alerts are triggered.
    * 
    * @param bNotify
    *           Should the core service be able to send notifications when
    *           the alerts are triggered?
    */
   void setNotifying(boolean bNotify) throws android.os.RemoteException;

   /**
    * Let the subscribed UI element know if the core service sending notifications
    * is disabled.
    * 
    * @param bActive
    *           Is the core service notification alert active?
    */
   void setAlertsActive(boolean bActive) throws android.os.RemoteException;

   /**
    * Let the subscribed UI element know if the core service monitoring is
    * enabled on Wi-Fi only.
    * 
    * @param bEnabled
    *           Is the core service monitoring only Wi-Fi usage?
    */
   void setWifiOnly(boolean bEnabled) throws android.os.RemoteException;

   /**
    * Let the subscribed UI element know if monitoring is paused or not.
    * 
    * @param bMonitoring
    *           Is the core service running and monitoring?
    */
   void setMonitoring(boolean bMonitoring) throws android.os.RemoteException;

   /**
    * Pass the list of AlertRules to the callback.
    * @param alAlertRules
    */
   void onAlertRules(java.util.List<com.velnovel.android.mdm.common.sdk.entities.AlertRule> alAlertRules) throws android.os.RemoteException;

   /**
    * Pass the updated AlertRule over to the callback.
    * 
    * @param alertRule
    *           AlertRule that is updated to pass to the callback
    */
   void onAlertRule(com.velnovel.android.mdm.common.sdk.entities.AlertRule alertRule) throws android.os.RemoteException;
   
   /**
    * Pass the TriggeredAlert that is active to the callback.
    * 
    * @param alTriggeredAlerts
    *           List of active TriggeredAlerts
    */
   void onTriggeredAlerts(java.util.List<com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert> alTriggeredAlerts) throws android.os.RemoteException;
   
   /**
    * Pass the TriggeredAlert that is now cleared to the callback.
    * 
    * @param alTriggeredAlerts
    *           List of TriggeredAlerts that are now cleared
    */
   void onTriggeredAlertsCleared(java.util.List<com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert> alTriggeredAlerts) throws android.os.RemoteException;

   /**
    * Let the subscribed UI element know if the core service background service
    * is enabled.
    * 
    * @param bEnabled
    *           Is the background service enabled?
    */
   void setBackgroundEnabled(boolean bEnabled) throws android.os.RemoteException;

   /**
    * Let the subscribed UI element know that the service pushed out a message.
    * 
    * @param sMessage
    *           Message that was sent from the service.
    */
   void onMessage(java.lang.String sMessage) throws android.os.RemoteException;


   /**
    * Let the subscribed UI element know whether the service is running in debug
    * mode.
    * 
    * @param bDebugging
    *           Is service is debug mode enabled?
    */
   void setDebugMode(boolean bDebugging) throws android.os.RemoteException;
   
   /**
    * Let the subscribed UI element know whether the service is tracking usage
    * or not.
    * 
    * @param bTracking
    *           Is service is tracking usage?
    */
   void setTrackingEnabled(boolean bTracking) throws android.os.RemoteException;

   /**
    * Push the <code>UsageResponse</code> object to the subscribed UI element.
    * 
    * @see com.velnovel.android.mdm.common.sdk.entities.UsageResponse
    * 
    * @param usageResponse <code>UsageResponse</code> of the subscriber
    */
   void onUsageResponse(com.velnovel.android.mdm.common.sdk.entities.UsageResponse usageResponse) throws android.os.RemoteException;
   
   /**
    * Let the subscribed UI element know updated <code>UsageResponse</code> object.
    * 
    * @see com.velnovel.android.mdm.common.sdk.entities.UsageResponse
    * 
    * @param usageResponse <code>UsageResponse</code> of the subscriber
    */
   void onUsageResponseUpdated(com.velnovel.android.mdm.common.sdk.entities.UsageResponse usageResponse) throws android.os.RemoteException;

   /** Let the subscribed UI elements know the usage report.
    *
    * @param usageReport        <code>UsageResponse</code> holding the usage report
    */
   void onUsageReport(com.velnovel.android.mdm.common.sdk.entities.UsageResponse usageReport) throws android.os.RemoteException;

   /**
    * Let the subscribed UI element know the usage summary changed.
    * 
    * @param usageSummary
    *           <code>UsageResponse</code> with the usage summary
    */
   void onUsageSummary(com.velnovel.android.mdm.common.sdk.entities.UsageResponse usageSummary) throws android.os.RemoteException;

   /**
    * Let the subscribed UI element know updated <code>TimestampResponse</code> object.
    * 
    * @see com.velnovel.android.mdm.common.sdk.entities.TimestampResponse
    * 
    * @param timestampResponse
    *           The <code>TimestampResponse</code> object with the data.
    */
   void onTimestampResponse(com.velnovel.android.mdm.common.sdk.entities.TimestampResponse timestampResponse) throws android.os.RemoteException;
   
   /**
    * Let the subscribed UI element know whether the service is logging to file
    * or not.
    * 
    * @param bLogging
    *           Is service is logging to file?
    */
   void setLoggingEnabled(boolean bLogging) throws android.os.RemoteException;


   /**
    * Let the subscribed UI element know the Import/Export response as part of the Import/Export request.
    *
    * @param importExportResponse
    *           The <code>importExportResponse</code> object includes the import/export details.
    */
   void onImportExportResponse(com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse importExportResponse) throws android.os.RemoteException;

   /**
    * Let the subscribed UI element know the Import/Export result after the Import/Export is completed.
    *
    * @param importExportResponse
    *           The <code>importExportResponse</code> object includes the import/export details.
    */
   void onImportExportCompleted(com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse importExportResponse) throws android.os.RemoteException;

   /**
    * Let the subscribed UI element know whether the data usage exchanged with the core service
    * is compressed or not.
    *
    * @param bCompressed
    *           Is the data usages is exchanged using compression between the UI and the core service?
    */
   void setCompressed(boolean bCompressed) throws android.os.RemoteException;
    /**
     * Let the subscribed UI elements know whether the data sent to the callback is outdated
     * or not.
     *
     * @param bDirty
     *           Is the data usages sent to the callback is outdated?
     */

   void setDirty(boolean bDirty) throws android.os.RemoteException;
}
