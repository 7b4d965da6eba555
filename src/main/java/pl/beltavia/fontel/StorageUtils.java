package pl.beltavia.fontel;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import androidx.core.content.ContextCompat;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The places the archive can live: the app's internal storage (private to the app) and the app's
 * folder on each mounted shared or removable volume.
 */
public class StorageUtils {

    public static class StorageVolume {
        /** The folder the archive goes in on this volume. */
        public String path;
        /** The volume's mount point, where its free space is measured; null for internal storage. */
        public String mountPoint;
        public boolean removable;

        StorageVolume(String path, String mountPoint, boolean removable) {
            this.path = path;
            this.mountPoint = mountPoint;
            this.removable = removable;
        }

        /** The name the user knows the volume by. */
        public String getDescription(Context context) {
            if (mountPoint == null)
                return context.getString(R.string.storage_internal);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                // getStorageVolume returns null for a path on no known volume, and the generic
                // label is used then.
                android.os.storage.StorageVolume volume = sm != null ? sm.getStorageVolume(new File(path)) : null;
                if (volume != null)
                    return volume.getDescription(context);
            }
            return context.getString(removable ? R.string.storage_removable : R.string.storage_shared);
        }
    }

    /**
     * Internal storage first, then the app's folder on each mounted external volume (the
     * primary shared one before removable ones, as the system lists them).
     */
    public static List<StorageVolume> getStorageVolumes(Context context) {
        List<StorageVolume> list = new ArrayList<>();
        File internal = context.getFilesDir();
        // Internal storage has no mount point; that is what getDescription keys on.
        if (internal != null)
            list.add(new StorageVolume(internal.getAbsolutePath(), null, false));

        // Entries are null for volumes not currently available. Those and unmounted ones are
        // skipped.
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        for (File dir : dirs) {
            if (dir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir)))
                continue;
            String path = dir.getAbsolutePath();
            // The mount point is what precedes "/Android/data/". For example,
            // "/storage/emulated/0/Android/data/pkg/files" gives "/storage/emulated/0". Without
            // that part, or with it at index 0, the whole path is used.
            int androidDir = path.indexOf("/Android/data/");
            String mountPoint = androidDir > 0 ? path.substring(0, androidDir) : path;
            boolean removable;
            try {
                // isExternalStorageRemovable throws for a path on no known volume. In that case
                // the first external folder counts as not removable and later ones as removable,
                // provided internal storage was listed.
                removable = Environment.isExternalStorageRemovable(dir);
            } catch (IllegalArgumentException e) {
                removable = list.size() > 1;
            }
            list.add(new StorageVolume(path, mountPoint, removable));
        }
        return list;
    }

    /**
     * Whether path lies in the app's internal storage, where other apps cannot read it.
     */
    public static boolean isInternalPath(Context context, String path) {
        // Canonical paths resolve links and "..", so a path reaching the same files through a link
        // still counts.
        String target = canonical(new File(path));
        File dataDir = ContextCompat.getDataDir(context);
        File filesDir = context.getFilesDir();
        return isUnder(target, dataDir) || isUnder(target, filesDir);
    }

    /**
     * Copies the file's bytes; false when it cannot be read or written. A file copied onto itself
     * (a temp copy handed to playOrOpenFile again) is left as it is.
     */
    public static boolean copyFile(File from, File to) {
        // Opening the output would truncate a file that is also the input, so no copy is made; the
        // result says whether the file exists.
        if (canonical(from).equals(canonical(to)))
            return from.isFile();
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            RecorderService.logError(1, "StorageUtils", "copyFile: " + e.getMessage());
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /** Closes a file or stream that may be null; a failure to close is logged. */
    public static void close(Closeable file) {
        if (file == null)
            return;
        try {
            file.close();
        } catch (IOException e) {
            RecorderService.logError(1, "StorageUtils", "close: " + e.getMessage());
        }
    }

    private static boolean isUnder(String target, File dir) {
        if (dir == null)
            return false;
        String root = canonical(dir);
        // The trailing "/" keeps out a sibling with a longer name: root "/a/files" does not
        // contain "/a/files2/x".
        return target.equals(root) || target.startsWith(root.endsWith("/") ? root : root + "/");
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
