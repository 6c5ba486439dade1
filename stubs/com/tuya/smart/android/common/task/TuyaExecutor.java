// Stand-in for the Tuya SDK's TuyaExecutor: runs each task on the caller's thread (the
// caller-runs policy), so what a task posts reaches the handler in order.
package com.tuya.smart.android.common.task;

public final class TuyaExecutor {
    private static final TuyaExecutor INSTANCE = new TuyaExecutor();

    public static TuyaExecutor getInstance() {
        return INSTANCE;
    }

    public void excutorCallerRunsPolicy(Runnable task) {
        task.run();
    }
}
