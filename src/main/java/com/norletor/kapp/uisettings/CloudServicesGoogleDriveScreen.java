package com.norletor.kapp.uisettings;

/** Google Drive's settings: signed in or not, and auto-upload. */
public class CloudServicesGoogleDriveScreen extends CloudServicesScreen {
}
