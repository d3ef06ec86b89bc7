/*
 * Stand-in for the servers the app talks to, which can't be had here: the account API (a plain
 * sign-in service), the cloud object store that sync uses, a collector for statistics and crash
 * dumps, and the file host of the app's downloads (fonts, PDF libraries, ringtones). One JDK
 * HttpServer on 127.0.0.1; the port comes from the first argument (0 picks a free one).
 *
 *   POST /api/getauthenticationcode|register|login|resetpwd   JSON body, JSON reply {"code":...}
 *   GET  /api/getuserdetailinfobyid?userid=N                 header ExtC_token
 *   PUT|GET /oss/<bucket>/<key>, GET /oss/<bucket>?prefix=P   header ExtC_token; the key's second
 *                                                            part must be the token's account
 *   POST /stats, POST /stats/crash                           kept as files in <store>/stats, /crash
 *   GET  /<path>                                             files below the files folder
 *
 * Accounts live in <store>/accounts.properties, objects in <store>/oss/<bucket>/<key>. Missing
 * downloads are put in the files folder at start: the fonts are copies of the machine's AR PL
 * fonts (Latin and Chinese), the ringtones are generated tones.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A local HTTP server that answers in place of the app's back ends. The constructor loads saved
 * accounts, seeds missing downloads and then starts listening. handle routes each request by path
 * prefix to the account API, the object store, the stats and crash collector or the static file
 * server. Accounts persist in a properties file rewritten on each password change. Login tokens
 * and verification codes live only in memory, so they are gone after a restart. The object store
 * accepts only tokens that login issued, and ties each key's second path segment to the phone that
 * token belongs to.
 */
public final class StandIn
{
    /**
     * Codes stay valid for ten minutes (10 × 60 × 1000 ms); the expiry is stored next to the code
     * and compared with the clock in checkCode.
     */
    private static final long CODE_LIFETIME = 10 * 60 * 1000;

    private final HttpServer server;
    private final File store, files;
    private final Properties accounts = new Properties();          // phone -> "userid:salt:hash"
    private final Map<String, String> tokens = new ConcurrentHashMap<>();   // token -> phone
    private final Map<String, String> codes = new ConcurrentHashMap<>();    // phone -> "code:expiry"
    private final SecureRandom random = new SecureRandom();
    /**
     * Appended to stored stats and crash file names, so two posts in the same millisecond still
     * get distinct files.
     */
    private final AtomicLong received = new AtomicLong();

    private StandIn(int port, File store, File files) throws IOException
    {
        this.store = store;
        this.files = files;
        store.mkdirs();
        File saved = new File(store, "accounts.properties");
        // A missing file just means no accounts yet; a present one is loaded so new user ids
        // continue counting from the stored accounts.
        if (saved.exists())
            try (InputStream in = new FileInputStream(saved)) { accounts.load(in); }
        // Seeding runs before the server starts, so the first download request already finds the
        // seeded files.
        seedFiles();
        // Binds to the loopback address only; with port 0 the system picks a free port, which
        // port() then reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // A cached pool lets requests run in parallel; api is synchronized, so account changes
        // still happen one at a time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the servers; store keeps accounts, objects and what is sent, files is served. */
    public static StandIn start(int port, File store, File files) throws IOException
    {
        return new StandIn(port, store, files);
    }

    public static void main(String[] args) throws IOException
    {
        // All arguments are optional: the port (default 0), the store folder (default
        // target/standin) and the files folder (default <store>/files).
        File store = new File(args.length > 1 ? args[1] : "target/standin");
        StandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, store,
                args.length > 2 ? new File(args[2]) : new File(store, "files"));
        System.out.println("standin: serving at " + s.baseUrl());
    }

