/*
 * Lists five toast kinds, from info to a no-internet notice.
 */
package meldarix.solutions.xobo.utils;

import androidx.annotation.Keep;

@Keep
public enum ToastType {
    INFO, WARNING, SUCCESS, FAILURE, NO_INTERNET
}
