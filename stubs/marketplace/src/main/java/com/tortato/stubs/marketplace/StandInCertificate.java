package com.tortato.stubs.marketplace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The self-signed certificate the stand-ins serve HTTPS with, for the outside host names the code
 * and its libraries call (pointed at this machine by the hosts file stubs/stand-in-hosts). It is
 * made with the JDK's keytool when first needed, in a PKCS12 key store that also serves as the
 * clients' trust store.
 */
public final class StandInCertificate {

    public static final String PASSWORD = "changeit";
    private static final String NAMES = "SAN=dns:api-stage.garlevel.com,dns:api.microsofttranslator.com,"
            + "dns:datamarket.accesscontrol.windows.net,dns:localhost,ip:127.0.0.1";

    private StandInCertificate() {
    }

    /**
     * The key store in the given folder, made there if it isn't yet.
     */
    public static File keyStore(File folder) throws IOException, InterruptedException {
        File keyStore = new File(folder, "stand-in.p12");
        if (!keyStore.isFile()) {
            folder.mkdirs();
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", NAMES,
                    "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        }
        return keyStore;
    }

    /**
     * Makes this JVM's HTTPS clients trust the stand-ins; call it before the first HTTPS request.
     */
    public static void trust(File keyStore) {
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public static SSLContext serverContext(File keyStore) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
