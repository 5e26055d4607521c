/*
 * Turns Bluetooth adapter broadcasts into wake-ups for threads blocked inside the shared
 * BluetoothDeviceConnection. Each action is logged first, and only actions in that connection's
 * adapter action set are handled further. Discovery finishing signals the discovery condition.
 * Discovery starting signals the start condition and empties the discovered device set. An adapter
 * state change is logged by state, and the turned-on state also signals the enable condition that
 * enableAdapter waits on, always under the lock that owns that condition.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class AdapterStateReceiver extends BroadcastReceiver {
   private BluetoothDeviceConnection connection;

   AdapterStateReceiver(BluetoothDeviceConnection connection) {
      this.connection = connection;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Logger.LOG.beginThreadBlock(this.connection.logTag).appendCode(600).appendText(action).newLine();
      if(BluetoothDeviceConnection.adapterActions().contains(action)) {
         if("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
            try {
               this.connection.discoveryLock.lock();
               this.connection.discoveryCondition.signal();
            } finally {
               this.connection.discoveryLock.unlock();
            }
         } else if("android.bluetooth.adapter.action.DISCOVERY_STARTED".equals(action)) {
            try {
               this.connection.discoveryStartLock.lock();
               this.connection.discoveryStartCondition.signal();
               // Clearing here, under the start lock, makes each discovery run begin with an empty
               // device set.
               this.connection.discoveredDevices.clear();
            } catch (Throwable e) {
               this.connection.discoveryStartLock.unlock();
               return;
            }
            this.connection.discoveryStartLock.unlock();
         } else if(!"android.bluetooth.adapter.action.LOCAL_NAME_CHANGED".equals(action) && !"android.bluetooth.adapter.action.REQUEST_DISCOVERABLE".equals(action) && !"android.bluetooth.adapter.action.REQUEST_ENABLE".equals(action) && !"android.bluetooth.adapter.action.SCAN_MODE_CHANGED".equals(action) && "android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
            // The extra carries BluetoothAdapter state constants: 10 off, 11 turning on, 12 on, 13
            // turning off. A missing extra yields Integer.MIN_VALUE, which falls to the default
            // and does nothing.
            switch(intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE)) {
            case 10:
               Logger.LOG.beginThreadBlock(this.connection.logTag).appendCode(601).newLine();
               break;
            case 11:
               Logger.LOG.beginThreadBlock(this.connection.logTag).appendCode(604).newLine();
               break;
            case 12:
               Logger.LOG.beginThreadBlock(this.connection.logTag).appendCode(603).newLine();

               try {
                  this.connection.enableLock.lock();
                  this.connection.enableCondition.signal();
               } finally {
                  this.connection.enableLock.unlock();
               }
               break;
            case 13:
               Logger.LOG.beginThreadBlock(this.connection.logTag).appendCode(602).newLine();
               break;
            default:
               break;
            }

         }
      }
   }
}
