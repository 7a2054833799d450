package com.evtatec.iink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evtatec.certificate.MyCertificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

/**
 * Each test uses its own temporary folder for package files.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void theCertificateIsRefusedUnlessATestAccepts()
  {
    // Before acceptance the real certificate bytes are refused with IllegalArgumentException, and
    // null with NullPointerException.
    assertThrows(IllegalArgumentException.class, () -> Engine.create(MyCertificate.getBytes()));
    assertThrows(NullPointerException.class, () -> Engine.create(null));

    ShadowNativeFunctions.acceptCertificates();
    assertTrue(Engine.create(MyCertificate.getBytes()).getSupportedPartTypes().length > 0);
  }

  @Test
  public void closedObjectsRefuseUse() throws IOException
  {
    ShadowNativeFunctions.acceptCertificates();
    Engine engine = Engine.create(MyCertificate.getBytes());
    Editor editor = engine.createEditor(engine.createRenderer(160, 160, null));
    ContentPart part = engine.openPackage(new File(folder.getRoot(), "a.iink"), PackageOpenOption.CREATE).createPart("Math");

    // A closed part is refused when set on an editor.
    part.close();
    assertThrows(IllegalStateException.class, () -> editor.setPart(part));
    editor.close();
    // A second close is allowed and does not throw; only use after a close is refused.
    editor.close();
    assertThrows(IllegalStateException.class, editor::undo);
    engine.close();
    assertThrows(IllegalStateException.class, engine::getConfiguration);
  }

  @Test
  public void aPackageIsReopenedAfterSaveToTemp() throws IOException
  {
    ShadowNativeFunctions.acceptCertificates();
    Engine engine = Engine.create(MyCertificate.getBytes());
    Editor editor = engine.createEditor(engine.createRenderer(160, 160, null));
    File file = new File(folder.getRoot(), "entry.iink");
    // EXISTING on a path with no file throws an IOException instead of creating one.
    assertThrows(IOException.class, () -> engine.openPackage(file, PackageOpenOption.EXISTING));

    ContentPackage contentPackage = engine.openPackage(file, PackageOpenOption.CREATE_NEW);
    editor.setPart(contentPackage.createPart("Math"));
    ShadowNativeFunctions.readNextInkAs("1+1=");
    editor.pointerDown(50, 50, 0, 1, PointerType.PEN, 0);
    editor.pointerUp(150, 60, 10, 1, PointerType.PEN, 0);
    // saveToTemp is called before the part is detached and the package closed, and the reopen
    // below finds the content.
    contentPackage.saveToTemp();
    editor.setPart(null);
    contentPackage.close();
    // After saveToTemp and close the file exists, so CREATE_NEW now refuses it.
    assertThrows(IOException.class, () -> engine.openPackage(file, PackageOpenOption.CREATE_NEW));

    ContentPackage reopened = engine.openPackage(file, PackageOpenOption.EXISTING);
    assertEquals(1, reopened.getPartCount());
    // The reopened part still solves the stored ink, giving 1+1=2.
    editor.setPart(reopened.getPart(0));
    assertEquals("1+1=2", editor.export_(null, MimeType.TEXT));
  }
}
