/*
 * Categories a message can fall into, plain constants with no associated values.
 */
package com.selrira.midapp.ast.api.enums;

public enum AstMessageType {
	INFO,
	WARNING,
	ERROR,
	DISPLAYED_ON_HARDWARE
}
