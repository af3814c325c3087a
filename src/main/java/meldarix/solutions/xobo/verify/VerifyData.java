/*
 * Carries a phone verification request (country code, national number, full phone and an optional
 * code) both as the body sent to VerificationApi and as an Android Parcelable passed between
 * components. The SerializedName annotations give the JSON keys Gson uses for each field. Only the
 * code can change after construction, through setCode, and it takes part in equals and hashCode
 * like the other three fields.
 */
package meldarix.solutions.xobo.verify;

import java.util.Objects;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;


public final class VerifyData implements Parcelable {
    public static final Parcelable.Creator<VerifyData> CREATOR = new Creator();
    @SerializedName("country_code")
    private final String countryCode;
    @SerializedName("phone_number")
    private final String nationalNumber;
    @SerializedName("full_phone")
    private final String fullPhone;
    @SerializedName("verification_code")
    private String code;

    /**
     * Empty strings for the three phone fields and a null code.
     */
    public VerifyData() {
        this("", "", "", null);
    }

    public VerifyData(String countryCode, String nationalNumber, String fullPhone, String code) {
        this.countryCode = countryCode;
        this.nationalNumber = nationalNumber;
        this.fullPhone = fullPhone;
        this.code = code;
    }

    public final String getFullPhone() {
        return fullPhone;
    }

    public final String getNationalNumber() {
        return nationalNumber;
    }

    public final void setCode(String code) {
        this.code = code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof VerifyData) {
                VerifyData data = (VerifyData) other;
                if (Objects.equals(countryCode, data.countryCode) && Objects.equals(nationalNumber, data.nationalNumber)
                        && Objects.equals(fullPhone, data.fullPhone) && Objects.equals(code, data.code)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0; changing the code after the object is put in a hash-based
        // collection changes its hash.
        int result = countryCode != null ? countryCode.hashCode() : 0;
        result = 31 * result + (nationalNumber != null ? nationalNumber.hashCode() : 0);
        result = 31 * result + (fullPhone != null ? fullPhone.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VerifyData(countryCode=" + countryCode + ", nationalNumber=" + nationalNumber + ", fullPhone="
                + fullPhone + ", code=" + code + ")";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the four strings in a fixed order that createFromParcel reads back in the same
        // order; reordering either side silently swaps fields.
        parcel.writeString(countryCode);
        parcel.writeString(nationalNumber);
        parcel.writeString(fullPhone);
        parcel.writeString(code);
    }

    public static final class Creator implements Parcelable.Creator<VerifyData> {
        @Override
        public final VerifyData createFromParcel(Parcel in) {
            // Each readString call consumes the next value, so the argument order here matches the
            // write order: country code, national number, full phone, code.
            return new VerifyData(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public final VerifyData[] newArray(int size) {
            return new VerifyData[size];
        }
    }
}
