package arch.dev.livelifewallpaperfree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
