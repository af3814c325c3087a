package meldarix.solutions.xobo.verify

import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import g.a.a.a.i_2
import timber.log.Timber

internal class PhoneValidityListener
    (private val phoneUtil: i_2) : CountryCodePicker.c_2 {

    // This only logs. The validity result does not enable or block the verify button.
    override fun a(ccp: CountryCodePicker, isValidNumber: Boolean) {
        Timber.tag("VerificationActivity")
        if (isValidNumber) {
            Timber.e("%s is valid", ccp.phoneNumber.toString())
        } else {
            Timber.e("%s not valid", ccp.phoneNumber.toString())
        }
        Timber.e("PhoneNumberFormat.E164 = " + phoneUtil.k(ccp.phoneNumber, i_2.b.E164))
    }
}
