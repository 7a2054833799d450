/*
 * Holds the root of a content node tree and a map from id to node, with the public methods locked
 * on this object; ContentBlock locks on the same owner while reading nodes. setRoot merges a new
 * tree into the current one by id. Node objects whose id is still present are kept and overwritten
 * with the new data, so blocks built on them stay valid. Nodes whose id is gone leave the map and
 * then report themselves detached.
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;

import java.util.HashMap;
import java.util.Map;

/**
 * Maintains a consistent tree of content nodes, indexed by id.
 *
 * <p>Note: all the public methods of this class are thread-safe.</p>
 */
class ContentTree
{
  /**
   * Called once per node by traverse, each parent before its children.
   */
  interface IVisitor
  {
    void accept(ContentNode node);
  }

  private ContentNode root;
  private Map<String, ContentNode> nodeById;

  public ContentTree()
  {
    this.root = null;
    this.nodeById = new HashMap<>();
  }

  public final synchronized ContentNode getRoot()
  {
    return this.root;
  }

  public final synchronized void setRoot(ContentNode newRoot)
  {
    // Clearing the map marks every node handed out before as detached.
    if(newRoot == null)
    {
      this.nodeById.clear();
      this.root = null;
    }
    else
    {
      // Fix id mapping
      final Map<String, ContentNode> nodeToUse = new HashMap<>();
      this.traverse(newRoot, new IVisitor()
      {
        @Override
        public void accept(ContentNode node)
        {
          nodeToUse.put(node.getId(), node);
        }
      });

      // With no earlier tree, the new nodes become the live nodes as they are.
      if(this.root == null)
      {
        this.nodeById = nodeToUse;
        this.root = newRoot;
      }
      else
      {
        // Ids missing from the new tree are dropped: with old ids {a, b, c} and new ids {a, c, d},
        // only b is removed.
        this.traverse(this.root, new IVisitor()
        {
          @Override
          public void accept(ContentNode node)
          {
            if(nodeToUse.get(node.getId()) == null)
              ContentTree.this.nodeById.remove(node.getId());
          }
        });

        this.traverse(newRoot, new IVisitor()
        {
          @Override
          public void accept(ContentNode node)
          {
            // A new id such as d gets an empty placeholder holding only its id; the next pass
            // fills in its fields and children.
            if(ContentTree.this.nodeById.get(node.getId()) == null)
              ContentTree.this.nodeById.put(node.getId(), ContentTree.this.createNode(null, node.getId(), null, null, 0, null));
          }
        });

        // Fix children mapping
        this.traverse(newRoot, new IVisitor()
        {
          @Override
          public void accept(ContentNode newNode)
          {
            // The node taken from the map is the kept object for this id, not newNode, and every
            // id already has one after the pass above.
            ContentNode node = ContentTree.this.nodeById.get(newNode.getId());
            node.setType(newNode.getType());
            node.setRenderingId(newNode.getRenderingId());
            node.setBox(newNode.getBox());
            node.setConversionState(newNode.getConversionState());
            node.setAttributes(newNode.getAttributes());

            // addChild takes each kept child from whatever parent it had before, so a node moved
            // in the new tree leaves its old place.
            node.clearChildren();
            for(int i = 0; i < newNode.getChildCount(); ++i)
            {
              node.addChild(ContentTree.this.nodeById.get(newNode.getChildAt(i).getId()));
            }
          }
        });

        // The root becomes the kept object for the new root's id, not the newRoot argument itself.
        this.root = this.nodeById.get(newRoot.getId());
      }
    }
  }

  public final synchronized ContentNode getNodeById(String id)
  {
    return this.nodeById.get(id);
  }

  public final synchronized ContentNode createNode(String type, String id, String renderingId, Rectangle box, int conversionState, String attributes)
  {
    return new ContentNode(this, type, id, renderingId, box, conversionState, attributes);
  }

  private final void attachNode(ContentNode node)
  {
    this.nodeById.put(node.getId(), node);
  }

  private final void detachNode(ContentNode node)
  {
    this.nodeById.remove(node.getId());
  }

  /**
   * Recursion is one level per tree level, so depth is bounded by the Java call stack.
   */
  private final void traverse(ContentNode node, IVisitor visitor)
  {
    if(node == null)
      return;

    visitor.accept(node);
    for(int i = 0, count = node.getChildCount(); i < count; ++i)
      this.traverse(node.getChildAt(i), visitor);
  }
}
