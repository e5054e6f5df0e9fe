package app.ble.ssl;

import android.util.Log;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

import ru.ixrevia.ecgdongle.transport.util.MySSLPeerUnverifiedException;

/**
 * Without a delegate, the host must exactly match, ignoring case, a DNS alternative name of the
 * certificate or, where it has none, a common name of its subject. A failure throws only when
 * errorLog is non-null; otherwise verify returns false.
 */
public class LoggingHostnameVerifier implements HostnameVerifier {

    final HostnameVerifier delegate;
    final StringBuilder errorLog;

    public LoggingHostnameVerifier(HostnameVerifier delegate, StringBuilder errorLog) {
        this.delegate = delegate;
        this.errorLog = errorLog;
    }

    /**
     * The certificate's DNS alternative names or, where it has none, the subject's common names.
     * The subject is split into its attributes in the RFC 2253 form, which escapes a separator
     * inside a value; other attributes give "". For "CN=host.example,O=Org" the result is
     * ["host.example", ""].
     */
    private static String[] splitCommonNames(X509Certificate cert) throws CertificateParsingException {
        List<String> alternativeNames = new ArrayList<>();
        if (cert.getSubjectAlternativeNames() != null) {
            for (List<?> name : cert.getSubjectAlternativeNames()) {
                if (Integer.valueOf(2).equals(name.get(0))) {
                    alternativeNames.add((String) name.get(1));
                }
            }
        }
        if (!alternativeNames.isEmpty()) {
            return alternativeNames.toArray(new String[0]);
        }
        String principalString = cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
        String[] names = principalString.split("(?<!\\\\)[,+]");

        for(int i = 0; i < names.length; i++) {
            names[i] = names[i].startsWith("CN=") ? names[i].substring(3) : "";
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
