// Stand-in for the GameRoom server that RemoteGameMidlet/MessageSender talk to; it keeps everything (players, scores, ratings) in memory only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers POST &lt;anything&gt;/&lt;key&gt; with the line format MessageSender.parseMessage reads.
 * The player is the one registered under the request's x-up-subno header; a missing header
 * (or "null") counts as one anonymous device. Every answer is sent with HTTP 200, because the
 * client only reads the body (an HTTP error status would hide the error's description).
 */
public class GameRoomServer {
    static final int ERR_UNKNOWN_KEY = 5000;
    static final int ERR_BAD_FIELD = 5001;
    static final int ERR_NO_PLAYER = 5012;   // the client's ERR_ALREADY_REGISTERED: "no player for this phone"
    static final int ERR_PLAYER_EXISTS = 5013;
    static final int ERR_NAME_TAKEN = 5014;
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    static final Charset UTF8 = Charset.forName("UTF-8");

    static final class Play {
        final long score, begin, end;
        Play(long score, long begin, long end) { this.score = score; this.begin = begin; this.end = end; }
        boolean completed() { return begin > 0 && end >= begin; }
    }

    static final class Player {
        final String name;
        Integer rating;
        final Map<String, List<Play>> plays = new HashMap<String, List<Play>>();  // board -> plays, oldest first
        Player(String name) { this.name = name; }
        long best(String board) {
            long b = -1;
            List<Play> list = plays.get(board);
            if (list != null) for (Play p : list) b = Math.max(b, p.score);
            return b;
        }
    }

    private final int port;
    private HttpServer server;
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();  // subno -> player

    public GameRoomServer(int port) { this.port = port; }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { serve(ex); }
        });
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 19181;
        new GameRoomServer(port).start();
        System.out.println("GameRoom stand-in listening on http://127.0.0.1:" + port + "/");
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] out;
        try {
            String path = ex.getRequestURI().getRawPath();
            String key = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> form = parseForm(readAll(ex.getRequestBody()));
            String subno = ex.getRequestHeaders().getFirst("x-up-subno");
            if (subno == null || subno.trim().length() == 0 || "null".equals(subno.trim())) subno = "";
            String answer;
            synchronized (this) {
                answer = answer(key, subno.trim(), form);
            }
            out = answer.getBytes(LATIN1);  // the client turns each byte into one char
        } catch (RuntimeException e) {
            out = ("error\nmethodKey=\ncode=" + ERR_BAD_FIELD + "\ndescription=" + clean(String.valueOf(e)) + "\n").getBytes(LATIN1);
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    String answer(String key, String subno, Map<String, String> f) {
        if (!key.matches("[A-Za-z0-9_]*")) return error(clean(key).replaceAll("[^A-Za-z0-9_]", "_"), ERR_UNKNOWN_KEY, "Unknown request");
        if ("spa".equals(key)) return message(key).toString();
        if ("cnu".equals(key)) return createPlayer(subno, f);
        if (!key.matches("sta|getPN|ptsc|vt10|vus|rtg|rg")) return error(key, ERR_UNKNOWN_KEY, "Unknown request: " + key);
        if ("vt10".equals(key)) return leaders(board(f));
        Player me = players.get(subno);
        if (me == null) return error(key, ERR_NO_PLAYER, "Player not registered");
        if ("sta".equals(key) || "getPN".equals(key)) return message(key).append("name=").append(me.name).append('\n').toString();
        if ("ptsc".equals(key)) return postScore(me, f);
        if ("vus".equals(key)) return stats(me, board(f));
        if ("rtg".equals(key)) {
            StringBuilder sb = message(key).append("buddies(\n");
            List<String> names = new ArrayList<String>();
            for (Player p : players.values()) if (p != me) names.add(p.name);
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < names.size(); i++) sb.append(i > 0 ? ",\n" : "").append("name=").append(names.get(i)).append('\n');
            return sb.append(")\n").toString();
        }
        // rg
        long rating = number(f.get("rating"));
        if (rating < 1 || rating > 10) return error(key, ERR_BAD_FIELD, "Rating must be 1 to 10");
        me.rating = Integer.valueOf((int) rating);
        int count = 0, sum = 0;
        for (Player p : players.values()) if (p.rating != null) { count++; sum += p.rating.intValue(); }
        return message(key).append("rating:I=").append(rating).append("\nratings:I=").append(count)
                .append("\naverage=").append(String.format(Locale.ROOT, "%.1f", sum / (double) count)).append('\n').toString();
    }

    private String createPlayer(String subno, Map<String, String> f) {
        String name = f.containsKey("name") ? f.get("name").trim() : "";
        String phone = f.containsKey("phone") ? f.get("phone").trim() : "";
        if (name.length() == 0) return error("cnu", ERR_BAD_FIELD, "Name is empty");
        // answers are sent as ISO-8859-1 (the client reads one char per byte), so names stay inside it
        if (name.length() > 15 || !name.matches("[\\x20-\\x7E\\xA0-\\xFF]+")) return error("cnu", ERR_BAD_FIELD, "Name must be 1 to 15 printable characters");
        if (!phone.matches("[0-9]{7,15}")) return error("cnu", ERR_BAD_FIELD, "Phone number must be 7 to 15 digits");
        if (players.containsKey(subno)) return error("cnu", ERR_PLAYER_EXISTS, "A player is already registered for this phone");
        for (Player p : players.values())
            if (p.name.equalsIgnoreCase(name)) return error("cnu", ERR_NAME_TAKEN, "Name already taken: " + name);
        players.put(subno, new Player(name));
        return message("cnu").append("name=").append(name).append('\n').toString();
    }

    private String postScore(Player me, Map<String, String> f) {
        long score = number(f.get("score"));
        if (score < 0 || score > Integer.MAX_VALUE) return error("ptsc", ERR_BAD_FIELD, "Score missing or out of range");
        long b = Math.max(0, number(f.get("b"))), e = Math.max(0, number(f.get("e")));
        String board = board(f);
        List<Play> list = me.plays.get(board);
        if (list == null) me.plays.put(board, list = new ArrayList<Play>());
        Play last = list.isEmpty() ? null : list.get(list.size() - 1);
        // a retry of the same game (same start, end and score) is not counted twice
        if (last == null || b == 0 || e == 0 || last.begin != b || last.end != e || last.score != score)
            list.add(new Play(score, b, e));
        return message("ptsc").append("name=").append(me.name).append("\nscore:I=").append(score)
                .append("\nrank:I=").append(rank(me, board)).append('\n').toString();
    }

    private String leaders(String board) {
        StringBuilder sb = message("vt10").append("leaders(\n");
        List<Player> ranked = ranked(board);
        for (int i = 0; i < ranked.size() && i < 10; i++) {
            Player p = ranked.get(i);
            sb.append(i > 0 ? ",\n" : "").append("rank:I=").append(rank(p, board)).append("\nname=").append(p.name)
              .append("\nscore:I=").append(p.best(board)).append('\n');
        }
        return sb.append(")\n").toString();
    }

    private String stats(Player me, String board) {
        List<Play> list = me.plays.get(board);
        long high = 0, low = 0, sum = 0, lastTime = 0;
        int notCompleted = 0, n = list == null ? 0 : list.size();
        for (int i = 0; i < n; i++) {
            Play p = list.get(i);
            high = i == 0 ? p.score : Math.max(high, p.score);
            low = i == 0 ? p.score : Math.min(low, p.score);
            sum += p.score;
            if (!p.completed()) notCompleted++;
            lastTime = p.end > 0 ? p.end : p.begin;
        }
        String last = n == 0 ? "never" : lastTime == 0 ? "unknown" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(lastTime));
        return message("vus").append("bestRank=").append(n == 0 ? "-" : String.valueOf(rank(me, board)))
                .append("\nhighScore{\nscore:I=").append(high).append("\n}\navgScore=").append(n == 0 ? 0 : sum / n)
                .append("\nlowScore{\nscore:I=").append(low).append("\n}\ngamesPlayed=").append(n)
                .append("\nnotCompleted=").append(notCompleted).append("\nlastPlayed=").append(last).append('\n').toString();
    }

    /** Players with a score on the board, best first (ties: the earlier registered player first). */
    private List<Player> ranked(final String board) {
        List<Player> list = new ArrayList<Player>();
        for (Player p : players.values()) if (p.best(board) >= 0) list.add(p);
        Collections.sort(list, new Comparator<Player>() {
            public int compare(Player a, Player b) { return Long.compare(b.best(board), a.best(board)); }
        });
        return list;
    }

    /** 1 + the number of players whose best score on the board beats this player's best. */
    private int rank(Player me, String board) {
        long mine = me.best(board);
        int better = 0;
        for (Player p : players.values()) if (p.best(board) > mine) better++;
        return better + 1;
    }

    private static String board(Map<String, String> f) {
        String code = f.containsKey("code") ? f.get("code").trim() : "";
        String sg = f.containsKey("sgcode") ? f.get("sgcode").trim() : "";
        return code + "/" + sg;
    }

    private static StringBuilder message(String key) { return new StringBuilder("message\nmethodKey=").append(key).append('\n'); }

    private static String error(String key, int code, String description) {
        return "error\nmethodKey=" + key + "\ncode=" + code + "\ndescription=" + clean(description) + "\n";
    }

    private static String clean(String s) { return s.replaceAll("[\\r\\n]", " "); }

    private static long number(String s) {
        try { return s == null ? -1 : Long.parseLong(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    /** Splits on '&' and the first '='; decodes %XX where it is valid and keeps everything else as sent. */
    static Map<String, String> parseForm(byte[] body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(body, LATIN1).split("&")) {
            int eq = pair.indexOf('=');
            if (pair.length() == 0) continue;
            form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return form;
    }

    private static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else bytes.write(c);
        }
        byte[] b = bytes.toByteArray();
        String utf = new String(b, UTF8);
        return utf.indexOf('\uFFFD') >= 0 ? new String(b, LATIN1) : utf;
    }
}
