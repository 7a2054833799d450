package com.evtatec.iink;

import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Style;
import com.evtatec.iink.text.IFontMetricsProvider;
import com.evtatec.util.IAutoCloseable;
import com.evtatec.util.IPredicate;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

/**
 * The {@code Editor} class is the main interaction point with the high level Interactive Ink
 * features.
 */
public class Editor implements IAutoCloseable {
	/**
	 * Set once by the constructor and returned as-is by getEngine(), even after close().
	 */
	private Engine engine;
	private Renderer renderer;
	/**
	 * Handle to the native editor. Zero means closed: close() resets it, and isClosed() and
	 * checkNotClosed() test it. EditorPriv reads it directly, so it stays package-visible.
	 */
	long nativeRef;
	/**
	 * Null until setPart() is given a part. It is passed into every ContentBlock this editor
	 * builds, so blocks always carry the part that was current when they were built.
	 */
	private ContentPart part;
	private ListenerList<IEditorListener> listeners;
	/**
	 * A Java mirror of the native block tree, used by getRootBlock(), getBlockById() and
	 * hitBlock(). Every path that can change the native blocks rebuilds it, or those lookups
	 * return stale nodes.
	 */
	private ContentTree contentTree;
	/**
	 * Wraps the native configuration fetched at construction. close() sets it to null, and
	 * getConfiguration() checks for closure first, so callers never see the null.
	 */
	private Configuration configuration;
	
	Editor(Engine engine, Renderer renderer)
	{
		this.engine = engine;
		this.renderer = renderer;
		// The native editor is given this object, which lets native code call back into the
		// package-private notifications below (partChanged, contentChanged and so on).
		this.nativeRef = NativeFunctions.createEditor(engine.nativeRef, renderer.nativeRef, this);
		this.part = null;
		this.listeners = new ListenerList<IEditorListener>();
		this.contentTree = new ContentTree();
		// This depends on nativeRef, so it must come after createEditor has run.
		this.configuration = new Configuration(NativeFunctions.getEditorConfiguration(this.nativeRef));

	}
	
	/**
	 * Close this instance and release the native resources.
	 *
	 * <p>Once closed, the instance cannot be reused, most of the methods will throw an
	 * {@link IllegalStateException}.
	 *
	 * <p>To create a new instance, use {@link Engine#createEditor(Renderer)}.
	 */
	@Override
	public void close() {
		// The configuration is closed before the native editor is destroyed, so the wrapper goes
		// away while its owner still exists. Both steps check before acting, so a second close()
		// does nothing.
		if (this.configuration != null)
		{
			this.configuration.close();
			this.configuration = null;
		}

		if (this.nativeRef != 0)
		{
			// Once nativeRef is zero, every public method that calls checkNotClosed() throws
			// IllegalStateException.
			NativeFunctions.destroyEditor(this.nativeRef);
			this.nativeRef = 0;
		}
	}
	
	public final boolean isClosed(){
		return this.nativeRef == 0;
	}

	/**
	 * Check that the editor is not closed
	 */
	private final void checkNotClosed()
	{
		// This guard runs before any native call that uses nativeRef. Passing a zero handle to
		// native code is never allowed.
		if (this.nativeRef == 0L)
		{
			// The message uses the runtime class name, so subclasses report their own name.
			throw new IllegalStateException(getClass().getName() + " closed");
		}
	}

	/**
	 * Add an {@link IEditorListener} to the editor.
	 *
	 * @param listener the listener to add
	 */
	public final void addListener(IEditorListener listener)
	{
		checkNotClosed();
		this.listeners.add(listener);
	}

	/**
	 * Remove an {@link IEditorListener} from the editor.
	 *
	 * @param listener the listener to remove
	 */
	public final void removeListener(IEditorListener listener)
	{
		checkNotClosed();
		this.listeners.remove(listener);
	}

	/**
	 * Specify the font metrics provider to use with this editor.
	 *
	 * @param fontMetricsProvider the font metrics provider
	 */
	public final void setFontMetricsProvider(IFontMetricsProvider fontMetricsProvider)
	{
		checkNotClosed();
		NativeFunctions.setFontMetricsProvider(this.nativeRef, fontMetricsProvider);
	}

	/**
	 * Called before the new part is stored or sent to native code. Listeners therefore see the old
	 * part still in place, and both parts as arguments.
	 */
	final void partChanging(final ContentPart oldPart, final ContentPart newPart)
	{
		this.listeners.forEach(new ListenerList.Consumer<IEditorListener>() {
			@Override
			public void accept(IEditorListener listener)
			{
				listener.partChanging(Editor.this, oldPart, newPart);
			}
		});
	}

	/**
	 * Rebuilds the tree after a part switch. The root is cleared first, so if the editor is closed
	 * no stale nodes from the old part remain.
	 */
	final void partChanged()
	{
		this.contentTree.setRoot(null);
		// This can be reached by a native callback while closing, so it checks the handle instead
		// of throwing.
		if (this.nativeRef != 0)
		{
			// The tree is passed in as well, so the native side can fill this same instance.
			this.contentTree.setRoot(NativeFunctions.createContentNodes(this.nativeRef, this.contentTree));
		}

		this.listeners.forEach(new ListenerList.Consumer<IEditorListener>() {
			@Override
			public void accept(IEditorListener listener)
			{
				listener.partChanged(Editor.this);
			}
		});
	}

	/**
	 * Native callback. The tree is refreshed before listeners run, so lookups done inside
	 * contentChanged already see the new blocks.
	 */
	final void contentChanged(final String[] blockIds)
	{
		if (this.nativeRef != 0)
		{
			this.contentTree.setRoot(NativeFunctions.createContentNodes(this.nativeRef, this.contentTree));
		}

		this.listeners.forEach(new ListenerList.Consumer<IEditorListener>() {
			@Override
			public void accept(IEditorListener listener)
			{
				listener.contentChanged(Editor.this, blockIds);
			}
		});
	}

