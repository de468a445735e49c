package com.welrevia.vap;

public final class R {
    private R() {
    }
}
