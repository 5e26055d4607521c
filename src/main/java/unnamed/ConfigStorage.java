/*
 * Enum singleton that loads three fixed configuration files from the Android asset folder as raw
 * bytes, optionally from a subfolder. setBasePath sets the prefix used by every later read, so it
 * has to run before readSdkConfig, readAppConfig or readTrustedCerts for the subfolder to apply.
 * Each read opens the asset through the context held by AppContext and returns its whole content.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;

import com.selrira.midapp.ast.sdk.comm.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public enum ConfigStorage {
    INSTANCE;

    /**
     * Empty means the assets root; otherwise it is the folder name plus a slash, e.g. "cfg" is
     * stored as "cfg/", so readSdkConfig then opens "cfg/sdk_config.xml".
     */
    private String basePath = "";

    /**
     * Reads the asset until end of stream; a size different from the one reported by available()
     * is logged.
     */
    private static byte[] readAsset(String fileName) throws IOException {
        Context context = AppContext.INSTANCE.getContext();
        AssetManager am = context.getResources().getAssets();
        InputStream is = am.open(fileName);
        int avail = is.available();
        // available() only sizes the first buffer, at least 32 bytes; the loop below reads until
        // end of stream whatever it reported.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(avail, 32));
        byte[] chunk = new byte[4096];
        int n;
        while ((n = is.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        byte[] buf = out.toByteArray();
        int bytesRead = buf.length;
        if (bytesRead != avail) {
            Logger.LOG.beginThreadBlock("ConfigStorage").appendCode(665).appendInt(bytesRead).newLine();
        }
        is.close();
        return buf;
    }

    public static ConfigStorage getInstance() {
        return INSTANCE;
    }

    // path relative to assets/ folder
    public final void setBasePath(String path) {
        // Null and empty both reset to the root, so read methods can always concatenate the file
        // name directly.
        if (path == null || path.length() == 0) {
            basePath = "";
        } else {
            basePath = path + "/";
        }

        Logger.LOG.beginThreadBlock("ConfigStorage").appendCode(666).appendText(path).appendCode(667).newLine();
    }

    public final byte[] readSdkConfig() throws IOException {
        return readAsset(basePath + "sdk_config.xml");
    }

    public final byte[] readAppConfig() throws IOException {
        return readAsset(basePath + "app_config.xml");
    }

    public final byte[] readTrustedCerts() throws IOException {
        return readAsset(basePath + "trusted_certs.pem");
    }
}
