package meldarix.solutions.xobo.verify;

import org.json.JSONObject;

import p.a0.Body;
import p.a0.Headers;
import p.a0.POST;
import p.Call;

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