	/**
	 * Only IEditorListener2 implementations receive this event. Plain listeners are skipped
	 * without error.
	 */
	final void selectionChanged(final String[] blockIds)
	{
		this.listeners.forEach(new ListenerList.Consumer<IEditorListener>() {
			@Override
			public void accept(IEditorListener listener)
			{
				// IEditorListener2 extends the base listener interface with the optional events,
				// so listeners are tested one at a time.
				if (listener instanceof IEditorListener2)
				{
					IEditorListener2 listener2 = (IEditorListener2) listener;
					listener2.selectionChanged(Editor.this, blockIds);
				}
			}
		});
	}

	/**
	 * Changing the active block can change the tree, so it is refreshed before listeners are told,
	 * the same as for content changes.
	 */
	final void activeBlockChanged(final String blockId)
	{
		if (this.nativeRef != 0)
		{
			this.contentTree.setRoot(NativeFunctions.createContentNodes(this.nativeRef, this.contentTree));
		}

		this.listeners.forEach(new ListenerList.Consumer<IEditorListener>() {
			@Override
			public void accept(IEditorListener listener)
			{
				if (listener instanceof IEditorListener2)
				{
					IEditorListener2 listener2 = (IEditorListener2) listener;
					listener2.activeBlockChanged(Editor.this, blockId);
				}
			}
		});
	}

	/**
	 * Error callback. It does not touch the tree, so it is still safe after the handle has been
	 * cleared.
	 */
	final void onError(final String blockId, final String message)
	{
		this.listeners.forEach(new ListenerList.Consumer<IEditorListener>() {
			@Override
			public void accept(IEditorListener listener)
			{
				listener.onError(Editor.this, blockId, message);
			}
		});
	}

	/**
	 * Return the engine of this editor.
	 *
	 * @return the engine of this editor
	 */
	public final Engine getEngine()
	{
		return this.engine;
	}

	/**
	 * Return the renderer of this editor.
	 *
	 * @return the renderer of this editor
	 */
	public final Renderer getRenderer()
	{
		return this.renderer;
	}

	/**
	 * Return the current content part.
	 *
	 * @return the current content part
	 */
	public final ContentPart getPart()
	{
		return this.part;
	}

	/**
	 * Set the current {@code part} in the editor.
	 *
	 * @param part The current {@code ContentPart} - or {@code null} to release the current part.
	 */
	public final void setPart(ContentPart part)
	{
		// Both the editor and the incoming part must be open. A null part is allowed and means
		// "release the current part".
		checkNotClosed();
		if (part != null)
		{
			part.checkNotClosed();
		}

		// Setting the part that is already set is a no-op, so listeners get no partChanging or
		// partChanged pair.
		if (part == this.part)
			return;

		// Order matters: notify partChanging, then store the part, then tell native code, then
		// rebuild the tree and notify partChanged.
		partChanging(this.part, part);

		this.part = part;
		// A zero handle tells native code there is no part.
		NativeFunctions.setPart(this.nativeRef, part == null ? 0L : part.nativeRef);

		partChanged();
	}

	/**
	 * Clear the current block or the whole part if the current block is null.
	 */
	public final void clear()
	{
		checkNotClosed();
		NativeFunctions.clear(this.nativeRef);
	}

	/**
	 * Whether it is possible to undo an edit.
	 *
	 * <p>This method is linked to the undo stack position: if the {@link #undo()} method was called many times
	 * and no {@link #redo()} or final edit on the part occurred then the {@link #undo()} method
	 * could no longer undo a change, in this case it is not possible to undo further the edit.
	 *
	 * @return {@code true} if the edit can be undone, {@code false} otherwise
	 */
	public final boolean canUndo()
	{
		checkNotClosed();
		return NativeFunctions.canUndo(this.nativeRef);
	}

	/**
	 * Undo the last edition of the part.
	 *
	 * <p>This method is no-op if {@link #canUndo()} returns {@code false}.
	 */
	public final void undo()
	{
		checkNotClosed();
		NativeFunctions.undo(this.nativeRef);
	}

	/**
	 * Whether it is possible to redo an undo action.
	 *
	 * <p>This method is linked to the undo stack position: if the {@link #undo()} method was called a zero
	 * or N times and no final edit on the part occurred then the {@link #redo()} method could replay the
	 * N undone edits, in this case it is possible to redo some edits just undone.
	 *
	 * @return {@code true} if the undone edits can be replayed, {@code false} otherwise
	 */
	public final boolean canRedo()
	{
		checkNotClosed();
		return NativeFunctions.canRedo(this.nativeRef);
	}

	/**
	 * Replay the last edition undone by the {@link #undo()} method.
	 *
	 * <p>This method is no-op if {@link #canRedo()} returns {@code false}.
	 */
	public final void redo()
	{
		checkNotClosed();
		NativeFunctions.redo(this.nativeRef);
	}

	/**
	 * Return the current undo stack index (i.e. number of undoable edits if positive or number of redoable edits if negative).
	 * @return the current undo stack index
	 */
	public final int getUndoStackIndex()
	{
		checkNotClosed();
		return NativeFunctions.getUndoStackIndex(this.nativeRef);
	}

	/**
	 * Return the number of at-this-time executable undo operations.
	 * @return the number of at-this-time executable undo operations
	 */
	public final int getPossibleUndoCount()
	{
		checkNotClosed();
		return NativeFunctions.getPossibleUndoCount(this.nativeRef);
	}

