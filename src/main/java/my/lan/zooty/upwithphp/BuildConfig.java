package my.lan.zooty.upwithphp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
