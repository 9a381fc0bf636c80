/*
 * Static Android helpers with no fields and no state kept between calls: file naming and sizing,
 * ZIP inspection, network and Wi-Fi status, hashing, keyboard and storage access. File names pass
 * through getFileExtension before getFileCategory sorts them, and getFileSize yields the
 * byte-count string that formatFileSize parses back into a KB, MB or GB label. The connectivity
 * checks read ConnectivityManager and share the null-tolerant isConnected test. getIpAddress
 * prefers the Wi-Fi address and otherwise falls back to the interface scan in getLocalIpAddress.
 * hashSha256 relies on toHexString to render its digest.
 */
package com.IxdeMex.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppUtils
{
	public static String getFileSize(String filePath) 
	{
		File file = new File(filePath);
		// The length in bytes as a decimal string, the form formatFileSize expects; java.io.File
		// reports 0 for a path that does not exist.
		return file.length()+"";
	}

	/**
	 * 从文件名字获取文件类型
	 * @param fileName
	 * @return none, text, pdf, movie, images, doc, smi, music, zip, etc
	 */
	
	public static String getFileCategory(String fileName) 
	{
		String[] movieFormat = new String[]{"gom", "avi", "svi", "divx", "asx", "asf", "wmx", "wmv", "wvx", "wm", "wmp", "mpg", "mpe", "mpeg", "dat",
				"ifo", "vob", "m1v", "m2v", "tp", "ts", "trp", "mts", "m2ts", "m2t", "dmb", "mp4", "m4v", "k3g", "3gp", "skm", "dmskm", "lmp4", "rm", "rmvb", "mkv", 
				"ogm", "ogv", "swf", "flv", "mqv", "mov"};
		
		String[] imageFormat = new String[]{"ani", "mac", "tga", "bmp", "pbm", "tif", "cal", "pcd", "tiff", "fax", "pct", "pic", "wmf", "gif", 
				"pcx", "hdp", "pgm", "img", "png", "jpe", "ppm", "jpeg", "jpg", "psd", "ras", "eps", "cdr", "al", "pic", "psp", "dxf", "pp3",
				"dcs", "flm", "fpx", "iff", "pxr", "raw", "sct", "tga", "bda", "icb", "vst", "cab"
				};
		
		String[] documentFormat = new String[]{"doc", "docx", "dotx", "dot", "docm", "rtf", "hwp", "hwt", "html", "htm", "ppt", "xls", "xml", "gul"};
		
		String[] subtileFormat = new String[]{"aqt", "jss", "sub", "ttxt", "sub", "pjs", "psb", "rt", "smi", "ssf", "srt", "ssa", "ass", "sub", "usf", "idx"};
		
		String[] musicFormat = new String[]{"mp3", "wav", "ogg", "flac", "m4a", "mpc", "tta", "wv", "ape", "mod", "spx", "wma",};
		
		String[] zipFormat = new String[]{"zip", "rar", "7z", "ace", "alz","arj", "cab", "egg", "gz", "img", "iso", "tar","sfx", "zipx", "xz", "txz",
				"lha", "lz", "pma", "rar5", "tbz", "tgz", "tlz", "udf", "wim", "wtz", "xpi"};

		final String FILETYPE_NONE = "none";
		final String FILETYPE_PDF = "pdf";
		final String FILETYPE_TEXT = "text";
		final String FILETYPE_SMI = "smi";
		final String FILETYPE_MOVIE = "movie";
		final String FILETYPE_IMAGE = "images";
		final String FILETYPE_DOCUMENT = "doc";
		final String FILETYPE_ZIP = "zip";
		final String FILETYPE_ETC = "etc";
		final String FILETYPE_MUSIC = "music";
		int i;
		
		// The extension arrives lowercased, so "Clip.MKV" becomes "mkv" and matches the movie
		// list.
		String fileExt =  getFileExtension(fileName);
		
		if(fileExt.equals(""))
			return FILETYPE_NONE;
		
		if(fileExt.equals("txt"))
			return FILETYPE_TEXT;
		
		if(fileExt.equals("pdf"))
		{
			return FILETYPE_PDF;
		}
		
		// The lists are checked in this fixed order and the first match wins. "img" and "cab" are
		// in both the image and the archive lists, so both resolve to "images"; reordering these
		// loops would change that.
		for(i = 0 ; i < movieFormat.length ; i++)
		{
			if(fileExt.equals(movieFormat[i]))
			{
				return FILETYPE_MOVIE;
			}
		}
		
		for(i = 0 ; i < imageFormat.length ; i++)
		{
			if(fileExt.equals(imageFormat[i]))
			{
				return FILETYPE_IMAGE;
			}
		}
		
		for(i = 0 ; i < documentFormat.length ; i++)
		{
			if(fileExt.equals(documentFormat[i]))
			{
				return FILETYPE_DOCUMENT;
			}
		}
		
		for(i = 0 ; i < subtileFormat.length ; i++)
		{
			if(fileExt.equals(subtileFormat[i]))
			{
				return FILETYPE_SMI;
			}
		}

		for(i = 0 ; i < musicFormat.length ; i++)
		{
			if(fileExt.equals(musicFormat[i]))
			{
				return FILETYPE_MUSIC;
			}
		}

		for(i = 0 ; i < zipFormat.length ; i++)
		{
			if(fileExt.equals(zipFormat[i]))
			{
				return FILETYPE_ZIP;
			}
		}

		// Any non-empty extension found in no list falls through to "etc".
		return FILETYPE_ETC;
	}

	
	
	public static String formatFileSize(String fileSizeBytes) 
	{
		String strResult = null;
		String strCalFileSize = null;
		double fileSize = 0.0;
		
	    // Integer digits are optional but two decimals are always printed, so 2.0 formats as
	    // "2.00".
	    DecimalFormat df = new DecimalFormat("###.00");

		// A null input is treated as zero and ends in the "0 KB" branch; a non-numeric string
		// makes parseDouble throw NumberFormatException.
		if(fileSizeBytes == null)
		{
			fileSize = 0; 
		}
		else
		{
			double fileSizeDouble = Double.parseDouble(fileSizeBytes);
			fileSize = fileSizeDouble/1024; //Kbyte
		}

		// Each unit step needs strictly more than 1024 of the smaller unit. "2097152" gives 2048
		// KB, then 2.0 MB, so "2.00MB". "1048576" gives exactly 1024.0 KB, which is not greater
		// than 1024, so it stays "1024.00KB".
		if(fileSize > 1024.0)
		{
			double fileSizeMb = fileSize / 1024;
			//append GB
			if(fileSizeMb > 1024.0)
			{
				strCalFileSize = df.format(fileSizeMb / 1024);
				strResult = strCalFileSize + "GB";
			}
			else //append MB
			{
				strCalFileSize = df.format(fileSizeMb);
				strResult = strCalFileSize + "MB";
			}
		}
		else if(fileSize > 0)
		{
			strCalFileSize = df.format(fileSize);
			strResult = strCalFileSize + "KB";
		}
		else
		{
			// Unlike the other branches, this label has a space before the unit.
			strResult = "0 KB"; 
		}

		return (strResult);
	}
	
	//Get private ip address(단말장치의 IP주소, for local communication)
	public static String getLocalIpAddress() 
	{
		try 
		{
			// Interfaces and their addresses are walked in the order the platform enumerates them.
			// The first non-loopback address whose raw form is 4 bytes, meaning IPv4, is returned
			// at once.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
			{
				NetworkInterface intf = en.nextElement();
				intf.getName();
				
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					
					if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4) 
					{
						return inetAddress.getHostAddress();
					}
				}
			}
		} 
		catch (SocketException ex) 
		{
			// IP 주소를 구하지 못하면 null 반환
		}
		// Reached when no interface holds such an address, or when the enumeration throws
		// SocketException.
		return null;
	}
	
	public static void copyStringToBytes(byte[] dest, String src)
	{
		int copyLength = 0;
		
		// Zero-filling first leaves every byte past the copied text at 0.
		for(int i = 0; i < dest.length; i++)	//dest 배열 먼저 초기화
		{
			dest[i] = 0;
		}

		// copyLength is the smaller of dest's size and the string's character count, and it bounds
		// the copy from the encoded bytes below.
		if(dest.length > src.length())
		{
			copyLength = src.length();
		}
		else
		{
			copyLength = dest.length;
		}
		
		// getBytes() with no argument encodes in the platform default charset.
		byte[] srcByte = src.getBytes();
		
		for(int i = 0; i < copyLength; i++)
		{
			dest[i] = srcByte[i];
		}

	}
	
	public static String getMs949ByteLength(String str)
	{
		String byteString = null;
		
		try
		{
			// The count is returned as a decimal string. Any exception, including an unsupported
			// charset, leaves byteString null.
			byteString = Integer.toString((str.getBytes("MS949")).length);	//MS949는 한글문자를 2Byte로, UTF-8은 3Byte로 취급
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return byteString;
	}
	
	public static int countZipEntries(String path, String password) 
	{
		int count = 0;
		
		try 
		{
		    // Every entry counted comes from the ZIP central directory read by
		    // java.util.zip.ZipFile.
		    java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(path);
		    
		    Enumeration e = zipFile.entries();

		    while(e.hasMoreElements()) 
		    {
		    	ZipEntry entry = (ZipEntry)e.nextElement();
		    	count = count + 1;
		    }
		    zipFile.close();
		} 
		catch (IOException e) 
		{
		    e.printStackTrace();
		} 
		
		// If the file cannot be opened as a ZIP, the IOException is only printed and 0 is
		// returned.
		return count;
	}
	
	/**
	 * * Convert byte[] to hex string.
	* @param bytes byte[] data
	* @return hex string
	*/ 

	private static String toHexString(byte[] bytes)
	{
	    StringBuffer buffer = new StringBuffer();
	    for (int i = 0; i < bytes.length; i++) 
	    {
	      // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than
	      // "ffffffff".
	      String str = Integer.toHexString(0xFF & bytes[i]);
	      // Single-digit values get a leading zero, so 0x0A is written "0a" and every byte takes
	      // exactly two lowercase hex characters.
	      if (str.length() == 1) 
	      {
	        buffer.append('0');
	      }
	      buffer.append(str);
	    }
	    return buffer.toString();
	}
	
	public static String getIpAddress(Context context)	//Get device IP address
	{
		String ipAddress = "";
	  
		ConnectivityManager conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	      
		if(conManager != null)
		{
			NetworkInfo mobile =  conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo wimax = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		  
			// Wi-Fi is checked first, so a device with both Wi-Fi and mobile connected reports its
			// Wi-Fi address.
			if(isConnected(wifi))
			{
				final WifiManager wiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE); 
				final WifiInfo wiInfo = wiManager.getConnectionInfo(); 
	    
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.CUPCAKE) 
					ipAddress = Formatter.formatIpAddress(wiInfo.getIpAddress());
			}
			else if(isConnected(mobile) || isConnected(wimax))
			{
				// Mobile and WiMAX have no WifiInfo, so the address comes from the interface scan
				// and can be null.
				ipAddress = getLocalIpAddress();
			}
		}
	    
		// Stays empty when the manager is missing or none of the three networks is connected.
		return ipAddress;
	}
	
	public static boolean isNetworkConnected(Context context)
	{
		boolean returnValue = false;
		ConnectivityManager conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	      
		if(conManager != null)
		{
			NetworkInfo mobile =  conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo wimax = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		  
			// True if any one of the three network types is connected; other types are never
			// consulted.
			if(isConnected(mobile) || isConnected(wifi) || isConnected(wimax))
			{
				returnValue = true;
			}
		}
			
		return returnValue;
	}
	
	/**
	 * 현재 날짜 구하는 함수
	 */
	public static String getCurrentDate()
	{
		String returnDate = null;
		// Gives an eight-digit year, month and day string in the default time zone, with no
		// separators.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

		Date currentTime = new java.util.Date();
		returnDate = formatter.format(currentTime);
		return returnDate;
	}
	
	
	/**
	 * Get file extension from file name (or URL) via separator '.'
	 * @param fileName
	 * @return file extension
	 */
	@SuppressLint("DefaultLocale") public static String getFileExtension(String fileName)
	{
		 MimeTypeMap map = MimeTypeMap.getSingleton();
		 // MimeTypeMap derives the extension the way it would for a URL.
		 String extension = map.getFileExtensionFromUrl(fileName);

		 if(extension.trim().length() == 0)
		 {
			 // The fallback splits on the last dot. With no dot at all, the index is 0, so the
			 // whole name becomes the extension. For a name ending in a dot, the index equals the
			 // length and the extension stays empty.
			 int dotPosition = fileName.lastIndexOf(".") + 1;
			 if(dotPosition < fileName.length())
			 {
				 extension = fileName.substring(dotPosition);
			 }
		 }
		return extension.toLowerCase();
	}
	
	public static String removeFileExtension(String fileName)
	{
		 MimeTypeMap map = MimeTypeMap.getSingleton();
		 int dotPosition = fileName.lastIndexOf(".") + 1;
		 
		 // Requiring dotPosition > 1 keeps names whose only dot is the first character. "a.txt"
		 // gives dotPosition 2 and returns "a", while ".hidden" is returned unchanged, as is a
		 // name ending in a dot.
		 if((dotPosition < fileName.length()) && (dotPosition > 1))
		 {
			 fileName = fileName.substring(0, dotPosition - 1); 
		 }
		return fileName;
	}
	
	public static boolean hasVideoPlayerInstalled(Context context)	//외부 비디오 어플리케이션이 설치되어 있는지 파악
	{
		Boolean installCheck = false;
		PackageManager pm = context.getPackageManager();
		
		// Only launcher activities are listed, so the check sees apps that have a home-screen
		// entry.
		Intent local = new Intent(Intent.ACTION_MAIN);
		local.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> app = pm.queryIntentActivities(local,0);		
		ActivityInfo aInfo;
		for(ResolveInfo ri : app)
		{
			aInfo = ri.activityInfo;
			// Matches on two package-name prefixes and stops at the first hit.
			if(aInfo.packageName.toString().startsWith("com.kmplayer") || aInfo.packageName.toString().startsWith("org.videolan.vlc"))
			{
				installCheck = true;
				break;
			}
		}
		
		return installCheck;
	}
	
	/**
	 * @param path 실제 파일 위치
	 * @return status code : -1은 지원되지 않는 ZIP 형식, 0은 암호 없는 ZIP, 그 외에는 1
	 */
	public static int checkZipEncryption(String path)	//ZIP파일의 암호화 여부 판별
	{
		int checkResult = 1;
	   	ZipInputStream inputStream = null;
		FileInputStream fInputStream = null;
		PasswordInputStream pInputStream = null;
		
		try
		{
	    	fInputStream = new FileInputStream(path);
	    	String mZipPassword = "";
	    	// The result depends on the IllegalStateException message raised while reading through
	    	// this wrapper, not on whether the entry reads successfully.
	    	pInputStream = new PasswordInputStream(fInputStream, mZipPassword);
	    	inputStream = new ZipInputStream(pInputStream);
	    
	    	ZipEntry zipEntry = inputStream.getNextEntry();
			if(zipEntry != null)
			{
				// One byte is read so that decoding of the entry data actually begins.
				inputStream.read();			
			}
			inputStream.closeEntry();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(IllegalStateException e)	//암호화 상태는 IllegalStateException 메시지로 구분
		{
			e.printStackTrace();

			// Each recognised message maps to a code. Strong encryption and any unrecognised
			// message keep the initial value of 1.
			if(e.getMessage().equals("ZIP not password protected."))
			{
				checkResult = 0;
			}
			else if(e.getMessage().equals("Strong encryption used."))
			{
				checkResult = 1;
			}
			else if(e.getMessage().equals("Unsupported ZIP format."))
			{
				checkResult = -1;
			}

		}
		finally
		{
			try
			{
				// Closing the outer ZipInputStream is the only close done here; the inner streams
				// are reached only through it.
				if(inputStream != null)
					inputStream.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		return checkResult;
	}
	

	/**
	 * @return 0: WiFi, 1: mobile, 2: WiMAX, -1: none
	 */
	public static int getNetworkType(Context context)
	{
		int typeInteger = -1;
		ConnectivityManager conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the active network is inspected. An active network of any other type still yields
		// -1.
		NetworkInfo network = conManager.getActiveNetworkInfo();
		
		if(network != null)
		{
			if(network.getType() == ConnectivityManager.TYPE_WIFI)
			{
				typeInteger = 0;
			}
			else if(network.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				typeInteger = 1;
			}
			else if(network.getType() == ConnectivityManager.TYPE_WIMAX)
			{
				typeInteger = 2;
			}
		}

		return typeInteger;
	}
	
	public static boolean isWifiEnabled(Context context)
	{
		boolean returnValue = false;
		WifiManager wiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		returnValue = wiManager.isWifiEnabled();
	    return returnValue;
	}
	
	public static boolean isExternalCacheSupported() 
	{
		// API level 8 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) 
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}
	
	public static void hideKeyboard(Activity activity)
	{
		// Does nothing without an activity or a focused view, since the window token comes from
		// the focused view.
		if((activity != null) && (activity.getCurrentFocus() != null))
		{
			InputMethodManager imm = null;
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE)	//버전 체크하여 코드 적용..
			{
				imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE)	//버전 체크하여 코드 적용..
			{
				// A flags value of 0 hides the keyboard unconditionally.
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}		 
		}
	}
	
	private static boolean isConnected(NetworkInfo info)
	{
		// A null NetworkInfo counts as not connected; states such as CONNECTING also count as not
		// connected.
		return info != null && info.getState() == NetworkInfo.State.CONNECTED;
	}
	
	/**
	 * @return Boolean
	 */
	/**
	 * The content:// address under which other apps may read the file, from the manifest's
	 * FileProvider.
	 */
	public static Uri getContentUri(Context context, File file)
	{
		// The authority string must match a FileProvider declared in the manifest. getUriForFile
		// throws IllegalArgumentException for a file outside that provider's configured paths.
		return FileProvider.getUriForFile(context, "com.IxdeMex.fileprovider", file);
	}
	
	public static boolean fileExists(String filePath)
	{
		boolean fileExists = false;
		File file = new File(filePath);
		
		if(file.exists())
		{
			fileExists = true;
		}
		else
		{
			fileExists = false;
		}
		
		return fileExists;
	}
	
	/**
	 * On success the result is 64 lowercase hex characters, two for each byte of the 32-byte
	 * digest.
	 */
	public static String hashSha256(String pwd)	//SHA-256 해시를 16진수 문자열로 반환
	{
		try
		{
			MessageDigest sh = MessageDigest.getInstance("SHA-256");
			// getBytes() uses the platform default charset, so the same text can hash differently
			// under another default encoding.
			sh.update(pwd.getBytes());
			String output = toHexString(sh.digest());
			pwd = output;
		}
		catch(NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		
		// If SHA-256 is unavailable, the input comes back unchanged.
		return pwd;
	}
	
	@SuppressLint("NewApi") public static boolean isExternalStorageRemovable()
	{
		// Below API level 9 the storage is assumed to be removable.
		boolean returnValue = true;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			returnValue = Environment.isExternalStorageRemovable();
		}
		
		return returnValue;
	}
	
	/**
	 * @param context
	 * @return Cache Dir
	 */
	@SuppressLint("NewApi") public static File getCacheDirectory(Context context)
	{
		File cacheDir = null;
		
		if(AppUtils.isExternalCacheSupported()) 
		{
			// getExternalCacheDir can return null when external storage is not mounted.
			cacheDir = context.getExternalCacheDir();	//FROYO는 getExternalCacheDir()가 지원된다.
		}
		else
		{
			// Builds the same per-package path by hand for builds below API level 8.
			final String cacheDirPath = "/Android/data/" + context.getPackageName() + "/cache/";
			cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + cacheDirPath);
		}
		
		return cacheDir;
	}
	
	public static boolean containsString(ArrayList<String> array, String str)
	{
		boolean returnValue = false;
		
		for(String str2 : array)
		{
			// Equality is tested with equals, so the match is exact and case-sensitive.
			if(str2.equals(str))
			{
				returnValue = true;
				break;
			}
		}
		
		return returnValue;
	}
	
	/**
	 * @return Boolean
	 */
	public static boolean isWifiAvailable(Context context)
	{
		boolean returnValue = false;
		
      	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
      	NetworkInfo activeNetworkWiFi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      	NetworkInfo activeNetworkMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      	NetworkInfo activeNetworkWiMax = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
      	    	
      	// Only the Wi-Fi network decides the result. It must be both available and connected;
      	// mobile and WiMAX status is ignored.
      	if(activeNetworkWiFi.isAvailable() && activeNetworkWiFi.isConnected())
      	{
      		returnValue = true;
      	}
      	else
      	{
      		returnValue = false;
      	}
      	
      	return returnValue;
	}
}