	/**
	 * Return the number of at-this-time executable redo operations.
	 * @return the number of at-this-time executable redo operations
	 */
	public final int getPossibleRedoCount()
	{
		checkNotClosed();
		return NativeFunctions.getPossibleRedoCount(this.nativeRef);
	}

	/**
	 * Return the undoable/redoable element ID at the given index.
	 * @param stackIndex positive for undoable element, negative for redoable element
	 * @return the element ID, or {@code null} if nothing available at the given index
	 */
	public final String getUndoRedoIdAt(int stackIndex)
	{
		checkNotClosed();
		return NativeFunctions.getUndoRedoIdAt(this.nativeRef, stackIndex);
	}

	/**
	 * Pointer down event in the editor.
	 *
	 * @param x    X coordinate of the event in the view
	 * @param y    Y coordinate of the event in the view
	 * @param t    Timestamp of the event in milliseconds
	 * @param f    Force applied by the interaction for a touch device: in [0, 1], 0 is minimal detectable pressure for a touch
	 *             screen or 1 if unsupported. Note: usually this ranges from 0 to 1 but a value greater than 1 could be
	 *             returned if supported by the device
	 * @param pointerType Type of pointer for the event
	 * @param pointerId   Id of pointer for the event. For mouse events, it is 0.
	 * @return the iInk-UI block id targeted by this event (or null if no block targeted)
	 */
	public final String pointerDown(float x, float y, long t, float f, PointerType pointerType, int pointerId)
	{
		checkNotClosed();
		// The pointer type crosses to native code as its ordinal, so reordering PointerType
		// changes what native code receives.
		return NativeFunctions.pointerDown(this.nativeRef, x, y, t, f, pointerType.ordinal(), pointerId);
	}

	/**
	 * Pointer move event in the editor.
	 *
	 * @param x    X coordinate of the event in the view
	 * @param y    Y coordinate of the event in the view
	 * @param t    Timestamp of the event in milliseconds
	 * @param f    Force applied by the interaction for a touch device: in [0, 1], 0 is minimal detectable pressure for a touch
	 *             screen or 1 if unsupported. Note: usually this ranges from 0 to 1 but a value greater than 1 could be
	 *             returned if supported by the device
	 * @param pointerType Type of pointer for the event
	 * @param pointerId   Id of pointer for the event. For mouse events, it is 0.
	 */
	public final void pointerMove(float x, float y, long t, float f, PointerType pointerType, int pointerId)
	{
		checkNotClosed();
		NativeFunctions.pointerMove(this.nativeRef, x, y, t, f, pointerType.ordinal(), pointerId);
	}

	/**
	 * Pointer up event in the editor.
	 *
	 * @param x    X coordinate of the event in the view
	 * @param y    Y coordinate of the event in the view
	 * @param t    Timestamp of the event in milliseconds
	 * @param f    Force applied by the interaction for a touch device: in [0, 1], 0 is minimal detectable pressure for a touch
	 *             screen or 1 if unsupported. Note: usually this ranges from 0 to 1 but a value greater than 1 could be
	 *             returned if supported by the device
	 * @param pointerType Type of pointer for the event
	 * @param pointerId   Id of pointer for the event. For mouse events, it is 0.
	 */
	public final void pointerUp(float x, float y, long t, float f, PointerType pointerType, int pointerId)
	{
		checkNotClosed();
		NativeFunctions.pointerUp(this.nativeRef, x, y, t, f, pointerType.ordinal(), pointerId);
	}

	/**
	 * Pointer cancel event in the editor (pointer up without taking stroke into account)
	 *
	 * @param pointerId   Id of pointer for the event.
	 */
	public final void pointerCancel(int pointerId)
	{
		checkNotClosed();
		NativeFunctions.pointerCancel(this.nativeRef, pointerId);
	}

	/**
	 * Pointer events list in the editor
	 *
	 * @param events          the pointer events to send
	 * @param processGestures whether gestures are processed
	 */
	public final void pointerEvents(PointerEvent[] events, boolean processGestures)
	{
		checkNotClosed();
		// Checked here so a null array throws a clear Java exception instead of reaching native
		// code.
		if (events == null)
			throw new NullPointerException("Event array is required");

		NativeFunctions.pointerEvents(this.nativeRef, events, processGestures);
	}

	/**
	 * Notify the editor that its rendering surface has changed size. This may happen for instance when a mobile device
	 * goes from portrait to landscape and vice-versa.
	 *
	 * @param width  the new width of the rendering surface
	 * @param height the new height of the rendering surface
	 */
	public void setViewSize(int width, int height)
	{
		checkNotClosed();
		NativeFunctions.setViewSize(this.nativeRef, width, height);
	}

	/**
	 * Clamp view offset that should not display above the first top block and after the last bottom block of the root block.
	 * @param viewOffset the view offset to clamp
	 */
	public void clampViewOffset(Point viewOffset)
	{
		checkNotClosed();
		NativeFunctions.clampViewOffset(this.nativeRef, viewOffset);
	}

	/**
	 * Set the rendering theme of this editor.
	 *
	 * @param styleSheet the rendering theme of this editor
	 */
	public final void setTheme(String styleSheet)
	{
		checkNotClosed();
		NativeFunctions.setTheme(this.nativeRef, styleSheet);
	}

	/**
	 * Return the rendering theme of this editor.
	 *
	 * @return the rendering theme of this editor
	 */
	public final String getTheme()
	{
		checkNotClosed();
		return NativeFunctions.getTheme(this.nativeRef);
	}

	/**
	 * Set the pen style classes used when the pen is used.
	 *
	 * @param styleClasses the pen style classes (can be null)
	 */
	public final void setPenStyleClasses(String styleClasses)
	{
		checkNotClosed();
		NativeFunctions.setPenStyleClasses(this.nativeRef, styleClasses);
	}

