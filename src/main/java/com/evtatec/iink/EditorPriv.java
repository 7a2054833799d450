/*
 * Static helpers that reach an editor's drag-and-drop session by wrapping the native handle
 * returned for that editor; a handle of 0 yields null.
 */
package com.evtatec.iink;

public final class EditorPriv
{

	private EditorPriv()
	{
	}

	public static DragAndDropSession createDragAndDropSession(Editor editor)
	{
		// A closed editor has nativeRef 0, so this check fails before any native call is made.
		if (editor.nativeRef == 0)
			throw new IllegalStateException("EditorPriv closed");
		long dragAndDropSessionRef = NativeFunctions.createDragAndDropSession(editor.nativeRef);
		return dragAndDropSessionRef == 0L ? null : new DragAndDropSession(dragAndDropSessionRef);
	}

	public static DragAndDropSession getDragAndDropSession(Editor editor)
	{
		if (editor.nativeRef == 0)
			throw new IllegalStateException("EditorPriv closed");
		long dragAndDropSessionRef = NativeFunctions.getDragAndDropSession(editor.nativeRef);
		return dragAndDropSessionRef == 0L ? null : new DragAndDropSession(dragAndDropSessionRef);
	}

}
