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
    @Headers({"Content-Type: application/json"})
    @POST("start")
    Call<JSONObject> startVerification(@Body VerifyData data);

    @Headers({"Content-Type: application/json"})
    @POST("check")
    Call<JSONObject> checkVerification(@Body VerifyData data);
}
