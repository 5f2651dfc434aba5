/*
 * Converts between 15-character serial numbers and hex EPC values, and extracts a batch number
 * from a serial. The two converters mirror each other, mapping '0'-'9' to 0-9 and 'A'-'Z' to 10-35
 * in 6-bit fields.
 */
package com.fendatro.android.assetcontrol.helpers;

public class EpcHelper {

	/**
	 * Encodes a 15-character serial number as 6-bit values behind a "101010"
	 * header and returns the result as a hex string.
	 */
	public static String getEpcBySerialNumber(String serialNumber) {
		// Input longer than 15 characters throws an ArrayIndexOutOfBoundsException; shorter input
		// leaves zeros, which encode like '0'.
		int val[] = new int[15];
		int i = 0;
		for (char c : serialNumber.toCharArray()) {
			val[i++] = c;
		}
		for(i = 0; i < 15; i++) {
			if(val[i] >= 0x30 && val[i] <= 0x39) {
				val[i] -= 0x30;
			} else if(val[i] >= 0x41 && val[i] <=  0x5A) {
				val[i] -= 0x37;
			}
		}

		StringBuilder s = new StringBuilder();
		for(i = 0; i < 15; i++) {
			s.append(String.format("%06d", Integer.parseInt( Integer.toString(val[i], 2))));
		}

		// 6 header bits plus 15 × 6 = 96 bits, so the loop below emits 24 hex digits; a serial
		// starting with '0' gives "101010000000…", read as "A80…".
		s = new StringBuilder("101010" + s.toString());
		int len = s.length();
		StringBuilder hexString = new StringBuilder();
		for (i = 0; i < len; i += 4) {
			String bytes = s.substring(i, i + 4);
			int decimal = Integer.parseInt(bytes, 2);
			hexString.append(String.format("%X", decimal));
		}

		return hexString.toString();
	}


	/**
	 * Reverses getEpcBySerialNumber: drops the 6-bit header and decodes the
	 * remaining 6-bit values back into characters.
	 */
	public static String getSerialNumberByEpc(String epcValue) {
		StringBuilder binary = new StringBuilder();
		for (char hex : epcValue.toCharArray()) {
			binary.append(String.format("%4s", Integer.toBinaryString(Integer.parseInt("" + hex, 16))).replace(' ', '0'));
		}
		// Expects 24 hex digits: 96 bits minus the 6-bit header leave 90, read as 15 six-bit
		// values.
		binary = new StringBuilder(binary.toString().substring(6));
		int val[] = new int[15];
		for(int i = 0; i < binary.length(); i+=6) {
			String binval = binary.substring(i, i + 6);
			val[i/6] = Integer.parseInt(binval, 2);
		}
		for(int i = 0; i < 15; i++) {
			if(0 <= val[i] && val[i] <= 9) {
				val[i] += 0x30;
			} else if(10 <= val[i] && val[i] <= 35) {
				val[i] += 0x37;
			}
		}
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < 15; i++) {
			sb.append(Character.toString( (char)val[i]));
		}
		return sb.toString();
	}

	public static String getBatchNumber(String serialNumber) {
		String firstCharacters = "";
		for (char character: serialNumber.toCharArray()) {
			// Leading '0' digits and uppercase letters are collected, and the first other
			// character starts the batch number, which runs up to index 13 exclusive:
			// "AB0012345678901" gives "123456789". A serial made only of such characters returns
			// "".
			String theChar = serialNumber.substring(firstCharacters.length(), firstCharacters.length() + 1);
			if (theChar.equals("0") || theChar.matches("[A-Z]*")) {
				firstCharacters = firstCharacters + theChar;
			} else {
				return serialNumber.substring(firstCharacters.length(), 13);
			}
		}
		return "";
	}
}
