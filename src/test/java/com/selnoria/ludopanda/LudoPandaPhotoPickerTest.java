/*
 * Tests LudoPandaPhotoPicker under Robolectric by playing both the game and the picker app. pick()
 * opens the picker and captures the intent started for a result. answer() serves an image stream
 * for the picked URI, delivers the result and waits for new Unity log lines of the form
 * "Receiver.Method(argument)". Every assertion reads those lines or the copy they name, checking
 * its folder, name, bytes, the size limits and the thread that read it.
 */
package com.selnoria.ludopanda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LudoPandaPhotoPickerTest {
    /**
     * The only URI the picker answers with; streams and the display-name cursor are registered for
     * exactly this URI.
     */
    private static final Uri PICKED = Uri.parse("content://com.example.photos/picked/1");

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Folder the copies are expected in; the oversized case empties it and then expects it to stay
     * empty.
     */
    private final File cache = new File(activity.getCacheDir(), "ludopanda_photo_picker");

    /**
     * Returns null when no activity was started for a result, which is how a refused second open
     * shows up.
     */
    private Intent pick() {
        LudoPandaPhotoPicker.pickImage(activity, "Profile", "OnPhotoSelected", "OnPhotoCancelled", "OnPhotoError");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        return request == null ? null : request.intent;
    }

    private List<String> answer(Intent request, int resultCode, InputStream image) {
        // Counting first makes awaitMoreThan wait for a new line instead of returning at once; the
        // returned list still holds every line so far, so the oversized error sits at index 1.
        int sent = UnityLog.lines().size();
        shadowOf(activity.getContentResolver()).registerInputStream(PICKED, image);
        shadowOf(activity).receiveResult(request, resultCode, new Intent().setData(PICKED));
        // The copy runs on its own thread and answers on the main thread.
        return UnityLog.awaitMoreThan(sent);
    }

    private static String selectedPath(List<String> lines) {
        // The last line counts; stripping the prefix and the closing parenthesis leaves the path,
        // e.g. "Profile.OnPhotoSelected(a/b.jpg)" gives "a/b.jpg".
        String line = lines.get(lines.size() - 1);
        assertTrue(line, line.startsWith("Profile.OnPhotoSelected("));
        return line.substring("Profile.OnPhotoSelected(".length(), line.length() - 1);
    }

    @Test
    public void copiesPickedImageToCacheAndSendsPath() throws Exception {
        Intent request = pick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("image/*", request.getType());

        byte[] image = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 };
        List<Thread> readers = new ArrayList<>();
        // Records the thread of each read(byte[]) call so the test can check that none came from
        // the main looper's thread.
        InputStream stream = new ByteArrayInputStream(image) {
            @Override public int read(byte[] buffer) throws java.io.IOException {
                readers.add(Thread.currentThread());
                return super.read(buffer);
            }
        };
        File copy = new File(selectedPath(answer(request, Activity.RESULT_OK, stream)));
        assertFalse("copied on the UI thread", readers.contains(Looper.getMainLooper().getThread()));
        assertEquals(cache, copy.getParentFile());
        // With no cursor set for the URI, the expected extension is jpg.
        assertTrue(copy.getName(), copy.getName().matches("profile_\\d+\\.jpg"));
        assertArrayEquals(image, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void secondOpenIsRefusedUntilCancelled() {
        Intent request = pick();
        // A second open while the first is pending must start nothing and send an error; after the
        // cancel, opening works again.
        assertNull(pick());
        answer(request, Activity.RESULT_CANCELED, new ByteArrayInputStream(new byte[0]));

        assertEquals(List.of("Profile.OnPhotoError(Photo picker is already open.)", "Profile.OnPhotoCancelled()"),
            UnityLog.lines());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick().getAction());
    }

    @Test
    public void emptyAndOversizedImagesAreErrors() {
        List<String> lines = answer(pick(), Activity.RESULT_OK, new ByteArrayInputStream(new byte[0]));
        assertEquals("Profile.OnPhotoError(Could not read the selected image: Selected image is empty.)", lines.get(0));

        // Empties the folder so the final count reflects only the oversized attempt.
        for (File old : cache.listFiles()) old.delete();
        InputStream huge = new InputStream() {
            // One byte over 32 MiB, so 33554433 zero bytes, just past the limit the error names.
            private long left = 32L * 1024L * 1024L + 1L;

            @Override public int read() {
                return left-- > 0 ? 0 : -1;
            }

            // Reports count bytes without writing into the buffer; only the length matters to a
            // size check.
            @Override public int read(byte[] buffer, int offset, int length) {
                if (left <= 0) return -1;
                // The minimum never exceeds length, an int, so the cast cannot overflow.
                int count = (int) Math.min(length, left);
                left -= count;
                return count;
            }
        };
        lines = answer(pick(), Activity.RESULT_OK, huge);
        assertEquals("Profile.OnPhotoError(Could not read the selected image: Selected image is larger than 32 MB.)",
            lines.get(1));
        // No partial copy may remain after the size limit is hit.
        assertEquals(0, cache.listFiles().length);
    }

    @Test
    public void extensionComesFromDisplayName() {
        shadowOf(activity.getContentResolver()).setCursor(PICKED, new BaseCursor() {
            private boolean first;

            @Override public boolean moveToFirst() { return first = true; }
            // Only DISPLAY_NAME exists, at column 0; any other column reports -1, and getString
            // answers only after moveToFirst.
            @Override public int getColumnIndex(String column) { return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1; }
            @Override public String getString(int column) { return first ? "IMG 01.J-PEG" : null; }
            @Override public void close() {}
        });

        File copy = new File(selectedPath(answer(pick(), Activity.RESULT_OK, new ByteArrayInputStream(new byte[] { 9 }))));
        // From "IMG 01.J-PEG" the expected extension is "jpeg": the text after the last dot,
        // lowercased, with the hyphen gone.
        assertTrue(copy.getName(), copy.getName().matches("profile_\\d+\\.jpeg"));
    }
}
