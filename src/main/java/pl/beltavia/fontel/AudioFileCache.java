/*
 * Gives callers a readable local copy of a recording, decoding a file that has a header and
 * optionally converting it to WAVE, in a shared cache of at most ten temporary files named by call
 * uid. decryptIfNecessary reserves a slot through reserve, builds the file under temporary names,
 * then publishes it with setPrepared. Every cache path it returns carries one lock that the caller
 * must give back through release. Lock counts change only inside synchronized methods, and
 * eviction deletes the least recently reserved idle file.
 */
package pl.beltavia.fontel;

import java.io.File;
import java.util.ArrayList;

abstract class AudioFileCache {
    /**
     * Lock count -1 marks a file still being built, 0 an idle file that may be evicted, and any
     * positive value the number of callers still reading it.
     */
    static class CacheEntry {
        String path;
        int lockCount;

        CacheEntry(String path, int lock) {
            this.path = path;
            this.lockCount = lock;
        }
        boolean isLocked() {
            return lockCount != 0;
        }
        void lock() {
            lockCount++;
        }

        void markPrepared() {
            lockCount = 1;
        }
        boolean isPreparing() {
            return lockCount == -1;
        }
        void unlock() {
            // An idle (0) or preparing (-1) entry is logged instead of decremented, so an extra
            // release cannot turn an idle file into one that looks preparing.
            if (lockCount <= 0) {
                RecorderService.logError(5, "AudioFileCache", "Unlock: Lock count <=0!!! " + this.path + " (" + lockCount + ")");
            } else {
                lockCount--;
            }
        }
    }
    enum CacheStatus {Reserved, Preparing, Exists, Full};
    /**
     * Ordered from least to most recently reserved, since a hit is moved to the end and new
     * reservations are appended.
     */
    private static ArrayList<CacheEntry> entries = new ArrayList<>();

