package co.bridera.ness.ness.search.maproute;

/**
 * Called when a route task has finished; values[0] is the result the task produced.
 */
public interface TaskLoadedCallback {
    void onTaskDone(Object... values);
}
