package com.sec.allshare;

/** Result codes of the media server calls. */
public enum ERROR
{
	SUCCESS, FAIL, INVALID_ARGUMENT
}
