/*
 * Posts form-encoded requests to a fixed API endpoint from one background worker, coordinated
 * entirely through static fields. send checks the ids, builds requestBody and sets state 2. The
 * worker polls state every 100 ms and, in state 2, makes the POST and parses the reply into status
 * and message. Callers follow progress through the public status and state fields, and stop ends
 * the worker loop.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RequestSender implements Runnable {

	private static String message = "";
	private static int pending;
	/**
	 * 100, 101 and 102 come from failed checks in send, 2 from a failed or empty reply, -1 from an
	 * unparsable reply, and otherwise the server's numeric code.
	 */
	public static int status = 0;

	private static int gameId = -99;
	private static int subGameId = -99;
	private static int clientId = -99;
	private static long lastActivity = 0;
	private static long timeout = 9000;
	private static String password = "";
	/**
	 * 0 after reset or a failed connection, 2 while a request waits or is in flight, 1 after a
	 * non-empty reply, 3 after the timeout check.
	 */
	public static int state;

	private static String dump = "";
	private static String rxVersion = "22";

	private static String apiUrl = "https://www.rumblex.com/rxapi.php";
	private static String response;

	private static Thread worker = null;

	private static HttpConnection httpConn = null;
	private static DataInputStream responseStream = null;
	private static DataOutputStream requestStream = null;

	private static String requestBody;

	private static boolean sending;
	private static boolean active;
	private static boolean finished;

	public RequestSender() {
		worker = null;
		active = false;
	}

	public static void reset() {
		state = 0;
		pending = 0;
		try {
			if (httpConn != null)
				httpConn.close();
			httpConn = null;
		} catch (IOException e) {
		}
		try {
			if (responseStream != null)
				responseStream.close();
			responseStream = null;
		} catch (IOException e) {
		}
		try {
			if (requestStream != null)
				requestStream.close();
			requestStream = null;
		} catch (IOException e) {
		}
		sending = false;
	}

	public static void setGameId(int id) {
		gameId = id;
	}

	public static void setSubGameId(int id) {
		subGameId = id;
	}

	public static void setClientId(int id) {
		clientId = id;
	}

	public static void setPassword(String pass) {
		password = pass;
	}

	/**
	 * Example: 9 gives 9000 ms, the default.
	 */
	public static void setTimeout(int seconds) {
		timeout = seconds * 1000L;
	}

	/**
	 * The score account: the API's client 15 and the account's password.
	 */
	public static void setAccount(String account) {
		setClientId(15);
		setPassword(account);
	}

	/**
	 * Refuses while a request is pending (state 2). Example: with game id 3, client id 15,
	 * password p, no sub-game and the default dump, body "s=1" and request "score" give
	 * "s=1&gid=3&cid=15&cpw=p&rxv=22&req=score". A worker is created only when none exists, and
	 * state 2 is set afterwards, so the worker picks the request up on its next poll.
	 */
	public final boolean send(String body, String request, int reserved) {
		if (state == 2)
			return false;
		if (clientId == -99) {
			status = 101;
			return false;
		} else if (password == "") {
			status = 102;
			return false;
		} else if (gameId == -99) {
			status = 100;
			return false;
		} else {

			requestBody = body;

			requestBody += "&gid=" + gameId;
			requestBody += "&cid=" + clientId;
			requestBody += "&cpw=" + password;
			if (subGameId >= 0) {
				requestBody += "&sgd=" + subGameId;
			}
			requestBody += "&rxv=" + rxVersion;
			if (dump != "") {
				requestBody += "&dump=" + dump;
			}
			requestBody += "&req=" + request;

			if (worker == null) {
				worker = new Thread(this);
				state = 0;
				worker.start();
			}

			status = 0;
			state = 2;
			finished = false;
			lastActivity = System.currentTimeMillis();
			pending = 1;
			return true;
		}
	}

	public static void stop() {
		active = false;
	}

	public void run() {
		active = true;
		StringBuffer responseBuilder;
		long currentTime;
		while (active) {
			currentTime = System.currentTimeMillis();
			switch (state) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				// The inner loop makes a single attempt, because finally clears sending. An empty
				// reply sets status 2 but leaves state at 2, so the POST repeats on the next poll.
				responseBuilder = new StringBuffer();
				response = "";

				sending = true;
				status = 0;
				while (sending) {
					try {
						httpConn = (HttpConnection) Connector.open(apiUrl);
						httpConn.setRequestMethod("POST");
						httpConn.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");
						requestStream = httpConn.openDataOutputStream();
						requestStream.write(requestBody.getBytes());

						requestStream.close();

						lastActivity = System.currentTimeMillis();
						responseStream = new DataInputStream(
								httpConn.openInputStream());

						int b;

						while ((b = responseStream.read()) != -1) {
							responseBuilder.append((char) b);
							lastActivity = System.currentTimeMillis();
						}
						response = responseBuilder.toString();

						try {
							if (response.length() == 0) {
								status = 2;
							} else {
								state = 1;
								// The reply is a status code, one separator character, then a
								// message: "200 OK" gives status 200 and message "OK". A
								// four-character reply is parsed whole, so "404 " gives 404. A
								// reply shorter than three characters throws and gives status -1,
								// with state already 1.
								if (response.length() > 3) {
									message = response.substring(4, response
											.length());
								}
								if (response.length() == 4) {
									status = Integer.parseInt(response
											.substring(0, 4).trim());
								} else {
									status = Integer.parseInt(response
											.substring(0, 3).trim());
								}
							}
						} catch (Exception ex) {
							status = -1;
						}
					} catch (Exception ex) {
						// Any connection or I/O failure ends the attempt with status 2 and state
						// 0.
						status = 2;
						state = 0;
						sending = false;
					} finally {
						lastActivity = System.currentTimeMillis();
						try {
							if (httpConn != null)
								httpConn.close();
							httpConn = null;
						} catch (IOException e) {
						}
						try {
							if (responseStream != null)
								responseStream.close();
							responseStream = null;
						} catch (IOException e) {
						}
						try {
							if (requestStream != null)
								requestStream.close();
							requestStream = null;
						} catch (IOException e) {
						}
						sending = false;
					}
					currentTime = System.currentTimeMillis();
					if ((currentTime - lastActivity) > timeout) {
						state = 3;
						sending = false;
					}
				}
				break;
			case 3:
				break;
			case 4:
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		// Clearing worker lets the next send start a new thread.
		worker = null;
	}
}
