/*
 * Drives one Bluetooth HID device on behalf of a parent request. It switches the adapter on,
 * discovers devices or connects to a bonded one by name, builds an encrypted session from a device
 * challenge, and then relays encrypted messages both ways. Blocking steps wait on lock and
 * condition pairs that the broadcast receivers signal, and shutdown signals each pair so that
 * waiting callers wake. The fair deviceLock serialises use of the transport, and a thread queued
 * on it is read as a request to abandon the current wait. Results and errors go to the parent as
 * tasks, while replies bound for SSMS go to the native connection. connect does nothing until
 * enableAdapter moves the state off UNINITIALIZED, and receive relies on the session that connect
 * builds.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;

import com.selrira.midapp.ast.api.enums.AsmAlerts;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.Component;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.DispatchTask;
import com.selrira.midapp.ast.sdk.comm.ReceiverRegistry;
import com.selrira.midapp.ast.sdk.comm.Request;
import com.selrira.midapp.ast.sdk.comm.SdkConfig;
import com.selrira.midapp.ast.sdk.comm.Task;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class BluetoothDeviceConnection extends Request implements TransportListener, MessageReceiver {
   /**
    * Every change goes through setState, which also starts or stops the poll timer.
    */
   private ConnectionState state;
   BluetoothDevice connectedDevice;
   private Timer pollTimer;
   BluetoothAdapter adapter;
   private SecureChannel session;
   /**
    * Set only when enableAdapter itself switched the adapter on, so that shutdown switches off
    * only an adapter this object turned on.
    */
   private boolean adapterEnabledByUs = false;
   /**
    * Set when a POLL command goes out to the device, and cleared by the next TRANSACTION or
    * DISPLAY_MESSAGE reply.
    */
   private boolean pollActive;
   final ReentrantLock deviceEventLock;
   final Condition deviceEventCondition;
   final ReentrantLock connectLock;
   final Condition connectCondition;
   final ReentrantLock enableLock;
   final Condition enableCondition;
   final ReentrantLock discoveryStartLock;
   final Condition discoveryStartCondition;
   final ReentrantLock discoveryLock;
   final Condition discoveryCondition;
   final ReentrantLock deviceLock;
   /**
    * Emptied by AdapterStateReceiver when a discovery starts. discover forwards a copy of it once
    * its wait ends.
    */
   Set<String> discoveredDevices;
   private final BroadcastReceiver adapterReceiver;
   private final BroadcastReceiver deviceReceiver;
   private NativeConnection nativeConnection;
   private Request parent;
   private final ByteChannel transport;

   public BluetoothDeviceConnection(SdkConfig config, NativeConnection nativeConnection, Request parent) {
      super(Component.DEVICE, config);
      new LinkedBlockingQueue<>();
      this.pollActive = false;
      this.deviceEventLock = new ReentrantLock();
      this.deviceEventCondition = this.deviceEventLock.newCondition();
      this.connectLock = new ReentrantLock();
      this.connectCondition = this.connectLock.newCondition();
      this.enableLock = new ReentrantLock();
      this.enableCondition = this.enableLock.newCondition();
      this.discoveryStartLock = new ReentrantLock();
      this.discoveryStartCondition = this.discoveryStartLock.newCondition();
      this.discoveryLock = new ReentrantLock();
      this.discoveryCondition = this.discoveryLock.newCondition();
      // Fair, so threads queued for the device get it in arrival order. connect and enableAdapter
      // treat any queued thread as a signal to give up their own work.
      this.deviceLock = new ReentrantLock(true);
      this.discoveredDevices = new HashSet<>();
      this.adapterReceiver = new AdapterStateReceiver(this);
      this.deviceReceiver = new DeviceStateReceiver(this);
      this.nativeConnection = nativeConnection;
      this.nativeConnection.registerChild(this);
      this.parent = parent;
      // Passes this object as the transport's listener, so transport errors and disconnects arrive
      // at onError and onDisconnected.
      this.transport = new ByteChannel(ErrorSource.HARDWARE_DEVICE, this);
      this.setState(ConnectionState.UNINITIALIZED);
      // Both receivers are registered during construction, so broadcasts can reach the conditions
      // before any method waits on them.
      this.registerAdapterReceiver();
      this.registerDeviceReceiver();
   }

   /**
    * Synchronized so the timer swap is atomic across threads. For example, entering CONNECTED
    * cancels any old timer and schedules a PollTimerTask to run first after 10000 ms and then
    * every 10000 ms. Any other state cancels the timer and drops it.
    */
   private synchronized void setState(ConnectionState newState) {
      Logger.LOG.beginThreadBlock(this.logTag).appendCode(582).appendEnum(this.state).appendCode(583).appendEnum(newState).newLine();
      this.state = newState;
      if(this.state == ConnectionState.CONNECTED) {
         Logger.LOG.beginThreadBlock(this.logTag).appendCode(584).appendInt(10000).newLine();
         if(this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer.purge();
            this.pollTimer = null;
         }

         this.pollTimer = new Timer();
         PollTimerTask task = new PollTimerTask(this);
         this.pollTimer.schedule(task, 10000L, 10000L);
      } else {
         Logger.LOG.beginThreadBlock(this.logTag).appendCode(585).newLine();
         if(this.pollTimer != null) {
            try {
               this.pollTimer.cancel();
               this.pollTimer.purge();
               this.pollTimer = null;
            } catch (Exception e) {
               Logger.LOG.beginThreadBlock(this.logTag).appendCode(586).newLine();
            }
         }
      }

   }

   /**
    * Writes each chunk the packet hands out and flushes after every one, stopping when nextChunk
    * returns null. A failing write ends the loop by throwing its CommException.
    */
   private void sendAll(HidPacket packet) throws CommException {
      while(true) {
         byte[] chunk = packet.nextChunk();
         if(chunk == null) {
            return;
         }

         this.transport.write(chunk);
         this.transport.flush();
      }
   }

   public static boolean isSupportedDevice(BluetoothDevice device) {
      String name = device.getName();
      // A device with a null name is never supported. Otherwise the name must start with the fixed
      // prefix, and the match is case-sensitive.
      return name == null?false:name.startsWith("mIDentity");
   }

   private void forwardMessage(Task task) {
      this.parent.addTask(task);
   }

   private void registerAdapterReceiver() {
      Logger.LOG.beginThreadBlock(this.logTag).appendCode(596).newLine();
      IntentFilter filter = new IntentFilter();
      for(String action : adapterActions()) {
         filter.addAction(action);
      }
      // The filter holds exactly the adapterActions set, which the receiver checks again on every
      // broadcast.
      ReceiverRegistry.INSTANCE.register(this.adapterReceiver, filter);
   }

   private void registerDeviceReceiver() {
      Logger.LOG.beginThreadBlock(this.logTag).appendCode(598).newLine();
      IntentFilter filter = new IntentFilter();
      for(String action : deviceActions()) {
         filter.addAction(action);
      }
      ReceiverRegistry.INSTANCE.register(this.deviceReceiver, filter);
   }

   /**
    * Builds a new set on every call, so callers can change the result without affecting each
    * other.
    */
   static Set<String> adapterActions() {
      Set<String> actions = new HashSet<>();
      actions.add("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
      actions.add("android.bluetooth.adapter.action.DISCOVERY_STARTED");
      actions.add("android.bluetooth.adapter.action.LOCAL_NAME_CHANGED");
      actions.add("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
      actions.add("android.bluetooth.adapter.action.REQUEST_ENABLE");
      actions.add("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");
      actions.add("android.bluetooth.adapter.action.STATE_CHANGED");
      return actions;
   }

   static Set<String> deviceActions() {
      Set<String> actions = new HashSet<>();
      actions.add("android.bluetooth.device.action.ACL_CONNECTED");
      actions.add("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
      actions.add("android.bluetooth.device.action.ACL_DISCONNECTED");
      actions.add("android.bluetooth.device.action.BOND_STATE_CHANGED");
      actions.add("android.bluetooth.device.action.CLASS_CHANGED");
      actions.add("android.bluetooth.device.action.FOUND");
      actions.add("android.bluetooth.device.action.NAME_CHANGED");
      return actions;
   }

   @Override
   protected final int getUncaughtCode() {
      return AsmAlerts.GENERAL_UNCAUGHT_EXCEPTION.getKey();
   }

   @Override
   protected final ErrorSource errorSource() {
      return ErrorSource.HARDWARE_DEVICE;
   }

   @Override
   public final void onError(CommException error) {
      // Only the first error moves the state to FINAL_STATE and is dispatched to the parent. Later
      // errors are just logged with their codes.
      if(this.state == ConnectionState.FINAL_STATE) {
         Logger.LOG.beginThreadBlock(this.logTag).appendCode(589).appendInt(error.code).appendCode(590).appendInt(error.subCode).appendCode(591).appendText(this.state.toString()).newLine();
      } else {
         this.setState(ConnectionState.FINAL_STATE);
         this.forwardMessage(new DispatchTask(error, this));
      }
   }

   @Override
   public final void handle(CommException error, Request source) {
      // Errors reported from child requests take the same path as transport errors.
      this.onError(error);
   }

   @Override
   public final void shutdown() {
      // Each condition is signalled under its own lock, so a thread waiting in enableAdapter,
      // discover or connect wakes early instead of running out its timeout.
      try {
         this.deviceEventLock.lock();
         this.deviceEventCondition.signal();
      } finally {
         this.deviceEventLock.unlock();
      }

      try {
         this.connectLock.lock();
         this.connectCondition.signal();
      } finally {
         this.connectLock.unlock();
      }

      try {
         this.discoveryStartLock.lock();
         this.discoveryStartCondition.signal();
      } finally {
         this.discoveryStartLock.unlock();
      }

      try {
         this.discoveryLock.lock();
         this.discoveryCondition.signal();
      } finally {
         this.discoveryLock.unlock();
      }

      try {
         this.enableLock.lock();
         this.enableCondition.signal();
      } finally {
         this.enableLock.unlock();
      }

      try {
         // Taken only after the signals, because discover and connect hold deviceLock while they
         // wait. Once woken, they can release it, and shutdown can then take it.
         this.deviceLock.lock();
         this.transport.close();
         this.setState(ConnectionState.UNINITIALIZED);
         // An adapter that was already on, or that this object never enabled, is left alone.
         if(this.adapter != null && this.adapterEnabledByUs) {
            this.adapter.disable();

            // wait up to 10 seconds for the adapter to switch off
            for(int waited = 0; waited < 10000 && this.adapter.isEnabled(); waited += 500) {
               // Polls every 500 ms, so the adapter is checked at most 20 times. An interrupt is
               // only logged, and the loop keeps going.
               try {
                  Logger.LOG.beginThreadBlock(this.logTag).appendCode(579).newLine();
                  Thread.sleep(500L);
               } catch (InterruptedException e) {
                  Logger.LOG.beginThreadBlock(this.logTag).appendText(e.getMessage()).appendThrowable(e).newLine();
               }
            }

            if(!this.adapter.isEnabled()) {
               Logger.LOG.beginThreadBlock(this.logTag).appendCode(580).newLine();
            }
         }

         this.release();
      } finally {
         this.deviceLock.unlock();
      }

      Logger.LOG.beginThreadBlock(this.logTag).appendCode(597).newLine();
      // Receivers are unregistered last, outside the device lock, so any broadcast that arrives
      // during the teardown above can still be handled.
      ReceiverRegistry.INSTANCE.unregister(this.adapterReceiver);
      Logger.LOG.beginThreadBlock(this.logTag).appendCode(599).newLine();
      ReceiverRegistry.INSTANCE.unregister(this.deviceReceiver);
   }

   public final void readInformation(ArrayList<AstInformationKey> keys) throws CommException {
      // Gathers one value per requested key and forwards them to the parent in a single
      // InformationMapAction. If any read throws, nothing is forwarded.
      HashMap values = new HashMap<>();
      byte[] value = null;
      VendorCommandSender sender = new VendorCommandSender(ErrorSource.HARDWARE_DEVICE, this.transport);

      for(AstInformationKey key : keys) {
         switch(key) {
         case DEVICE_SERIAL_NUMBER:
            value = sender.readParameter(VendorCommandSender.ParameterId.SerialNumber);
            break;
         case LOCAL_KS_DEVICE_NAME:
            value = sender.readParameter(VendorCommandSender.ParameterId.DeviceName);
            break;
         case DEVICE_FIRMWARE_VERSION:
            value = sender.readParameter(VendorCommandSender.ParameterId.FirmwareVersion);
            break;
         case DEVICE_BLUETOOTH_VERSION:
            value = sender.readParameter(VendorCommandSender.ParameterId.BluetoothVersion);
            break;
         case DEVICE_PRODUCT_ID:
            value = sender.readParameter(VendorCommandSender.ParameterId.ProductId);
            break;
         case DEVICE_HARDWARE_VERSION:
            // combined from firmware and bluetooth version, two bytes each
            byte[] firmwareVersion = sender.readParameter(VendorCommandSender.ParameterId.FirmwareVersion);
            if(firmwareVersion != null && firmwareVersion.length == 2) {
               byte[] bluetoothVersion = sender.readParameter(VendorCommandSender.ParameterId.BluetoothVersion);
               if(bluetoothVersion != null && bluetoothVersion.length == 2) {
                  // Example: firmware bytes {1,2} and bluetooth bytes {3,4} give {1,2,0,0,3,4}.
                  // The two middle bytes are always zero.
                  value = new byte[]{firmwareVersion[0], firmwareVersion[1], 0, 0, bluetoothVersion[0], bluetoothVersion[1]};
               }
            }
            break;
         default:
            break;
         }

         Logger.LOG.beginThreadBlock(this.logTag).appendCode(594).appendText(key.name()).appendCode(595).appendText(CommonUtils.toHex(value)).newLine();
         values.put(key, value);
      }

      this.forwardMessage(new InformationMapAction(values));
   }

   public final void sendText(String text) throws CommException {
      Logger.LOG.beginThreadBlock(this.logTag).appendCode(592).appendText(text).newLine();
      // A null text is sent as a three-byte block whose length byte is zero.
      byte[] textBytes = new byte[0];
      byte length;
      if(text != null) {
         try {
            textBytes = text.getBytes("UTF-8");
            // The cast keeps only the low eight bits of the length. A 200-byte text gives a length
            // byte of -56, yet all 200 bytes are still copied.
            length = (byte)textBytes.length;
         } catch (UnsupportedEncodingException e) {
            Logger.LOG.beginThreadBlock(this.logTag).appendCode(593).appendThrowable(e).newLine();
            throw new CommException(ErrorSource.HARDWARE_DEVICE, DeviceErrorCode.DEVICE_ERROR_UNSUPPORTED_STRING_ENCODING.code);
         }
      } else {
         length = 0;
      }

      // two-byte tag, one length byte, then the text itself
      byte[] block = new byte[textBytes.length + 3];
      block[0] = -33;
      block[1] = 49;
      block[2] = length;
      // Example: "hi" gives five bytes: the two tag bytes, the length 2, then the two text bytes.
      System.arraycopy(textBytes, 0, block, 3, textBytes.length);
      VendorCommandSender sender = new VendorCommandSender(ErrorSource.HARDWARE_DEVICE, this.transport);
      sender.sendParameterBlock(block);
   }

   @Override
   public final void receive(byte[] message) throws CommException {
      boolean awaitResponse = true;
      // While the state is UNINITIALIZED, the message is dropped without any error.
      if(this.state != ConnectionState.UNINITIALIZED) {
         if(message == null) {
            Logger.LOG.beginThreadBlock(this.logTag).appendText(DeviceErrorCode.ERROR_BT_TAKE_FROM_MESSAGE_QUEUE_NULL.toString()).newLine();
            throw new CommException(ErrorSource.HARDWARE_DEVICE, DeviceErrorCode.ERROR_BT_TAKE_FROM_MESSAGE_QUEUE_NULL.code);
         }

         PacketHeader header;
         try {
            // The outgoing header is parsed only to detect a POLL command. A parse failure throws
            // before anything is sent.
            header = ProtocolCodec.parseHeader(message);
         } catch (ProtocolCodec.CodecException e) {
            Logger.LOG.beginThreadBlock(this.logTag).appendText(DeviceErrorCode.DEVICE_ERROR_PACKAGE_PARSING.toString()).appendThrowable(e).newLine();
            throw new CommException(ErrorSource.HARDWARE_DEVICE, DeviceErrorCode.DEVICE_ERROR_PACKAGE_PARSING.code);
         }

         if(header.getCommand() == MessageType.POLL.getCode()) {
            this.pollActive = true;
         } else if(header.getCommand() == MessageType.DEVICE_SIGNATURE.getCode()) {
            // signature requests need no extra handling here
         }

         HidPacket request = new HidPacket(ErrorSource.HARDWARE_DEVICE);
         // Encrypts with the session built by connect, so this line needs a completed handshake.
         request.setMessage(HidMessageType.HID_MESSAGE_TYPE_ASM, this.session.encrypt(message));
         byte[] encryptedResponse;
         try {
            // The lock covers the send and every read, so one request's chunks and its reply never
            // interleave with another thread's traffic.
            this.deviceLock.lock();
            this.sendAll(request);
            int timeout = 10000;
            HidPacket response;
            // the device may ask for more time; keep reading until a final packet arrives
            do {
               response = new HidPacket(ErrorSource.HARDWARE_DEVICE);
               int received = 0;
               // Reads chunks until the packet reports itself complete. Each read waits up to the
               // current timeout.
               while(response.needsMoreData()) {
                  byte[] chunk = this.transport.read(timeout);
                  response.append(chunk);
                  received += chunk.length;
                  Logger.LOG.beginThreadBlock(this.logTag).appendCode(564).appendInt(chunk.length).appendCode(565).appendInt(received).newLine();
               }

               Logger.LOG.beginThreadBlock(this.logTag).appendCode(566).appendBoolean(response.isWaitRequested()).newLine();
               if(response.isWaitRequested()) {
                  Logger.LOG.beginThreadBlock(this.logTag).appendCode(567).appendInt(response.getWaitMultiplier().intValue()).appendCode(568).newLine();
                  // Example: a wait multiplier of 3 sets the read timeout for the next packet to
                  // 30000 ms. The first packet always gets 10000 ms.
                  timeout = response.getWaitMultiplier().intValue() * 10000;
               }
            } while(response.isWaitRequested());
            encryptedResponse = response.getData();
         } finally {
            this.deviceLock.unlock();
         }

         // Decryption runs after the device lock is released, so other threads can use the
         // transport in the meantime.
         byte[] plainResponse = this.session.decrypt(encryptedResponse);
         // An empty decrypted reply is logged and nothing is forwarded.
         if(plainResponse.length == 0) {
            Logger.LOG.beginThreadBlock(this.logTag).appendCode(587).newLine();
         } else {
            PacketHeader responseHeader;
            try {
               responseHeader = ProtocolCodec.parseHeader(plainResponse);
            } catch (ProtocolCodec.CodecException e) {
               Logger.LOG.beginThreadBlock(this.logTag).appendText(DeviceErrorCode.DEVICE_ERROR_PACKAGE_PARSING.toString()).appendThrowable(e).newLine();
               throw new CommException(ErrorSource.HARDWARE_DEVICE, DeviceErrorCode.DEVICE_ERROR_PACKAGE_PARSING.code);
            }

            if(responseHeader.getDestination() == Endpoint.SSMS) {
               PacketHeader ssmsHeader;
               try {
                  ssmsHeader = ProtocolCodec.parseHeader(plainResponse);
               } catch (ProtocolCodec.CodecException e) {
                  Logger.LOG.beginThreadBlock(this.logTag).appendText(DeviceErrorCode.DEVICE_ERROR_PACKAGE_PARSING.toString()).appendThrowable(e).newLine();
                  throw new CommException(ErrorSource.HARDWARE_DEVICE, DeviceErrorCode.DEVICE_ERROR_PACKAGE_PARSING.code);
               }

               MessageType messageType = MessageType.fromCode(ssmsHeader.getCommand());
               switch(messageType) {
               case TRANSACTION:
                  // A TRANSACTION reply to an open poll clears the flag and sends a ResetCommand
                  // to the parent.
                  if(this.pollActive) {
                     this.pollActive = false;
                     this.forwardMessage(new ResetCommand());
                  }
                  break;
               case DISPLAY_MESSAGE:
                  if(this.pollActive) {
                     this.pollActive = false;
                  }

                  // DISPLAY_MESSAGE replies are passed on with awaitResponse false. Every other
                  // message type keeps it true.
                  awaitResponse = false;
                  break;
               default:
                  break;
               }

               this.nativeConnection.addTask(new SecureMessageAction(plainResponse, awaitResponse, false));
            } else {
               // Any destination other than SSMS or CLIENT is rejected with an invalid-destination
               // error.
               if(responseHeader.getDestination() != Endpoint.CLIENT) {
                  Logger.LOG.beginThreadBlock(this.logTag).appendText(DeviceErrorCode.ERROR_PACKAGE_PARSING_INVALID_DESTINATION.toString()).appendCode(588).appendText(responseHeader.toString()).newLine();
                  throw new CommException(ErrorSource.HARDWARE_DEVICE, DeviceErrorCode.ERROR_PACKAGE_PARSING_INVALID_DESTINATION.code);
               }

               this.forwardMessage(new RawMessageCommand(plainResponse));
            }
         }
      }

   }

   public final void checkBattery() throws CommException {
      VendorCommandSender sender = new VendorCommandSender(ErrorSource.HARDWARE_DEVICE, this.transport);
      // The value read is discarded, so the call only reports failures, as a CommException.
      sender.readParameter(VendorCommandSender.ParameterId.CheckBattery);
   }

   public final void disconnect() {
      // Only the state changes, which stops the poll timer. The transport is not touched here.
      this.setState(ConnectionState.UNCONNECTED);
   }

   @Override
   public final void onDisconnected() {
      this.setState(ConnectionState.UNCONNECTED);
   }

   public final void enableAdapter() throws CommException {
      // On API level 15 and below, a Looper is prepared for the calling thread. Looper.prepare
      // throws if that thread already has one.
      if(Build.VERSION.SDK_INT <= 15) {
         Looper.prepare();
      }

      BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
      if(defaultAdapter == null) {
         Logger.LOG.beginThreadBlock(this.logTag).appendCode(581).newLine();
         throw new CommException(ErrorSource.HARDWARE_DEVICE, DeviceErrorCode.ERROR_BT_NO_BLUETOOTH_ADAPTER_DETECTED.code);
      }

      this.adapter = defaultAdapter;
      if(!this.adapter.isEnabled()) {
         boolean cancelled = false;
         try {
            Logger.LOG.beginThreadBlock(this.logTag).appendCode(577).newLine();
            // A false result means the enable request was refused outright, which fails at once.
            if(!this.adapter.enable()) {
               Logger.LOG.beginThreadBlock(this.logTag).appendText(DeviceErrorCode.BT_ENABLE_ADAPTER_FAILED.toString()).newLine();
               throw new CommException(ErrorSource.HARDWARE_DEVICE, DeviceErrorCode.BT_ENABLE_ADAPTER_FAILED.code);
            }

            try {
               this.enableLock.lock();
               // Waits up to 10 s for AdapterStateReceiver to report the on state, or for shutdown
               // to signal. A timeout is not an error by itself.
               this.enableCondition.await(10L, TimeUnit.SECONDS);
               // Any thread queued on deviceLock counts as cancellation. The final enabled check
               // is then skipped, and adapterEnabledByUs stays false.
               cancelled = this.deviceLock.hasQueuedThreads();
            } catch (InterruptedException e) {
               Logger.LOG.beginThreadBlock(this.logTag).appendCode(578).appendThrowable(e).newLine();
            } finally {
               this.enableLock.unlock();
            }
         } catch (SecurityException e) {
            Logger.LOG.beginThreadBlock(this.logTag).appendText(DeviceErrorCode.BT_DEVICE_PERMISSIONS.toString()).appendThrowable(e).newLine();
            throw new CommException(ErrorSource.HARDWARE_DEVICE, DeviceErrorCode.BT_DEVICE_PERMISSIONS.code);
         }

         if(!cancelled) {
            if(!this.adapter.isEnabled()) {
               Logger.LOG.beginThreadBlock(this.logTag).appendText(DeviceErrorCode.BT_ENABLE_ADAPTER_FAILED.toString()).newLine();
               // An adapter that is still off after the wait is reported with the timeout code.
               throw new CommException(ErrorSource.HARDWARE_DEVICE, DeviceErrorCode.BT_ENABLE_ADAPTER_TIMEOUT.code);
            }

            this.adapterEnabledByUs = true;
         }
      }

      // Also reached when the adapter was already on, and after a cancelled wait.
      this.setState(ConnectionState.UNCONNECTED);
   }

   public final void discover() {
      Logger.LOG.beginThreadBlock(this.logTag).appendCode(569).newLine();
      // A scan already running is cancelled first and given up to 5 s for its finished broadcast,
      // so the new scan starts from a clean state.
      if(this.adapter.isDiscovering()) {
         this.adapter.cancelDiscovery();

         try {
            this.discoveryLock.lock();
            this.discoveryCondition.await(5L, TimeUnit.SECONDS);
         } catch (InterruptedException e) {
            Logger.LOG.beginThreadBlock(this.logTag).appendCode(570).appendThrowable(e).newLine();
         } finally {
            this.discoveryLock.unlock();
         }
      }

      try {
         this.deviceLock.lock();
         // Waits up to 60 s for the discovery to finish or for shutdown to signal. The device lock
         // stays held throughout, so connect and receive wait behind it.
         this.adapter.startDiscovery();

         try {
            this.discoveryLock.lock();
            this.discoveryCondition.await(60L, TimeUnit.SECONDS);
         } catch (InterruptedException e) {
            Logger.LOG.beginThreadBlock(this.logTag).appendCode(571).appendThrowable(e).newLine();
         } finally {
            this.discoveryLock.unlock();
         }
      } finally {
         this.deviceLock.unlock();
      }

      Logger.LOG.beginThreadBlock(this.logTag).appendCode(572).appendInt(this.discoveredDevices.size()).newLine();
      // Forwards a copy, so later clears of the set do not change the list that was sent.
      this.forwardMessage(new StringListAction(new ArrayList<>(this.discoveredDevices)));
   }

   public final void connect(String deviceName) throws CommException {
      Logger.LOG.beginThreadBlock(this.logTag).appendCode(573).appendText(deviceName).newLine();
      // Before enableAdapter has run, the state is UNINITIALIZED and the call does nothing, not
      // even send a status.
      if(this.state != ConnectionState.UNINITIALIZED) {
         Iterator<BluetoothDevice> bondedDevices = this.adapter.getBondedDevices().iterator();

         BluetoothDevice device;
         // Walks the bonded devices for the first exact name match, and device stays null when
         // none matches. A null deviceName makes equals throw NullPointerException.
         do {
            if(!bondedDevices.hasNext()) {
               device = null;
               break;
            }

            device = bondedDevices.next();
         } while(!deviceName.equals(device.getName()));

         if(device != null) {
            try {
               this.deviceLock.lock();
               // If another thread is already queued for the fair lock, this call returns at once
               // without sending a status.
               if(this.deviceLock.hasQueuedThreads()) {
                  return;
               }

               this.setState(ConnectionState.CONNECTING);
               Logger.LOG.beginThreadBlock(this.logTag).appendCode(574).appendText(device.getName()).newLine();
               // A true result leads straight to the challenge handshake. A false result waits on
               // connectCondition instead.
               boolean cancelled = this.transport.connect(device);
               if(!cancelled) {
                  try {
                     this.connectLock.lock();
                     // Waits up to 10 s. Unless another thread is then queued for the device,
                     // control drops through to the UNCONNECTED and DEVICE_NOT_FOUND path below.
                     this.connectCondition.await(10L, TimeUnit.SECONDS);
                     cancelled = this.deviceLock.hasQueuedThreads();
                  } catch (InterruptedException e) {
                     Logger.LOG.beginThreadBlock(this.logTag).appendCode(575).appendThrowable(e).newLine();
                  } finally {
                     this.connectLock.unlock();
                  }

                  if(cancelled) {
                     return;
                  }
               } else {
                  HidPacket request = new HidPacket(ErrorSource.HARDWARE_DEVICE);
                  request.setMessage(HidMessageType.HID_MESSAGE_TYPE_VENDOR_REQUEST, SecureChannel.getChallengeCommand());
                  this.sendAll(request);
                  // The first read returns the challenge, and the second must be an
                  // acknowledgement. Each read waits up to 10000 ms.
                  byte[] challenge = this.transport.read(10000);
                  Logger.LOG.beginThreadBlock(this.logTag).appendCode(562).appendText(CommonUtils.toHexWithLength(challenge, 16)).newLine();
                  if(!HidPacket.isAck(this.transport.read(10000))) {
                     throw new CommException(ErrorSource.HARDWARE_DEVICE, DeviceErrorCode.BT_GETCHALLENGE_COMMAND_FAILED.code);
                  }

                  Logger.LOG.beginThreadBlock(this.logTag).appendCode(563).newLine();
                  // The session is keyed from the first 16 bytes of the challenge.
                  this.session = new SecureChannel(ErrorSource.HARDWARE_DEVICE, Arrays.copyOf(challenge, 16));
                  // Entering CONNECTED starts the 10-second poll timer before the device is
                  // recorded and OK is reported.
                  this.setState(ConnectionState.CONNECTED);
                  this.connectedDevice = device;
                  this.forwardMessage(new StatusAction(AstStatus.OK));
                  return;
               }
            } finally {
               this.deviceLock.unlock();
            }
         }

         // Reached when no bonded device matches the name, or when the connect wait ended without
         // a handshake.
         this.setState(ConnectionState.UNCONNECTED);
         Logger.LOG.beginThreadBlock(this.logTag).appendCode(576).newLine();
         this.forwardMessage(new StatusAction(AstStatus.DEVICE_NOT_FOUND));
      }
   }
}
