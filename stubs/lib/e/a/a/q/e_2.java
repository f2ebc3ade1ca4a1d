/*
 * Stand-in for the request-queue library that app/net drives (not served by any registry here):
 * the HTTP stack over HttpURLConnection; a request with a body is a POST, else a GET.
 */
package e.a.a.q;

import e.a.a.f_2;
import e.a.a.h_2;
import e.a.a.o;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class e_2 implements d_2 {

    @Override
    public f_2 a(h_2<?> request) throws IOException, o {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.u()).openConnection();
        try {
            // The request's method, i(), is ignored: a body means POST, otherwise GET, whereas
            // Volley's HurlStack sets the method from the request and also applies its timeout and
            // extra headers.
            byte[] body = request.a();
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    data.write(chunk, 0, n);
                }
                in.close();
            }
            return new f_2(status, data.toByteArray(), headers, status == HttpURLConnection.HTTP_NOT_MODIFIED);
        } finally {
            connection.disconnect();
        }
    }
}