	/**
	 * Get the current pen style classes used when the pen is used.
	 *
	 * @return the pen style classes
	 */
	public final String getPenStyleClasses()
	{
		checkNotClosed();
		return NativeFunctions.getPenStyleClasses(this.nativeRef);
	}

	/**
	 * Override the pen style properties. Set to null to remove the pen style properties.
	 *
	 * @param styleProperties the pen style properties (can be null)
	 */
	public final void setPenStyle(String styleProperties)
	{
		checkNotClosed();
		NativeFunctions.setPenStyle(this.nativeRef, styleProperties);
	}

	/**
	 * Get the pen style properties.
	 *
	 * @return the pen style properties
	 */
	public final String getPenStyle()
	{
		checkNotClosed();
		return NativeFunctions.getPenStyle(this.nativeRef);
	}

	/**
	 * The filter decides which style class names are included in the returned map.
	 */
	public final Map<String, Style> listStyleClasses(IPredicate<String> filter)
	{
		checkNotClosed();
		return NativeFunctions.listStyleClasses(this.nativeRef, filter);
	}

	/**
	 * Return the current root block of the opened part mapping the iink engine
	 * block tree.
	 *
	 * @return the current root block of the opened part
	 */
	public final ContentBlock getRootBlock()
	{
		checkNotClosed();
		ContentNode contentNode = contentTree.getRoot();
		// A new ContentBlock wrapper is made on every call, so two calls never return the same
		// instance. Without a part or tree the result is null.
		return contentNode == null ? null : new ContentBlock(part, contentNode);
	}

	/**
	 * Return the block block identified by the {@code blockId}.
	 *
	 * @param blockId the identifier of a block
	 * @return the {@link ContentBlock} represented by the {@code blockId}
	 */
	public final ContentBlock getBlockById(String blockId)
	{
		checkNotClosed();
		ContentNode contentNode = contentTree.getNodeById(blockId);
		return contentNode == null ? null : new ContentBlock(part, contentNode);
	}

	/**
	 * Return whether or not a block is empty.
	 *
	 * @param block the block to query
	 * @return whether or not the block is empty
	 */
	public final boolean isEmpty(ContentBlock block)
	{
		checkNotClosed();
		// A null block is sent as a null id, which native code reads as "no specific block".
		return NativeFunctions.isEmpty(this.nativeRef, block == null ? null : block.getId());
	}

	/**
	 * Return the supported block types that can be added on the editor or {@code null} if current block
	 * cannot accept any new blocks.
	 *
	 * @return the supported blocks that can be added on the editor or {@code null} if current block
	 * cannot accept any new blocks.
	 */
	public final String[] getSupportedAddBlockTypes()
	{
		checkNotClosed();
		return NativeFunctions.getSupportedAddBlockTypes(this.nativeRef);
	}

	/**
	 * Return the supported block mime types for data input that can be used to add a block on the editor.
	 *
	 * @param blockType the type of block to feed
	 * @return the supported block mime types for data input that can be used to add a block on the editor.
	 */
	public final MimeType[] getSupportedAddBlockDataMimeTypes(String blockType)
	{
		checkNotClosed();
		// Native code returns MimeType ordinals, and each one is mapped back by indexing values().
		// The native numbering and the enum order must stay in step.
		int[] mimeTypesIds = NativeFunctions.getSupportedAddBlockDataMimeTypes(this.nativeRef, blockType);
		MimeType[] mimeTypesList = new MimeType[mimeTypesIds.length];
		for (int i=0; i<mimeTypesIds.length; i++)
		{
			mimeTypesList[i] = MimeType.values()[mimeTypesIds[i]];
		}
		return mimeTypesList;
	}

	/**
	 * Add a block of the given {@code type} at the coordinates (x,y).
	 *
	 * @param x the position along the x-axis of the block (starting from left to right)
	 * @param y the position along the y-axis of the block (starting from top to bottom)
	 * @param type the type of the block to add among the available supportedAddBlockTypes
	 * @return the {@link ContentBlock} just added
	 */
	public final ContentBlock addBlock(float x, float y, String type)
	{
		checkNotClosed();
		// -1 and an empty string mean "no initial data", in contrast to the overload that passes a
		// MIME ordinal and data.
		String blockId = NativeFunctions.addBlock(this.nativeRef, x, y, type, -1, "");
		// The tree is rebuilt right away, rather than waiting for a callback, so the new id can be
		// found in it. If the id is not there, the method returns null.
		this.contentTree.setRoot(NativeFunctions.createContentNodes(this.nativeRef, this.contentTree));
		ContentNode contentNode = this.contentTree.getNodeById(blockId);
		return contentNode == null ? null : new ContentBlock(part, contentNode);
	}

	/**
	 * Add a block of the given {@code type} at the coordinates (x,y) with the given
	 * {@code mimeType} exported and encoded in base64 as {@code data}.
	 *
	 * @param x the position along the x-axis of the block (starting from left to right)
	 * @param y the position along the y-axis of the block (starting from top to bottom)
	 * @param type the type of the block to add among the available supportedAddBlockTypes
	 * @param mimeType the mime type of the data to feed the new block
	 * @param data the data encoded in base64 to feed the new block
	 * @return the {@link ContentBlock} just added
	 */
	public final ContentBlock addBlock(float x, float y, String type, MimeType mimeType, String data)
	{
		checkNotClosed();
		String blockId = NativeFunctions.addBlock(this.nativeRef, x, y, type, mimeType.ordinal(), data);
		this.contentTree.setRoot(NativeFunctions.createContentNodes(this.nativeRef, this.contentTree));
		ContentNode contentNode = this.contentTree.getNodeById(blockId);
		return contentNode == null ? null : new ContentBlock(part, contentNode);
	}

