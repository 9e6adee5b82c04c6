/*
 * Declares the static native entry points of the dongle library, which the static block loads once
 * when the class is first initialised; KeyService calls all of them.
 */
package com.fenvatra.ssapp;

class KeyJNI {
    static {
        System.loadLibrary("KeyJNI");
    }

    public static native int ss_init();

    public static native int ss_start();

    public static native void ss_stop();

    public static native int ss_uninit();

    public static native int ss_refresh_local_dongle();

    public static native int ss_get_dongle_count();

    public static native int ss_get_run_status();

    public static native String ss_get_version();

    public static native int ss_get_support_module();
}
