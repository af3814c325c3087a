/*
 * Lists the four kinds of content: offers, real estate, requests and banners.
 */
package meldarix.solutions.xobo.utils;

import androidx.annotation.Keep;

@Keep
public enum DataType {
	OFFER,
	REAL_ESTATE,
	REQUEST,
	BANNER
}
