/*
 * Tests the conversion flow end to end: selecting images and opening the options, running
 * BatchConverter through ConverterService, then reading the log, the notification and the written
 * files. photo.jpg (300x200 with an EXIF Make) and wide.png (400x200) are made before each test.
 * Many tests call buildOptions and run its processor on a decoded bitmap directly instead of
 * converting a batch. redQuarter tells turns and flips apart by where the red quarter lands, and
 * head reads a file's first bytes to tell output formats apart.
 */
package com.xyz.iconv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class ConvertTest extends AppTest {
    /**
     * photo is a JPEG carrying EXIF, wide a PNG twice as wide as tall.
     */
    File photo, wide;

    @Before
    public void images() throws Exception {
        photo = image("Camera/photo.jpg", 300, 200, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        // The Make tag is written so the metadata test can tell whether EXIF survives conversion.
        exif.saveAttributes();
        wide = image("Camera/wide.png", 400, 200, Bitmap.CompressFormat.PNG);
        // photo is older, so wide is shown first in the Gallery.
        photo.setLastModified(1000000);
        wide.setLastModified(2000000);
    }

    ConfigFragment options(String... titles) throws Exception {
        // Each title is tapped on the Gallery page to select it, then the Convert button opens the
        // options.
        for (String title : titles) cell(gallery(0), title).performClick();
        activity.findViewById(R.id.button1).performClick();
        Phone.idleFor(200);
        // Gives the options fragment; with nothing selected an alert shows instead and the options
        // stay hidden.
        return (ConfigFragment) activity.getFragmentManager().findFragmentById(R.id.config_fragment);
    }

    static void choose(ConfigFragment options, int spinnerId, String entry) {
        Spinner spinner = (Spinner) options.findView(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Selects the entry whose text equals the label; the assertion fails if no such entry
            // exists.
            if (entry.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        assertEquals(entry, spinner.getSelectedItem());
    }

    static BatchConverter waitDone() throws Exception {
        final BatchConverter converter = BatchConverter.getInstance();
        Phone.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // done is volatile and set by the worker thread after the last file.
                return converter.done;
            }
        });
        Phone.idleFor(50);
        return converter;
    }

    static BatchConverter convert(BatchConverter.ConvertTask task) throws Exception {
        // start resets done before it returns, so waitDone cannot see the previous batch's done.
        BatchConverter.getInstance().start(task);
        return waitDone();
    }

    /** Which quarter of the bitmap is red: 0 top left, 1 top right, 2 bottom left, 3 bottom right. */
    static int redQuarter(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        for (int q = 0; q < 4; q++) {
            // Probes the centre of each quarter, for 400x200 the points (100,50), (300,50),
            // (100,150) and (300,150); the first red one gives the answer, -1 if none is red.
            if (bitmap.getPixel(q % 2 == 0 ? w / 4 : 3 * w / 4, q < 2 ? h / 4 : 3 * h / 4) == Color.RED) return q;
        }
        return -1;
    }

    static byte[] head(File file, int length) throws Exception {
        byte[] head = new byte[length];
        FileInputStream in = new FileInputStream(file);
        in.read(head);
        in.close();
        return head;
    }

    @Test
    public void convertSelectedShowsProgressThenTheResult() throws Exception {
        // An empty bad.png is selected too, so the batch has a failure to log.
        File bad = file("Camera/bad.png");
        new FileOutputStream(bad).close();
        start();
        ConfigFragment options = options("photo.jpg", "wide.png", "bad.png");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.config_frame).getVisibility());
        // The output path starts as the folder of the first selected file.
        assertEquals(photo.getParent(), ((EditText) options.findView(R.id.pathEdit)).getText().toString());
        choose(options, R.id.formatSpinner, "PNG");
        choose(options, R.id.resizeSpinner, "50%");
        choose(options, R.id.rotateSpinner, "90°");
        // New path proposes a fresh folder under Pictures, which is not created until conversion
        // starts.
        options.findView(R.id.newPathButton).performClick();
        String output = ((EditText) options.findView(R.id.pathEdit)).getText().toString();
        assertTrue(output.startsWith(new File(storage, "Pictures").getPath()));
        assertFalse(new File(output).exists());

        options.findView(R.id.button1).performClick();
        Phone.idleFor(200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.convert_frame).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.config_frame).getVisibility());
        // The intent the converter started is used to create ConverterService by hand, since
        // Robolectric does not run started services on its own.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ConverterService service = Robolectric.buildService(ConverterService.class, started).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Converting Images", notification.extras.getString(Notification.EXTRA_TITLE));
        // The progress maximum is 100, matching the converter's percent.
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        Phone.idleFor(600);
        Notification progress = shadowOf(service.getSystemService(android.app.NotificationManager.class)).getNotification(5);
        // After some files are done, the notification's text follows the converter's current
        // status.
        assertEquals(BatchConverter.getInstance().status, progress.extras.getString(Notification.EXTRA_TEXT));

        waitDone();
        // bad.png sets failed, so the failure text shows and the ready text is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.failureText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.readyText).getVisibility());
        String log = ((TextView) activity.findViewById(R.id.logView)).getText().toString();
        assertTrue(log, log.contains("photo.jpg") && log.contains("wide.png") && log.contains("bad.png: failed"));
        String[] written = new File(output).list();
        Arrays.sort(written);
        // Only two files are written: bad.png fails at decoding, before its target is opened.
        assertArrayEquals(new String[] {"photo.png", "wide.png"}, written);
        Bitmap turned = BitmapFactory.decodeFile(new File(output, "wide.png").getPath());
        // 400x200 halved to 200x100, then turned 90° to 100x200; the red top-left quarter moves to
        // the top right, quarter 1.
        assertEquals(100, turned.getWidth());
        assertEquals(200, turned.getHeight());
        assertEquals(1, redQuarter(turned));
        // The service is stopped once the worker thread has finished.
        assertEquals(ConverterService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // The OK button must be on screen, not just present, so the user can close the result.
        assertTrue(activity.findViewById(R.id.okButton).getGlobalVisibleRect(new android.graphics.Rect()));
        activity.findViewById(R.id.okButton).performClick();
        Phone.idleFor(200);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.convert_frame).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_container).getVisibility());
    }

    @Test
    public void withNothingSelectedTheButtonSaysSo() throws Exception {
        start();
        options();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // With nothing selected an alert shows the snconvert text and the options stay hidden.
        assertEquals(activity.getString(R.string.snconvert), shadowOf(alert).getMessage().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.config_frame).getVisibility());
    }

    @Test
    public void optionsSurviveRecreationAndBackClosesThem() throws Exception {
        start();
        options("photo.jpg");
        // After recreation the options stay open with the Convert button hidden, and back closes
        // them.
        controller.recreate();
        activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.config_frame).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button1).getVisibility());
        activity.onBackPressed();
        Phone.idleFor(200);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.config_frame).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_container).getVisibility());
    }

    @Test
    public void resizeEntriesGiveTheirSizes() throws Exception {
        start();
        ConfigFragment options = options("wide.png");
        RadioGroup scaleMode = (RadioGroup) options.findView(R.id.scaleMode);
        // Custom size with empty fields stops at a toast and keeps the options open.
        choose(options, R.id.resizeSpinner, "Custom size");
        options.findView(R.id.button1).performClick();
        waitForToast("Enter the width and height.");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.config_frame).getVisibility());
        ((EditText) options.findView(R.id.resizeWidth)).setText("100");
        ((EditText) options.findView(R.id.resizeHeight)).setText("100");
        // Each row gives a scale mode and the width and height expected when 400x200 goes into
        // 100x100: stretch gives 100x100, inside keeps 2:1 and gives 100x50, crop fills 100x100.
        int[][] expected = {{R.id.scaleModeStretch, 100, 100}, {R.id.scaleModeInside, 100, 50}, {R.id.scaleModeCrop, 100, 100}};
        for (int[] mode : expected) {
            scaleMode.check(mode[0]);
            Bitmap result = options.buildOptions().processor.process(BitmapFactory.decodeFile(wide.getPath()));
            assertEquals(mode[1], result.getWidth());
            assertEquals(mode[2], result.getHeight());
        }
        // Crop keeps the middle: the red quarter's right half is cut away, and it stays on top.
        Bitmap cropped = options.buildOptions().processor.process(BitmapFactory.decodeFile(wide.getPath()));
        // Scaled by half to 200x100 with the middle 100 columns kept, red covers x and y below 50,
        // which these three pixels probe.
        assertEquals(Color.RED, cropped.getPixel(10, 10));
        assertEquals(Color.BLUE, cropped.getPixel(60, 10));
        assertEquals(Color.BLUE, cropped.getPixel(10, 60));

        choose(options, R.id.resizeSpinner, "640x480");
        scaleMode.check(R.id.scaleModeStretch);
        Bitmap fixed = options.buildOptions().processor.process(BitmapFactory.decodeFile(wide.getPath()));
        assertEquals(640, fixed.getWidth());
        assertEquals(480, fixed.getHeight());
        // Fixed sizes hide the width and height bar.
        assertEquals(View.GONE, options.findView(R.id.resizeBar).getVisibility());

        choose(options, R.id.resizeSpinner, "25%");
        Bitmap quarter = options.buildOptions().processor.process(BitmapFactory.decodeFile(wide.getPath()));
        // 25% of 400x200 is 100x50.
        assertEquals(100, quarter.getWidth());
        assertEquals(50, quarter.getHeight());
    }

    @Test
    public void rotationAndFlipMoveThePixels() throws Exception {
        start();
        ConfigFragment options = options("wide.png");
        String[] rotations = {"No rotation", "90°", "180°", "270°"};
        // Expected red quarter for each turn: 90° moves top left to top right (1), 180° to bottom
        // right (3), 270° to bottom left (2).
        int[] rotated = {0, 1, 3, 2};
        for (int i = 0; i < 4; i++) {
            choose(options, R.id.rotateSpinner, rotations[i]);
            Bitmap result = options.buildOptions().processor.process(BitmapFactory.decodeFile(wide.getPath()));
            assertEquals(rotations[i], rotated[i], redQuarter(result));
            // Quarter turns swap the sides, so the width alternates 400 and 200.
            assertEquals(i % 2 == 0 ? 400 : 200, result.getWidth());
        }
        choose(options, R.id.rotateSpinner, "No rotation");
        String[] flips = {"Horizontal", "Vertical", "Both"};
        // Horizontal flip moves red to top right (1), vertical to bottom left (2), both to bottom
        // right (3).
        int[] flipped = {1, 2, 3};
        for (int i = 0; i < 3; i++) {
            choose(options, R.id.flipSpinner, flips[i]);
            assertEquals(flips[i], flipped[i], redQuarter(
                    options.buildOptions().processor.process(BitmapFactory.decodeFile(wide.getPath()))));
        }
    }

    @Test
    public void eachFormatWritesItsOwnFileType() throws Exception {
        start();
        ConfigFragment options = options("wide.png");
        String[][] formats = {{"JPEG", "wide.jpg"}, {"PNG", "wide.png"}, {"WEBP", "wide.webp"}};
        // Signatures looked for in each output; WEBP's lies at offset 8, after the RIFF header,
        // hence the shifted copy below.
        byte[][] magic = {{(byte) 0xFF, (byte) 0xD8}, {(byte) 0x89, 'P', 'N', 'G'}, {'W', 'E', 'B', 'P'}};
        File out = new File(storage, "out");
        for (int i = 0; i < 3; i++) {
            choose(options, R.id.formatSpinner, formats[i][0]);
            ((EditText) options.findView(R.id.pathEdit)).setText(out.getPath());
            // One out folder serves all three runs, since each format writes a different name.
            assertFalse(convert(options.buildOptions()).failed);
            byte[] head = head(new File(out, formats[i][1]), 12);
            byte[] found = Arrays.copyOfRange(head, i == 2 ? 8 : 0, (i == 2 ? 8 : 0) + magic[i].length);
            assertArrayEquals(formats[i][0], magic[i], found);
        }
        assertEquals(View.GONE, options.findView(R.id.qualityContainer).getVisibility());
    }

    @Test
    public void anExistingFileIsKeptUnlessOverwriteIsOn() throws Exception {
        start();
        ConfigFragment options = options("wide.png");
        File out = new File(storage, "out");
        File existing = new File(out, "wide.jpg");
        out.mkdirs();
        // An empty wide.jpg waits in the target folder; JPEG is the format here because none is
        // chosen.
        new FileOutputStream(existing).close();
        ((EditText) options.findView(R.id.pathEdit)).setText(out.getPath());
        BatchConverter converter = convert(options.buildOptions());
        // Without overwrite the empty file stays at zero bytes and the log reports it kept, not
        // failed.
        assertEquals(0, existing.length());
        assertTrue(converter.log, converter.log.contains("wide.jpg exists"));
        assertFalse(converter.failed);

        ((android.widget.CheckBox) options.findView(R.id.overwriteBox)).setChecked(true);
        convert(options.buildOptions());
        // With overwrite the file is replaced by the 400-pixel-wide conversion.
        assertEquals(400, BitmapFactory.decodeFile(existing.getPath()).getWidth());
    }

    @Test
    public void metadataIsKeptOrDropped() throws Exception {
        start();
        ConfigFragment options = options("photo.jpg");
        File kept = new File(storage, "kept");
        ((EditText) options.findView(R.id.pathEdit)).setText(kept.getPath());
        convert(options.buildOptions());
        // Left at its default, the metadata option carries Make into the JPEG output.
        assertEquals("Maker", new ExifInterface(new File(kept, "photo.jpg").getPath()).getAttribute(ExifInterface.TAG_MAKE));

        File dropped = new File(storage, "dropped");
        ((EditText) options.findView(R.id.pathEdit)).setText(dropped.getPath());
        // Remove metadata leaves the output without Make.
        choose(options, R.id.metaSpinner, "Remove metadata");
        convert(options.buildOptions());
        assertNull(new ExifInterface(new File(dropped, "photo.jpg").getPath()).getAttribute(ExifInterface.TAG_MAKE));
    }

    @Test
    public void cancelStopsBeforeTheNextFile() throws Exception {
        start();
        ConfigFragment options = options("photo.jpg", "wide.png");
        File out = new File(storage, "out");
        ((EditText) options.findView(R.id.pathEdit)).setText(out.getPath());
        // The processor is wrapped so cancel is called while the first file converts; that file
        // still finishes, and the loop stops before the second.
        BatchConverter.ConvertTask task = options.buildOptions();
        final BatchConverter.BitmapProcessor processor = task.processor;
        task.processor = new BatchConverter.BitmapProcessor() {
            @Override
            public Bitmap process(Bitmap bitmap) {
                BatchConverter.getInstance().cancel();
                return processor.process(bitmap);
            }
        };
        BatchConverter converter = convert(task);
        // One output file and a log ending in Canceled show the second file was never started.
        assertEquals(1, out.list().length);
        assertTrue(converter.log, converter.log.endsWith("Canceled.\n"));
    }
}
