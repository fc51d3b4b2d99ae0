package com.zoho.queue.shaded.net.jpountz.lz4;

/**
 * Decompressor for LZ4 data whose decompressed length is not known in advance.
 */
@Deprecated
public interface LZ4UnknownSizeDecompressor {

  /**
   * Decompresses the source buffer into the destination buffer, writing at most
   * {@code maxDestLen} bytes.
   *
   * @param src the compressed stream
   * @param srcOff the start offset of the compressed stream
   * @param srcLen the number of compressed bytes available
   * @param dest the destination buffer
   * @param destOff the start offset in the destination buffer
   * @param maxDestLen the maximum number of bytes to write
   * @return the number of bytes read from {@code src}
   */
  int decompress(byte[] src, int srcOff, int srcLen, byte[] dest, int destOff, int maxDestLen);

  /**
   * Decompresses the source buffer into the destination buffer.
   *
   * @param src the compressed stream
   * @param srcOff the start offset of the compressed stream
   * @param srcLen the number of compressed bytes available
   * @param dest the destination buffer
   * @param destOff the start offset in the destination buffer
   * @return the number of bytes read from {@code src}
   */
  int decompress(byte[] src, int srcOff, int srcLen, byte[] dest, int destOff);

}