    /**
     * Reads the bound address, so it gives the real port even when 0 was asked for.
     */
    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); }

    /** The settings that point the app at this server (keys as AppConfig reads them). */
    public Map<String, String> appSettings()
    {
        // The API base ends with a slash so action names can be appended directly, while objects()
        // expects /oss/ followed by bucket and key.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("SERVER_API_BASE", baseUrl() + "/api/");
        m.put("SERVER_CLOUD_ENDPOINT", baseUrl() + "/oss");
        m.put("SERVER_CLOUD_BUCKET", "mamamia");
        m.put("SERVER_STATS_ENDPOINT", baseUrl() + "/stats");
        m.put("SERVER_DOWNLOAD_HOST", baseUrl());
        return m;
    }

    /** The verification code last sent to phone, or null. */
    public String authCode(String phone)
    {
        String c = codes.get(phone);
        // The stored value is "code:expiry", so the part before the first colon is the six-digit
        // code; an expired code is still returned.
        return c == null ? null : c.split(":")[0];
    }

    //------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException
    {
        try {
            // Uses the decoded path; the /api/ and /oss/ prefixes, five characters each, are cut
            // off before dispatch.
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/"))
                reply(ex, 200, api(path.substring(5), ex).toString().getBytes("UTF-8"));
            else if (path.startsWith("/oss/"))
                objects(path.substring(5), ex);
            else if (path.equals("/stats") || path.equals("/stats/crash"))
                keep(path.endsWith("crash") ? "crash" : "stats", ex);
            else
                serveFile(path, ex);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from a handler becomes a 500 reply carrying the generic JSON error
            // code 5000.
            reply(ex, 500, ("{\"code\":5000}").getBytes("UTF-8"));
        } finally {
            // Closing in finally ends every exchange, including those where a handler returned
            // without writing a body.
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException
    {
        // For HttpServer a length of -1 means no body, while 0 would mean a chunked body of
        // unknown length, so an empty array sends no body at all.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) { in.transferTo(buf); }
        return buf.toByteArray();
    }

    private static JSONObject code(int code) throws Exception
    {
        return new JSONObject().put("code", code);
    }

    //--------------account API-----------------------------------------------------------------

    private synchronized JSONObject api(String action, HttpExchange ex) throws Exception
    {
        // The only action without a JSON body: it reads the token header, and String.valueOf turns
        // a missing header into the text "null", which matches no issued token.
        if (action.equals("getuserdetailinfobyid")) {
            String phone = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("ExtC_token")));
            if (phone == null || !accounts.containsKey(phone))
                return code(4014);
            String query = String.valueOf(ex.getRequestURI().getQuery());
            String id = accounts.getProperty(phone).split(":")[0];
            // The query must be exactly userid=<id> of the token's own account, e.g. userid=10001;
            // another id or any extra parameter gives 4015.
            if (!query.equals("userid=" + id))
                return code(4015);
            return code(1000).put("userid", Integer.parseInt(id)).put("account", phone);
        }
        JSONObject req;
        // Every other action needs a JSON body; one that does not parse gives 5000.
        try {
            req = new JSONObject(new String(readBody(ex), "UTF-8"));
        } catch (Exception e) {
            return code(5000);
        }
        // The phone comes from phoneno when present, otherwise from account; optString yields an
        // empty string when absent, which then fails the pattern below.
        String phone = req.optString(req.has("phoneno") ? "phoneno" : "account");
        // Accepts 11 digits starting with 1, e.g. 13800000000; this check comes before the switch,
        // so even an unknown action with a bad phone gets 4006.
        if (!phone.matches("1\\d{10}"))
            return code(4006);
        String pwd = req.optString("pwd");
        switch (action) {
            case "getauthenticationcode": {
                // Six digits with leading zeros, e.g. 42 becomes 000042; a new request replaces
                // any earlier code for the same phone.
                String c = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, c + ":" + (System.currentTimeMillis() + CODE_LIFETIME));
                // The code is only printed and kept in memory; authCode returns it to a caller in
                // the same process.
                System.out.println("standin: verification code for " + phone + ": " + c);
                return code(1000);
            }
            case "register": {
                if (accounts.containsKey(phone))
                    return code(4001);
                int err = checkCode(phone, req.optString("code"), pwd);
                if (err != 0)
                    return code(err);
                // Ids count up from 10001 by the number of accounts taken before this one is
                // added: the first account gets 10001, the third 10003.
                setPassword(phone, String.valueOf(accounts.size() + 10001), pwd);
                return code(1000);
            }
            case "login": {
                String user = accounts.getProperty(phone);
                if (user == null)
                    return code(4002);
                String[] f = user.split(":");
                // The record is userid:salt:hash, so f[1] is the salt and f[2] the hex SHA-256 of
                // salt plus password.
                if (!hash(f[1], pwd).equals(f[2]))
                    return code(4003);
                // 16 random bytes give a 32-character token; earlier tokens for the phone stay
                // valid, so several logins can coexist.
                String token = hex(16);
                tokens.put(token, phone);
                return code(1000).put("token", token).put("userid", Integer.parseInt(f[0]));
            }
            case "resetpwd": {
                String user = accounts.getProperty(phone);
                if (user == null)
                    return code(4002);
                int err = checkCode(phone, req.optString("code"), pwd);
                if (err != 0)
                    return code(err);
                String id = user.split(":")[0];
                // Keeps the existing user id but draws a new salt.
                setPassword(phone, id, pwd);
                // The old logins end with the old password.
                tokens.values().removeAll(Collections.singleton(phone));
                return code(1000).put("userid", Integer.parseInt(id));
            }
            default:
                // Unknown actions answer 5000 once the body and phone have passed.
                return code(5000);
        }
    }

    /** 0 when code is the live one for phone and pwd is acceptable; the code is used up. */
    private int checkCode(String phone, String code, String pwd)
    {
        // Length is checked first, so a password outside 8 to 24 characters gives 4007 without
        // using up the code.
        if (pwd.length() < 8 || pwd.length() > 24)
            return 4007;
        String sent = codes.get(phone);
        // A missing or wrong code gives 4004 and leaves the sent code in place for another try.
        if (sent == null || !sent.split(":")[0].equals(code))
            return 4004;
        // A matching code is removed even when it has expired, so it works at most once; expiry
        // then decides between 4005 and 0.
        codes.remove(phone);
        return Long.parseLong(sent.split(":")[1]) < System.currentTimeMillis() ? 4005 : 0;
    }

    private void setPassword(String phone, String id, String pwd) throws Exception
    {
        String salt = hex(8);
        accounts.setProperty(phone, id + ":" + salt + ":" + hash(salt, pwd));
        // The whole properties file is rewritten after each change, so the file matches the
        // accounts held in memory.
        try (OutputStream out = new FileOutputStream(new File(store, "accounts.properties"))) {
            accounts.store(out, "standin accounts: phone=userid:salt:sha256");
        }
    }

    private String hex(int bytes)
    {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        // %02x on a byte gives two lowercase hex digits, negative bytes included (-1 gives ff), so
        // hex(16) yields 32 characters.
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String hash(String salt, String pwd) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        // Hex of SHA-256 over the salt followed by the password: 64 characters.
        for (byte x : MessageDigest.getInstance("SHA-256").digest((salt + pwd).getBytes("UTF-8")))
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    //--------------object store----------------------------------------------------------------

    private void objects(String rest, HttpExchange ex) throws Exception
    {
        int slash = rest.indexOf('/');
        String bucket = slash < 0 ? rest : rest.substring(0, slash);
        // Without a slash, rest names only a bucket, which is a listing request; e.g.
        // mamamia/MamaMia1/13800000000/a.db splits into bucket mamamia and key
        // MamaMia1/13800000000/a.db.
        String key = slash < 0 ? null : rest.substring(slash + 1);
        String query = ex.getRequestURI().getRawQuery();
        // A listing takes its prefix from the raw query and decodes it; for a key request the key
        // itself is the prefix to check, and the query is ignored.
        String prefix = key == null && query != null && query.startsWith("prefix=")
                ? URLDecoder.decode(query.substring(7), "UTF-8") : key;
        // Rejects a bucket-only request without prefix=, an empty bucket and any prefix containing
        // "..", which could point outside the bucket folder.
        if (prefix == null || bucket.isEmpty() || prefix.contains("..")) {
            reply(ex, 400, new byte[0]);
            return;
        }
        // The owner is the key's second part, e.g. MamaMia1/<account>/...
        String[] parts = prefix.split("/");
        String account = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("ExtC_token")));
        // parts[1] must equal the token's phone: MamaMia1/13800000000/x passes only with that
        // phone's token, and a listing prefix must reach at least the account segment.
        if (account == null || parts.length < 2 || !parts[1].equals(account)) {
            reply(ex, 403, code(4014).toString().getBytes("UTF-8"));
            return;
        }
        File root = new File(store, "oss/" + bucket);
        if (key == null) {
            // The listing returns the matching keys sorted, one per line and without a trailing
            // newline; an empty result gives an empty body.
            List<String> keys = new ArrayList<>();
            list(root, "", prefix, keys);
            Collections.sort(keys);
            reply(ex, 200, String.join("\n", keys).getBytes("UTF-8"));
        } else if (ex.getRequestMethod().equals("PUT")) {
            File f = new File(root, key);
            f.getParentFile().mkdirs();
            // The body goes to a .part file that is moved over the key only after it has fully
            // arrived; list skips .part names.
            File temp = new File(f.getPath() + ".part");
            try (InputStream in = ex.getRequestBody(); OutputStream out = new FileOutputStream(temp)) {
                in.transferTo(out);
            }
            Files.move(temp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            reply(ex, 200, new byte[0]);
        } else {
            // Any method other than PUT reads the object; a missing one gives 404.
            sendFile(new File(root, key), ex);
        }
    }

    private static void list(File dir, String base, String prefix, List<String> out)
    {
        File[] children = dir.listFiles();
        // listFiles gives null for a bucket folder that does not exist yet, which yields an empty
        // listing.
        if (children == null)
            return;
        for (File c : children) {
            String key = base + c.getName();
            // Keys are relative paths joined with "/"; directories are always walked, and only
            // files are matched against the prefix.
            if (c.isDirectory())
                list(c, key + "/", prefix, out);
            else if (key.startsWith(prefix) && !key.endsWith(".part"))
                out.add(key);
        }
    }

    //--------------stats, crash dumps, files---------------------------------------------------

    private void keep(String kind, HttpExchange ex) throws Exception
    {
        File dir = new File(store, kind);
        dir.mkdirs();
        // Names are the millisecond time plus the counter, as in <millis>-3.txt; the body is
        // stored as is, whatever its format.
        Files.write(new File(dir, System.currentTimeMillis() + "-" + received.incrementAndGet() + ".txt").toPath(), readBody(ex));
        reply(ex, 200, code(1000).toString().getBytes("UTF-8"));
    }

    private void serveFile(String path, HttpExchange ex) throws IOException
    {
        File f = new File(files, path);
        // The canonical path, with links and ".." resolved, must lie strictly inside the files
        // folder; anything else, including the folder itself, gives 404.
        if (!f.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator)) {
            reply(ex, 404, new byte[0]);
            return;
        }
        sendFile(f, ex);
    }

    private static void sendFile(File f, HttpExchange ex) throws IOException
    {
        if (!f.isFile()) {
            reply(ex, 404, new byte[0]);
            return;
        }
        // -1 sends no body for an empty file; otherwise the length is announced and the file
        // streamed.
        ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.transferTo(out);
        }
    }

    /** Puts the app's downloads that the files folder lacks in place. */
    private void seedFiles() throws IOException
    {
        String res = "product/MyBaby/res/";
        String fonts = "/usr/share/fonts/truetype/";
        // A font is copied only when the machine has it; otherwise that download stays missing and
        // is answered with 404.
        seedCopy(res + "fonts/DroidSansFallbackLegacy.ttf", fonts + "arphic-gbsn00lp/gbsn00lp.ttf");
        seedCopy(res + "fonts/huakangwawati.ttf", fonts + "arphic-gkai00mp/gkai00mp.ttf");
        // Nothing loads these: the app's PDF viewer draws with iText, so any bytes do.
        for (String lib : new String[] { "libjniPdfium.so", "libmodpdfium.so" })
            seed(res + "jniLibs/" + lib, ("stand-in for " + lib + "\n").getBytes("UTF-8"));
        String[] tones = { "Chime", "Bell", "Lullaby" };
        StringBuilder desc = new StringBuilder("version 1\n");
        for (int i = 0; i < tones.length; i++) {
            // Named .ogg, as the app's ringtone preview plays <name>.ogg; players sniff the WAV data.
            desc.append("desc:").append(i + 1).append('{').append(tones[i]).append(".ogg}\n");
            // Tones at 440, 660 and 880 Hz; the description lists them as, e.g.,
            // desc:1{Chime.ogg}.
            seed(res + "ringtones/r" + (i + 1) + ".ogg", tone(440 + 220 * i));
        }
        seed(res + "ringtones/description.txt", desc.toString().getBytes("UTF-8"));
    }

    private void seedCopy(String path, String from) throws IOException
    {
        File dest = new File(files, path);
        // Existing files are never overwritten, so a folder's own downloads take precedence over
        // seeded ones.
        if (!dest.exists() && new File(from).exists()) {
            dest.getParentFile().mkdirs();
            Files.copy(new File(from).toPath(), dest.toPath());
        }
    }

    private void seed(String path, byte[] data) throws IOException
    {
        File dest = new File(files, path);
        // Same rule as seedCopy: existing files are left untouched.
        if (!dest.exists()) {
            dest.getParentFile().mkdirs();
            Files.write(dest.toPath(), data);
        }
    }

    /** One second of a fading sine tone as 8 kHz 16-bit mono WAV. */
    private static byte[] tone(int hz)
    {
        // n equals the rate, so n samples make one second.
        int rate = 8000, n = rate;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 2 * n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // 44-byte header: RIFF size 36 + 2n, a 16-byte PCM fmt chunk (format 1, one channel, byte
        // rate 2 × rate, block align 2, 16 bits), then a data chunk of 2n = 16000 bytes.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++)
            b.putShort((short) (12000 * (1 - (double) i / n) * Math.sin(2 * Math.PI * hz * i / rate)));
        return b.array();
    }
}