	/**
	 * Add an image located at the coordinates (x,y).
	 *
	 * @param x the position along the x-axis of the block (starting from left to right)
	 * @param y the position along the y-axis of the block (starting from top to bottom)
	 * @param inputFile the input file of the image
	 * @param inputMimeType the mime type of the input image data
	 * @return the {@link ContentBlock} just added
	 * @throws IllegalArgumentException if {@code inputMimeType} is not an image mime type.
	 * @throws IOException file access error
	 * @throws NullPointerException if {@code inputFile} or {@code inputMimeType} is null
	 */
	public final ContentBlock addImage(float x, float y, File inputFile, MimeType inputMimeType) throws NullPointerException, IllegalArgumentException, IOException
	{
		checkNotClosed();
		if (inputFile == null)
			throw new NullPointerException("Input file required");
		if (inputMimeType == null)
			throw new NullPointerException("Mime type required");
		// The three checks run in order: missing file, missing MIME type, then a MIME type that is
		// not an image. Only after all pass does anything reach native code.
		if (!inputMimeType.isImage())
			throw new IllegalArgumentException("Needs image input format");

		// Native code gets the absolute path, so relative paths resolve against the JVM's working
		// directory.
		String blockId = NativeFunctions.addImage(this.nativeRef, x, y, inputFile.getAbsolutePath(), inputMimeType.ordinal());
		this.contentTree.setRoot(NativeFunctions.createContentNodes(this.nativeRef, this.contentTree));
		ContentNode contentNode = this.contentTree.getNodeById(blockId);
		return contentNode == null ? null : new ContentBlock(part, contentNode);
	}


	/**
	 * Remove the {@code block} from the editor.
	 *
	 * @param block the block to remove
	 */
	public final void removeBlock(ContentBlock block)
	{
		checkNotClosed();
		// A null block throws NullPointerException here, unlike the methods that treat null as the
		// whole document.
		NativeFunctions.removeBlock(this.nativeRef, block.getId());
		this.contentTree.setRoot(NativeFunctions.createContentNodes(this.nativeRef, this.contentTree));
	}

	/**
	 * Return the iInk-UI block targeted by the coordinates.
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @return the iInk-UI block targeted by the coordinates (or null if no block targeted)
	 */
	public final ContentBlock hitBlock(float x, float y)
	{
		checkNotClosed();
		String blockId = NativeFunctions.hitBlock(this.nativeRef, x, y);
		// No tree rebuild happens here. The native id is looked up in the current mirror, and a
		// null id or unknown node gives null.
		ContentNode contentNode = this.contentTree.getNodeById(blockId);
		return contentNode == null ? null : new ContentBlock(part, contentNode);
	}

	/**
	 * Return the available target conversion states for the given {@code block}
	 * @param block the block to convert or {@code null} means the whole document if possible
	 * @return the available target conversion states for the given {@code block} or an empty list if the block
	 * cannot be converted.
	 */
	public final ConversionState[] getSupportedTargetConversionStates(ContentBlock block)
	{
		checkNotClosed();
		int[] states = NativeFunctions.getSupportedTargetConversionStates(this.nativeRef, block == null ? null : block.getId());
		ConversionState[] supportedTargetConversionStates = new ConversionState[states.length];
		for (int i = 0; i < states.length; i++)
		{
			// Native code reports each state as a one-bit flag: 1 shifted left by the state's
			// ordinal. For example, ordinal 2 becomes 4. A value that matches none of the three
			// states leaves a null entry in the array.
			if(states[i]  == (1 << ConversionState.HANDWRITING.ordinal()))
				supportedTargetConversionStates[i] = ConversionState.HANDWRITING;
			else if(states[i]  == (1 << ConversionState.DIGITAL_PUBLISH.ordinal()))
				supportedTargetConversionStates[i] = ConversionState.DIGITAL_PUBLISH;
			else if(states[i]  == (1 << ConversionState.DIGITAL_EDIT.ordinal()))
				supportedTargetConversionStates[i] = ConversionState.DIGITAL_EDIT;
		}
		return supportedTargetConversionStates;
	}

	/**
	 * Convert a given block to a specific editor state.
	 *
	 * @param block the block to convert or {@code null} means the whole document if possible
	 * @param targetState the target editor state
	 */
	public final void convert(ContentBlock block, ConversionState targetState)
	{
		checkNotClosed();
		// This stays 0 if targetState is some other constant. A null targetState throws
		// NullPointerException at the switch.
		int targetStateFlag = 0;
		switch (targetState)
		{
			case HANDWRITING:
				// The same flag encoding as getSupportedTargetConversionStates, so the two methods
				// must change together.
				targetStateFlag = (1 << ConversionState.HANDWRITING.ordinal());
				break;
			case DIGITAL_PUBLISH:
				targetStateFlag = (1 << ConversionState.DIGITAL_PUBLISH.ordinal());
				break;
			case DIGITAL_EDIT:
				targetStateFlag = (1 << ConversionState.DIGITAL_EDIT.ordinal());
				break;
		}
		NativeFunctions.convert(this.nativeRef, block == null ? null : block.getId(), targetStateFlag);
	}

	/**
	 * Query all supported export mime types for the given {@code block}.
	 *
	 * @param block the block to query the supported export mime formats or {@code null} means the whole document
	 * roots if possible
	 * @return the supported export mime types for the given {@code block}
	 */
	public final MimeType[] getSupportedExportMimeTypes(ContentBlock block)
	{
		checkNotClosed();
		int[] mimeTypesIds = NativeFunctions.getSupportedExportMimeTypes(this.nativeRef, block == null ? null : block.getId());
		MimeType[] mimeTypesList = new MimeType[mimeTypesIds.length];
		for (int i=0; i<mimeTypesIds.length; i++)
		{
			mimeTypesList[i] = MimeType.values()[mimeTypesIds[i]];
		}
		return mimeTypesList;
	}

