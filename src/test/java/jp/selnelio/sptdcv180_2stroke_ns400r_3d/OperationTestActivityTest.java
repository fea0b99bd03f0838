package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;

public class OperationTestActivityTest extends AppRun {

    @Test
    public void testsPickupAndAtmosphericVcSet() throws Exception {
        connect();
        click(main, R.id.button02);
        Activity screen = started(main, OperationTestActivity.class).get();

        ToggleButton test1 = screen.findViewById(R.id.button00);
        click(screen, R.id.button00);
        waitFor(() -> ecu.received(53).size() == 1);
        assertArrayEquals(new byte[]{4, 0, 53, 1}, ecu.received(53).get(0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress00).getVisibility());
        ecu.endTest();
        waitFor(() -> !test1.isChecked());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progress00).getVisibility());

        // The pickup check asks with command 54 and 1, and the ECU replies with rpm 1234, shown as
        // text beside an OK icon.
        ecu.setEngine(1234, 0, 0, 0, 700, 0, 0, 0);
        click(screen, R.id.button05);
        waitFor(() -> screen.findViewById(R.id.image_ok).getVisibility() == View.VISIBLE);
        assertEquals("1234 RPM", text(screen, R.id.text_rpm));
        assertFalse(((ToggleButton) screen.findViewById(R.id.button05)).isChecked());

        // button07 stays disabled until a VC value has been read.
        assertFalse(enabled(screen, R.id.button07));
        click(screen, R.id.button06);
        waitFor(() -> text(screen, R.id.text00).equals("700 "));
        click(screen, R.id.button07);
        assertEquals("700 ", text(screen, R.id.text01));
        click(screen, R.id.button09);
        waitFor(() -> ecu.received(55).size() == 1);
        // 700 goes out little-endian, low byte then high byte (700 >> 8 = 2), and is also kept in
        // the settings.
        assertArrayEquals(new byte[]{5, 0, 55, (byte) 700, 700 >> 8}, ecu.received(55).get(0));
        assertEquals(700, global.mSettingData.AtmPressure);
        assertTrue(global.EditInit);
        assertFalse(enabled(screen, R.id.button09));
    }
}
