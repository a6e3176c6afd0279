/*
 * Runs an action up to three times in a row, with no delay between attempts. It returns on the
 * first success.
 */
package kd.bos.mc.common.utils;

/**
 * 重试：动作失败时再做，至多 3 次，都失败时抛出最后的异常
 */
public class RetryHelper {

    private static final int TIMES = 3;

    /** 可能失败的动作 */
    @FunctionalInterface
    public interface Action {
        void run() throws Exception;
    }

    private RetryHelper() {
    }

    public static void apply(Action action) throws Exception {
        // i counts attempts from 1. After the third failure, the exception from that last attempt
        // is rethrown.
        for (int i = 1; ; i++) {
            try {
                action.run();
                return;
            } catch (Exception e) {
                // Only Exception is caught; an Error escapes at once without a retry.
                if (i >= TIMES) {
                    throw e;
                }
            }
        }
    }
}
