// Stand-in for the maker's common library (com.app.common), served nowhere: the constants the gateway reads.
package com.app.common.utils;

public class Consts {
	public static final String Code = "Code";
	public static final String Msg = "Msg";
	// 未知异常
	public static final int NoKnowCode = 1003;
}
