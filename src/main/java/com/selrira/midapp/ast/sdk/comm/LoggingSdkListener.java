/*
 * Wraps an AstSdkListener so that each callback first writes one line to Logger.LOG and then
 * passes the same arguments to the wrapped delegate. The one callback that returns a value,
 * getAppConfigParameter, hands back the delegate's result. Each log line is made of this class's
 * tag, fixed numeric codes and the callback's simpler values. Bulky or free-text payloads, such as
 * certificate bytes, property values, account lists and login titles, go to the delegate without
 * being logged, and display and transaction texts are logged only as a byte count. Three
 * callbacks, onAlert, onDeviceConnection and onServerConnection, also update a DeviceListener
 * monitor after the delegate returns, so setMonitor must be called before any of them arrives.
 * Logging comes before delegation, so the line is written even when the delegate throws, but the
 * monitor update is then skipped.
 */
package com.selrira.midapp.ast.sdk.comm;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.enums.AstCheckPinReason;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstMessageType;
import com.selrira.midapp.ast.api.enums.AstPinReason;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;

import java.util.List;

import unnamed.CommonUtils;
import unnamed.DeviceListener;
import unnamed.Logger;

public class LoggingSdkListener implements AstSdkListener {

	/**
	 * Tag passed to every beginThreadBlock call in this class, which places these lines in the log
	 * under a single name.
	 */
	private static final String tag = CommonUtils.classSimpleName(LoggingSdkListener.class);

	/**
	 * Not final and not set by the constructor, so it stays null until setMonitor runs, and the
	 * three callbacks that use it dereference it without a check.
	 */
	private DeviceListener monitor;
	/**
	 * Receives every callback unchanged, always after that callback has been logged.
	 */
	private final AstSdkListener delegate;

	public LoggingSdkListener(AstSdkListener listener) {
		delegate = listener;
	}

	/**
	 * Can be called again to replace the monitor, and the next onAlert, onDeviceConnection or
	 * onServerConnection uses whichever monitor was set last.
	 */
	public final void setMonitor(DeviceListener monitor) {
		this.monitor = monitor;
	}

	@Override
	public void appExit(int i) {
		// The numeric codes around each value go to Logger as they are, and each callback here and
		// in ReceiverRegistry uses its own run between 460 and 561, with no code repeated, so any
		// new log call needs an unused code.
		Logger.LOG.beginThreadBlock(tag).appendCode(550).appendInt(i).appendCode(551).newLine();
		delegate.appExit(i);
	}

	@Override
	public Object getAppConfigParameter(AstConfigParameter parameter) {
		Logger.LOG.beginThreadBlock(tag).appendCode(508).appendEnum(parameter).appendCode(509).newLine();
		// Only the requested parameter is logged, not the returned value, which comes straight
		// from the delegate.
		return delegate.getAppConfigParameter(parameter);
	}

	@Override
	public void onActivationBegin(AstDeviceType astDeviceType) {
		Logger.LOG.beginThreadBlock(tag).appendCode(460).appendEnum(astDeviceType).appendCode(461).newLine();
		delegate.onActivationBegin(astDeviceType);
	}

	@Override
	public void onActivationEnd(AstDeviceType astDeviceType,
			AstStatus astStatus) {
		Logger.LOG.beginThreadBlock(tag).appendCode(462).appendEnum(astDeviceType).appendCode(463).appendEnum(astStatus).appendCode(464).newLine();
		delegate.onActivationEnd(astDeviceType, astStatus);
	}

	@Override
	public void onAlert(AstDeviceType astDeviceType, int counter,
			int maxRetries) {
		Logger.LOG.beginThreadBlock(tag).appendCode(504).appendEnum(astDeviceType).appendCode(505).appendInt(counter).appendCode(506).appendInt(maxRetries).appendCode(507).newLine();
		delegate.onAlert(astDeviceType, counter, maxRetries);
		// Runs after the delegate with the same counter and maxRetries, so if the delegate throws,
		// the monitor never receives the new limits.
		this.monitor.setLimits(astDeviceType, counter, maxRetries);
	}

	@Override
	public void onCertificateDataAvailable(AstDeviceType astDeviceType,
			byte[] certData) {
		// Only the device type is logged, and certData goes to the delegate untouched whatever its
		// length.
		Logger.LOG.beginThreadBlock(tag).appendCode(510).appendEnum(astDeviceType).appendCode(511).newLine();
		delegate.onCertificateDataAvailable(astDeviceType, certData);
	}

