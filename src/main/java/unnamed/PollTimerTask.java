/*
 * Each timer tick queues a DeviceCommand on the connection; setState schedules this every 10
 * seconds.
 */
package unnamed;

import java.util.TimerTask;

final class PollTimerTask extends TimerTask {
   private BluetoothDeviceConnection connection;

   PollTimerTask(BluetoothDeviceConnection connection) {
      this.connection = connection;
   }

   @Override
   public final void run() {
      this.connection.addTask(new DeviceCommand());
   }
}
