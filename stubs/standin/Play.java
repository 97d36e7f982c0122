/*
 * Starts the stand-in servers on the ports the JAD's Billing-URL and M7-URI name, then hands its
 * arguments to MicroEmulator, which opens the phone's window on the MIDlet.
 */
package standin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

public class Play {

    public static GameRoomServer gameRoom;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--propertiesjad")) {
                startServers(args[i + 1]);
            }
        }
        org.microemu.app.Main.main(args);
    }

    /** Starts both stand-ins for the JAD at jadPath; returns its properties. */
    public static Properties startServers(String jadPath) throws IOException {
        Properties jad = readJad(jadPath);
        new BillingServer(new URL(jad.getProperty("Billing-URL")).getPort()).start();
        gameRoom = new GameRoomServer(new URL(jad.getProperty("M7-URI")).getPort());
        gameRoom.start();
        return jad;
    }

    public static Properties readJad(String jadPath) throws IOException {
        Properties jad = new Properties();
        BufferedReader in = new BufferedReader(new FileReader(jadPath));
        try {
            for (String line; (line = in.readLine()) != null;) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    jad.setProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        } finally {
            in.close();
        }
        return jad;
    }
}
