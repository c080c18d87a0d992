// Stand-in for the maker's common library (com.app.common), served nowhere: n worker threads,
// the items of one key always go to the same worker, so they are processed in order.
package com.app.common.thread;

import com.gateway.utils.AsyncBase;

import java.util.ArrayList;
import java.util.List;

public abstract class AsyncSeqThreadGroup<T> {
	private final List<AsyncBase<T>> workers = new ArrayList<AsyncBase<T>>();

	public AsyncSeqThreadGroup(int asyncBaseNum) {
		for (int i = 0; i < asyncBaseNum; i++) {
			workers.add(new AsyncBase<T>() {
				@Override
				protected void process(T item) {
					AsyncSeqThreadGroup.this.process(item);
				}
			});
		}
	}

	public void add(String key, T item) {
		workers.get(Math.floorMod(key.hashCode(), workers.size())).add(item);
	}

	protected abstract void process(T item);
}
