/*
 * Stand-in for the calling service that the MIDlet posts its requests to (url0 ... urlN of the
 * descriptor), written from what MainForm and HttpRequestTask send and read. Its accounts,
 * call costs, payment methods and engine update come from a data file
 * (stubs/service-data.properties). The telephone network and the payment gateway are not
 * rebuilt: a call request is only recorded, and a payment is answered unpaid.
 *
 * Start: java -cp target/test-classes CallService stubs/service-data.properties 8090 8091
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallService {

    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\":\\{([^}]*)\\}");
    /** a quoted value may hold quotes and backslashes escaped with a backslash */
    private static final Pattern PAIR = Pattern.compile("\"(\\w+)\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    final Properties data;
    private final Path pictures;
    /** "port command" of every request, in arrival order */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** call requests handed to the telephone network: "login innum command outnum" */
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** false: replies are sent without their length, in chunks */
    boolean sendsLength = true;
    /** sum of the payment each login has under way, set by pay2 */
    private final Map<String, String> pendingSums = new HashMap<>();

    public CallService(Path dataFile) throws IOException {
        data = new Properties();
        try (InputStream in = Files.newInputStream(dataFile)) {
            data.load(in);
        }
        pictures = dataFile.toAbsolutePath().getParent().resolve("pictures");
    }

    public static void main(String[] args) throws IOException {
        CallService service = new CallService(Path.of(args[0]));
        for (int i = 1; i < args.length; i++) {
            service.listen(Integer.parseInt(args[i]));
            System.out.println("calling service stand-in on http://localhost:" + args[i] + "/service");
        }
    }

    /** serves POSTed commands on any path, and GET /pictures/NAME from the pictures folder */
    public HttpServer listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/pictures/")) {
                    Path file = pictures.resolve(path.substring("/pictures/".length())).normalize();
                    if (!file.startsWith(pictures) || !Files.isRegularFile(file)) {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    send(exchange, "image/png", Files.readAllBytes(file));
                    return;
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> params = parse(body);
                requests.add(port + " " + params.get("c"));
                send(exchange, "text/plain", answer(params).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, sendsLength ? bytes.length : 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** the client sends name=value pairs joined by '&', with only spaces escaped, as %20 */
    static Map<String, String> parse(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1).replace("%20", " "));
            }
        }
        return params;
    }

    /** the MD5 text that MainForm builds for each command, or null for an unknown command */
    static String hashText(String command, Map<String, String> p, String pin) {
        String id = p.get("id"), sp1 = p.get("sp1");
        return switch (command) {
            case "nn1" -> "Uj;nn1;dR;" + id + ";3G;" + p.get("oldnum") + ";JS;" + p.get("newnum")
                    + ";FB;" + sp1 + ";Wd;" + pin + ";Wa";
            case "c1" -> "aa;c1;Zy;" + p.get("innum") + ";Jl;" + id + ";2G;" + p.get("outnum")
                    + ";SK;" + sp1 + ";Bs;" + pin + ";Ac";
            case "c2" -> "V5;c2;Zy;" + p.get("innum") + ";Jl;" + id + ";2G;" + p.get("outnum")
                    + ";SK;" + sp1 + ";Bs;" + pin + ";Ty";
            case "c3" -> "aa;c3;Zy;" + p.get("innum") + ";Jl;" + id + ";2G;" + p.get("outnum")
                    + ";SK;" + sp1 + ";Bs";
            case "gb1" -> "Kj;gb1;Et;" + id + ";2G;" + p.get("rndm") + ";SK;" + sp1 + ";Bs;" + pin + ";Yz";
            case "pay1" -> "J1;pay1;TK;" + p.get("sum") + ";Io;" + id + ";Er;" + sp1 + ";Ui;" + pin + ";Cv";
            case "pay2" -> "W4;pay2;Pl;" + p.get("sum") + ";Dr;" + id + ";Ui;" + sp1 + ";KQ;"
                    + p.get("method_pay") + ";Sq;" + pin + ";Iy";
            case "pay3" -> "Eo;pay3;Ed;" + p.get("method_pay") + ";iU;" + id + ";Gr;" + sp1 + ";Hf;"
                    + p.get("full_data") + ";Ke;" + pin + ";Op";
            default -> null;
        };
    }

    static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized String answer(Map<String, String> p) {
        String command = p.getOrDefault("c", "");
        String login = p.get("id");
        String account = login == null ? null : data.getProperty("account." + login);
        if (hashText(command, p, "") == null) {
            return error(command, 3, "Command not found");
        }
        if (account == null) {
            return error(command, 4, "Wrong login");
        }
        String[] acc = account.split(";");
        if (!md5(hashText(command, p, acc[0])).equals(p.get("hpa"))) {
            return error(command, 5, "Wrong password");
        }
        StringBuilder out = new StringBuilder();
        switch (command) {
            case "nn1" -> {
                if (!(acc[1].equals("-") ? "-1" : acc[1]).equals(p.get("oldnum")) || p.getOrDefault("newnum", "").isEmpty()) {
                    return error(command, 15, "Wrong incoming data");
                }
                acc[1] = p.get("newnum");
                data.setProperty("account." + login, String.join(";", acc));
            }
            case "c1", "c2", "c3" -> {
                String cost = data.getProperty("cost." + command);
                if (new BigDecimal(acc[2]).compareTo(new BigDecimal(cost)) < 0) {
                    return error(command, 6, "Not enough credit");
                }
                calls.add(login + " " + p.get("innum") + " " + command + " " + p.get("outnum"));
                System.out.println("call requested: " + calls.get(calls.size() - 1));
                out.append("Cost-per-minut:").append(cost).append('\n');
            }
            case "gb1" -> out.append("Balance:").append(acc[2]).append('\n');
            case "pay1" -> {
                if (!positive(p.get("sum"))) {
                    return error(command, 15, "Wrong incoming data");
                }
                out.append("AllPaymentMethods:").append(data.getProperty("methods")).append('\n');
            }
            case "pay2" -> {
                String form = data.getProperty("form." + p.get("method_pay"));
                if (form == null) {
                    return error(command, 19, "Payment method not found");
                }
                if (!positive(p.get("sum"))) {
                    return error(command, 15, "Wrong incoming data");
                }
                pendingSums.put(login, p.get("sum"));
                out.append("{\"ShowForm\":").append(form).append("}\n");
            }
            default -> { // pay3
                String form = data.getProperty("form." + p.get("method_pay"));
                if (form == null) {
                    return error(command, 19, "Payment method not found");
                }
                String sum = pendingSums.get(login);
                String refused = sum == null ? "No payment under way" : refusal(form, pairs(p.getOrDefault("full_data", "")));
                if (refused != null) {
                    return head(command, 20) + "{\"pg_error\":{\"str\":\"" + refused + "\"},\"ShowForm\":" + form + "}\n";
                }
                pendingSums.remove(login);
                boolean paid = pay(login, p.get("method_pay"), sum);
                if (paid) {
                    acc[2] = new BigDecimal(acc[2]).add(new BigDecimal(sum)).toPlainString();
                    data.setProperty("account." + login, String.join(";", acc));
                }
                out.append("{\"FieldsShow\":{\"result\":{\"type\":\"only_show\",\"key\":\"result\",\"name\":\"Payment\",\"value\":\"")
                        .append(paid ? "paid" : "not paid").append("\"},\"sum\":{\"type\":\"only_show\",\"key\":\"sum\",\"name\":\"Sum\",\"value\":\"")
                        .append(sum).append("\"},\"balance\":{\"type\":\"only_show\",\"key\":\"balance\",\"name\":\"Balance\",\"value\":\"")
                        .append(acc[2]).append("\"}}}\n");
            }
        }
        return head(command, 0) + engineUpdate(p.get("nsb")) + out;
    }

    /** the payment gateway, which is not rebuilt here: no payment goes through */
    protected boolean pay(String login, String method, String sum) {
        return false;
    }

    private static boolean positive(String sum) {
        try {
            return new BigDecimal(sum).signum() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Map<String, String> pairs(String json) {
        Map<String, String> values = new LinkedHashMap<>();
        Matcher m = PAIR.matcher(json);
        while (m.find()) {
            values.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
        }
        return values;
    }

    /** why the form's values are refused, or null when each field's rules are met */
    static String refusal(String form, Map<String, String> values) {
        Matcher field = FIELD.matcher(form);
        while (field.find()) {
            Map<String, String> rules = pairs(field.group(2));
            String value = values.get(rules.get("key"));
            String name = rules.getOrDefault("name", rules.get("key"));
            String type = rules.get("type");
            if (value == null) {
                return "Missing " + name;
            }
            if ("text_field".equals(type)) {
                String allowed = switch (rules.getOrDefault("allowed_chars", "a-z")) {
                    case "0-9" -> "[0-9]*";
                    case "0-9." -> "[0-9.]*";
                    default -> ".*";
                };
                int min = Integer.parseInt(rules.getOrDefault("min_size", "0"));
                int max = Integer.parseInt(rules.getOrDefault("max_size", "1000"));
                if (!value.matches(allowed) || value.length() < min || value.length() > max) {
                    return "Wrong " + name;
                }
            } else if ("check_box".equals(type) && !value.matches("[01]")
                    || "hidden".equals(type) && !value.equals(rules.get("value"))) {
                return "Wrong " + name;
            }
        }
        return null;
    }

    private String engineUpdate(String nsb) {
        int engine = Integer.parseInt(data.getProperty("engine"));
        try {
            if (Integer.parseInt(nsb) >= engine) {
                return "";
            }
        } catch (RuntimeException e) {
            // no readable engine number: the client gets the update
        }
        String status = data.getProperty("update.status");
        return "Status-engine:" + status + "\n" + switch (status) {
            case "1" -> "New-url:" + data.getProperty("update.urls") + "\nEngine-number:" + engine + "\n";
            case "2" -> "New-gate:" + data.getProperty("update.gate") + "\nEngine-number:" + engine + "\n";
            default -> "";
        };
    }

    private static String head(String command, int status) {
        return "Request responded\nReq-command:" + command + "\nStatus:" + status + "\n";
    }

    private static String error(String command, int status, String text) {
        return head(command, status) + "Text-Err:" + text + "\n";
    }
}
