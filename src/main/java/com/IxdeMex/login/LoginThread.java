/*
 * Runs a background worker that keeps one TCP connection to a login server and drives a fixed
 * exchange of framed packets over it. Callers set a pending command code through requestLogin,
 * requestFullLogin or requestRefresh. run() polls that code, dispatches to loginBasic,
 * loginAdvanced or refreshSession, then resets it to 1000, where the worker waits on the socket
 * for a logout line or end of stream. Each login sends a handshake, then the credentials (password
 * hashed by AppUtils), then asks for an info record and a server record. It parses their
 * separator-split fields into static NetFileApp fields and reports results through
 * MainTabActivity's or MyfolderActivity's handler. The socket, the session packet and the busy and
 * loggedIn flags are shared by the worker loop and the public request and login methods.
 */
package com.IxdeMex.login;

import android.os.Message;
import android.util.Log;

import com.IxdeMex.MainTabActivity;
import com.IxdeMex.MyfolderActivity;
import com.IxdeMex.NetFileApp;
import com.IxdeMex.util.AppUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class LoginThread extends Thread {
	/**
	 * Set true when run() starts and false when its loop ends; the loop also tests it on each
	 * pass, so clearing it stops the worker after the current command.
	 */
	public boolean running;
	private Socket socket;
	/**
	 * Pending command polled by run(). The initial 0 falls to the default branch and sleeps 500
	 * ms; 1001, 1007 and 2001 run a handler and are then replaced by 1000.
	 */
	int command = 0;
	/**
	 * Packet kept from the last login that reached the 4022 step. refreshSession writes into this
	 * same object and resends it, so it must have been set by a login first.
	 */
	PacketBuffer session = null;
	/**
	 * Set by requestRefresh and cleared by refreshSession or the reconnect path in run(); while it
	 * is true, further refresh requests are dropped.
	 */
	Boolean busy = false;
	/**
	 * Holds the outcome of the last connect attempt and is cleared on any login failure, a logout
	 * line or disconnect(); run() leaves its loop as soon as it is false.
	 */
	boolean loggedIn = false;
	private String sessionTokenA = null;
	private String sessionTokenB = null;

	String userName;
	String encodedPassword;
	String serverHost;
	String backupHost;
	int serverPort;

	/**
	 * Stores the account name and the hashed password, reads both host names from the
	 * "server.host" system property with built-in defaults, and fixes the port at 13000; no
	 * connection is made here.
	 */
	public LoginThread(String accountName, String accountPw) {
		encodedPassword = AppUtils.hashSha256(accountPw);
		userName = accountName;
		serverHost = System.getProperty("server.host", "login.storage.example");
		backupHost = System.getProperty("server.host", "203.0.113.4");
		serverPort = 13000;
	}

	private void setCommand(int cmd) {
		command = cmd;
	}

	// Zero-fills the buffer, then copies as many bytes of the string as fit
	private void fillBuffer(byte[] buffer, String data) {

		// Zeroing first matters because the same PacketBuffer arrays are reused between requests;
		// a shorter value must not leave bytes of a longer earlier one behind.
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0; 
		}

		// Uses the platform default charset. For example, "0" written into a length field gives
		// '0' followed by zero bytes, and the readers' trim() strips those zeros because trim
		// removes every char at or below a space.
		byte[] dataBytes = data.getBytes();

		// Copies min(buffer, data) bytes, so a value longer than its field is cut off silently
		// rather than overflowing.
		int count = buffer.length > dataBytes.length ? dataBytes.length
				: buffer.length;

		for (int i = 0; i < count; ++i) {
			buffer[i] = dataBytes[i];
		}

	}

	// Reads up to the announced number of bytes, growing only with the data received
	private byte[] readPayload(DataInputStream in, int size) throws IOException {
		// A negative length cannot be read, so it becomes an IOException, which the login methods'
		// catch blocks turn into a failed login.
		if (size < 0) {
			throw new IOException("Invalid payload length: " + size);
		}
		// Initial capacity is capped at 8192, so a large announced size allocates only as bytes
		// actually arrive. For example, size 20000 is read in chunks of at most 8192, 8192 and
		// 3616 bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] chunk = new byte[8192];
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			// On end of stream the loop stops early, so the returned array can be shorter than
			// size; callers decode whatever arrived without checking its length.
			if (n < 0) {
				break;
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Replaces the credentials and host settings used by the next login; it does not touch the
	 * open socket or the logged-in state.
	 */
	public void setLoginInfo(String accountName, String accountPw) {
		encodedPassword = AppUtils.hashSha256(accountPw);
		userName = accountName;
		serverHost = System.getProperty("server.host", "login.storage.example");
		backupHost = System.getProperty("server.host", "203.0.113.4");
		serverPort = 13000;
	}

	/**
	 * Only sets the command when no refresh is outstanding, so repeated calls before run() clears
	 * busy leave a single refresh queued.
	 */
	public void requestRefresh() {
		if (!busy) {
			busy = true;
			command = 1007; // Refresh
		}
	}

	/**
	 * Overwrites whatever command is pending, including an unprocessed refresh; run() acts on it
	 * at its next poll.
	 */
	public void requestLogin() {
		command = 1001;
	}

	public void requestFullLogin() {
		command = 2001;
	}

	public int getCommand() {
		return command;
	}

	/**
	 * Reads the socket as text lines. A line starting with "1053" marks the session as logged out,
	 * clears pendingReconnect, sends 3007 to MyfolderActivity and returns true. Any IOException
	 * also returns true, including the SocketTimeoutException raised after the 10-second read
	 * timeout set in connectSocket, so run() sleeps and calls again. Only end of stream returns
	 * false, which is what lets run() attempt a reconnect.
	 */
	boolean waitForDisconnect() {
		String responseLine = null;
		try {
			InputStreamReader isr = new InputStreamReader(
					socket.getInputStream());
			BufferedReader br = new BufferedReader(isr);

			while ((responseLine = br.readLine()) != null) {
				if (responseLine.startsWith("1053")) {
					loggedIn = false;
					NetFileApp.pendingReconnect = false;
					Message msg = MyfolderActivity.instance.handler
							.obtainMessage();
					msg.what = 3007;
					MyfolderActivity.instance.handler.sendMessage(msg);
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
		// The loop only exits normally when readLine returns null, so this branch yields false
		// whenever it is reached.
		if (responseLine != null) {

			return true;
		} else {

			return false;
		}

	}

	public void disconnect() {
		try {
			// Clears loggedIn before closing, so run() leaves its loop at its next check even if
			// close throws.
			loggedIn = false;
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Enables push, opens a fresh socket to the primary or backup host, then picks the login by
	 * NetFileApp.downloadCount: 0 uses loginStandard, any other value uses loginExtended. It
	 * returns false without attempting a login when neither host connects.
	 */
	public boolean connectAndLogin() {
		NetFileApp.pushEnabled = true;
		loggedIn = connectToAnyHost();
		if (loggedIn) {
			if (NetFileApp.downloadCount == 0) {
				return loginStandard();
			} else {
				return loginExtended();
			}
		} else {
			return false;
		}
	}

	
	/**
	 * Performs the full login exchange and returns whether it succeeded. The steps are handshake
	 * 1999, credentials 1002, info request 4022 and server request 1117. On success it publishes a
	 * DownloadInfo via message 20020; on rejection it forwards the server's text as message 1004.
	 * Every exception, including bad numbers and missing fields, ends in loggedIn = false and a
	 * false result.
	 */
	public boolean loginStandard() {

	    byte[] cmdBytes;
	    byte[] userIdBytes;

	    byte[] lengthBytes;
	    byte[] infoLengthBytes;
	    byte[] serverLengthBytes;

	    try {
	      DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
	      DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
	      PacketBuffer packet = new PacketBuffer();

	      fillBuffer(packet.commandCode, "1999");
	      // The length field carries the MS949 byte count as decimal text; for the one-byte body
	      // "L" it is "1".
	      String response = byteLength("L");
	      fillBuffer(packet.lengthField, response);
	      fillBuffer(packet.clientMode, "A");
	      fillBuffer(packet.clientFlag, "P");
	      packet.writePacket(dataOutputStream);
	      packet.writeString(dataOutputStream, "L");
	      dataOutputStream.flush();

	      packet.readPacket(dataInputStream);
	      cmdBytes = packet.commandCode;
	      // The handshake reply is read so the stream stays aligned; its command code is only
	      // logged.
	      String cmdcode = new String(cmdBytes, 0, cmdBytes.length).trim();
	      Log.d("TCP", "--------------cmd :" + cmdcode);

	      // The body is the hashed password, a separator and the version text "1.0.0"; the account
	      // name travels separately in the header's user id field.
	      String loginData = encodedPassword.toString();
	      loginData += "¿¾";
	      loginData += "1.0.0";

	      fillBuffer(packet.commandCode, "1002");

	      userIdBytes = packet.userIdField;
	      String userIdText = userName.toString();
	      fillBuffer(userIdBytes, userIdText);

	      fillBuffer(packet.lengthField, byteLength(loginData));
	      packet.writePacket(dataOutputStream);

	      packet.writeString(dataOutputStream, loginData);

	      dataOutputStream.flush();
	      packet.readPacket(dataInputStream);
	      lengthBytes = packet.lengthField;
	      response = new String(lengthBytes, 0, lengthBytes.length).trim();
	      // parseInt throws on a non-numeric length field, which the outer catch turns into a
	      // failed login.
	      int datasize = Integer.parseInt(response);
	      byte[] dataBuffer = readPayload(dataInputStream, datasize);
	      response = new String(dataBuffer, 0, dataBuffer.length, "MS949");
	      Log.d("TCP", "datasize2 :" + response);
	      // A reply body shorter than two characters, such as an empty one, counts as success; any
	      // longer text is treated as the server's error message.
	      if (response.length() < 2) {
	        Log.d("TCP", "------Login Ok  start");
	        fillBuffer(packet.commandCode, "4022");
	        fillBuffer(packet.lengthField, "0");

	        // The packet is saved as session before the 4022 request so refreshSession can later
	        // resend the same header, user id included.
	        this.session = packet;
	        packet.writePacket(dataOutputStream);
	        dataOutputStream.flush();

	        packet.readPacket(dataInputStream);

	        infoLengthBytes = packet.lengthField;
	        String infoText = new String(infoLengthBytes, 0, infoLengthBytes.length).trim();
	        datasize = Integer.parseInt(infoText);
	        byte[] infoBuffer = readPayload(dataInputStream, datasize);

	        infoText = new String(infoBuffer, 0, infoBuffer.length, "MS949");
	        Log.d("TCP", "------datasize4 :" + infoText);
	        String encText = new String(infoBuffer, "EUC-KR");
	        Log.d("TCP", "------enc_text :" + encText);

	        // Field 4 is an item count and field 5 the item list. Fields 1 and 3 must be at least
	        // eight characters long, or substring throws and the login fails.
	        String[] infoFields = infoText.split("¿¾");
	        String t_month;
	        String daka_serial = "0";
	        String itemDate = "0";
	        String time = infoFields[2];

	        // Compares the first eight characters of fields 1 and 3 as integers. For example,
	        // 40000000 against 30000000 keeps field 1 as t_month, while a lower field 1 leaves
	        // t_month empty.
	        if (Integer.parseInt(infoFields[1].substring(0, 8)) >= Integer.parseInt(infoFields[3].substring(0, 8)))
	          t_month = infoFields[1];
	        else
	          t_month = "";

	        // Only the item list's first entry is examined. Its serial and eight-character prefix
	        // are kept when that prefix is at least field 3's prefix; otherwise both stay "0".
	        if (Integer.parseInt(infoFields[4]) > 0)
	        {
	          String[] itemFields = infoFields[5].split("¿¼");
	          if (Integer.parseInt(itemFields[1].substring(0, 8)) >= Integer.parseInt(infoFields[3].substring(0, 8)))
	          {
	            daka_serial = itemFields[0];
	            itemDate = itemFields[1].substring(0, 8);
	          }
	        }

	        // Both values are written even when no item qualified, so a previous serial and date
	        // are replaced by "0".
	        NetFileApp.itemSerial = daka_serial;
	        NetFileApp.itemDate = itemDate;

	        // expireDate changes only when t_month is non-empty; "12345678" becomes "1234-56-78".
	        // Otherwise the earlier value is kept.
	        if (!t_month.equals("")) {
		          NetFileApp.expireDate = (t_month.subSequence(0, 4) + "-" + t_month.subSequence(4, 6) + "-" + t_month.subSequence(6, 8));
	        }

	        // Asks for the server record; field 1 of its separator-split body becomes
	        // NetFileApp.serverHost and the DownloadInfo's server address.
	        fillBuffer(packet.commandCode, "1117");
	        fillBuffer(packet.lengthField, "0");

	        packet.writePacket(dataOutputStream);
	        dataOutputStream.flush();

	        packet.readPacket(dataInputStream);

	        serverLengthBytes = packet.lengthField;
	        String serverText = new String(serverLengthBytes, 0, serverLengthBytes.length);
	        Log.d("TCP", "DataSize :" + serverText.trim());

	        datasize = Integer.parseInt(serverText.trim());
	        byte[] serverBuffer = readPayload(dataInputStream, datasize);

	        serverText = new String(serverBuffer, 0, serverBuffer.length, "MS949");

	        Log.d("TCP", "datasize5 :" + serverText.trim());
	        String[] serverFields = serverText.split("¿¾");
	        String serverip = serverFields[1];
	        Log.d("TCP", "Serverip (CMD_SCHBRW_SERVER) :" + serverip);
	        NetFileApp.serverHost = serverip;

	        // These values come from the packet's header arrays after the final readPacket,
	        // trimmed of padding.
	        String clientName = new String(packet.clientName, 0, packet.clientName.length).trim();
	        String clientToken = new String(packet.clientToken, 0, packet.clientToken.length).trim();
	        String clientType = new String(packet.clientType, 0, packet.clientType.length).trim();
	        String clientMode = new String(packet.clientMode, 0, packet.clientMode.length).trim();
	        String clientFlag = new String(packet.clientFlag, 0, packet.clientFlag.length).trim();

	        NetFileApp.currentDownload = new DownloadInfo(clientName, clientToken, clientType, clientMode, clientFlag, serverip, sessionTokenA, sessionTokenB);

	        dataOutputStream.flush();
	        // Notifies MainTabActivity with message 20020 and the new DownloadInfo as its object.
	        Message msg = MainTabActivity.instance.handler.obtainMessage();
	        msg.what = 20020;
	        msg.obj = NetFileApp.currentDownload;
	        MainTabActivity.instance.handler.sendMessage(msg);

	        return true;
	      }
	      dataOutputStream.flush();

	      // The rejection text itself becomes the message object, so the UI shows what the server
	      // sent.
	      Message msg = Message.obtain(MainTabActivity.instance.handler, 1004);
	      msg.obj = response;
	      MainTabActivity.instance.handler.sendMessage(msg);
	      // If the socket stream cannot reset, the exception goes to the catch below, which still
	      // returns false.
	      dataInputStream.reset();

	      return false;
	    }
	    catch (Exception e) {
	      this.loggedIn = false;
	    }return false;
	}
	  
	

	/**
	 * Same exchange as loginStandard, with two differences. Command 9503 is sent with a body that
	 * adds the app-wide account name in front and "00" at the end. Success is judged by the reply
	 * splitting into exactly two fields, the second of which replaces userName.
	 */
	public boolean loginExtended() {

	    DataOutputStream s_os;
	    DataInputStream s_is;
	    Message t_msg;
	    String t_str;
	    String[] t_expl;
	    String t_cmdcode;
	    byte[] cmdBytes;
	    byte[] userIdBytes;

	    byte[] lengthBytes;
	    byte[] infoLengthBytes;
	    byte[] serverLengthBytes;

	    try {
	      s_is = new DataInputStream(socket.getInputStream());
	      s_os = new DataOutputStream(socket.getOutputStream());

	      PacketBuffer packet = new PacketBuffer();

	      fillBuffer(packet.commandCode, "1999");
	      t_str = byteLength("L");
	      fillBuffer(packet.lengthField, t_str);
	      fillBuffer(packet.clientMode, "A");
	      fillBuffer(packet.clientFlag, "P");
	      packet.writePacket(s_os);
	      packet.writeString(s_os, "L");
	      s_os.flush();
	      packet.readPacket(s_is);
	      cmdBytes = packet.commandCode;
	      t_cmdcode = new String(cmdBytes, 0, cmdBytes.length).trim();
	      Log.d("TCP", "--------------cmd :" + t_cmdcode);

	      // Body layout: account name, hashed password, "1.0.0" and "00", joined by the same
	      // separator used in replies.
	      String loginData = NetFileApp.accountName.toString() + "¿¾" + encodedPassword.toString();

	      loginData += "¿¾";
	      loginData += "1.0.0";

	      loginData += "¿¾";
	      loginData += "00";

	      fillBuffer(packet.commandCode, "9503");
	      userIdBytes = packet.userIdField;
	      String userIdText = userName.toString();
	      fillBuffer(userIdBytes, userIdText);
	      fillBuffer(packet.lengthField, byteLength(loginData));
	      packet.writePacket(s_os);
	      packet.writeString(s_os, loginData);
	      s_os.flush();

	      packet.readPacket(s_is);

	      lengthBytes = packet.lengthField;
	      t_str = new String(lengthBytes, 0, lengthBytes.length).trim();
	      int datasize = Integer.parseInt(t_str);
	      byte[] dataBuffer = readPayload(s_is, datasize);
	      String response = new String(dataBuffer, 0, dataBuffer.length, "MS949");

	      t_expl = response.split("¿¾");
	      Log.d("TCP", "datasize2 :" + response);
	      // split drops trailing empty strings, so a reply like "x" + separator gives one field
	      // and fails, while "x" + separator + "name" gives two and succeeds.
	      if (t_expl.length == 2) {
	        NetFileApp.pushUserName = t_expl[1];
	        // Replacing userName means any later login writes the server-supplied name into the
	        // user id field.
	        this.userName = t_expl[1];

	        Log.d("TCP", "------Login Ok  start");
	        fillBuffer(packet.commandCode, "4022");
	        fillBuffer(packet.lengthField, "0");

	        this.session = packet;
	        packet.writePacket(s_os);
	        s_os.flush();

	        packet.readPacket(s_is);

	        infoLengthBytes = packet.lengthField;
	        t_str = new String(infoLengthBytes, 0, infoLengthBytes.length).trim();
	        datasize = Integer.parseInt(t_str);

	        byte[] infoBuffer = readPayload(s_is, datasize);

	        t_str = new String(infoBuffer, 0, infoBuffer.length, "MS949");
	        Log.d("TCP", "------datasize4 :" + t_str);
	        String enc_text = new String(infoBuffer, "EUC-KR");

	        Log.d("TCP", "------enc_text :" + enc_text);

	        t_expl = t_str.split("¿¾");
	        String t_month;
	        String daka_serial = "0";
	        String itemDate = "0";

	        String time = t_expl[2];
	        if (Integer.parseInt(t_expl[1].substring(0, 8)) >= Integer.parseInt(t_expl[3].substring(0, 8)))
	          t_month = t_expl[1];
	        else {
	          t_month = "";
	        }
	        if (Integer.parseInt(t_expl[4]) > 0)
	        {
	          String[] itemFields = t_expl[5].split("¿¼");
	          if (Integer.parseInt(itemFields[1].substring(0, 8)) >= Integer.parseInt(t_expl[3].substring(0, 8)))
	          {
	            daka_serial = itemFields[0];
	            itemDate = itemFields[1].substring(0, 8);
	          }
	        }

	        NetFileApp.itemSerial = daka_serial;
	        NetFileApp.itemDate = itemDate;
	        if (!t_month.equals(""))
	          NetFileApp.expireDate = (t_month.subSequence(0, 4) + "-" + t_month.subSequence(4, 6) + "-" + t_month.subSequence(6, 8));

	        fillBuffer(packet.commandCode, "1117");
	        fillBuffer(packet.lengthField, "0");
	        packet.writePacket(s_os);
	        s_os.flush();
	        packet.readPacket(s_is);

	        serverLengthBytes = packet.lengthField;
	        t_str = new String(serverLengthBytes, 0, serverLengthBytes.length);
	        Log.d("TCP", "DataSize :" + t_str.trim());

	        datasize = Integer.parseInt(t_str.trim());

	        byte[] head2 = readPayload(s_is, datasize);
	        t_str = new String(head2, 0, head2.length, "MS949");

	        Log.d("TCP", "datasize5 :" + t_str.trim());
	        t_expl = t_str.split("¿¾");

	        String serverip = t_expl[1];

	        Log.d("TCP", "Serverip (CMD_SCHBRW_SERVER) :" + serverip);
	        NetFileApp.serverHost = serverip;

	        String clientName = new String(packet.clientName, 0, packet.clientName.length).trim();
	        String clientToken = new String(packet.clientToken, 0, packet.clientToken.length).trim();
	        String clientType = new String(packet.clientType, 0, packet.clientType.length).trim();
	        String clientMode = new String(packet.clientMode, 0, packet.clientMode.length).trim();
	        String clientFlag = new String(packet.clientFlag, 0, packet.clientFlag.length).trim();

	        NetFileApp.currentDownload = new DownloadInfo(clientName, clientToken, clientType, clientMode, clientFlag, serverip, sessionTokenA, sessionTokenB);

	        s_os.flush();

	        Message msg = MainTabActivity.instance.handler.obtainMessage();
	        msg.what = 20020;
	        msg.obj = NetFileApp.currentDownload;
	        MainTabActivity.instance.handler.sendMessage(msg);

	        return true;
	      }
	      s_os.flush();

	      t_msg = Message.obtain(MainTabActivity.instance.handler, 1004);
	      t_msg.obj = response;
	      MainTabActivity.instance.handler.sendMessage(t_msg);
	      s_is.reset();

	      return false;
	    }
	    catch (Exception e) {
	      loggedIn = false;
	    }
	    return false;
	  }

	
	/**
	 * Returns the MS949 byte length as decimal text, or null if encoding throws. A null then makes
	 * fillBuffer throw, which the login methods treat as a failed login.
	 */
	public String byteLength(String string) {
		String lengthStr = null;
		try {
			int length = (string.getBytes("MS949")).length;
			lengthStr = Integer.toString(length);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return lengthStr;
	}

	/**
	 * Resends the saved session packet as a 4022 request and updates the item and expiry values
	 * from the reply. When the socket is not usable, or any step throws, it reconnects and logs in
	 * again through connectAndLogin. That path turns push back off afterwards, because
	 * connectAndLogin has just enabled it.
	 */
	public void refreshSession() {
		DataInputStream s_is;
		DataOutputStream s_os;
		String t_str;
		String[] t_expl;
		String daka_serial = "0";
		// A socket that connected once but was then closed fails this check and goes straight to
		// the reconnect at the end.
		if (socket.isConnected() == true && socket.isClosed() == false) {

			try {
				s_is = new DataInputStream(socket.getInputStream());
				s_os = new DataOutputStream(socket.getOutputStream());
				fillBuffer(session.commandCode, "4022");
				fillBuffer(session.lengthField, "0");
				session.writePacket(s_os);
				s_os.flush();

				session.readPacket(s_is);
				byte[] lengthBytes = session.lengthField;
				t_str = new String(lengthBytes, 0, lengthBytes.length);
				// Tested on the untrimmed field; a length that begins with '0', such as "0"
				// followed by padding, means the server ended the session.
				if (t_str.startsWith("0")) {

					loggedIn = false;
					NetFileApp.pendingReconnect = false;
					Message msg = MyfolderActivity.instance.handler
							.obtainMessage();
					msg.what = 3007;
					MyfolderActivity.instance.handler.sendMessage(msg);
					// Returning here skips the busy reset below, so later refresh requests stay
					// ignored, and run() stops because loggedIn is now false.
					return;
				}
				int datasize = Integer.parseInt(t_str.trim());
				byte[] infoBuffer = readPayload(s_is, datasize);
				t_str = new String(infoBuffer, 0, infoBuffer.length, "MS949");
				Log.d("TCP", "------datasize4 :" + t_str);
				String enc_text = new String(infoBuffer, "EUC-KR");
				Log.d("TCP", "------enc_text :" + enc_text);
				t_expl = t_str.split("¿¾");
				String itemDate = "0";
				String time = t_expl[2];
				String t_month;
				if (Integer.parseInt(t_expl[1].substring(0, 8)) >= Integer
						.parseInt(t_expl[3].substring(0, 8))) {
					t_month = t_expl[1];
				} else {
					t_month = "";
				}
				// Same item rule as the logins: only the first listed item is checked against
				// field 3's eight-character prefix.
				if (Integer.parseInt(t_expl[4]) > 0) {
					String[] itemFields = t_expl[5].split("¿¼");
					if (Integer.parseInt(itemFields[1].substring(0, 8)) >= Integer
							.parseInt(t_expl[3].substring(0, 8))) {
						daka_serial = itemFields[0];
						itemDate = itemFields[1].substring(0, 8);
					}
				}
				NetFileApp.itemSerial = daka_serial;
				NetFileApp.itemDate = itemDate;
				if (!t_month.equals(""))
					NetFileApp.expireDate = (t_month.subSequence(0, 4) + "-"

							+ t_month.subSequence(4, 6)

							+ "-" + t_month.subSequence(6, 8));
				// Cleared only after the reply is fully parsed, so a refresh that fails midway
				// goes through the catch instead.
				busy = false;
			} catch (Exception e) {

				// A null session, a short reply or a parse error all land here and cause a full
				// reconnect and login.
				connectAndLogin();
				busy = false;
				NetFileApp.pushEnabled = false;

			}
			return;
		}

		connectAndLogin();
		busy = false;
		NetFileApp.pushEnabled = false;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Login started by command 1001. It follows the same steps as loginStandard but returns
	 * nothing, exits early on rejection, and reports success with message 2001 instead of 20020.
	 * It is synchronized on this thread object, unlike the other login methods.
	 */
	public synchronized void loginBasic() {

		DataOutputStream s_os;
		DataInputStream s_is;
		Message t_msg;
		String t_str;
		String[] t_expl;
		int t_iret;
		String serverip;

		byte[] head1;
		byte[] head2;

		String t_cmdcode;
		try {

			s_is = new DataInputStream(socket.getInputStream());
			s_os = new DataOutputStream(socket.getOutputStream());

			PacketBuffer packet = new PacketBuffer();

			fillBuffer(packet.commandCode, "1999");
			t_str = byteLength("L");
			fillBuffer(packet.lengthField, t_str);
			fillBuffer(packet.clientMode, "A");
			fillBuffer(packet.clientFlag, "P");

			packet.writePacket(s_os);
			packet.writeString(s_os, "L");
			s_os.flush();

			packet.readPacket(s_is);
			head2 = packet.commandCode;
			t_cmdcode = new String(head2, 0, head2.length);
			t_cmdcode = t_cmdcode.trim();
			Log.d("TCP", "--------------cmd :" + t_cmdcode);

			String loginData = encodedPassword.toString();
			loginData += "¿¾";
			loginData += "1.0.0";

			fillBuffer(packet.commandCode, "1002");
			head2 = packet.userIdField;
			String userIdText = userName.toString();
			fillBuffer(head2, userIdText);

			fillBuffer(packet.lengthField, byteLength(loginData));

			packet.writePacket(s_os);
			packet.writeString(s_os, loginData);

			s_os.flush();

			packet.readPacket(s_is);
			head2 = packet.lengthField;
			t_str = new String(head2, 0, head2.length);
			int datasize = Integer.parseInt(t_str.trim());
			byte[] head = readPayload(s_is, datasize);
			t_str = new String(head, 0, head.length, "MS949");
			Log.d("TCP", "datasize2 :" + t_str);
			// Inverse of loginStandard's success test: two or more characters mean the server
			// rejected the login.
			if (t_str.length() >= 2) {
				s_os.flush();
				t_msg = Message.obtain(MainTabActivity.instance.handler, 1004);
				t_msg.obj = t_str;
				MainTabActivity.instance.handler.sendMessage(t_msg);
				s_is.reset();
				return;
			}

			Log.d("TCP", "------Login Ok  start");

			fillBuffer(packet.commandCode, "4022");
			fillBuffer(packet.lengthField, "0");

			// Saved before the 4022 request so later refreshes reuse this header.
			this.session = packet;

			packet.writePacket(s_os);
			s_os.flush();

			packet.readPacket(s_is);

			head1 = packet.lengthField;
			t_str = new String(head1, 0, head1.length);

			t_iret = Integer.parseInt(t_str.trim());
			byte[] infoBuffer = readPayload(s_is, t_iret);

			t_str = new String(infoBuffer, 0, infoBuffer.length, "MS949");
			Log.d("TCP", "------datasize4 :" + t_str);
			String enc_text = new String(infoBuffer, "EUC-KR");
			Log.d("TCP", "------enc_text :" + enc_text);

			String daka_serial = "0";
			String itemDate = "0";
			t_expl = t_str.split("¿¾");
			String t_month;

			String time = t_expl[2];
			if (Integer.parseInt(t_expl[1].substring(0, 8)) >= Integer
					.parseInt(t_expl[3].substring(0, 8)))
				t_month = t_expl[1];
			else
				t_month = "";
			// Fields 4 and 5 are read only when the count in field 4 is above zero.
			if (Integer.parseInt(t_expl[4]) > 0) {
				String[] itemFields = t_expl[5].split("¿¼");
				if (Integer.parseInt(itemFields[1].substring(0, 8)) >= Integer
						.parseInt(t_expl[3].substring(0, 8))) {
					daka_serial = itemFields[0];
					itemDate = itemFields[1].substring(0, 8);
				}
			}

			NetFileApp.itemSerial = daka_serial;

			NetFileApp.itemDate = itemDate;

			if (!t_month.equals(""))
				NetFileApp.expireDate = (t_month.subSequence(0, 4) + "-"

						+ t_month.subSequence(4, 6)

						+ "-" + t_month.subSequence(6, 8));

			fillBuffer(packet.commandCode, "1117");
			fillBuffer(packet.lengthField, "0");

			packet.writePacket(s_os);
			s_os.flush();

			packet.readPacket(s_is);

			head1 = packet.lengthField;
			t_str = new String(head1, 0, head1.length);
			Log.d("TCP", "DataSize :" + t_str.trim());

			datasize = Integer.parseInt(t_str.trim());

			head2 = readPayload(s_is, datasize);
			t_str = new String(head2, 0, head2.length, "MS949");

			Log.d("TCP", "datasize5 :" + t_str.trim());
			t_expl = t_str.split("¿¾");

			serverip = t_expl[1];

			Log.d("TCP", "Serverip (CMD_SCHBRW_SERVER) :" + serverip);

			NetFileApp.serverHost = serverip;
			String clientName = new String(packet.clientName, 0,
					packet.clientName.length).trim();
			String clientToken = new String(packet.clientToken, 0,
					packet.clientToken.length).trim();
			String clientType = new String(packet.clientType, 0,
					packet.clientType.length).trim();
			String clientMode = new String(packet.clientMode, 0,
					packet.clientMode.length).trim();
			String clientFlag = new String(packet.clientFlag, 0,
					packet.clientFlag.length).trim();
			NetFileApp.currentDownload = new DownloadInfo(clientName,
					clientToken, clientType, clientMode, clientFlag, serverip,
					sessionTokenA, sessionTokenB);

			s_os.flush();
			t_msg = MainTabActivity.instance.handler.obtainMessage();
			// The success code 2001 here differs from the 20020 sent by the boolean login methods.
			t_msg.what = 2001;
			t_msg.obj = NetFileApp.currentDownload;
			MainTabActivity.instance.handler.sendMessage(t_msg);

		} catch (Exception e) {
			loggedIn = false;
		}
	}

	/**
	 * Login started by command 2001. It uses the same 9503 exchange and two-field success test as
	 * loginExtended, exits early on rejection, and reports success with message 2001.
	 */
	public void loginAdvanced() {

		DataOutputStream s_os;
		DataInputStream s_is;
		Message t_msg;
		String t_str;
		String[] t_expl;
		String serverip;
		byte[] head1;
		byte[] head2;

		String t_cmdcode;
		try {
			s_is = new DataInputStream(socket.getInputStream());
			s_os = new DataOutputStream(socket.getOutputStream());
			PacketBuffer packet = new PacketBuffer();

			fillBuffer(packet.commandCode, "1999");
			t_str = byteLength("L");
			fillBuffer(packet.lengthField, t_str);
			fillBuffer(packet.clientMode, "A");
			fillBuffer(packet.clientFlag, "P");
			packet.writePacket(s_os);
			packet.writeString(s_os, "L");
			s_os.flush();
			packet.readPacket(s_is);

			head2 = packet.commandCode;
			t_cmdcode = new String(head2, 0, head2.length).trim();
			Log.d("TCP", "--------------cmd :" + t_cmdcode);

			String loginData = NetFileApp.accountName.toString() + "¿¾"
					+ encodedPassword.toString();

			loginData += "¿¾";
			loginData += "1.0.0";

			loginData += "¿¾";
			loginData += "00";

			fillBuffer(packet.commandCode, "9503");
			head2 = packet.userIdField;
			String userIdText = userName.toString();
			fillBuffer(head2, userIdText);
			fillBuffer(packet.lengthField, byteLength(loginData));

			packet.writePacket(s_os);
			packet.writeString(s_os, loginData);

			s_os.flush();

			packet.readPacket(s_is);
			head2 = packet.lengthField;
			t_str = new String(head2, 0, head2.length);
			int datasize = Integer.parseInt(t_str.trim());
			byte[] head = readPayload(s_is, datasize);
			t_str = new String(head, 0, head.length, "MS949");
			t_expl = t_str.split("¿¾");

			Log.d("TCP", "datasize2 :" + t_str);
			// The reply must split into exactly two fields; the second replaces the user name used
			// for push and later logins.
			if (t_expl.length == 2) {

				NetFileApp.pushUserName = t_expl[1];
				userName = t_expl[1];
				Log.d("TCP", "------Login Ok  start");

			} else {
				s_os.flush();
				t_msg = Message.obtain(MainTabActivity.instance.handler, 1004);
				t_msg.obj = t_str;
				MainTabActivity.instance.handler.sendMessage(t_msg);
				s_is.reset();
				return;
			}
			fillBuffer(packet.commandCode, "4022");
			fillBuffer(packet.lengthField, "0");

			this.session = packet;
			packet.writePacket(s_os);
			s_os.flush();
			packet.readPacket(s_is);

			head1 = packet.lengthField;
			t_str = new String(head1, 0, head1.length);
			datasize = Integer.parseInt(t_str.trim());
			byte[] infoBuffer = readPayload(s_is, datasize);
			t_str = new String(infoBuffer, 0, infoBuffer.length, "MS949");
			Log.d("TCP", "------datasize4 :" + t_str);
			String enc_text = new String(infoBuffer, "EUC-KR");
			Log.d("TCP", "------enc_text :" + enc_text);

			t_expl = t_str.split("¿¾");

			String t_month;
			String daka_serial = "0";
			String itemDate = "0";
			String time = t_expl[2];
			if (Integer.parseInt(t_expl[1].substring(0, 8)) >= Integer
					.parseInt(t_expl[3].substring(0, 8)))
				t_month = t_expl[1];
			else
				t_month = "";
			if (Integer.parseInt(t_expl[4]) > 0) {
				String[] itemFields = t_expl[5].split("¿¼");
				if (Integer.parseInt(itemFields[1].substring(0, 8)) >= Integer
						.parseInt(t_expl[3].substring(0, 8))) {
					daka_serial = itemFields[0];
					itemDate = itemFields[1].substring(0, 8);
				}
			}

			NetFileApp.itemSerial = daka_serial;
			NetFileApp.itemDate = itemDate;

			if (!t_month.equals(""))
				NetFileApp.expireDate = (t_month.subSequence(0, 4) + "-"

						+ t_month.subSequence(4, 6)

						+ "-" + t_month.subSequence(6, 8));

			fillBuffer(packet.commandCode, "1117");
			fillBuffer(packet.lengthField, "0");
			packet.writePacket(s_os);
			s_os.flush();
			packet.readPacket(s_is);
			head1 = packet.lengthField;
			t_str = new String(head1, 0, head1.length);
			Log.d("TCP", "DataSize :" + t_str.trim());

			datasize = Integer.parseInt(t_str.trim());

			head2 = readPayload(s_is, datasize);
			t_str = new String(head2, 0, head2.length, "MS949");

			Log.d("TCP", "datasize5 :" + t_str.trim());
			t_expl = t_str.split("¿¾");

			serverip = t_expl[1];

			Log.d("TCP", "Serverip (CMD_SCHBRW_SERVER) :" + serverip);

			NetFileApp.serverHost = serverip;
			String clientName = new String(packet.clientName, 0,
					packet.clientName.length).trim();
			String clientToken = new String(packet.clientToken, 0,
					packet.clientToken.length).trim();
			String clientType = new String(packet.clientType, 0,
					packet.clientType.length).trim();
			String clientMode = new String(packet.clientMode, 0,
					packet.clientMode.length).trim();
			String clientFlag = new String(packet.clientFlag, 0,
					packet.clientFlag.length).trim();

			NetFileApp.currentDownload = new DownloadInfo(clientName,
					clientToken, clientType, clientMode, clientFlag, serverip,
					sessionTokenA, sessionTokenB);

			s_os.flush();
			t_msg = MainTabActivity.instance.handler.obtainMessage();
			t_msg.what = 2001;
			t_msg.obj = NetFileApp.currentDownload;
			MainTabActivity.instance.handler.sendMessage(t_msg);

		} catch (Exception e) {
			loggedIn = false;
		}

	}

	/**
	 * Closes any existing socket, then opens a new one to host:port and returns whether that
	 * succeeded. connected starts true and is reset to false by either catch. Unresolved hosts
	 * only print the error; other I/O errors also post message 1004 with a fixed error text to
	 * MainTabActivity.
	 */
	public Boolean connectSocket(String host, int port) {
		Boolean connected = false;
		try {
			connected = true;
			InetSocketAddress socketAddress = new InetSocketAddress(host, port);
			if (socket != null)
				socket.close();
			socket = new Socket();
			// Set before connecting, so every later blocking read on this socket, including
			// waitForDisconnect's readLine, gives up after 10 seconds of silence.
			socket.setSoTimeout(10000);
			// The connect attempt itself gives up after 3 seconds.
			socket.connect(socketAddress, 3000);
		} catch (UnknownHostException e) {

			System.err.println(e);
			connected = false;
		} catch (IOException e) {

			Message msg = Message
					.obtain(MainTabActivity.instance.handler, 1004);
			msg.obj = "로그인 서버에 접속 할 수 없습니다.";
			MainTabActivity.instance.handler.sendMessage(msg);
			connected = false;
		}
		return connected;
	}

	/**
	 * Connects without logging in, then loops while both running and loggedIn hold. The loop ends
	 * after any failed login, a logout line or a failed connect; InterruptedException is logged
	 * and the loop continues.
	 */
	@Override
	public void run() {
		super.run();

		running = true;

		loggedIn = connectToAnyHost();

		while (running && loggedIn) {
			try {
				switch (getCommand()) {
				case 1000:
					// Reconnects only when the stream has ended, the network is up and
					// NetFileApp.pendingReconnect is set. A timeout or a "1053" line makes
					// waitForDisconnect return true, so no reconnect happens.
					if (!waitForDisconnect()) {
						if (AppUtils.isNetworkConnected(NetFileApp.appContext)
								& NetFileApp.pendingReconnect) {
							connectAndLogin();

							busy = false;
							// Push is switched off after connectAndLogin because that call always
							// enables it.
							NetFileApp.pushEnabled = false;
						}
					}
					Thread.sleep(1000);
					break;

				case 1001:
					loginBasic();
					// Dropping back to 1000 makes the loop wait on the socket between commands.
					setCommand(1000);
					break;
				case 1007:
					refreshSession();
					setCommand(1000);
					break;
				case 2001:
					loginAdvanced();
					setCommand(1000);
					break;

				default:
					// Reached for 0 or any code not listed, so an unknown command keeps the worker
					// polling every 500 ms.
					Thread.sleep(500);
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		running = false;
	}

	/**
	 * Tries the primary host first and the backup host only if that fails, both on serverPort. Any
	 * unexpected exception from connectSocket is printed and reported as a failed connect.
	 */
	boolean connectToAnyHost() {
		boolean retVal = false;
		try {
			Boolean connectingServer = connectSocket(serverHost, serverPort);

			if (!connectingServer) {
				connectingServer = connectSocket(backupHost, serverPort);
			}
			retVal = connectingServer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

}
