package com.obririx.billing;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/** This class is used to check if an application should be approved or not, using the properties from the JAD
 * and the results of contacting the billing server.  If there is an error communicating with the
 * server, the behavior is to approve.  If the server approves, then behavior is to approve.  If the server explicitly
 * rejects the app, or the user refuses the connection, then behavior is to reject.  With debugging enabled, errors
 * that would normally approve reject instead.
 */
public final class BillingChecker {
    /**
     * This static variable is used to compare the currentApprovedValue.
     */
    private final static Integer UNSET = new Integer (0);
    /**
     * This static variable is used to set the value for APPROVED.
     */
    public final static Integer APPROVED = new Integer (1);
    /**
     * This static variable is used to set the value for REJECTED.
     */
    public final static Integer REJECTED = new Integer (2);

    static {
	new Integer(3);
    }

    /** 
     * The result handed back to the application: the code at index 0 and the message at index 1.
     */
    private Object[] result;
    /** the carrier ID of the device*/
    private String carrierDeviceId;
    /** the instance ID of the game instance*/
    private String instanceId;
    /** the message to return if the user refuses the connection*/
    private String billingMessage;
    /** the url of the billing server*/
    private String billingUrl;
    /** the subscription type: only "1" requires a check with the server */
    private String subscriptionType;
    /** Flag to tell whether debugging is enabled or not.*/
    private String debugEnabledProperty;
    private Boolean subscribed; // whether the subscription type is "1"

    private Boolean debugEnabled;

    private HttpConnection connection = null;
    private InputStream inputStream = null;

    /** @param midlet initializes properties used to determine approval/rejection of an application and sets status to unset.*/
    public BillingChecker (MIDlet midlet) {
	carrierDeviceId = midlet.getAppProperty ("CarrierDeviceId");
	instanceId = midlet.getAppProperty ("InstanceIdentifier");
	billingMessage = midlet.getAppProperty ("Billing-Message");
	billingUrl = midlet.getAppProperty ("Billing-URL");
	subscriptionType = midlet.getAppProperty ("SubscriptionType");
	debugEnabledProperty = midlet.getAppProperty("Billing-DebugEnabled");
	result = new Object[2];
	result[0] = UNSET;
    }

    /** This method is used to check if the application is approved of rejected 
     * @return the result of the value of the approved variable.
     */
    public final Object[] checkApproval () throws Exception {
	if (result[0] != UNSET) return result;

	if (billingMessage == null) {
	    throw new Exception("Billing-Message not defined in JAD");
	}
	if (billingUrl == null) {
	    throw new Exception("Billing-URL not defined in JAD");
	}
	if (instanceId == null) {
	    throw new Exception("InstanceIdentifier not defined in JAD");
	}
	if (subscriptionType == null) {
	    throw new Exception("SubscriptionType not defined in JAD");
		}
	subscribed = new Boolean("1".equals (subscriptionType));
	debugEnabled = new Boolean("1".equals(debugEnabledProperty));
	if (!subscribed) {
	    result[0] = APPROVED;
	    return result;
	}

	InputStream iStream;
	try {
	    iStream = openConnection ();
	    result = parseResponse (iStream);
	} catch (IOException ioe) {
	    result[0] = APPROVED;
	    if(debugEnabled) {
		result[0] = REJECTED;
		result[1] = "server connection failed (phone may be out of service)  THIS WOULD NORMALLY BE APPROVED BUT IS REJECTED WITH DEBUG ENABLED";
		System.out.println(result[1]);
	    }
	} catch (SecurityException se) {
	    result[0] = REJECTED;
	    result[1] = billingMessage;
	    if(debugEnabled) {
		result[0] = REJECTED;
		result[1] = "server connection failed (user rejected connection request)  THIS WOULD NORMALLY BE REJECTED AND IS REJECTED WITH DEBUG ENABLED";
		System.out.println(result[1]);
	    }
	} finally {
	    closeStreams ();
	}
	if (debugEnabled) {
	    System.out.println("returning to application the response[CODE]="+result[0]+" and response[MESSAGE]="+result[1]);
	}
	return result;
    }

    /** This method is used to close the input stream and connection.*/
    private void closeStreams () {
	try {
	    if(inputStream != null) inputStream.close();
	    if(connection != null) connection.close();
	} catch (IOException e) {
	}
    }

    /** This method is used to open a connection to the billing server and get its response stream.*/
    private InputStream openConnection () throws IOException, SecurityException {
	InputStream iStream;
	try {
	    String url = billingUrl + "?cid=" + carrierDeviceId + "&gid=" + instanceId;
	    if (debugEnabled) {
		System.out.println("connecting to: "+url);
	    }
	    connection = (HttpConnection) Connector.open (url, Connector.READ, true);
	    iStream = inputStream = connection.openInputStream ();
	    if(debugEnabled) {
		System.out.println("server connection successful");
	    }
	} catch (IOException e) {
	    throw new IOException(e.toString ());
	} catch (SecurityException e) {
	    throw new SecurityException(e.toString ());
	}
	return iStream;
    }

    /**@param stream the server's response
     * @return the result updated from the first byte of the response
     */
    private Object[] parseResponse (InputStream stream) {

	int response;

	try {
	    response = stream.read ();
	    if(debugEnabled) {
		System.out.println( "first byte of server's response (lookup in ASCII table as 49=1 and 50=2): "+response);
	    }
	} catch (IOException e) {

	    result[0] = APPROVED;
	    if(debugEnabled) {
		result[0] = REJECTED;
		result[1] = "IO Error reading response (e.g. server gave bad data)  THIS WOULD NORMALLY BE APPROVED BUT IS REJECTED WITH DEBUG ENABLED";
		System.out.println(result[1]);
	    }
	    return result;
	}
	if (matchesCode(response, APPROVED)) {
	    if(debugEnabled) {
		System.out.println( "responseCodeMatches APPROVED" );
	    }
	    result[0] = APPROVED;
	    return result;
	} else
	    if (matchesCode(response, REJECTED)) {
		if(debugEnabled) {
		    System.out.println("responseCodeMatches REJECTED" );
		}
		result[0] = REJECTED;
		result[1] = readText(stream);
		return result;
	    }
	    else {
		if(debugEnabled) {
		    result[0] = REJECTED;
		    result[1] = "unknown error reading response  THIS WOULD NORMALLY BE APPROVED BUT IS REJECTED WITH DEBUG ENABLED";
		    System.out.println(result[1]);
		    return result;
		}
	    }

	result[0] = APPROVED;
	return result;
    }

    static private String readText (InputStream stream) {
	StringBuffer result = new StringBuffer ();
	int character = 0;

	do {
	    try {
		character = stream.read ();
	    } catch (IOException e) {
            }
	    if (character != -1)
		result.append ((char) character);
	} while (character != -1);

	return result.toString ();
    }

    /** The server answers with the code as an ASCII digit. */
    private static boolean matchesCode (int response, Integer code) {
	if (response == '0' + code.intValue ()) {
	    return true;
	}
	else
	    return false;
    }
}
