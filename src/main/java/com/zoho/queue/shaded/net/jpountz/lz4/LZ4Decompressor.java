package com.zoho.queue.shaded.net.jpountz.lz4;

/**
 * Decompressor for LZ4 data whose decompressed length is known.
 */
@Deprecated
public interface LZ4Decompressor {

  /**
   * Decompresses {@code decompressedLen} bytes into <code>dest[destOff:]</code>.
   *
   * @param src the compressed stream
   * @param srcOff the start offset of the compressed stream
   * @param dest the destination buffer
   * @param destOff the start offset in the destination buffer
   * @param decompressedLen the number of bytes to decompress
   * @return the number of bytes read from {@code src}
   */
  int decompress(byte[] src, int srcOff, byte[] dest, int destOff, int decompressedLen);

}
