/*
 * Writes recorded audio to a RandomAccessFile, either as plain WAVE/AMR or encrypted through
 * BufferCipher, and reads such files back from a path. A recording needs the calls in order:
 * updateSecretKey (skip it for plain output), prepare, writeWaveHeader or writeAmrHeader, any
 * number of write calls, then finish, which flushes the cipher and lets WaveHeader or AmrHeader
 * fix or protect the header. The instance fields carry the cipher, format, header length and byte
 * counts between those calls. An encrypted file holds a plain key block and the plain audio
 * header, then the encrypted expectedPrefix followed by the encrypted audio; decodeAudioFile and
 * getFileInfo parse that layout.
 */
package pl.beltavia.fontel;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;

public class AudioFileWriter {
  // placeholder; supply the real key bytes
  public static final byte[] wrappingKey = new byte[53];

  /**
   * Encrypted right after the header by writeHeader; decodeAudioFile compares the first decrypted
   * bytes with it and returns 2 on any difference, so a wrong alias is caught before audio is
   * written out.
   */
  private static final byte[] expectedPrefix = new byte[] {1, 5, 1, 2, 3, 1, 2, 4, 6, 7, 1};

  enum AudioFormat {
    WAVE,
    AMR,
    RAW,
    Unknown;

    /**
     * Unknown falls through the switch and gets an empty extension.
     */
    public String fileExtension() {
      switch (this) {
        case WAVE:
          return ".wav";
        case AMR:
          return ".amr";
        case RAW:
          return ".raw";
      }

      return "";
    }

    /**
     * RAW and Unknown have no MIME type and return an empty string.
     */
    public String mimeType() {
      switch (this) {
        case WAVE:
          return "audio/vnd.wave";
        case AMR:
          return "audio/amr";
      }
      return "";
    }
  }

  /**
   * Result of getFileInfo; it starts as Unknown, without a key block and not encrypted, so every
   * early return in getFileInfo reports these defaults.
   */
  static class AudioFileInfo {
    public String path;
    public AudioFormat format;
    public boolean hasHeader;
    public boolean isEncrypted;

    public AudioFileInfo(String path) {
      this.path = path;
      this.format = AudioFormat.Unknown;
      this.hasHeader = false;
      this.isEncrypted = false;
    }
  }

  /**
   * Set by updateSecretKey; prepare passes alias, salt and iv to initCipher, and writeHeader
   * stores salt and iv in the file. A null cipher means plain output.
   */
  private String keyAlias;
  private byte[] salt;
  private byte[] iv;
  private BufferCipher cipher;

  /**
   * Bytes written to the file, cipher output included; only logged by finish.
   */
  private int totalBytes;
  /**
   * Plain audio bytes passed to write, counted before encryption; finish hands it to
   * WaveHeader.fixWaveHeader as the data size.
   */
  private int dataBytes;
  private int headerLength = 0;
  private boolean stereoFlag = false;
  private AudioFormat format;
  /**
   * When set, finish calls protectHeader for the format after the header is complete.
   */
  private boolean finalizeHeader = false;

  AudioFileWriter() {
    salt = null;
    iv = null;
    cipher = null;
    finalizeHeader = false;
  }

  /**
   * Returns the size of the key block (three ints plus salt and iv) or 0 without a cipher; the
   * audio header is not included, and writeWaveHeader and writeAmrHeader store the result in
   * headerLength.
   */
  private int writeHeader(RandomAccessFile raf, ByteBuffer header) {
    int headerSize = 0;

    try {
      if (cipher != null) {
        // [headerLength] [saltLength] [ivLength] [salt] [iv]
        headerSize = 12 + salt.length + iv.length;
        // The first int covers the key block and the audio header, so a reader knows where
        // encrypted data starts; for example a 16-byte salt, 16-byte iv and 44-byte header give 12
        // + 16 + 16 + 44 = 88.
        raf.writeInt(headerSize + header.array().length);
        raf.writeInt(salt.length);
        raf.writeInt(iv.length);
        raf.write(salt);
        raf.write(iv);
        totalBytes += headerLength;
      }

      // The audio header is written unencrypted, so decodeAudioFile can copy it without the key.
      if (header.array().length > 0) {
        raf.write(header.array());
        totalBytes += header.array().length;
      }

      if (cipher != null) {
        // generate signature, will be checked later during decryption
        byte[] tmp = cipher.update(expectedPrefix);

        // Nothing is written when update returns null.
        if (tmp != null) {
          raf.write(tmp);
          totalBytes += tmp.length;
        }
      }
    } catch (IOException e) {
      // A write failure is logged and shown to the user; the key block size is still returned.
      RecorderService.logError(1, "AudioFileWriter", "writeHeader: " + e.getMessage());
      e.printStackTrace();
      RecorderService.warnUserWithResId(
          "AudioFileWriter",
          LogDatabase.WarningEntry.WarningCategory.Recording,
          R.string.error_write_file_header);
    }

    return headerSize;
  }

