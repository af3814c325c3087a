package meldarix.solutions.xobo.verify;

import org.json.JSONObject;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.Call;

/**
 * Paths are relative to the base URL. Both calls post a VerifyData as JSON and return the JSON
 * reply.
 */
public interface VerificationApi {
    /** The server's base URL: the system property xobo.verify.url when set, the production server else. */
    static String baseUrl() {
        return System.getProperty("xobo.verify.url", "https://verify-api.example/");
    }

    @Headers({"Content-Type: application/json"})
    @POST("start")
    Call<JSONObject> startVerification(@Body VerifyData data);

    @Headers({"Content-Type: application/json"})
    @POST("check")
    Call<JSONObject> checkVerification(@Body VerifyData data);
}
