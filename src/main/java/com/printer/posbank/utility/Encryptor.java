/*
 * Encrypts and decrypts byte arrays with Triple DES in ECB mode with PKCS5 padding, using the
 * fixed 24-byte KEY. Each call builds a fresh Cipher, so calls share no state. The key bytes go
 * through bytesToHex and back through hexToBytes before becoming a SecretKeySpec, and a failure in
 * any step is printed and becomes a null return.
 */
package com.printer.posbank.utility;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class Encryptor
{
	// placeholder 24-byte key
	private final static byte[] KEY = {
		0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00	
	};
	
	/**
	 * PKCS5 padding always adds 1 to 8 bytes on encrypt: a 5-byte input gives 8 bytes, and an
	 * 8-byte input gives 16.
	 */
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
	private static final String ALGORITHM = "DESede";	
	
	/**
	 * Parses hex digits in pairs, high nibble first, skipping whitespace and throwing
	 * RuntimeException on any other non-hex character; a lone trailing digit is dropped, so "1F 2a
	 * 3" yields {0x1F, 0x2A}.
	 */
	private static byte[] hexToBytes(String hex)
	{
		char[] hexChars = hex.toCharArray();
		byte[] bytes = new byte[hexChars.length/2];
		
		int byteChar = 0;
		int p = 0;
		
		for(int i=0; i<hexChars.length; i++)
		{
			if(Character.isWhitespace(hexChars[i]))
			{
				continue;
			}
			int k = Character.digit(hexChars[i], 16);
			if(k == -1)
			{
				throw new RuntimeException("invalid digit");
			}
			// An odd count means a high nibble is pending, so this digit completes the byte at
			// index p / 2.
			if((p & 1) != 0)
			{
			    byteChar = byteChar << 4 | k;
			    bytes[p / 2] = (byte)byteChar;
			}
			else{
				byteChar = k;
			}
			p++;
		}
		// The first array was sized from the raw length including whitespace, so it is trimmed to
		// the digits actually paired.
		byte[] bytes2 = new byte[p / 2];
		System.arraycopy(bytes, 0, bytes2, 0, bytes2.length);
		return bytes2;
	}
	/**
	 * Writes two uppercase hex digits per byte, printing negative bytes as unsigned: {0x0A,
	 * (byte)0xFF} gives "0AFF".
	 */
	public static String bytesToHex(byte[] key) {
		StringBuilder sb = new StringBuilder(key.length * 2);
		for(int i=0; i<key.length; i++) {
			sb.append(String.format("%02X", key[i]));
		}
		return sb.toString();
	}
	
	public static byte[] encrypt(byte[] input)
	{
		Cipher cipher = null;
		try
		{
			cipher = Cipher.getInstance(TRANSFORMATION);
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			return null;
		} catch (NoSuchPaddingException e)
		{
			e.printStackTrace();
			return null;
		}
		
		// The hex round trip reproduces the KEY bytes, which gives the 24 bytes DESede needs.
		String strKey = bytesToHex(KEY);
		byte[] keyBuf;
		
		try{
			keyBuf = hexToBytes(strKey);
		} catch (RuntimeException e)
		{
			e.printStackTrace();
			return null;
		}
		
		SecretKeySpec key = new SecretKeySpec(keyBuf, ALGORITHM);
		
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, key);
		} catch (InvalidKeyException e)
		{
			e.printStackTrace();
			return null;
		}
		
		byte[] output = null;
		try
		{
			output = cipher.doFinal(input);
		} catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
		} catch (BadPaddingException e)
		{
			e.printStackTrace();
		}
		
		return output;
	}
	
	public static byte[] decrypt(byte[] input)
	{
		Cipher cipher = null;
		try
		{
			cipher = Cipher.getInstance(TRANSFORMATION);
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			return null;
		} catch (NoSuchPaddingException e)
		{
			e.printStackTrace();
			return null;
		}
		
		String strKey = bytesToHex(KEY);
		byte[] keyBuf;
		
		try{
			keyBuf = hexToBytes(strKey);
		} catch (RuntimeException e)
		{
			e.printStackTrace();
			return null;
		}
		
		SecretKeySpec key = new SecretKeySpec(keyBuf, ALGORITHM);
		
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, key);
		} catch (InvalidKeyException e)
		{
			e.printStackTrace();
			return null;
		}
		
		byte[] output = null;
		try
		{
			// Input must be a multiple of 8 bytes with valid padding; otherwise the exception is
			// printed and null is returned.
			output = cipher.doFinal(input);
		} catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
		} catch (BadPaddingException e)
		{
			e.printStackTrace();
		}
		
		return output;
	}
}
