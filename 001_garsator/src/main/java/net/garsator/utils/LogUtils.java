package net.garsator.utils;

/**
 * Helpers for logging.
 */
public class LogUtils {

    private LogUtils() {
    }

    /**
     * The throwable and at most lines frames of its stack trace, then its causes the same way.
     */
    public static String stackTraceToString(Throwable throwable, int lines) {
        StringBuilder sb = new StringBuilder();
        Throwable current = throwable;
        while (current != null) {
            sb.append(current == throwable ? "" : "caused by: ").append(current).append('\n');
            StackTraceElement[] trace = current.getStackTrace();
            for (int i = 0; i < trace.length && i < lines; i++) {
                sb.append("\tat ").append(trace[i]).append('\n');
            }
            current = current.getCause() == current ? null : current.getCause();
        }
        return sb.toString();
    }
}
