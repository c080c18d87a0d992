// Stand-in for the maker's common library (com.app.common), served nowhere: a result with a code, 0 for success.
package com.app.common.utils;

public class PResult {
	public int code = 0;
	public String msg = "success";
	public String info1;

	public boolean isSuccess() {
		return 0 == code;
	}
}
