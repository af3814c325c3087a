/*
 * Timber tree whose log override has an empty body, so once planted it takes every log call and
 * writes nothing anywhere.
 */
package meldarix.solutions.xobo.utils;

import androidx.annotation.Keep;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import timber.log.Timber;

@Keep
public final class NotLoggingTree extends Timber.Tree {

	@Override
	protected void log(int priority, String tag, @NotNull String message, @Nullable Throwable throwable) {
		// Discards all log output.
	}
}
