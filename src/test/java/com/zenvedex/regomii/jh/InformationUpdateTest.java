/*
 * Checks the firmware update flow on page two of the Information screen: the version list, the
 * storage permission, the confirmation prompt, the download, the file check, the transfer and the
 * device's own update step. Tests set up the shared firmware server and a PanelFirmware on the
 * connected panel. They open page two with openPageTwo and wait with versions until every device
 * row carries its firmware. Then they tap a row's update button and follow the progress dialog
 * with confirmAndFollow until a toast ends the run. The static helpers read the version rows, the
 * progress dialog and the firmware image layout. One test checks the LZW expander on its own.
 */
package com.zenvedex.regomii.jh;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenvedex.regomii.jh.activity.InformationActivity;
import com.zenvedex.regomii.jh.activity.LauncherActivity;
import com.zenvedex.regomii.jh.model.VersionInfo;
import com.zenvedex.stubs.FirmwareServer;
import com.zenvedex.stubs.PanelFirmware;
import com.zenvedex.stubs.PanelStandIn;
import com.zenvedex.utils.FileLZW;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InformationUpdateTest {
    /**
     * Both storage permissions are asked for together; the tests grant, deny and compare them as
     * this pair, in this order.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @After
    public void closeApp() {
        AppDriver.closeAll();
    }

    @Test
    public void pageTwoShowsTheAppAndDeviceVersionsWithTheirFirmware() throws Exception {
        FirmwareServer.shared();
        new PanelFirmware(AppDriver.panel());
        ListView list = versions(openPageTwo());
        // The app row comes first, then one row per panel device, each read as its name followed
        // by its version text.
        assertEquals(Arrays.asList("App V1.0 (build 1)", "Vision panel 2.05", "Master module 2.01", "Inverter 1.02"), rows(list));
        // The app row has no firmware, so its entry is null; each device row names the file
        // offered for it.
        assertEquals(Arrays.asList(null, "2.06.bin", "2.03.bin", "1.04.bin"), firmwareNames(list));
    }

    @Test
    public void updateFromARowAsksForStorageDownloadsChecksTransfersAndSucceeds() throws Exception {
        FirmwareServer server = FirmwareServer.shared();
        PanelFirmware firmware = new PanelFirmware(AppDriver.panel());
        InformationActivity info = openPageTwo();
        ListView list = versions(info);

        // Row 1 is the Vision panel; row 0 is the app, which has no firmware to update.
        list.getChildAt(1).findViewById(R.id.bt_update).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(info).getLastRequestedPermission();
        assertArrayEquals(STORAGE, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Robolectric does not deliver the permission result by itself. The grant is recorded on
        // the application first, then the result is passed by hand with the request code the
        // screen used.
        info.onRequestPermissionsResult(asked.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A null argument skips the check of the prompt's second line.
        List<String> shown = confirmAndFollow(null);

        assertEquals(shown.toString(), "Firmware updated successfully", AppDriver.lastToast());
        assertEquals(Arrays.asList("Downloading firmware", "Transferring firmware", "Updating device"), titles(shown));
        assertTrue(shown.toString(), shown.contains("Vision panel: Updating device 100%"));
        assertEquals(1, firmware.getStarts().get(0)[1]);
        // The panel must receive exactly the data packets of the served image, that is, the image
        // with its header, block framing and trailer taken away by payload.
        assertArrayEquals(payload(server.getImage("vision206").image), firmware.getReceived());
    }

    @Test
    public void updateIsRefusedWithoutFirmwareStorageADownloadOrAGoodFile() throws Exception {
        FirmwareServer server = FirmwareServer.shared();
        PanelFirmware firmware = new PanelFirmware(AppDriver.panel());
        InformationActivity info = openPageTwo();
        ListView list = versions(info);
        View app = list.getChildAt(0).findViewById(R.id.bt_update);
        View vision = list.getChildAt(1).findViewById(R.id.bt_update);

        // Row 0 is tried first: it has no firmware, so it is refused before any permission is
        // asked for.
        app.performClick();
        assertEquals("No firmware is available for this device", AppDriver.lastToast());
        vision.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(info).getLastRequestedPermission();
        // Denying both permissions must stop the flow with a toast and no prompt.
        info.onRequestPermissionsResult(asked.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Please allow storage access to update firmware", AppDriver.lastToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // From here storage is granted, so each click reaches the prompt and the download;
        // failNextDownload makes the following download fail.
        server.failNextDownload();
        vision.performClick();
        confirmAndFollow(null);
        assertEquals("Firmware download failed", AppDriver.lastToast());

        byte[] good = server.getImage("vision206").image;
        // The served image ends in a 32-byte trailer, which withTrailer shows to be the ASCII MD5
        // hex of the body. Dropping those 32 bytes leaves the body that the bad files below are
        // built from.
        byte[] body = Arrays.copyOf(good, good.length - 32);
        // narrowBlocks keeps the 256-byte header and then only the first PAYLOAD bytes of each
        // BLOCK-sized block, so every block is too short.
        ByteArrayOutputStream narrowBlocks = new ByteArrayOutputStream();
        narrowBlocks.write(body, 0, 256);
        for (int at = 256; at < body.length; at += FirmwareServer.BLOCK) {
            narrowBlocks.write(body, at, FirmwareServer.PAYLOAD);
        }
        // Three bad files. A null entry makes the server corrupt the next download instead of
        // serving a given image. The second file is cut short by one block, and the third has
        // narrow blocks. The last two get a correct MD5 trailer, so their rejection has to come
        // from the structure check rather than the checksum.
        byte[][] bad = {null, withTrailer(Arrays.copyOf(body, body.length - FirmwareServer.BLOCK)), withTrailer(narrowBlocks.toByteArray())};
        for (byte[] image : bad) {
            if (image == null) {
                server.corruptNextDownload("vision206");
            } else {
                server.serveNextImage(image);
            }
            vision.performClick();
            confirmAndFollow(null);
            assertEquals("The firmware file is invalid", AppDriver.lastToast());
        }
        // None of the refused attempts may start an update on the panel.
        assertTrue(firmware.getStarts().isEmpty());
        // No file under the app's folder on external storage may stay open after all these
        // failures.
        assertEquals(Collections.emptyList(), openFilesIn(new File(Environment.getExternalStorageDirectory(), info.getPackageName())));
    }

    @Test
    public void anUpdateGoesOnInTheBackgroundAndEndsWithItsScreen() throws Exception {
        FirmwareServer.shared();
        new PanelFirmware(AppDriver.panel());
        // Storage is granted up front, so the update button goes straight to the prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        InformationActivity info = openPageTwo();
        versions(info).getChildAt(1).findViewById(R.id.bt_update).performClick();
        // The screen is paused and stopped mid-transfer. The wait that follows shows the update
        // still moves on to the device step while the screen is in the background.
        ActivityController<?> screen = confirmAndLeaveAt(info, "Transferring firmware");
        AppDriver.until(() -> "Updating device".equals(progressTitle()), 30000);
        screen.destroy();
        // After the screen is destroyed, 61 seconds of main-looper time pass. The application must
        // then report that no update is in progress.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(MainApplication.getInstance().isFirmwareUpdating());
    }

    @Test
    public void aPackedFileEndsWithItsEndCodeAndNoTrailingBytes() throws Exception {
        byte[] data = "firmware firmware firmware".getBytes(StandardCharsets.US_ASCII);
        byte[] packed = FirmwareServer.pack(data);
        File in = File.createTempFile("packed", ".bin"), out = File.createTempFile("expanded", ".bin");
        in.deleteOnExit();
        out.deleteOnExit();
        // The last four bytes of the packed output are cut off. expand must still succeed and give
        // back the input exactly, so it has to stop at its end code without reading them.
        Files.write(in.toPath(), Arrays.copyOf(packed, packed.length - 4));
        assertTrue(new FileLZW().expand(in.getPath(), out.getPath()));
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    /** Home -> drawer -> Information, then page two, once the home screen knows the connected devices. */
    static InformationActivity openPageTwo() {
        LauncherActivity home = AppDriver.openHome();
        AppDriver.until(() -> MainApplication.getInstance().getDeviceStatus() != null);
        home.findViewById(R.id.tv_meun_info).performClick();
        // The cast holds because the menu tap starts InformationActivity; page index 1, set next,
        // is the second page, which holds the version list.
        InformationActivity info = (InformationActivity) AppDriver.cover();
        ((ViewPager) info.findViewById(R.id.vp_infomation)).setCurrentItem(1);
        return info;
    }

    /** The version list once every row holds its firmware (the app row has none). */
    static ListView versions(Activity screen) {
        ListView list = screen.findViewById(R.id.listview_version);
        // The Information screen lists the app plus three devices. Any other screen is expected to
        // list the three devices only, with no app row (appRow -1).
        int rows = screen instanceof InformationActivity ? 4 : 3;
        int appRow = rows == 4 ? 0 : -1;
        // lastIndexOf(null) == appRow means the only null, if any, is the app row. With four rows
        // the names must look like [null, a, b, c]; with three rows no null may remain.
        AppDriver.until(() -> list.getChildCount() == rows && firmwareNames(list).lastIndexOf(null) == appRow);
        return list;
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.tv_devicename) + " " + text(list.getChildAt(i), R.id.tv_deviceversion));
        }
        return rows;
    }

    static List<String> firmwareNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each update button carries its row's VersionInfo as its tag, so the firmware is read
            // from the model, not from the row text.
            VersionInfo row = (VersionInfo) list.getChildAt(i).findViewById(R.id.bt_update).getTag();
            names.add(row.getFirmware() == null ? null : row.getFirmware().getFirmwareName());
        }
        return names;
    }

    /**
     * Checks the confirmation's second line (if given), says yes, and follows the progress dialog
     * (from the message that opens it) until a toast shows; returns each "device: title progress"
     * it showed, in order.
     */
    static List<String> confirmAndFollow(String subMessage) {
        // The toast count is taken before anything is clicked, so only a toast raised by this
        // update ends the wait below.
        int toasts = ShadowToast.shownToastCount();
        Dialog prompt = ShadowDialog.getLatestDialog();
        if (subMessage != null) {
            assertEquals(subMessage, text(prompt.getWindow().getDecorView(), R.id.tv_message2));
        }
        prompt.findViewById(R.id.button_yes).performClick();
        // Runs at most 50 main-looper tasks, one at a time, until a newer dialog replaces the
        // prompt, so the first progress message is not skipped.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == prompt; i++) {
            shadowOf(getMainLooper()).runOneTask();
        }
        List<String> shown = new ArrayList<>();
        // Each poll takes a snapshot of the progress dialog when it is the latest one and showing.
        // The wait ends on the first new toast, or after 30 seconds.
        AppDriver.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d.isShowing() && d.findViewById(R.id.tv_updatetitle) != null) {
                View v = d.getWindow().getDecorView();
                String now = text(v, R.id.tv_updatedevice) + ": " + text(v, R.id.tv_updatetitle) + " " + text(v, R.id.tv_updateprogress);
                // Only a change from the previous snapshot is recorded. Repeats between polls
                // collapse, but a state that comes back after a different one is recorded again.
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(now)) {
                    shown.add(now);
                }
            }
            return ShadowToast.shownToastCount() > toasts;
        }, 30000);
        return shown;
    }

    /** Says yes to the update prompt; once the progress shows the title, sends the screen to the background. */
    static ActivityController<?> confirmAndLeaveAt(Activity screen, String title) {
        ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();
        AppDriver.until(() -> title.equals(progressTitle()), 30000);
        return AppDriver.controller(screen).pause().stop();
    }

    static String progressTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is hidden or is not the progress dialog.
        return d.isShowing() && d.findViewById(R.id.tv_updatetitle) != null ? text(d.getWindow().getDecorView(), R.id.tv_updatetitle) : null;
    }

    /** The files under dir that this process holds open (Linux lists them in /proc/self/fd). */
    private static List<String> openFilesIn(File dir) throws IOException {
        List<String> open = new ArrayList<>();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                // The canonical path is used so that a symlinked storage folder still matches the
                // resolved link targets.
                if (target.startsWith(dir.getCanonicalPath())) {
                    open.add(target);
                }
            } catch (IOException closedMeanwhile) {
                // the descriptor was closed after the listing
            }
        }
        return open;
    }

    static List<String> titles(List<String> shown) {
        List<String> titles = new ArrayList<>();
        for (String s : shown) {
            // Takes the text between ": " and the last space; for example "Vision panel: Updating
            // device 100%" gives "Updating device". Titles keep the order in which they were first
            // seen.
            String title = s.substring(s.indexOf(": ") + 2, s.lastIndexOf(' '));
            if (!titles.contains(title)) {
                titles.add(title);
            }
        }
        return titles;
    }

    /** The data packets a firmware image holds, in order. */
    static byte[] payload(byte[] image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Data blocks start after the 256-byte header and stop before the 32-byte trailer.
        for (int at = 256; at + 32 < image.length; at += FirmwareServer.BLOCK) {
            // Each block's payload length is a little-endian 16-bit value at offsets 516 and 517
            // of the block; for example, bytes 0x00 then 0x02 give 512. That many bytes are copied
            // from the start of the block.
            out.write(image, at, (image[at + 516] & 0xFF) | (image[at + 517] & 0xFF) << 8);
        }
        return out.toByteArray();
    }

    private static byte[] withTrailer(byte[] body) {
        // Appends the ASCII MD5 hex of the body, the same 32-byte trailer that payload stops
        // before.
        return PanelStandIn.concat(body, FirmwareServer.md5(body).getBytes(StandardCharsets.US_ASCII));
    }

    static String text(View root, int id) {
        // String.valueOf turns null text into "null" instead of throwing.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
