/*
 * Runs the app's server requests against EcgServerStandIn. It checks the JSON each request sends,
 * kept in server.received in arrival order, how answers become results, and how error answers
 * become WebRequestException. It also checks HttpFetcher's timeouts, and LoggingHostnameVerifier
 * against certificates served over TLS by a MockWebServer.
 */
package ecg.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.UUID;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ble.payment.PaymentResult;
import app.ble.ssl.LoggingHostnameVerifier;
import channels.ChannelFilters;
import device.settings.DeviceSettings;
import device.settings.SettingsV2;
import dongle.transport.HttpFetcher;
import ecg.device.DeviceInfo;
import ecg.device.DeviceType;
import ecg.location.GeoPosition;
import ecg.location.LocationStore;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import ru.ixrevia.ecgdongle.model.ClientInfo;
import ru.ixrevia.ecgdongle.model.InfoMessage;
import ru.ixrevia.ecgdongle.model.research.ResearchEcgDongle;
import ru.ixrevia.ecgdongle.transport.util.WebRequestException;
import ru.ixrevia.transport.services.PurchaseInfo;
import standin.EcgServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final EcgServerStandIn server;

    public ServerRequestsTest() throws Exception {
        server = new EcgServerStandIn();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private static ResearchEcgDongle research(GeoPosition position) {
        DeviceInfo info = new DeviceInfo(new UUID(7, 9), 0, 0, 0, 2, DeviceType.UsbV2);
        ResearchEcgDongle research = new ResearchEcgDongle(3);
        // The true given to ChannelFilters is sent as demo: true, and the device UUID as the
        // device's serialnum.
        research.setChannelFilters(new ChannelFilters(new DeviceSettings(new SettingsV2(info, 100, false), info), true));
        research.setLocation(position);
        return research;
    }

    @Test
    public void fetchesInfoMessages() throws Exception {
        // With no messages queued the answer is an empty array. The second request's body,
        // received.get(1), carries the platform.
        assertEquals(0, ((InfoMessage[]) new InformationRequest("t").execute()).length);
        server.messages.add(new JSONObject().put("id", "1").put("title", "News"));
        InfoMessage[] messages = (InfoMessage[]) new InformationRequest("t").execute();
        assertEquals("News", messages[0].title);
        assertEquals("android", server.received.get(1).getJSONObject("device").getString("platform"));
    }

    @Test
    public void reportsAFinishedResearch() throws Exception {
        // When the research has no position, the one kept in LocationStore is sent, with the
        // stored country "ru" sent as "RU".
        LocationStore.getState(context).store(new GeoPosition(55.7, 37.6, 150, 20, "network"), "ru");
        String id = (String) new MeasurementNotifyRequest(context, research(null), new ClientInfo(null, "t")).execute();

        assertEquals("m1", id);
        JSONObject sent = server.received.get(0);
        assertEquals(55.7, sent.getJSONObject("personal").getJSONObject("position").getDouble("latitude"), 0);
        assertEquals("RU", sent.getJSONObject("personal").getJSONObject("position").getString("country"));
        // A ClientInfo with a null client id is sent as an empty clientid.
        assertEquals("", sent.getString("clientid"));
        assertTrue(sent.getBoolean("demo"));
        assertEquals(new UUID(7, 9).toString(), sent.getJSONArray("devices").getJSONObject(0).getString("serialnum"));
        assertEquals("ECG Dongle", sent.getJSONArray("devices").getJSONObject(0).getString("source"));

        new MeasurementNotifyRequest(context, research(new GeoPosition(1, 2, 3, 4, "gps")), new ClientInfo("c", "t")).execute();
        // When the research carries its own position, that one is sent instead of the stored one:
        // latitude 1.0 rather than 55.7.
        assertEquals(1.0, server.received.get(1).getJSONObject("personal").getJSONObject("position").getDouble("latitude"), 0);
    }

    @Test
    public void reportsAPurchase() throws Exception {
        PurchaseInfo purchase = new PurchaseInfo("none", "full", "o1", "token");
        PaymentResult unpaid = (PaymentResult) new PaymentNotifyRequest("r1", "c", "t", purchase).execute();
        assertEquals(PaymentResult.PaymentStatus.Unpaid, unpaid.status);
        server.paid = true;
        PaymentResult paid = (PaymentResult) new PaymentNotifyRequest("r2", "c", "t", purchase).execute();
        assertEquals(PaymentResult.PaymentStatus.Paid, paid.status);
        assertEquals("r2", paid.transactionId);
        assertEquals("o1", server.received.get(1).getJSONObject("purchase").getString("order_id"));
    }

    @Test
    @Config(qualifiers = "ru")
    public void registersAndUpdatesPushTokens() throws Exception {
        assertEquals(Boolean.TRUE, new PushTokenRegisterRequest("t1", context).execute());
        assertEquals("RU", server.received.get(0).getString("language"));
        assertEquals("t1", server.received.get(0).getString("push_token"));

        assertEquals(Boolean.TRUE, new PushTokenChangedRequest("r", "c", "t2").execute());
        assertEquals(Boolean.TRUE, new PushTokenUpdateRequest("c", "t3", "t2").execute());
        // received.get(2) is the update request, whose third argument is sent as the old token.
        assertEquals("none", server.received.get(2).getString("store_services"));
        assertEquals("t2", server.received.get(2).getString("push_token_old"));
    }

    @Test
    public void fetchesAUrl() throws Exception {
        OkHttpClient client = HttpFetcher.getInstance().client;
        assertEquals(15000, client.connectTimeoutMillis());
        assertEquals(60000, client.readTimeoutMillis());
        assertTrue(HttpFetcher.getInstance().fetchUrl(server.url("/ecg/none")).contains("unknown endpoint"));
    }

    @Test
    public void verifiesHostNamesAgainstTheCertificate() throws Exception {
        HeldCertificate localhost = new HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build();
        HeldCertificate other = new HeldCertificate.Builder().commonName("ecg.example").addSubjectAlternativeName("ecg.example").build();
        // The client in call() trusts exactly the served certificate, so only the host name check
        // can make a call fail. A certificate naming localhost passes.
        assertTrue(call(localhost, null));
        // the common name among the subject's other attributes, or an alternative name alone
        assertTrue(call(new HeldCertificate.Builder().commonName("localhost").organizationalUnit("ECG").build(), null));
        assertTrue(call(new HeldCertificate.Builder().commonName("ecg.example").addSubjectAlternativeName("localhost").build(), null));

        StringBuilder log = new StringBuilder();
        try {
            // With a log given, a mismatch is written to the log and surfaces as a
            // RuntimeException. fail throws an AssertionError, which the catch does not take.
            call(other, log);
            fail("a certificate for another host was accepted");
        } catch (RuntimeException expected) {
            assertTrue(log.toString().startsWith("error verifying host name localhost, principals = CN=ecg.example"));
        }
        // Without a log, the same certificate makes the call end in SSLPeerUnverifiedException,
        // which OkHttp raises when the host name verifier returns false, so call() returns false.
        assertFalse(call(other, null));
    }

    private static boolean call(HeldCertificate certificate, StringBuilder log) throws Exception {
        // Try-with-resources shuts the TLS server down after each call, and the response is closed
        // as soon as it arrives.
        try (MockWebServer tls = new MockWebServer()) {
            tls.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
            tls.enqueue(new MockResponse().setBody("ok"));
            HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
            OkHttpClient client = new OkHttpClient.Builder()
                    .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager())
                    .hostnameVerifier(new LoggingHostnameVerifier(null, log))
                    .build();
            try {
                client.newCall(new Request.Builder().url(tls.url("/")).build()).execute().close();
                return true;
            } catch (javax.net.ssl.SSLPeerUnverifiedException e) {
                return false;
            }
        }
    }

    @Test
    public void turnsErrorAnswersIntoExceptions() throws Exception {
        try {
            // A ClientInfo without a token is answered with error code 1. Each fail is an
            // AssertionError, which the catch blocks for WebRequestException do not take.
            new MeasurementNotifyRequest(context, research(null), new ClientInfo("c", null)).execute();
            fail("a measurement from no known client was accepted");
        } catch (WebRequestException e) {
            assertEquals(1, e.getErrorCode());
        }
        try {
            // A purchase without a token is rejected with the message "error".
            new PaymentNotifyRequest("r", "c", "t", new PurchaseInfo("none", "full", "o", null)).execute();
            fail("a payment with no token was accepted");
        } catch (WebRequestException e) {
            assertEquals("error", e.getMessage());
        }
        try {
            // An empty push token is rejected with "no token".
            new PushTokenRegisterRequest("", context).execute();
            fail("an empty token was registered");
        } catch (WebRequestException e) {
            assertEquals("no token", e.getMessage());
        }
    }
}
