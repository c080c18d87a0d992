// Stand-in for the maker's message-bus client (com.gw.common.utils), served nowhere: told when a service comes and goes.
package com.gw.common.utils;

public interface IConnectionListener {
	void onConnected(String name);

	void onDisconnected(String name);
}
