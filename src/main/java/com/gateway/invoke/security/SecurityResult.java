/*
 * Code 0 means the check passed; any other code is a rejection.
 */
package com.gateway.invoke.security;

public class SecurityResult {

	public boolean isSuccess() {
		return 0 == code;
	}

	public int code = 0;
	public String msg = "success";

}
