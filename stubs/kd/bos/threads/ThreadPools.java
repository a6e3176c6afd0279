// Stand-in for the hosting platform's thread pools: one executor, the caller's request context carried over.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPools {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mc-pool");
        t.setDaemon(true);
        return t;
    });

    private ThreadPools() {
    }

    public static Future<?> executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext context = RequestContext.get().copy();
        return EXECUTOR.submit(() -> {
            RequestContext.set(context);
            task.run();
        });
    }
}
