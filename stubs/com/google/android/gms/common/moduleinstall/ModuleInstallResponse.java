// Stand-in for Google Play services' answer to a module install request.
package com.google.android.gms.common.moduleinstall;

public final class ModuleInstallResponse {
    private final boolean alreadyInstalled;

    ModuleInstallResponse(boolean alreadyInstalled) {
        this.alreadyInstalled = alreadyInstalled;
    }

    public boolean areModulesAlreadyInstalled() {
        return alreadyInstalled;
    }
}
