/*
 * A single shared instance runs one batch on a new thread. start resets the volatile status
 * fields, starts ConverterService and launches the thread. The thread walks the file list through
 * convert, which decodes each source with BitmapLoader, passes it through the task's processor,
 * compresses it into the output folder and can copy EXIF and the modification time. After each
 * file, log, progress, status and failed are updated and onChange runs; at the end done is set,
 * running cleared and the service stopped.
 */
package com.xyz.iconv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Converts a batch of image files on a worker thread, one at a time, while ConverterService shows
 * the progress. The views read log, done, failed, progress and status, and hear of each change
 * through onChange, which is called on the worker thread.
 */
public class BatchConverter {
    /**
     * format is a position in file_formats; quality (0 to 100) applies to JPEG and WEBP.
     */
    public static class ConvertTask {
        /**
         * Source paths; their order is the order of conversion and of the log lines.
         */
        public List<String> files;
        /**
         * Indexes FORMATS and EXTENSIONS together, so 0, 1 and 2 give JPEG/jpg, PNG/png and
         * WEBP/webp; a value outside 0 to 2 throws inside convert and is logged as a failure for
         * every file.
         */
        public int format;
        public String outputDir;
        public int quality;
        /**
         * When false, an existing target is left alone and logged as kept, without setting failed.
         */
        public boolean overwrite;
        public boolean keepDate;
        /**
         * Only has effect when the output format is JPEG.
         */
        public boolean keepExif;
        /**
         * convert always calls it, so a task needs one even when no change is wanted; its result
         * is what gets compressed and then recycled.
         */
        public BitmapProcessor processor;
    }

    /**
     * Gives the bitmap to write; may recycle its input when it returns a new one.
     */
    public interface BitmapProcessor {
        Bitmap process(Bitmap bitmap);
    }

    /**
     * The one instance, so every screen reads the same batch state.
     */
    private static final BatchConverter instance = new BatchConverter();

    /**
     * FORMATS and EXTENSIONS are parallel arrays, both indexed by ConvertTask.format.
     */
    @SuppressWarnings("deprecation")
    private static final Bitmap.CompressFormat[] FORMATS = {
            Bitmap.CompressFormat.JPEG, Bitmap.CompressFormat.PNG, Bitmap.CompressFormat.WEBP};
    private static final String[] EXTENSIONS = {"jpg", "png", "webp"};
    /**
     * EXIF tags that describe the source's pixels rather than the picture; the output has its own.
     */
    private static final List<String> PIXEL_TAGS = Arrays.asList(
            ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_IMAGE_LENGTH,
            ExifInterface.TAG_PIXEL_X_DIMENSION, ExifInterface.TAG_PIXEL_Y_DIMENSION);

    /**
     * Gets one line per file, plus "Canceled." when the loop stops early; start clears it.
     */
    public volatile String log = "";
    public volatile boolean done = false;
    public volatile boolean failed = false;
    public volatile int progress = 0;
    public volatile String status = "";
    /**
     * Read once into a local in changed, so another thread may swap or clear it between checks
     * without a null call.
     */
    public volatile Runnable onChange;
    /**
     * True from start until the worker thread has converted everything; isRunning reports it.
     */
    private volatile boolean running = false;
    private volatile boolean canceled = false;

    public static BatchConverter getInstance() {
        return instance;
    }

    public static String defaultOutputDir() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The timestamp gives each call its own folder name down to the second; two calls in the
        // same second give the same path.
        String name = "converted_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(pictures, name).getAbsolutePath();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Takes effect before the next file; the file being converted is finished.
     */
    public void cancel() {
        canceled = true;
    }

