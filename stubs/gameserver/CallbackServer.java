// Stand-in for the game's server, which verifies the shop's purchases: it serves
// POST /stores/callback_google on 127.0.0.1 at a free port, and grants an item's count when the
// session isn't empty, the item is in its catalogue and the purchase is of prefix + item code.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallbackServer {
    private final HttpServer server;
    private final Map<String, Integer> catalogue;

    public CallbackServer(Map<String, Integer> catalogue) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String body = "";
                int status = 404;
                if ("POST".equals(exchange.getRequestMethod())
                        && "/stores/callback_google".equals(exchange.getRequestURI().getPath())) {
                    status = 200;
                    body = answer(exchange);
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : read(exchange.getRequestBody()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String session = exchange.getRequestHeaders().getFirst("X-Alternate-Cookie-Sid");
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("CakeCookie\\[SID\\]=([^;]*)").matcher(cookies == null ? "" : cookies);
        if ((session == null || session.isEmpty()) && m.find()) {
            session = m.group(1);
        }
        String item = form.get("item_code");
        try {
            String productId = new JSONObject(form.get("json")).getString("productId");
            if (session != null && !session.isEmpty() && catalogue.containsKey(item)
                    && productId.equals(form.get("prefix") + item)) {
                return "{\"code\":\"0\",\"cnt\":\"" + catalogue.get(item) + "\"}";
            }
        } catch (Exception e) {
            // unreadable purchase data is refused below
        }
        return "{\"code\":\"1\",\"cnt\":\"0\"}";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
