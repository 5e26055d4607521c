/*
 * Keeps per-user credential files in the app's private "files" directory and an in-memory map from
 * certificate subject common name to that user's directory. Each user gets a directory with a
 * random UUID name holding "data1", the certificate bytes, and "data2", the private key encrypted
 * with a challenge. The constructor, run once through InstanceHolder, first moves flat files found
 * directly in the files directory into a per-user directory and then rebuilds the map by parsing
 * every subdirectory's certificate. The public methods then work through that map, while device
 * names live separately in shared preferences under "DEVICE_NAME" plus the subject name.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrira.midapp.ast.sdk.comm.AppContext;
import com.selrira.midapp.ast.sdk.comm.CommException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;

public class UserDataStore {
    private static final String tag = CommonUtils.classSimpleName(UserDataStore.class);

    /**
     * Maps subject common name to UUID directory name. The constructor replaces it with the result
     * of loadUsers, so after construction it lists only directories whose certificate could be
     * read and parsed.
     */
    private HashMap<String, String> userToDir = new HashMap<String, String>();

    public UserDataStore() {
        // First step: files named public.certificate and key directly in the files directory are
        // copied to data1 and data2 there. The originals are deleted only when both existed, so a
        // lone file stays and is copied again each time the store is constructed.
        try {
            File prefDir = AppContext.INSTANCE.getContext().getDir("files", Context.MODE_PRIVATE);
            File oldPubCert = new File(prefDir, "public.certificate");
            File oldKey = new File(prefDir, "key");

            Logger.LOG.beginThreadBlock(tag).appendText("Data migration for ").appendText(oldPubCert.getName()).appendCode(659).appendBoolean(oldPubCert.exists()).newLine();   //$NON-NLS-1$
            Logger.LOG.beginThreadBlock(tag).appendText("Data migration for ").appendText(oldKey.getName()).appendCode(660).appendBoolean(oldKey.exists()).newLine();   //$NON-NLS-1$

            if (oldPubCert.exists()) {
                byte[] oldPubCertData = FileStore.readFromAppDir(AppContext.INSTANCE.getContext(),
                        "files", "public.certificate"); //$NON-NLS-1$ //$NON-NLS-2$
                FileStore.writeToAppDir(AppContext.INSTANCE.getContext(), "files", "data1",
                        oldPubCertData); //$NON-NLS-1$ //$NON-NLS-2$
            }

            if (oldKey.exists()) {
                byte[] oldKeyData = FileStore.readFromAppDir(AppContext.INSTANCE.getContext(), "files", "key"); //$NON-NLS-1$ //$NON-NLS-2$
                FileStore.writeToAppDir(AppContext.INSTANCE.getContext(), "files", "data2", oldKeyData); //$NON-NLS-1$ //$NON-NLS-2$
            }

            if (oldPubCert.exists() && oldKey.exists()) {
                oldPubCert.delete();
                oldKey.delete();
            }
        } catch (Exception e) {
            // A failure in the first step is logged and swallowed, so the second step and user
            // loading still run.
            Logger.LOG.beginThreadBlock(tag).appendCode(661).appendThrowable(e).newLine();   //$NON-NLS-1$
        }

        boolean migrateData = false;

        // Second step: flat data1 or data2 files, including the ones just copied, mark a single
        // existing user whose files are moved into one new UUID directory.
        File prefsDir = AppContext.INSTANCE.getContext().getDir("files", Context.MODE_PRIVATE);
        File data1 = new File(prefsDir, "data1"); //$NON-NLS-1$
        File data2 = new File(prefsDir, "data2"); //$NON-NLS-1$

        if (data1.exists() || data2.exists()) {
            migrateData = true;
        }

        if (!migrateData) {
            Logger.LOG.beginThreadBlock(tag).appendText("Data migration for SingleUser: false").newLine();   //$NON-NLS-1$
        } else {
            try {
                File dir = createUserDir();
                Logger.LOG.beginThreadBlock(tag).appendText("Data migration for SingleUser: ").appendText(dir.getPath()).newLine();   //$NON-NLS-1$

                // Each file is read, written into the new directory and only then deleted from the
                // flat location; if the read or write throws, the flat file stays and the
                // exception is logged below.
                if (data1.exists()) {
                    byte[] certData = FileStore.readFromAppDir(AppContext.INSTANCE.getContext(), "files",
                            "data1"); //$NON-NLS-1$ //$NON-NLS-2$
                    FileStore.writeFile(dir, "data1", certData); //$NON-NLS-1$
                    data1.delete();
                }

                if (data2.exists()) {
                    byte[] keyData = FileStore.readFromAppDir(AppContext.INSTANCE.getContext(), "files",
                            "data2"); //$NON-NLS-1$ //$NON-NLS-2$
                    FileStore.writeFile(dir, "data2", keyData); //$NON-NLS-1$
                    data2.delete();
                }
            } catch (Exception e) {
                Logger.LOG.beginThreadBlock(tag).appendCode(662).appendThrowable(e).newLine(); 
            }
        }

        // Runs after both steps so that a directory created by the move is included in the map.
        userToDir = loadUsers();
    }

    /**
     * The instance is built by InstanceHolder's static initializer on first access, so
     * construction and the file moves happen once per process.
     */
    public static synchronized UserDataStore getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns the name saved for the subject, or an empty string when none is saved. A non-string
     * value stored under the key raises CommException with the wrong-preference-type code.
     */
    public static String getDeviceName(ErrorSource errorSource, String subjectName) throws CommException {
        SharedPreferences mySharedPrefs = AppContext.INSTANCE.getContext().getSharedPreferences(
                "AstSdkDataStorage", Context.MODE_PRIVATE); //$NON-NLS-1$

        try {
            String deviceName = mySharedPrefs.getString("DEVICE_NAME" + subjectName, ""); //$NON-NLS-1$

            return deviceName;
        } catch (ClassCastException e) {
            throw new CommException(errorSource, AppSdkErrorCode.ERROR_DEVICE_NAME_WRONG_PREFERENCE_TYPE.getCode());
        }
    }

    /**
     * Parses the subject distinguished name, takes the value of its first CN attribute as text via
     * IETFUtils, then strips backslash escapes for = + < > # ; , and a doubled backslash, e.g.
     * "A\,B" becomes "A,B".
     */
    private static String subjectName(X509Certificate cert) {
        X500Principal principal = cert.getSubjectX500Principal();
        X500Name subject = new X500Name(principal.getName());
        String name = IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue());

        if (name == null) {
            return null;
        }

        String replacements[][] = new String[][] { { "\\=", "=" }, { "\\+", "+" }, { "\\<", "<" }, { "\\>", ">" }, //$NON-NLS-1$
                                                                                                                  //$NON-NLS-2$
                                                                                                                  //$NON-NLS-3$
                                                                                                                  //$NON-NLS-4$
                                                                                                                  //$NON-NLS-5$
                                                                                                                  //$NON-NLS-6$
                { "\\#", "#" }, { "\\;", ";" }, { "\\,", "," }, { "\\\\", "\\" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        // Replacements run in array order, so a doubled backslash is reduced last, after the other
        // escapes have been undone.
        for (String[] rep : replacements) {
            name = name.replace(rep[0], rep[1]);
        }

        return name;
    }

    public static String subjectNameOf(byte[] certificate) throws IOException, CertificateException {
        X509Certificate x509cert = CryptoUtils.parseCertificate(certificate);
        String subjectName = subjectName(x509cert);

        return subjectName;
    }

    /**
     * The key is "DEVICE_NAME" plus the certificate's unescaped CN, the same key getDeviceName
     * reads and removeDeviceName removes; commit writes synchronously before returning.
     */
    public static void saveDeviceName(String deviceName, X509Certificate cert) throws IOException, CertificateException {
        String subjectName = subjectName(cert);

        SharedPreferences mySharedPrefs = AppContext.INSTANCE.getContext().getSharedPreferences(
                "AstSdkDataStorage", Context.MODE_PRIVATE); //$NON-NLS-1$
        SharedPreferences.Editor e = mySharedPrefs.edit();

        e.putString("DEVICE_NAME" + subjectName, deviceName);
        e.commit();
    }

    /**
     * Draws random UUIDs until one names no existing entry in the files directory, then creates
     * that directory; if mkdir fails an IOException is thrown.
     */
    private static File createUserDir() throws IOException {
        File prefdir = AppContext.INSTANCE.getContext().getDir("files", Context.MODE_PRIVATE);

        String userdir;
        File dir;

        do {
            userdir = UUID.randomUUID().toString();
            dir = new File(prefdir, userdir);
        } while (dir.exists());

        if (!dir.mkdir()) {
            throw new IOException("Cannot create " + dir.getName()); //$NON-NLS-1$
        }

        return dir;
    }

    /**
     * Lists the subdirectories of the files directory, reads each one's data1 and maps its parsed
     * subject name to the directory name. FileNotFoundException skips a directory without logging,
     * while other read errors and certificate errors are logged and that directory is skipped. If
     * two directories carry the same subject, the one listed later replaces the earlier entry.
     */
    private static HashMap<String, String> loadUsers() {
        File prefsDir = AppContext.INSTANCE.getContext().getDir("files", Context.MODE_PRIVATE);
        File[] userDirs = prefsDir.listFiles(new DirectoryFilter());
        HashMap<String, String> users = new HashMap<String, String>();
        X509Certificate x509cert = null;

        for (File dir : userDirs) {
            try {
                byte[] certData = FileStore.readFile(dir, "data1"); //$NON-NLS-1$
                x509cert = CryptoUtils.parseCertificate(certData);

                String subjectName = subjectName(x509cert);
                users.put(subjectName, dir.getName());
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                Logger.LOG.beginThreadBlock(tag).appendCode(663).appendText(dir.getName()).appendThrowable(e).newLine(); //$NON-NLS-1$
            } catch (CertificateException e) {
                Logger.LOG.beginThreadBlock(tag).appendCode(664).appendText(dir.getName()).appendThrowable(e).newLine(); //$NON-NLS-1$
            }
        }

        return users;
    }

    /**
     * Deletes data1, then data2, then the directory itself, logging each result. File.delete on a
     * directory succeeds only when it is empty, so any other file inside keeps the directory in
     * place.
     */
    private static void deleteUserDir(String userdir) {
        File prefdir = AppContext.INSTANCE.getContext().getDir("files", Context.MODE_PRIVATE);
        File dir = new File(prefdir, userdir);
        File file = new File(dir, "data1"); //$NON-NLS-1$
        boolean deleted = file.delete();

        Logger.LOG.beginThreadBlock(tag).appendText(file.getAbsolutePath()).appendCode(656).appendBoolean(deleted).newLine(); //$NON-NLS-1$

        file = new File(dir, "data2"); //$NON-NLS-1$
        deleted = file.delete();

        Logger.LOG.beginThreadBlock(tag).appendText(file.getName()).appendCode(657).appendBoolean(deleted).newLine(); //$NON-NLS-1$

        deleted = dir.delete();

        Logger.LOG.beginThreadBlock(tag).appendText(dir.getName()).appendCode(658).appendBoolean(deleted).newLine(); //$NON-NLS-1$ 
    }

    private static void removeDeviceName(String subjectName) {
        SharedPreferences mySharedPrefs = AppContext.INSTANCE.getContext().getSharedPreferences(
                "AstSdkDataStorage", Context.MODE_PRIVATE); //$NON-NLS-1$
        SharedPreferences.Editor e = mySharedPrefs.edit();

        e.remove("DEVICE_NAME" + subjectName);
        e.commit();
    }

    /**
     * The certificate is parsed before anything is written, so an unparsable certificate throws
     * before a directory is created. Then data1 gets the raw certificate and data2 the private
     * key's encoded bytes, encrypted with CryptoUtils.KEY_CIPHER using the challenge.
     */
    public final void addUser(byte[] certificate, KeyPair keyPair, byte[] challenge)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, CertificateException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        X509Certificate x509cert = CryptoUtils.parseCertificate(certificate);
        String subjectName = subjectName(x509cert);

        File userDir = createUserDir();
        FileStore.writeFile(userDir, "data1", certificate); //$NON-NLS-1$

        byte[] keyData = keyPair.getPrivate().getEncoded();
        byte[] encKeyData = CryptoUtils.encrypt(challenge, CryptoUtils.KEY_CIPHER, keyData);

        FileStore.writeFile(userDir, "data2", encKeyData); //$NON-NLS-1$
        // An existing entry for the same subject is replaced and its old directory removed.
        String oldDir = userToDir.put(subjectName, userDir.getName());
        if (oldDir != null && !oldDir.equals(userDir.getName())) {
            deleteUserDir(oldDir);
        }
    }

    public final byte[] readCertificate(String who) throws FileNotFoundException {
        // Unknown subject names raise FileNotFoundException "invalid user" before any file is
        // touched.
        String userDir = userToDir.get(who);
        if (userDir == null) {
            throw new FileNotFoundException("invalid user"); //$NON-NLS-1$
        }
        File prefDir = AppContext.INSTANCE.getContext().getDir("files", Context.MODE_PRIVATE);
        File dir = new File(prefDir, userDir);

        byte[] data = FileStore.readFile(dir, "data1"); //$NON-NLS-1$
        Logger.LOG.beginThreadBlock(tag).appendCode(650).appendInt(data.length).appendCode(651).appendText(dir.getName()).appendCode(652).appendText("data1").newLine();   //$NON-NLS-1$
        return data;
    }

    public final List<String> listUsers() {
        // Returns a new list of the subject names, so changing it does not touch the map; the
        // order follows HashMap iteration and is unspecified.
        return new LinkedList<String>(userToDir.keySet());
    }

    /**
     * Same lookup as readCertificate but returns data2, the encrypted key bytes as addUser wrote
     * them.
     */
    public final byte[] readKey(String who) throws FileNotFoundException {
        String userDir = userToDir.get(who);
        if (userDir == null) {
            throw new FileNotFoundException("invalid user"); //$NON-NLS-1$
        }
        File prefDir = AppContext.INSTANCE.getContext().getDir("files", Context.MODE_PRIVATE);
        File dir = new File(prefDir, userDir);

        byte[] data = FileStore.readFile(dir, "data2"); //$NON-NLS-1$
        Logger.LOG.beginThreadBlock(tag).appendCode(653).appendInt(data.length).appendCode(654).appendText(dir.getName()).appendCode(655).appendText("data2").newLine();   //$NON-NLS-1$
        return data;
    }

    public final void deactivateUser(String userId) throws CommException {
        // userId == null removes all users
        if (userId != null) {
            // An unknown id raises CommException with DEACTIVATE_USERID_NOT_EXISTS; otherwise the
            // files, the map entry and the saved device name are removed in that order.
            if (userToDir.get(userId) == null) {
                throw new CommException(ErrorSource.SDK_API_MODEL,
                        SdkErrorCode.DEACTIVATE_USERID_NOT_EXISTS.getCode());
            }

            deleteUserDir(userToDir.get(userId));
            userToDir.remove(userId);
            removeDeviceName(userId);
        } else {
            // The loop only reads the map and clear runs after it, so no entry is removed while
            // the entry set is being iterated.
            for (Map.Entry<String, String> e : userToDir.entrySet()) {
                deleteUserDir(e.getValue());
                removeDeviceName(e.getKey());
            }

            userToDir.clear();
        }
    }

    /**
     * The JVM initializes this class once, on first access to instance, which makes getInstance
     * create the store only once even when called from several threads.
     */
    public static final class InstanceHolder {
        static UserDataStore instance = new UserDataStore();
    }

    /**
     * Accepts only directories, so plain files in the files directory, such as flat data1 or
     * data2, are never loaded as users.
     */
    static final class DirectoryFilter implements FileFilter {

        @Override
        public final boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    }
}
