/*
 * Checks the settings screen as it is reached from the start screen. The tests cover which list
 * rows appear for the plugged camera, the resolution dialog and its stored choice, the privacy
 * dialog, and both ways back. Every test starts from AppHarness.agreedAndGranted and a running
 * StartActivity. openSettings clicks the settings button and builds SetActivity from the intent
 * that click recorded, so settings always open with the start screen's current camera state. texts
 * flattens view trees into strings, so rows, buttons and radio groups compare as plain lists.
 */
package com.teltaro.camerahd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teltaro.camerahd.util.SharedPreferencesUtils;
import com.teltaro.camerahd.views.CustomListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Settings, opened with the start screen's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
    private StartActivity start;

    @Before
    public void startScreen() {
        AppHarness.agreedAndGranted();
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private SetActivity openSettings() {
        start.findViewById(R.id.iv_setting).performClick();
        // getNextStartedActivity removes the recorded intent, so each openSettings call needs a
        // fresh click.
        return Robolectric.buildActivity(SetActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    /** The texts of a view's visible TextViews (rows of a list, buttons of a bar), "a=b" per row. */
    private static List<String> texts(ViewGroup parent) {
        // Walks the children in order. A visible TextView adds its text. A nested ViewGroup adds
        // its own texts joined by "=", so a row with "Resolution" and "1920x1080" gives
        // "Resolution=1920x1080". Hidden TextViews are skipped, while an empty visible one adds
        // "", which gives "Resolution=".
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                texts.add(((TextView) child).getText().toString());
            } else if (child instanceof ViewGroup) {
                texts.add(String.join("=", texts((ViewGroup) child)));
            }
        }
        return texts;
    }

    @Test
    public void resolutionRowOnlyWhenPermittedAndNotCameraA() {
        // With no camera plugged, the list holds only the version row.
        assertEquals(List.of("App version=1.0"), texts(openSettings().findViewById(R.id.listView)));
        // Camera A, plugged with permission granted, still adds no resolution row.
        UsbDevice cameraA = AppHarness.camera(AppHarness.VENDOR_A, AppHarness.PRODUCT_A, 239, 2);
        AppHarness.plug(cameraA, true);
        assertEquals(List.of("App version=1.0"), texts(openSettings().findViewById(R.id.listView)));
        // Unplugging camera A leaves the next plugged camera as the only one.
        AppHarness.unplug(cameraA);

        AppHarness.plug(AppHarness.uvcCamera(), true);
        SetActivity settings = openSettings();
        ListView list = settings.findViewById(R.id.listView);
        // A permitted camera that is not camera A adds a resolution row showing the stored size.
        assertEquals(List.of("App version=1.0", "Resolution=1920x1080"), texts(list));
        shadowOf(list).performItemClick(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup group = dialog.findViewById(R.id.radioGroup_resolution);
        // The radio buttons list the sizes in order. The checked button's id is 3, the index of
        // 1920x1080, the size the row shows.
        assertEquals(List.of("640x480", "800x600", "1280x720", "1920x1080"), texts(group));
        assertEquals(3, ((RadioGroup) group).getCheckedRadioButtonId());
        // Clicking the second button picks 800x600. After posted work runs, the dialog is closed,
        // index 1 is stored and the row shows the new size.
        group.getChildAt(1).performClick();
        AppHarness.idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, SharedPreferencesUtils.getSupportResolution(settings));
        assertEquals(List.of("App version=1.0", "Resolution=800x600"), texts(list));
    }

    /** An index saved for a camera with more sizes names none; a row past the language row shows only its prompt. */
    @Test
    public void rowsShowNoSizeForAStaleIndexAndNoTextOfARecycledRow() {
        AppHarness.plug(AppHarness.uvcCamera(), true);
        // A stored index of 9 lies past the camera's four sizes, so the row shows no size at all.
        SharedPreferencesUtils.setSupportResolution(AppHarness.app(), 9);
        SetActivity settings = openSettings();
        assertEquals(List.of("App version=1.0", "Resolution="), texts(settings.findViewById(R.id.listView)));

        // An adapter built directly with four keys. The row for position 3 is given the version
        // row as its recycled view.
        CustomListAdapter adapter = new CustomListAdapter(settings, new String[]{"version", "resolution", "language", "other"});
        ListView list = new ListView(settings);
        View versionRow = adapter.getView(0, null, list);
        // The recycled row shows only its key "other" and an empty text, not the version text the
        // reused view had held.
        assertEquals(List.of("other", ""), texts((ViewGroup) adapter.getView(3, versionRow, list)));
    }

    @Test
    public void privacyPolicyDialogWithOneYesButton() throws Exception {
        SetActivity settings = openSettings();
        ((ViewGroup) settings.findViewById(R.id.listView).getParent()).getChildAt(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the whole English privacy file unchanged.
        try (InputStream in = settings.getAssets().open("privacyen.txt")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        }
        ViewGroup buttons = dialog.findViewById(R.id.ll_btn_bottom);
        // Only one visible labelled button, "Yes", is in the bottom bar. The click targets child 1
        // of that bar.
        assertEquals(List.of("Yes"), texts(buttons));
        buttons.getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backAndBarBackClose() {
        SetActivity settings = openSettings();
        // The system back press finishes settings.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        SetActivity again = openSettings();
        ((ViewGroup) again.getSupportActionBar().getCustomView()).getChildAt(0).performClick();
        assertTrue(again.isFinishing());
    }
}
