package tallezo.zzxdz_r;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
