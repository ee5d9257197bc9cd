/*
 * Robolectric tests for AesInterface. One test runs a file round trip through cipher and invCipher
 * with a salt taken from an MD5 hex digest. The other checks the 32-byte verification value
 * produced by cipher_n and reversed by invCipher_n.
 */
package com.dalrotia.aes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalrotia.system.backup.util.MD5;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in Robolectric's class loader too: a JVM lets one class loader load the library. */
@RunWith(RobolectricTestRunner.class)
public class AesInterfaceTest {
	/**
	 * This value is 34 bytes long; cipher_n works on its first 32, as the second test's last
	 * assertion shows.
	 */
	private static final byte[] VERIFY = "dalrotia_backup_password_verify123".getBytes();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileCipherRoundTripsAndHidesThePlainText() throws Exception {
		byte[] data = new byte[10000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		File plain = tmp.newFile("plain.xml"), enc = tmp.newFile("enc"), dec = tmp.newFile("dec.xml");
		Files.write(plain.toPath(), data);
		String salt = MD5.getMD5("123456".getBytes());
		AesInterface aes = new AesInterface();
		assertEquals(0, aes.cipher(plain.getPath(), enc.getPath(), salt));
		// Only the first data.length bytes are compared, because the encrypted file may be longer
		// than the input.
		assertFalse(Arrays.equals(data, Arrays.copyOf(Files.readAllBytes(enc.toPath()), data.length)));
		assertEquals(0, aes.invCipher(enc.getPath(), dec.getPath(), salt));
		assertArrayEquals(data, Files.readAllBytes(dec.toPath()));
		// the wrong password does not give the data back
		aes.invCipher(enc.getPath(), dec.getPath(), MD5.getMD5("654321".getBytes()));
		assertFalse(Arrays.equals(data, Files.readAllBytes(dec.toPath())));
	}

	@Test
	public void verifyValueIs32BytesAndDependsOnTheSalt() {
		AesInterface aes = new AesInterface();
		String salt = MD5.getMD5("123456".getBytes());
		byte[] v = aes.cipher_n(VERIFY, salt);
		assertEquals(32, v.length);
		assertArrayEquals(v, aes.cipher_n(VERIFY, salt));
		assertFalse(Arrays.equals(v, aes.cipher_n(VERIFY, MD5.getMD5("".getBytes()))));
		assertArrayEquals(Arrays.copyOf(VERIFY, 32), aes.invCipher_n(v, salt));
	}
}
