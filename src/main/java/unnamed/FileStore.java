/*
 * Writes and reads whole byte arrays as files, either in a named app-private directory taken from
 * the Context or in a given directory. A write replaces the file's contents. A read sizes its
 * buffer from available(), makes a single read call, and logs a short read instead of failing. Any
 * IOException during reading or closing is logged and rethrown as FileNotFoundException, so
 * callers handle one checked exception type.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileStore {

    /**
     * Creating one throwaway instance at class load yields the tag "FileStore", which all of the
     * read-side logging uses.
     */
    private static final String logTag = CommonUtils.objectSimpleName(new FileStore());

    public static void writeToAppDir(Context context, String dirname, String filename, byte[] data)
            throws IOException {
        // Context.getDir returns the named directory private to the app and creates it if it does
        // not exist.
        File dir = context.getDir(dirname, Context.MODE_PRIVATE);
        writeFile(dir, filename, data);
    }

    public static void writeFile(File dir, String filename, byte[] data) throws IOException {
        File file = new File(dir, filename);
        FileOutputStream out = null;
        try {
            // Without the append flag, FileOutputStream truncates an existing file, so the file
            // ends up holding exactly data.
            out = new FileOutputStream(file);
            out.write(data);
        } finally {
            // out stays null if opening fails, so close runs only on an opened stream. A close
            // failure propagates as IOException.
            if (out != null) {
                out.close();
            }
        }
    }

    public static byte[] readFromAppDir(Context context, String dirname, String filename)
            throws FileNotFoundException {
        File dir = context.getDir(dirname, Context.MODE_PRIVATE);
        return readFile(dir, filename);
    }

    /**
     * Returns null for an empty file. A missing or unreadable file comes out as a
     * FileNotFoundException.
     */
    public static byte[] readFile(File dir, String filename) throws FileNotFoundException {
        File file = new File(dir, filename);
        byte[] data = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // available() stands in for the file length. A single read follows; if it returns
            // fewer bytes, the rest of the array stays zero and only a log line with the count
            // records it.
            int length = in.available();
            if (length > 0) {
                data = new byte[length];
                int bytesRead = in.read(data);
                if (bytesRead != length) {
                    Logger.LOG.beginThreadBlock(logTag)
                            .appendCode(679)
                            .appendInt(bytesRead).newLine();
                }
            }
        } catch (IOException e) {
            Logger.LOG.beginThreadBlock(logTag).appendThrowable(e);
            // Keeping the original message and stack trace means the converted exception still
            // points at the real failure.
            FileNotFoundException e1 = new FileNotFoundException(e.getMessage());
            e1.setStackTrace(e.getStackTrace());
            // sneakyThrow never returns; the throw only satisfies the compiler's flow analysis.
            throw sneakyThrow(e1);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.LOG.beginThreadBlock(logTag).appendThrowable(e);
                    FileNotFoundException e1 = new FileNotFoundException(e.getMessage());
                    e1.setStackTrace(e.getStackTrace());
                    throw sneakyThrow(e1);
                }
            }
        }
        return data;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
