/*
 * Callbacks passed to AstSdk.registerUpdate that report available update details (description,
 * info URL, type, flags), the start of an update, and the end of opening the info URL.
 */
package com.selrira.midapp.ast.api;

import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateType;

public interface AstUpdateListener {
    void onUpdateInformationAvailable(AstDeviceType deviceType, AstStatus status, String SCDescription, String infoUrl, AstUpdateType updateType, int Flags);
    void onUpdateBegin(AstDeviceType deviceType, AstUpdateStatus status);
    void onOpenInfoUrlEnd(AstDeviceType deviceType, AstUpdateStatus status);
}
