/*
 * Static helpers for the code that uses them. hexToBytes builds the Blowfish key and IV as the
 * class loads, and blowfishDecrypt decrypts with them. desDecrypt decrypts with a caller-supplied
 * DES key, and two string checks test for null or empty. Both decrypt methods report a failure by
 * printing the stack trace and returning null, so callers must check the result for null.
 */
package com.nl.sri.sam.a;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SamUtil {
	/**
	 * blowfish初始化向量
	 */
	private static byte[] IV = hexToBytes("FEDCBA9876543210");
	
	/**
	 * blowfish密钥
	 */
	private static byte[] KEY = hexToBytes("0123456789ABCDEFF0E1D2C3B4A59687");
	
	/**
	 * @param src
	 *            blowfish加密数据
	 * @return 原文
	 */
	public static byte[] blowfishDecrypt(byte[] src) {
		try {
			// CFB mode without padding turns the cipher into a stream, so input of any length is
			// accepted and the output has the same length.
			SecretKeySpec key = new SecretKeySpec(KEY, "Blowfish");
			// CFB模式, 无填充
			Cipher cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
			return cipher.doFinal(src);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached only after an exception, so a null result means decryption failed.
		return null;
	}
	
	/**
	 * 十六进制字符串转换byte数组
	 */
	private static byte[] hexToBytes(String hex) {
		// Each pair of characters fills one byte, so a string of 2n characters gives n bytes and
		// an odd final character is ignored.
		byte[] bytes = new byte[hex.length() / 2];
		
		for (int i = 0; i < (hex.length() / 2); i++) {
			int high = 0, low = 0;
			
			// For example, the pair A5 gives high 10 and low 5, so (10 << 4) + 5 = 165, which is
			// stored as the byte -91.
			if (hex.charAt(i << 1) >= '0' && hex.charAt(i << 1) <= '9') {
				high = hex.charAt(i << 1) - '0';
			} else if (hex.charAt(i << 1) >= 'a' && hex.charAt(i << 1) <= 'z') {
				high = (hex.charAt(i << 1) - 'a') + 10;
			} else {
				high = (hex.charAt(i << 1) - 'A') + 10;
			}
			
			if (hex.charAt((i << 1) + 1) >= '0' && hex.charAt((i << 1) + 1) <= '9') {
				low = hex.charAt((i << 1) + 1) - '0';
			} else if (hex.charAt((i << 1) + 1) >= 'a' && hex.charAt((i << 1) + 1) <= 'z') {
				low = (hex.charAt((i << 1) + 1) - 'a') + 10;
			} else {
				low = (hex.charAt((i << 1) + 1) - 'A') + 10;
			}
			
			// high is shifted into the upper four bits and low fills the lower four.
			bytes[i] = (byte) ((high << 4) + low);
		}
		
		return bytes;
	}
	
	/**
	 * @param key
	 *            des密钥
	 * @param src
	 *            des密文
	 * @param offset
	 *            偏移量
	 * @param length
	 *            解密长度
	 * @return 原文
	 */
	public static byte[] desDecrypt(byte[] key, byte[] src, int offset, int length) {
		try {
			SecretKeySpec dkey = new SecretKeySpec(key, "DES");
			// ECB without padding needs a length that is a multiple of 8 bytes, and DES needs a
			// key of at least 8 bytes. Otherwise init or doFinal throws, and the method returns
			// null.
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, dkey);
			
			// Only the bytes from offset to offset + length are decrypted, so src can hold other
			// data around the ciphertext.
			return cipher.doFinal(src, offset, length);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static boolean isNotEmpty(String value) {
		boolean result = false;
		
		// Only null and the empty string count as empty, so a value of a single space returns
		// true.
		if (value != null && !value.equals("")) {
			result = true;
		}
		
		return result;
	}
	
	public static boolean isNullOrEmpty(String value) {
		boolean result = false;
		
		// This is the exact negation of isNotEmpty: " " returns false, and null or "" return true.
		if (value == null || value.equals("")) {
			result = true;
		}
		
		return result;
	}
}
