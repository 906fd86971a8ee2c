package com.brinoren.iptv.standard.security;

import static org.junit.Assert.assertEquals;

import com.brinoren.iptv.standard.utils.Const;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DNS answer's encoding: DESede/ECB/PKCS5Padding, the key's bytes repeated to 24, Base64. */
@RunWith(RobolectricTestRunner.class)
public class TripleDES2Test {
	@Test
	public void decryptsTheDocumentedCipherAndGivesEmptyOnGarbage() throws Exception {
		byte[] raw = Const.DNSCIPHER.getBytes("UTF-8");
		byte[] key = new byte[24];
		for (int i = 0; i < key.length; i++)
			key[i] = raw[i % raw.length];
		Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
		String plain = "{\"cms\":\"http://203.0.113.10:8013/\",\"foo\":\"\u00e9\"}";
		String cipher = Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes("UTF-8")));
		assertEquals(plain, TripleDES2.decrypt(cipher + "\n", Const.DNSCIPHER));
		assertEquals("", TripleDES2.decrypt("not base64 at all!", Const.DNSCIPHER));
	}
}
