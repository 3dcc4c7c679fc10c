/*
 * Reads and writes the encrypted cache layout. It starts with the marker AT, a 16-byte IV, the
 * 8-byte source length, and an 8-byte length followed by the AES-encrypted song info. Then comes
 * one record per source chunk, each an 8-byte prefixed length followed by ciphertext. An extra
 * 8-byte value, songId plus fileLength, is placed before the chunk whose index equals
 * computeBlockCount, and blockIndex tracks that position on both sides. The read constructor scans
 * the file to recover songId and then reopens it, so callers walk it in order: checkHeader,
 * readSrcLength, readSongInfo, then readDecodedBlock repeatedly.
 */
package com.ixderex.music.cache.io;

import com.ixderex.music.cache.CacheManager;
import com.ixderex.music.cache.config.CacheConstants;
import com.ixderex.music.cache.exception.CacheDecodeException;
import com.ixderex.music.cache.exception.CacheEncodeException;
import com.ixderex.music.cache.util.CacheHelper;
import com.ixderex.music.cache.util.LongByteConverter;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 缓存-封装文件的操作
 */
public class CacheStream {
    /**
     * 文件头标记的长度
     */
    private final int headerLength = 2;

    /**
     * Only the write constructor sets output, and only the read constructor sets reader, so each
     * instance serves one direction.
     */
    private FileOutputStream output;

    private BufferedFileReader reader;

    /**
     * 歌曲Id
     */
    public long songId;
    /**
     * 源文件总长度
     */
    public long fileLength;
    /**
     * 基础密钥：根据歌曲Id和文件长度计算
     */
    private byte[] key;

    /**
     * Filled by checkHeader. Decrypting the info and the chunks depends on it having been read
     * first.
     */
    private byte[] iv;

    /**
     * Counts chunk records passed so far. It is compared with computeBlockCount to find where the
     * song ID value sits.
     */
    private int blockIndex = 0;

    /**
     * 操作分段文件
     * 
     * @param path
     *            String 要读取的加密文件路径
     * @throws CacheDecodeException
     * @throws IOException
     */
    public CacheStream(String path) throws CacheDecodeException, IOException {
        blockIndex = 0;
        reader = new BufferedFileReader(path);

        boolean isEncodeFile;
        try {
            // One full scan recovers fileLength and songId, which the base key needs.
            isEncodeFile = readSongHeader();
        } catch (Throwable e) {
            // The reader is closed before the rethrow so a failed parse does not leave the file
            // open.
            reader.close();
            reader = null;
            throw e;
        }
        // The scan consumed the stream up to the song ID, so the file is reopened and blockIndex
        // reset. The key is built only now that songId and fileLength are known. A file without
        // the marker gets no key.
        if (isEncodeFile) {
            reader.close();
            blockIndex = 0;
            reader = new BufferedFileReader(path);
            initKey();
        }
    }

    /**
     * 操作分段文件
     * 
     * @param outputStream
     *            FileOutputStream 要写入的文件流
     * @param ids
     *            long 加密文件连接歌曲Id
     * @param srcLength
     *            long 源文件的总长度
     */
    public CacheStream(FileOutputStream outputStream, long ids, long srcLength) {
        blockIndex = 0;
        output = outputStream;
        fileLength = srcLength;
        songId = ids;
        // The writer knows songId and the length up front, so the key is ready at once.
        initKey();
    }

    /**
     * ** 关闭文件流
     * 
     * @throws IOException
     */
    public void close() throws IOException {
        if (null != reader) {
            reader.close();
            reader = null;
        }

        if (null != output) {
            output.close();
            output = null;
        }
    }

    /**
     * ** 读取Header，并返回是否符合规则
     * 
     * @return boolean
     * @throws IOException
     */
    public boolean checkHeader() throws IOException {
        // Reads 2 bytes. When they are AT, the next 16 bytes become the IV. writeHeader stores
        // CacheConstants.IV there, so that value must encode to 16 bytes for the fields after it
        // to line up.
        int header = 2;
        byte[] data = new byte[header];
        reader.read(data);

        String mark = new String(data);
        if ("AT".equals(mark)) {
            iv = new byte[16];
            reader.read(iv);

            return true;
        }

        return false;
    }

    /**
     * ** 写入Header
     * 
     * @throws IOException
     */
    public void writeHeader() throws IOException {
        output.write("AT".getBytes());
        output.write(CacheConstants.IV.getBytes());
    }

    private void initKey() {
        key = CacheHelper.computeKeyFromIds(songId, fileLength);
    }

