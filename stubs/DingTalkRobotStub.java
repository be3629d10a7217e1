/*
 * STAND-IN for the DingTalk group robot webhook (the real one is an outside service). It is not the
 * robot: a small local HTTP server that takes the robot's POST, prints the message it received
 * (msgtype, title, text) and answers as the robot does: errcode 0 and errmsg "ok" when the title
 * (the content, for a text message) holds the robot's keyword, else errcode 310000.
 *
 * Run: java stubs/DingTalkRobotStub.java PORT [KEYWORD]
 * KEYWORD defaults to DingDingUtil.KEY_WORDS, "【通知】: ".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DingTalkRobotStub {

    private static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String keyword = args.length > 1 ? args[1] : "【通知】: ";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Every path is accepted and the query string is never read, so any access_token,
        // timestamp or sign passes. The real robot webhook rejects a request without a valid
        // access_token. This stub also applies no per-minute send limit, which the real robot
        // does.
        server.createContext("/", exchange -> handle(exchange, keyword));
        server.start();
        OUT.println("[robot stand-in] listening on 127.0.0.1:" + port + ", keyword \"" + keyword + "\"");
    }

    private static void handle(HttpExchange exchange, String keyword) throws IOException {
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<?, ?> message = (Map<?, ?>) new Json(body).value();
            String msgtype = (String) message.get("msgtype");
            Map<?, ?> content = message.get(msgtype) instanceof Map ? (Map<?, ?>) message.get(msgtype) : Map.of();
            String title = (String) content.get("title");
            String text = (String) ("text".equals(msgtype) ? content.get("content") : content.get("text"));
            OUT.println("[robot stand-in] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            OUT.println("[robot stand-in] msgtype: " + msgtype);
            OUT.println("[robot stand-in] title: " + title);
            OUT.println("[robot stand-in] text: " + text);
            String checked = title != null ? title : text;
            answer = checked != null && checked.contains(keyword)
                    ? "{\"errcode\":0,\"errmsg\":\"ok\"}"
                    : "{\"errcode\":310000,\"errmsg\":\"keywords not in content\"}";
        } catch (RuntimeException e) {
            answer = "{\"errcode\":300001,\"errmsg\":\"invalid message: " + e.getMessage() + "\"}";
        }
        OUT.println("[robot stand-in] answer: " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true, false, null. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') {
                    throw new IllegalArgumentException("} expected at " + i);
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') {
                    throw new IllegalArgumentException("] expected at " + i);
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return "null".equals(word) ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            return Double.valueOf(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException(c + " expected at " + (i - 1));
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
