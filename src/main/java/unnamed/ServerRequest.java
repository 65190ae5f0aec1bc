package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerRequest {

	public static int attemptCount = 0;
	public static boolean useProxy = true;
	// 0 fetches the ranking list, 1 submits the match point
	public static int requestType;
	public static boolean finished;
	public static boolean inProgress;
	// Proxy and ranking server hosts, set from the descriptor's Rank-Proxy and Rank-Server at start
	public static String proxyHost = "10.0.0.172:80";
	public static String serverHost = "203.0.113.10:8000";

	// Connect and fetch server response
	public static void send(int requestType) {
		ServerRequest.requestType = requestType;
		ServerRequest.finished = false;
		ServerRequest.inProgress = true;
		
		// Reset previous server result entires list
		RankMenuScreen.rankEntries = null;

		new Thread() {
			public void run() {
				DataInputStream din = null;
				HttpConnection conn;
				
				String url = ServerRequest.requestType == 0 ? "/getMatchPointInfo.action?number=10&mobile=" + GameCanvas.phoneNumber :
						"/updateMatchPoint.action?mobile=" + GameCanvas.phoneNumber + "&point=" + GameCanvas.totalScore;

				// Open HTTP connection
				try {
					if (useProxy) {
						conn = (HttpConnection)Connector.open("http://" + proxyHost + url, Connector.READ_WRITE);
						conn.setRequestProperty("X-Online-Host", serverHost);
						conn.setRequestMethod(ServerRequest.requestType == 1 ? "GET" : "POST");
						conn.setRequestProperty("Connection", "close");
					} else {
						conn = (HttpConnection)Connector.open("http://" + serverHost + url, Connector.READ_WRITE);
						conn.setRequestMethod(ServerRequest.requestType == 1 ? "GET" : "POST");
						conn.setRequestProperty("Connection", "close");
					}
					
					int status = conn.getResponseCode();
					if (status != HttpConnection.HTTP_OK) {
						if (conn != null) {
							conn.close();
							conn = null;
						}
					}

					// With the connection dropped, a request ends in the error handler
					if (ServerRequest.requestType == 0) {
						int count;
						
						din = conn.openDataInputStream();
						if ((count = Integer.parseInt(din.readUTF())) > 0) {
							// Collect entries as they arrive from the stream
							Vector items = new Vector();

							// Read in user entries, then current user item
							for (int i = 0; i <= count; i++) {
								items.addElement(din.readUTF());
								items.addElement(din.readUTF());
							}
							
							// Allocate buffer for current user entry and user results
							String[] entries = new String[items.size()];
							items.copyInto(entries);
							RankMenuScreen.rankEntries = entries;
						}
						// Done loading!
					}
					if (din != null) din.close();
					conn.close();

					ServerRequest.finished = true;
					
				} catch (Exception e) {
					ServerRequest.finished = true;
					ServerRequest.inProgress = false;
					System.out.println("Http connect Error!");
				}
				// Done!
			}
		}.start();
	}

}
