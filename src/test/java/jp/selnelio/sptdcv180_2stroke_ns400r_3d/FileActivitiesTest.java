/*
 * These tests drive the save, load and file-list screens against files under SP_TDC on external
 * storage. A save goes from the main screen to FileSaveActivity, a typed name and a confirmation
 * tagged "savechack". A load goes to FileLoadActivity, with an optional pass through
 * FileListActivity to pick a name. The checks cover the written CSV, the EditMap flag in Globals,
 * the toasts shown on failure, and a pending confirmation that survives the screen being
 * recreated.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.List;

public class FileActivitiesTest extends AppRun {

    private static void name(Activity screen, String name) {
        ((EditText) screen.findViewById(R.id.edit00)).setText(name);
    }

    @Test
    public void fileSaveWritesTheSettingsAndAsksBeforeOverwriting() throws Exception {
        // EditMap is set beforehand so a successful save can be seen to clear it.
        global.EditMap = true;
        global.mSettingData.RevLimit = 8800;
        click(main, R.id.button07);
        FileSaveActivity save = started(main, FileSaveActivity.class).get();
        name(save, "MINE");
        click(save, R.id.button01);
        // The first save under a name asks the plain question. Confirming it writes the file and
        // finishes the screen.
        assertEquals("MINEに保存しますか？", confirm(save, "savechack"));
        assertTrue(save.isFinishing());
        assertFalse(global.EditMap);
        List<String> lines = Files.readAllLines(storage("SP_TDC/MINE.csv").toPath());
        // The settings CSV has 21 lines, and the third line holds RevLimit, here 8800.
        assertEquals(21, lines.size());
        assertEquals("8800", lines.get(2));

        // Saving under the same name again finds the existing file, so the question turns into the
        // overwrite question.
        click(main, R.id.button07);
        save = started(main, FileSaveActivity.class).get();
        name(save, "MINE");
        click(save, R.id.button01);
        assertEquals("MINEは既に存在します.上書きしますか？", confirm(save, "savechack"));
    }

    @Test
    public void aFailedSaveIsSaidAndKeepsTheEditFlags() throws Exception {
        // A plain file named SP_TDC stands where the folder would go, so the folder cannot be made
        // there and the save fails.
        assertTrue(storage("SP_TDC").createNewFile());   // a file where the folder should be
        global.EditMap = true;
        click(main, R.id.button07);
        FileSaveActivity save = started(main, FileSaveActivity.class).get();
        name(save, "MINE");
        click(save, R.id.button01);
        confirm(save, "savechack");
        assertEquals("保存できませんでした.", ShadowToast.getTextOfLatestToast());
        // On failure the screen stays open and EditMap stays true, so the edits are not marked as
        // saved.
        assertFalse(save.isFinishing());
        assertTrue(global.EditMap);
    }

    @Test
    public void theConfirmationOutlivesARecreatedScreen() {
        click(main, R.id.button07);
        ActivityController<FileSaveActivity> controller = started(main, FileSaveActivity.class);
        name(controller.get(), "MINE");
        click(controller.get(), R.id.button01);
        // recreate destroys the activity and builds a new one. The dialog fragment comes back with
        // it, and its OK still saves the file and finishes the new instance.
        FileSaveActivity save = controller.recreate().get();
        assertEquals("MINEに保存しますか？", confirm(save, "savechack"));
        assertTrue(save.isFinishing());
        assertTrue(storage("SP_TDC/MINE.csv").exists());
    }

    @Test
    public void fileLoadReadsThePickedFile() throws Exception {
        storage("SP_TDC").mkdirs();
        global.mSettingData.RevLimit = 7700;
        // OLD.csv is saved with RevLimit 7700, and then the live value is set to 10000, so a
        // successful load shows as a return to 7700.
        global.SettingFileSave(storage("SP_TDC/OLD.csv").getPath());
        global.mSettingData.RevLimit = 10000;
        click(main, R.id.button06);
        Activity load = started(main, FileLoadActivity.class).get();
        click(load, R.id.button00);
        Activity list = started(load, FileListActivity.class).get();
        // Row 0 is expected to be OLD, as the check on edit00 below confirms.
        pickItem(list, 0);
        returnTo(load, list);
        assertEquals("OLD", text(load, R.id.edit00));
        click(load, R.id.button01);
        assertTrue(load.isFinishing());
        assertEquals(7700, global.mSettingData.RevLimit);
    }

    @Test
    public void missingFileIsSaidAndNothingLoads() {
        global.mSettingData.RevLimit = 10000;
        click(main, R.id.button06);
        Activity load = started(main, FileLoadActivity.class).get();
        // The name is typed straight into the field without going through the list, and it names a
        // file that does not exist.
        name(load, "NONE");
        click(load, R.id.button01);
        assertEquals("ファイルがありません.", ShadowToast.getTextOfLatestToast());
        assertFalse(load.isFinishing());
        assertEquals(10000, global.mSettingData.RevLimit);
    }

    @Test
    public void fileListsOfAnAbsentFolderAreEmpty() {
        // Without the folder, neither list screen sets an adapter, and both leave the result at
        // RESULT_CANCELED.
        assertFalse(storage("SP_TDC").exists());
        Activity files = Robolectric.buildActivity(FileListActivity.class).setup().get();
        Activity logs = Robolectric.buildActivity(LogFileListActivity.class).setup().get();
        for (Activity list : new Activity[]{files, logs}) {
            assertNull(((ListView) list.findViewById(R.id.list_file)).getAdapter());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        }
    }
}