    /**
     * Builds the per-chunk key. Bytes 0 to 7 come from the base key, and bytes 8 to 15 from the
     * SHA-1 of the seed plus the chunk's two-digit prefix. Chunks whose sizes start with the same
     * two digits therefore share a key.
     */
    private byte[] generateCryptoKey(long value) {
        byte[] cryptoKey = CacheHelper.computeKeyFromId(value);
        return CacheHelper.mixKeys(key, cryptoKey);
    }

    private boolean readSongHeader() throws CacheDecodeException {
        try {
            if (!checkHeader()) {
                return false;
            }

            fileLength = readSrcLength();

            // The song info length carries no prefix, so it is used as is and the info bytes are
            // skipped.
            long info = readEncodedLength(reader);
            byte[] infoBytes = new byte[(int) info];
            reader.read(infoBytes);

            int count = computeBlockCount();
            for (int i = 0; i < count; i++) {
                // Chunk lengths carry a two-digit prefix, and extractSuffix strips it to get the
                // ciphertext size.
                info = readEncodedLength(reader);
                info = extractSuffix(info);
                byte[] data = new byte[(int) info];
                reader.read(data);

                // 最后一段是SongId
                if (reader.available() == 8) {
                    break;
                }
            }

            // The writer placed songId + fileLength right after count chunk records, so it is read
            // here. Subtracting fileLength restores the ID. Example: songId 42 with fileLength
            // 5000000 was stored as 5000042.
            byte[] songIdBytes = new byte[8];
            int len = reader.read(songIdBytes);
            if (len != songIdBytes.length) {
                throw new CacheDecodeException(
                        CacheManager.GetFileCallback.DECODE_READ_SONG_ID_ERROR,
                        "Get SongId Error.");
            }
            long gapIds = LongByteConverter.fromBytes(songIdBytes);
            songId = gapIds - fileLength;

            return true;
        } catch (IOException e) {
            throw new CacheDecodeException(
                    CacheManager.GetFileCallback.DECODE_READ_SONG_ID_ERROR,
                    "Get SongId Error.");
        }
    }

    /**
     * ** 每次写入分段内容前，检查是否需要写入SongId段
     * 
     * @throws IOException
     */
    public void writeSongIdBlock() throws IOException {
        // Called before each chunk is written. Example: when computeBlockCount gives 2, chunks 0
        // and 1 are written alone and the song ID value goes just before chunk 2. A file with 2
        // chunks or fewer never reaches that index.
        int count = computeBlockCount();
        if (blockIndex == count) {
            long value = songId + fileLength;
            byte[] lengthBytes = LongByteConverter.toBytes(value);
            output.write(lengthBytes);
        }

        blockIndex++;
    }

    private void skipBlock() throws CacheDecodeException, IOException {
        // Mirrors writeSongIdBlock on the read side. It discards the 8-byte song ID value at the
        // same chunk index so the next length field lines up.
        int count = computeBlockCount();
        if (blockIndex == count) {
            readEncodedLength(reader);
        }

        blockIndex++;
    }

    /**
     * ** 获取源文件长度
     * 
     * @return long
     * @throws CacheDecodeException
     * @throws IOException
     */
    public long readSrcLength() throws CacheDecodeException, IOException {
        byte[] srcLengthBytes = new byte[8];
        int len = reader.read(srcLengthBytes);
        if (len != srcLengthBytes.length) {
            throw new CacheDecodeException(
                    CacheManager.GetFileCallback.DECODE_READ_FILE_LENGTH_ERROR,
                    "Get SrcFile Length Error.");
        }

        return LongByteConverter.fromBytes(srcLengthBytes);
    }

    /**
     * ** 写入源文件长度
     * 
     * @throws IOException
     */
    public void writeFileLength() throws IOException {
        byte[] lengthBytes = LongByteConverter.toBytes(fileLength);
        output.write(lengthBytes);
    }

    /**
     * ** 读取并解密songInfo
     * 
     * @return byte[]
     * @throws CacheDecodeException
     * @throws IOException
     */
    public byte[] readSongInfo() throws CacheDecodeException, IOException {
        long length = readEncodedLength(reader);
        // writeSongInfo writes a zero length for null info, so null comes back here.
        if (length <= 0) {
            return null;
        }

        byte[] content = new byte[(int) length];
        int len = reader.read(content);
        if (len < 0) {
            throw new CacheDecodeException(
                    CacheManager.GetFileCallback.DECODE_READ_ENCODE_BYTES_ERROR,
                    "get songinfo error");
        }

        // Song info uses the first 16 bytes of the base key, with no per-chunk part.
        byte[] songInfo = CacheHelper.decryptAes(
                CacheHelper.mixKeys(key, null), iv, content, 0, len);
        return songInfo;
    }

