/*
 * Checked error carrying a numeric code and sub-code, where the code may be taken from an
 * ErrorSource. Equality, hashing and text use only those two numbers, never the message or cause.
 */
package com.selrira.midapp.ast.sdk.comm;

import unnamed.ErrorSource;

public final class CommException extends Exception {
	public int code;
	public int subCode;

	public CommException(int code, int subCode) {
		this.code = code;
		this.subCode = subCode;
	}

	public CommException(ErrorSource errorSource, int subCode) {
		this.code = errorSource.getCode();
		this.subCode = subCode;
	}

	public CommException(Throwable throwable, ErrorSource errorSource, int subCode) {
		super(throwable);
		this.code = errorSource.getCode();
		this.subCode = subCode;
	}

	/**
	 * Two exceptions are equal when code and subCode both match, whatever causes they wrap.
	 */
	@Override
	public final boolean equals(Object object) {
		boolean ret = true;
		if (!(object instanceof CommException)) {
			ret = false;
		} else if (this.subCode != ((CommException) object).subCode
				|| this.code != ((CommException) object).code) {
			ret = false;
		}
		return ret;
	}

	@Override
	public final int hashCode() {
		// For code 2 and subCode 5 this gives 31 * (527 + 5) + 2 = 16494.
		return 31 * (17 * 31 + this.subCode) + this.code;
	}

	@Override
	public final String toString() {
		return this.code + "," + this.subCode;
	}
}
