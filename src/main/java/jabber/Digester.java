/*
 * Computes SHA-1: the bytes are padded to whole 64-byte blocks, each block is expanded to 80 words
 * and mixed into five running words, and those print as 40 hex digits. Int additions wrap modulo
 * 2^32, as the algorithm needs.
 */
package jabber;

/**
 * computes SHA-1 digests (CLDC has no MessageDigest)
 */
public final class Digester {
  private Digester() { }

  /**
   * @return the lowercase hex SHA-1 of the UTF-8 bytes of s
   */
  public static String digest(String s) {
    byte[] data;
    try {
      data = s.getBytes("UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      // falls back to the platform encoding.
      data = s.getBytes();
    }
    // room for the data, the 0x80 marker and an 8-byte length: 55 bytes fit one block, 56 need
    // two.
    int blocks = (data.length + 8) / 64 + 1;
    byte[] msg = new byte[blocks * 64];
    System.arraycopy(data, 0, msg, 0, data.length);
    msg[data.length] = (byte) 0x80;
    long bits = (long) data.length * 8;
    for (int i = 0; i < 8; i++) {
      // bit length, big-endian, in the last 8 bytes.
      msg[msg.length - 1 - i] = (byte) (bits >>> (8 * i));
    }
    int h0 = 0x67452301, h1 = 0xEFCDAB89, h2 = 0x98BADCFE, h3 = 0x10325476, h4 = 0xC3D2E1F0;
    int[] w = new int[80];
    for (int b = 0; b < blocks; b++) {
      for (int i = 0; i < 16; i++) {
        int o = b * 64 + i * 4;
        w[i] = (msg[o] & 0xFF) << 24 | (msg[o + 1] & 0xFF) << 16 | (msg[o + 2] & 0xFF) << 8 | (msg[o + 3] & 0xFF);
      }
      for (int i = 16; i < 80; i++) {
        int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
        w[i] = (x << 1) | (x >>> 31);
      }
      int a = h0, bb = h1, c = h2, d = h3, e = h4;
      for (int i = 0; i < 80; i++) {
        int f, k;
        if (i < 20) {
          f = (bb & c) | (~bb & d);
          k = 0x5A827999;
        } else if (i < 40) {
          f = bb ^ c ^ d;
          k = 0x6ED9EBA1;
        } else if (i < 60) {
          f = (bb & c) | (bb & d) | (c & d);
          k = 0x8F1BBCDC;
        } else {
          f = bb ^ c ^ d;
          k = 0xCA62C1D6;
        }
        int t = ((a << 5) | (a >>> 27)) + f + e + k + w[i];
        e = d;
        d = c;
        c = (bb << 30) | (bb >>> 2);
        bb = a;
        a = t;
      }
      h0 += a;
      h1 += bb;
      h2 += c;
      h3 += d;
      h4 += e;
    }
    int[] h = {h0, h1, h2, h3, h4};
    StringBuffer sb = new StringBuffer(40);
    for (int i = 0; i < 5; i++) {
      // eight nibbles per word, most significant first.
      for (int j = 28; j >= 0; j -= 4) {
        sb.append("0123456789abcdef".charAt((h[i] >>> j) & 0xF));
      }
    }
    return sb.toString();
  }
}
