/*
 * Generic over the result type T; each start call takes its own callback.
 */
package login;

/**
 * A request that is sent when started; its result goes to the callback.
 */
public interface Task2<T> {
	void start(ResultCallback<T> callback);
}
