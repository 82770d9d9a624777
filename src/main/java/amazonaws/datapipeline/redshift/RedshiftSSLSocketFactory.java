/*
 * Builds an Apache HTTP SSL socket factory whose trust material is a keystore holding one CA
 * certificate read from a PEM file at a fixed path. The static getKeystore runs before the
 * superclass constructor, so any failure to read or parse the certificate surfaces from the
 * constructor as a TaskExecutionException.
 */
package amazonaws.datapipeline.redshift;

import amazonaws.datapipeline.taskrunner.TaskExecutionException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

import com.google.common.io.Files;

public class RedshiftSSLSocketFactory extends SSLSocketFactory {
			public RedshiftSSLSocketFactory() throws NoSuchAlgorithmException,
					KeyManagementException, KeyStoreException,
					UnrecoverableKeyException {
				super(getKeystore());
			}
			private static KeyStore getKeystore() {

				File pemFile = new File("/rhel5pdi/home/exampleuser/workspace/exampleuser-datapipeline/src/SetlRemoteRunner/resources/redshift-ssl-ca-cert.pem");
				InputStream inputStream = null;
				try {
					KeyStore ks = KeyStore.getInstance(KeyStore
							.getDefaultType());

					inputStream = Files
							.newInputStreamSupplier(pemFile)
							.getInput();

					// Loading with a null stream and password initialises an empty keystore;
					// setCertificateEntry throws on a keystore that was never loaded.
					ks.load(null, null);
					ks.setCertificateEntry("alias",CertificateFactory.getInstance(
							"X509").generateCertificate(inputStream));
					return ks;
				} catch (Exception ex) {
					throw new TaskExecutionException(
							"Could not setup keystore for setting up SSL connection to Redshift cluster",
							ex);
				} finally {
					// The stream is closed whether or not the keystore was built, and a close
					// failure is dropped so it cannot replace the result or the original error.
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							// Ignore
						}
					}
				}
			}
}
