/*
 * A background thread that works through the shared list DownloadFragment.items one item at a time
 * and saves each file under the item's save directory. run loops on pickNextTask, which stores the
 * chosen item in the task field, then checks connectivity and the network type before dispatching.
 * Mode "0" items resolve a URL with fetchDownloadUrl when no remote name is cached and then go
 * through downloadHttp. Other items go through requestSearch or requestDownloadInfo, whose
 * PacketBuffer exchanges hand the server's reply fields to downloadViaSocket. Every step reports
 * its outcome by setting a DownloadState on task and by posting handler messages; setting
 * cancelled stops the transfer loops and the outer loop.
 */
package com.IxdeMex.adapter;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.IxdeMex.MainTabActivity;
import com.IxdeMex.MyfolderActivity;
import com.IxdeMex.NetFileApp;
import com.IxdeMex.DownloadFragment;
import com.IxdeMex.StorageSearchActivity;
import com.IxdeMex.login.PacketBuffer;
import com.IxdeMex.util.AppUtils;
import com.IxdeMex.util.StorageUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;

@SuppressLint("NewApi")
public class FileDownloader extends Thread {

	/**
	 * Read by the transfer loops in both download paths and by run's loop condition. run resets it
	 * to false on entry, so a value set before the thread starts is discarded.
	 */
	public boolean cancelled;

	/**
	 * The item currently being processed. pickNextTask sets it and every other method reads it
	 * without a null check. It is not cleared when no item qualifies, so it keeps the last item
	 * picked.
	 */
	public DownloadItem task=null;

	public FileDownloader() {

		// Disables HTTP keep-alive for the whole process, and only on SDK levels below FROYO.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}

	}

	// Reads the download page and extracts the actual download URL
	public String fetchDownloadUrl(String downloadurl) {
		// Fetches a page whose lines carry either a result URL or an error code, and returns the
		// extracted URL or an empty string.
		HttpURLConnection conn = null;
		InputStream is = null;
		String downstring = "";
		try {

			// The page fetched is the one given by task.getDownloadUrl().
			URL url = new URL(task.getDownloadUrl());
			conn = (HttpURLConnection) url.openConnection();
			is = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			String line = null;

			// A result_down line sets the URL and the scan continues, so a later result_down or
			// href line replaces it. For example, "result_down:abc" yields "abc". An error line
			// only sets a state and leaves any URL already found in place.
			while ((line = reader.readLine()) != null) {

				if (line.startsWith("result_down:")) {
					downstring = line.substring("result_down:".length());
				} else   if (line.startsWith("result_error:")) {
					line = line.substring("result_error:".length());

					// Codes 001 to 006 each map to one state; any other code leaves the state
					// unchanged.
					if (line.equals("001")) {
						task.setState(DownloadState.DOWN_DOWNDATE_ERROR);
					} else if (line.equals("002")) {
						task.setState(DownloadState.DOWN_DOWNCNT_ERROR);
					} else if (line.equals("003")) {
						task.setState(DownloadState.DOWN_ID_ERROR);
					} else if (line.equals("004")) {
						task.setState(DownloadState.DOWN_EXPIRE_ERROR);
					} else if (line.equals("005")) {
						task.setState(DownloadState.DOWN_PERMISSION);
					} else if (line.equals("006")) {
						task.setState(DownloadState.DOWN_BLOCK);
					}
				} else  if (line.startsWith("parent.location.href=")) {
					// Strips every quote and semicolon from the text after the prefix. For
					// example, "x?st=a&i=1"; becomes x?st=a&i=1.
					downstring = line.substring("parent.location.href=".length()).replaceAll("\"", "").replaceAll(";", "");

					// Tokenizes the raw line rather than the cleaned URL, so the last token can
					// still carry the closing quote and semicolon. Only the value after st= is
					// kept: the token st=a gives user "a".
					StringTokenizer st = new StringTokenizer(line, "&");
					String user = "";

					while (st.hasMoreTokens()) {
						String s = st.nextToken();
						if (s.contains("st=")) {
							user = s.substring(s.indexOf("st=") + 3);
						} else if (s.contains("e=")) {
							s.indexOf("e=");
						} else if (s.contains("i=")) {
							s.indexOf("i=");
						}
					}

					// An href line without an st= value is rejected. The URL is discarded and the
					// item is marked DOWN_UNKNOWN_ERROR.
					if (user.equals("")) {
						downstring = "";
						task.setState(DownloadState.DOWN_UNKNOWN_ERROR);
					}
					// An href line ends the scan whether or not it was accepted.
					break;
				}
				// This check runs on every line that did not break out above, including
				// result_down and result_error lines.
				if((line.equals("ERROR_PERMISSION"))){
					downstring = "";
					task.setState(DownloadState.DOWN_PERMISSION);
					break;
				}
			}

			reader.close();
			is.close();
			conn.disconnect();
			return downstring;
		} catch (Exception e) {
			e.printStackTrace();
			// An empty return makes run skip this pass; the state set here lets pickNextTask pass
			// the item over later.
			task.setState(DownloadState.DOWN_UNKNOWN_ERROR);
			return "";
		}
	}


