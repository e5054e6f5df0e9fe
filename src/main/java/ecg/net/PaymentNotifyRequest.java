/*
 * Reports a store purchase to the "payment_notify" endpoint. It sends the phone and app
 * description, the request and client ids, and the order details. The reply is wrapped, with the
 * same request id and purchase, into a PaymentResult.
 */
package ecg.net;

import android.util.Log;

import app.ble.payment.PaymentResult;

import dongle.transport.HttpFetcher;

import ecg.web.HttpMethod;

import java.net.HttpURLConnection;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.transport.util.WebRequestException;
import ru.ixrevia.transport.services.PurchaseInfo;

public class PaymentNotifyRequest extends BaseDongleRequest {
    private final String requestId;
    private final String clientId;
    public final PurchaseInfo purchase;
    private final String pushToken;

    public PaymentNotifyRequest(String requestId, String clientId, String pushToken, PurchaseInfo purchase) {
        super(HttpFetcher.getInstance().client, "payment_notify", HttpMethod.Post);
        this.requestId = requestId;
        this.purchase = purchase;
        this.pushToken = pushToken;
        this.clientId = clientId;
    }

    @Override
    protected Request createRequest() {
        try {
            // Any JSONException skips the remaining fields and is only logged; the request is
            // still sent.
            json.put("device", buildDeviceJson(pushToken, false));
            json.put("requestId", requestId);
            json.put("clientid", clientId);
            json.put("purchase", buildPurchaseJson(purchase));
        } catch (JSONException e) {
            Log.e("ECGDongleNetRequest", "createRequest: ", e);
        }
        return super.createRequest();
    }

    private JSONObject buildPurchaseJson(PurchaseInfo purchase) throws JSONException {
        JSONObject jso = new JSONObject();
        jso.put("in_app_purchase", purchase.getInAppPurchase());
        jso.put("order_id", purchase.getOrderId());
        jso.put("purchase_token", purchase.getToken());
        // The three purchase fields go out under the server's snake_case keys.
        return jso;
    }

    @Override
    protected boolean isResponseOk(String content, int status) {
        // A 200 with any non-null "result" value passes, whatever that value is; a body that is
        // not JSON fails.
        if (status != HttpURLConnection.HTTP_OK)
            return false;

        try {
            JSONObject json = new JSONObject(content);
            return !json.isNull("result");
        } catch (JSONException e) {
            Log.e("ECGDongleNetRequest", "isResponseOk: ", e);
        }
        return false;
    }

    @Override
    protected Exception parseError(String content, int status) {
        // The body is ignored, so every failure reports the same generic message.
        return new WebRequestException("error");
    }

    @Override
    protected PaymentResult parseResult(String content, int status) throws JSONException {
        // The whole reply object is passed on, so PaymentResult decides what to read from it.
        return new PaymentResult(requestId, purchase, new JSONObject(content));
    }
}
