/*
 * Holds the shared-preferences file name the app and its tests use.
 */
package com.fennorio.classes;

public class AppConstants {

    public static final String PREFS_NAME = "fennorio_prefs";
}
