package se.zendavan.eztv;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
