/*
 * Chooses the trust policy for the I/O thread's TLS connections and returns a socket factory from
 * a new TLS SSLContext. buildSocketFactory takes one of three paths. With skipPinning it installs
 * TrustAllManager. Otherwise loadCertificates parses the given certificates into an in-memory key
 * store, which becomes the trust source through the default TrustManagerFactory. When no store
 * results, or the factory fails, trustManagers stays null and the platform default applies.
 */
package unnamed;

import com.milatro.network.tcpclient.MilatroCertificate;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the TLS socket factory of IoThread. With skipPinning every server certificate is
 * accepted. Otherwise the given certificates are the trusted ones, or the platform's default trust
 * when none can be read.
 */
public final class SocketFactoryBuilder {
    /**
     * Certificates to trust in place of the default trust. null or empty means the default is
     * used.
     */
    public final List<MilatroCertificate> certificates;
    public final boolean skipPinning;

    public SocketFactoryBuilder(List<MilatroCertificate> certificates, boolean skipPinning) {
        this.certificates = certificates;
        this.skipPinning = skipPinning;
    }

    public SSLSocketFactory buildSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        TrustManager[] trustManagers = null;
        if (skipPinning) {
            // On this path the certificates list is never read.
            trustManagers = new TrustManager[]{new TrustAllManager()};
        } else {
            KeyStore keyStore = loadCertificates();
            if (keyStore != null) {
                try {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // A factory initialised with this store takes its certificates as the trust
                    // anchors, so a server chain has to lead to one of them.
                    factory.init(keyStore);
                    trustManagers = factory.getTrustManagers();
                } catch (KeyStoreException ex) {
                    Logger.getLogger(SocketFactoryBuilder.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        // Null trust managers make the context use the default trust.
        sslContext.init(null, trustManagers, null);
        return sslContext.getSocketFactory();
    }

    /**
     * Returns a key store holding every readable certificate, or null when there is none.
     * Certificates without a stream are skipped.
     */
    public KeyStore loadCertificates() {
        if (certificates == null || certificates.isEmpty()) {
            return null;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty store. Without it, setCertificateEntry would throw
            // because the store is not initialised.
            keyStore.load(null, null);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            int count = 0;
            for (MilatroCertificate certificate : certificates) {
                if (certificate == null || certificate.inputStream == null) {
                    continue;
                }
                try {
                    X509Certificate x509 = (X509Certificate) certificateFactory.generateCertificate(certificate.inputStream);
                    // Aliases count only successful entries, so they have no gaps. For three
                    // certificates with the second unreadable, the entries are ca0 and ca1.
                    keyStore.setCertificateEntry("ca" + count, x509);
                    count++;
                } catch (CertificateException ex) {
                    Logger.getLogger(SocketFactoryBuilder.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // When nothing could be parsed the store is empty, so null is returned and the caller
            // uses default trust instead of an empty trust set.
            return count > 0 ? keyStore : null;
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException ex) {
            Logger.getLogger(SocketFactoryBuilder.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    // Accepts every certificate chain, for servers whose certificate is not checked.
    public static final class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