    /**
     * ** 加密写入songInfo
     * 
     * @param songInfo
     *            byte[]
     * @throws IOException
     */
    public void writeSongInfo(byte[] songInfo) throws IOException {
        if (null == songInfo) {
            // Only the 8-byte zero length is written, and readSongInfo reads it as no info.
            byte[] lenBytes = LongByteConverter.toBytes(0);
            output.write(lenBytes);
            return;
        }

        byte[] content = CacheHelper.encryptAes(CacheHelper.mixKeys(key, null),
                songInfo, 0, songInfo.length);
        // This is the ciphertext length. PKCS7 padding rounds the info length up to the next
        // multiple of 16, or adds 16 when it is already a multiple.
        byte[] lenBytes = LongByteConverter.toBytes(content.length);
        output.write(lenBytes);
        output.write(content);
    }

    /**
     * ** 解密缓存分段
     * 
     * @return byte[]
     * @throws CacheDecodeException
     * @throws IOException
     */
    public byte[] readDecodedBlock() throws CacheDecodeException, IOException {
        // Must run first so that the song ID value at this index is consumed before the length
        // field.
        skipBlock();

        long ids = readEncodedLength(reader);
        // Example: a stored value 818208 gives a ciphertext length of 8208 and key prefix 81.
        long len = extractSuffix(ids);
        byte[] content = new byte[(int) len];
        int writeLength = reader.read(content);
        if (writeLength <= 0) {
            throw new CacheDecodeException(
                    CacheManager.GetFileCallback.DECODE_READ_ENCODE_BYTES_ERROR,
                    "decode buffer error");
        }

        int prefix = extractPrefix(ids);
        byte[] decode = CacheHelper.decryptAes(generateCryptoKey(prefix), iv,
                content, 0, writeLength);
        if (null == decode) {
            throw new CacheDecodeException(
                    CacheManager.GetFileCallback.DECODE_READ_ENCODE_BYTES_ERROR,
                    "decode buffer error");
        }

        return decode;
    }

    /**
     * 写入加密的缓存片段
     * 
     * @param buffer
     *            byte[]
     * @param bufferSize
     *            int
     * @throws CacheEncodeException
     * @throws IOException
     */
    public void writeBlock(byte[] buffer, int bufferSize)
            throws CacheEncodeException, IOException {
        writeSongIdBlock();

        // The prefix is the first two decimal digits of the plaintext size, so 8192 gives 81. It
        // selects the chunk key and is stored with the length so the reader can rebuild the same
        // key.
        int prefix = extractPrefix(bufferSize);
        byte[] encode = CacheHelper.encryptAes(generateCryptoKey(prefix),
                buffer, 0, bufferSize);
        if (null == encode) {
            throw new CacheEncodeException(
                    CacheManager.CreateFileCallback.ENCODE_BYTES_ERROR,
                    "encode buffer error");
        }

        // Prepends the prefix as decimal digits, so ciphertext length 8208 with prefix 81 becomes
        // 818208. extractPrefix and extractSuffix split it again.
        long gapId = combinePrefix(encode.length, prefix);

        byte[] gapIdBytes = LongByteConverter.toBytes(gapId);
        output.write(gapIdBytes);
        output.write(encode);
    }

    /**
     * All 8 bytes must arrive in one read, otherwise DECODE_READ_ENCODE_BYTES_LENGTH_ERROR is
     * thrown.
     */
    private long readEncodedLength(BufferedFileReader bufferedReader)
            throws CacheDecodeException, IOException {
        byte[] bytes = new byte[8];
        int len = bufferedReader.read(bytes);
        if (len != bytes.length) {
            throw new CacheDecodeException(
                    CacheManager.GetFileCallback.DECODE_READ_ENCODE_BYTES_LENGTH_ERROR,
                    "Get EncodeBytes Length Error.");
        }

        return LongByteConverter.fromBytes(bytes);
    }

    private int extractPrefix(long enc) {
        String ids = String.valueOf(enc);
        String tmp = ids.substring(0, 2);

        return Integer.parseInt(tmp);
    }

    private long extractSuffix(long enc) {
        String ids = String.valueOf(enc);
        String tmp = ids.substring(2);

        return Long.parseLong(tmp);
    }

    private long combinePrefix(long enc, int prefix) {
        String str = String.valueOf(enc);
        return Long.parseLong(prefix + str);
    }

    /**
     * The song ID position is derived from fileLength alone, so writer and reader agree without
     * storing it. Example: fileLength 10240 with a segmentSize of 4096 gives 10 % 2 = 0, placing
     * the value before the first chunk. The max keeps the divisor at least 1 for files shorter
     * than a segment.
     */
    private int computeBlockCount() {
        long readBuffer = fileLength / 1024;
        long readFreq = Math.max(1, fileLength / CacheConstants.segmentSize());

        return (int) (readBuffer % readFreq);
    }
}
