/*
 * Guesses whether a byte array is UTF-8 rather than GBK by counting three-byte UTF-8 sequences
 * against two-byte GBK-style pairs; null gives false, and arrays under three bytes return the
 * high-bit scan's result.
 */
package com.melnetor.music.utils;

/**
 * Java判断字符串是否是GBK编码还是UTF8编码
 */

public class CjkUtil {
	public static boolean isUtf8(byte[] b)
	{
		boolean isAscii = true;

		if (b != null) {
			int i;
			for (i = 0; i < b.length - 2; i++) {
				if (b[i] < 0)
				{
					// 出现最高位为1的字节，表示不是纯ASCII。
					isAscii = false;
					break;
				}
			}
			
			if (b.length < 3) {
				return isAscii;
			}
			
			int utf8_len = 0, gbk_len = 0;
			// 检查 UTF-8
			for (i = 0; i < b.length - 2; i++) {
				if ((b[i] & 0xf0) == 0xe0) { // 如果b[i]的高4位是1110，判断下面的情况：
					// Both following bytes must look like 10xxxxxx to count as one UTF-8 sequence;
					// otherwise a high-bit byte uses its follower as a GBK pair.
					if ((b[i+1] & 0xc0) == 0x80 && (b[i+2] & 0xc0) == 0x80) {
						utf8_len++;
						i = i + 2;
					}else if (b[i] < 0 && (b[i+1] >= 0x40 || b[i+1] < 0)) {
						gbk_len++;
						i = i + 1;
					}
				} else if (b[i] < 0 && (b[i+1] >= 0x40 || b[i+1] < 0)) {
					gbk_len++;
					i = i + 1;
				} 
			}
			// Ties, including input with no multibyte data, give false.
			return utf8_len > gbk_len;			
		}
		return false;
	}
	
	public static void main(String args[]){
		System.out.println(CjkUtil.isUtf8("12345a".getBytes()));
	}
}
