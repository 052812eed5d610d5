/*
 * Represents a named, timestamped session kept as a directory holding session.js plus snapshots.
 * New sessions get a directory under sessions-v2 named by their creation time, but nothing is
 * written until the first snapshot or rename triggers save(). Loaded sessions read session.js
 * through a CipherInputStream, and save() writes it through a CipherOutputStream. listSessions
 * gathers directories from both the legacy sessions folder and sessions-v2. getSnapshots merges
 * legacy .snapshot files with snapshot directories, and each list is sorted by a comparator.
 */
package unnamed;

import android.content.Context;

import com.norletor.kapp.util.TimedSnapshot;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {
  private static final String TAG = Session.class.getSimpleName();
  public final File dir;
  public String name;
  private Date timestamp;

  /**
   * The directory path is only computed here, not created; it is named by the creation time in
   * milliseconds, e.g. a timestamp of 1234 ms gives sessions-v2/1234.
   */
  private Session(Context context, String name) {
    super();
    if (name == null) {
      throw new NullPointerException("name cannot be null");
    } else {
      this.name = name;
      this.timestamp = new Date();
      this.dir = FileUtils.getFile(context.getFilesDir(), "sessions-v2", Long.toString(this.timestamp.getTime()));
    }
  }

  private Session(File dir) throws IOException {
    super();
    this.dir = dir;
    File jsonFile = new File(this.dir, "session.js");
    InputStream fileInput = new FileInputStream(jsonFile);
    try (CipherInputStream jsonStream = new CipherInputStream(fileInput, StringCipher.createCipher(2, true))) {
      try {
        String jsonString = IOUtils.toString(jsonStream, Charsets.UTF_8);
        JSONObject json = new JSONObject(jsonString);
        this.name = json.getString("name");
        // Newer files store timestamp, creationTimestamp is accepted as a fallback, and a file
        // with neither is rejected.
        if (json.has("timestamp")) {
          this.timestamp = new Date(json.getLong("timestamp"));
        } else {
          if (!json.has("creationTimestamp")) {
            throw new IOException("Invalid format, missing date");
          }
          this.timestamp = new Date(json.getLong("creationTimestamp"));
        }
      } catch (JSONException e) {
        // JSON errors become IOException, so callers such as listSessions handle a single failure
        // type.
        throw new IOException(e);
      }
    }
  }

  /**
   * Creates a session
   */
  public static Session create(Context context, String name) {
    return new Session(context, name);
  }

  /**
   * Loads a session
   */
  public static Session load(File dir) throws IOException {
    return new Session(dir);
  }

  /**
   * Ensures the legacy and new v2 sessions are both listed.
   */
  public static List<Session> listSessions(Context context) {
    File legacySessionDir = new File(context.getFilesDir(), "sessions");
    File sessionV2Dir = new File(context.getFilesDir(), "sessions-v2");
    // listFiles returns null when a folder is missing or unreadable, hence the null checks below;
    // directories from both layouts are loaded the same way.
    File[] legacyFiles = legacySessionDir.listFiles((FileFilter) DirectoryFileFilter.INSTANCE);
    File[] v2Files = sessionV2Dir.listFiles((FileFilter) DirectoryFileFilter.INSTANCE);
    List<File> fileList = new ArrayList<>();
    if (legacyFiles != null) {
      fileList.addAll(Arrays.asList(legacyFiles));
    }
    if (v2Files != null) {
      fileList.addAll(Arrays.asList(v2Files));
    }

    List<Session> sessions = new ArrayList<>(fileList.size());
    for (File dir : fileList) {
      if (dir.isDirectory()) {
        try {
          Session session = Session.load(dir);
          sessions.add(session);
        } catch (IOException e) {
          // A directory that fails to load is logged and skipped rather than failing the whole
          // listing.
          Logger.error(TAG, "Failed to load session", e);
        }
      }
    }
    Collections.sort(sessions, new SessionNewestFirstComparator());
    return sessions;
  }

  private List<Snapshot2> listLegacySnapshots() {
    // Legacy snapshots are .snapshot files directly in the session directory, whereas newer ones
    // are directories under snapshots/.
    File[] files = this.dir.listFiles((FilenameFilter) new SuffixFileFilter(".snapshot"));
    List<Snapshot2> snapshots = new ArrayList<>();
    if (files != null) {
      for (File file : files) {
        Snapshot2 snapshot = new FileSnapshot(this, file);
        snapshots.add(snapshot);
      }
    }
    return snapshots;
  }

  private List<Snapshot2> listSnapshots() {
    File dir = new File(this.dir, "snapshots");
    File[] files = dir.listFiles((FileFilter) DirectoryFileFilter.INSTANCE);
    List<Snapshot2> snapshots = new ArrayList<>();
    if (files != null) {
      for (File file : files) {
        Snapshot2 snapshot = new DirectorySnapshot(this, file);
        snapshots.add(snapshot);
      }
    }
    return snapshots;
  }

  private void save() throws IOException {
    // Recorded before writing so that a failed first save deletes the partly created directory,
    // while an already existing session directory is kept.
    boolean existed = this.dir.exists();
    try {
      File jsonFile = new File(this.dir, "session.js");
      try (OutputStream cipherOutput = new CipherOutputStream(FileUtils.openOutputStream(jsonFile),
          StringCipher.createCipher(1, true))) {
        try {
          JSONObject json = new JSONObject();
          json.put("name", this.name);
          json.put("timestamp", this.timestamp.getTime());
          cipherOutput.write(json.toString().getBytes(Charsets.UTF_8));
        } catch (JSONException e) {
          throw new IOException(e);
        }
      }
    } catch (IOException e) {
      Logger.error(TAG, "Failed to save session", e);
      if (!existed) {
        delete();
      }
      // Rethrown after cleanup so callers still see the failure.
      throw e;
    }
  }

  public final Snapshot2 takeSnapshot2(MessageSource messageSource, TimedSnapshot snapshot) throws IOException {
    DirectorySnapshot snapshot2 = null;
    try {
      // The session metadata is written only when its directory does not exist yet, i.e. on the
      // first snapshot of a new session.
      if (!this.dir.exists()) {
        Logger.debug(TAG, "takeSnapshot() - saving session");
        this.save();
      }
      Logger.debug(TAG, "takeSnapshot() - creates persisted snapshot instance");
      // The directory is named by the TimedSnapshot's timestamp, so getSnapshot with the same
      // timestamp finds it again; e.g. timestamp 42 maps to snapshots/42.
      File snapshotDir = FileUtils.getFile(this.dir, "snapshots", Long.toString(snapshot.timestamp));
      snapshot2 = new DirectorySnapshot(this, snapshotDir);
      snapshot2.writeMessages(messageSource);
      return snapshot2;
    } catch (Exception e) {
      Logger.error(TAG, "Failed to take snapshot", e);
      if (snapshot2 != null) {
        // Only the partial snapshot is removed; a session saved just above stays on disk.
        snapshot2.delete();
      }
      throw new IOException("Failed to take snapshot", e);
    }
  }

  public final Snapshot2 getSnapshot(TimedSnapshot snapshot) {
    File snapshotDir = FileUtils.getFile(this.dir, "snapshots", Long.toString(snapshot.timestamp));
    // No existence check is made, so the returned snapshot may point to a directory that was never
    // written.
    return new DirectorySnapshot(this, snapshotDir);
  }

  public final Date getTimestamp() {
    // A copy is returned so callers cannot change this session's Date.
    return (Date) this.timestamp.clone();
  }

  public final void setName(String name) throws IOException {
    if (name == null) {
      throw new NullPointerException("name cannot be null");
    } else {
      // The name is changed in memory before saving, so it stays changed even when save throws.
      this.name = name;
      this.save();
    }
  }

  public final List<Snapshot2> getSnapshots() {
    List<Snapshot2> legacySnapshots = this.listLegacySnapshots();
    List<Snapshot2> snapshots = new ArrayList<>(legacySnapshots);
    List<Snapshot2> newSnapshots = this.listSnapshots();
    snapshots.addAll(newSnapshots);
    Collections.sort(snapshots, new SnapshotTimeComparator(this));
    return snapshots;
  }

  public final void delete() {
    // Removes the whole session directory, including metadata and every snapshot, ignoring any
    // deletion failure.
    FileUtils.deleteQuietly(this.dir);
  }
}
