/*
 * Groups the device, app, hardware and SDK facts of a report into nested classes of public fields,
 * which CreateIssueRequest.toJson serializes by reflection. Numbers and flags are boxed, so an
 * unread value can stay null instead of serializing as zero or false.
 */
package com.jalvibex.library.serverapi.data;

import java.util.Map;

/**
 * The device, app and SDK a report comes from, as JalvibexCore.buildEnvironment fills it. Field
 * names are the JSON keys; null fields are left out.
 */
public class Environment {
    public Platform platform;
    public App app;
    public Hardware hardware;
    public Sdk sdk;

    public static class Platform {
        public String type, version, release_name, locale;
        /**
         * DeviceInfoProvider's matching getters give bytes and return 0 when no card is mounted.
         */
        public Long disk_free, disk_total, sd_card_free, sd_card_total;
        public String[] supported_abis;
        public Memory mem;
        public LocaleExtendedInfo locale_extended_info;
        public Boolean jailbreak;
    }

    /** In MB. */
    public static class Memory {
        public Integer system_total, system_free, app_total;
    }

    public static class LocaleExtendedInfo {
        public String[] chosen_locales;
        public String display_locale, format_locale;
    }

    public static class App {
        public String package_id, version, build, installer, build_type, build_flavor, locale;
        /**
         * The key is written as is, in a different case style from its neighbours, since field
         * names are the keys.
         */
        public AndroidSdk androidSdk;
        public Boolean debuggable, debugger_attached, debug, instant;
        public Map<String, Object> mdm_config;
    }

    public static class AndroidSdk {
        public Integer target_sdk_version, min_sdk_version;
    }

    public static class Hardware {
        public String model, manufacturer, network, carrier, android_id, device_id, device_id2, device_id3, name, gpu;
        /**
         * DeviceInfoProvider.getBatteryLevel gives a percent, or -1 when unknown.
         */
        public Integer battery;
        public Boolean charging;
        public Screen screen;
    }

    public static class Screen {
        public Integer width, height, density_dpi;
        public Float scale, density, xdpi, ydpi, scaled_density;
        public String density_dpi_name;
    }

    public static class Sdk {
        public String version, build;
        // LaunchOptions, or the init options map
        public Object options;
    }
}