  /**
   * Read by finish; set it before finish to protect the completed header.
   */
  public void setFinalizeHeader(boolean finish) {
    finalizeHeader = finish;
  }

  /**
   * Must run after updateSecretKey, which supplies salt and iv, and before the header is written,
   * because it resets headerLength to 0. A failed cipher init is only logged.
   */
  public void prepare() {
    dataBytes = 0;
    totalBytes = 0;
    stereoFlag = false;
    headerLength = 0;
    try {
      if (cipher != null) cipher.initCipher(Cipher.ENCRYPT_MODE, keyAlias, salt, iv);
    } catch (GeneralSecurityException ex) {
      RecorderService.logError(1, "AudioFileWriter", "prepare: " + ex.getMessage());
    }
  }

  /**
   * A null alias turns encryption off for later recordings; otherwise the cipher is created once
   * and reused.
   */
  public void updateSecretKey(String alias) {
    if (alias == null) {
      cipher = null;
    } else {
      if (cipher == null) {
        try {
          cipher = new BufferCipher(256, 4097);
        } catch (GeneralSecurityException ex) {
          RecorderService.logError(1, "AudioFileWriter", "updateSecretKey: " + ex.getMessage());
        }
      }
      // A new salt and iv are drawn on each call, so calling this before every recording gives
      // each file its own values.
      salt = cipher.randomSalt();
      iv = cipher.randomIv();
      keyAlias = alias;
    }
  }

  public void write(RandomAccessFile raf, byte[] data, int offset, int size) {
    // Zero or negative sizes write nothing and leave the counters unchanged.
    if (size <= 0) return;

    try {
      if (cipher != null) {
        // The cipher may hold back part of its input, so totalBytes can trail dataBytes until
        // finish flushes it.
        byte[] tmp = cipher.updateRange(data, offset, size);

        if (tmp != null) {
          raf.write(tmp);
          totalBytes += tmp.length;
        }
      } else {
        raf.write(data, offset, size);
        totalBytes += size;
      }
      dataBytes += size;
    } catch (IOException e) {
      RecorderService.logError(1, "AudioFileWriter", "write: " + e.getMessage());
      e.printStackTrace();
      RecorderService.warnUserWithResId(
          "AudioFileWriter",
          LogDatabase.WarningEntry.WarningCategory.Recording,
          R.string.error_write_file);
    }
  }

  /**
   * Flushes the cipher's last bytes, then patches the WAVE header with the final sizes and, if
   * requested, protects the header. Errors are logged and shown to the user; the result is true in
   * every case.
   */
  public boolean finish(RandomAccessFile raf, int sampleRate, int byteRate) {
    if (cipher != null) {
      try {
        byte[] tmp = cipher.finishCipher();

        if (tmp != null) {
          raf.write(tmp);
          totalBytes += tmp.length;
        }
      } catch (GeneralSecurityException ex) {
        RecorderService.logError(1, "AudioFileWriter", "writeFinal: " + ex.getMessage());
        RecorderService.warnUserWithResId(
            "AudioFileWriter",
            LogDatabase.WarningEntry.WarningCategory.Recording,
            R.string.error_write_file);
      } catch (IOException ex) {
        RecorderService.logError(1, "AudioFileWriter", "writeFinal: " + ex.getMessage());
        RecorderService.warnUserWithResId(
            "AudioFileWriter",
            LogDatabase.WarningEntry.WarningCategory.Recording,
            R.string.error_write_file);
      }
    }

    // AMR needs no size update here; WAVE sizes depend on dataBytes, known only now.
    switch (format) {
      case WAVE:
        updateWaveHeader(raf, sampleRate, byteRate);
        if (finalizeHeader) WaveHeader.protectHeader(raf);
        break;
      case AMR:
        if (finalizeHeader) AmrHeader.protectHeader(raf);
        break;
    }
    RecorderService.logDebug(1, "AudioFileWriter", "writeFinal: total " + totalBytes);
    return true;
  }

