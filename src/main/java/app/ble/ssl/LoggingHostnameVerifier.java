package app.ble.ssl;

import android.util.Log;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import ru.ixrevia.ecgdongle.transport.util.MySSLPeerUnverifiedException;

/**
 * Without a delegate, the host must exactly match a certificate common name, ignoring case. A
 * failure throws only when errorLog is non-null; otherwise verify returns false.
 */
public class LoggingHostnameVerifier implements HostnameVerifier {

    final HostnameVerifier delegate;
    final StringBuilder errorLog;

    public LoggingHostnameVerifier(HostnameVerifier delegate, StringBuilder errorLog) {
        this.delegate = delegate;
        this.errorLog = errorLog;
    }

    /**
     * Splits the subject on "CN=" and removes commas. For "CN=host.example" the result is ["",
     * "host.example"].
     */
    private static String[] splitCommonNames(X509Certificate cert) {
        String principalString = cert.getSubjectX500Principal().toString();
        String[] names = principalString.split("CN=");

        for(int i = 0; i < names.length; i++) {
            names[i] = names[i].replaceAll(",", "");
        }
        return names;
    }

    /**
     * Returns null when the first peer certificate is not X.509 or the peer is unverified.
     */
    private String peerPrincipal(SSLSession session) {
        try {
            Certificate cert = session.getPeerCertificates()[0];
            if (cert instanceof X509Certificate){
                return ((X509Certificate) cert).getSubjectX500Principal().toString();
            }
        } catch (SSLPeerUnverifiedException e) {
            Log.e("hostVerify", e.getMessage(), e);
        }
        return null;
    }

    private boolean matchesCommonName(String host, SSLSession session){
        try
        {
            if (session.getPeerCertificates()[0] instanceof X509Certificate)
            {
                String[] names = splitCommonNames((X509Certificate) session.getPeerCertificates()[0]);
                host = host.toLowerCase();
                if (names != null) {
                    for(String name : names){
                        if(host.equals(name.toLowerCase())){
                            return true;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("hostVerify", ex.getMessage(), ex);
            //Ignore
        }
        return false;
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        final boolean verify = delegate == null? matchesCommonName(host, session) : delegate.verify(host, session);
        if (!verify && errorLog != null)
        {
            // The message is both appended to errorLog and carried by the thrown exception.
            String m = String.format("error verifying host name %s, principals = %s\n", host, peerPrincipal(session));
            errorLog.append(m);
            throw new MySSLPeerUnverifiedException(m);
        }
        return verify;
    }
}
