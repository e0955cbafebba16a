/*
 * Hands out the fixed number that registration messages go to, whatever the context.
 */
package com.ixlelin.data;

import android.content.Context;

public class SimCard {

	/** The service number that takes registration messages. */
	private static final String REGISTER_NUMBER = "1065800088";

	public static String getRegisterNumber(Context context) {
		return REGISTER_NUMBER;
	}
}
