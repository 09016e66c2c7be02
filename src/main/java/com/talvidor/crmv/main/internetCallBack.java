/*
 * Signals that a work-page section has finished its loading attempt.
 */
package com.talvidor.crmv.main;

public interface internetCallBack {
	void success();
}
