// Stand-in for the app's orders server, for tests and tries on this machine.
package ordersserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * An in-memory orders server answering the app's API at
 * {@code http://127.0.0.1:PORT/customer/Appfunctions_API_1_0_4.php?from=DC&action=NAME[&token=T]}
 * and serving the files it holds under {@code http://127.0.0.1:PORT/files/...}.
 * Reference data (countries, options, rates, site contacts, rewards) comes from reference.json.
 *
 * <p>Any request whose URL carries {@code token=} with an unknown token answers {"logout":true}.
 * Actions needing a customer take it from the token, or from the "loginid" field when the URL
 * carries no token.
 *
 * <p>Actions of the sign-in, profile and chat screens (form fields or multipart parts; replies are JSON objects):
 * <pre>
 * login          email, password
 * register       name, email, phone, password, country (a country's valueoption, or its name)
 *   both answer  {"error":false, "login_id", "name", "email", "phone", "country" (name),
 *                 "country_code" (the country's valueoption, what new orders send as cust_country),
 *                 "web_sort_name", "profile_img_url" ("" when none), "token"}
 *   or           {"error":true, "error_msg"}
 * profile_update name, phone, country (+ &amp;token=); optional file part "image" for the picture.
 *                Answers like login (same token) plus "msg".
 * chat_orderid_and_code_list  (+ &amp;token=)   {"orders":[{"order_id","order_code"}]}
 * chat_history   order_id (+ &amp;token=)       {"error":false, "order_id", "order_code",
 *                                          "messages":[MESSAGE...]}; marks the writer's messages read
 * chat_insert    order_id, message (+ &amp;token=); optional file part "attachment"
 *                                       {"error":false, "msg", "chat_message":MESSAGE}
 * MESSAGE = {"name", "admin" (int, 1 = writer/admin side, 0 = customer), "sender_id", "message",
 *            "attachment" (URL or ""), "date" (yyyy-MM-dd HH:mm:ss), "receiver",
 *            "extra" (the attachment's file name or "")}
 * </pre>
 * Orders appear in lists only after order_confirm. Tests act as writers and staff through the
 * public methods (deliverFile, writerReply, addPaymentSlice, addDeliverySlice, setStatus).
 */
public final class OrdersServer {

    public static final String API_PATH = "/customer/Appfunctions_API_1_0_4.php";
    /** Order statuses the app colours, in their canonical spelling. */
    public static final List<String> STATUSES = Collections.unmodifiableList(Arrays.asList("Pending", "In Process",
            "Checked", "Ready", "Delivered Draft", "Delivered", "Feedback", "Payment Refund", "Not Accepted"));
    private static final List<String> LIVE = Arrays.asList("pending", "in process", "checked", "ready", "delivered draft");
    private static final String JSON_TYPE = "application/json; charset=UTF-8";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DEADLINE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private static OrdersServer instance;

    private static final class Account {
        String id, email, password, name, phone, country, image = "", deviceId = "";
    }

    private static final class Delivered {
        String description, date;
        boolean fresh = true; // "1" until the customer downloads it
    }

    private static final class Message {
        String name, senderId, message, attachment = "", date, receiver, extra = "";
        int admin;
        boolean read;
    }

    private static final class Order {
        String id, code, email, name, phone, country, topic, message, style, references;
        String type, urgency, pages, level, currency;
        double perPage, total; // total is after the discount
        LocalDateTime deadline;
        boolean confirmed;
        String status = "Pending";
        final List<String> uploaded = new ArrayList<>();
        final Map<String, Delivered> delivered = new LinkedHashMap<>();
        final List<JSONObject> payments = new ArrayList<>(), deliveries = new ArrayList<>();
        final List<Message> chat = new ArrayList<>();
    }

    private static final class Referral {
        String ownerId, name, email, phone, country, status = "Pending";
        int points;
    }

    private static final class Price {
        double perPage, total, save, after;
        String code;
    }

    private final HttpServer http;
    private final String url;
    private final JSONObject ref;
    private final JSONObject site;
    private final SecureRandom random = new SecureRandom();

    // State, guarded by this.
    private final Map<String, Account> accountsById = new LinkedHashMap<>();
    private final Map<String, Account> accountsByEmail = new HashMap<>(); // lower-case email
    private final Map<String, Account> sessions = new HashMap<>(); // token -> account
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Referral> referrals = new ArrayList<>();
    private final List<Map<String, String>> callBacks = new ArrayList<>();
    private final Map<String, String> resetCodes = new HashMap<>(); // lower-case email -> code
    private final Map<String, Long> stalls = new HashMap<>(); // action -> how long its replies wait
    private final Map<String, Boolean> resetVerified = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>(); // URL path -> content
    private int nextAccount = 1, nextOrder = 1001, nextSlice = 1;

    /** Starts the one server of this class loader (or returns it) and points "elrorel.server" at it. */
    public static synchronized OrdersServer start() {
        if (instance == null) {
            try {
                instance = new OrdersServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty("elrorel.server", instance.url);
        return instance;
    }

    public String url() {
        return url;
    }

    /** Makes each reply to the action wait this long before it starts, as a stalled server does (0: none). */
    public synchronized void stall(String action, long millis) {
        stalls.put(action, millis);
    }

    private OrdersServer() throws IOException {
        try {
            ref = new JSONObject(new String(Files.readAllBytes(referenceFile()), StandardCharsets.UTF_8));
            site = ref.getJSONObject("site");
            files.put("/files/banner.png", solidPng(600, 200, Integer.parseInt(site.getString("banner_rgb"), 16)));
        } catch (JSONException e) {
            throw new IllegalStateException("reference.json: " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "orders-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        // The dispatcher thread takes its daemon flag from the thread that starts the server.
        Thread starter = new Thread(http::start, "orders-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Path referenceFile() {
        String given = System.getProperty("elrorel.server.data");
        Path p = given != null && !given.isEmpty() ? Paths.get(given) : Paths.get("stubs/server/ordersserver/reference.json");
        if (!Files.isRegularFile(p)) {
            throw new IllegalStateException("reference data not found at " + p.toAbsolutePath()
                    + " (run from the project directory or set -Delrorel.server.data)");
        }
        return p;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] data;
                synchronized (this) {
                    data = files.get(path);
                }
                if (data == null) {
                    send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String type = URLConnection.guessContentTypeFromName(path);
                    send(ex, 200, type != null ? type : "application/octet-stream", data);
                }
                return;
            }
            if (!path.equals(API_PATH)) {
                send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            RequestData r = RequestData.read(ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
            long wait;
            synchronized (this) {
                wait = stalls.getOrDefault(r.query.get("action"), 0L);
            }
            Thread.sleep(wait);
            String reply;
            synchronized (this) {
                reply = answer(r).toString();
            }
            send(ex, 200, JSON_TYPE, reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, JSON_TYPE, obj("error", true, "error_msg", String.valueOf(e)).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the reply had already started
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            ex.getResponseBody().write(body);
        }
    }

    private Object answer(RequestData r) throws JSONException {
        String action = r.query.containsKey("action") ? r.query.get("action") : r.get("action");
        if (r.query.containsKey("token") && !sessions.containsKey(r.query.get("token"))) {
            return logout();
        }
        switch (action) {
            case "default_data": return defaultData();
            case "login": return login(r);
            case "register": return register(r);
            case "login_deshbord": return dashboard(r);
            case "chat_notification": return chatNotification(r);
            case "logout": return signOut(r);
            case "calculatorfield": return calculatorFields();
            case "geturgency": return urgencies(r);
            case "pricecalcuter": return priceReply(price(r.get("type_of_paper"), r.get("urgency"), r.get("level"),
                    r.get("page"), r.get("currencies")));
            case "order_now_app": return orderNow(r);
            case "order_confirm": return orderConfirm(r);
            case "order_list": return orderList(r);
            case "order_details": return orderDetails(r);
            case "document_download_notify": return downloadNotify(r);
            case "referral_list": return referralList(r);
            case "referraladd": return referralAdd(r);
            case "request_call_back": return callBack(r);
            case "forgot_password": return forgotPassword(r);
            case "forgot_password_code_verify": return verifyCode(r);
            case "forgot_password_change": return changePassword(r);
            case "profile_update": return profileUpdate(r);
            case "chat_orderid_and_code_list": return chatOrders(r);
            case "chat_history": return chatHistory(r);
            case "chat_insert": return chatInsert(r);
            default: return error("Unknown action: " + action);
        }
    }

    // ---------------------------------------------------------------- site data and prices

    private JSONObject defaultData() throws JSONException {
        JSONArray countries = new JSONArray();
        for (JSONObject c : list("countries")) {
            countries.put(obj("valueshow", c.getString("name"), "valueoption", c.getString("option"),
                    "country_code", c.getString("dial")));
        }
        boolean banner = site.optBoolean("discount_banner");
        return obj("site_phone", site.getString("phone"), "site_email", site.getString("email"),
                "site_whatsapp_no", site.getString("whatsapp"), "referral_default_text", site.getString("referral_text"),
                "discount_image", banner, "discount_image_url", banner ? url + "/files/banner.png" : "",
                "country", countries);
    }

    private JSONObject calculatorFields() throws JSONException {
        JSONArray pages = new JSONArray();
        for (int n = 1; n <= ref.getJSONObject("pages").getInt("max"); n++) {
            pages.put(option(pageLabel(n), String.valueOf(n)));
        }
        JSONArray types = new JSONArray(), currencies = new JSONArray(), levels = new JSONArray();
        for (JSONObject t : list("paper_types")) {
            types.put(option(t.getString("name"), t.getString("id")));
        }
        for (JSONObject c : list("currencies")) {
            currencies.put(option(c.getString("code"), c.getString("id")));
        }
        for (JSONObject l : list("levels")) {
            levels.put(option(l.getString("name"), l.getString("id")));
        }
        return obj("type_of_paper", types, "no_of_page", pages, "currency", currencies, "level", levels,
                "discount", site.getString("discount"));
    }

    private JSONArray urgencies(RequestData r) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject type = find("paper_types", r.get("type_of_paper"));
        if (type != null) {
            JSONArray ids = type.getJSONArray("urgencies");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject u = find("urgencies", ids.getString(i));
                out.put(option(u.getString("name"), u.getString("id")));
            }
        }
        return out;
    }

    /** Null unless every option is known and the urgency is offered for the paper type. */
    private Price price(String type, String urgency, String level, String pages, String currency) throws JSONException {
        JSONObject t = find("paper_types", type), u = find("urgencies", urgency), l = find("levels", level),
                c = find("currencies", currency);
        int n = number(pages);
        if (t == null || u == null || l == null || c == null || n < 1 || n > ref.getJSONObject("pages").getInt("max")
                || !offers(t, urgency)) {
            return null;
        }
        Price p = new Price();
        p.perPage = round2(t.getDouble("price") * u.getDouble("factor") * l.getDouble("factor") * c.getDouble("rate"));
        p.total = round2(p.perPage * n);
        p.save = round2(p.total * number(site.getString("discount")) / 100.0);
        p.after = round2(p.total - p.save);
        p.code = c.getString("code");
        return p;
    }

    private static boolean offers(JSONObject type, String urgency) throws JSONException {
        JSONArray ids = type.getJSONArray("urgencies");
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(urgency)) {
                return true;
            }
        }
        return false;
    }

    /** All keys are "" when the choice is incomplete; the "you save" pair is "" without a discount. */
    private static JSONObject priceReply(Price p) throws JSONException {
        if (p == null) {
            return obj("pricer_pr_page", "", "pricer_pr_page_with_curr", "", "totalprice", "", "tot_price_show_curr", "",
                    "you_save", "", "you_save_curr", "", "tot_price_show_after_discount", "",
                    "tot_price_show_after_discount_curr", "");
        }
        String c = p.code + " ";
        return obj("pricer_pr_page", money(p.perPage), "pricer_pr_page_with_curr", c + money(p.perPage),
                "totalprice", money(p.total), "tot_price_show_curr", c + money(p.total),
                "you_save", p.save > 0 ? money(p.save) : "", "you_save_curr", p.save > 0 ? c + money(p.save) : "",
                "tot_price_show_after_discount", money(p.after), "tot_price_show_after_discount_curr", c + money(p.after));
    }

    private String pageLabel(int n) throws JSONException {
        return n + (n == 1 ? " Page / " : " Pages / ") + n * ref.getJSONObject("pages").getInt("words_per_page") + " Words";
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject login(RequestData r) throws JSONException {
        Account a = accountsByEmail.get(r.get("email").toLowerCase(Locale.ROOT));
        if (a == null) {
            return error("No account is registered with this email.");
        }
        if (!a.password.equals(r.fields.getOrDefault("password", ""))) {
            return error("Wrong password, please try again.");
        }
        return accountReply(a, newSession(a));
    }

    private JSONObject register(RequestData r) throws JSONException {
        String email = r.get("email"), password = r.fields.getOrDefault("password", "");
        if (r.get("name").isEmpty() || email.isEmpty() || password.isEmpty()) {
            return error("Please enter your name, email and password.");
        }
        if (!validEmail(email)) {
            return error("Invalid email address.");
        }
        if (accountsByEmail.containsKey(email.toLowerCase(Locale.ROOT))) {
            return error("An account with this email already exists.");
        }
        Account a = newAccount(email, password, r.get("name"), r.get("phone"), r.get("country"));
        return accountReply(a, newSession(a));
    }

    private JSONObject profileUpdate(RequestData r) throws JSONException {
        Account a = account(r);
        if (a == null) {
            return logout();
        }
        if (r.get("name").isEmpty()) {
            return error("Please enter your name.");
        }
        a.name = r.get("name");
        if (!r.get("phone").isEmpty()) {
            a.phone = r.get("phone");
        }
        if (!r.get("country").isEmpty()) {
            a.country = countryOption(r.get("country"));
        }
        RequestData.Upload image = r.files.isEmpty() ? null : r.files.values().iterator().next();
        if (image != null) {
            files.remove(a.image);
            a.image = "/files/profile/" + a.id + "/" + safeName(image.fileName);
            files.put(a.image, image.bytes);
        }
        return accountReply(a, r.query.getOrDefault("token", "")).put("msg", "Profile updated.");
    }

    private Account newAccount(String email, String password, String name, String phone, String country) {
        Account a = new Account();
        a.id = String.valueOf(nextAccount++);
        a.email = email.trim();
        a.password = password;
        a.name = name;
        a.phone = phone == null ? "" : phone;
        a.country = countryOption(country == null ? "" : country);
        accountsById.put(a.id, a);
        accountsByEmail.put(a.email.toLowerCase(Locale.ROOT), a);
        for (Referral rf : referrals) {
            if (rf.email.equalsIgnoreCase(a.email) && rf.status.equals("Pending")) {
                rf.status = "Registered";
            }
        }
        return a;
    }

    private String newSession(Account a) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        sessions.put(token.toString(), a);
        return token.toString();
    }

    /** What forgot_password_change, login, register and profile_update answer for a signed-in customer. */
    private JSONObject accountReply(Account a, String token) throws JSONException {
        JSONObject c = findBy("countries", "option", a.country);
        return obj("error", false, "login_id", a.id, "name", a.name, "email", a.email, "phone", a.phone,
                "country", c != null ? c.getString("name") : a.country, "country_code", a.country,
                "web_sort_name", site.getString("web_sort_name"), "profile_img_url", a.image.isEmpty() ? "" : url + a.image,
                "token", token);
    }

    /** The customer of the URL's token or, without a token, of the "loginid" field. */
    private Account account(RequestData r) {
        return r.query.containsKey("token") ? sessions.get(r.query.get("token")) : accountsById.get(r.get("loginid"));
    }

    private JSONObject signOut(RequestData r) throws JSONException {
        sessions.remove(r.query.getOrDefault("token", ""));
        return logout();
    }

    private JSONObject forgotPassword(RequestData r) throws JSONException {
        String email = r.get("email").toLowerCase(Locale.ROOT);
        if (!accountsByEmail.containsKey(email)) {
            return obj("mail_send", false, "error_msg", "No account is registered with this email.");
        }
        String code = String.valueOf(10000 + random.nextInt(90000));
        resetCodes.put(email, code);
        resetVerified.put(email, false);
        // The reply below tells the app that the verification code was sent by mail, but this
        // server sends no mail. It only prints the code to standard output, and tests read it back
        // through resetCode.
        System.out.println("[orders server] password reset code for " + email + ": " + code);
        return obj("mail_send", true, "msg", "A verification code has been sent to " + r.get("email") + ".");
    }

    private JSONObject verifyCode(RequestData r) throws JSONException {
        String email = r.get("email").toLowerCase(Locale.ROOT);
        String code = resetCodes.get(email);
        if (code == null || !code.equals(r.get("code"))) {
            return obj("code_match", false, "error_msg", "Invalid verification code.");
        }
        resetVerified.put(email, true);
        return obj("code_match", true, "mag", "Code verified, please choose a new password.");
    }

    private JSONObject changePassword(RequestData r) throws JSONException {
        String email = r.get("email").toLowerCase(Locale.ROOT);
        String password = r.fields.getOrDefault("password", "");
        Account a = accountsByEmail.get(email);
        if (a == null || !Boolean.TRUE.equals(resetVerified.get(email))) {
            return obj("password_change", false, "error_msg", "Please verify the code sent to your email first.");
        }
        if (password.isEmpty() || !password.equals(r.fields.getOrDefault("password_confirm", ""))) {
            return obj("password_change", false, "error_msg", "The passwords do not match.");
        }
        a.password = password;
        resetCodes.remove(email);
        resetVerified.remove(email);
        return accountReply(a, newSession(a)).put("password_change", true);
    }

    // ---------------------------------------------------------------- dashboard

    private JSONObject dashboard(RequestData r) throws JSONException {
        Account a = account(r);
        if (a == null) {
            return logout();
        }
        if (!r.get("device_id").isEmpty()) {
            a.deviceId = r.get("device_id");
        }
        int live = 0, delivered = 0, due = 0;
        List<Order> list = listed(a);
        for (Order o : list) {
            String s = o.status.toLowerCase(Locale.ROOT);
            live += LIVE.contains(s) ? 1 : 0;
            delivered += s.equals("delivered") ? 1 : 0;
            due += due(o) > 0.005 && !s.equals("payment refund") && !s.equals("not accepted") ? 1 : 0;
        }
        return obj("order_detail", obj("total_order", String.valueOf(list.size()), "live_order", String.valueOf(live),
                "delivered_order", String.valueOf(delivered), "due_payment", String.valueOf(due),
                "userimage", a.image.isEmpty() ? "" : url + a.image));
    }

    private JSONObject chatNotification(RequestData r) throws JSONException {
        Account a = account(r);
        if (a == null) {
            return logout();
        }
        int unread = 0;
        for (Order o : listed(a)) {
            unread += unread(o);
        }
        return obj("chat_notification", String.valueOf(unread));
    }

    // ---------------------------------------------------------------- orders

    private JSONObject orderNow(RequestData r) throws JSONException {
        String custId = r.get("cust_id");
        Account a = custId.isEmpty() ? null : accountsById.get(custId);
        if (!custId.isEmpty() && a == null) {
            return obj("order_submit", false, "error_msg", "Unknown customer, please sign in again.");
        }
        String email = a != null ? a.email : r.get("cust_email");
        if (!validEmail(email)) {
            return obj("order_submit", false, "error_msg", "Please enter a valid email address.");
        }
        if (a == null && (r.get("cust_name").isEmpty() || r.get("cust_phone").isEmpty())) {
            return obj("order_submit", false, "error_msg", "Please enter your name and phone number.");
        }
        if (r.get("topic").isEmpty()) {
            return obj("order_submit", false, "error_msg", "Please enter the topic.");
        }
        Price p = price(r.get("type_of_paper"), r.get("urgency"), r.get("lavel"), r.get("page"), r.get("currencies"));
        if (p == null) {
            return obj("order_submit", false, "error_msg", "Please choose type of paper, urgency, pages, currency and standard.");
        }
        Order o = orders.get(r.get("custome_order_id"));
        if (o == null || o.confirmed || !o.email.equalsIgnoreCase(email)) {
            o = new Order();
            o.id = String.valueOf(nextOrder++);
            o.code = site.getString("web_sort_name") + "-" + o.id;
        } else { // an unconfirmed order sent again from the edit button
            for (String name : o.uploaded) {
                files.remove(uploadPath(o, name));
            }
            o.uploaded.clear();
        }
        o.email = email;
        o.name = !r.get("cust_name").isEmpty() || a == null ? r.get("cust_name") : a.name;
        o.phone = !r.get("cust_phone").isEmpty() || a == null ? r.get("cust_phone") : a.phone;
        o.country = !r.get("cust_country").isEmpty() || a == null ? r.get("cust_country") : a.country;
        o.topic = r.get("topic");
        o.message = r.get("message");
        o.style = r.get("style");
        o.references = r.get("no_of_references");
        o.type = r.get("type_of_paper");
        o.urgency = r.get("urgency");
        o.pages = r.get("page");
        o.level = r.get("lavel");
        o.currency = r.get("currencies");
        o.perPage = p.perPage;
        o.total = p.after;
        o.deadline = LocalDateTime.now().plusHours(find("urgencies", o.urgency).getInt("hours"));
        for (int i = 1; i <= 5; i++) {
            RequestData.Upload up = r.files.get("file" + i);
            if (up != null) {
                String name = unique(safeName(up.fileName), o.uploaded);
                o.uploaded.add(name);
                files.put(uploadPath(o, name), up.bytes);
            }
        }
        orders.put(o.id, o);
        JSONObject edit = obj("cust_id", custId, "price_show_per_page", money(o.perPage), "type_of_paper", o.type,
                "style", o.style, "cust_country", o.country, "cust_name", o.name, "custome_order_id", o.id,
                "totalprice", money(o.total), "urgency", o.urgency, "topic", o.topic, "cust_email", o.email,
                "message", o.message, "cust_phone", o.phone, "page", o.pages, "lavel", o.level, "currencies", o.currency);
        return obj("order_submit", true, "paper_topic", o.topic, "type_of_paper", find("paper_types", o.type).getString("name"),
                "delivery_date", o.deadline.format(DEADLINE), "no_of_pages_and_word", pageLabel(number(o.pages)),
                "cost_per_page", p.code + " " + money(o.perPage), "total_cost", p.code + " " + money(o.total),
                "admin_email", site.getString("email"), "admin_phone", site.getString("phone"),
                "custom_order_id", o.id, "order_now_edit", edit);
    }

    private JSONObject orderConfirm(RequestData r) throws JSONException {
        Order o = orders.get(r.get("custom_order_id"));
        if (o == null) {
            return error("Order not found.");
        }
        if (!o.confirmed) {
            o.confirmed = true;
            for (Referral rf : referrals) {
                if (rf.email.equalsIgnoreCase(o.email) && rf.points == 0) {
                    rf.status = "Ordered";
                    rf.points = site.getInt("referral_points");
                }
            }
        }
        return obj("error", false, "succ_msg", "Thank you! Your order " + o.code + " has been placed. We will contact you at "
                + o.email + " shortly.");
    }

    private Object orderList(RequestData r) throws JSONException {
        Account a = account(r);
        if (a == null) {
            return logout();
        }
        JSONArray out = new JSONArray();
        for (Order o : listed(a)) {
            out.put(obj("id", o.id, "order_code", o.code, "topic", o.topic, "ddate", o.deadline.format(DAY),
                    "project_status", o.status, "admin_chat_value", unread(o), "pay_status", payStatus(o)));
        }
        return out;
    }

    private JSONObject orderDetails(RequestData r) throws JSONException {
        Account a = account(r);
        if (a == null) {
            return logout();
        }
        Order o = ownOrder(a, r.get("order_id"));
        if (o == null) {
            return error("Order not found.");
        }
        JSONArray names = new JSONArray();
        JSONObject descriptions = new JSONObject();
        for (Map.Entry<String, Delivered> e : o.delivered.entrySet()) {
            names.put(e.getKey());
            descriptions.put(e.getKey(), new JSONArray().put(e.getValue().description).put(e.getValue().date)
                    .put(e.getValue().fresh ? "1" : "0"));
        }
        JSONObject c = find("currencies", o.currency);
        return obj("order_code", o.code, "project_status", o.status, "type", find("paper_types", o.type).getString("name"),
                "topic", o.topic, "level", find("levels", o.level).getString("name"), "ddate", o.deadline.format(DAY),
                "pages", pageLabel(number(o.pages)), "discription", o.message, "style", o.style,
                "paid", money(paid(o)), "due", money(due(o)), "cost", money(o.total),
                "payment_type", c.getString("code"), "curr_name", c.getString("name"),
                "delivered_files_downlode_link", url + "/files/order/" + o.id + "/delivered",
                "uploded_files_downlode_link", url + "/files/order/" + o.id + "/uploaded",
                "file1", new JSONArray(o.uploaded), "delivered_files", obj("obj", names),
                "delivered_files_description", obj("obj", descriptions),
                "payment_slice", new JSONArray(o.payments), "delivery_slice", new JSONArray(o.deliveries));
    }

    private JSONObject downloadNotify(RequestData r) throws JSONException {
        Account a = account(r);
        if (a == null) {
            return logout();
        }
        Order o = ownOrder(a, r.get("order_id"));
        String name = r.get("file_name");
        if (o != null && o.delivered.containsKey(name)) {
            o.delivered.get(name).fresh = false;
            return obj("error", false);
        }
        return o != null && o.uploaded.contains(name) ? obj("error", false) : error("File not found.");
    }

    /** The customer's confirmed orders (by email, so earlier guest orders count), newest first. */
    private List<Order> listed(Account a) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.confirmed && o.email.equalsIgnoreCase(a.email)) {
                out.add(0, o);
            }
        }
        return out;
    }

    private Order ownOrder(Account a, String id) {
        Order o = orders.get(id);
        return o != null && o.confirmed && o.email.equalsIgnoreCase(a.email) ? o : null;
    }

    private static double paid(Order o) throws JSONException {
        double sum = 0;
        for (JSONObject s : o.payments) {
            sum += Double.parseDouble(s.getString("amount"));
        }
        return round2(sum);
    }

    private static double due(Order o) throws JSONException {
        return Math.max(0, round2(o.total - paid(o)));
    }

    private static String payStatus(Order o) throws JSONException {
        double paid = paid(o);
        return paid <= 0 ? "Pending" : paid + 0.005 >= o.total ? "Paid" : "Partially Paid";
    }

    private static int unread(Order o) {
        int n = 0;
        for (Message m : o.chat) {
            n += m.read ? 0 : 1;
        }
        return n;
    }

    private static String uploadPath(Order o, String name) {
        return "/files/order/" + o.id + "/uploaded/" + name;
    }

    // ---------------------------------------------------------------- chat

    private JSONObject chatOrders(RequestData r) throws JSONException {
        Account a = account(r);
        if (a == null) {
            return logout();
        }
        JSONArray out = new JSONArray();
        for (Order o : listed(a)) {
            out.put(obj("order_id", o.id, "order_code", o.code));
        }
        return obj("orders", out);
    }

    private JSONObject chatHistory(RequestData r) throws JSONException {
        Account a = account(r);
        if (a == null) {
            return logout();
        }
        Order o = ownOrder(a, r.get("order_id"));
        if (o == null) {
            return error("Order not found.");
        }
        JSONArray out = new JSONArray();
        for (Message m : o.chat) {
            m.read = true;
            out.put(new JSONObject(messageMap(m)));
        }
        return obj("error", false, "order_id", o.id, "order_code", o.code, "messages", out);
    }

    private JSONObject chatInsert(RequestData r) throws JSONException {
        Account a = account(r);
        if (a == null) {
            return logout();
        }
        Order o = ownOrder(a, r.get("order_id"));
        if (o == null) {
            return error("Order not found.");
        }
        RequestData.Upload up = r.files.isEmpty() ? null : r.files.values().iterator().next();
        if (r.get("message").isEmpty() && up == null) {
            return error("Please type a message.");
        }
        Message m = addMessage(o, a.name, 0, a.id, r.get("message"), up == null ? null : up.fileName,
                up == null ? null : up.bytes, "admin");
        return obj("error", false, "msg", "Message sent.", "chat_message", new JSONObject(messageMap(m)));
    }

    private Message addMessage(Order o, String name, int admin, String senderId, String text, String attachmentName,
                               byte[] attachment, String receiver) {
        Message m = new Message();
        m.name = name;
        m.admin = admin;
        m.senderId = senderId;
        m.message = text == null ? "" : text;
        m.receiver = receiver;
        m.date = LocalDateTime.now().format(STAMP);
        m.read = admin == 0;
        if (attachment != null) {
            m.extra = safeName(attachmentName);
            String path = "/files/chat/" + o.id + "/" + (o.chat.size() + 1) + "/" + m.extra;
            files.put(path, attachment);
            m.attachment = url + path;
        }
        o.chat.add(m);
        return m;
    }

    private static Map<String, Object> messageMap(Message m) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", m.name);
        out.put("admin", m.admin);
        out.put("sender_id", m.senderId);
        out.put("message", m.message);
        out.put("attachment", m.attachment);
        out.put("date", m.date);
        out.put("receiver", m.receiver);
        out.put("extra", m.extra);
        return out;
    }

    // ---------------------------------------------------------------- referrals and call-backs

    private JSONObject referralList(RequestData r) throws JSONException {
        Account a = account(r);
        if (a == null) {
            return logout();
        }
        JSONArray out = new JSONArray();
        int balance = 0;
        for (Referral rf : referrals) {
            if (rf.ownerId.equals(a.id)) {
                out.put(obj("frnd_name", rf.name, "frnd_email", rf.email, "frnd_mobile", rf.phone, "status", rf.status,
                        "rwards_point", String.valueOf(rf.points)));
                balance += rf.points;
            }
        }
        return obj("referral_list", out, "rwards_point_balance", String.valueOf(balance),
                "rwards_value", ref.getJSONArray("rewards"));
    }

    private JSONObject referralAdd(RequestData r) throws JSONException {
        Account a = account(r);
        if (a == null) {
            return logout();
        }
        String email = r.get("email");
        if (r.get("name").isEmpty() || email.isEmpty() || r.get("phone").isEmpty()) {
            return obj("error", true, "msg", "Please enter your friend's name, email and phone.");
        }
        if (!validEmail(email)) {
            return obj("error", true, "msg", "Invalid email address.");
        }
        if (email.equalsIgnoreCase(a.email)) {
            return obj("error", true, "msg", "You cannot refer yourself.");
        }
        if (accountsByEmail.containsKey(email.toLowerCase(Locale.ROOT))) {
            return obj("error", true, "msg", email + " already has an account.");
        }
        for (Referral rf : referrals) {
            if (rf.email.equalsIgnoreCase(email)) {
                return obj("error", true, "msg", email + " has already been referred.");
            }
        }
        Referral rf = new Referral();
        rf.ownerId = a.id;
        rf.name = r.get("name");
        rf.email = email;
        rf.phone = r.get("phone");
        rf.country = r.get("country_code");
        referrals.add(rf);
        return obj("error", false, "msg", "Thank you! " + rf.name + " has been added to your referrals.");
    }

    private JSONObject callBack(RequestData r) throws JSONException {
        if (r.get("name").isEmpty() || r.get("phone").isEmpty()) {
            return error("Please enter your name and phone number.");
        }
        Map<String, String> call = new LinkedHashMap<>();
        for (String key : new String[] {"name", "email", "phone", "message", "country_code", "request_from"}) {
            call.put(key, r.get(key));
        }
        call.put("date", LocalDateTime.now().format(STAMP));
        callBacks.add(call);
        return obj("error", false, "succ_msg", "Thank you " + r.get("name") + ", we will call you back shortly.");
    }

    // ---------------------------------------------------------------- for tests: writers and staff

    /** Delivers a file to an order (a same-named file is replaced); date is yyyy-MM-dd, null for today. Returns the stored name. */
    public synchronized String deliverFile(String orderId, String name, String description, byte[] bytes, String date) {
        Order o = order(orderId);
        Delivered d = new Delivered();
        d.description = description == null ? "" : description;
        d.date = date == null || date.isEmpty() ? LocalDate.now().format(DAY) : LocalDate.parse(date, DAY).format(DAY);
        String stored = safeName(name);
        o.delivered.put(stored, d);
        files.put("/files/order/" + o.id + "/delivered/" + stored, bytes.clone());
        return stored;
    }

    /** The writer answers in an order's chat. */
    public synchronized void writerReply(String orderId, String message) {
        writerReply(orderId, message, null, null);
    }

    /** The writer answers in an order's chat with an attachment (name and bytes, or both null). */
    public synchronized void writerReply(String orderId, String message, String attachmentName, byte[] attachment) {
        Order o = order(orderId);
        Account customer = accountsByEmail.get(o.email.toLowerCase(Locale.ROOT));
        addMessage(o, site.optString("writer_name", "Writer"), 1, "admin", message, attachmentName,
                attachment == null ? null : attachment.clone(), customer != null ? customer.id : o.email);
    }

    /** Records a payment (amount in the order's currency; date yyyy-MM-dd). Returns the slice id. */
    public synchronized String addPaymentSlice(String orderId, String amount, String source, String date, String description) {
        Order o = order(orderId);
        String id = String.valueOf(nextSlice++);
        o.payments.add(obj("id", id, "order_id", o.id, "amount", money(Double.parseDouble(amount)),
                "payment_source", source, "date", date, "description", description));
        return id;
    }

    /** Records a delivery slice (part of the work due on a date). Returns the slice id. */
    public synchronized String addDeliverySlice(String orderId, String deliveryDate, String description, String status) {
        Order o = order(orderId);
        String id = String.valueOf(nextSlice++);
        o.deliveries.add(obj("id", id, "order_id", o.id, "delivery_date", deliveryDate, "description", description,
                "status", status));
        return id;
    }

    /** Sets an order's status; it must be one of STATUSES (any letter case). */
    public synchronized void setStatus(String orderId, String status) {
        Order o = order(orderId);
        for (String s : STATUSES) {
            if (s.equalsIgnoreCase(status)) {
                o.status = s;
                return;
            }
        }
        throw new IllegalArgumentException("unknown status " + status + ", expected one of " + STATUSES);
    }

    /** Creates an account directly and returns its login id; country is a valueoption or a name. */
    public synchronized String createAccount(String email, String password, String name, String phone, String country) {
        if (accountsByEmail.containsKey(email.trim().toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("account exists: " + email);
        }
        return newAccount(email, password, name, phone, country).id;
    }

    public synchronized boolean accountExists(String email) {
        return accountsByEmail.containsKey(email.trim().toLowerCase(Locale.ROOT));
    }

    /** The current five-digit reset code mailed to this email, or null. */
    public synchronized String resetCode(String email) {
        return resetCodes.get(email.trim().toLowerCase(Locale.ROOT));
    }

    /** The last call-back request (name, email, phone, message, country_code, request_from, date), or null. */
    public synchronized Map<String, String> lastCallBack() {
        return callBacks.isEmpty() ? null : new LinkedHashMap<>(callBacks.get(callBacks.size() - 1));
    }

    /**
     * Every order of this email, confirmed or not, oldest first: id, order_code, confirmed, status,
     * pay_status, the options as sent (type_of_paper, urgency, page, level, currency ids; style,
     * no_of_references), topic, message, name, email, phone, country, cost_per_page, total, paid,
     * deadline, uploaded and delivered (stored file names), chat (messages with the MESSAGE keys), unread.
     */
    public synchronized List<Map<String, Object>> ordersOf(String email) {
        List<Map<String, Object>> out = new ArrayList<>();
        try {
            for (Order o : orders.values()) {
                if (!o.email.equalsIgnoreCase(email.trim())) {
                    continue;
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", o.id);
                m.put("order_code", o.code);
                m.put("confirmed", o.confirmed);
                m.put("status", o.status);
                m.put("pay_status", payStatus(o));
                m.put("type_of_paper", o.type);
                m.put("urgency", o.urgency);
                m.put("page", o.pages);
                m.put("level", o.level);
                m.put("currency", o.currency);
                m.put("style", o.style);
                m.put("no_of_references", o.references);
                m.put("topic", o.topic);
                m.put("message", o.message);
                m.put("name", o.name);
                m.put("email", o.email);
                m.put("phone", o.phone);
                m.put("country", o.country);
                m.put("cost_per_page", money(o.perPage));
                m.put("total", money(o.total));
                m.put("paid", money(paid(o)));
                m.put("deadline", o.deadline.format(DEADLINE));
                m.put("uploaded", new ArrayList<>(o.uploaded));
                m.put("delivered", new ArrayList<>(o.delivered.keySet()));
                List<Map<String, Object>> chat = new ArrayList<>();
                for (Message msg : o.chat) {
                    chat.add(messageMap(msg));
                }
                m.put("chat", chat);
                m.put("unread", unread(o));
                out.add(m);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** The bytes the server holds at a /files/... path or full URL, or null. */
    public synchronized byte[] storedFile(String pathOrUrl) {
        byte[] data = files.get(pathOrUrl.startsWith(url) ? pathOrUrl.substring(url.length()) : pathOrUrl);
        return data == null ? null : data.clone();
    }

    private Order order(String id) {
        Order o = orders.get(id);
        if (o == null) {
            throw new IllegalArgumentException("no order " + id);
        }
        return o;
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                Object value = keysAndValues[i + 1];
                o.put((String) keysAndValues[i], value == null ? "" : value);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static JSONObject option(String show, String value) {
        return obj("valueshow", show, "valueoption", value);
    }

    private static JSONObject logout() {
        return obj("logout", true);
    }

    private static JSONObject error(String message) {
        return obj("error", true, "error_msg", message);
    }

    private List<JSONObject> list(String name) throws JSONException {
        JSONArray array = ref.getJSONArray(name);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    private JSONObject find(String listName, String id) throws JSONException {
        return findBy(listName, "id", id);
    }

    private JSONObject findBy(String listName, String key, String value) throws JSONException {
        for (JSONObject o : list(listName)) {
            if (o.getString(key).equalsIgnoreCase(value)) {
                return o;
            }
        }
        return null;
    }

    /** A country's valueoption from its valueoption or name; other text is kept as given. */
    private String countryOption(String value) {
        try {
            JSONObject c = findBy("countries", "option", value);
            c = c != null ? c : findBy("countries", "name", value);
            return c != null ? c.getString("option") : value;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    /** The last path segment with characters other than letters, digits, dot, dash and underscore made "_". */
    static String safeName(String name) {
        String n = name == null ? "" : name.replace('\\', '/');
        n = n.substring(n.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return n.isEmpty() || n.matches("\\.+") ? "file" : n;
    }

    private static String unique(String name, Collection<String> taken) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 2; taken.contains(candidate); i++) {
            candidate = base + "_" + i + ext;
        }
        return candidate;
    }

    /** A PNG of one colour (8-bit RGB, no filter), built by hand. */
    static byte[] solidPng(int width, int height, int rgb) {
        try {
            byte[] raw = new byte[height * (1 + 3 * width)];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int at = y * (1 + 3 * width) + 1 + 3 * x;
                    raw[at] = (byte) (rgb >> 16);
                    raw[at + 1] = (byte) (rgb >> 8);
                    raw[at + 2] = (byte) rgb;
                }
            }
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(deflated)) {
                z.write(raw);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
            chunk(png, "IDAT", deflated.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