  /**
   * Returns 0 on success, 1 when a file cannot be opened, the header or key block is unusable or a
   * read, write or cipher step fails, 2 when the decrypted prefix does not match expectedPrefix,
   * and 3 when task is cancelled between blocks.
   */
  public static int decodeAudioFile(String inPath, String outPath, String alias, AsyncTask task) {
    FileInputStream inStream;
    FileOutputStream outStream;

    try {
      // try to open input and output files
      inStream =
          io.sentry.instrumentation.file.SentryFileInputStream.Factory.create(
              new FileInputStream(inPath), inPath);
      outStream =
          io.sentry.instrumentation.file.SentryFileOutputStream.Factory.create(
              new FileOutputStream(outPath), outPath);
    } catch (FileNotFoundException e) {
      RecorderService.logError(1, "AudioFileWriter", "decodeAudioFile: " + e.getMessage());
      e.printStackTrace();
      return 1;
    }

    int totalBytesRead = 0;

    try {
      byte[] headerBuffer = new byte[4];

      // The first four bytes are either a plain RIFF or narrow AMR magic, or the big-endian total
      // header length written by writeHeader.
      totalBytesRead += readFully(inStream, headerBuffer, 4);
      int headerLength = 0;
      BufferCipher cipher = null;

      // Plain files are copied byte for byte: the magic here and the rest in the block loop with
      // cipher left null.
      if (Arrays.equals(headerBuffer, "RIFF".getBytes())
          || Arrays.equals(headerBuffer, AmrHeader.narrowHeader)) {
        // plain audio file, copied without decryption
        outStream.write(headerBuffer);
      } else {
        try {
          cipher = new BufferCipher(256, 4097);
          // ByteBuffer reads big-endian by default, matching RandomAccessFile.writeInt in
          // writeHeader.
          headerLength = ByteBuffer.wrap(headerBuffer).getInt();

          totalBytesRead += readFully(inStream, headerBuffer, 4);
          // The next two ints give the salt and iv lengths, bounded by lengthInFile.
          byte[] salt = new byte[lengthInFile(headerBuffer, inPath)];

          totalBytesRead += readFully(inStream, headerBuffer, 4);
          byte[] iv = new byte[lengthInFile(headerBuffer, inPath)];

          totalBytesRead += readFully(inStream, salt, salt.length);
          totalBytesRead += readFully(inStream, iv, iv.length);

          // What remains of the header length is the plain audio header; with the example from
          // writeHeader, 88 - (4 + 4 + 4 + 16 + 16) = 44.
          int inBytes = headerLength - totalBytesRead;

          // check supported audio header (WAVE/AMR)
          if (WaveHeader.isSupportedFormat(inBytes) || AmrHeader.isSupportedFormat(inBytes)) {
            // A zero-length audio header leaves nothing to copy.
            if (inBytes > 0) {
              byte[] header = new byte[inBytes];
              totalBytesRead += readFully(inStream, header, inBytes);
              outStream.write(header, 0, inBytes);
            }
          } else {
            RecorderService.logError(
                1, "AudioFileWriter", "decodeAudioFile: incorrect header length");
            return 1;
          }

          try {
            // The cipher starts only after the plain header is copied, so its first output is the
            // encrypted expectedPrefix.
            cipher.initCipher(Cipher.DECRYPT_MODE, alias, salt, iv);
          } catch (IllegalArgumentException ex) {
            RecorderService.logError(1, "AudioFileWriter", "decodeAudioFile: " + ex.getMessage());
            return 1;
          } catch (GeneralSecurityException ex) {
            RecorderService.logError(1, "AudioFileWriter", "decodeAudioFile: " + ex.getMessage());
            return 1;
          }

        } catch (GeneralSecurityException e) {
          RecorderService.logError(1, "AudioFileWriter", "decodeAudioFile: " + e.getMessage());
          return 1;
        }
      }

      // decode main part of file
      boolean nextBlock = true;
      boolean checkSignature = true;
      boolean isValid = true;
      int validationIdx = 0;
      int bytesRead;
      // Number of leading decrypted bytes that must equal expectedPrefix.
      int fileSize = expectedPrefix.length;
      // Blocks of 256 KiB; a read shorter than this is treated as the last block.
      byte[] buffer = new byte[262144];

      while (nextBlock) {
        if ((task != null) && task.isCancelled()) return 3;

        bytesRead = inStream.read(buffer);
        // End of stream becomes a zero-length block, so the final processRange still flushes the
        // cipher.
        if (bytesRead == -1) bytesRead = 0;
        totalBytesRead += bytesRead;

        if (cipher != null) {
          byte[] result;

          // A full block continues the cipher stream; a shorter one is processed as the final
          // block, which completes decryption.
          if (bytesRead == 262144) result = cipher.updateRange(buffer, 0, bytesRead);
          else result = cipher.processRange(buffer, 0, bytesRead);

          if (result != null) {
            // validationIdx carries over between blocks, so a prefix split across results is still
            // checked; j counts the prefix bytes in this result so only the bytes after them are
            // written.
            if (checkSignature) {
              int j = 0;
              for (int i = 0; (i < result.length) && (validationIdx < fileSize); i++) {
                if (expectedPrefix[validationIdx] != result[i]) isValid = false;
                validationIdx++;
                j++;
              }
              // Until the whole prefix has been checked, nothing from the result is written.
              if (validationIdx == fileSize) {
                checkSignature = false;
                if (isValid) outStream.write(result, j, result.length - j);
              }
            } else {
              outStream.write(result);
            }
          }
        } else {
          outStream.write(buffer, 0, bytesRead);
        }

        // The loop stops after a short block or once the prefix fails to match.
        nextBlock = (bytesRead == 262144) && isValid;

        if (!isValid) return 2;
      }

      // The finally block also passes both streams to StorageUtils.close, which covers the early
      // returns.
      inStream.close();
      outStream.close();

    } catch (IOException e) {
      RecorderService.logError(
          1,
          "AudioFileWriter",
          "decodeAudioFile: " + e.getMessage() + ", read " + totalBytesRead);
      return 1;
    } catch (GeneralSecurityException e) {
      RecorderService.logError(
          1,
          "AudioFileWriter",
          "decodeAudioFile: " + e.getMessage() + ", read " + totalBytesRead);
      return 1;
    } finally {
      StorageUtils.close(inStream);
      StorageUtils.close(outStream);
    }

    RecorderService.logDebug(1, "AudioFileWriter", "decodeAudioFile: OK, read " + totalBytesRead);
    return 0;
  }

