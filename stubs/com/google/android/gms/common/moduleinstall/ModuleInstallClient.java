// Stand-in for Google Play services' module installer. It remembers, for this process (its
// Application), which APIs are installed: a request with one that is not yet installed answers
// "not installed" and then reports STATE_COMPLETED to its listener on the main thread, unless
// that listener was unregistered first; later requests answer "already installed".
package com.google.android.gms.common.moduleinstall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class ModuleInstallClient {
    private static final Map<Context, Set<String>> INSTALLED = new WeakHashMap<>();
    private final Set<String> installed;
    private final Set<InstallStatusListener> listeners = new HashSet<>();

    ModuleInstallClient(Context application) {
        synchronized (INSTALLED) {
            installed = INSTALLED.computeIfAbsent(application, key -> new HashSet<>());
        }
    }

    public Task<ModuleInstallResponse> installModules(ModuleInstallRequest request) {
        boolean missing = false;
        synchronized (installed) {
            for (OptionalModuleApi api : request.apis) {
                missing |= installed.add(api.getClass().getName());
            }
        }
        final InstallStatusListener listener = request.listener;
        if (missing && listener != null) {
            listeners.add(listener);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listeners.remove(listener)) {
                    listener.onInstallStatusUpdated(
                        new ModuleInstallStatusUpdate(ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED));
                }
            });
        }
        return Tasks.forResult(new ModuleInstallResponse(!missing));
    }

    public void unregisterListener(InstallStatusListener listener) {
        listeners.remove(listener);
    }
}
