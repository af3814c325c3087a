package meldarix.solutions.xobo.utils;

import androidx.annotation.Keep;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import q.a.a.c_2;

@Keep
public final class NotLoggingTree extends c_2 {

	/**
	 * The empty body drops every message at any priority, including errors.
	 */
	@Override
	protected void log(int priority, String tag, @NotNull String message, @Nullable Throwable throwable) {
		// Discards all log output.
	}
}
