// Stand-in for the CountryCodePicker widget (com.rilixtech, not served): shows the chosen country's calling code
// (Benin, +229, unless the layout's android:text names another region such as "FR"); the phone number is read
// from the registered text field with libphonenumber, and the validity listener hears about every change.
package com.rilixtech.widget.countrycodepicker;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

public class CountryCodePicker extends AppCompatTextView {
    private final PhoneNumberUtil phoneUtil;
    private final String region;
    private TextView phoneNumberView;
    private PhoneNumberInputValidityListener validityListener;

    public interface PhoneNumberInputValidityListener {
        void onFinish(CountryCodePicker ccp, boolean isValid);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        phoneUtil = PhoneNumberUtil.createInstance(context);
        region = getText().length() == 2 ? getText().toString().toUpperCase() : "BJ";
        setText("+" + getSelectedCountryCode());
    }

    public String getSelectedCountryCode() {
        return String.valueOf(phoneUtil.getCountryCodeForRegion(region));
    }

    public void registerPhoneNumberTextView(TextView textView) {
        phoneNumberView = textView;
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (validityListener != null) {
                    Phonenumber.PhoneNumber number = getPhoneNumber();
                    validityListener.onFinish(CountryCodePicker.this, number != null && phoneUtil.isValidNumber(number));
                }
            }
        });
    }

    public void setPhoneNumberInputValidityListener(PhoneNumberInputValidityListener listener) {
        validityListener = listener;
    }

    /** The registered field's number in the chosen country, or null when it cannot be read as one. */
    public Phonenumber.PhoneNumber getPhoneNumber() {
        try {
            return phoneUtil.parse(phoneNumberView != null ? phoneNumberView.getText().toString() : "", region);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
