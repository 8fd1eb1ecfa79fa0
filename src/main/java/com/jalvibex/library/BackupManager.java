/*
 * Decides whether stored data came from a backup restore by comparing the resource store's device
 * id with the id written to the install marker. restoreFromBackup writes the marker on a fresh
 * install, so later checks have an id to compare against. applyBackup wipes the store and then
 * rewrites the marker, while clearBackup alone accepts the current data as this install's own.
 */
package com.jalvibex.library;

import android.content.Context;

import com.jalvibex.library.resourcestore.ResourceStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import utils.Logger;

/**
 * Tells data restored by Android Auto Backup from this install's own. A marker file in the
 * no-backup folder, which is never backed up, holds the device id this install stored; stored
 * data that does not match it came from a restore.
 */
public final class BackupManager {
    private static final String TAG = "BackupManager";

    private BackupManager() {
    }

    public static boolean restoreFromBackup(JalvibexCore core) {
        File marker = marker(core.getApplication());
        boolean restored = isRestored(marker, core.getResourceStore());
        // With no marker and no stored version the install is fresh, so the current id is written
        // now. A restored store without a marker gets no marker here; it stays restored until
        // clearBackup or applyBackup runs.
        if (!restored && !marker.exists()) {
            clearBackup(core);
        }
        return restored;
    }

    /**
     * Adopts the stored data as this install's own.
     */
    public static void clearBackup(JalvibexCore core) {
        try (FileWriter writer = new FileWriter(marker(core.getApplication()))) {
            // The marker holds only the device id, which is read back as its first line.
            writer.write(core.getResourceStore().getDeviceId());
        } catch (IOException e) {
            Logger.error(TAG, "Failed to write the install marker", e);
        }
    }

    /**
     * True when a restore replaced the stored data while this process runs.
     */
    public static boolean hasPendingBackup(ResourceStore store) {
        return isRestored(marker(JalvibexCore.getInstance().getApplication()), store);
    }

    /**
     * Recording files stay, since a report may be in flight.
     */
    public static void applyBackup(JalvibexCore core) {
        // The store is cleaned before the marker is written, so the marker records whatever id the
        // cleaned store then reports.
        core.getResourceStore().clean();
        clearBackup(core);
    }

    private static File marker(Context context) {
        return new File(context.getNoBackupFilesDir(), "jalvibex_install");
    }

    private static boolean isRestored(File marker, ResourceStore store) {
        if (!marker.exists())
            return store.getVersion() != null;
        try (BufferedReader reader = new BufferedReader(new FileReader(marker))) {
            // A different id counts as restored, and so does an empty marker, because readLine
            // returns null. A read failure counts as not restored.
            return !store.getDeviceId().equals(reader.readLine());
        } catch (IOException e) {
            return false;
        }
    }
}
