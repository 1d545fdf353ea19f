/*
 * Encrypts Korean text and decrypts it with a second cipher built from the same two arguments,
 * expecting the original text back.
 */
package com.elmerio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class AES256CipherTest {

	@Test
	public void roundTripsKoreanText() throws Exception {
		String text = "안녕하세요, 비즈메시지 abc";
		String sealed = new AES256Cipher("821012345678", "T1").aesStrEncode(text);
		assertNotEquals(text, sealed);
		assertEquals(text, new AES256Cipher("821012345678", "T1").aesStrDecode(sealed));
	}
}
