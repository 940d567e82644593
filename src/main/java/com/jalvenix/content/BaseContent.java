/*
 * Base for response objects: it holds the common status strings and a jwt. It also offers
 * deepCopy, which clones an object by writing it through Java serialization to a byte array and
 * reading it back.
 */
package com.jalvenix.content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BaseContent
{
	private String result = "";

	private String errorcode = "";

	private String save = "";

    private String is_verify = "";

	private String check_hint = "";

	private String encode_str = "";

    private String jwt = "";

	/**
	 * This class does not implement Serializable, so deserializing a Serializable subclass runs
	 * this no-arg constructor. The fields declared here are therefore reset to "" in the copy
	 * rather than copied.
	 */
	public BaseContent()
	{}

	/**
	 * Returns a new object of the same runtime type, which the caller casts back. Any exception,
	 * such as a non-serializable field, makes it return null instead of throwing, so callers must
	 * check for null.
	 */
	public BaseContent deepCopy()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(this);
			oos.flush();
			byte[] byteArray = bos.toByteArray();

			bos.close();
			oos.close();

			ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
			ObjectInputStream ois;
			ois = new ObjectInputStream(bis);
			BaseContent ret = (BaseContent) ois.readObject();
			ois.close();
			bis.close();

			return ret;

		}
		catch(Exception ex)
		{
			return null;
		}
	}

    public String getJwt()
    {
        return (jwt == null) ? "" : jwt;
    }

    public String getCheck_hint()
    {
        return check_hint;
    }

    public String getEncode_str()
	{
		return (encode_str == null) ? "" : encode_str;
	}

	public String getErrorcode()
	{
		return (errorcode == null) ? "" : errorcode;
	}

	public String getIs_verify()
	{
		return is_verify;
	}

	public String getResult()
	{
		return (result == null) ? "" : result;
	}

	public String getSave()
	{
		return (save == null) ? "" : save;
	}


    public void setJwt(String jwt)
    {
        this.jwt = jwt;
    }

    public void setCheck_hint(String check_hint)
	{
		this.check_hint = check_hint;
	}

	public void setEncode_str(String encode_str)
	{
		this.encode_str = encode_str;
	}

	public void setErrorcode(String errorcode)
	{
		this.errorcode = errorcode;
	}

	public void setIs_verify(String is_verify)
	{
		this.is_verify = is_verify;
	}

	public void setResult(String result)
	{
		this.result = result;
	}

	public void setSave(String save)
	{
		this.save = save;
	}
}
