package com.evtatec.iink;

/**
 * Editor listener interface.
 * <p>
 * Instances of this interface allow to get notified of changes done during editing.
 */
public interface IEditorListener
{    
    /**
     * The Editor has started to change the current part.
     *
     * @param editor  the editor
     * @param oldPart the old part
     * @param newPart the part which is becoming the current part
     */
    void partChanging(Editor editor, ContentPart oldPart, ContentPart newPart);

    /**
     * The Editor has changed the current part.
     *
     * @param editor the editor
     */
    void partChanged(Editor editor);

    /**
     * The current part has been modified by the addition, the change or the removal of some items.
     *
     * @param editor the editor
     * @param itemIds the item identifiers returned by the editor
     */
    void contentChanged(Editor editor, String[] itemIds);

    /**
     * An error has been triggered.
     *
     * @param editor  the editor
     * @param blockId the identifier of the block concerned by the error
     * @param error   a description of the error
     */
    void onError(Editor editor, String blockId, String error);
}
