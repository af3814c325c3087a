/*
 * Shows a welcome screen whose verify button opens VerificationActivity for a result, and whose
 * terms sentence links to WebActivity. When verification comes back successful, the four result
 * extras are copied into a new intent and returned as RESULT_OK; any other outcome, including a
 * back press, finishes with RESULT_CANCELED. View lookups go through a lazily built id-to-view
 * map.
 */
package meldarix.solutions.xobo.verify;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import java.util.Objects;
import java.util.HashMap;


import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.ViewIds;
import meldarix.solutions.xobo.activities.WebActivity;

public final class WelcomeVerifyActivity extends AppCompatActivity {
    /**
     * Maps view ids to the views found by findCachedView; it is created on first use.
     */
    private HashMap viewCache;

    private final void setupTermsText() {
        // A space is added to text1 so the two parts stay separated when they are joined.
        String text1 = getString(R.string.welcome_terms_text1) + " ";
        String text2 = getString(R.string.welcome_terms_text2);
        SpannableString spanText = new SpannableString(text1 + text2);
        // Makes the terms part of the text a link to the web page
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View widget) {
                WelcomeVerifyActivity.this.openWebActivity();
            }

            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                // Sets the background colour to 0 after the default drawing state is applied, and
                // forces the link colour.
                ds.bgColor = 0;
                ds.setColor(Color.parseColor("#016823"));
            }
        };
        // The span covers exactly text2. For example, text1 of length 9 and text2 of length 5 give
        // the range 9 to 14.
        spanText.setSpan(clickableSpan, text1.length(), text1.length() + text2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView termsView = (TextView) this.findCachedView(ViewIds.textView11);
        termsView.setText(spanText);
        // LinkMovementMethod routes taps to the ClickableSpan; without it the link text does not
        // respond to clicks.
        termsView.setMovementMethod(LinkMovementMethod.getInstance());
        termsView.setHighlightColor(Color.BLACK);
        termsView.setTextColor(Color.BLACK);
    }

    private final void openWebActivity() {
        this.startActivity(new Intent(this, WebActivity.class));
        this.overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
    }

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // A null lookup result is stored but not treated as a hit, so a missing id is searched
        // again on every call.
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2450 is the request code used to start VerificationActivity
        if (requestCode == 2450 && resultCode == RESULT_OK) {
            // data must be present when the result is OK; a null intent leaves successExtra null,
            // and requireNonNull then throws a NullPointerException.
            Boolean successExtra = data != null ? data.getBooleanExtra("response_is_successful", false) : null;
            Objects.requireNonNull(successExtra);
            boolean isSuccess = successExtra;
            String responseCode = data.getStringExtra("response_code");
            String nationalNumber = data.getStringExtra("nationalNumber");
            String fullPhone = data.getStringExtra("fullPhone");
            if (isSuccess) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("response_is_successful", isSuccess);
                resultIntent.putExtra("response_code", responseCode);
                resultIntent.putExtra("nationalNumber", nationalNumber);
                resultIntent.putExtra("fullPhone", fullPhone);
                this.setResult(RESULT_OK, resultIntent);
                this.finish();
                return;

            }
        }

        // Reached for other request codes, non-OK results and unsuccessful verification; the
        // incoming data, possibly null, is passed back unchanged.
        this.setResult(RESULT_CANCELED, data);
        this.finish();
    }

    public void onBackPressed() {
        this.setResult(RESULT_CANCELED, new Intent());
        this.finish();
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setupTermsText and the button lookup, since both find views in this
        // layout.
        this.setContentView(R.layout.activity_welcome_verify);

        this.setupTermsText();
        ((AppCompatButton) this.findCachedView(ViewIds.verifyButton)).setOnClickListener((OnClickListener) (new OnClickListener() {
            public final void onClick(View it) {
                Intent startVerifyIntent = new Intent(WelcomeVerifyActivity.this, VerificationActivity.class);
                // The result arrives in onActivityResult under the same request code, 2450.
                WelcomeVerifyActivity.this.startActivityForResult(startVerifyIntent, 2450);
            }
        }));
    }
}