	@Override
	public void onConnectHwDeviceEnd(AstStatus status) {
		Logger.LOG.beginThreadBlock(tag).appendCode(546).appendEnum(status).appendCode(547).newLine();
		delegate.onConnectHwDeviceEnd(status);
	}

	@Override
	public void onDeactivateEnd(AstStatus astStatus, List<String> accountList) {
		// The account list is forwarded but not logged.
		Logger.LOG.beginThreadBlock(tag).appendCode(542).appendEnum(astStatus).appendCode(543).newLine();
		delegate.onDeactivateEnd(astStatus, accountList);
	}

	@Override
	public void onDetectHwDevicesEnd(AstStatus status, List<String> hwDeviceIds) {
		Logger.LOG.beginThreadBlock(tag).appendCode(544).appendEnum(status).appendCode(545).newLine();
		delegate.onDetectHwDevicesEnd(status, hwDeviceIds);
	}

	@Override
	public void onDeviceConnection(AstDeviceType astDeviceType,
			AstConnectionState astConnectionState) {
		Logger.LOG.beginThreadBlock(tag).appendCode(482).appendEnum(astDeviceType).appendCode(483).appendEnum(astConnectionState).appendCode(484).newLine();
		delegate.onDeviceConnection(astDeviceType, astConnectionState);
		// Device connection changes go to monitor.onConnectionUpdated, while server connection
		// changes go to onConnectionChanged, so the two kinds reach the monitor through different
		// methods.
		this.monitor.onConnectionUpdated(astDeviceType, astConnectionState);
	}

	@Override
	public void onDisconnectHwDeviceEnd(AstStatus status) {
		Logger.LOG.beginThreadBlock(tag).appendCode(548).appendEnum(status).appendCode(549).newLine();
		delegate.onDisconnectHwDeviceEnd(status);
	}

	@Override
	public void onDisplayMessage(AstDeviceType astDeviceType, String string,
			AstMessageType astMessageType) {
		// Only a byte count is logged, never the text. getBytes uses the platform default charset,
		// so a non-ASCII character can count as several bytes (for example, "é" in UTF-8 gives 2),
		// and a null message logs 0.
		int len = 0;
		if (string != null) {
			if (string.getBytes() != null) {
				len = string.getBytes().length;
			}
		}
		Logger.LOG.beginThreadBlock(tag).appendCode(492).appendEnum(astDeviceType).appendCode(493).appendInt(len).appendCode(494).newLine();
		delegate.onDisplayMessage(astDeviceType, string, astMessageType);
	}

	@Override
	public void onGetPropertyBegin(AstDeviceType astDeviceType,
			AstStatus astStatus) {
		Logger.LOG.beginThreadBlock(tag).appendCode(530).appendEnum(astDeviceType).appendCode(531).appendEnum(astStatus).appendCode(532).newLine();
		delegate.onGetPropertyBegin(astDeviceType, astStatus);
	}

	@Override
	public void onGetPropertyEnd(AstDeviceType astDeviceType,
			AstStatus astStatus, byte[] values, AstPropertyType astPropertyType,
			int propertyId, int subCode) {
		// Only device type and status are logged, while values, astPropertyType, propertyId and
		// subCode go only to the delegate.
		Logger.LOG.beginThreadBlock(tag).appendCode(533).appendEnum(astDeviceType).appendCode(534).appendEnum(astStatus).appendCode(535).newLine();
		delegate.onGetPropertyEnd(astDeviceType, astStatus, values,
				astPropertyType, propertyId, subCode);
	}

	@Override
	public void onInfoHardwareDisplayMessageBegin() {
		Logger.LOG.beginThreadBlock(tag).appendCode(557).newLine();
		delegate.onInfoHardwareDisplayMessageBegin();
	}

	@Override
	public void onInfoHardwareDisplayMessageEnd() {
		Logger.LOG.beginThreadBlock(tag).appendCode(558).newLine();
		delegate.onInfoHardwareDisplayMessageEnd();
	}

	@Override
	public void onInfoHardwareTransactionBegin() {
		Logger.LOG.beginThreadBlock(tag).appendCode(495).newLine();
		delegate.onInfoHardwareTransactionBegin();		
	}

