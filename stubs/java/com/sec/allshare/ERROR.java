package com.sec.allshare;

/** Stand-in for the outside DLNA SDK: result codes of the media server calls. */
public enum ERROR
{
	SUCCESS, FAIL, INVALID_ARGUMENT
}
