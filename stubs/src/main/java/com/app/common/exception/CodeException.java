// Stand-in for the maker's common library (com.app.common), served nowhere: an error carrying a result code.
package com.app.common.exception;

public class CodeException extends Exception {
	private final int code;

	public CodeException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public int code() {
		return code;
	}
}
