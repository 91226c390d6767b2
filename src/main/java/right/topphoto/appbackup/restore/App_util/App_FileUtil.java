/*
 * Routes file deletion and APK copies through a user-granted document tree, for removable storage.
 * deleteFile maps the file's path onto the tree with findDocument and falls back to java.io when
 * it cannot. copyFile works only through the tree and reports failure instead of falling back.
 * Both take the tree URI from the caller.
 */
package right.topphoto.appbackup.restore.App_util;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import right.topphoto.appbackup.restore.App_sdCard.App_SdCardUtility;

/**
 * Copies and deletes that also reach removable storage, where java.io may not write: there they
 * go through the document tree that the user granted, whose URI App_SharedPreferenceUri holds.
 */
public class App_FileUtil {

    /**
     * Deletes file through the document at its path under treeUri. Where treeUri gives no such
     * document (empty, or another folder), java.io deletes it. isDirectory says whether the
     * document must be a folder or a plain file. Returns whether it was deleted.
     */
    public static boolean deleteFile(File file, boolean isDirectory, Context context, Uri treeUri) {
        try {
            DocumentFile document = findDocument(file, context, treeUri);
            // A document of the wrong kind, such as a folder where a file was expected, is not
            // deleted through the tree; java.io then tries the path.
            if (document != null && document.isDirectory() == isDirectory) {
                return document.delete();
            }
        } catch (Exception e) {
            // Not a usable tree URI, such as an empty one: java.io deletes it below.
        }
        return file.delete();
    }

    /**
     * Copies the file at sourcePath into the folder that treeUri names, as fileName, replacing a
     * file of that name. Returns false on any failure, such as an empty or revoked URI.
     */
    public static boolean copyFile(String sourcePath, String fileName, Uri treeUri, Context context) {
        try {
            DocumentFile folder = DocumentFile.fromTreeUri(context, treeUri);
            DocumentFile target = folder.findFile(fileName);
            if (target == null) {
                // Made only when no file of that name exists, so a second copy writes over the
                // first.
                target = folder.createFile("application/vnd.android.package-archive", fileName);
            }
            try (InputStream in = new FileInputStream(sourcePath);
                 OutputStream out = context.getContentResolver().openOutputStream(target.getUri(), "wt")) {
                byte[] buf = new byte[8192];
                int len;
                // read gives -1 at the end; the try block closes both streams even when a write
                // fails.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The document for file under treeUri, or null. Like the system's storage provider, the tree's
     * document id is "volume:path", the path relative to the storage root (getSdPath).
     */
    private static DocumentFile findDocument(File file, Context context, Uri treeUri) {
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        // With getSdPath "/storage/emulated/0/" and tree id "primary:AppBackup", treePath is
        // "/storage/emulated/0/AppBackup". A tree id with no colon keeps the whole id, since
        // indexOf gives -1 and substring starts at 0.
        String treePath = App_SdCardUtility.getSdPath() + treeId.substring(treeId.indexOf(':') + 1);
        String path = file.getAbsolutePath();
        if (!path.startsWith(treePath)) return null;
        DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
        // For ".../AppBackup/x.apk" the rest "/x.apk" splits into "" and "x.apk". The empty part
        // is skipped, so x.apk is looked up in the tree's root. A path equal to treePath gives the
        // root itself.
        for (String name : path.substring(treePath.length()).split("/")) {
            if (name.isEmpty()) continue;
            document = document.findFile(name);
            if (document == null) return null;
        }
        return document;
    }
}