  /**
   * headerLength is the key block size, which lets fixWaveHeader locate the WAVE header behind it;
   * a false result is shown to the user.
   */
  private void updateWaveHeader(RandomAccessFile raf, int sampleRate, int byteRate) {
    if (!WaveHeader.fixWaveHeader(
        raf, headerLength, dataBytes, stereoFlag, sampleRate, byteRate)) {
      RecorderService.warnUserWithResId(
          "AudioFileWriter",
          LogDatabase.WarningEntry.WarningCategory.Recording,
          R.string.error_write_file_header);
    }
  }

  /**
   * Only WAVE and AMR have a protect step to undo; other formats return false.
   */
  public static boolean unprotectFile(AudioFormat format, String path) {
    if (format == AudioFormat.WAVE) return WaveHeader.unprotectFile(path);
    if (format == AudioFormat.AMR) return AmrHeader.unprotectHeader(path);
    return false;
  }

  /**
   * Returns size after a single read that delivered exactly size bytes, and 0 after a short read
   * or IOException (both logged); callers add the result to their byte count.
   */
  private static int readFully(FileInputStream is, byte[] data, int size) {
    try {
      if (is.read(data, 0, size) != size) {
        RecorderService.logError(1, "AudioFileWriter", "readFile: input file too short");
        return 0;
      }
    } catch (IOException e) {
      RecorderService.logError(1, "AudioFileWriter", "readFile: " + e.getMessage());
      return 0;
    }
    return size;
  }

