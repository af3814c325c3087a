/*
 * Collects a phone number through a country code picker, asks the user to confirm its E.164 form,
 * then requests a verification code and hands off to CheckOTPActivity. Confirming disables the
 * verify button behind a 90-second countdown, shows a loading dialog and enqueues a Retrofit call
 * whose callbacks this activity implements. sendVerificationCode stores the request in
 * verificationRequest, which onResponse parcels for the next screen. initViews must run before any
 * handler, since they all read what it assigns. CheckOTPActivity's outcome is passed back as this
 * activity's own result.
 */
package meldarix.solutions.xobo.verify

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.utils.HelperTools
import meldarix.solutions.xobo.utils.ToastType
import meldarix.solutions.xobo.views.LoadingDialogHelper
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import timber.log.Timber
import retrofit2.converter.gson.GsonConverterFactory

class VerificationActivity : AppCompatActivity(), Callback<JSONObject> {

    /**
     * Nullable because it is assigned in initViews rather than at construction; every later use
     * goes through safe calls.
     */
    private var countryCodePicker: CountryCodePicker? = null
    private var phoneInput: AppCompatEditText? = null
    private var delayMessage: TextView? = null
    /**
     * Set just before the request is enqueued, so onResponse can forward the exact data that was
     * sent.
     */
    private var verificationRequest: VerifyData? = null
    private var loadingDialog: LoadingDialogHelper? = null

