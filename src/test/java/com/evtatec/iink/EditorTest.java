package com.evtatec.iink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evtatec.certificate.MyCertificate;
import com.evtatec.iink.ext.ContentBlockKtxKt;
import com.evtatec.iink.ext.jiix.JIIX;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test gets a fresh engine and editor from setUp, with its packages kept in a rule-managed
 * temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Engine engine;
  private Editor editor;

  /**
   * The certificate has to be accepted first; without that, Engine.create throws, as EngineTest
   * shows.
   */
  @Before
  public void setUp() throws IOException
  {
    ShadowNativeFunctions.acceptCertificates();
    engine = Engine.create(MyCertificate.getBytes());
    editor = newEditor();
  }

  /**
   * The renderer has no render target, since these tests read content only through export and
   * never draw.
   */
  private Editor newEditor() throws IOException
  {
    // 254 dpi: 10 pixels a millimetre
    Editor e = engine.createEditor(engine.createRenderer(254, 254, null));
    // The temporary file name with ".iink" added gives each editor its own package path, created
    // through the CREATE option.
    e.setPart(engine.openPackage(folder.newFile().getPath() + ".iink", PackageOpenOption.CREATE).createPart("Math"));
    return e;
  }

  /**
   * The stroke runs from (x, y) through (x+100, y+80) to (x+200, y), at times 0, 10 and 20. For
   * example, write at (100, 100) ends at (300, 100).
   */
  private void write(String label, float x, float y)
  {
    ShadowNativeFunctions.readNextInkAs(label);
    editor.pointerDown(x, y, 0, 1, PointerType.PEN, 1);
    editor.pointerMove(x + 100, y + 80, 10, 1, PointerType.PEN, 1);
    editor.pointerUp(x + 200, y, 20, 1, PointerType.PEN, 1);
  }

  @Test
  public void inkReadAsAnExpressionIsSolvedExportedAndUndone() throws IOException
  {
    // The listener records the root block id on each content change, so the list's size counts the
    // notifications.
    List<String> changes = new ArrayList<>();
    editor.addListener(new IEditorListener()
    {
      public void partChanging(Editor e, ContentPart oldPart, ContentPart newPart) {}
      public void partChanged(Editor e) {}
      public void contentChanged(Editor e, String[] blockIds) { changes.add(e.getRootBlock().getId()); }
      public void onError(Editor e, String blockId, String error) {}
    });
    write("12+3=", 100, 100);

    // The first operand of the first expression is taken as the result; it must be generated, with
    // 12+3 giving 15.
    JIIX result = JIIX.fromString(editor.export_(null, MimeType.JIIX)).expressions.iterator().next().operands.iterator().next();
    assertTrue(result.generated);
    assertEquals(15, result.value, 0);
    assertEquals("12+3=15", editor.export_(null, MimeType.LATEX));
    // the block tree, refreshed before the listener hears of the change, holds the result
    assertEquals(1, changes.size());
    // The block is kept so it can be checked again after undo removes it.
    ContentBlock expression = editor.getRootBlock().getChildren()[0];
    assertEquals("number", expression.getChildren()[0].getType());
    assertFalse(ContentBlockKtxKt.isFractionChild(editor.getRootBlock()));

    // After undo the editor is empty, the block read earlier is no longer valid, and the undone
    // step can be redone.
    editor.undo();
    assertTrue(editor.isEmpty(null));
    assertFalse(expression.isValid());
    assertTrue(editor.canRedo());
  }

  /**
   * These nodes come from a ContentTree with no editor, so the parent links are tested alone.
   */
  @Test
  public void aContentNodeAddedOrSwappedInHasOneParent()
  {
    ContentTree tree = new ContentTree();
    ContentNode root = tree.createNode("Math", "root", null, null, 0, null), other = tree.createNode("Math", "other", null, null, 0, null);
    ContentNode a = tree.createNode("number", "a", null, null, 0, null), b = tree.createNode("number", "b", null, null, 0, null);
    root.addChild(a);
    root.addChild(b);
    // added again, a child moves to the end
    root.addChild(a);
    assertSame(b, root.getChildAt(0));
    assertSame(a, root.getChildAt(1));

    ContentNode c = tree.createNode("number", "c", null, null, 0, null);
    // c starts under other, so replacing a child with it must also take it from other.
    other.addChild(c);
    // replaceChild returns the child it replaced. After the swap b has no parent, c's parent is
    // root, and other is left empty.
    assertSame(b, root.replaceChild(0, c));
    assertSame(root, c.getParent());
    assertEquals(0, other.getChildCount());
    assertNull(b.getParent());
  }

  @Test
  public void contentMovesBetweenEditorsByClipboardAndJiix() throws IOException
  {
    write("6÷4=", 100, 100);
    Editor other = newEditor();
    // Copying null and pasting at (0, 0) moves the whole content; both LaTeX exports then match.
    editor.copy(null);
    other.paste(0, 0);
    assertEquals(editor.export_(null, MimeType.LATEX), other.export_(null, MimeType.LATEX));

    // a result dragged out as JIIX and dropped in is added to what is there
    ContentBlock result = editor.getRootBlock().getChildren()[0].getChildren()[0];
    // The result block is exported alone as JIIX and imported under the other editor's root. The
    // text export then holds the pasted line plus a new line with 1.5.
    other.import_(MimeType.JIIX, editor.export_(result, MimeType.JIIX), other.getRootBlock());
    assertEquals("6÷4=1.5\n1.5", other.export_(null, MimeType.TEXT));
  }
}
