package in.cyretix.flutter_windowmanager_v2;

public final class R {
    private R() {
    }
}