    private fun hideSoftKeyboard(view: View) {
        try {
            // Any failure here is swallowed, so a keyboard problem never stops the confirmation
            // dialog from opening.
            val systemService = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            systemService.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (e: Exception) {
        }
    }

    private fun initViews() {
        loadingDialog = LoadingDialogHelper()
        this.countryCodePicker = findViewById<View>(R.id.ccpGetNumber) as CountryCodePicker?
        this.phoneInput = findViewById<View>(R.id.editTextGetCarrierNumber) as AppCompatEditText?
        this.delayMessage = findViewById<View>(R.id.verify_message_delay) as TextView?
        delayMessage?.let {
            val delayMessageText = resources.getString(R.string.please_wait_while_getting_verification_code)
            val delayMessageSubText = resources.getString(R.string.please_wait_while_getting_verification_code_second)
            // The format string takes a count and a unit word; "0" with the singular unit is only
            // a placeholder, since the text stays hidden until the countdown fills it in.
            it.text = String.format(delayMessageText, "0", delayMessageSubText)
        }
        delayMessage?.visibility = View.INVISIBLE
        val phoneUtil = PhoneNumberUtil.createInstance(this@VerificationActivity)
        // Linking the text field lets the picker's phoneNumber follow what is typed, which both
        // the click handler and sendVerificationCode read.
        countryCodePicker?.registerPhoneNumberTextView(phoneInput)
        countryCodePicker?.setPhoneNumberInputValidityListener(
            PhoneValidityListener(
                phoneUtil
            )
        )
    }

    private fun showConfirmDialog(phoneNumberE164: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.is_this_your_phone_number))
        builder.setMessage(phoneNumberE164)
        builder.setPositiveButton(
            getText(R.string.btn_alert_yes),
            DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                // These steps run on the main thread in this order: the countdown disables the
                // button first, so the request cannot be sent twice while it is in flight.
                startCountdown()

                loadingDialog?.show(
                    this@VerificationActivity,
                    getString(R.string.progressbar_please_wait)
                )
                sendVerificationCode(phoneNumberE164)

                // This delay matches the countdown length, so the button comes back when the
                // countdown ends.
                Handler(Looper.getMainLooper()).postDelayed({

                    runOnUiThread {
                        findViewById<AppCompatButton>(R.id.verify_button).isEnabled = true
                        Timber.i("Enabled verify_button after 90000 milliseconds")
                    }

                }, 90000) // Re-enable the verify button after 90 seconds

            })
        // Choosing modify just closes the dialog, leaving the number in the field for editing.
        builder.setNegativeButton(getText(R.string.btn_alert_modify),
            DismissListener
        )
        val alertDialog = builder.create()
        val textView = alertDialog.findViewById<TextView>(android.R.id.message)
        // The lookup can return null, so the colour and font are only applied when a message view
        // is found.
        textView?.let {
            it.setTextColor(ContextCompat.getColor(this@VerificationActivity, android.R.color.black))
        }

        val typeface = ResourcesCompat.getFont(this@VerificationActivity, R.font.open_sans_bold)
        textView?.typeface = typeface
        alertDialog.show()

    }

    private fun startCountdown() {
        runOnUiThread {
            findViewById<AppCompatButton>(R.id.verify_button).isEnabled = false
            delayMessage?.visibility = View.VISIBLE

            // Ticks every second for 90 seconds, rewriting the waiting message with the seconds
            // left.
            object : CountDownTimer(90000, 1000) {
                override fun onFinish() {
                    delayMessage?.visibility = View.INVISIBLE
                }

                override fun onTick(millisUntilFinished: Long) {
                    // Integer division truncates, e.g. 45300 ms left gives 45 and the plural unit,
                    // while 1800 ms gives 1 and the singular unit.
                    val seconds = millisUntilFinished / 1000

                    val delayMessageSubText = if (seconds > 1) resources.getString(R.string.please_wait_while_getting_verification_code_seconds)
                    else resources.getString(R.string.please_wait_while_getting_verification_code_second)

                    runOnUiThread {
                        // A zero count hides the message on the tick itself as well as in
                        // onFinish.
                        if(seconds == 0L) delayMessage?.visibility = View.INVISIBLE
                        delayMessage?.text = String.format(resources.getString(R.string.please_wait_while_getting_verification_code), seconds.toString(), delayMessageSubText)
                    }
                }
            }.start()

            Timber.i("Disable verify_button for 90000 milliseconds")
        }
    }

    private fun sendVerificationCode(phoneNumberE164: String) {
        System.out.print("phoneNumberFormatE164 = $phoneNumberE164")

        val builder = Retrofit.Builder()
            .baseUrl(VerificationApi.baseUrl())
            .callbackExecutor(Handler(Looper.getMainLooper())::post)
            .addConverterFactory(GsonConverterFactory.create())
        val retrofit = builder.build()
        val client = retrofit.create(VerificationApi::class.java)

        try {
            val countryCodeData: String? = countryCodePicker?.selectedCountryCode
            val phone = countryCodePicker?.phoneNumber?.nationalNumber.toString()

            // With no selected country code, no request is built or sent.
            countryCodeData?.let {
                // The fourth argument is left null in the request sent here.
                val data = VerifyData(it, phone, phoneNumberE164, null)
                verificationRequest = data
                client.startVerification(data).enqueue(this)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onFailure(call: Call<JSONObject>, t: Throwable) {
        Timber.e("VerificationActivity onFailure: $call")
        Timber.e("VerificationActivity onFailure: ${t.message}")
        // A failed call only closes the loading dialog; the button stays disabled until its
        // 90-second timer re-enables it.
        loadingDialog?.dialog?.dismiss()
    }

    override fun onResponse(call: Call<JSONObject>, response: Response<JSONObject>) {
        Timber.e("VerificationActivity onResponse Call: $call")
        Timber.e("VerificationActivity onResponse isSuccess: ${response.isSuccessful}")
        Timber.e("VerificationActivity onResponse Raw: ${response.raw()}")
        Timber.e("VerificationActivity onResponse Code: ${response.code()}")
        loadingDialog?.dialog?.dismiss()
        // An error answer means no code was sent, so the user stays here to try again.
        if (!response.isSuccessful) {
            // Shown only when the server answers with a non-success status; the toast appears
            // after the loading dialog has already been dismissed.
            HelperTools(this).toastStatus(getString(R.string.unexpected_error), Toast.LENGTH_LONG, ToastType.FAILURE)
            return
        }

        val intent = Intent(this, CheckOTPActivity::class.java)
        val bundle = Bundle()
        // The request is wrapped in a bundle under "verify_data", and that bundle is placed in the
        // intent under "verify_data_bundle".
        bundle.putParcelable("verify_data", verificationRequest)
        intent.putExtra("verify_data_bundle", bundle)
        // Request code 100 is the value onActivityResult checks for.
        startActivityForResult(intent, 100)
    }

    // Result of CheckOTPActivity, started with request code 100
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 100 && resultCode == RESULT_OK) {
            // The extra defaults to false when absent, so only an explicit true counts as a
            // successful verification.
            val isVerificationSuccess = data?.getBooleanExtra("response_is_successful", false)!!
            val responseCode = data!!.getStringExtra("response_code")
            val nationalNumber = data.getStringExtra("nationalNumber")
            val fullPhone = data.getStringExtra("fullPhone")

            if (isVerificationSuccess) {
                // The four values are copied into a fresh intent, so this activity's caller
                // receives the same keys CheckOTPActivity returned.
                val bundle = Bundle()
                bundle.putBoolean("response_is_successful", isVerificationSuccess)
                bundle.putString("response_code", responseCode)
                bundle.putString("nationalNumber", nationalNumber)
                bundle.putString("fullPhone", fullPhone)

                val intent = Intent()
                intent.putExtras(bundle)
                setResult(Activity.RESULT_OK, intent)
                finish()
                return
            }

        }

        // Reached for any other request code, a non-OK result, or a failed verification; the
        // incoming data is passed back unchanged, and the activity closes instead of offering
        // another attempt.
        setResult(Activity.RESULT_CANCELED, data)
        finish()
    }

    override fun onBackPressed() {
        // Back always ends the flow as cancelled with an empty intent, without calling the default
        // back handling.
        val intent = Intent()
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)
        initViews()
        findViewById<AppCompatButton>(R.id.verify_button).setOnClickListener {
            // The number is formatted again at click time, so the dialog shows what is currently
            // in the field, e.g. a typed national number plus the selected country code as one
            // "+"-prefixed string.
            val phoneUtil = PhoneNumberUtil.createInstance(this@VerificationActivity)
            val phoneNumberE164 = phoneUtil.format(
                countryCodePicker?.phoneNumber,
                PhoneNumberUtil.PhoneNumberFormat.E164
            )
            hideSoftKeyboard(view = it)
            showConfirmDialog(phoneNumberE164)
        }
    }
}
