/*
 * Collects a six-digit code, attaches it to the VerifyData passed in by the launching intent, and
 * posts it through Retrofit to a verification endpoint, with the activity itself serving as the
 * callback. A valid tap stores the code, hides the keyboard, starts a 90-second countdown label
 * and sends the request. Any response, whatever its HTTP status, finishes with RESULT_OK carrying
 * the status and phone fields. A failed call, a JSONException or the back button finishes with
 * RESULT_CANCELED.
 */
package meldarix.solutions.xobo.verify

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.chaos.view.PinView
import meldarix.solutions.xobo.R
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import timber.log.Timber
import retrofit2.converter.gson.GsonConverterFactory

class CheckOTPActivity : AppCompatActivity(), Callback<JSONObject> {

  private var pinView: PinView? = null
  private var verifyData: VerifyData? = null
  private var delayText: TextView? = null

  private fun hideKeyboard(v: View) {
    try {
      val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      imm.hideSoftInputFromWindow(v.windowToken, 0)
    } catch (e: Exception) {
    }
  }

  private fun bindViews() {
    pinView = findViewById(R.id.otp_pin_view)
    delayText = findViewById(R.id.verify_message_delay)
    // The label starts as the zero-second text and stays hidden until startCountdown shows it.
    delayText?.text = String.format(resources.getString(R.string.please_wait_while_getting_verification_code), "0", resources
      .getString(R.string.please_wait_while_getting_verification_code_second))
    delayText?.visibility = View.INVISIBLE
  }

  private fun startCountdown() {
    runOnUiThread {
      val verifyButton: AppCompatButton = findViewById(R.id.verify_button)
      verifyButton.isEnabled = false
      delayText?.visibility = View.VISIBLE
      // This runs 90 seconds with one-second ticks and drives only the label. The button is
      // re-enabled by the delayed Handler in sendVerification over the same span.
      object : CountDownTimer(90000L, 1000L) {

        override fun onFinish() {
          delayText?.visibility = View.INVISIBLE
        }

        override fun onTick(millisUntilFinished: Long) {
          // Integer division truncates to whole seconds: 89999 ms gives 89 and the plural unit,
          // while 1500 ms gives 1 and the singular unit, since h > 1 is false.
          val h = millisUntilFinished / 1000;

          val second = if (h > 1) {
            resources.getString(R.string.please_wait_while_getting_verification_code_seconds)
          } else {
            resources.getString(R.string.please_wait_while_getting_verification_code_second)
          }
          runOnUiThread {
            // Once the remaining time truncates to zero, the label is hidden before the last text
            // update.
            if (h == 0L) {
              delayText?.visibility = View.INVISIBLE
            }
            delayText?.text =
              String.format(resources.getString(R.string.please_wait_while_getting_verification_code), h.toString(), second)
          }
        }
      }.start()
      Timber.i("Disable verify_button for 90000 milliseconds")
    }
  }

  private fun sendVerification() {
    val verifyButton: AppCompatButton = findViewById(R.id.verify_button)
    verifyButton.isEnabled = false
    // The button comes back after a fixed 90 s, independent of whether or when a response arrives.
    Handler().postDelayed({
      val verifyButton: AppCompatButton = findViewById(R.id.verify_button)
      verifyButton.isEnabled = true
      Timber.i("Enable verify_button after 90000 milliseconds")
    }, 90000L)

    // Callbacks are posted to the main looper, so onResponse and onFailure can set the result and
    // finish the activity directly.
    val retrofit: Retrofit = Retrofit.Builder().baseUrl(VerificationApi.baseUrl())
      .callbackExecutor(Handler(Looper.getMainLooper())::post)
      .addConverterFactory(GsonConverterFactory.create()).build()

    val verification: VerificationApi = retrofit.create(VerificationApi::class.java)
    try {
      // No request is sent if verifyData is null.
      verifyData?.let {
        verification.checkVerification(it).enqueue(this)
      }
    } catch (jsonE: JSONException) {
      jsonE.printStackTrace()
      Timber.e("CheckOTPActivity JSONException: $Unit")
      setResult(RESULT_CANCELED, Intent())
      finish()
    }
  }

  /**
   * This is reached on network or conversion errors rather than HTTP error codes, and it cancels
   * the result.
   */
  override fun onFailure(call: Call<JSONObject>, t: Throwable) {
    Timber.e("CheckOTPActivity onFailure: $call")
    Timber.e("CheckOTPActivity onFailure: ${t.message}")
    setResult(RESULT_CANCELED, Intent())
    finish()
  }

  override fun onBackPressed() {
    setResult(RESULT_CANCELED, Intent())
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(meldarix.solutions.xobo.R.layout.activity_check_otp)
    bindViews()
    // The launching intent must carry the bundle "verify_data_bundle" with the parcelable
    // "verify_data", because the non-null cast throws when either is absent.
    verifyData = intent.getBundleExtra("verify_data_bundle")?.getParcelable("verify_data") as VerifyData
    findViewById<AppCompatButton>(R.id.verify_button).setOnClickListener { v ->
      if (pinView?.text?.toString()?.isNotEmpty()!! && pinView?.text?.toString()?.length == 6) {
        verifyData?.setCode(pinView?.text?.toString())
        //region Hide keyboard
        hideKeyboard(v)
        //endregion
        startCountdown()
        sendVerification()
      }
    }
  }

  override fun onResponse(call: Call<JSONObject>, response: Response<JSONObject>) {
    Timber.e("CheckOTPActivity onResponse Call: $call")
    Timber.e("CheckOTPActivity onResponse isSuccess: ${response.isSuccessful}")
    Timber.e("CheckOTPActivity onResponse Raw: ${response.raw()}")
    Timber.e("CheckOTPActivity onResponse Code: ${response.code()}")
    val returnIntent = Intent()
    // The caller reads success from this flag, since RESULT_OK is set for every response.
    returnIntent.putExtra("response_is_successful", response.isSuccessful)
    // The status is sent as text, for example 200 becomes "200".
    returnIntent.putExtra("response_code", response.code().toString())
    returnIntent.putExtra("nationalNumber", verifyData?.nationalNumber)
    returnIntent.putExtra("fullPhone", verifyData?.fullPhone)
    setResult(RESULT_OK, returnIntent)
    finish()
  }

}