	/**
	 * Export the content of the {@code block} to the {@code mimeType} as a string.
	 *
	 * @param block	  the block to export or {@code null} means the whole document
	 * @param mimeType the mime type of the exported data
	 * @return the exported output encoded as a string with the given {@code mimeType}
	 * @throws IllegalArgumentException if the {@code mimeType} is not a textual mime type
	 * @throws IOException issue during text serialization
	 * @throws IllegalStateException issue during export
	 * @throws UnsupportedOperationException if {@code mimeType} is not supported by this block
	 * @throws NullPointerException if {@code mimeType} is {@code null}
	 * @see Editor#getSupportedExportMimeTypes(ContentBlock)
	 */
	public final String export_(ContentBlock block, MimeType mimeType) throws NullPointerException, IllegalArgumentException, IllegalStateException, UnsupportedOperationException, IOException
	{
		checkNotClosed();
		if (mimeType == null)
			throw new NullPointerException("Mime type required");
		if (!mimeType.isTextual())
			throw new IllegalArgumentException("Needs textual output format");
		// 0 stands for "no override configuration", the same as a null ParameterSet in the other
		// overloads.
		return NativeFunctions.doExport1(this.nativeRef, block == null ? null : block.getId(), mimeType.ordinal(), 0);
	}

	/**
	 * Stream the export content of the {@code block} to the {@code mimeType} as an outputStream.
	 *
	 * @param block	  the block to export or {@code null} means the whole document
	 * @param outputStream the output stream where to write the output data
	 * @param mimeType the mime type of the exported data
	 * @param imageDrawer a image drawer intercept or {@code null}
	 * @throws IOException issue during serialization
	 * @throws IllegalStateException issue during export
	 * @throws UnsupportedOperationException if {@code mimeType} is not supported by this block
	 * @throws NullPointerException if {@code outputStream} or {@code mimeType} is {@code null}
	 * @see Editor#getSupportedExportMimeTypes(ContentBlock)
	 */
	public final void export_(ContentBlock block, OutputStream outputStream, MimeType mimeType, IImageDrawer imageDrawer) throws NullPointerException, IllegalStateException, UnsupportedOperationException, IOException
	{
		export_(block, outputStream, mimeType, imageDrawer, null);
	}

	/**
	 * Stream the export content of the {@code block} to the {@code mimeType} as an outputStream.
	 *
	 * @param block	  the block to export or {@code null} means the whole document
	 * @param outputStream the output stream where to write the output data
	 * @param mimeType the mime type of the exported data
	 * @param imageDrawer a image drawer intercept or {@code null}
	 * @param overrideConfiguration overrideConfiguration to use for export
	 * @throws IOException issue during serialization
	 * @throws IllegalStateException issue during export
	 * @throws UnsupportedOperationException if {@code mimeType} is not supported by this block
	 * @throws NullPointerException if {@code outputStream} or {@code mimeType} is {@code null}
	 * @see Editor#getSupportedExportMimeTypes(ContentBlock)
	 */
	public final void export_(ContentBlock block, OutputStream outputStream, MimeType mimeType, IImageDrawer imageDrawer, ParameterSet overrideConfiguration) throws NullPointerException, IllegalStateException, UnsupportedOperationException, IOException
	{
		checkNotClosed();
		if (outputStream == null)
			throw new NullPointerException("Output stream required");
		if (mimeType == null)
			throw new NullPointerException("Mime type required");
		// Textual types are exported as one string and written as UTF-8. Any other type is
		// streamed by native code through a byte channel, and only that path uses imageDrawer.
		if (mimeType.isTextual())
		{
			String textData = NativeFunctions.doExport1(this.nativeRef, block == null ? null : block.getId(), mimeType.ordinal(), overrideConfiguration == null ? 0 : overrideConfiguration.nativeRef);
			OutputStreamWriter w = new OutputStreamWriter(outputStream, "UTF-8");
			try
			{
				w.write(textData);
				w.flush();
			} finally
			{
				// Closing the writer also closes the caller's outputStream, but only on the
				// textual path. The binary path leaves the stream open.
				w.close();
			}
		} else
		{
			// Channels.newChannel wraps the stream so native code can write bytes to it directly.
			WritableByteChannel out = Channels.newChannel(outputStream);
			NativeFunctions.doExport3(this.nativeRef, block == null ? null : block.getId(), out, mimeType.ordinal(), imageDrawer, overrideConfiguration == null ? 0 : overrideConfiguration.nativeRef);
		}
	}

	/**
	 *
	 * Export the content of the {@code block} in the {@code outputFile} using full layout mode.
	 *
	 * @param block	  the block to export or {@code null} means the whole document
	 * @param outputFile the absolute pathname of the output file to save
	 * @param imageDrawer a image drawer intercept or {@code null}
	 * @throws IllegalArgumentException if the {@code mimeType} is not deducible from the file
	 * extension in {@code outputFile}
	 * @throws IOException issue during serialization (or file was not found)
	 * @throws IllegalStateException issue during export
	 * @throws UnsupportedOperationException if {@code mimeType} is not supported by this block
	 * @throws NullPointerException if {@code outputFile} is {@code null}
	 * @see Editor#getSupportedExportMimeTypes(ContentBlock)
	 */
	@Deprecated
	public final void export_(ContentBlock block, File outputFile, IImageDrawer imageDrawer) throws NullPointerException, IllegalArgumentException, IllegalStateException, UnsupportedOperationException, IOException
	{
		checkNotClosed();
		if (outputFile == null)
			throw new NullPointerException("Output file required");
		// A MIME ordinal of -1 asks native code to infer the type from the file name's extension.
		NativeFunctions.doExport2(this.nativeRef, block == null ? null : block.getId(), outputFile.getAbsolutePath(), -1, imageDrawer, 0);
	}

