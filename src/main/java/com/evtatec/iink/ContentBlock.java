package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;

import java.util.EnumSet;

/**
 * Represent a block of a {@linkplain ContentPart part} in terms of blocks and text.
 */
public class ContentBlock
{
  public final static String CONTAINER_TYPE = "Container";

  private ContentPart part;
  private ContentNode node;

  /**
   * The block does not copy node data; every getter reads the shared node, so values follow later
   * tree updates.
   */
  ContentBlock(ContentPart part, ContentNode node)
  {
    this.part = part;
    this.node = node;
  }

  public final ContentPart getPart()
  {
    return this.part;
  }

  public final boolean isValid()
  {
    // A node is valid only while its tree still maps its id to this exact instance; once setRoot
    // replaces or drops it, the block turns invalid.
    return !this.node.isDetached();
  }

  public final String getType()
  {
    return this.node.getType();
  }

  public final String getId()
  {
    return this.node.getId();
  }

  public final String getRenderingId()
  {
    // Locks the owning tree, whose public methods are synchronized, so reads do not interleave
    // with setRoot rewriting the node.
    synchronized(this.node.getOwner())
    {
      return this.node.getRenderingId();
    }
  }

  public final String getAttributes()
  {
    synchronized(this.node.getOwner())
    {
      return this.node.getAttributes();
    }
  }

  public final Rectangle getBox()
  {
    synchronized(this.node.getOwner())
    {
      return this.node.getBox();
    }
  }

  public final ContentBlock[] getChildren()
  {
    // The count and the children are read under one lock so the tree cannot change between them.
    synchronized(this.node.getOwner())
    {
      int count = this.node.getChildCount();

      ContentBlock[] children = new ContentBlock[count];
      for(int i = 0; i < count; ++i)
      {
        // Each call builds new wrapper objects, so callers should not compare blocks by identity.
        children[i] = new ContentBlock(this.part, this.node.getChildAt(i));
      }

      return children;
    }
  }

  /**
   * Get the conversion state of the block.
   * @return the conversion state
   */
  public final EnumSet<ConversionState> getConversionState()
  {
    return this.node.getConversionState();
  }

  /**
   * Get the parent block of the current block.
   * @return the parent block or null
   */
  public final ContentBlock getParent()
  {
    synchronized(this.node.getOwner())
    {
      ContentNode parent = this.node.getParent();
      return parent == null ? null : new ContentBlock(this.part, parent);
    }
  }
}