	// Reads the file size from the Content-Length header
	public boolean fetchFileSize(String url) {

		HttpURLConnection conn = null;
		try {
			// Opens a connection only to read the headers; no body is consumed.
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setReadTimeout(10000);
			conn.connect();
			// A missing header gives null, and Long.parseLong then throws NumberFormatException.
			// That case is caught below and returns false.
			String cLength = conn.getHeaderField("Content-Length");

			// only true when the size had to be fetched
			if (task.getTotalSize() == 0) {
				task.setTotalSize(Long.parseLong(cLength));
				conn.disconnect();
				return true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
		// Reached on any exception, and also when a size was already known. In the second case the
		// method returns false even though the request succeeded.
		if (conn != null) {
			conn.disconnect();
		}
		return false;
	}


	// Picks the next active item to download
	public boolean pickNextTask() {

		// Returns false at once when not logged in, which ends run's loop without posting any
		// message.
		if (!NetFileApp.loggedIn) {
			return false;
		}

		// Items are checked in list order and the first eligible one wins, so earlier entries take
		// priority.
		for (int i = 0; i < DownloadFragment.items.size(); i++) {

			// Mode "0" items need the web login and an owner equal to httpUserId; all other modes
			// are compared against loginId. An owner mismatch marks the item DOWN_ID_ERROR and
			// skips it.
			if (DownloadFragment.items.get(i).getMode().equals("0")) {
				if (!NetFileApp.webLoggedIn) {
					continue;
				}

				if (!DownloadFragment.items.get(i).getUserId().equals(NetFileApp.httpUserId)) {

					DownloadFragment.items.get(i).setState(DownloadState.DOWN_ID_ERROR);
					continue;
				}
			} else {
				if (!NetFileApp.loggedIn) {
					continue;
				}

				if (!DownloadFragment.items.get(i).getUserId().equals(NetFileApp.loginId)) {

					DownloadFragment.items.get(i).setState(DownloadState.DOWN_ID_ERROR);
					continue;
				}
			}

			// Items whose file id is "Y" need a coin balance at least as large as getSpeed(). For
			// example, a balance of "5" against "10" gives DOWN_COIN_ERROR. A non-numeric value
			// throws NumberFormatException out of this method.
			if (DownloadFragment.items.get(i).getFileId().equals("Y")) {
				if (Integer.parseInt(NetFileApp.coinBalance) < Integer.parseInt(DownloadFragment.items.get(i).getSpeed())) {
					DownloadFragment.items.get(i).setState(DownloadState.DOWN_COIN_ERROR);
					continue;
				}
			}

			// An active item is picked in either state and reset to DOWN_READY, so a transfer left
			// in DOWN_ING is resumed.
			if (DownloadFragment.items.get(i).getState() == DownloadState.DOWN_ING
					|| DownloadFragment.items.get(i).getState() == DownloadState.DOWN_READY) {

				if (DownloadFragment.items.get(i).getActive()) {
					task = DownloadFragment.items.get(i);
					task.setState(DownloadState.DOWN_READY);
					return true;
				}
			}

			if (DownloadFragment.items.get(i).getState() == DownloadState.DOWN_READY) {
				if (DownloadFragment.items.get(i).getActive()) {
					task = DownloadFragment.items.get(i);
					return true;
				}
			}
		}


		// When nothing qualifies, the previously picked item, if any, is posted once more with
		// code 1002 so its last state reaches the application handler.
		if (task != null) {
			Message msg = ((NetFileApp) NetFileApp.appContext).messageHandler.obtainMessage();
			msg.what = 1002;
			msg.obj = task;
			((NetFileApp) NetFileApp.appContext).messageHandler.sendMessage(msg);
		}

		// Posts 4008 to DownloadFragment; returning false then ends run's loop.
		DownloadFragment.instance.handler.sendEmptyMessageDelayed(4008, 10);

		return false;
	}


	// HTTP download, resuming from the bytes already saved
	@SuppressLint("NewApi")
	private boolean downloadHttp(String url) {

		// Resumes an HTTP transfer into the save directory using a Range request. Returns true on
		// completion, or when the file was already complete.
		NetFileApp.logger.reportInfo("thread Download START.\n");
		InputStream inputStream = null;

		// The size is fetched only when unknown; a failed lookup ends with DOWN_ETC and no
		// connection is made.
		if (task.getTotalSize() == 0) {
			if (!fetchFileSize(url)) {
				NetFileApp.logger.reportInfo("thread Download DOWN_ETC\n");
				task.setState(DownloadState.DOWN_ETC);
				return false;
			}
		}

		// Free space must cover the whole file plus the margin. For example, a 500 MB file needs
		// about 600 MB free, whatever is already saved.
		long freeStorage = StorageUtils.getFreeSpaceAt(task.getSaveDir());
		long reqStorage = task.getTotalSize();

		// keep 100 MB free besides the file itself
		if (freeStorage < (104857600L + reqStorage)) {
			task.setState(DownloadState.DOWN_ERROR_STORAGEFREE);
			return false;
		}


		HttpURLConnection conn = null;
		try {
			// Called before any byte count is compared and before the output path is built from
			// getFileName().
			task.resolveSaveName();

			// file already complete
			if(task.getSessionBytes() == task.getTotalSize()){

				task.setState(DownloadState.DOWN_SUCCESS);
				// A complete file is reported as success without opening a connection.
				DownloadFragment.instance.handler.sendEmptyMessageDelayed(4009, 10);

				if (StorageSearchActivity.instance != null) {
					Message msg = StorageSearchActivity.instance.messageHandler.obtainMessage();
					msg.what = 7008;
					msg.obj = task;
					StorageSearchActivity.instance.messageHandler.sendMessage(msg);
				}
				return true;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();

			// Asks only for the bytes after those already saved. For example, with 4096 bytes
			// saved the header is "bytes=4096-".
			conn.setRequestProperty("Range", "bytes=" + task.getSessionBytes() + "-");
			conn.setReadTimeout(10000);
			conn.connect();


		} catch (MalformedURLException e) {
			NetFileApp.logger.reportInfo("DOWN_ERROR2");
			NetFileApp.logger.reportInfo(e.getMessage());
			e.printStackTrace();
			task.setState(DownloadState.DOWN_ERROR2);
			return false;
		} catch (IOException e) {
			// Timeout and resolution failures set DOWN_READY and post 4011 only while the device
			// reports a network connection; otherwise the state is left as it was.
			if(e.getMessage().equals("timeout") || e.getMessage().matches(".*ETIMEDOUT.*") || e.getMessage().matches(".*No route to host.*") || e.getMessage().matches(".*Unable to resolve host.*"))
			{
				NetFileApp.logger.reportInfo("thread Download timeout.");
				if(AppUtils.isNetworkConnected(NetFileApp.appContext)) {
					NetFileApp.logger.reportInfo("thread Download internet error.");
					task.setState(DownloadState.DOWN_READY);
					DownloadFragment.instance.handler.sendEmptyMessageDelayed(4011, 10);
				}
			} else if(e.getMessage().matches(".*Operation not permitted.*")){
				NetFileApp.logger.reportInfo("DOWN_WRITE_ERROR");
				NetFileApp.logger.reportInfo(e.getMessage());
				e.printStackTrace();
				task.setState(DownloadState.DOWN_WRITE_ERROR);
			}else {
				NetFileApp.logger.reportInfo("DOWN_ERROR3");
				NetFileApp.logger.reportInfo(e.getMessage());
				e.printStackTrace();
				task.setState(DownloadState.DOWN_ERROR3);
			}
			return false;
		}

		FileOutputStream out = null;
		try {
			inputStream = conn.getInputStream();
			String filename = task.getSaveDir() + '/' + task.getFileName();

			StorageUtils.createDirectory(task.getSaveDir());

			// Append mode puts the new bytes after the saved ones, matching the Range offset
			// requested above.
			out = new FileOutputStream(filename, true);

			// Reads in 16 KB chunks.
			byte[] buff = new byte[1024 * 16];
			int readbyte = 0;
			long readcount = 0;
			int progressCheck = 0;

			task.setState(DownloadState.DOWN_ING);
			task.updateProgress();
			if (StorageSearchActivity.instance != null) {
				Message msg = StorageSearchActivity.instance.messageHandler.obtainMessage();
				msg.what = 7007;
				msg.obj = task;
				StorageSearchActivity.instance.messageHandler.sendMessage(msg);
			}

			// Continues only while the web login holds and no cancel has been requested; logging
			// out mid-transfer ends the loop.
			while (((NetFileApp.webLoggedIn) && !cancelled)) {
				readbyte = inputStream.read(buff);
				// Stops on end of stream (-1), on a zero-length read, or once the saved bytes plus
				// this session's count reach the total. The test uses the count before this chunk
				// is added, so the last chunk is written in full. For example, with total 100,
				// saved 0, count 90 and a 16-byte read, the chunk is written and the count becomes
				// 106.
				if ((readbyte > 0) && task.getTotalSize() > (task.getSessionBytes() + readcount)) {
					readcount += readbyte;

					try {
						out.write(buff, 0, readbyte);
					} catch (IOException e) {
						conn.disconnect();
						out.close();
						task.setState(DownloadState.DOWN_ERROR4);
						task.setServerError(e.getMessage());
						task.updateProgress();
						break;
					}

					// The offset holds only the bytes read in this session, not the resume point.
					task.setOffset(readcount);
					task.calcPercent();

					// The 10 ms pause after each chunk caps throughput per chunk.
					Thread.sleep(10);
					// The counter is incremented before the test, so progress is posted on every
					// 31st chunk, about 496 KB of 16 KB reads.
					if (++progressCheck > 30) {
						progressCheck = 0;
						Message msg = ((NetFileApp) NetFileApp.appContext).messageHandler.obtainMessage();
						msg.what = 1002;
						msg.obj = task;
						((NetFileApp) NetFileApp.appContext).messageHandler.sendMessage(msg);
						if (StorageSearchActivity.instance != null) {
							Message msg2 = StorageSearchActivity.instance.messageHandler.obtainMessage();
							msg2.what = 7008;
							msg2.obj = task;
							StorageSearchActivity.instance.messageHandler.sendMessage(msg2);
						}
					}
				} else {
					break;
				}
			}

			conn.disconnect();
			out.close();

			task.updateProgress();

			// Success needs the session byte count, read after updateProgress, to equal the total
			// exactly.
			if (task.getTotalSize() == task.getSessionBytes()) {
				task.percent = 100;
				task.setState(DownloadState.DOWN_SUCCESS);
				DownloadFragment.instance.handler.sendEmptyMessage(4009);
				if (StorageSearchActivity.instance != null) {
					Message msg = StorageSearchActivity.instance.messageHandler.obtainMessage();
					msg.what = 7008;
					msg.obj = task;
					StorageSearchActivity.instance.messageHandler.sendMessage(msg);
				}
			} else {
				// A normal loop exit leaves DOWN_ING, so an incomplete file becomes DOWN_READY for
				// another attempt. If the state changed during the loop (for example DOWN_ERROR4
				// after a failed write) and the user is still logged in and not cancelled, it is
				// replaced by DOWN_ERROR. A logout or cancel also gives DOWN_READY.
				if ((NetFileApp.webLoggedIn) && !cancelled && task.getState() != DownloadState.DOWN_ING) {
					task.setState(DownloadState.DOWN_ERROR);
				} else {
					task.setState(DownloadState.DOWN_READY);
				}
			}

		} catch (Exception e) {
			conn.disconnect();
			try { if (out != null) out.close(); } catch (IOException ignored) { }
			NetFileApp.logger.reportInfo(e.getMessage());
			task.setServerError(e.getMessage());
			// Only three patterns count as timeouts here; anything else, including No route to
			// host, becomes DOWN_ERROR5.
			if(e.getMessage().equals("timeout") || e.getMessage().matches(".*ETIMEDOUT.*") || e.getMessage().matches(".*Unable to resolve host.*"))
			{
				NetFileApp.logger.reportInfo("thread Download timeout.");
				if(AppUtils.isNetworkConnected(NetFileApp.appContext)) {
					NetFileApp.logger.reportInfo("thread Download internet error.");
					task.setState(DownloadState.DOWN_READY);
					DownloadFragment.instance.handler.sendEmptyMessageDelayed(4011, 10);
				}
			} else {
				NetFileApp.logger.reportInfo(e.getMessage());
				task.setState(DownloadState.DOWN_ERROR5);
			}
			return false;
		}

		NetFileApp.logger.reportInfo("thread Download end\n");
		return true;
	}


	// Queries the search server, then requests the download info
	private boolean requestSearch() {

		// The item's extra info is the body of both search commands, 3016 and 3017.
		String s_info = task.getExtraInfo();

		Socket socket = null;

		try {
			// Connects to the configured server on port 13000, with reads timing out after 10
			// seconds.
			socket = new Socket(NetFileApp.serverHost, 13000);
			socket.setSoTimeout(10000);

		} catch (IOException e) {
			// A failed connect keeps the item in DOWN_READY for up to three retries. For example,
			// at retry counts 0, 1 and 2 the count is raised; at 3 the item becomes
			// DOWN_SOCK_CREAT_ERROE with a fixed message.
			if (task.getRetries() < 3) {
				task.incrementRetries();
				task.setState(DownloadState.DOWN_READY);
			} else {
				task.setState(DownloadState.DOWN_SOCK_CREAT_ERROE);
				task.setServerError("\uc18c\ucf13\uc624\ub9585");
			}
			return false;
		}

		try {
			PacketBuffer pb = new PacketBuffer();
			DataInputStream in = null;
			DataOutputStream out = null;

			try {
				in = new DataInputStream(socket.getInputStream());
				out = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
				e.printStackTrace();
				task.setState(DownloadState.DOWN_SOCK_CREAT_ERROE);
				task.setServerError("\uc18c\ucf13\uc624\ub9586");
				return false;
			}

			try {

				Log.d("TCP","CrFileDown  Start");

				String d_buff;

				// 1. send the client info
				AppUtils.copyStringToBytes(pb.commandCode, "1999");
				// The header carries the login id and the client fields from downloadInfo. The
				// one-character body "S" differs from the "D" sent by downloadViaSocket.
				AppUtils.copyStringToBytes(pb.userIdField, NetFileApp.loginId);
				AppUtils.copyStringToBytes(pb.clientName, NetFileApp.downloadInfo.getClientName());
				AppUtils.copyStringToBytes(pb.clientToken, NetFileApp.downloadInfo.getClientToken());
				AppUtils.copyStringToBytes(pb.clientType, NetFileApp.downloadInfo.getClientType());
				AppUtils.copyStringToBytes(pb.clientMode, NetFileApp.downloadInfo.getClientMode());
				AppUtils.copyStringToBytes(pb.clientFlag, NetFileApp.downloadInfo.getClientFlag());

				d_buff = "S";
				// The length field holds the body's MS949 byte length, which is 1 for "S".
				AppUtils.copyStringToBytes(pb.lengthField, AppUtils.getMs949ByteLength(d_buff));

				pb.writePacket(out);
				pb.writeString(out, d_buff);

				out.flush();
				// The reply header is read so that the stream stays aligned; its contents are not
				// examined.
				pb.readPacket(in);


				// 2. search request
				String req_inform;

				AppUtils.copyStringToBytes(pb.commandCode, "3016");
				AppUtils.copyStringToBytes(pb.lengthField, AppUtils.getMs949ByteLength(s_info));

				pb.writePacket(out);
				pb.writeString(out, s_info);

				out.flush();
				pb.readPacket(in);

				// The reply's length field is text: it is trimmed, parsed, and used as the exact
				// body size for readFully. For example, a field reading "12" reads 12 bytes.
				int infoLength = Integer.parseInt(new String(pb.lengthField, 0, pb.lengthField.length).trim());


				byte[] infoBytes = new byte[infoLength];
				in.readFully(infoBytes, 0, infoLength);

				req_inform = new String(infoBytes, 0, infoBytes.length, "MS949");

				// Splits on the two-character field separator. A reply with fewer than two fields
				// throws here, and the outer catch turns that into DOWN_UNKNOWN_ERROR.
				String[] search_info = req_inform.split("\u00bf\u00be");

				Log.d("TCP", "datasize4 :" + req_inform.trim());
				Log.d("TCP", "search_total[0] :" + search_info[0]);
				Log.d("TCP", "search_total[1] :" + search_info[1]);

				// 3. search results
				AppUtils.copyStringToBytes(pb.commandCode, "3017");
				AppUtils.copyStringToBytes(pb.lengthField, AppUtils.getMs949ByteLength(s_info));
				pb.writePacket(out);
				pb.writeString(out, s_info);
				out.flush();
				pb.readPacket(in);
				// Unlike the 3016 reply, this length field is decoded as MS949 before parsing.
				int totalLength = Integer.parseInt(new String(pb.lengthField, 0, pb.lengthField.length, "MS949").trim());
				byte[] totalBytes = new byte[totalLength];
				in.readFully(totalBytes, 0, totalLength);
				String search_total_s = new String(totalBytes, 0, totalBytes.length, "MS949");
				String[] search_total1 = search_total_s.split("\u00bf\u00be");

				Log.d("TCP", "search_total1 :" + search_total1);

				// A second 3016 field other than "0" goes straight to requestDownloadInfo.
				// Otherwise the 3017 rows are scanned: row 0 is skipped and the first later row
				// leads to requestDownloadInfo. With only one row the method falls through and
				// returns false.
				if (!search_info[1].equals("0")) {
					return requestDownloadInfo();
				} else {
					for (int i=0; i<search_total1.length; i++) {
						String[] search_total2 = search_total1[i].split("\u00bf\u00bd");

						if (i > 0) {
							// These accesses throw ArrayIndexOutOfBoundsException when the row has
							// fewer than four fields, which the outer catch turns into
							// DOWN_UNKNOWN_ERROR.
							search_total2[0].toString();
							search_total2[1].toString();
							search_total2[3].toString();
							return requestDownloadInfo();
						}
					}
				}
			} catch (IOException e) {
				// An I/O failure during the exchange is only printed. The method returns false
				// with the state left as run set it.
				e.printStackTrace();
			} finally {
				// Closing the socket's streams also closes the socket.
				out.close();
				in.close();
			}

		} catch (Exception e) {
			task.setState(DownloadState.DOWN_UNKNOWN_ERROR);
		}
		return false;
	}

	// Requests the download info for the file
	boolean requestDownloadInfo() {

		// The physical name is the body of both 3031 and 3001; the display name becomes the save
		// name passed to downloadViaSocket.
		String phys_name = task.getPhysFileName();
		String file_name = task.getFileName();

		Socket socket = null;
		try {
			socket = new Socket(NetFileApp.serverHost, 13000);
			socket.setSoTimeout(10000);

		} catch (IOException e) {
			if (task.getRetries() < 3) {
				task.incrementRetries();
				task.setState(DownloadState.DOWN_READY);
			} else {
				task.setState(DownloadState.DOWN_SOCK_CREAT_ERROE);
				task.setServerError("\uc18c\ucf13\uc624\ub9583");
			}
			return false;
		}


		try {

			PacketBuffer pb = new PacketBuffer();
			DataInputStream in = null;
			DataOutputStream out = null;

			try {
				in = new DataInputStream(socket.getInputStream());
				out = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
				e.printStackTrace();
				task.setState(DownloadState.DOWN_SOCK_CREAT_ERROE);
				task.setServerError("\uc18c\ucf13\uc624\ub9584");
				return false;
			}

			try {

				String d_buff;

				// Only commandCode is set before this 1999 packet, unlike the other two exchanges.
				// The user, client and length fields keep PacketBuffer's initial contents.
				AppUtils.copyStringToBytes(pb.commandCode, "1999");
				d_buff = "S";

				pb.writePacket(out);
				pb.writeString(out, d_buff);
				out.flush();
				pb.readPacket(in);


				String req_inform;

				// 3031 is a check: only a reply body of exactly "Y" continues. Any other reply
				// returns false without changing the state.
				AppUtils.copyStringToBytes(pb.commandCode, "3031");
				AppUtils.copyStringToBytes(pb.lengthField, AppUtils.getMs949ByteLength(phys_name));
				pb.writePacket(out);
				pb.writeString(out, phys_name);
				out.flush();
				pb.readPacket(in);
				String DataSize2 = new String(pb.lengthField, 0, pb.lengthField.length);
				Log.d("TCP", "DataSize2 :" + DataSize2.trim());
				int checkLength = Integer.parseInt(DataSize2.trim());
				byte[] checkBytes = new byte[checkLength];
				in.readFully(checkBytes, 0, checkLength);
				req_inform = new String(checkBytes, 0, checkBytes.length, "MS949");


				Log.d("TCP", "datasize2 :" + req_inform.trim());

				if (req_inform.equals("Y")) {

					AppUtils.copyStringToBytes(pb.commandCode, "3001");
					AppUtils.copyStringToBytes(pb.lengthField, AppUtils.getMs949ByteLength(phys_name));


					pb.writePacket(out);
					pb.writeString(out, phys_name);
					out.flush();
					pb.readPacket(in);

					String DataSize3 = new String(pb.lengthField, 0, pb.lengthField.length);
					Log.d("TCP", "DataSize3 :" + DataSize3.trim());
					int infoLength = Integer.parseInt(DataSize3.trim());
					byte[] infoBytes = new byte[infoLength];
					in.readFully(infoBytes, 0, infoLength);
					String req_inform2 = new String(infoBytes, 0, infoBytes.length, "MS949");
					Log.d("TCP", "datasize4 :" + req_inform2.trim());
					// Fields are split on the same two-character separator used in requestSearch.
					String[] req_inform3 = req_inform2.split("\u00bf\u00be");

					// a single field is an error message from the server
					if (req_inform3.length == 1) {
						task.setState(DownloadState.DOWN_SERVER_ERROR);
						task.setServerError(req_inform3[0]);
						return false;
					} else {
						// Needs at least six fields and maps them as follows: field 3 is the
						// address, 4 the token, 0 the extension, 5 the count and 2 the size. For
						// example, fields [a,b,c,d,e,f] give address d, token e, extension a,
						// count f and size c. The resume position is "0".
						return downloadViaSocket(req_inform3[3], req_inform3[4], req_inform3[0], req_inform3[5], req_inform3[2], file_name, "0");
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				out.close();
				in.close();
			}

		} catch (Exception e) {
			task.setState(DownloadState.DOWN_UNKNOWN_ERROR);
		}
		return false;
	}

	// Downloads the file from the file server over a socket
	@SuppressLint("SdCardPath")
	private boolean downloadViaSocket(String s_ip,
									  String s_token,
									  String s_ext,
									  String s_cnt,
									  String s_size,
									  String s_save,
									  String s_currentposition) {

		Log.d("TCP", "StartDownload Start.............");

		// The final path; the temporary variant below adds ".temp".
		String filename = task.getSaveDir() + '/' + task.getFileName();

		// This size, as text, is sent in the 3102 request as the point the server should resume
		// from.
		String nowdownsize = AppUtils.getFileSize(filename);

		int useTemp = 0;
		String tempFile = "";
		// on newer Android versions subtitle files are written to a temporary file and renamed afterwards
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q || Build.VERSION.CODENAME.equals("R")) {
			// Takes the text after the last dot; a name without a dot yields the whole name.
			String format_name = task.getFileName().substring(task.getFileName().lastIndexOf(".") + 1);
			if(format_name.equals("smi") || format_name.equals("srt")) {

				useTemp = 1;
				tempFile = filename + ".temp";
				// When the final file reports "0", the size of a partial temporary file is used
				// instead, so an interrupted subtitle transfer resumes from its temporary copy.
				if (nowdownsize.equals("0")) {
					nowdownsize = AppUtils.getFileSize(tempFile);
				}
			}
		}

		Socket socket = null;
		try {
			// Connects to the file server address taken from the 3001 reply, on port 13000.
			socket = new Socket(s_ip, 13000);
			socket.setSoTimeout(10000);

		} catch (IOException e) {
			if (task.getRetries() < 3) {
				task.incrementRetries();
				task.setState(DownloadState.DOWN_READY);
			} else {
				task.setState(DownloadState.DOWN_SOCK_CREAT_ERROE);
				task.setServerError("\uc18c\ucf13\uc624\ub9581");
			}
			return false;
		}

		try {
			PacketBuffer pb = new PacketBuffer();
			DataInputStream in = null;
			DataOutputStream out = null;
			RandomAccessFile fos = null;
			try {
				in = new DataInputStream(socket.getInputStream());
				out = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
				e.printStackTrace();
				task.setState(DownloadState.DOWN_SOCK_CREAT_ERROE);
				task.setServerError("\uc18c\ucf13\uc624\ub9582");
				return false;
			}
			try {
				String req_inform;
				String d_buff;

				// 1. send the client info
				AppUtils.copyStringToBytes(pb.commandCode, "1999");
				AppUtils.copyStringToBytes(pb.userIdField, NetFileApp.loginId);

				AppUtils.copyStringToBytes(pb.clientName, NetFileApp.downloadInfo.getClientName());
				AppUtils.copyStringToBytes(pb.clientToken, NetFileApp.downloadInfo.getClientToken());
				AppUtils.copyStringToBytes(pb.clientType, NetFileApp.downloadInfo.getClientType());
				AppUtils.copyStringToBytes(pb.clientMode, NetFileApp.downloadInfo.getClientMode());
				AppUtils.copyStringToBytes(pb.clientFlag, NetFileApp.downloadInfo.getClientFlag());
				// The body "D" marks this session; the search exchange sends "S".
				d_buff = "D";

				AppUtils.copyStringToBytes(pb.lengthField, AppUtils.getMs949ByteLength(d_buff));

				pb.writePacket(out);
				pb.writeString(out, d_buff);
				Log.d("TCP", "1999--------------start d_buff : " + d_buff);
				out.flush();
				pb.readPacket(in);

				// 2. 3103 request
				String tf_name	= s_token + "\u00bf\u00be" + s_ext;

				AppUtils.copyStringToBytes(pb.commandCode, "3103");
				AppUtils.copyStringToBytes(pb.lengthField, AppUtils.getMs949ByteLength(tf_name));
				pb.writePacket(out);
				pb.writeString(out, tf_name);
				Log.d("TCP", "3103--------------d_buff:" + tf_name);
				out.flush();
				pb.readPacket(in);

				String DataSize2 = new String(pb.lengthField, 0, pb.lengthField.length);
				Log.d("TCP", "DataSize2 :" + DataSize2.trim());

				int tfsize = Integer.parseInt(DataSize2.trim());
				byte[] tfbuff = new byte[tfsize];
				in.readFully(tfbuff, 0, tfsize);
				String req_inform6 = new String(tfbuff, 0, tfsize, "MS949");
				req_inform6 = req_inform6.trim();

				// 3. 3102 request
				AppUtils.copyStringToBytes(pb.commandCode, "3102");
				// Joins token, count, size, current size and extension with the separator. For
				// example, t, 1, 2048, 1024 and e become five separated fields in that order.
				d_buff  = s_token + "\u00bf\u00be" + s_cnt + "\u00bf\u00be" + s_size  + "\u00bf\u00be" + nowdownsize	+ "\u00bf\u00be" + s_ext;
				AppUtils.copyStringToBytes(pb.lengthField, AppUtils.getMs949ByteLength(d_buff));

				pb.writePacket(out);
				pb.writeString(out, d_buff);
				Log.d("TCP", "3102--------------d_buff:" + d_buff);
				out.flush();
				pb.readPacket(in);

				String DataSize3 = new String(pb.lengthField, 0, pb.lengthField.length);
				Log.d("TCP", "DataSize3 :" + DataSize3.trim());

				int replyLength = Integer.parseInt(DataSize3.trim());
				Log.d("TCP", "datasize2 :" + replyLength);
				byte[] replyBytes = new byte[replyLength];
				in.readFully(replyBytes, 0, replyLength);
				req_inform = new String(replyBytes, 0, replyLength, "MS949");
				req_inform = req_inform.trim();
				Log.d("TCP", "====filesize2 :" + req_inform);
				// Writes the raw ASCII text "64" outside the packet framing, before the reply is
				// checked.
				out.writeBytes("64");
				out.flush();

				// A reply of "0" means the transfer may start; any other text is treated as a
				// server message and is logged.
				if (!req_inform.equals("0")) {
					NetFileApp.logger.reportInfo(req_inform);
					// duplicate login
					if (req_inform.startsWith("\uc544\uc774\ub514 \uc911\ubcf5")) {
						task.setState(DownloadState.DOWN_MYFOLDER_LOGIN_ERROR);
						task.setServerError(req_inform);
						// Clears the shared login flag and posts 3007 to MyfolderActivity, which
						// ends later transfer loops and pickNextTask passes.
						NetFileApp.loggedIn = false;
						Message msg = MyfolderActivity.instance.handler.obtainMessage();
						msg.what = 3007;
						MyfolderActivity.instance.handler.sendMessage(msg);
						return false;
					}
					// The server's text selects DOWN_COIN_ERROR or DOWN_SOCK_ERROR and is kept as
					// the item's server error.
					if (req_inform.matches(".*\ucda9\uc804\uc774.*")) {
						task.setState(DownloadState.DOWN_COIN_ERROR);
					} else {
						task.setState(DownloadState.DOWN_SOCK_ERROR);
					}
					task.setServerError(req_inform);
				} else {
					byte[] buff;
					// speedMod selects a 32 KB read buffer instead of 12 KB.
					if (!NetFileApp.speedMod) {
						buff = new byte[12288];
					} else {
						buff = new byte[32768];
					}

					StorageUtils.createDirectory(task.getSaveDir());

					if (useTemp == 1) {
						fos = new RandomAccessFile(tempFile, "rw");
					} else {
						fos = new RandomAccessFile(filename, "rw");
					}
					// Seeking to the current end appends new bytes after the ones already saved,
					// matching the current size sent in 3102.
					fos.seek(fos.length());

					task.setState(DownloadState.DOWN_ING);
					task.updateProgress();

					if (StorageSearchActivity.instance != null) {
						Message msg = StorageSearchActivity.instance.messageHandler.obtainMessage();
						msg.what = 7007;
						msg.obj = task;
						StorageSearchActivity.instance.messageHandler.sendMessage(msg);
					}
					Log.d("TCP", "--------------socket fos :" + fos);
					Log.d("TCP", "--------------maxsize :" + Float.parseFloat(s_size));

					long readcount = 0;
					Float.parseFloat(nowdownsize);
					int progressCheck = 0;
					int reportInterval;
					// Progress is posted on every 101st chunk, or every 201st in speed mode. For
					// example, that is about 1.2 MB with 12 KB buffers.
					if (!NetFileApp.speedMod) {
						reportInterval = 100;
					} else {
						reportInterval = 200;
					}

					int readbyte;
					// Unlike the HTTP loop, this one depends on loggedIn rather than webLoggedIn.
					// The size test runs before each read, so the final chunk can push the count
					// past the total.
					while (NetFileApp.loggedIn && !cancelled && task.getTotalSize() > (task.getSessionBytes() + readcount)) {
						readbyte = in.read(buff);
						if (readbyte == -1) {
							break;
						}
						readcount += readbyte;

						try {
							fos.write(buff, 0, readbyte);
						} catch (IOException e) {
							if (e.toString().matches(".*No space left on device.*")) {
								task.setState(DownloadState.DOWN_ERROR_STORAGEFREE);
							} else {
								task.setState(DownloadState.DOWN_ERROR4);
							}
							task.setServerError(e.getMessage());
							task.updateProgress();
							return false;
						}

						task.setOffset(readcount);
						task.calcPercent();
						Thread.sleep(10);

						if (++progressCheck > reportInterval) {
							Message msg = ((NetFileApp) NetFileApp.appContext).messageHandler.obtainMessage();
							msg.what = 1002;
							msg.obj = task;
							((NetFileApp) NetFileApp.appContext).messageHandler.sendMessage(msg);

							if (StorageSearchActivity.instance != null) {
								Message msg2 = StorageSearchActivity.instance.messageHandler.obtainMessage();
								msg2.what = 7008;
								msg2.obj = task;
								StorageSearchActivity.instance.messageHandler.sendMessage(msg2);
							}
							progressCheck = 0;
						}
					}

					task.updateProgress();

					// Completion is judged by the file's length on disk, not by the counters. For
					// example, with a total of 2048 and a 2048-byte file the transfer counts as
					// complete.
					if (task.getTotalSize() <= fos.length()) {
						// rename the temporary file to the original name
						boolean renameSuccess = true;
						// The temporary file gets the final name only after it is complete. A
						// failed rename gives DOWN_ERROR and false.
						if(useTemp == 1) {
							File oFile = new File(tempFile);
							File nFile = new File(filename);

							try {
								renameSuccess = oFile.renameTo(nFile);
							} catch (Exception e) {
								task.setState(DownloadState.DOWN_ERROR);
								e.printStackTrace();
								renameSuccess = false;
							}
							if (!renameSuccess) {
								task.setState(DownloadState.DOWN_ERROR);
								return false;
							}
						}

						task.percent = 100;

						task.setState(DownloadState.DOWN_SUCCESS);
						DownloadFragment.instance.handler.sendEmptyMessage(4009);
						if (StorageSearchActivity.instance != null) {
							Message msg = StorageSearchActivity.instance.messageHandler.obtainMessage();
							msg.what = 7008;
							msg.obj = task;
							StorageSearchActivity.instance.messageHandler.sendMessage(msg);
						}
						return true;
					}

					// An uncancelled item whose state changed from DOWN_ING becomes DOWN_ERROR;
					// otherwise it returns to DOWN_READY for another pass.
					if (!cancelled && task.getState() != DownloadState.DOWN_ING) {
						task.setState(DownloadState.DOWN_ERROR);
					} else {
						task.setState(DownloadState.DOWN_READY);
					}
				}
			} catch (IOException e) {
				out.close();
				in.close();
				// This timeout list also includes connection aborts and timed-out messages, beyond
				// the patterns checked in downloadHttp.
				if (e.getMessage().equals("timeout") || e.getMessage().matches(".*connection abort.*") || e.getMessage().matches(".*ETIMEDOUT.*") || e.getMessage().matches(".*No route to host.*") || e.getMessage().matches(".*timed out.*") || e.getMessage().matches(".*Unable to resolve host.*")) {
					NetFileApp.logger.reportInfo("thread Download timeout.");
					if (AppUtils.isNetworkConnected(NetFileApp.appContext)) {
						NetFileApp.logger.reportInfo("thread Download internet error.");
						task.setState(DownloadState.DOWN_READY);
						DownloadFragment.instance.handler.sendEmptyMessageDelayed(4011, 10);
					}
				} else if(e.getMessage().matches(".*Operation not permitted.*")){
					NetFileApp.logger.reportInfo("DOWN_WRITE_ERROR");
					NetFileApp.logger.reportInfo(e.getMessage());
					e.printStackTrace();
					task.setState(DownloadState.DOWN_WRITE_ERROR);
				} else {
					NetFileApp.logger.reportInfo("DOWN_ERROR3");
					NetFileApp.logger.reportInfo(e.getMessage());
					e.printStackTrace();
					task.setState(DownloadState.DOWN_ERROR3);
				}
				return false;
			} finally {
				// Any exception not caught above, such as a non-numeric length field, reaches the
				// empty catch below. The method then returns false with the state unchanged.
				if (fos != null) fos.close();
				out.close();
				in.close();
			}
		} catch (Exception e) {

		}
		return false;
	}


	@Override
	public void run() {

		super.run();
		// Reset on each start, so a cancel from an earlier run does not stop a new one.
		cancelled = false;
		// Each pass picks again. An item put back to DOWN_READY after a retry or timeout is picked
		// again on the next pass.
		while (pickNextTask() && !cancelled) {

			// Downloads proceed only while DownloadFragment reports internet and push is off;
			// otherwise the thread sleeps one second and checks again.
			if (DownloadFragment.internetOk && !NetFileApp.pushEnabled) {

				// With no network connection, 4011 is posted and the thread waits one second
				// before the next pass.
				if (!AppUtils.isNetworkConnected(NetFileApp.appContext)) {
					DownloadFragment.instance.handler.sendEmptyMessageDelayed(4011, 10);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				} else {
					// When Wi-Fi is not ready, 4010 is posted if Wi-Fi is enabled and 4011 if not,
					// followed by a one-second wait.
					if (!DownloadFragment.instance.isWifiReady()) {
						if (AppUtils.isWifiEnabled(NetFileApp.appContext)) {
							DownloadFragment.instance.handler.sendEmptyMessageDelayed(4010, 0);
						} else {
							DownloadFragment.instance.handler.sendEmptyMessageDelayed(4011, 10);
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
				}


				// Work starts only when the stored network type matches the current one. Otherwise
				// a login is run, unless push is enabled, and the pass is retried after a second.
				if (NetFileApp.networkType == AppUtils.getNetworkType(NetFileApp.appContext)) {

					try {
						Thread.sleep(500);

						if (task != null) {

							// DOWN_READY2 marks the item as being worked on during request setup.
							task.setState(DownloadState.DOWN_READY2);

							boolean result = false;

							if (task.mode.equals("0")) {
								String d_url = "";

								// The resolved URL is cached as the remote name, so the page is
								// fetched only once per item. An empty result skips this pass
								// without posting a message.
								if (task.getRemoteName() == "") {
									d_url = this.fetchDownloadUrl(task.getDownloadUrl());
									if (d_url == "") {
										continue;
									}
									task.setRemoteName(d_url);
									d_url = task.getRemoteName();
								} else {
									d_url = task.getRemoteName();
								}

								result = downloadHttp(d_url);

							} else {

								// The same free-space margin as downloadHttp is checked before any
								// socket request. For example, a 1 GB file needs about 1.1 GB
								// free.
								long freeStorage = StorageUtils.getFreeSpaceAt(task.getSaveDir());
								long reqStorage = task.getTotalSize();

								if (freeStorage < (104857600L + reqStorage)) {
									task.setState(DownloadState.DOWN_ERROR_STORAGEFREE);
								} else {
									// Items whose file id is "Y" go through the search exchange
									// first.
									if (task.getFileId().equals("Y")) {
										result = requestSearch();
									} else {
										result = requestDownloadInfo();
									}
								}
							}

							// A failed attempt is posted with 1001 only while still logged in.
							if ((NetFileApp.loggedIn) && !result) {
								Message msg = ((NetFileApp) NetFileApp.appContext).messageHandler.obtainMessage();
								msg.what = 1001;
								msg.obj = task;
								((NetFileApp) NetFileApp.appContext).messageHandler.sendMessage(msg);
							}
						}
					} catch (Exception e) {
						// An unexpected exception puts the item back to DOWN_READY unless it
						// already holds one of these states. DOWN_READY lets pickNextTask retry it
						// on the next pass.
						if ((task.getState() != DownloadState.DOWN_ERROR)
								&& (task.getState() != DownloadState.DOWN_SOCK_CREAT_ERROE)
								&& (task.getState() != DownloadState.DOWN_ERROR1)
								&& (task.getState() != DownloadState.DOWN_ERROR2)
								&& (task.getState() != DownloadState.DOWN_ERROR3)
								&& (task.getState() != DownloadState.DOWN_ERROR4)
								&& (task.getState() != DownloadState.DOWN_ERROR5)
								&& (task.getState() != DownloadState.DOWN_ERROR6)
								&& (task.getState() != DownloadState.DOWN_ERROR7)
								&& (task.getState() != DownloadState.DOWN_ERROR8)
								&& (task.getState() != DownloadState.DOWN_ERROR9)
								&& (task.getState() != DownloadState.DOWN_WRITE_ERROR)
								&& (task.getState() != DownloadState.DOWN_EXPIRE_ERROR)
								&& (task.getState() != DownloadState.DOWN_ID_ERROR)
								&& (task.getState() != DownloadState.DOWN_ERROR_STORAGEFREE)
								&& (task.getState() != DownloadState.DOWN_PERMISSION)
								&& (task.getState() != DownloadState.DOWN_DOWNCNT_ERROR)
								&& (task.getState() != DownloadState.DOWN_COIN_ERROR)
								&& (task.getState() != DownloadState.DOWN_DOWNDATE_ERROR)
								&& (task.getState() != DownloadState.DOWN_UNKNOWN_ERROR)
								&& (task.getState() != DownloadState.DOWN_ETC)) {
							task.setState(DownloadState.DOWN_READY);
							NetFileApp.logger.reportInfo("DOWN_ERROR1");
						}
						task.setServerError(e.getMessage());
						// The 1001 failure message is posted whatever the state, unlike the
						// logged-in check used after a normal failure.
						Message msg = ((NetFileApp) NetFileApp.appContext).messageHandler.obtainMessage();
						msg.what = 1001;
						msg.obj = task;
						((NetFileApp) NetFileApp.appContext).messageHandler.sendMessage(msg);
						e.printStackTrace();
						continue;
					}
				} else {

					if (!NetFileApp.pushEnabled) {
						MainTabActivity.loginThread.connectAndLogin();
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
			} else
			{

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
		}
	}
}
