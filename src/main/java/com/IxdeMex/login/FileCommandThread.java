/*
 * Runs a background worker that polls a command code and, over a new TCP connection to
 * NetFileApp.serverHost on port 13000, either fetches a folder listing or deletes a set of file
 * keys. Callers on other threads pick the job with requestRootList, requestFolderList or
 * requestDelete, which set command and the folder or fileKey it needs. run sees the new code
 * within about 500 ms, does the job, and resets command to 1000. Each exchange first sends a 1999
 * packet with payload "S" and reads its reply, then sends the job's packets through one
 * PacketBuffer. Results go to MyfolderActivity.instance.handler as Messages.
 */
package com.IxdeMex.login;

import android.os.Message;
import android.util.Log;

import com.IxdeMex.MyfolderActivity;
import com.IxdeMex.NetFileApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public class FileCommandThread extends Thread {
	/**
	 * Job code read by run: 1002 lists the root, 1003 lists a folder and 1004 deletes. Any other
	 * value, including the initial 0 and the idle 1000, makes run sleep and poll again.
	 */
	int command=0;
	/**
	 * Cleared by stopLoop or by an IOException during a fetch or delete; once it is false, run
	 * exits after the current pass.
	 */
	boolean bLoop=false;
	/**
	 * Set true when run starts and false when it returns; isRunning reports it.
	 */
	public boolean bThreadRun;
	/**
	 * Replaced with NetFileApp.serverHost at the start of each exchange, so the value given to the
	 * constructor or setUserId is overwritten before it is sent.
	 */
	String userId;
	private String folder = null;
	
	/**
	 * Set by requestDelete; deleteFile sends one 1040 request for each entry, in list order.
	 */
	ArrayList<String> fileKey = null;
	
	/**
	 * Returns true only if every 1040 reply parses to 1. The first other value stops the loop and
	 * returns false, and the later keys are not sent.
	 */
	private boolean deleteFile(){
		DataInputStream is = null;
		DataOutputStream os = null;
		boolean bError = true;
		
		Socket socket = null;
		
		try {
			Log.d("TCP","--------------socket : start"+NetFileApp.currentDownload.getServerAddress()+"port:13000");
			socket = new Socket(NetFileApp.serverHost, 13000);
			Log.d("TCP","--------------socket ok");
		} catch (IOException ex) {
			Log.d("TCP","--------------socket error :"+ex);
			// Unreachable-network errors return at once. Other connect errors leave socket null,
			// and the exception that follows is caught by the outer handler, so the method returns
			// false.
			if(ex.getLocalizedMessage().startsWith("Network is unreachable")) return false;
			if(ex.getLocalizedMessage().startsWith("connect failed: ENETUNREACH")) return false;
		}		
		try {

			PacketBuffer p = new PacketBuffer();
			int deleteResult=0;
			String connectionKind = null;
			String strDeleteString = null;
						
			try{
				is = new DataInputStream(socket.getInputStream());
				os = new DataOutputStream(socket.getOutputStream());
			}catch(IOException e){
				e.printStackTrace();
			}
			
			try {
				// 1999
				userId = NetFileApp.serverHost;
				// fillField zero-pads each field, so "1999" in the 5-byte commandCode becomes four
				// digit bytes plus one zero byte.
				fillField(p.commandCode, "1999");								
				fillField(p.userIdField, userId);

				fillField(p.clientName, NetFileApp.currentDownload.getClientName());
				fillField(p.clientToken, NetFileApp.currentDownload.getClientToken());
				fillField(p.clientType, NetFileApp.currentDownload.getClientType());
				fillField(p.clientMode, NetFileApp.currentDownload.getClientMode());
				fillField(p.clientFlag, NetFileApp.currentDownload.getClientFlag());
					
				connectionKind = "S";
				// The length field holds the payload's MS949 byte count as decimal text, here "1"
				// for "S".
				fillField(p.lengthField, encodedLength(connectionKind));
					
				p.writePacket(os);
				p.writeString(os, connectionKind );		
				os.flush();			
						
				// header
				p.readPacket(is);

				// trim also strips trailing zero bytes, so a field holding "17" and then nine
				// zeros parses to 17. The reply body of that many bytes is then read in full.
				int length = Integer.parseInt(new String(p.lengthField, 0, p.lengthField.length).trim());
				byte[] buffer = new byte[length];
				is.readFully(buffer, 0, length);
						
				// get response
				strDeleteString = new String(buffer, 0, length, "MS949");
				Log.i("NetFileCommand", "getResponse : payload - " + strDeleteString.trim());
					
				// 1040
				for (int i=0; i<fileKey.size(); i++) {
					strDeleteString = fileKey.get(i).toString();
					
					// The payload is userId, the key and "F", joined by the field delimiter
					// string.
					strDeleteString = userId+"¿¾"+strDeleteString+"¿¾"+"F";
					
					// Every header field is filled again because readPacket overwrote them with
					// the server's reply header. flag is not refilled and keeps the value last
					// read.
					fillField(p.commandCode, "1040");
					
					fillField(p.userIdField, userId);
						
					fillField(p.clientName, NetFileApp.currentDownload.getClientName());
					fillField(p.clientToken, NetFileApp.currentDownload.getClientToken());
					fillField(p.clientType, NetFileApp.currentDownload.getClientType());
					fillField(p.clientMode, NetFileApp.currentDownload.getClientMode());
					fillField(p.clientFlag, NetFileApp.currentDownload.getClientFlag());
						
					fillField(p.lengthField, encodedLength(strDeleteString));
						
					p.writePacket(os);
					p.writeString(os, strDeleteString );	
					os.flush();
						
					// header
					p.readPacket(is);

					length = Integer.parseInt(new String(p.lengthField, 0, p.lengthField.length).trim());
					buffer = new byte[length];
					is.readFully(buffer, 0, length);
						
					// get response
					strDeleteString = new String(buffer, 0, length, "MS949");
					Log.i("NetFileCommand", "getResponse : strDeleteString - "+strDeleteString.trim());
						
					// A reply body that is not a number throws NumberFormatException, which the
					// outer catch turns into a false result.
					deleteResult = Integer.parseInt(strDeleteString.trim());
					if(deleteResult == 1){
						// Waits 200 ms after each successful delete before sending the next key.
						Thread.sleep(200);						
					}
					else{ // error
						return false; // 실패.
					}
				}	// for
				
				return true;	
				
			} catch (IOException e) {
				e.printStackTrace();
				// Clearing bLoop makes run exit after this job finishes.
				bLoop = false;
			} finally{
				try {
					// Closing the streams also closes the socket. If the streams were never
					// opened, the exception raised here reaches the outer handler.
					os.close();
					is.close();								
				} catch (IOException e) {
					e.printStackTrace();
				}
			}		
		} catch (Exception e) {
				bError = true;
		}
		
		// Reached only when the try block did not return; bError is never cleared, so this returns
		// false.
		return !bError;
	}	
	
	// delete Manage
	private void deleteLoop(){
		boolean deleted = deleteFile();
		
		Message msg = MyfolderActivity.instance.handler.obtainMessage();
		if(deleted){
			msg.what=3009;
		}
		
		// sendMessage
		MyfolderActivity.instance.handler.sendMessage(msg);				
	}
	
	public FileCommandThread(String aId) {
		super();
		userId=aId;
	}
	public void setUserId(String userId)
	{
		this.userId=userId;		
	}

	/**
	 * folder is the path later passed to fetchFileList; run picks it up on its next poll.
	 */
	public void requestFolderList(String folder) { // path
		command=1003;
		this.folder=folder;
	}
	
	public void requestRootList() { 
		command=1002;
	}

	public void requestDelete(ArrayList<String> aFileKey) {
		fileKey = aFileKey;
		command=1004;
	}

    
    public int getCommand(){
    	return command;
    }
	private void setCommand(int aCommand){
    	this.command=aCommand;
    }
    
    
	/**
	 * Sends what=30030 with the list as obj. fetchFileList always returns a list, so the message
	 * also goes out for an empty list or after a failed connection.
	 */
	public void loadFolder(String path)
	{
		ArrayList<FileEntry> files;
		Message msg;
        files = fetchFileList(path);
        if (null != files)
        {
        	msg = MyfolderActivity.instance.handler.obtainMessage();
        	msg.what = 30030;
        	msg.obj = files;
        	MyfolderActivity.instance.handler.sendMessage(msg);
        }
	}
	
	/**
	 * Lists folder "0", for which fetchFileList skips the file pages. If the root holds exactly
	 * one entry, that entry is selected before the list is sent.
	 */
	public void loadRoot()
	{
		Message msg;
		ArrayList<FileEntry> files = fetchFileList("0");
        if (null != files && 1 == files.size())
        {
        	files.get(0).select();
        }
        if (null != files)
        {
        	msg = MyfolderActivity.instance.handler.obtainMessage();
        	msg.what = 30030;
        	msg.obj = files;
        	MyfolderActivity.instance.handler.sendMessage(msg);
        }
	}	

	public void stopLoop()
	{
		bLoop=false;
	}

    /**
     * Counts MS949 bytes rather than characters, because the reading side takes exactly that many
     * bytes after the header. Returns null if the encoding fails.
     */
    public String encodedLength(String sz)
    {
    	String length=null;
    	try {
			length=Integer.toString(sz.getBytes("MS949").length);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    	return length;
    }

	/**
	 * Clears the whole field, then copies at most field.length bytes of sz in the platform default
	 * charset, so longer values are cut. For example, a 20-character id in the 21-byte userIdField
	 * leaves one trailing zero.
	 */
	private void fillField(byte[] field, String sz) {
		int i, n;
		for (i = 0; i < field.length; i++) {
			field[i] = 0;
		}
		n = field.length;
		if (n > sz.length()) {
			n = sz.length();
		}
		byte[] sbytes = sz.getBytes();
		for (i = 0; i < n; i++) {
			field[i] = sbytes[i];
		}
	}
	
	public boolean isRunning()
	{
		return(bThreadRun);		
	} 

	/**
	 * Sleeps 500 ms per pass while idle. InterruptedException is only logged, so the loop ends
	 * only when bLoop or bThreadRun is cleared.
	 */
	@Override
	public void run() {
		super.run();
		bThreadRun=true;
		bLoop=true;
		while (bThreadRun&&bLoop) {
			try {
				// 1000 = idle
				switch(getCommand())
				{
					case 1002:
						loadRoot();
						// Resetting to 1000 keeps the same job from running again on the next
						// pass.
						setCommand(1000);
						break;
					case 1003:
						loadFolder(folder);
						setCommand(1000);
						break;
					case 1004:
						deleteLoop();
						setCommand(1000);		
						break;
					default:
						Thread.sleep(500);
						break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bThreadRun=false;
	}
	
	/**
	 * Returns the entries gathered, folders first and then files. Any error ends the fetch early,
	 * and the entries read so far are still returned.
	 */
	private ArrayList<FileEntry> fetchFileList(final String folder) {
		ArrayList<FileEntry> files = new ArrayList<FileEntry>();
		DataInputStream is = null;
		DataOutputStream os = null;
		Socket socket = null;
		// At most 20 pages of 100 are asked for, so up to 2000 folder records.
		int folderPageSize = 100;

		try {
			Log.d("TCP", "--------------socket : start"
					+ NetFileApp.currentDownload.getServerAddress() + "port:13000");
			socket = new Socket(NetFileApp.serverHost, 13000);
			Log.d("TCP", "--------------socket ok");
		} catch (IOException ex) {
			Log.d("TCP", "--------------socket error :" + ex);
			if (ex.getLocalizedMessage().startsWith("Network is unreachable"))
				return files;
			if (ex.getLocalizedMessage().startsWith(
					"connect failed: ENETUNREACH"))
				return files;
		}
		
		try
		{
			PacketBuffer p = new PacketBuffer();
			try{
				is = new DataInputStream(socket.getInputStream());
				os = new DataOutputStream(socket.getOutputStream());
			}catch(IOException e){
				e.printStackTrace();
			}
			try {
				// 1999
				userId = NetFileApp.serverHost;
				fillField(p.commandCode, "1999");
				fillField(p.userIdField, userId);

				fillField(p.clientName, NetFileApp.currentDownload.getClientName());
				fillField(p.clientToken, NetFileApp.currentDownload.getClientToken());
				fillField(p.clientType, NetFileApp.currentDownload.getClientType());
				fillField(p.clientMode, NetFileApp.currentDownload.getClientMode());
				fillField(p.clientFlag, NetFileApp.currentDownload.getClientFlag());

				String strPayload;
				strPayload = "S";
				fillField(p.lengthField, encodedLength(strPayload));

				p.writePacket(os);
				p.writeString(os, strPayload);
				os.flush();

				// header
				p.readPacket(is);

				int length = Integer.parseInt(new String(p.lengthField, 0,
						p.lengthField.length).trim());
				byte[] buffer = new byte[length];
				is.readFully(buffer, 0, length);

				// get response
				strPayload = new String(buffer, 0, length, "MS949");
				Log.i("NetFileCommand",
						"getResponse : payload - " + strPayload.trim());

				// 1211: folders, in pages of folderPageSize
				for (int i = 0; i < 20; i++) {
					Log.d("TCP","CrFileDown  Start");
					// Page i asks for the range i*100 to (i+1)*100. For example, page 2 sends the
					// folder, 200 and 300 joined by the field delimiter.
					strPayload = folder + "¿¾" + i * folderPageSize + "¿¾" + (i + 1)
							* folderPageSize;
					// Only commandCode and lengthField are filled again. The other header fields
					// carry the values readPacket last stored from the server.
					fillField(p.commandCode, "1211");
					fillField(p.lengthField, encodedLength(strPayload));
					p.writePacket(os);
					p.writeString(os, strPayload);
					os.flush();

					p.readPacket(is);

					length = Integer.parseInt(new String(p.lengthField, 0,
							p.lengthField.length).trim());
					buffer = new byte[length];

					int nRead;
					// Loops until length bytes have arrived. End of stream stops it early, and the
					// unfilled tail of buffer stays zero.
					for (int nBytesRead = 0; nBytesRead < length; nBytesRead += nRead) {
						nRead = is.read(buffer, nBytesRead, length
								- nBytesRead);
						if (nRead < 0) {
							break;
						}
					}

					strPayload = new String(buffer, 0, length, "MS949");
					String tokens[] = strPayload.split("¿¾");
					Log.i("NetFileCommand", "getResponse : payload - "
							+ strPayload.trim());

					String fileTotalCount = null;
					// The first token is the record count. With no records, the reply is the count
					// alone and paging stops.
					if (1 == tokens.length) // record count is zero
					{
						fileTotalCount = tokens[0];
						break;
					} else if (1 < tokens.length) {
						for (int t = 1; t < tokens.length; t++) {
							fileTotalCount = tokens[0];
							String[] fileinfo = tokens[t].split("¿½");
							// A folder record has four parts. Parts 1 and 3 go into a FileEntry
							// marked as a folder, and records of any other shape are only logged.
							if (4 == fileinfo.length) {
								files.add(new FileEntry(fileinfo[1], fileinfo[3],
										"", "", "N", "N", "0", true, ""));
							} else {
								Log.d("ERROR THREAD",
										"getFolderList - token error (LIST_RECORD_DELIMITER) !");
							}
						}
						// A full page (a count of 100 or more) means more may follow, so the next
						// page is requested after 500 ms. A short page ends the folder listing.
						if (Integer.parseInt(fileTotalCount) >= folderPageSize) {
							Thread.sleep(500);
							continue;
						} else
							break;
					} else {
						Log.d("ERROR THREAD",
								"getFolderList - token error ! (PACKET_FIELD_DELIMITER)");
					}
				}

				// 1175: files, in pages of 99
				for (int t = 0; t < 11; t++) {
					Log.d("ERROR THREAD", "findex="+t);
					NetFileApp.logger.reportInfo("findex=" + t);
					// Folder "0" is the root, which gets folders only and no file pages.
					if (folder.equals("0"))
						break;
					// File pages use offset t*99 and a count of 99, up to 11 pages. For example,
					// t=3 asks for 99 records starting at 297.
					strPayload = folder + "¿¾" + t * 99 + "¿¾" + 99;
					fillField(p.commandCode, "1175");
					fillField(p.lengthField, encodedLength(strPayload));
					p.writePacket(os);
					p.writeString(os, strPayload);
					os.flush();

					p.readPacket(is);

					length = Integer.parseInt(new String(p.lengthField, 0,
							p.lengthField.length).trim());
					buffer = new byte[length];

					int nRead;
					for (int nBytesRead = 0; nBytesRead < length; nBytesRead += nRead) {
						nRead = is.read(buffer, nBytesRead, length
								- nBytesRead);
						if (nRead < 0) {
							break;
						}
					}

					strPayload = new String(buffer, 0, length, "MS949");
					String tokens[] = strPayload.split("¿¾");

					String fileTotalCount = null;

					if (1 == tokens.length) // record count is zero
					{
						fileTotalCount = tokens[0];
						break;
					} else if (1 < tokens.length) {
						for (int t1 = 1; t1 < tokens.length; t1++) {
							fileTotalCount = tokens[0];
							String[] fileinfo = tokens[t1].split("¿½");
							// A file record needs ten parts, and others are dropped without a log.
							// Parts 1 to 6, then 9 and 7, fill a FileEntry marked as not a folder.
							if (10 == fileinfo.length) {
								files.add(new FileEntry(fileinfo[1], fileinfo[2],
										fileinfo[3], fileinfo[4], fileinfo[5],
										fileinfo[6], fileinfo[9], false,
										fileinfo[7]));
							}
						}
						if (Integer.parseInt(fileTotalCount) >= 99) {
							Thread.sleep(500);
							continue;
						} else
							break;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Clearing bLoop makes run exit after this job finishes.
				bLoop = false;
			} finally {
				try {
					os.close();
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}	catch(Exception e){
			
		}
		return files;
	}
	}
