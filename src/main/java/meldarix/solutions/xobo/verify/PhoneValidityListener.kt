package meldarix.solutions.xobo.verify

import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import g.a.a.a.i_2

internal class PhoneValidityListener
    (private val phoneUtil: i_2) : CountryCodePicker.c_2 {

    // This only logs. The validity result does not enable or block the verify button.
    override fun a(ccp: CountryCodePicker, isValidNumber: Boolean) {
        q.a.a.e("VerificationActivity")
        if (isValidNumber) {
            q.a.a.b("%s is valid", ccp.phoneNumber.toString())
        } else {
            q.a.a.b("%s not valid", ccp.phoneNumber.toString())
        }
        q.a.a.b("PhoneNumberFormat.E164 = " + phoneUtil.k(ccp.phoneNumber, i_2.b.E164))
    }
}
