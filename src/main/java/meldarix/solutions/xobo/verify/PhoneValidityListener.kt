/*
 * Logs whether the number typed into a country code picker is valid, along with its E.164 form,
 * each time the picker reports a finished validity check.
 */
package meldarix.solutions.xobo.verify

import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import timber.log.Timber

internal class PhoneValidityListener
    (private val phoneUtil: PhoneNumberUtil) : CountryCodePicker.PhoneNumberInputValidityListener {

    override fun onFinish(ccp: CountryCodePicker, isValidNumber: Boolean) {
        Timber.tag("VerificationActivity")
        if (isValidNumber) {
            Timber.e("%s is valid", ccp.phoneNumber.toString())
        } else {
            Timber.e("%s not valid", ccp.phoneNumber.toString())
        }
        // The number is formatted whether or not it was judged valid, so invalid input is logged
        // in E.164 form too.
        Timber.e("PhoneNumberFormat.E164 = " + phoneUtil.format(ccp.phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164))
    }
}
