// Stand-in for the maker's message-bus client (com.gw.common.utils), served nowhere: its settings.
package com.gw.common.utils;

public class Consts {
	// 本服务在总线上的名字
	public static String ServerName;
}