    public static AudioFileWriter.AudioFileInfo decryptIfNecessary(String path, long uid, boolean convertToWave) {
        AudioFileWriter.AudioFileInfo result = new AudioFileWriter.AudioFileInfo(path);
        if (!new File(path).exists()) {
            RecorderService.logError(5, "AudioFileCache", "DecryptIfNecessary: file does not exists: " + path);
            return result;
        }

        AudioFileWriter.AudioFileInfo info = AudioFileWriter.getFileInfo(path);
        boolean encrypted = info.hasHeader;
        boolean needToCompress = convertToWave && (info.format != AudioFileWriter.AudioFormat.WAVE);
        if (info.isEncrypted)
            AudioFileWriter.unprotectFile(info.format, path);

        // With nothing to decode or convert, the original info is returned and no cache entry is
        // reserved.
        if (!encrypted && !needToCompress)
            return info;

        if (needToCompress)
            info.format = AudioFileWriter.AudioFormat.WAVE;

        if (encrypted)
            info.hasHeader = false;

        //create cache path
        String cacheFile = "_" +
                Long.toString(uid) +
                ((encrypted && needToCompress) ? "d" : "") + ".tmp";
        // For uid 42 the cache file is "_42.tmp", or "_42d.tmp" when it is both decoded and
        // converted, so that copy does not share a slot with a decoded-only one.
        String cachePath = RecorderService.buildFilePath(cacheFile, false);

        CacheStatus status;
        // Preparing and Full sleep and retry, an interrupt ends with the bare result, Exists
        // returns the finished copy with one more lock, and Reserved leaves the loop so this
        // thread builds the file.
        do {
            status = reserve(cachePath);
            switch (status) {
                case Preparing:
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return result;
                    }
                case Full:
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return result;
                    }
                    break;
                case Exists: //it must be cached and exists here
                    info.path = cachePath;
                    return info;
            }
        } while (status == CacheStatus.Preparing || status == CacheStatus.Full);

        String decryptedPath = null;
        int tid = android.os.Process.myTid();

        boolean decrypted = false;
        if (encrypted) {
            String key = SettingsActivity.encryptionKey();

            decryptedPath = RecorderService.buildFilePath("_" + tid + "_" + Long.toString(uid) + ".tmp", false);

            if (AudioFileWriter.decodeAudioFile(path, decryptedPath, key, null) == 0)
                decrypted = true;
        }

        // Conversion reads the decoded temp file only if decoding returned 0, otherwise the
        // original; the decoded intermediate is deleted whether conversion succeeds or not.
        if (needToCompress) {
            String sourcePath = decrypted ? decryptedPath : path;
            decryptedPath = RecorderService.buildFilePath("_" + tid + "_" + Long.toString(uid) + "-2.tmp", false);

            if (AudioPlayerView.decompressFile(sourcePath, decryptedPath, true)) {
                if (decrypted) {
                    File f = new File(sourcePath);
                    f.delete();
                }
            } else if (decrypted) {
                new File(sourcePath).delete();
            }
        }

        // setPrepared moves the built file to the cache name and turns the -1 reservation into
        // this caller's lock; the delete clears the temporary name if the move left it behind.
        if (decryptedPath != null) {
            RecorderService.logDebug(5, "AudioFileCache", "DecryptIfNecessary: " + path + " cached as " + cachePath);

            setPrepared(cachePath, decryptedPath);

            File temp = new File(decryptedPath);
            temp.delete();
        }


        info.path = cachePath;

        return info;
    }

    /**
     * Unlocks every entry whose path matches; a path with no entry, such as an uncached original,
     * is ignored.
     */
    public static synchronized void release(AudioFileWriter.AudioFileInfo info) {
        //find path in cache and unlock
        for (CacheEntry entry : entries) {
            if (entry.path.equals(info.path)) {
                entry.unlock();
                RecorderService.logDebug(5, "AudioFileCache", "Releasefile from cache: " + entry.path + " (" + entry.lockCount + ")");
            }
        }
    }

    /**
     * Returns Exists with a new lock for a usable hit, Preparing while another thread builds it,
     * Full when no entry can be freed, and otherwise appends a -1 entry and returns Reserved; a
     * hit whose file is gone is dropped and treated as a miss.
     */
    private static synchronized CacheStatus reserve(String path) {
        //find path in cache
        for (int i = 0; i < entries.size(); i++) {
            CacheEntry entry = entries.get(i);
            if (!entry.path.equals(path))
                continue;

            if (entry.isPreparing()) { //it exists in cache but preparing, try again later
                RecorderService.logDebug(5, "AudioFileCache", "File is preparing: " + path);
                return CacheStatus.Preparing;
            }

            if (new File(path).exists()) {
                //lock this entry and move to the end
                entry.lock();
                entries.remove(i);
                entries.add(entry);

                RecorderService.logDebug(5, "AudioFileCache", "File in cache: " + path + " (" + entry.lockCount + ")");
                return CacheStatus.Exists;
            } else {
                RecorderService.logError(2, "AudioFileCache", "Cached file does not exists: " + path);
                entries.remove(i);
            }
            break;
        }
        //create it in cache
        if (entries.size() == 10) {
            boolean full = true;
            for (int i = 0; full && i < entries.size(); i++) {
                CacheEntry entry = entries.get(i);
                if (!entry.isLocked() && !entry.isPreparing()) {
                    //remove this file from cache
                    File f = new File(entry.path);
                    f.delete();

                    entries.remove(i);

                    full = false;
                }
            }
            if (full) {
                RecorderService.logDebug(5, "AudioFileCache", "Cache is full");
                return CacheStatus.Full;
            }
        }

        //add it as lock
        entries.add(new CacheEntry(path, -1));

        RecorderService.logDebug(5, "AudioFileCache", "Add file to cache (preparing): " + path);
        //return it directly as it locked
        return CacheStatus.Reserved;
    }

    /**
     * Moves the file at decryptedPath to cachePath, then marks the entry prepared; false means the
     * path has no entry.
     */
    private static synchronized boolean setPrepared(String cachePath, String decryptedPath) { //rename decrypted file to cached file
        //prepare cache file
        if (decryptedPath != null) {
            File source = new File(cachePath);
            File target = new File(decryptedPath);
            target.renameTo(source);
        }

        //set lock count
        for (CacheEntry entry : entries) {
            if (!entry.path.equals(cachePath))
                continue;

            entry.markPrepared();

            RecorderService.logDebug(5, "AudioFileCache", "Set file as prepared and lock: " + cachePath + " (" + entry.lockCount + ")");
            return true;
        }

        RecorderService.logError(5, "AudioFileCache", "setFileCache: file not in cache! " + cachePath);
        return false;
    }
}
