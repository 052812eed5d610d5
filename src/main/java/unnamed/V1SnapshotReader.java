/*
 * Reads an encrypted snapshot file in a fixed binary layout and turns it into protocol messages,
 * handing out one message per call to next. The first call opens and decrypts the file, reads the
 * header and queues a DeviceInformation carrying the board width and height. Each later call
 * decodes one stroke entry into a StrokeBegin, an optional CircleShape, path steps and a
 * StrokeEnd, which are queued in pending and drained before more bytes are read. next returns null
 * once the stroke count is used up, and close shares lock with the step that stores the stream.
 */
package unnamed;

import com.fendevio.protocol.CircleShape;
import com.fendevio.protocol.CurvePath;
import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.StrokeEnd;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.commons.io.IOUtils;

public final class V1SnapshotReader implements MessageSource {
  private final Config config;
  private File file;
  private Object lock = new Object();
  private boolean headerRead;
  /**
   * Messages decoded but not yet returned; one is handed out per call, and more of the file is
   * read only once it is empty.
   */
  private Queue<Message2> pending;
  private DataInput dataInput;
  /**
   * Stroke entries still to read, empty ones included, counted down from the header's stroke
   * count.
   */
  private int remainingStrokes;
  private InputStream input;
  private boolean closed;

  public V1SnapshotReader(File file) {
    this(file, new Config());
  }

  private V1SnapshotReader(File file, Config config) {
    super();
    this.file = file;
    this.config = config;
  }

  @Override
  public final Message2 next() {
    try {
      // Pending messages to return
      if (this.pending != null && !this.pending.isEmpty()) {
        return this.pending.poll();
      }

      if (!this.headerRead) {
        // Open the file and decrypt
        File file = this.file;
        FileInputStream fileInput = new FileInputStream(file);
        Cipher cipher = StringCipher.createCipher(2, true);
        InputStream cipherInput = new CipherInputStream(fileInput, cipher);
        DataInputStream versionInput = new DataInputStream(cipherInput);

        // Create a message queue
        this.pending = new LinkedList<>();

        // Open resources
        synchronized (this.lock) {
          // If close already ran, the queue is new and empty, so null is returned and no header is
          // read.
          if (this.closed) {
            return this.pending.poll();
          }
          this.input = cipherInput;
          this.dataInput = versionInput;
        }

        // Skip the unused header fields
        this.dataInput.readLong();
        this.dataInput.readLong();
        this.dataInput.readInt();
        this.dataInput.readInt();

        // Queue device info
        DeviceInformation deviceInformation = new DeviceInformation(2);
        deviceInformation.setPhysicalWidth(this.dataInput.readInt());
        deviceInformation.setPhysicalHeight(this.dataInput.readInt());
        this.pending.add(deviceInformation);

        // Stroke count header
        this.remainingStrokes = this.dataInput.readInt();
        this.headerRead = true;
      } else {
        // Skip empty entries, then read the next stroke
        while (this.remainingStrokes > 0 && this.dataInput.readByte() == 0) {
          this.remainingStrokes--;
        }
        // pending is empty in this branch, so this returns null, which marks the end of the
        // stream.
        if (this.remainingStrokes == 0) {
          return this.pending.poll();
        }
        if (this.dataInput.readByte() == 0) {
          throw new IOException("Unable to read V1 snapshot");
        }
        StrokeBegin strokeBegin = new StrokeBegin();
        int strokeColor = this.dataInput.readInt();
        // Only this exact color sets visible; such strokes get object kind 1 and a nib size of a
        // fifth of the width, while all others get kind 0 and a CircleShape of half the width. A
        // width of 10 gives nib size 2 or radius 5, with the casts cutting toward zero.
        boolean visible = strokeColor == -16777216;
        strokeBegin.setObjectKind(!visible ? 0 : 1);
        float strokeWidth = this.dataInput.readFloat();
        if (visible) {
          strokeBegin.setNibSize((int) (strokeWidth / 5.0F));
        }
        this.pending.add(strokeBegin);
        if (!visible) {
          CircleShape nibShape = new CircleShape();
          nibShape.setRadius((int) (strokeWidth / 2.0F));
          this.pending.add(nibShape);
        }
        // A 0 here means a stroke with no points, closed at once with a StrokeEnd.
        if (this.dataInput.readByte() == 0) {
          StrokeEnd strokeEnd = new StrokeEnd();
          this.pending.add(strokeEnd);
          this.remainingStrokes--;
        } else {
          // Point count
          int pointCount = this.dataInput.readInt();
          int pointIndex = 0;
          float lastX = 0.0F;
          float lastY = 0.0F;
          // Each point has a presence flag; an absent point still counts toward pointCount but
          // keeps the previous position.
          while (pointIndex < pointCount) {
            float pointX;
            float pointY;
            if (this.dataInput.readByte() != 0) {
              int pointKind = this.dataInput.readInt();
              pointX = this.dataInput.readFloat();
              pointY = this.dataInput.readFloat();
              // Offsets are taken from the previous point's float position, not from a sum of
              // earlier offsets, and then truncated: a previous x of 3.0 and a new x of 10.9 give
              // dx 7.
              int dx = (int) (pointX - lastX);
              int pointDy = (int) (pointY - lastY);
              switch (pointKind) {
                case 1:
                  // Kind 1 sets the StrokeBegin position and is only valid at index 0; at any
                  // later index it fails the read.
                  if (pointIndex == 0) {
                    strokeBegin.setX(dx);
                    strokeBegin.setY(pointDy);
                    break;
                  } else {
                    throw new IOException("Unable to read V1 snapshot");
                  }
                case 2:
                  LinePath linePath = new LinePath();
                  linePath.setDx(dx);
                  linePath.setDy(pointDy);
                  this.pending.add(linePath);
                  break;
                case 3:
                  CurvePath curvePath = new CurvePath();
                  curvePath.setDx(dx);
                  curvePath.setDy(pointDy);
                  // Both control points are taken relative to the previous point, not to the
                  // curve's end point.
                  float c1x = this.dataInput.readFloat();
                  float c1y = this.dataInput.readFloat();
                  float c2x = this.dataInput.readFloat();
                  float c2y = this.dataInput.readFloat();
                  curvePath.setControlPoint1X((int) (c1x - lastX));
                  curvePath.setControlPoint1Y((int) (c1y - lastY));
                  curvePath.setControlPoint2X((int) (c2x - lastX));
                  curvePath.setControlPoint2Y((int) (c2y - lastY));
                  this.pending.add(curvePath);
                  break;
                default:
                  // Unknown point kinds abort, since their byte length is not known and later
                  // reads would be misaligned.
                  throw new IOException("Unable to read V1 snapshot");
              }
            } else {
              pointX = lastX;
              pointY = lastY;
            }
            pointIndex++;
            lastX = pointX;
            lastY = pointY;
          }
          StrokeEnd strokeEnd = new StrokeEnd();
          this.pending.add(strokeEnd);
          this.remainingStrokes--;
        }
      }

      return this.pending.poll();
    } catch (IOException e) {
      // I/O failures, including EOFException from a truncated file, leave as unchecked
      // IOExceptions through sneakyThrow.
      throw sneakyThrow(e);
    }
  }

  @Override
  public final void close() {
    synchronized (this.lock) {
      // Marked closed first, so a next call that has not yet stored its stream returns null
      // instead of using it.
      this.closed = true;
      if (this.input != null) {
        IOUtils.closeQuietly(this.input);
      }
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  public static final class Config {
  }
}
