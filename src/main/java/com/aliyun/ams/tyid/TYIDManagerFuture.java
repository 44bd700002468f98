/*
 * Handle to an asynchronous TYID result, read either blocking without limit or within a timeout.
 */
package com.aliyun.ams.tyid;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public interface TYIDManagerFuture<V> {
	V getResult() throws TYIDException, IOException;

	V getResult(long timeout, TimeUnit unit) throws TYIDException, IOException;
}
