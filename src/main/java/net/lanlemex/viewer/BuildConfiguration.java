package net.lanlemex.viewer;

/**
 * What kind of app this build is.
 */
public class BuildConfiguration {

    public enum AppType {
        /**
         * Every journal offers download; no billing.
         */
        Viewer
    }

    public static final AppType appType = AppType.Viewer;
}
