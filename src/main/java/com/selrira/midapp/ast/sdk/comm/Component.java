/*
 * Labels for parts of the SDK and its environment; each Request stores one as its component.
 */
package com.selrira.midapp.ast.sdk.comm;

public enum Component {
	ROUTER,
	NATIVE_SSMS,
	COMM_WRAPPER,
	SDK_API,
	APP_SDK,
	CLIENT,
	DEVICE,
	WEBVIEW,
	BID_REQUESTER;
	
}
