/*
 * Holds one pointer sample: event kind, position, time, force, pointer kind and id, all as public
 * mutable fields. A caller can fill it through the full constructor or by chaining setters on one
 * instance. down, move and up set the position and the event kind together, and the other setters
 * change one field each. Every setter returns this, so one object can be reused across a stroke.
 */
package com.evtatec.iink;

import com.evtatec.util.Numbers;

@SuppressWarnings("all")
public class PointerEvent {
  public PointerEventType eventType;
  public float x;
  public float y;
  public long t;
  public float f;
  public PointerType pointerType;
  public int pointerId;

  /**
   * These defaults mark an unset sample: kind CANCEL, time -1, id -1, pen type.
   */
  public PointerEvent() {
    this.eventType = PointerEventType.CANCEL;
    this.x = 0.0f;
    this.y = 0.0f;
    this.t = -1;
    this.f = 0.0f;
    this.pointerType = PointerType.PEN;
    this.pointerId = -1;
  }

  public PointerEvent(PointerEventType eventType, float x, float y, long t, float f, PointerType pointerType, int pointerId)
  {
    this.eventType = eventType;
    this.x = x;
    this.y = y;
    this.t = t;
    this.f = f;
    this.pointerType = pointerType;
    this.pointerId = pointerId;
  }

  /**
   * Changes only the position and kind. Time, force, type and id keep their earlier values, so a
   * reused instance needs timestamp called again for each sample with a new time.
   */
  public PointerEvent down(float x, float y) {
    this.x = x;
    this.y = y;
    this.eventType = PointerEventType.DOWN;
    return this;
  }

  public PointerEvent move(float x, float y) {
    this.x = x;
    this.y = y;
    this.eventType = PointerEventType.MOVE;
    return this;
  }

  public PointerEvent up(float x, float y) {
    this.x = x;
    this.y = y;
    this.eventType = PointerEventType.UP;
    return this;
  }

  public PointerEvent timestamp(long t) {
    this.t = t;
    return this;
  }

  public PointerEvent force(float f) {
    this.f = f;
    return this;
  }

  public PointerEvent type(PointerType pointerType) {
    this.pointerType = pointerType;
    return this;
  }

  public PointerEvent id(int pointerId) {
    this.pointerId = pointerId;
    return this;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if ((obj == null) || !(obj instanceof PointerEvent)) {
      return false;
    }
    @SuppressWarnings("null")
    PointerEvent other = (PointerEvent)obj;
    // All seven fields take part, and floats compare with ==, so 0.0f and -0.0f count as equal
    // here.
    return (eventType == other.eventType) && (x == other.x) && (y == other.y) && (t == other.t) && (f == other.f) && (pointerType == other.pointerType) && (pointerId == other.pointerId);
  }

  @Override
  public final int hashCode() {
    // XOR of the seven field hashes. It throws NullPointerException when eventType or pointerType
    // is null, which the full constructor allows.
    return eventType.hashCode() ^ Numbers.hashCode(x) ^ Numbers.hashCode(y) ^ Numbers.hashCode(t) ^ Numbers.hashCode(f) ^ pointerType.hashCode() ^ Numbers.hashCode(pointerId);
  }

  @Override
  public final String toString() {
    return getClass().getSimpleName() + "(" + eventType.toString() + ", x=" + x + " y=" + y + " t=" + t + " f=" + f + " pointerType=" + pointerType.toString() + " id=" + pointerId + ")";
  }
}
