package jp.co.bravino.Util;

/**
 * Data conversion class.
 */
public class Util {
    /**
     * Transfers the hex format string to byte array.
     * <p>
     * If a set of that is not a two-character string contains such a string "a7f", the last character "f" will be ignored.
     *
     * @param hex(hexadecimal) string.
     * @return byte array.
     */
    public static byte[] hex2bin(String hex) {
        // Null input gives an empty array; non-hex characters throw NumberFormatException.
        if (hex == null) return new byte[0];
        final int len = hex.length() / 2;
        byte[] binary = new byte[len];
        for (int i = 0; i < len; i++) {
            // Each pair maps to one byte, for example "ff" becomes 255 and is cast to -1.
            binary[i] = (byte) ((Integer.parseInt(hex.substring(2 * i, 2 * (i + 1)), 16)));
        }
        return binary;
    }

    /**
     * Like a Linux shell od command, to bit sequence they are displayed as a hexadecimal string.
     *
     * @param bytes packets.
     * @return (hexadecimal) string.
     */
    public static String bytesToHexString(final byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            // Masking with 0xFF avoids sign extension, for example -1 becomes "ff" instead of
            // "ffffffff"; the zero padding keeps two digits per byte.
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() == 1) sb.append("0");
            sb.append(s);
        }
        return sb.toString();
    }
}
