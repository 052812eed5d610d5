package com.fendevio.protocol;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.Message2;
import unnamed.MessageQueue2;
import unnamed.MessageType;

/**
 * A concurrency-handling mechanism for the presentation layer, which
 * handles multiple strokes being streamed simultaneously.
 *
 * This class treats the datatype as a stack of streams of drawing commands,
 * only one of which is considered "current", and the rest of which wait their
 * turn. If the current stream did any Strokes, the next Stroke (or other
 * InkMessage) will continue that current stream. If the current stream finishes,
 * the oldest message in the next stream is considered "current," and handled
 * accordingly, etc.
 *
 * Note that each stream must have unique contactNumber values.
 */
public abstract class BareBonesConcurrentMultiwritePresentationLayer
    extends MessageQueue2 {

  protected ArrayDeque<ActiveStroke> activeStrokes;
  protected int currentContact;
  protected ArrayList<Message2> recordedMessages;


  protected BareBonesConcurrentMultiwritePresentationLayer() {
    this.activeStrokes = new ArrayDeque<ActiveStroke>();
    this.currentContact = -1;
    this.recordedMessages = new ArrayList<Message2>();
  }

  /**
   * Helpers
   * ---------------------------------------------------------------------- */


  private void handleMessage(Message2 msg, boolean shouldRecord) {
    switch (MessageType.fromId(msg.getType())) {
      case STROKE_BEGIN:
        // currentContact >= 0 means stroke in progress
        StrokeBegin begin = (StrokeBegin)msg;
        // no current stroke, make this the current stroke
        if (this.currentContact < 0) {
          this.currentContact = begin.getContactNumber();
          if (shouldRecord) { this.recordedMessages.add(begin.copy()); }
          break;
        }
        // already a stroke; check if this can *continue* that stroke (which
        // is as easy as just having the same contactNumber, but it has to be
        // checked to throw the exception)
        else if (this.currentContact == begin.getContactNumber()) {
          throw new IllegalStateException("Two STROKE_BEGINs without an intervening STROKE_END");
        }
        // finally, set of checks for another *active* stroke, but not a
        // current stroke
        else {
          ActiveStroke stroke = null;
          for (ActiveStroke a : this.activeStrokes) {
            if (a.contactNumber == begin.getContactNumber() && !a.ended) {
              stroke = a;
              break;
            }
          }
          if (stroke != null) {
            throw new IllegalStateException("Two STROKE_BEGINs with the same contactNumber without an intervening STROKE_END");
          }
          // if not, add it as an active stroke
          else {
            ActiveStroke as = new ActiveStroke(begin);
            this.activeStrokes.addLast(as);
          }
        }
        break;
      case CURVE_PATH:
        if (this.currentContact < 0) {
          throw new IllegalStateException("CURVE_PATH without preceding STROKE_BEGIN");
        }
        CurvePath curve = (CurvePath)msg;
        if (curve.getContactNumber() == this.currentContact) {
          if (shouldRecord) { this.recordedMessages.add(curve.copy()); }
        }
        else {
          // check if this has an active contact
          ActiveStroke stroke = null;
          for (ActiveStroke a : this.activeStrokes) {
            if (a.contactNumber == curve.getContactNumber() && !a.ended) {
              stroke = a;
              break;
            }
          }
          if (stroke == null) {
            throw new IllegalStateException("CURVE_PATH without preceding STROKE_BEGIN with same contactNumber");
          } else {
            stroke.messages.add(curve.copy());
          }
        }
        break;
      case LINE_PATH:
        if (this.currentContact < 0) {
          throw new IllegalStateException("LINE_PATH without preceding STROKE_BEGIN");
        }
        LinePath line = (LinePath)msg;
        if (line.getContactNumber() == this.currentContact) {
          if (shouldRecord) { this.recordedMessages.add(line.copy()); }
        }
        else {
          // check if this has an active contact
          ActiveStroke stroke = null;
          for (ActiveStroke a : this.activeStrokes) {
            if (a.contactNumber == line.getContactNumber() && !a.ended) {
              stroke = a;
              break;
            }
          }
          if (stroke == null) {
            throw new IllegalStateException("LINE_PATH without preceding STROKE_BEGIN with same contactNumber");
          } else {
            stroke.messages.add(line.copy());
          }
        }
        break;
      case CIRCLE_SHAPE:
        if (this.currentContact < 0) {
          throw new IllegalStateException("CIRCLE_SHAPE without preceding STROKE_BEGIN");
        }
        CircleShape c = (CircleShape)msg;
        if (c.getContactNumber() == this.currentContact) {
          if (shouldRecord) { this.recordedMessages.add(c.copy()); }
        }
        else {
          // check if this has an active contact
          ActiveStroke stroke = null;
          for (ActiveStroke a : this.activeStrokes) {
            if (a.contactNumber == c.getContactNumber() && !a.ended) {
              stroke = a;
              break;
            }
          }
          if (stroke == null) {
            throw new IllegalStateException("CIRCLE_SHAPE without preceding STROKE_BEGIN with same contactNumber");
          } else {
            stroke.messages.add(c.copy());
          }
        }
        break;
      case STROKE_END:
        if (this.currentContact < 0) {
          throw new IllegalStateException("STROKE_END without preceding STROKE_BEGIN");
        }
        StrokeEnd end = (StrokeEnd)msg;
        if (end.getContactNumber() == this.currentContact) {
          if (shouldRecord) { this.recordedMessages.add(end.copy()); }
          this.currentContact = -1;
          // try to get a new stroke to start handling
          if (!this.activeStrokes.isEmpty()) {
            ActiveStroke newCurrent = this.activeStrokes.removeFirst();
            for (Message2 s : newCurrent.messages) {
              handleMessage(s, shouldRecord);
            }
          }
        }
        else {
          // check if this has an active contact
          ActiveStroke stroke = null;
          for (ActiveStroke a : this.activeStrokes) {
            if (a.contactNumber == end.getContactNumber() && !a.ended) {
              stroke = a;
              break;
            }
          }
          if (stroke == null) {
            throw new IllegalStateException("STROKE_END without preceding STROKE_BEGIN with same contactNumber");
          } else {
            stroke.messages.add(end.copy());
            stroke.ended = true;
          }
        }
        break;
      case SNAPSHOT:
        if (!this.activeStrokes.isEmpty() || this.currentContact >= 0) {
          throw new IllegalStateException("SNAPSHOT without preceding STROKE_END");
        }
        reachesRoot();
        break;
      default:
        // do nothing
    }
  }

  // replays the recorded messages without recording them again
  private void reachesRoot() {
    for (Message2 msg : this.recordedMessages) {
      handleMessage(msg, false);
    }
  }


  /**
   * Type-restriction overrides
   * ---------------------------------------------------------------------- */


  @Override
  public final void addSyncBegin(SyncBegin begin) throws IOException {
    super.addSyncBegin(begin);
  }

  @Override
  public final void addSyncEnd(SyncEnd end) throws IOException {
    if (this.currentContact >= 0 || !activeStrokes.isEmpty()) {
      throw new IllegalStateException("SYNC_END without preceding STROKE_END");
    }
    super.addSyncEnd(end);
  }

  /**
   * Handler
   * ---------------------------------------------------------------------- */


  // hooks the add method to provide the concurrency handling
  @Override
  public final void addMessage (Message2 message) throws IOException {
    super.addMessage(message);
    handleMessage(message, true);
  }


  public static final class ActiveStroke {
    public final int contactNumber;
    public ArrayList<Message2> messages;
    public boolean ended;

    public ActiveStroke(StrokeBegin begin) {
      this.contactNumber = begin.getContactNumber();
      this.messages = new ArrayList<Message2>();
      this.messages.add(begin.copy());
    }
  }
}
