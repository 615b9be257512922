package pcloud.a.f;

/**
 * What a storage request names: the account, the direction, the storage provider, the user there,
 * the file and the access token.
 */
public class StorageRequest
{
	String account, direction, spName, userId, fileId, token;

	public StorageRequest(String account)
	{
		this.account = account;
	}

	public void setDirection(String direction)
	{
		this.direction = direction;
	}

	public void setSpName(String spName)
	{
		this.spName = spName;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public void A(String fileId)
	{
		this.fileId = fileId;
	}

	public void E(String token)
	{
		this.token = token;
	}
}
