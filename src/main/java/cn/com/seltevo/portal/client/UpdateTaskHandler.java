package cn.com.seltevo.portal.client;

/**
 * Told of the keep-alive task's start, failures and end.
 */
public interface UpdateTaskHandler {

    void onTaskStarted();

    void onTaskException(Exception ex);

    void onTaskDone();
}
