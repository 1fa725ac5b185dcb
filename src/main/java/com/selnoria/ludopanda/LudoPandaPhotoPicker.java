/*
 * Lets a Unity caller pick one image with Android's system picker, copy it into the app cache and
 * get the file path back through UnitySendMessage. pickImage runs on the UI thread and attaches a
 * headless PickerFragment under a fixed tag, and that tag also blocks a second picker while one is
 * open. The fragment launches the document picker, copies the returned Uri on a worker thread,
 * then posts the outcome back to the main thread. Exactly one of success, cancel or fail wins per
 * fragment, guarded by the completed flag, and each of them detaches the fragment so the next pick
 * can start.
 */
package com.selnoria.ludopanda;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public final class LudoPandaPhotoPicker {
    /**
     * While a fragment with this tag is attached, pickImage refuses to open another picker.
     */
    private static final String TAG = "LudoPandaPhotoPickerFragment";
    /**
     * onActivityResult checks this code and ignores results for any other request.
     */
    private static final int REQUEST_PICK_IMAGE = 49271;
    /**
     * 32 MiB, that is 33,554,432 bytes, the most copyToCache will accept from the picked stream.
     */
    private static final long MAX_COPY_BYTES = 32L * 1024L * 1024L;

    private LudoPandaPhotoPicker() {
    }

    /**
     * The last four arguments are a Unity object name and its callback method names. The call
     * returns at once and the result arrives later. With a null activity the error is sent at once
     * on the caller's thread.
     */
    public static void pickImage(
        final Activity activity,
        final String gameObjectName,
        final String selectedMethod,
        final String cancelledMethod,
        final String errorMethod
    ) {
        if (activity == null) {
            send(gameObjectName, errorMethod, "Unity Android activity is unavailable.");
            return;
        }

        // Fragment transactions and the picker launch must run on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentManager manager = activity.getFragmentManager();
                    Fragment existing = manager.findFragmentByTag(TAG);
                    if (existing != null) {
                        send(gameObjectName, errorMethod, "Photo picker is already open.");
                        return;
                    }

                    PickerFragment fragment = PickerFragment.create(
                        gameObjectName,
                        selectedMethod,
                        cancelledMethod,
                        errorMethod
                    );
                    // commitAllowingStateLoss avoids an exception if the activity has already
                    // saved its state. executePendingTransactions runs the add now, so a later
                    // pickImage call finds the fragment by tag.
                    manager.beginTransaction()
                        .add(fragment, TAG)
                        .commitAllowingStateLoss();
                    manager.executePendingTransactions();
                } catch (Throwable t) {
                    send(gameObjectName, errorMethod, "Could not start Android photo picker: " + safeMessage(t));
                }
            }
        });
    }

    /**
     * A fragment with no view, used only to receive the picker result. The callback names travel
     * in its arguments bundle so they survive re-creation.
     */
    public static final class PickerFragment extends Fragment {
        private static final String ARG_OBJECT = "object";
        private static final String ARG_SELECTED = "selected";
        private static final String ARG_CANCELLED = "cancelled";
        private static final String ARG_ERROR = "error";

        /**
         * launched stops the picker from opening twice. completed stops a second callback once a
         * result, cancel or error has been sent.
         */
        private boolean launched;
        private boolean completed;

        static PickerFragment create(
            String gameObjectName,
            String selectedMethod,
            String cancelledMethod,
            String errorMethod
        ) {
            PickerFragment fragment = new PickerFragment();
            Bundle args = new Bundle();
            args.putString(ARG_OBJECT, gameObjectName);
            args.putString(ARG_SELECTED, selectedMethod);
            args.putString(ARG_CANCELLED, cancelledMethod);
            args.putString(ARG_ERROR, errorMethod);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained instance keeps its flags and its pending result across configuration
            // changes. The saved-state restore below covers the case where the fragment is rebuilt
            // from scratch.
            setRetainInstance(true);

            if (savedInstanceState != null) {
                launched = savedInstanceState.getBoolean("launched", false);
                completed = savedInstanceState.getBoolean("completed", false);
            }

            // Only the first creation opens the picker. A restored fragment that has already
            // launched waits for onActivityResult instead.
            if (!launched && !completed) {
                launched = true;
                openPicker();
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putBoolean("launched", launched);
            outState.putBoolean("completed", completed);
            super.onSaveInstanceState(outState);
        }

        private void openPicker() {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // If no app handles ACTION_OPEN_DOCUMENT, starting it throws and the code retries
                // with ACTION_GET_CONTENT. If both fail, the error callback runs.
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
            } catch (Throwable openDocumentError) {
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(intent, REQUEST_PICK_IMAGE);
                } catch (Throwable getContentError) {
                    fail("No Android image picker is available: " + safeMessage(getContentError));
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Requests with another code, and results that arrive after completion, are ignored.
            if (requestCode != REQUEST_PICK_IMAGE || completed) {
                return;
            }

            // A non-OK result code or a missing Uri counts as the user cancelling, not as an
            // error.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                cancel();
                return;
            }

            // Copying up to 32 MB can take long for a large or cloud-hosted image, so it runs off
            // the UI thread and the callback is sent back on it.
            final Uri uri = data.getData();
            // Both outcomes are posted to the main looper, so completed, the Unity callback and
            // removeSelf are only touched on the UI thread.
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String path = copyToCache(uri);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null or empty path is reported as an error instead of being
                                // sent as a selection.
                                if (path == null || path.length() == 0) {
                                    fail("The selected image could not be copied.");
                                    return;
                                }
                                success(path);
                            }
                        });
                    } catch (final Throwable t) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                fail("Could not read the selected image: " + safeMessage(t));
                            }
                        });
                    }
                }
            }).start();
        }

        /**
         * Runs on the worker thread and returns the absolute path of a new file under
         * cacheDir/ludopanda_photo_picker, for example profile_<current millis>.png. It throws if
         * the activity is gone, the stream cannot be opened, the data is over the size limit or
         * the file ends up empty.
         */
        private String copyToCache(Uri uri) throws Exception {
            Activity activity = getActivity();
            if (activity == null) {
                throw new IllegalStateException("Android activity was closed.");
            }

            ContentResolver resolver = activity.getContentResolver();
            String extension = resolveExtension(resolver, uri);
            File directory = new File(activity.getCacheDir(), "ludopanda_photo_picker");
            // The directory is created on first use. If it already exists, mkdirs is skipped.
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IllegalStateException("Could not create photo cache directory.");
            }

            // The name comes from the current time in milliseconds. With append set to false, a
            // file of the same name is overwritten.
            File output = new File(directory, "profile_" + System.currentTimeMillis() + "." + extension);
            InputStream input = null;
            OutputStream stream = null;
            try {
                input = resolver.openInputStream(uri);
                if (input == null) {
                    throw new IllegalStateException("Selected image stream is unavailable.");
                }

                stream = new FileOutputStream(output, false);
                byte[] buffer = new byte[16 * 1024];
                long copied = 0L;
                int read;
                // The running total is checked before each write. Exactly 33,554,432 bytes passes.
                // One byte more throws, and the chunk that crossed the limit is not written.
                while ((read = input.read(buffer)) != -1) {
                    copied += read;
                    if (copied > MAX_COPY_BYTES) {
                        throw new IllegalStateException("Selected image is larger than 32 MB.");
                    }
                    stream.write(buffer, 0, read);
                }
                stream.flush();
            } catch (Exception e) {
                // Drop the partially written copy before propagating the failure.
                output.delete();
                throw e;
            } finally {
                // Both streams are closed on success and on failure. Errors from close are
                // ignored.
                closeQuietly(input);
                closeQuietly(stream);
            }

            // A stream that yields zero bytes leaves an empty file, which is reported as a
            // failure.
            if (!output.exists() || output.length() <= 0L) {
                throw new IllegalStateException("Selected image is empty.");
            }
            return output.getAbsolutePath();
        }

        /**
         * Takes the extension from the MIME type first, so image/png gives png. If that is
         * missing, it uses the display name: "IMG 01.JP EG" gives "JPEG" once non-alphanumerics
         * are stripped, then "jpeg". Otherwise it returns "jpg". Errors in either lookup are
         * swallowed.
         */
        private String resolveExtension(ContentResolver resolver, Uri uri) {
            try {
                String mimeType = resolver.getType(uri);
                if (mimeType != null) {
                    String mimeExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    if (mimeExtension != null && mimeExtension.length() > 0) {
                        return mimeExtension;
                    }
                }
            } catch (Throwable ignored) {
            }

            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (column >= 0) {
                        String name = cursor.getString(column);
                        if (name != null) {
                            int dot = name.lastIndexOf('.');
                            // The dot must be followed by at least one character, so "photo."
                            // falls through to the default.
                            if (dot >= 0 && dot < name.length() - 1) {
                                String ext = name.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "");
                                // A cleaned extension longer than 8 characters, or an empty one,
                                // is rejected.
                                if (ext.length() > 0 && ext.length() <= 8) {
                                    return ext.toLowerCase();
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return "jpg";
        }

        /**
         * completed is set before sending, so any later result on this fragment is ignored.
         * removeSelf then frees the tag for the next pickImage.
         */
        private void success(String path) {
            if (completed) {
                return;
            }
            completed = true;
            Bundle args = getArguments();
            send(value(args, ARG_OBJECT), value(args, ARG_SELECTED), path);
            removeSelf();
        }

        private void cancel() {
            if (completed) {
                return;
            }
            completed = true;
            Bundle args = getArguments();
            // A cancel carries an empty message.
            send(value(args, ARG_OBJECT), value(args, ARG_CANCELLED), "");
            removeSelf();
        }

        private void fail(String message) {
            if (completed) {
                return;
            }
            completed = true;
            Bundle args = getArguments();
            send(value(args, ARG_OBJECT), value(args, ARG_ERROR), message);
            removeSelf();
        }

        /**
         * Detaching can fail once the activity is finishing. That failure is ignored because the
         * callback has already been sent.
         */
        private void removeSelf() {
            try {
                FragmentManager manager = getFragmentManager();
                if (manager != null) {
                    manager.beginTransaction().remove(this).commitAllowingStateLoss();
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * A missing bundle or key yields "", and send then skips the callback.
         */
        private static String value(Bundle bundle, String key) {
            return bundle != null ? bundle.getString(key, "") : "";
        }
    }

    /**
     * Unity's UnitySendMessage is looked up by reflection on each call, so this file needs no
     * compile-time reference to Unity. An empty object or method name, a missing class or an
     * exception during the call all mean nothing is delivered, and nothing is reported.
     */
    private static void send(String objectName, String method, String message) {
        if (objectName == null || objectName.length() == 0 || method == null || method.length() == 0) {
            return;
        }
        try {
            Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMessage = playerClass.getMethod(
                "UnitySendMessage",
                String.class,
                String.class,
                String.class
            );
            sendMessage.invoke(null, objectName, method, message != null ? message : "");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Falls back to the exception's simple class name, so a NullPointerException with no message
     * gives "NullPointerException".
     */
    private static String safeMessage(Throwable throwable) {
        if (throwable == null) {
            return "unknown error";
        }
        String message = throwable.getMessage();
        return message != null && message.length() != 0 ? message : throwable.getClass().getSimpleName();
    }

    /**
     * Ignores null and swallows any error thrown by close.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }
}
