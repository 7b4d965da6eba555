// Stand-in for the Drive API's scope names: DRIVE_FILE, access to the files the app made itself.
package com.google.api.services.drive;

public final class DriveScopes {
    public static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";

    private DriveScopes() {
    }
}
