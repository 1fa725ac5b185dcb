package com.selnoria.ludopanda.photopicker;

public final class R {
    private R() {}
}