	@Override
	public void onInfoHardwareTransactionEnd() {
		Logger.LOG.beginThreadBlock(tag).appendCode(496).newLine();
		delegate.onInfoHardwareTransactionEnd();		
	}

	@Override
	public void onInformationAvailable(AstContextType astContextType,
			AstInformationKey astInformationKey, Object object) {
		// The information object itself is not logged, only its context type and key.
		Logger.LOG.beginThreadBlock(tag).appendCode(536).appendEnum(astContextType).appendCode(537).appendEnum(astInformationKey).appendCode(538).newLine();
		delegate.onInformationAvailable(astContextType, astInformationKey,
				object);
	}

	@Override
	public void onLoginBegin(AstDeviceType astDeviceType, List<String> list) {
		// The list must be non-null, because a null list throws NullPointerException before
		// anything is logged or delegated. Each element gets a ", " prefix, so ["a", "b"] logs as
		// ", a, b", an empty list adds nothing, and a null element shows as "null".
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			sb.append(", ").append(s);
		}
		Logger.LOG.beginThreadBlock(tag).appendCode(465).appendEnum(astDeviceType).appendText(sb.toString()).appendCode(466).newLine();
		delegate.onLoginBegin(astDeviceType, list);
	}

	@Override
	public void onLoginEnd(AstDeviceType astDeviceType, AstStatus astStatus,
			String title, String message, int loginStatustypeCode,
			int loginApplicationCode) {
		// title, message and both integer codes reach the delegate but not the log.
		Logger.LOG.beginThreadBlock(tag).appendCode(467).appendEnum(astDeviceType).appendCode(468).appendEnum(astStatus).appendCode(469).newLine();
		delegate.onLoginEnd(astDeviceType, astStatus, title, message,
				loginStatustypeCode, loginApplicationCode);
	}
	

	@Override
	public void onPinChangeBegin(AstDeviceType astDeviceType,
			AstStatus astStatus) {
		Logger.LOG.beginThreadBlock(tag).appendCode(472).appendEnum(astDeviceType).appendCode(473).appendEnum(astStatus).appendCode(474).newLine();
		delegate.onPinChangeBegin(astDeviceType, astStatus);
	}

	@Override
	public void onPinChangeEnd(AstDeviceType astDeviceType,
			AstStatus astStatus, int counter) {
		Logger.LOG.beginThreadBlock(tag).appendCode(475).appendEnum(astDeviceType).appendCode(476).appendEnum(astStatus).appendCode(477).appendInt(counter).appendCode(478).newLine();
		delegate.onPinChangeEnd(astDeviceType, astStatus, counter);
	}

	@Override
	public void onPinRequiredBegin(AstDeviceType astDeviceType,
			AstPinReason astPinReason) {
		Logger.LOG.beginThreadBlock(tag).appendCode(497).appendEnum(astDeviceType).appendCode(498).appendEnum(astPinReason).appendCode(499).newLine();
		delegate.onPinRequiredBegin(astDeviceType, astPinReason);
	}

	@Override
	public void onPinRequiredEnd(AstDeviceType astDeviceType,
			AstStatus astStatus, int counter) {
		Logger.LOG.beginThreadBlock(tag).appendCode(500).appendEnum(astDeviceType).appendCode(501).appendEnum(astStatus).appendCode(502).appendInt(counter).appendCode(503).newLine();
		delegate.onPinRequiredEnd(astDeviceType, astStatus, counter);
	}

	@Override
	public void onPinUnblockBegin() {
		Logger.LOG.beginThreadBlock(tag).appendCode(518).newLine();
		delegate.onPinUnblockBegin();
	}

	@Override
	public void onPinUnblockEnd(AstStatus astStatus, int counter) {
		Logger.LOG.beginThreadBlock(tag).appendCode(519).appendEnum(astStatus).appendCode(520).appendInt(counter).appendCode(521).newLine();
		delegate.onPinUnblockEnd(astStatus, counter);
	}

	@Override
	public void onReActivationEnd(AstStatus astStatus) {
		Logger.LOG.beginThreadBlock(tag).appendCode(470).appendEnum(astStatus).appendCode(471).newLine();
		delegate.onReActivationEnd(astStatus);
	}

	@Override
	public void onReport(AstDeviceType astDeviceType, int code) {
		Logger.LOG.beginThreadBlock(tag).appendCode(539).appendEnum(astDeviceType).appendCode(540).appendInt(code).appendCode(541).newLine();
		delegate.onReport(astDeviceType, code);
	}

	@Override
	public void onServerConnection(AstDeviceType astDeviceType,
			AstConnectionState astConnectionState) {
		Logger.LOG.beginThreadBlock(tag).appendCode(479).appendEnum(astDeviceType).appendCode(480).appendEnum(astConnectionState).appendCode(481).newLine();
		delegate.onServerConnection(astDeviceType, astConnectionState);
		// Same order as onDeviceConnection: the delegate runs first, then the monitor, here
		// through onConnectionChanged.
		this.monitor.onConnectionChanged(astDeviceType, astConnectionState);
	}

	@Override
	public void onSetPropertyBegin(AstDeviceType astDeviceType,
			AstStatus astStatus) {
		Logger.LOG.beginThreadBlock(tag).appendCode(522).appendEnum(astDeviceType).appendCode(523).appendEnum(astStatus).appendCode(524).newLine();
		delegate.onSetPropertyBegin(astDeviceType, astStatus);
	}

	@Override
	public void onSetPropertyEnd(AstDeviceType astDeviceType,
			AstStatus astStatus, int count, int max) {
		Logger.LOG.beginThreadBlock(tag).appendCode(525).appendEnum(astDeviceType).appendCode(526).appendEnum(astStatus).appendCode(527).appendInt(count).appendCode(528).appendInt(max).appendCode(529).newLine();
		delegate.onSetPropertyEnd(astDeviceType, astStatus, count, max);
	}

	@Override
	public void onTransactionBegin(AstDeviceType astDeviceType, String string,
			AstConfirmationType astConfirmationType) {
		// Same byte-count rule as onDisplayMessage: the transaction text is reduced to its length
		// before logging, and a null text counts as 0.
		int len = 0;
		if (string != null) {
			if (string.getBytes() != null) {
				len = string.getBytes().length;
			}
		}
		Logger.LOG.beginThreadBlock(tag).appendCode(485).appendEnum(astDeviceType).appendCode(486).appendInt(len).appendCode(487).appendEnum(astConfirmationType).appendCode(488).newLine();
		delegate.onTransactionBegin(astDeviceType, string, astConfirmationType);
	}

	@Override
	public void onTransactionBlockBegin(AstDeviceType astDeviceType, int count) {
		Logger.LOG.beginThreadBlock(tag).appendCode(552).appendEnum(astDeviceType).appendCode(553).appendInt(count).appendCode(554).newLine();
		delegate.onTransactionBlockBegin(astDeviceType, count);
	}

	@Override
	public void onTransactionBlockEnd(AstDeviceType astDeviceType) {
		Logger.LOG.beginThreadBlock(tag).appendCode(555).appendEnum(astDeviceType).appendCode(556).newLine();
		delegate.onTransactionBlockEnd(astDeviceType);
	}

	@Override
	public void onTransactionEnd(AstDeviceType astDeviceType,
			AstStatus astStatus) {
		Logger.LOG.beginThreadBlock(tag).appendCode(489).appendEnum(astDeviceType).appendCode(490).appendEnum(astStatus).appendCode(491).newLine();
		delegate.onTransactionEnd(astDeviceType, astStatus);
	}

	@Override
	public void onTransportPinBegin(AstCheckPinReason astCheckPinReason) {
		Logger.LOG.beginThreadBlock(tag).appendCode(514).appendEnum(astCheckPinReason).appendCode(515).newLine();
		delegate.onTransportPinBegin(astCheckPinReason);
	}

	@Override
	public void onTransportPinEnd(AstStatus astStatus) {
		Logger.LOG.beginThreadBlock(tag).appendCode(516).appendEnum(astStatus).appendCode(517).newLine();
		delegate.onTransportPinEnd(astStatus);
	}

	@Override
	public void onUrlBlocked(String s) {
		// Unlike the display and transaction texts, the blocked URL is logged in full through
		// appendText.
		Logger.LOG.beginThreadBlock(tag).appendCode(512).appendText(s).appendCode(513).newLine();
		delegate.onUrlBlocked(s);
	}
}
