package com.evtatec.iink;

/**
 * Editor listener interface.
 * <p>
 * Instances of this interface allow to get notified of changes done during editing.
 */
public interface IEditorListener2 extends IEditorListener
{
    /**
     * A block has been marked as active.
     *
     * @param editor  the editor
     * @param blockId the identifier of the active block
     */
    void activeBlockChanged(Editor editor, String blockId);

    /**
     * The selection has changed.
     *
     * @param editor  the editor
     * @param blockIds the identifiers of the selected blocks
     */
    void selectionChanged(Editor editor, String [] blockIds);
}
