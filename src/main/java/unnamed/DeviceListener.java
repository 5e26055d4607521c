package unnamed;

import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstDeviceType;

/**
 * Listener for device events.
 */
public interface DeviceListener {

    /**
     * Returns the device SDK API for a device type.
     * @param deviceType the device type
     * @return the device SDK API for the given deviceType
     */
    DeviceSdkApi getState(AstDeviceType deviceType);

    /**
     * Passes limit values for a device type. 
     * 
     * @param deviceType
     * 		the type of the device
     * 
     * @param amount
     * 		the amount value
     * 
     * @param days
     * 		the days value
     */
    void setLimits(AstDeviceType deviceType, int amount, int days);

    /**
     * Reports a connection state change for a device type.
     * @param deviceType the type of the device
     * @param reason
     * 		the connection state
     */
    void onConnectionChanged(AstDeviceType deviceType, AstConnectionState reason);
    
    /**
     * Reports a connection state update for a device type. 
     * 
     * @param deviceType
     * 		the type of the device
     * 
     * @param reason
     * 		the connection state
     */
    void onConnectionUpdated(AstDeviceType deviceType, AstConnectionState reason);
}
