// Stand-in for the order server that AppConfig.baseUrl names, which can't be had here. JDK only.
// Listens on 127.0.0.1 and serves, under /api/:
//   POST add_payment/            the order form from CheckOutActivity.OrderSubmitTask
//   POST change_payment_status/  the status form from CheckOutActivity.PaymentStatusTask
//   GET  files/<name>            an uploaded photo (its imageUrl)
// Orders are kept in memory. Run alone: java stubs/server/OrderServer.java PORT [APIKEY]
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class OrderServer {
    private final HttpServer server;
    private final String apiKey;
    private final File fileDir;
    private final Map<String, Map<String, String>> orders = new HashMap<>();
    private int lastOrderId = 1000;

    public OrderServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        fileDir = Files.createTempDirectory("orders").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        OrderServer server = new OrderServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "YOUR_API_KEY");
        System.out.println("Order server at " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** The fields held for an order, or null for an unknown id. */
    public synchronized Map<String, String> order(String orderId) {
        return orders.get(orderId);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        try {
            if (exchange.getRequestMethod().equals("GET") && path.startsWith("files/")) {
                File file = new File(fileDir, new File(path).getName());
                send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            } else if (exchange.getRequestMethod().equals("POST") && path.equals("add_payment/")) {
                send(exchange, 200, addPayment(readForm(exchange)).getBytes(StandardCharsets.UTF_8));
            } else if (exchange.getRequestMethod().equals("POST") && path.equals("change_payment_status/")) {
                send(exchange, 200, changePaymentStatus(readForm(exchange)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, refuse("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String addPayment(Map<String, String> form) throws IOException {
        if (!apiKey.equals(form.get("apikey"))) {
            return refuse("Invalid API key");
        }
        String orderId = form.get("orderId");
        Map<String, String> order;
        if ("0".equals(orderId)) {
            order = new HashMap<>();
            orderId = String.valueOf(++lastOrderId);
        } else if (orders.containsKey(orderId)) {
            order = orders.get(orderId);
        } else {
            return refuse("Unknown order " + orderId);
        }
        String imageUrl;
        if (form.containsKey("file")) {
            File file = new File(fileDir, "order" + orderId + "_" + new File(form.get("file.filename")).getName());
            Files.write(file.toPath(), form.get("file").getBytes(StandardCharsets.ISO_8859_1));
            imageUrl = baseUrl() + "files/" + file.getName();
        } else if (form.containsKey("fileURL") && !form.get("fileURL").isEmpty()) {
            imageUrl = form.get("fileURL");
        } else {
            return refuse("The order has no photo");
        }
        for (String field : new String[]{"device", "name", "email", "phoneNo", "address", "note", "quantity",
                "amount", "Switch1", "Switch2", "Country"}) {
            order.put(field, form.get(field));
        }
        order.put("imageUrl", imageUrl);
        order.put("payment_status", "Pending");
        orders.put(orderId, order);
        return "{\"res\":\"true\",\"orderId\":" + quote(orderId) + ",\"imageUrl\":" + quote(imageUrl) + "}";
    }

    private String changePaymentStatus(Map<String, String> form) {
        if (!apiKey.equals(form.get("apikey"))) {
            return refuse("Invalid API key");
        }
        Map<String, String> order = orders.get(form.get("orderId"));
        if (order == null) {
            return refuse("Unknown order " + form.get("orderId"));
        }
        order.put("payment_status", form.get("payment_status"));
        order.put("paypal_token", form.get("paypal_token"));
        return "{\"res\":\"true\",\"content\":" + quote("Order " + form.get("orderId") + " is now "
                + form.get("payment_status")) + "}";
    }

    private static String refuse(String reason) {
        return "{\"res\":\"false\",\"content\":" + quote(reason) + "}";
    }

    /**
     * Reads a multipart/form-data body: each text part as UTF-8 under its name; a file part's bytes
     * as ISO-8859-1 text under its name, and its file name under name + ".filename".
     */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> form = new HashMap<>();
        for (String part : body.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.lastIndexOf("\r\n"));
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                form.put(name + ".filename", fileName);
                form.put(name, content);
            } else {
                form.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String attribute(String headers, String key) {
        int start = headers.indexOf(" " + key + "=\"");
        if (start < 0) {
            return null;
        }
        start += key.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static String quote(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
