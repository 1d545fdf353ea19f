/*
 * Builds an AES key from the last four characters of one string and a twelve-character padded form
 * of another, then encrypts and decrypts text with it. The constructor fixes the key once, and
 * both cipher methods reuse it, so text encoded here decodes only with an instance built from the
 * same two strings. Ciphertext travels as Base64 text, and plaintext is handled as EUC-KR bytes.
 */
package com.elmerio.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class AES256Cipher {
	private String securityKey = "";
	private Key keySpec;

    /**
     * secKey must have at least four characters, or the substring call throws
     * StringIndexOutOfBoundsException.
     */
    public AES256Cipher(String secKey, String appKey) throws UnsupportedEncodingException {
		int keyLength = secKey.length();
		secKey = secKey.substring(keyLength-4, keyLength);
		secKey = strPad(secKey, 4, secKey);

		// For appKey "abcde", padding repeats it to "abcdeabcdeab", which is twelve characters.
		appKey = strPad(appKey, 12, appKey);

		securityKey = secKey+appKey;

		byte[] keyBytes = securityKey.getBytes();  //암호화 키값 16자리
		this.keySpec = new SecretKeySpec(keyBytes, "AES");
	}

	public String aesStrEncode(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, this.keySpec);
		// The EUC-KR bytes are encrypted and then Base64-encoded, so aesStrDecode has to undo both
		// steps in reverse order.
		byte[] encrypted = c.doFinal(str.getBytes("EUC-KR"));
		return new String(Base64.encodeBase64(encrypted));
	}

	public String aesStrDecode(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, this.keySpec);
		// Base64 decoding comes first because doFinal needs the raw ciphertext bytes.
		byte[] byteStr = Base64.decodeBase64(str.getBytes());

		return new String(c.doFinal(byteStr),"EUC-KR");
	}

	/**
	 * Brings strSource to iLength bytes by cutting it or by repeating strPadder after it, and
	 * returns "" for null or empty input.
	 */
	public String strPad(String strSource, int iLength, String strPadder) throws UnsupportedEncodingException {
		int iByteSize;
		int iPadLength;
		int pByteSize;
		int fullNum;
		int subNum;
		StringBuffer sbBuffer = null;
		int j;

		if( strSource == null || "".equals( strSource ) ) {
			return "";
		}

		iByteSize = strSource.getBytes().length;

		// Longer input is cut to its first iLength EUC-KR bytes.
		if ( iByteSize > iLength ) {
			return ( new String ( strSource.getBytes("EUC-KR"), 0, iLength ) );
		} else if ( iByteSize == iLength ) {
			return ( strSource );
		} else {
			iPadLength = iLength - iByteSize;
			pByteSize = strPadder.getBytes().length;
			// For "abcde" padded to 12 by itself, iPadLength is 7, so fullNum is 1 and subNum is
			// 2.
			fullNum = iPadLength / pByteSize;
			subNum = iPadLength % pByteSize;
			sbBuffer = new StringBuffer(strSource);

			for ( j = 0; j < fullNum; j++ ) {
				sbBuffer.append( strPadder );
			}

			// Adds the leftover subNum characters of the padder to fill the last gap.
			sbBuffer.append( strPadder.substring(0, subNum) );

			return ( sbBuffer.toString() );
		}
	}
}
