// Stand-in for Google Play services' module install progress report.
package com.google.android.gms.common.moduleinstall;

public final class ModuleInstallStatusUpdate {
    /**
     * Only three end states are defined here, unlike Play services, which also has pending,
     * downloading and installing states.
     */
    public interface InstallState {
        int STATE_CANCELED = 3;
        int STATE_COMPLETED = 4;
        int STATE_FAILED = 5;
    }

    private final int installState;

    ModuleInstallStatusUpdate(int installState) {
        this.installState = installState;
    }

    public int getInstallState() {
        return installState;
    }
}
