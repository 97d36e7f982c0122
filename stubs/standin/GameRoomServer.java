/*
 * Stand-in for the GameRoom server that RemoteGameMidlet and MessageSender talk to. It keeps the
 * players, their scores and ratings in memory and computes every answer from them, in the line
 * format MessageSender.parseMessage reads.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers a POST to <base>/<key>. The player is the one created for the request's x-up-subno
 * header; requests that need a player and come from an unknown phone get error 5012. Errors are
 * sent with status 200 too: the phone reads the body only.
 */
public class GameRoomServer implements HttpHandler {

    private static final int ERR_UNKNOWN_KEY = 5000;
    private static final int ERR_BAD_FIELD = 5001;
    private static final int ERR_NO_PLAYER = 5012;

    /** One game's result on one board. */
    private static final class Game {
        long score;
        long begin;
        long end;
    }

    private static final class Player {
        String name;
        int rating;
        Map<String, List<Game>> games = new HashMap<String, List<Game>>();
    }

    private final HttpServer server;
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();

    public GameRoomServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String key = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = readForm(exchange.getRequestBody());
        String answer;
        synchronized (this) {
            answer = answer(key, exchange.getRequestHeaders().getFirst("x-up-subno"), form);
        }
        byte[] body = answer.getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String answer(String key, String phone, Map<String, String> form) {
        String board = form.get("code") + "/" + form.get("sgcode");
        if (key.equals("spa")) {
            return message(key).toString();
        } else if (key.equals("cnu")) {
            return createPlayer(phone, form);
        } else if (key.equals("vt10")) {
            return leaders(board);
        }
        Player player = players.get(phone);
        if (!key.matches("sta|getPN|ptsc|vus|rtg|rg")) {
            return error(key, ERR_UNKNOWN_KEY, "Unknown request: " + key);
        } else if (player == null) {
            return error(key, ERR_NO_PLAYER, "Player not registered");
        } else if (key.equals("ptsc")) {
            Game game = new Game();
            game.score = number(form.get("score"));
            game.begin = number(form.get("b"));
            game.end = number(form.get("e"));
            if (game.score < 0) {
                return error(key, ERR_BAD_FIELD, "No score");
            }
            games(player, board).add(game);
            return message(key).append("name=").append(player.name).append('\n').toString();
        } else if (key.equals("vus")) {
            return stats(player, board);
        } else if (key.equals("rtg")) {
            StringBuffer answer = message(key).append("buddies(\n");
            String separator = "";
            for (Player buddy : players.values()) {
                if (buddy != player) {
                    answer.append(separator).append("name=").append(buddy.name).append('\n');
                    separator = ",\n";
                }
            }
            return answer.append(")\n").toString();
        } else if (key.equals("rg")) {
            long rating = number(form.get("rating"));
            if (rating < 1 || rating > 10) {
                return error(key, ERR_BAD_FIELD, "Rating must be 1 to 10");
            }
            player.rating = (int) rating;
            return message(key).append("rating:I=").append(rating).append('\n').toString();
        }
        return message(key).append("name=").append(player.name).append('\n').toString();
    }

    private String createPlayer(String phone, Map<String, String> form) {
        String name = form.get("name") == null ? "" : form.get("name").trim();
        if (name.length() == 0) {
            return error("cnu", ERR_BAD_FIELD, "The name is empty");
        } else if (form.get("phone") == null || !form.get("phone").matches("[0-9]+")) {
            return error("cnu", ERR_BAD_FIELD, "The phone number is not a number");
        }
        Player player = new Player();
        player.name = name;
        players.put(phone, player);
        return message("cnu").append("name=").append(name).append('\n').toString();
    }

    /** The ten best players of the board, by their best score. */
    private String leaders(String board) {
        List<Player> ranked = new ArrayList<Player>();
        for (Player player : players.values()) {
            if (best(player, board) >= 0) {
                int i = 0;
                while (i < ranked.size() && best(ranked.get(i), board) >= best(player, board)) {
                    i++;
                }
                ranked.add(i, player);
            }
        }
        StringBuffer answer = message("vt10").append("leaders(\n");
        for (int i = 0; i < ranked.size() && i < 10; i++) {
            answer.append(i > 0 ? ",\n" : "").append("rank:I=").append(rank(ranked.get(i), board))
                    .append("\nname=").append(ranked.get(i).name)
                    .append("\nscore:I=").append(best(ranked.get(i), board)).append('\n');
        }
        return answer.append(")\n").toString();
    }

    private String stats(Player player, String board) {
        List<Game> games = games(player, board);
        long high = 0;
        long low = 0;
        long sum = 0;
        int notCompleted = 0;
        for (int i = 0; i < games.size(); i++) {
            Game game = games.get(i);
            high = i == 0 ? game.score : Math.max(high, game.score);
            low = i == 0 ? game.score : Math.min(low, game.score);
            sum += game.score;
            if (game.begin == 0 || game.end < game.begin) {
                notCompleted++;
            }
        }
        String lastPlayed = "never";
        if (!games.isEmpty()) {
            lastPlayed = new SimpleDateFormat("yyyy-MM-dd HH:mm")
                    .format(new Date(games.get(games.size() - 1).end));
        }
        return message("vus").append("bestRank=").append(games.isEmpty() ? "-" : "" + rank(player, board))
                .append("\nhighScore{\nscore:I=").append(high)
                .append("\n}\navgScore=").append(games.isEmpty() ? 0 : sum / games.size())
                .append("\nlowScore{\nscore:I=").append(low)
                .append("\n}\ngamesPlayed=").append(games.size())
                .append("\nnotCompleted=").append(notCompleted)
                .append("\nlastPlayed=").append(lastPlayed).append('\n').toString();
    }

    private List<Game> games(Player player, String board) {
        if (!player.games.containsKey(board)) {
            player.games.put(board, new ArrayList<Game>());
        }
        return player.games.get(board);
    }

    /** The player's best score on the board, or -1 without one. */
    private long best(Player player, String board) {
        long best = -1;
        for (Game game : games(player, board)) {
            best = Math.max(best, game.score);
        }
        return best;
    }

    private int rank(Player player, String board) {
        int rank = 1;
        for (Player other : players.values()) {
            if (best(other, board) > best(player, board)) {
                rank++;
            }
        }
        return rank;
    }

    private static StringBuffer message(String key) {
        return new StringBuffer("message\nmethodKey=").append(key).append('\n');
    }

    private static String error(String key, int code, String description) {
        return "error\nmethodKey=" + key + "\ncode=" + code + "\ndescription=" + description + "\n";
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException ex) {
            return -1;
        }
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            bytes.write(b);
        }
        // The phone sends the values as they are, not URL-encoded.
        Map<String, String> form = new HashMap<String, String>();
        for (String field : bytes.toString("ISO-8859-1").split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                form.put(field.substring(0, equals), field.substring(equals + 1));
            }
        }
        return form;
    }
}
