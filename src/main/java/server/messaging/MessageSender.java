/*
 * Runs a background thread that sends queued form-encoded POST requests to the game server one at
 * a time and turns each plain-text reply into a Hashtable. Callers add work through enqueue, which
 * wakes the thread; run takes requests oldest first and, for a request marked as awaited, stores
 * the parsed reply in lastResponse and calls notifyResponse on the owning midlet, which then reads
 * it through getLastResponse. Replies to requests nobody waits on go to the midlet's onMessage
 * instead. Errors travel either as Hashtables whose msgType is error or as exception messages of
 * the form code, separator, description, such as 2002;Unrecognized error from server. shutdown
 * empties the queue and ends the loop.
 */
package server.messaging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class MessageSender extends Thread {
    /**
     * These codes are written before SEPARATOR in exception messages and in the code field of
     * error Hashtables; callers split such text at the separator and compare the number, so
     * changing a value changes what they match.
     */
    public static int ERR_NO_RESPONSE = 2001;
    public static int ERR_MALFORMED_RESPONSE = 2002;
    public static int ERR_UNKNOWN_MESSAGE = 2003;
    public static int ERR_NOT_CONFIGURED = 2006;
    public static int ERR_CONNECTION_FAILED = 2012;
    public static int ERR_RX_FAILED = 2013;
    
    /**
     * No code in this class produces 5012; it can only reach callers as the code of a server error
     * reply.
     */
    public static int ERR_ALREADY_REGISTERED = 5012;
    public static String SEPARATOR = ";";

    /**
     * Built once so that each structural parse failure throws the same text, 2002;Response not
     * formatted properly.
     */
    private static String malformedMessage = new StringBuffer().append(ERR_MALFORMED_RESPONSE).append(SEPARATOR).append("Response not formatted properly.").toString();

    /**
     * Queue of request Hashtables, oldest first; enqueue adds under this object's lock while run
     * removes from the front, relying on Vector's own per-call synchronization.
     */
    private Vector pendingRequests = new Vector();
    private boolean running = true;
    /**
     * Reply to the latest awaited request, or null after a failure; the next awaited request
     * overwrites it, so the waiting caller must read it before then.
     */
    private Hashtable lastResponse = null;
    /**
     * Holds only the connection sendRequest is using, so shutdown can close it from another
     * thread.
     */
    private HttpConnection connection = null;
    private RemoteGameMidlet listener = null;

    private String subscriberNumber = null;


    // ******************** startup/shutdown methods ********************
    public MessageSender(RemoteGameMidlet l) {
        super();
        listener = l;
        running = true;
    }

    /**
     * Stores the flag, body, full URL and key under fixed names that run and sendRequest read
     * back; notify wakes run if it waits on an empty queue. m_readFrom marks whether a caller is
     * blocked waiting for the reply.
     */
    public final synchronized void enqueue(String k, String xmlString, String urlString, boolean m_readFrom)
        throws Exception {
        Hashtable request = new Hashtable();

        request.put("m_readFrom", new Boolean(m_readFrom));
        request.put("xmlString", xmlString);
        request.put("urlString", urlString);
        request.put("messageKey", k);

        pendingRequests.addElement(request);
        notify();
    }

    public final void run() {
        while (running) {
            try {
                synchronized (this) {
                    // a request queued while the last one was sent has already been notified
                    if (pendingRequests.size() == 0)
                        wait();
                }
            } catch (InterruptedException e) {}

            // After shutdown clears the queue, sets running false and notifies, this check keeps
            // the woken thread from sending anything before the loop ends.
            if (running) {
                while (pendingRequests.size() > 0) {
                    // Taking from the front sends requests in the order they were queued, one
                    // connection at a time.
                    Hashtable request = (Hashtable) pendingRequests.elementAt(0);
                    pendingRequests.removeElementAt(0);
                    boolean m_readFrom = ((Boolean) request.get("m_readFrom")).booleanValue();
                    try {
                        if (m_readFrom) {
                            // The reply must be stored before notifyResponse wakes the caller,
                            // which then reads it with getLastResponse.
                            lastResponse = sendRequest(request);
                            listener.notifyResponse();
                        } else {
                            sendRequest(request);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (m_readFrom) {
                            // no answer to this request: the waiting caller must not see the last one
                            lastResponse = null;
                            listener.notifyResponse();
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops queued requests and closes any connection sendRequest still has open.
     */
    private void clearPending() throws Exception {
        pendingRequests.removeAllElements();
        closeConnection();
    }

    /**
     * Clearing first and notifying last means the woken loop finds an empty queue and running
     * false, and exits.
     */
    public final synchronized void shutdown() throws Exception {
        clearPending();
        running = false;
        notify();
    }

    private void closeConnection() throws Exception {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    // ******************** /startup/shutdown methods ********************

    // ******************** lastResponse methods ********************
    public final Hashtable getLastResponse() { return lastResponse; }
    // ******************** /lastResponse methods ********************

    // ******************** communication methods ********************
    private Hashtable sendRequest(Hashtable request) throws Exception {

        DataOutputStream output = null;
        DataInputStream input = null;
        StringBuffer buffer = new StringBuffer();
        // Copied into a StringBuffer so the class and version parameters can be appended without
        // touching the queued request.
        StringBuffer xmlString = new StringBuffer((String) request.get("xmlString"));
        String url = (String) request.get("urlString");
        String messageKey = (String) request.get("messageKey");
        boolean m_readFrom = ((Boolean) request.get("m_readFrom")).booleanValue();
        
        // connect to the server
        try {
            // open a connection to the server
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

            // create xml string
            if(xmlString.length() > 0) {
                // The listener's runtime class name and version 3.0 are added to every body; a
                // body of code=12 becomes code=12&class=<name>&v=3.0, while an empty body gets no
                // leading ampersand.
                xmlString.append(new StringBuffer().append("&class=").append(listener.getClass().getName()).append("&v=3.0").toString());
            } else {
                xmlString.append(new StringBuffer().append("class=").append(listener.getClass().getName()).append("&v=3.0").toString());
            }

            // setup connection
            connection.setRequestMethod(HttpConnection.POST);
            // The body is encoded once so Content-Length is the number of bytes actually written,
            // not the number of characters.
            byte[] body = xmlString.toString().getBytes();
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Connection", "close");
            // Whatever the midlet passed to setSubscriberNumber; null until it has been called.
            connection.setRequestProperty("x-up-subno", subscriberNumber);

            // write to connection
            output = connection.openDataOutputStream();
            output.write(body, 0, body.length);

            // read from connection
            input = connection.openDataInputStream();
            // Each byte is appended as one char, so the reply is not decoded as any character set;
            // reading ends only when the server closes the stream.
            int ch;
            while ((ch = input.read()) != -1)
                buffer.append((char) ch);
        } catch (Exception e) {
            // Any failure while connecting, writing or reading becomes a local error with code
            // 2012 and the exception text; it goes to onMessage and, for an awaited request, is
            // returned so the waiting caller throws 2012;<text>.
            Hashtable errMsg = errorResponse(messageKey, String.valueOf(ERR_CONNECTION_FAILED),e.toString());
            try {
                listener.onMessage(errMsg);
                return errMsg;
            } catch (Exception e2) {
                e2.printStackTrace();
                // If onMessage itself throws, code 2013 is returned instead and onMessage is not
                // called again.
                return errorResponse(messageKey, String.valueOf(ERR_RX_FAILED), "rxdata returned an exception");
            }
        } finally {
            // close streams
            try {
                if(input != null) input.close();
                if(output != null) output.close();
                if(connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (Exception e) {
                System.out.println("we could not close files..");
            }
        }

        // For requests nobody waits on, parse failures are swallowed, a null result means
        // onMessage is not called, and run discards the returned value.
        if (!m_readFrom) {
            Hashtable msg = null;
            try {
                msg = parseMessage(buffer.toString(), false, messageKey);
            } catch (Exception e) {}
                
            try {
                if (msg != null)
                    listener.onMessage(msg);
            } catch (Exception e) {}
            return msg;
        } else {
            // For awaited requests a structural parse exception reaches run, which sets
            // lastResponse to null so the caller raises an error.
            return parseMessage(buffer.toString(), false, messageKey);
        }
    }
    // ******************** /communication methods ********************

    // ******************** parse methods ********************
    private static Hashtable errorResponse(String k, String code, String description) {
        Hashtable result = new Hashtable();
        result.put("methodKey", k);
        result.put("msgType", "error");
        result.put("code", code);
        result.put("description", description);
        return result;
    }

    /**
     * x chooses between throwing code;description exceptions and returning error Hashtables; this
     * class always passes false, so only the checks from field parsing onward throw.
     */
    private static Hashtable parseMessage(String s, boolean x, String k) throws Exception {
        if (s == null)
            if (x)
                throw new Exception(new StringBuffer().append(ERR_NO_RESPONSE).append(SEPARATOR).append("No response from server.").toString());
            else
                return errorResponse(k, String.valueOf(ERR_NO_RESPONSE), "No response from server.");

        // determine if we have a recognized message
        int messageStart = s.indexOf('\n', 0);
        if (messageStart == -1)
            if (x)
                throw new Exception(malformedMessage);
            else
                return errorResponse(k, String.valueOf(ERR_MALFORMED_RESPONSE), "Response not formatted properly.");

        // parse message type
        String msgType = s.substring(0, messageStart);
        if (!"message".equals(msgType) && !"error".equals(msgType))
            if (x)
                throw new Exception(new StringBuffer().append(ERR_UNKNOWN_MESSAGE).append(SEPARATOR).append("Unknown server message.").toString());
            else
                return errorResponse(k, String.valueOf(ERR_UNKNOWN_MESSAGE), "Unknown server message.");

        // parse message fields into a hashtable
        Hashtable message = new Hashtable();
        // parseFields returns how many characters it used; for message\nmethodKey=sta\nname=Bob\n
        // it uses all 23 after the first line, giving end 31, the full length. Trailing text, such
        // as a last line without newline or a stray closing mark, leaves end short and is
        // rejected.
        int end = messageStart + 1 + parseFields(s.substring(messageStart + 1), message);
        if (end != s.length())
            throw new Exception(malformedMessage);

        // if we have no methodKey, we have a bad formatted string
        if (message.get("methodKey") == null)
            throw new Exception(new StringBuffer().append(ERR_MALFORMED_RESPONSE).append(SEPARATOR).append("Unrecognized response from server").toString());

        // An error reply must carry code and description; with x false it is returned as an
        // ordinary Hashtable whose msgType is error, which RemoteGameMidlet turns into an
        // exception.
        if ("error".equals(msgType)) {
            if (message.get("code") == null || message.get("description") == null)
                if (x)
                    throw new Exception(new StringBuffer().append(ERR_MALFORMED_RESPONSE).append(SEPARATOR).append("Unrecognized error from server").toString());
                else
                    return errorResponse(k, String.valueOf(ERR_MALFORMED_RESPONSE), "Unrecognized error from server.");
            if (x)
                throw new Exception(new StringBuffer().append(message.get("code")).append(SEPARATOR).append(message.get("description")).toString());
        }
        message.put("msgType", msgType);
        return message;
    }

    /**
     * Parses key=value lines, vectors and substructures into r and returns the index just past the
     * last line it used. It stops at a line beginning with a comma, closing parenthesis or closing
     * brace, leaving that line to the enclosing vector or structure, or when no newline remains.
     */
    private static int parseFields(String s, Hashtable r) throws Exception {
        int index = 0;
        // for each field line
        for (int newline;
        (newline = s.indexOf('\n', index)) != -1; ) {

            // if we reach the end of a vector or substructure, mark the end of this block
            if (s.charAt(index) == ',' || s.charAt(index) == ')' || s.charAt(index) == '}')
                break;

            // find the initial equals sign
            int equals = s.indexOf('=', index);

            // we have <key>=...
            if (equals > 0 && equals < newline) {
                // The equals sign was searched from the line start, so the check above keeps one
                // found on a later line from being taken as this line's separator.
                String key = s.substring(index, equals);
                StringBuffer value = new StringBuffer(s.substring(equals + 1, newline));
                index = newline + 1;
                // ...[<newline><whiteSpace>...]*
                while (index < s.length() && s.charAt(index) == ' ') {
                    // A line starting with a space continues the value: the space is dropped and a
                    // newline inserted, so a=x followed by a line holding a space and y yields
                    // x\ny.
                    if ((newline = s.indexOf('\n', index)) == -1)
                        break;
                    value.append(new StringBuffer().append("\n").append(s.substring(index + 1, newline)).toString());
                    index = newline + 1;
                }

                // check if the key has a type
                int colon = key.indexOf(':');
                // A key such as score:J stores a Long under score; Z stores true only for the
                // exact text true, and a number that does not parse throws NumberFormatException
                // out of the whole parse.
                if (colon > 0 && colon < key.length()) {
                    String type = key.substring(colon + 1);
                    if ("Z".equals(type))
                        r.put(key.substring(0, colon), new Boolean("true".equals(value.toString())));
                    else if ("S".equals(type))
                        r.put(key.substring(0, colon), new Short(Short.parseShort(value.toString())));
                    else if ("J".equals(type))
                        r.put(key.substring(0, colon), new Long(Long.parseLong(value.toString())));
                    else if ("B".equals(type))
                        r.put(key.substring(0, colon), new Byte(Byte.parseByte(value.toString())));
                    else if ("I".equals(type))
                        r.put(key.substring(0, colon), Integer.valueOf(value.toString()));
                    // fields of an unknown type are skipped
                } else
                    r.put(key, value.toString());
            }
            // we have an empty line
            // skip it and move on
            else if (newline == index)
                index = newline + 1;
            // we have a vector
            else if (s.charAt(newline - 1) == '(') {
                // A line ending in an opening parenthesis starts a vector named by the text before
                // it; each element is parsed recursively into its own Hashtable, and elements are
                // separated by a comma line.
                String key = s.substring(index, newline - 1);
                index = newline + 1;
                Vector vector = new Vector();
                while (true) {
                    // parse <field>
                    Hashtable field = new Hashtable();
                    index += parseFields(s.substring(index), field);
                    if (field.size() > 0)
                        vector.addElement(field);
                    if (s.charAt(index) != ',')
                        break;
                    // Skips the comma and its newline; leaders(\nname=A\n,\nname=B\n)\n yields a
                    // Vector of two Hashtables under leaders.
                    index += 2;
                }
                if (s.charAt(index) == ')') {
                    index += 2;
                    r.put(key, vector);
                } else
                    throw new Exception(malformedMessage);
            }
            // we have a substructure
            else if (s.charAt(newline - 1) == '{') {
                // A line ending in an opening brace starts one nested Hashtable, which must be
                // followed by a brace line that is skipped with its newline.
                String key = s.substring(index, newline - 1);
                index = newline + 1;
                // parse <field>*
                Hashtable field = new Hashtable();
                index += parseFields(s.substring(index), field);
                r.put(key, field);
                if (s.charAt(index) == '}')
                    index += 2;
                else
                    throw new Exception(malformedMessage);
            }
            // we have something we can't identify from lines of text
            else
                throw new Exception(malformedMessage);
        }
        // The index is relative to s, so callers working on a substring add it to their own
        // offset.
        return index;
    }
    // ******************** /parse methods ********************
    public final void setSubscriberNumber(String x) { subscriberNumber = x; }
};