	/**
	 *
	 * Export the content of the {@code block} in the {@code outputFile} using specified {@code mimeType}.
	 *
	 * @param block	  the block to export or {@code null} means the whole document
	 * @param outputFile the absolute pathname of the output file to save
	 * @param mimeType the targeted output file mime type
	 * @param imageDrawer a image drawer intercept or {@code null}
	 * @throws IOException issue during serialization (or file was not found)
	 * @throws IllegalStateException issue during export
	 * @throws UnsupportedOperationException if {@code mimeType} is not supported by this block
	 * @throws NullPointerException if {@code outputFile} or {@code mimeType} is {@code null}
	 * @see Editor#getSupportedExportMimeTypes(ContentBlock)
	 */
	@Deprecated
	public final void export_(ContentBlock block, File outputFile, MimeType mimeType, IImageDrawer imageDrawer) throws NullPointerException, IllegalStateException, UnsupportedOperationException, IOException
	{
		checkNotClosed();
		if (outputFile == null)
			throw new NullPointerException("Output file required");
		if (mimeType == null)
			throw new NullPointerException("Mime type required");
		NativeFunctions.doExport2(this.nativeRef, block == null ? null : block.getId(), outputFile.getAbsolutePath(), mimeType.ordinal(), imageDrawer, 0);
	}

	/**
	 *
	 * Export the content of the {@code block} in the {@code outputFileName} using full layout mode.
	 *
	 * @param block	  the block to export or {@code null} means the whole document
	 * @param outputFileName the absolute pathname of the output file to save
	 * @param imageDrawer a image drawer intercept or {@code null}
	 * @throws IllegalArgumentException if the {@code mimeType} is not deducible from the file
	 * @throws IOException issue during serialization (or file was not found)
	 * @throws IllegalStateException issue during export
	 * @throws UnsupportedOperationException if {@code mimeType} is not supported by this block
	 * @throws NullPointerException if {@code outputFileName} is {@code null}
	 * @see Editor#getSupportedExportMimeTypes(ContentBlock)
	 */
	public final void export_(ContentBlock block, String outputFileName, IImageDrawer imageDrawer) throws NullPointerException, IllegalArgumentException, IllegalStateException, UnsupportedOperationException, IOException
	{
		checkNotClosed();
		if (outputFileName == null)
			throw new NullPointerException("Output file name required");
		NativeFunctions.doExport2(this.nativeRef, block == null ? null : block.getId(), outputFileName, -1, imageDrawer, 0);
	}

	/**
	 *
	 * Export the content of the {@code block} in the {@code outputFileName} using specified {@code mimeType}.
	 *
	 * @param block	  the block to export or {@code null} means the whole document
	 * @param outputFileName the absolute pathname of the output file to save
	 * @param mimeType the targeted output file mime type
	 * @param imageDrawer a image drawer intercept or {@code null}
	 * @throws IOException issue during serialization (or file was not found)
	 * @throws IllegalStateException issue during export
	 * @throws UnsupportedOperationException if {@code mimeType} is not supported by this block
	 * @throws NullPointerException if {@code outputFileName} or {@code mimeType} is {@code null}
	 * @see Editor#getSupportedExportMimeTypes(ContentBlock)
	 */
	public final void export_(ContentBlock block, String outputFileName, MimeType mimeType, IImageDrawer imageDrawer) throws NullPointerException, IllegalStateException, UnsupportedOperationException, IOException
	{
		checkNotClosed();
		if (outputFileName == null)
			throw new NullPointerException("Output file name required");
		if (mimeType == null)
			throw new NullPointerException("Mime type required");
		NativeFunctions.doExport2(this.nativeRef, block == null ? null : block.getId(), outputFileName, mimeType.ordinal(), imageDrawer, 0);
	}

	/**
	 * Export the content of the {@code block} to the {@code mimeType} as a string.
	 *
	 * @param block	  the block to export or {@code null} means the whole document
	 * @param mimeType the mime type of the exported data
	 * @param overrideConfiguration overrideConfiguration to use for export
	 * @return the exported output encoded as a string with the given {@code mimeType}
	 * @throws IllegalArgumentException if the {@code mimeType} is not a textual mime type
	 * @throws IOException issue during text serialization
	 * @throws IllegalStateException issue during export
	 * @throws UnsupportedOperationException if {@code mimeType} is not supported by this block
	 * @throws NullPointerException if {@code mimeType} is {@code null}
	 * @see Editor#getSupportedExportMimeTypes(ContentBlock)
	 */
	public final String export_(ContentBlock block, MimeType mimeType, ParameterSet overrideConfiguration) throws NullPointerException, IllegalArgumentException, IllegalStateException, UnsupportedOperationException, IOException
	{
		checkNotClosed();
		if (mimeType == null)
			throw new NullPointerException("Mime type required");
		if (!mimeType.isTextual())
			throw new IllegalArgumentException("Needs textual output format");
		return NativeFunctions.doExport1(this.nativeRef, block == null ? null : block.getId(), mimeType.ordinal(), overrideConfiguration == null ? 0 : overrideConfiguration.nativeRef);
	}

