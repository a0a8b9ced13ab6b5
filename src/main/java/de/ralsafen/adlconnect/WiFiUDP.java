/*
 * Runs the UDP side of the link with two threads. start() launches a receiver on port 5001 that
 * hands text datagrams to WLAN and Data. It also launches a sender that broadcasts a "loopback"
 * datagram to that same port every two seconds, so MainActivity can time when the app's own
 * broadcast comes back. Both threads use the static sockets; stop() closes them, which ends the
 * receiver, and clears sender, which ends the send loop.
 */
package de.ralsafen.adlconnect;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.Charset;

public class WiFiUDP {
	static int locationAcccessWarningCount = 0;
	/**
	 * Receiving socket on port 5001, created lazily by the receiver thread and closed by stop()
	 * from another thread.
	 */
	static DatagramSocket clientSocket;
	/**
	 * Unbound broadcast socket used only for sending; stop() nulls it so the next send creates a
	 * fresh one.
	 */
	static DatagramSocket serverSocket;
	static volatile Thread sender; // the loopback sender that runs; stop() ends it

	public static void start() {
		try {
			// Drops a socket closed by an earlier stop() so the new receiver binds port 5001 again
			// instead of returning at once.
			if (clientSocket != null && clientSocket.isClosed()) clientSocket = null;

			new Thread() {
				@Override
				public void run() {
					try {
						byte[] receiveData = new byte[4096];
						DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

						while (true) {
							try {
								if (clientSocket == null) {
									clientSocket = new DatagramSocket(5001);
									clientSocket.setReuseAddress(true);
								}
								// After stop() closes the socket, receive() throws, the catch does
								// not sleep because the field is non-null, and this check ends the
								// thread on the next pass.
								if (clientSocket.isClosed())
									return; // stop() closed it: this receiver ends
								clientSocket.receive(receivePacket);
								if (receivePacket.getLength() == 0)
									continue;

								// first byte is a version byte, the text follows
								byte[] buf = receivePacket.getData();
								// Skips the version byte; a one-byte packet gives an empty string
								// that matches none of the prefixes below.
								String str = new String(buf, 1, receivePacket.getLength() - 1, Charset.forName("cp1252"));
								while (str.endsWith("\r") || str.endsWith("\n")) {
									str = str.substring(0, str.length() - 1);
								}

								if (str.startsWith("STATE")) {
									MainActivity.lastUDPStateTimestamp = System.currentTimeMillis();
									if (WLAN.wlan != null)
										WLAN.wlan.readState(str);
								} else if (str.startsWith("TRAFFIC")) {
									if (WLAN.wlan != null)
										WLAN.wlan.readTraffic(str);
								} else if (str.startsWith("DISCOVERY")) {
									// Expects exactly "DISCOVERY,ssid,host,port"; for example
									// "DISCOVERY,a,b,4000" yields four chunks, while extra commas
									// drop the packet. A non-numeric port throws and is only
									// logged.
									String[] chunks = str.split(",");
									if (chunks.length != 4) {
										continue;
									}
									// Restarts the ADL socket only when ssid, host or port differs
									// from what Data holds, so repeated identical discoveries
									// cause no restart.
									if (!chunks[1].equals(Util.byte2StrNullTerminated(Data.wlanSSID)) ||
											!chunks[2].equals(Util.byte2StrNullTerminated(Data.wlanHost)) ||
											Integer.parseInt(chunks[3]) != Data.wlanPort) {
										// restart ADL socket
										Util.stringToByteNullTerminated(chunks[1], Data.wlanSSID);
										Util.stringToByteNullTerminated(chunks[2], Data.wlanHost);
										Data.wlanPort = Integer.parseInt(chunks[3]);
										WLAN.initRestartADLSocket();
									}
								} else if (str.startsWith("loopback")) {
									MainActivity.lastUDPLoopbackReceivedTimestamp = System.currentTimeMillis();
								}
							} catch (Exception e) {
								Log.i("", "", e);
								if (clientSocket == null) Thread.sleep(1000); // port 5001 taken: retry later
							}
						}
					} catch (Exception e) {
						Log.i("", "", e);
					}
				}
			}.start();

			sender = new Thread() {
				@Override
				public void run() {
					// Loops only while this thread is still the current sender, so stop() or a
					// later start() ends it after the current pass.
					while (sender == this) {
						try {
					        String message = "loopback";
							// Sends at most once per 2000 ms and otherwise polls every 500 ms;
							// with no IP address yet it waits as well.
							if (System.currentTimeMillis() - 2000 > MainActivity.lastUDPLoopbackSentTimestamp) {

								String ipAddress = WLAN.getIPAddress();

								if (ipAddress.length() == 0)
									Thread.sleep(500);
								else {
									byte[] buffer = new byte[message.length() + 1];
									// Same layout the receiver parses: version byte first, then
									// the text bytes.
									buffer[0] = (byte) MainActivity.adlMaxCompatibleVersion;
									System.arraycopy(message.getBytes(), 0, buffer, 1, buffer.length - 1);
									
									// The timestamp is set before sending, so a failed send also
									// waits the full two seconds before the next attempt.
									MainActivity.lastUDPLoopbackSentTimestamp = System.currentTimeMillis();
					            	if (serverSocket == null) {
					            		serverSocket = new DatagramSocket();
					            		serverSocket.setBroadcast(true);
					            	}
									DatagramPacket sendPacket = new DatagramPacket(buffer, buffer.length, WLAN.getBroadcastAddress(), 5001);
									serverSocket.send(sendPacket);
								}
							} else
								Thread.sleep(500);
						} catch (Exception e) {
							Log.i("", "", e);
						}
					}
				}
			};
			sender.start();
		} catch (Exception e) {
			Log.i("", "", e);
		}
	}

	public static void stop() {
		try {
			if (clientSocket != null)
				clientSocket.close();
			sender = null;
			if (serverSocket != null)
				serverSocket.close();
			serverSocket = null;
		} catch (Exception e) {
			Log.i("", "", e);
		}
	}
}