    public void start(final ConvertTask task) {
        // Every status field is reset before the service starts and the thread runs, so the views
        // never see the previous batch's values for this one.
        log = "";
        done = false;
        failed = false;
        progress = 0;
        status = "";
        canceled = false;
        running = true;
        final App app = App.getInstance();
        app.startService(new Intent(app, ConverterService.class));
        new Thread() {
            @Override
            public void run() {
                convertAll(task);
                // done is set before running is cleared and before the last changed call, so the
                // listener already sees the finished state.
                done = true;
                running = false;
                app.stopService(new Intent(app, ConverterService.class));
                changed();
            }
        }.start();
    }

    private void changed() {
        Runnable listener = onChange;
        if (listener != null) {
            listener.run();
        }
    }

    private void convertAll(ConvertTask task) {
        File outputDir = new File(task.outputDir);
        // The result is not checked; if the folder cannot be made, each file's FileOutputStream
        // throws and that file is logged as failed.
        outputDir.mkdirs();
        int count = task.files.size();
        for (int i = 0; i < count; i++) {
            // Checked before each file, so a cancel during a file lets it finish and the next pass
            // logs Canceled and stops.
            if (canceled) {
                log += "Canceled.\n";
                break;
            }
            File source = new File(task.files.get(i));
            status = source.getName() + " (" + (i + 1) + "/" + count + ")";
            try {
                log += convert(task, source, outputDir) + "\n";
            } catch (Exception e) {
                failed = true;
                log += source.getName() + ": failed, " + e.getMessage() + "\n";
            }
            // Whole percent of files handled: with 3 files it goes 33, 66, 100. With an empty list
            // the loop never runs and progress stays 0.
            progress = (i + 1) * 100 / count;
            changed();
        }
    }

    private String convert(ConvertTask task, File source, File outputDir) throws IOException {
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        // Target name is the source name up to its last dot plus the new extension: "photo.jpg" to
        // PNG gives "photo.png", while "noext" and ".hidden" (dot at 0) keep the whole name,
        // giving "noext.png" and ".hidden.png".
        File target = new File(outputDir, (dot > 0 ? name.substring(0, dot) : name) + "." + EXTENSIONS[task.format]);
        // Checked before decoding, so a kept file costs no decode.
        if (target.exists() && !task.overwrite) {
            return name + ": " + target.getName() + " exists, kept";
        }
        Bitmap bitmap = BitmapLoader.loadBitmap(source.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("not a readable image");
        }
        // The processor may return a new bitmap and recycle the old one, so only its result is
        // kept and recycled below.
        bitmap = task.processor.process(bitmap);
        OutputStream out = new FileOutputStream(target);
        try {
            if (!bitmap.compress(FORMATS[task.format], task.quality, out)) {
                throw new IOException("cannot write " + target.getName());
            }
        } finally {
            // Runs whether compress succeeded, returned false or threw, so the stream is closed
            // and the bitmap freed in every case.
            out.close();
            bitmap.recycle();
        }
        // EXIF is copied only after the file is written, because saveAttributes rewrites the
        // target in place.
        if (task.keepExif && FORMATS[task.format] == Bitmap.CompressFormat.JPEG) {
            copyExif(source, target);
        }
        if (task.keepDate) {
            // Done last, since writing EXIF changes the file and its modification time.
            target.setLastModified(source.lastModified());
        }
        return name + " -> " + target.getAbsolutePath();
    }

    private static void copyExif(File source, File target) throws IOException {
        ExifInterface in = new ExifInterface(source.getAbsolutePath());
        ExifInterface out = new ExifInterface(target.getAbsolutePath());
        try {
            // Every public field whose name starts with TAG_ is taken as a tag name, so every tag
            // the platform's ExifInterface lists is tried without a list here; field.get(null)
            // reads the static value.
            for (Field field : ExifInterface.class.getFields()) {
                if (!field.getName().startsWith("TAG_")) continue;
                String tag = (String) field.get(null);
                String value = in.getAttribute(tag);
                // Tags absent from the source are skipped; pixel tags stay out so the output keeps
                // its own dimensions.
                if (value != null && !PIXEL_TAGS.contains(tag)) {
                    out.setAttribute(tag, value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
        out.saveAttributes();
    }
}
