package com.sec.allshare.local;

/** Stand-in for the outside DLNA SDK: a client that contacted the media server (user agent, address, port, MAC, and whether it may browse). */
public class ClientInfo
{
	String userAgent, address, mac;
	int port;
	boolean allowed;

	ClientInfo(String mac)
	{
		this.mac = mac;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public String getAddress()
	{
		return address;
	}

	public int getPort()
	{
		return port;
	}

	public String getMAC()
	{
		return mac;
	}

	public boolean isAllowed()
	{
		return allowed;
	}
}
