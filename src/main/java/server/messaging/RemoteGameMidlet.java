/*
 * Gives a game MIDlet blocking and fire-and-forget calls to the game server through a
 * MessageSender thread, along with player-name caching and session timing. startSession must run
 * before any call, since it creates the sender and builds the base URL from JAD properties. Every
 * call goes through request, which queues a body under a short key used as the last URL segment
 * and, when waiting, blocks until the sender calls notifyResponse. Failed awaited calls surface as
 * exceptions whose message is code;description, which refreshPlayerName and isRegistered split to
 * detect code 5012. Subclasses get replies to unawaited calls and connection errors through
 * onMessage.
 */
package server.messaging;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class RemoteGameMidlet extends MIDlet {
    private String playerName;
    /**
     * Set only when refreshPlayerName meets error 5012; isRegistered then stops asking the server.
     */
    private boolean playerRegChecked;
    private String baseUrl;
    private MessageSender sender;
    private Date startTime;
    private Date endTime;

    // ******************** startup/shutdown methods ********************
    public void startSession() {
        playerRegChecked = false;
        startTime = null;
        endTime = null;

        sender = new MessageSender(this);
        sender.start();
        // The subscriber number comes from CarrierDeviceId, or from x-up-subno when that is
        // absent, and is sent as the x-up-subno header.
        sender.setSubscriberNumber(getAppProperty("CarrierDeviceId") != null ? getAppProperty("CarrierDeviceId"): getAppProperty("x-up-subno"));

        // Each request URL is this base followed by a slash and the request key, for example
        // base/sta.
        baseUrl = getAppProperty("M7-URI") + getAppProperty("M7-API");
    }

    /**
     * Called on the sender thread, not the caller's, for replies to unawaited requests and for
     * connection errors.
     */
    public abstract void onMessage(Hashtable message);

    public void refreshPlayerName() throws MIDletStateChangeException {
        try {
            // Waits for the reply only while no name is cached; otherwise the call is queued,
            // request returns null and the cached name stays.
            Hashtable message  = request("sta", new StringBuffer().append("code=").append(getAppProperty("M7-Game-Code")).toString(), playerName == null);
            if (message != null)
                if (playerName == null)
                    playerName = (String) message.get("name");
        } catch (Exception e) {
            String eMsg = e.getMessage();
            int eMsgIndex = eMsg.indexOf(MessageSender.SEPARATOR);
            if (eMsgIndex != -1) {
                // The text before the separator is the code, for example 5012 from
                // 5012;<description>.
                int eCode = Integer.parseInt(eMsg.substring(0, eMsgIndex));
                if (eCode == MessageSender.ERR_ALREADY_REGISTERED) {
                    playerRegChecked = true;
                    System.out.println(new StringBuffer().append("playerregchecked: ").append(playerRegChecked).toString());
                    return;
                }
            }
            // Any other failure is rethrown as a MIDletStateChangeException carrying the same
            // code;description text.
            throw new MIDletStateChangeException(eMsg);
        }
    }

    /**
     * Sends spa and waits for it, then stops the sender even if that call fails; errors are
     * printed rather than thrown, so destruction goes ahead.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        try {
            try {
                request("spa", new StringBuffer().append("code=").append(getGameCode()).toString(), true);
            } finally {
                stopSender();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when a name is cached or the server returns one; false when registration was already
     * checked or the server answers with code 5012. Other errors propagate.
     */
    public final boolean isRegistered() throws Exception {
        boolean registered = false;
        if (playerName != null) {
            registered = true;
        }
        else if (!playerRegChecked) {
            try {
                fetchPlayerName(true);
                registered = true;
            } catch (Exception e) {
                String eMsg = e.getMessage();
                int eMsgIndex = eMsg.indexOf(MessageSender.SEPARATOR);
                if (eMsgIndex == -1)
                    throw e;
                int eCode = Integer.parseInt(eMsg.substring(0, eMsgIndex));
                if (eCode != MessageSender.ERR_ALREADY_REGISTERED)
                    throw e;
            }
        }
        return registered;
    }

    /**
     * x forces a fresh request; otherwise a cached name is returned without contacting the server.
     */
    public final String fetchPlayerName(boolean x) throws Exception {
        if (x || playerName == null) {
            Hashtable response = request("getPN", "", true);
            playerName = (String) response.get("name");
        }
        return playerName;
    }

    public final void createNewUser(String name, long phone, boolean x) throws Exception {
        request("cnu", new StringBuffer().append("name=").append(name).append("&").append("phone=").append(phone).toString(), x);
    }

    public final void registerGame(boolean x) throws Exception {
        request("rtg", new StringBuffer().append("code=").append(getGameCode()).toString(), x);
    }

    public final String postScore(String altName, long score, boolean x, Hashtable stats, Integer sgCode) throws Exception {
        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer().append("code=").append(getGameCode()).toString());
        // b and e are session start and end in milliseconds from Date.getTime, or 0 when
        // beginSession or endSession has not been called.
        buffer.append(new StringBuffer().append("&altName=").append(altName).append("&b=").append(startTime != null ? startTime.getTime() : 0L).append("&e=").append(endTime != null ? endTime.getTime() : 0L).append("&score=").append(score).toString());
        String key;
        if (stats != null) {
            Enumeration keys = stats.keys();
            while (keys.hasMoreElements()) {
                key = (String) keys.nextElement();
                // Each stats value is cast to String, so any other value type throws
                // ClassCastException.
                buffer.append(new StringBuffer().append("&").append(key).append("=").append((String) stats.get(key)).toString());
            }
        }
        if (sgCode != null)
            buffer.append(new StringBuffer().append("&sgcode=").append(sgCode).toString());

        // Only the awaited form updates the cached player name from the reply.
        if (x) {
            Hashtable response = request("ptsc", buffer.toString(), true);
            playerName = (String) response.get("name");
            return playerName;
        } else {
            request("ptsc", buffer.toString(), false);
            return null;
        }
    }

    public final Vector getTopLeaders(boolean x, Integer sgCode) throws Exception {

        Hashtable response = request("vt10", new StringBuffer().append("code=").append(getGameCode()).append(sgCode != null ? new StringBuffer().append("&sgcode=").append(sgCode).toString() : "").toString(), x);
        // With x false request returns null, and this then returns null too.
        return extractLeaders(response);
    }

    public static Vector extractLeaders(Hashtable response) {
        if (response == null)
            return null;
        Vector leaders = (Vector) response.get("leaders");
        return leaders;
    }

    public final Hashtable getUserStats(boolean x, Integer sgCode) throws Exception {

        return request("vus", new StringBuffer().append("code=").append(getGameCode()).append(sgCode != null ? new StringBuffer().append("&sgcode=").append(sgCode).toString() : "").toString(), x);
    }

    public final boolean rateGame(short rating, boolean x) throws Exception {

        request("rg", new StringBuffer().append("code=").append(getGameCode()).append("&rating=").append(rating).toString(), x);
        return true;
    }

    private void stopSender() throws Exception {
        sender.shutdown();
    }
    // ******************** /startup/shutdown methods ********************

    // ******************** startTime/endTime methods ********************
    public final void beginSession() throws Exception { startTime = new Date(); }
    public final void endSession() throws Exception { endTime = new Date(); }
    // ******************** /startTime/endTime methods ********************

    public final int getGameCode() throws Exception {
        String gameCodeStr = null;
        gameCodeStr = getAppProperty("M7-Game-Code");
        if (gameCodeStr == null)
            throw new Exception(new StringBuffer().append(MessageSender.ERR_NOT_CONFIGURED).append(MessageSender.SEPARATOR).append("Game code not specified in JAD file.").toString());
        return Integer.parseInt(gameCodeStr);
    }


    // queues the request; when waiting, blocks until the sender thread calls notifyResponse()
    private synchronized Hashtable request(String k, String xmlString, boolean m_waitFor) throws Exception {
        // enqueue runs while this object's lock is held and wait releases it; notifyResponse needs
        // the same lock, so the sender cannot signal before this thread waits and the wake-up is
        // not lost.
        sender.enqueue(k, xmlString, new StringBuffer().append(baseUrl).append("/").append(k).toString(), m_waitFor);

        Hashtable response = null;
        if (m_waitFor) {
            wait();
            response = sender.getLastResponse();
            // A null reply means the sender failed; it becomes an error without code, so the
            // caller gets 2002;Unrecognized error from server.
            if (response == null) {
                response = new Hashtable();
                response.put("msgType", "error");
            }
            if ("error".equals(response.get("msgType"))) {
                if (response.get("code") != null && response.get("description") != null)
                    throw new Exception(new StringBuffer().append(response.get("code")).append(MessageSender.SEPARATOR).append(response.get("description")).toString());
                else
                    throw new Exception(new StringBuffer().append(MessageSender.ERR_MALFORMED_RESPONSE).append(MessageSender.SEPARATOR).append("Unrecognized error from server").toString());
            }
        }
        return response;
    }

    /**
     * Synchronized because notify requires holding the lock that request waits on.
     */
    public final synchronized void notifyResponse() { notify(); }
};
