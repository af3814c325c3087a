/*
 * Single-method callback that lets a caller ask whether something is ready.
 */
package meldarix.solutions.xobo.listeners;

public interface ReadyStateProvider {
	boolean isReady();
}
