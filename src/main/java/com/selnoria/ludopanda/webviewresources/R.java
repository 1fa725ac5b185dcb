package com.selnoria.ludopanda.webviewresources;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static final int lp_loader_dice = 2130968600;
    }
}
