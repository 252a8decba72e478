/*
 * Sends a list of form items as an HTTPS POST on a background thread and hands the reply text back
 * through a Handler. execute submits one AsyncCallable, whose run calls InviaDati to build a TLS
 * context trusting one bundled certificate, write the items joined by ampersands and read the
 * response. notifyResult then posts the text to the handler, which stores it in the
 * SubmitDatiCompleted listener and invokes it. Success returns the body, which may be empty; every
 * failure returns a string starting with Error:.
 */
package it.bralelor.vaxeffect;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SubmitDatiThread
{
    private final ExecutorService executor;
    private final Handler resultHandler;
    private final SubmitDatiCompleted<String> listener;
    private final List<DatoDaInviare> lista_dati;
    private final Context context;
    private final String url_string;

    public SubmitDatiThread(SubmitDatiCompleted<String> listener, String url_string, List<DatoDaInviare> lista_dati, Context context, Handler resultHandler)
    {
        this.resultHandler = resultHandler;

        this.listener = listener;
        this.lista_dati = lista_dati;
        this.context = context;
        this.url_string = url_string;

        this.executor = Executors.newFixedThreadPool(10);
    }

    /**
     * Shutting down right after submitting lets the queued task finish while refusing new ones, so
     * each instance sends once and a second execute throws RejectedExecutionException.
     */
    public void execute()
    {
        executor.execute(new AsyncCallable(listener, lista_dati, url_string, context, resultHandler));
        executor.shutdown();
    }

    /**
     * Holds the same references as its outer object; being static, it keeps no hidden link to a
     * SubmitDatiThread instance.
     */
    public static class AsyncCallable implements Runnable
    {

        private final Handler resultHandler;
        private final SubmitDatiCompleted<String> listener;
        private final List<DatoDaInviare> lista_dati;
        private final Context context;
        private final String url_string;

        public AsyncCallable(SubmitDatiCompleted<String> listener, List<DatoDaInviare> lista_dati, String url_string, Context context, Handler resultHandler)
        {
            this.resultHandler = resultHandler;
            this.listener = listener;
            this.lista_dati = lista_dati;
            this.context = context;
            this.url_string = url_string;
        }

        @Override
        public void run()
        {
            // The blocking network call runs on the executor thread; only the delivery of its
            // result goes through the handler.
            notifyResult(InviaDati(), listener, resultHandler);
        }

        private void notifyResult(String result, SubmitDatiCompleted<String> listener, Handler resultHandler)
        {
            // The posted lambda runs on the handler's looper; setResult must come before call so
            // the listener reads this request's result.
            resultHandler.post(() ->
            {
                listener.setResult(result);
                listener.call();
            });
        }

        /**
         * Builds a TLS context whose only trust anchor is the certificate stored in the app
         * assets, so the server must present a chain to it. On any of the listed exceptions it
         * prints the trace and returns null.
         */
        private SSLContext GetSSLContext()
        {
            SSLContext sslContext = null;
            try
            {
                // Load CAs from an InputStream
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = new BufferedInputStream(context.getAssets().open("hidoc_qlslab_dismeq_bralelor_it_cert.cer"));
                Certificate ca;
                try
                {
                    ca = cf.generateCertificate(caInput);
                    System.out.println("ca=" + ( (X509Certificate) ca ).getSubjectDN());
                }
                finally
                {
                    caInput.close();
                }
                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore trust_key_store = KeyStore.getInstance(keyStoreType);
                // Loading with a null stream and password creates an empty key store, which must
                // happen before any entry can be set.
                trust_key_store.load(null, null);
                trust_key_store.setCertificateEntry("ca", ca);
                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(trust_key_store);
                sslContext = SSLContext.getInstance("TLS");
                // No key managers means no client certificate is offered; the null random source
                // leaves the default in place.
                sslContext.init(null, tmf.getTrustManagers(), null);
            }
            catch (CertificateException | KeyManagementException | KeyStoreException | IOException | NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
            return sslContext;
        }

        private String InviaDati()
        {
            HttpsURLConnection conn = null;
            String result;

            // A null context here makes getSocketFactory below throw a NullPointerException, which
            // the generic catch turns into Error: unknown.
            final SSLContext sslContext = GetSSLContext();

            try
            {
                URL url = new URL(this.url_string);
                conn = (HttpsURLConnection) url.openConnection();

                //Setup certificate
                conn.setSSLSocketFactory(sslContext.getSocketFactory());

                // Connecting and reading each wait at most 15 s before an IOException, reported as
                // Error: connection.
                conn.setReadTimeout(15000); // milliseconds
                conn.setConnectTimeout(15000); // milliseconds
                conn.setRequestMethod("POST");
                conn.setDoInput(true); // Allow Inputs
                conn.setDoOutput(true); // Allow Outputs

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));

                // The body is written, flushed and closed before asking for the response code,
                // which is what completes the request and reads the status.
                SendPostDataStrings(writer);
                writer.flush();
                writer.close();
                os.close();

                int response_code = conn.getResponseCode();

                // Only status 200 reads the body; any other code, say 500, becomes "Error: http
                // response code 500".
                if (response_code == HttpsURLConnection.HTTP_OK)
                {
                    // Read data from response.
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;

                    // readLine strips line ends, so each line gets \n back and the last one is cut
                    // below: a body of a and b on two lines yields "a\nb", and an empty body
                    // yields "", which SintomiActivity treats as success.
                    while ((line = in.readLine()) != null)
                    {
                        response.append(line).append("\n");
                    }

                    // End reading...
                    if (response.length() > 0) // Remove extra new line...
                    {
                        result = response.substring(0, response.length() - 1);
                    }
                    else
                    {
                        result = "";
                    }
                }
                else
                {
                    // Status is not HTTP OK
                    result = "Error: http response code " + response_code;
                }
            }
            catch (MalformedURLException e)
            {
                // MalformedURLException is a subclass of IOException, so Java requires this
                // handler to stay ahead of the IOException one.
                result = "Error: MalformedURLException";
            }
            catch (IOException e)
            {
                // Covers timeouts, TLS handshake failures and other stream errors.
                result = "Error: connection";
            }
            catch (Exception e)
            {
                // Anything else, such as the null TLS context, ends here.
                result = "Error: unknown";
            }
            finally
            {
                if (conn != null)
                {
                    // Runs on every path, including failures after the connection was opened.
                    conn.disconnect();
                }
            }
            return result;
        }

        /**
         * Writes each item's URL string with & between items but not after the last, so three
         * items give a&b&c; a null list leaves the body empty.
         */
        private void SendPostDataStrings(BufferedWriter writer) throws IOException
        {
            if (lista_dati == null)
                return;
            int count = 0;
            for (DatoDaInviare dato : lista_dati)
            {
                writer.write(dato.URLString());
                if (count < lista_dati.size() - 1)
                    writer.write("&");
                count++;
            }
        }
    }
}
