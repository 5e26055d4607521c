/*
 * Abstract callback tagged with a Component and built from an SdkConfig; subclasses implement
 * handle, which DispatchTask calls with an error and a request.
 */
package com.selrira.midapp.ast.sdk.comm;

public abstract class Request extends Callback {

	public abstract void handle(CommException error, Request callback);
	
	public Request(Component component, SdkConfig sdkConfig) {
		super(sdkConfig);
		this.component = component;
	}	
}
