package com.IxdeMex.login;

/**
 * The session the server hands out with its 1117 reply: the header fields that later packets
 * carry, and the address of the server that gives the download information.
 */
public class DownloadInfo {
	private final String clientName;
	private final String clientToken;
	private final String clientType;
	private final String clientMode;
	private final String clientFlag;
	private final String serverAddress;
	private final String sessionTokenA;
	private final String sessionTokenB;

	public DownloadInfo(String clientName, String clientToken, String clientType, String clientMode,
			String clientFlag, String serverAddress, String sessionTokenA, String sessionTokenB) {
		this.clientName = clientName;
		this.clientToken = clientToken;
		this.clientType = clientType;
		this.clientMode = clientMode;
		this.clientFlag = clientFlag;
		this.serverAddress = serverAddress;
		this.sessionTokenA = sessionTokenA;
		this.sessionTokenB = sessionTokenB;
	}

	public String getClientName() {
		return clientName;
	}

	public String getClientToken() {
		return clientToken;
	}

	public String getClientType() {
		return clientType;
	}

	public String getClientMode() {
		return clientMode;
	}

	public String getClientFlag() {
		return clientFlag;
	}

	public String getServerAddress() {
		return serverAddress;
	}
}
