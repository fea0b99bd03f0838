package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class MonitorActivityTest extends AppRun {

    @Test
    public void liveFramesMoveTheGaugesAndAreLogged() throws Exception {
        connect();
        // Worked values: angle 150 tenths goes out as 400 - 150 = 250 and shows as BTDC15.0; volts
        // 732 at 61 counts a volt shows 12.0V; load factor 50 shows 50%; the final 1 lights the
        // ATAC icon.
        ecu.setEngine(6000, 150, 50, 732, 40, 300, 250, 1);
        long opened = System.currentTimeMillis();
        click(main, R.id.button01);
        ActivityController<MonitorActivity> monitor = started(main, MonitorActivity.class);
        Activity screen = monitor.get();
        waitFor(() -> text(screen, R.id.textView_rpm).equals("6000rpm "));
        // The stream starts no sooner than 1500 ms after the click, with exactly one start command
        // sent.
        assertTrue(System.currentTimeMillis() - opened >= 1500);
        assertEquals(1, ecu.received('3').size());
        assertEquals("BTDC15.0 ", text(screen, R.id.textView_ignition));
        assertEquals("50% ", text(screen, R.id.textView_load));
        assertEquals("12.0V ", text(screen, R.id.textView_volts));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imageView_AtacOn).getVisibility());

        // Toggling the log on, waiting 200 ms and idling lets several 50 ms monitor frames be
        // written before the second click turns the log off.
        click(screen, R.id.button00);
        int frames = ecu.received('3').size();
        Thread.sleep(200);
        idle();
        click(screen, R.id.button00);
        File[] logs = storage("SP_TDCLOG").listFiles();
        // One file only, named LOG followed by twelve digits.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("LOG\\d{12}\\.csv"));
        List<String> lines = Files.readAllLines(logs[0].toPath());
        assertEquals("RPM,VC%,BTDC,VOLTS,VC,VCMAX,VCMIN,ATAC", lines.get(0));
        // The header is followed by at least two rows, and the first row holds the gauge values
        // with VC, VCMAX and VCMIN as set.
        assertTrue(lines.size() > 2);
        assertEquals("6000,50,15.0,12.0,40,300,250,1", lines.get(1));

        // Closing with button99 finishes the screen; the pause that follows must send a single
        // stop command.
        click(screen, R.id.button99);
        assertTrue(screen.isFinishing());
        monitor.pause();
        waitFor(() -> ecu.received('4').size() == 1);
    }

    @Test
    public void sweepRunsAt500msAndAPauseBefore1500msDefersTheStartToResume() throws Exception {
        connect();
        long opened = System.currentTimeMillis();
        click(main, R.id.button01);
        ActivityController<MonitorActivity> monitor = started(main, MonitorActivity.class);
        View pointer = monitor.get().findViewById(R.id.imageView_loadpointer);
        // The load pointer starts transparent and reaches full alpha no sooner than 500 ms after
        // the click.
        assertEquals(0f, pointer.getAlpha(), 0f);
        waitFor(() -> pointer.getAlpha() == 1f);
        assertTrue(System.currentTimeMillis() - opened >= 500);
        // Pausing before the 1500 ms start sends the stop command but never the start; resuming
        // then sends the start.
        monitor.pause();
        Thread.sleep(1500);
        idle();
        assertEquals(0, ecu.received('3').size());
        assertEquals(1, ecu.received('4').size());
        monitor.resume();
        waitFor(() -> ecu.received('3').size() == 1);
    }

    @Test
    public void theLogToggleFollowsTheLog() throws Exception {
        connect();
        // A plain file in the folder's place makes log creation fail, so the toggle must stay off
        // and a toast is shown.
        assertTrue(storage("SP_TDCLOG").createNewFile());   // a file where the folder should be
        click(main, R.id.button01);
        ActivityController<MonitorActivity> monitor = started(main, MonitorActivity.class);
        Activity screen = monitor.get();
        ToggleButton toggle = screen.findViewById(R.id.button00);
        click(screen, R.id.button00);
        assertEquals("ログファイルを作成できませんでした.", ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());

        assertTrue(storage("SP_TDCLOG").delete() && storage("SP_TDCLOG").mkdir());
        click(screen, R.id.button00);
        assertTrue(toggle.isChecked());
        // Pausing turns an active log off and keeps its one file.
        monitor.pause();
        assertFalse(toggle.isChecked());
        assertEquals(1, storage("SP_TDCLOG").listFiles().length);
    }
}
