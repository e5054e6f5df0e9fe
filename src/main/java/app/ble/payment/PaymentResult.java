/*
 * Turns the JSON "result" field of a payment reply into a status. "paid" maps to Paid, "unpaid" to
 * Unpaid, and any other value to Unknown. If "result" is missing, getString throws JSONException.
 */
package app.ble.payment;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.transport.services.Service;

public class PaymentResult {
    public final String transactionId;
    public final Service service;
    public final PaymentStatus status;

    public PaymentResult(String transactionId, Service service, JSONObject json) throws JSONException {
        this.transactionId = transactionId;
        this.service = service;
        String r = json.getString("result");
        // The match is case-sensitive, so "Paid" maps to Unknown.
        status = "paid".equals(r) ? PaymentStatus.Paid :
                ("unpaid".equals(r) ? PaymentStatus.Unpaid : PaymentStatus.Unknown);
    }

    public enum PaymentStatus {
        Paid,
        Unpaid,
        Unknown
    }
}
