/*
 * Checks backups and deletes when the storage preference is "removable". With storage mounted and
 * a document tree granted, copies and deletes must go through the tree's provider. With no tree
 * granted, the backup must fail. With the storage state left unset, files go to primary storage.
 * StorageProvider serves document URIs from the tests' storage folder and records deletions. setUp
 * resets storage, switches the preference and installs a package whose APK is the sample;
 * backUpAlpha then backs it up from the apps tab.
 */
package right.topphoto.appbackup.restore.App_util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import right.topphoto.appbackup.restore.App_fragment.App_BackupFragment;
import right.topphoto.appbackup.restore.App_fragment.App_RestoreFragment;
import right.topphoto.appbackup.restore.App_ui.App_TabActivity;
import right.topphoto.appbackup.restore.R;
import right.topphoto.appbackup.restore.TestApps;

/** The SD-card location: backups and deletes through the granted document tree, and the fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class App_FileUtilTest {
    private File backups;

    /**
     * Android's storage documents provider, here over the tests' storage: it answers the document
     * tree URIs and calls that DocumentFile makes, with the system provider's "volume:path" ids.
     */
    public static class StorageProvider extends ContentProvider {
        static final String AUTHORITY = "test.storage.documents";
        /**
         * Every id passed to deleteDocument, in call order; it is static and nothing here clears
         * it.
         */
        static final List<String> deleted = new ArrayList<>();

        static Uri tree(String path) {
            // Example: tree("App Backup and Restore") gives a tree URI whose document id is
            // "primary:App Backup and Restore".
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
        }

        private static File file(Uri uri) {
            // Requires ids that begin with "primary:"; the rest is resolved as a path under
            // STORAGE.
            return new File(TestApps.STORAGE, DocumentsContract.getDocumentId(uri).substring("primary:".length()));
        }

        private static String id(File file) {
            // The inverse of file(): a file at STORAGE/a/b.apk gets the id "primary:a/b.apk".
            return "primary:" + TestApps.STORAGE.toPath().relativize(file.toPath());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            File file = file(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            // A URI ending in "children" lists the document's children; any other URI describes
            // the document itself as one row.
            for (File row : "children".equals(uri.getLastPathSegment()) ? file.listFiles() : new File[]{file}) {
                // Only three columns are filled; the row builder skips any name not in the
                // requested projection.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(row)).add(Document.COLUMN_DISPLAY_NAME, row.getName())
                        .add(Document.COLUMN_MIME_TYPE, row.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            Bundle out = new Bundle();
            if (method.equals("android:createDocument")) {
                // Only a URI for the new child is returned; the file itself appears when openFile
                // opens it for writing.
                File created = new File(file(uri), extras.getString(Document.COLUMN_DISPLAY_NAME));
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id(created)));
            } else if (method.equals("android:deleteDocument")) {
                // The id is recorded before the file is removed, so tests can check which document
                // was deleted.
                deleted.add(DocumentsContract.getDocumentId(uri));
                file(uri).delete();
            }
            // Returned empty for any other method.
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A write mode such as "w" creates and truncates the file, so createDocument followed
            // by openFile yields the backup copy.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        backups = TestApps.freshBackupFolder();
        // Selects removable storage before any activity starts, so every test here takes that
        // path.
        new App_SharedPreferenceStorage(RuntimeEnvironment.getApplication()).change("removable");
        // Not flagged as system; backUpAlpha takes it to be row 0 of the apps tab.
        TestApps.install("com.example.alpha", "Alpha", "1.0", false);
    }

    private static void backUpAlpha(App_TabActivity activity) {
        TestApps.openSheet(TestApps.fragment(activity, App_BackupFragment.class), 0).findViewById(R.id.ll_backup).performClick();
        // startApp's executor posts the backup work to the main looper, so idling lets it finish
        // before the caller checks the file.
        TestApps.idle();
    }

    @Test
    public void sdCardBackupAndDeleteGoThroughTheGrantedTree() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the provider under AUTHORITY so the app's document calls reach it.
        Robolectric.buildContentProvider(StorageProvider.class).create(StorageProvider.AUTHORITY);
        // Stores the backup folder's tree and the storage root's tree as the granted URIs; the
        // other arguments stay empty.
        new App_SharedPreferenceUri(RuntimeEnvironment.getApplication()).createUriDIR(
                StorageProvider.tree("App Backup and Restore").toString(), "", "", StorageProvider.tree("").toString(), "");
        App_TabActivity activity = TestApps.startApp();

        backUpAlpha(activity);
        File backup = new File(backups, "Alpha_1.0.apk");
        // The backup must be a byte-for-byte copy of the sample APK, written through openFile.
        assertArrayEquals(Files.readAllBytes(TestApps.SAMPLE_APK.toPath()), Files.readAllBytes(backup.toPath()));

        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
        TestApps.openSheet(TestApps.fragment(activity, App_RestoreFragment.class), 0).findViewById(R.id.ll_delete).performClick();
        assertFalse(backup.exists());
        // Shows that the delete went through the provider and not through a plain file delete.
        assertTrue(StorageProvider.deleted.contains("primary:App Backup and Restore/Alpha_1.0.apk"));
    }

    @Test
    public void sdCardBackupWithoutAGrantedTreeFails() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted but no tree is granted, so the backup must fail with a toast and
        // write nothing.
        backUpAlpha(TestApps.<App_TabActivity>startApp());

        assertEquals("App backup failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, backups.list().length);
    }

    @Test
    public void withoutAnSdCardBackupsAndTheListUsePrimaryStorage() throws Exception {
        // Unlike the tests above, the storage state is not set here.
        App_TabActivity activity = TestApps.startApp();
        backUpAlpha(activity);

        assertTrue(new File(backups, "Alpha_1.0.apk").exists());
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
        assertEquals("Alpha_1.0.apk", TestApps.fragment(activity, App_RestoreFragment.class).rAdapter.getItem(0).getName());
    }
}
