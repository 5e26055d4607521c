/*
 * Lists the three values App can hold as its certificatePolicy: software, hardware and both.
 */
package com.selrira.midapp.astdemo.config;

public enum CertificatePolicy {
	software, hardware, both;
}