  /** A salt or iv length read from the file; 0 when it is negative or longer than the file. */
  private static int lengthInFile(byte[] lengthBytes, String path) {
    int length = ByteBuffer.wrap(lengthBytes).getInt();
    // Rejecting negative or oversized values means a corrupt length gives an empty array instead
    // of a huge allocation.
    return (length < 0 || length > new File(path).length()) ? 0 : length;
  }

  /**
   * Classifies a file by its first four bytes; when none of the known magics match, it assumes the
   * encrypted layout and reads the plain audio header behind the key block to learn the format.
   */
  public static AudioFileInfo getFileInfo(String path) {
    AudioFileInfo info = new AudioFileInfo(path);
    FileInputStream inStream;
    try {
      // try to open input file
      inStream =
          io.sentry.instrumentation.file.SentryFileInputStream.Factory.create(
              new FileInputStream(path), path);
    } catch (FileNotFoundException e) {
      RecorderService.logError(1, "AudioFileWriter", "getFileInfo: " + e.getMessage());
      e.printStackTrace();
      return info;
    }

    byte[] headerBuffer = new byte[4];
    int maxHeaderSize = 4;

    if (readFully(inStream, headerBuffer, maxHeaderSize) != maxHeaderSize) {
      StorageUtils.close(inStream);
      return info;
    }
    if (WaveHeader.isRiffHeader(headerBuffer)) {
      info.format = AudioFormat.WAVE;
    } else if (WaveHeader.isProtectedHeader(headerBuffer)) {
      info.format = AudioFormat.WAVE;
      // A protected WAVE header is reported as WAVE and encrypted.
      info.isEncrypted = true;
    } else if (AmrHeader.matchesNarrowHeader(headerBuffer)) {
      info.format = AudioFormat.AMR;
    } else if (AmrHeader.matchesWideHeader(headerBuffer)) {
      info.format = AudioFormat.AMR;
      // A header matching matchesWideHeader is reported as AMR and encrypted.
      info.isEncrypted = true;
    } else {
      // hasHeader marks the key block layout written by writeHeader; isEncrypted stays false on
      // this path.
      info.hasHeader = true;
      int totalBytesRead = 0;

      int headerLength = ByteBuffer.wrap(headerBuffer).getInt();
      totalBytesRead += maxHeaderSize;

      totalBytesRead += readFully(inStream, headerBuffer, 4);
      byte[] salt = new byte[lengthInFile(headerBuffer, path)];

      totalBytesRead += readFully(inStream, headerBuffer, 4);
      byte[] iv = new byte[lengthInFile(headerBuffer, path)];
      totalBytesRead += readFully(inStream, salt, salt.length);
      totalBytesRead += readFully(inStream, iv, iv.length);

      int inBytes = headerLength - totalBytesRead;

      // check supported audio header (WAVE/AMR)
      if (WaveHeader.isSupportedFormat(inBytes) || AmrHeader.isSupportedFormat(inBytes)) {
        // These four bytes are the start of the plain audio header that follows salt and iv.
        readFully(inStream, headerBuffer, 4);

        if (Arrays.equals(headerBuffer, "RIFF".getBytes())) {
          info.format = AudioFormat.WAVE;
        } else if (Arrays.equals(headerBuffer, AmrHeader.narrowHeader)) {
          info.format = AudioFormat.AMR;
        } else {
          // The format stays Unknown and the result is still returned.
          RecorderService.logError(1, "AudioFileWriter", "getFileInfo: unknown header");
        }
      } else {
        RecorderService.logError(1, "AudioFileWriter", "getFileInfo: incorrect header length");
      }
    }
    StorageUtils.close(inStream);
    return info;
  }

  /**
   * Format and stereo flag are kept for finish, which rewrites the header with the final sizes.
   */
  public void writeWaveHeader(
      RandomAccessFile raf, short numChannels, short bitsPerSample, int sampleRate, boolean stereo) {
    format = AudioFormat.WAVE;
    stereoFlag = stereo;
    headerLength =
        writeHeader(raf, WaveHeader.createHeader(numChannels, bitsPerSample, sampleRate, stereo));
  }

  /**
   * AMR needs no stereo flag; finish only protects its header.
   */
  public void writeAmrHeader(RandomAccessFile raf) {
    format = AudioFormat.AMR;
    headerLength = writeHeader(raf, AmrHeader.fileHeaderBuffer());
  }
}
