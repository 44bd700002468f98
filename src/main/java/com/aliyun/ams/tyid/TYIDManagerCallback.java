/*
 * Called with the finished future of an asynchronous TYID request; run reads the result from it.
 */
package com.aliyun.ams.tyid;

public interface TYIDManagerCallback<V> {
	void run(TYIDManagerFuture<V> future);
}