	/**
	 *
	 * Export the content of the {@code block} in the {@code outputFileName} using full layout mode.
	 *
	 * @param block	  the block to export or {@code null} means the whole document
	 * @param outputFileName the absolute pathname of the output file to save
	 * @param imageDrawer a image drawer intercept or {@code null}
	 * @param overrideConfiguration overrideConfiguration to use for export
	 * @throws IllegalArgumentException if the {@code mimeType} is not deducible from the file
	 * @throws IOException issue during serialization (or file was not found)
	 * @throws IllegalStateException issue during export
	 * @throws UnsupportedOperationException if {@code mimeType} is not supported by this block
	 * @throws NullPointerException if {@code outputFileName} is {@code null}
	 * @see Editor#getSupportedExportMimeTypes(ContentBlock)
	 */
	public final void export_(ContentBlock block, String outputFileName, IImageDrawer imageDrawer, ParameterSet overrideConfiguration) throws NullPointerException, IllegalArgumentException, IOException
	{
		checkNotClosed();
		if (outputFileName == null)
			throw new NullPointerException("Output file name required");
		// -1 lets native code infer the MIME type from the file name. A null override becomes 0.
		NativeFunctions.doExport2(this.nativeRef, block == null ? null : block.getId(), outputFileName, -1, imageDrawer, overrideConfiguration == null ? 0 : overrideConfiguration.nativeRef);
	}

	/**
	 *
	 * Export the content of the {@code block} in the {@code outputFileName} using specified {@code mimeType}.
	 *
	 * @param block	  the block to export or {@code null} means the whole document
	 * @param outputFileName the absolute pathname of the output file to save
	 * @param mimeType the targeted output file mime type
	 * @param imageDrawer a image drawer intercept or {@code null}
	 * @param overrideConfiguration overrideConfiguration to use for export
	 * @throws IOException issue during serialization (or file was not found)
	 * @throws IllegalStateException issue during export
	 * @throws UnsupportedOperationException if {@code mimeType} is not supported by this block
	 * @throws NullPointerException if {@code outputFileName} or {@code mimeType} is {@code null}
	 * @see Editor#getSupportedExportMimeTypes(ContentBlock)
	 */
	public final void export_(ContentBlock block, String outputFileName, MimeType mimeType, IImageDrawer imageDrawer, ParameterSet overrideConfiguration) throws NullPointerException, IllegalStateException, UnsupportedOperationException, IOException
	{
		checkNotClosed();
		if (outputFileName == null)
			throw new NullPointerException("Output file name required");
		if (mimeType == null)
			throw new NullPointerException("Mime type required");
		NativeFunctions.doExport2(this.nativeRef, block == null ? null : block.getId(), outputFileName, mimeType.ordinal(), imageDrawer, overrideConfiguration == null ? 0 : overrideConfiguration.nativeRef);
	}

	/**
	 * Query all supported import mime types for the given {@code block}.
	 *
	 * @param block the block to query the supported import mime formats or {@code null} means the whole document root
	 * @return the supported import mime types for the given {@code block}
	 */
	public final MimeType[] getSupportedImportMimeTypes(ContentBlock block)
	{
		checkNotClosed();
		int[] mimeTypesIds = NativeFunctions.getSupportedImportMimeTypes(this.nativeRef, block == null ? null : block.getId());
		MimeType[] mimeTypesList = new MimeType[mimeTypesIds.length];
		for (int i=0; i<mimeTypesIds.length; i++)
		{
			mimeTypesList[i] = MimeType.values()[mimeTypesIds[i]];
		}
		return mimeTypesList;
	}

	/**
	 * Import the given {@code data} formatted in the exact {@code mimeType} to the {@code block}.
	 *
	 * @param mimeType the {@link MimeType} of the {@code data}
	 * @param data     the {@link String} import data
	 * @param block the block where the import will end or {@code null} means the whole document
	 * @throws IllegalStateException issue during import
	 */
	public final void import_(MimeType mimeType, String data, ContentBlock block) throws IllegalStateException
	{
		checkNotClosed();
		// A null mimeType throws NullPointerException on ordinal(), before anything reaches native
		// code.
		NativeFunctions.doImport(this.nativeRef, mimeType.ordinal(), data, block == null ? null : block.getId());
	}

	/**
	 * Copy the text or math data from the graph to the clip board.
	 *
	 * @param block the block to query the supported copy mime formats or {@code null} means the whole document
	 * @throws IllegalStateException issue during copy
	 */
	public final void copy(ContentBlock block) throws IllegalStateException
	{
		checkNotClosed();
		NativeFunctions.copy(this.nativeRef, block == null ? null : block.getId());
	}

	/**
	 * Paste the text or math data from the clip board to the current active block.
	 *
	 * @param dx if dx or dy, then dx represent the horizontal offset to apply from the start position
	 * @param dy if dx or dy, then dy represent the vertical offset to apply from the start position
	 * @throws IllegalStateException issue during paste
	 */
	public final void paste(float dx, float dy) throws IllegalStateException
	{
		checkNotClosed();
		NativeFunctions.paste(this.nativeRef, dx, dy);
	}

	/**
	 * Whether the editor is in idle state or not.
	 *
	 * @return whether the editor is in idle state or not
	 */
	public final boolean isIdle()
	{
		checkNotClosed();
		return NativeFunctions.isIdle(this.nativeRef);
	}

	/**
	 * Block until the editor is idle.
	 */
	public final void waitForIdle()
	{
		checkNotClosed();
		NativeFunctions.waitForIdle(this.nativeRef);
	}

	/**
	 * Whether the content of the part allows the root block to scroll (pan) or not.
	 * @return whether the content of the part allows the root block to scroll (pan) or not.
	 */
	public final boolean isScrollAllowed()
	{
		checkNotClosed();
		return NativeFunctions.isScrollAllowed(this.nativeRef);
	}

	/**
	 * Return the editor configuration.
	 * @return the editor configuration
	 */
	public final Configuration getConfiguration()
	{
		checkNotClosed();
		// The same instance is returned each time. It is closed and released when the editor is
		// closed.
		return this.configuration;
	}

}
