/*
 * Holds one node of a content tree: type, id, rendering id, attributes, box and a set of
 * conversion states, plus links to a parent and an ordered list of children. The constructor turns
 * an integer of flag bits into that set, and isDetached asks the owning tree whether its id still
 * maps to this very object. The add, remove, replace and clear methods change the children list
 * and the child's parent field together, and a child added or placed through addChild or
 * replaceChild is first taken from any former parent. The children list stays null until the first
 * child is added, and clearChildren sets it back to null.
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

class ContentNode
{
  private final ContentTree owner;
  private String type;
  private final String id;
  private String renderingId;
  private String attributes;
  private Rectangle box;
  private EnumSet<ConversionState> conversionState;
  private ContentNode parent;
  private List<ContentNode> children;

  ContentNode(ContentTree owner, String type, String id, String renderingId, Rectangle box, int conversionState, String attributes)
  {
    this.owner = owner;
    this.type = type;
    this.id = id;
    this.renderingId = renderingId;
    this.attributes = attributes;
    this.box = box;
    this.conversionState = EnumSet.noneOf(ConversionState.class);

    // Each state is tested at the bit given by its ordinal: a value of 5 (binary 101) sets bits 0
    // and 2 and so selects the constants whose ordinals are 0 and 2. Only these three states are
    // checked, and any other bit is ignored.
    if(((1 << ConversionState.HANDWRITING.ordinal()) & conversionState) != 0)
      this.conversionState.add(ConversionState.HANDWRITING);
    if(((1 << ConversionState.DIGITAL_PUBLISH.ordinal()) & conversionState) != 0)
      this.conversionState.add(ConversionState.DIGITAL_PUBLISH);
    if(((1 << ConversionState.DIGITAL_EDIT.ordinal()) & conversionState) != 0)
      this.conversionState.add(ConversionState.DIGITAL_EDIT);

    this.parent = null;
    this.children = null;
  }

  public final ContentTree getOwner()
  {
    return this.owner;
  }

  public final boolean isDetached()
  {
    // The comparison is by identity, so the node counts as detached both when its id has left the
    // owner's map and when the map holds a different node under that id.
    return this.owner.getNodeById(id) != this;
  }

  public final String getType()
  {
    return this.type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public final String getId()
  {
    return this.id;
  }

  public final String getRenderingId()
  {
    return this.renderingId;
  }

  final void setRenderingId(String renderingId)
  {
    this.renderingId = renderingId;
  }

  public final String getAttributes()
  {
    return this.attributes;
  }

  final void setAttributes(String attributes)
  {
    this.attributes = attributes;
  }

  public final Rectangle getBox()
  {
    return this.box;
  }

  final void setBox(Rectangle box)
  {
    this.box = box;
  }

  public final ContentNode getParent()
  {
    return parent;
  }

  public final int getChildCount()
  {
    // A null list means no children, so a new or cleared node reports zero.
    return children == null ? 0 : children.size();
  }

  public final ContentNode getChildAt(int index) throws IndexOutOfBoundsException
  {
    int count = children == null ? 0 : children.size();
    if(index < 0 || index >= count)
      throw new IndexOutOfBoundsException();

    return children.get(index);
  }

  public final int indexOfChild(ContentNode child)
  {
    if(children == null)
      return -1;

    int count = children.size();
    for(int i = 0; i < count; ++i)
    {
      if(children.get(i) == child)
        return i;
    }
    return -1;
  }

  public final ContentNode removeChild(int index) throws IndexOutOfBoundsException
  {
    if(children == null || index < 0 || index >= children.size())
      throw new IndexOutOfBoundsException();

    ContentNode child = null;

    if(index != -1)
    {
      child = children.remove(index);
      // The removed child no longer names this node as parent.
      child.parent = null;
    }

    return child;
  }

  public final void removeChild(ContentNode child)
  {
    // Children are matched by identity; a node that is not a child here gives -1 and nothing
    // changes.
    int index = indexOfChild(child);
    if(index != -1)
    {
      children.remove(index);
      child.parent = null;
    }
  }

  public final void clearChildren()
  {
    // The former children no longer have this node as parent.
    if(children != null)
      for(ContentNode child : children)
        child.parent = null;
    children = null;
  }

  public final void addChild(ContentNode child)
  {
    // A child of this node is detached first, so the end is taken from the list without it.
    if(child.parent == this)
      removeChild(child);
    addChild((children == null ? 0 : children.size()), child);
  }

  /**
   * The index must lie between 0 and the size after any removal, or ArrayList.add throws
   * IndexOutOfBoundsException. Taking a child from this same node first shifts later indices: with
   * children [a, b, c], addChild(2, a) leaves [b, c] and then inserts a, giving [b, c, a].
   */
  public final void addChild(int index, ContentNode child) throws IllegalArgumentException
  {
    if(child == this)
      throw new IllegalArgumentException("trying to add node as child of himself");

    if(child.parent != null)
      child.parent.removeChild(child);

    if(children == null)
      children = new ArrayList<>();

    children.add(index, child);
    child.parent = this;
  }

  final ContentNode replaceChild(int index, ContentNode newChild)
  {
    if(children == null || index < 0 || index >= children.size())
      throw new IndexOutOfBoundsException();

    // The new child leaves any former parent, as in addChild, and takes this node as parent.
    if(newChild.parent != null)
      newChild.parent.removeChild(newChild);
    // set hands back the node that held the slot, which loses its parent link here.
    ContentNode child = children.set(index, newChild);
    child.parent = null;
    newChild.parent = this;
    return child;
  }

  /**
   * The set is stored as given, so later changes made through the caller's reference show up in
   * this node.
   */
  public final void setConversionState(EnumSet<ConversionState> conversionState)
  {
    this.conversionState = conversionState;
  }

  public final EnumSet<ConversionState> getConversionState()
  {
    return this.conversionState;
  }
}
