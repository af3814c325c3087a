/*
 * Reports loading start or end and whether the result came back empty.
 */
package meldarix.solutions.xobo.fragments;

public interface LoadingListener {

    void onLoadingChanged(boolean isStarted, boolean isEmpty);
}
