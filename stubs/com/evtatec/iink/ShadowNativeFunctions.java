/*
 * Keeps a static table of numbered handles to in-memory engines, parameter sets, packages, parts,
 * editors, renderers and drag sessions, and answers the wrapper's native calls from that table.
 * Each part holds an undo list of snapshots of its expressions: pen strokes, edits, pastes and
 * imports commit new snapshots, while undo and redo move through them. After each change the
 * editor is told which blocks changed and its render target is repainted. Packages are read and
 * written as JSON arrays of parts.
 */
package com.evtatec.iink;

import static com.evtatec.iink.StandInContent.GSON;
import static com.evtatec.iink.StandInContent.RESULT;

import com.evtatec.iink.IRenderTarget.LayerType;
import com.evtatec.iink.StandInContent.Expr;
import com.evtatec.iink.StandInContent.Ink;
import com.evtatec.iink.StandInContent.Look;
import com.evtatec.iink.StandInContent.Result;
import com.evtatec.iink.graphics.Color;
import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Transform;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Stand-in for the native recognition engine: a Robolectric shadow of the static native methods
 * of NativeFunctions, so that the wrapper classes run unchanged on it. It reads no handwriting: ink
 * reads as "?" unless a test calls {@link #readNextInkAs}, and it refuses every certificate unless
 * a test calls {@link #acceptCertificates}. Handles map to the stand-in's objects; model
 * coordinates are millimetres, view coordinates pixels (see {@link #getViewTransform}). All state
 * is guarded by this class's monitor; the wrapper's callbacks are made outside it.
 */
@Implements(className = "com.evtatec.iink.NativeFunctions", isInAndroidSdk = false)
public class ShadowNativeFunctions
{
  private static final Object LOCK = ShadowNativeFunctions.class;
  private static final Map<Long, Object> HANDLES = new HashMap<>();
  private static long lastHandle;
  private static boolean acceptCertificates;
  private static String nextInkLabel;

  private static final int HANDWRITING = 1 << ConversionState.HANDWRITING.ordinal();
  private static final int DIGITAL_EDIT = 1 << ConversionState.DIGITAL_EDIT.ordinal();
  /** Margin around an exported image, in pixels. */
  private static final int IMAGE_MARGIN = 10;
  /** Defaults of the keys the stand-in honours. */
  private static final Map<String, Object> DEFAULTS = Map.of(
      "math.solver.enable", true,
      "math.solver.fractional-part-digits", 3.0,
      "math.solver.rounding-mode", "half up",
      "math.solver.angle-unit", "deg",
      "math.solver.fraction-mode", "decimal",
      "math.configuration.name", "Calculator",
      "math.convert.auto", true,
      "export.jiix.strokes", true,
      "export.jiix.glyphs", false,
      "export.jiix.bounding-box", true);

  /** From now on (until the next test) createEngine accepts any certificate. */
  public static synchronized void acceptCertificates()
  {
    acceptCertificates = true;
  }

  /** The next ink written reads as this text, e.g. "12+3=". */
  public static synchronized void readNextInkAs(String label)
  {
    nextInkLabel = label;
  }

  @Resetter
  public static synchronized void reset()
  {
    HANDLES.clear();
    acceptCertificates = false;
    nextInkLabel = null;
  }

  static final class EngineS
  {
    final List<EditorS> editors = new ArrayList<>();
    final Params config = new Params(null, editors);
    List<Expr> clipboard = new ArrayList<>();
  }

  /** A parameter set: a configuration falls back to its parent's values. */
  static final class Params
  {
    final Map<String, Object> values = new HashMap<>();
    final Params parent;
    /** The editors whose results follow these values. */
    final List<EditorS> users;
    Configuration listener;

    Params(Params parent, List<EditorS> users)
    {
      this.parent = parent;
      this.users = users;
    }
  }

  static final class PackageS
  {
    final File file;
    final List<PartS> parts = new ArrayList<>();

    PackageS(File file)
    {
      this.file = file;
    }
  }

  /** A part as a package file holds it. */
  static final class SavedPart
  {
    String id, type;
    List<Expr> expressions;
  }

  /** A part and its undo stack; each state keeps its id and is never changed. */
  static final class PartS
  {
    final String id, type;
    final List<String> stateIds = new ArrayList<>();
    final List<List<Expr>> states = new ArrayList<>();
    int index;

    PartS(String id, String type, List<Expr> exprs)
    {
      this.id = id;
      this.type = type;
      stateIds.add(UUID.randomUUID().toString());
      states.add(exprs);
    }

    List<Expr> current()
    {
      return states.get(index);
    }

    String rootId()
    {
      return "math-" + id;
    }

    /** Makes the new state current, dropping what could be redone; false if nothing changed. */
    boolean commit(List<Expr> exprs)
    {
      if (GSON.toJson(exprs).equals(GSON.toJson(current())))
        return false;
      stateIds.subList(index + 1, stateIds.size()).clear();
      states.subList(index + 1, states.size()).clear();
      stateIds.add(UUID.randomUUID().toString());
      states.add(exprs);
      index++;
      return true;
    }
  }

  static final class EditorS
  {
    final EngineS engine;
    final RendererS renderer;
    final Editor editor;
    final Params config;
    PartS part;
    String theme = "";
    int viewWidth, viewHeight;
    /** The stroke being written, in mm, and its pointer. */
    List<Float> live;
    int livePointer;
    DragS drag;

    EditorS(EngineS engine, RendererS renderer, Editor editor)
    {
      this.engine = engine;
      this.renderer = renderer;
      this.editor = editor;
      this.config = new Params(engine.config, List.of(this));
    }
  }

  static final class RendererS
  {
    final float dpiX, dpiY;
    final IRenderTarget target;
    Renderer renderer;
    EditorS editor;
    float scale = 1, offsetX, offsetY;
    /** For an image export: the block it draws and the configuration it exports with. */
    String block;
    Params override;

    RendererS(float dpiX, float dpiY, IRenderTarget target, Renderer renderer)
    {
      this.dpiX = dpiX;
      this.dpiY = dpiY;
      this.target = target;
      this.renderer = renderer;
    }

    /** Millimetres to view pixels. */
    Transform transform()
    {
      return new Transform(dpiX / 25.4 * scale, 0, -offsetX, 0, dpiY / 25.4 * scale, -offsetY);
    }

    Point toModel(float x, float y)
    {
      Transform t = transform();
      t.invert();
      return t.apply(x, y);
    }
  }

  static final class DragS
  {
    final EditorS editor;
    long handle;
    Rectangle size = new Rectangle(0, 0, 0, 0);
    float x, y;

    DragS(EditorS editor)
    {
      this.editor = editor;
    }
  }

  // Handles

  private static synchronized long handle(Object object)
  {
    HANDLES.put(++lastHandle, object);
    return lastHandle;
  }

  private static synchronized <T> T get(long handle, Class<T> type)
  {
    Object object = HANDLES.get(handle);
    if (!type.isInstance(object))
      throw new IllegalStateException("No " + type.getSimpleName() + " for handle " + handle);
    return type.cast(object);
  }

  private static synchronized void release(long handle)
  {
    HANDLES.remove(handle);
  }

  /** The editor of an editor handle, or of its renderer's handle. */
  private static synchronized EditorS editor(long handle)
  {
    Object object = HANDLES.get(handle);
    return object instanceof RendererS ? ((RendererS) object).editor : get(handle, EditorS.class);
  }

  /** The renderer of a renderer handle, or of its editor's handle. */
  private static synchronized RendererS renderer(long handle)
  {
    Object object = HANDLES.get(handle);
    return object instanceof EditorS ? ((EditorS) object).renderer : get(handle, RendererS.class);
  }

  // Callbacks, made outside the lock

  private static void invalidate(RendererS r, LayerType... layers)
  {
    if (r.target != null && r.renderer != null)
      r.target.invalidate(r.renderer, EnumSet.of(layers[0], layers));
  }

  /** Tells the editor and its render target that the content changed. */
  private static void changed(EditorS e)
  {
    List<String> ids = new ArrayList<>();
    synchronized (LOCK)
    {
      if (e.part == null)
        return;
      ids.add(e.part.rootId());
      e.part.current().forEach(x -> ids.add(x.id));
    }
    e.editor.contentChanged(ids.toArray(new String[0]));
    invalidate(e.renderer, LayerType.MODEL, LayerType.CAPTURE);
  }

  // Engine

  @Implementation
  protected static long createEngine(byte[] certificate)
  {
    synchronized (LOCK)
    {
      if (!acceptCertificates)
        throw new IllegalArgumentException("Invalid certificate");
    }
    return handle(new EngineS());
  }

  @Implementation
  protected static void destroyEngine(long contextPtr)
  {
    release(contextPtr);
  }

  @Implementation
  protected static long getConfiguration(long contextPtr)
  {
    return handle(get(contextPtr, EngineS.class).config);
  }

  @Implementation
  protected static String[] getSupportedPartTypes(long contextPtr)
  {
    return new String[] {"Math"};
  }

  @Implementation
  protected static long createParameterSet(long nativeRef)
  {
    return handle(new Params(null, List.of()));
  }

  @Implementation
  protected static void destroyParameterSet(long parameterSetPtr)
  {
    release(parameterSetPtr);
  }

  @Implementation
  protected static long createRenderer(long contextPtr, float dpiX, float dpiY, IRenderTarget renderTarget, Renderer renderer)
  {
    return handle(new RendererS(dpiX, dpiY, renderTarget, renderer));
  }

  @Implementation
  protected static void destroyRenderer(long rendererPtr)
  {
    release(rendererPtr);
  }

  @Implementation
  protected static synchronized long createEditor(long contextPtr, long rendererPtr, Editor editor)
  {
    EngineS engine = get(contextPtr, EngineS.class);
    EditorS e = new EditorS(engine, get(rendererPtr, RendererS.class), editor);
    e.renderer.editor = e;
    engine.editors.add(e);
    return handle(e);
  }

  @Implementation
  protected static synchronized void destroyEditor(long editorPtr)
  {
    EditorS e = get(editorPtr, EditorS.class);
    e.engine.editors.remove(e);
    release(editorPtr);
  }

  @Implementation
  protected static long getEditorConfiguration(long editorPtr)
  {
    return handle(get(editorPtr, EditorS.class).config);
  }

  // Configuration

  /** The first of the sets (or of their parents) that holds the key gives its value, else the default. */
  private static synchronized Object value(String key, Params... chain)
  {
    for (Params params : chain)
      for (Params p = params; p != null; p = p.parent)
        if (p.values.containsKey(key))
          return p.values.get(key);
    return DEFAULTS.get(key);
  }

  private static void set(long configurationPtr, Map<String, Object> values)
  {
    Params params = get(configurationPtr, Params.class);
    List<EditorS> users;
    synchronized (LOCK)
    {
      params.values.putAll(values);
      users = new ArrayList<>(params.users);
    }
    if (params.listener != null)
      params.listener.configurationChanged();
    // Results follow the solver's settings and the middle dot.
    if (values.keySet().stream().anyMatch(key -> key.startsWith("math.solver.") || key.equals("math.configuration.name")))
      users.forEach(ShadowNativeFunctions::changed);
  }

  @Implementation
  protected static String getString2(long configurationPtr, String key, String defaultValue)
  {
    Object value = value(key, get(configurationPtr, Params.class));
    return value == null ? defaultValue : value.toString();
  }

  @Implementation
  protected static boolean getBoolean2(long configurationPtr, String key, boolean defaultValue)
  {
    Object value = value(key, get(configurationPtr, Params.class));
    return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
  }

  @Implementation
  protected static double getNumber2(long configurationPtr, String key, double defaultValue)
  {
    Object value = value(key, get(configurationPtr, Params.class));
    return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
  }

  @Implementation
  protected static void setString(long configurationPtr, String key, String value)
  {
    set(configurationPtr, Map.of(key, value));
  }

  @Implementation
  protected static void setStringArray(long configurationPtr, String key, String[] value)
  {
    set(configurationPtr, Map.of(key, value.clone()));
  }

  @Implementation
  protected static void setNumber(long configurationPtr, String key, double value)
  {
    set(configurationPtr, Map.of(key, value));
  }

  @Implementation
  protected static void setBoolean(long configurationPtr, String key, boolean value)
  {
    set(configurationPtr, Map.of(key, value));
  }

  @Implementation
  protected static synchronized void setConfigurationListener(long configurationPtr, Configuration configuration)
  {
    get(configurationPtr, Params.class).listener = configuration;
  }

  private static void flatten(String key, JsonElement json, Map<String, Object> out)
  {
    if (json.isJsonObject())
      json.getAsJsonObject().entrySet().forEach(entry -> flatten(key.isEmpty() ? entry.getKey() : key + "." + entry.getKey(), entry.getValue(), out));
    else if (json.isJsonArray())
      out.put(key, GSON.fromJson(json, String[].class));
    else if (json.isJsonPrimitive())
      out.put(key, json.getAsJsonPrimitive().isBoolean() ? (Object) json.getAsBoolean()
          : json.getAsJsonPrimitive().isNumber() ? (Object) json.getAsDouble() : json.getAsString());
  }

  /** Merges nested JSON into dotted keys. */
  @Implementation
  protected static void injectJson(long parameterSetPtr, String json)
  {
    Map<String, Object> values = new HashMap<>();
    flatten("", JsonParser.parseString(json), values);
    set(parameterSetPtr, values);
  }

  @Implementation
  protected static synchronized boolean isEmpty(long editorPtr, String blockId)
  {
    EditorS e = get(editorPtr, EditorS.class);
    return e.part == null || (blockId == null || blockId.equals(e.part.rootId()) ? e.part.current().isEmpty() : select(e, blockId).isEmpty());
  }

  private static synchronized Look look(EditorS e, Params override)
  {
    Params[] chain = {override, e.config};
    Look l = new Look();
    l.solve = Boolean.parseBoolean(value("math.solver.enable", chain).toString());
    l.digits = ((Number) value("math.solver.fractional-part-digits", chain)).intValue();
    l.rounding = "truncate".equals(value("math.solver.rounding-mode", chain)) ? RoundingMode.DOWN : RoundingMode.HALF_UP;
    l.degrees = "deg".equals(value("math.solver.angle-unit", chain));
    l.fractionMode = value("math.solver.fraction-mode", chain).toString();
    l.middleDot = !"Calculator-no-middle-dot".equals(value("math.configuration.name", chain));
    l.strokes = Boolean.parseBoolean(value("export.jiix.strokes", chain).toString());
    l.glyphs = Boolean.parseBoolean(value("export.jiix.glyphs", chain).toString());
    l.boxes = Boolean.parseBoolean(value("export.jiix.bounding-box", chain).toString());
    l.ink = StandInContent.color(e.theme, ".math", Color.BLACK);
    l.solved = StandInContent.color(e.theme, "glyph.math-solved", l.ink);
    l.font = StandInContent.font(e.theme);
    return l;
  }

  // Packages and parts

  /** openOption is the PackageOpenOption ordinal; a package is a JSON file of its parts. */
  @Implementation
  protected static long openPackage(long contextPtr, String path, int openOption) throws IOException
  {
    get(contextPtr, EngineS.class);
    File file = new File(path);
    PackageOpenOption option = PackageOpenOption.values()[openOption];
    if (option == PackageOpenOption.EXISTING && !file.exists())
      throw new IOException("No package at " + path);
    if (option == PackageOpenOption.CREATE_NEW && file.exists())
      throw new IOException("A package already exists at " + path);
    PackageS pkg = new PackageS(file);
    if (file.exists())
    {
      try (Reader in = new FileReader(file))
      {
        for (SavedPart saved : GSON.fromJson(in, SavedPart[].class))
          pkg.parts.add(new PartS(saved.id, saved.type, saved.expressions));
      }
      catch (RuntimeException e)
      {
        throw new IOException("Not a package: " + path, e);
      }
    }
    return handle(pkg);
  }

  @Implementation
  protected static void deletePackage(long contextPtr, String path) throws IOException
  {
    if (!new File(path).delete())
      throw new IOException("Could not delete the package " + path);
  }

  @Implementation
  protected static void saveToTemp(long contentPackagePtr) throws IOException
  {
    PackageS pkg = get(contentPackagePtr, PackageS.class);
    List<SavedPart> saved = new ArrayList<>();
    synchronized (LOCK)
    {
      for (PartS part : pkg.parts)
      {
        SavedPart s = new SavedPart();
        s.id = part.id;
        s.type = part.type;
        s.expressions = part.current();
        saved.add(s);
      }
    }
    try (Writer out = new FileWriter(pkg.file))
    {
      GSON.toJson(saved, out);
    }
  }

  @Implementation
  protected static void destroyPackage(long contentPackagePtr)
  {
    release(contentPackagePtr);
  }

  @Implementation
  protected static synchronized long createPart(long contentPackagePtr, String partType)
  {
    PartS part = new PartS("part-" + UUID.randomUUID().toString().substring(0, 13), partType, new ArrayList<>());
    get(contentPackagePtr, PackageS.class).parts.add(part);
    return handle(part);
  }

  @Implementation
  protected static synchronized int getPartCount(long contentPackagePtr)
  {
    return get(contentPackagePtr, PackageS.class).parts.size();
  }

  @Implementation
  protected static synchronized long getPartByIndex(long contentPackagePtr, int index)
  {
    return handle(get(contentPackagePtr, PackageS.class).parts.get(index));
  }

  @Implementation
  protected static synchronized void removePart(long contentPackagePtr, long part)
  {
    if (!get(contentPackagePtr, PackageS.class).parts.remove(get(part, PartS.class)))
      throw new IllegalArgumentException("The part is not in the package");
  }

  @Implementation
  protected static void destroyPart(long contentPartPtr)
  {
    release(contentPartPtr);
  }

  @Implementation
  protected static String getPartId(long contentPartPtr)
  {
    return get(contentPartPtr, PartS.class).id;
  }

  // Editor

  /** No callback here: the wrapper tells its listeners itself. */
  @Implementation
  protected static synchronized void setPart(long editorPtr, long part)
  {
    EditorS e = get(editorPtr, EditorS.class);
    e.part = part == 0 ? null : get(part, PartS.class);
    e.live = null;
  }

  @Implementation
  protected static void setTheme(long editorPtr, String theme)
  {
    EditorS e = get(editorPtr, EditorS.class);
    synchronized (LOCK)
    {
      e.theme = theme == null ? "" : theme;
    }
    invalidate(e.renderer, LayerType.MODEL);
  }

  @Implementation
  protected static synchronized void setViewSize(long editorPtr, int viewWidth, int viewHeight)
  {
    EditorS e = get(editorPtr, EditorS.class);
    e.viewWidth = viewWidth;
    e.viewHeight = viewHeight;
  }

  /** Pen pointers write; touch does not. Returns no block. */
  @Implementation
  protected static String pointerDown(long editorPtr, float x, float y, long t, float f, int pointerType, int pointerId)
  {
    EditorS e = get(editorPtr, EditorS.class);
    synchronized (LOCK)
    {
      if (pointerType != PointerType.PEN.ordinal() || e.part == null)
        return null;
      e.live = new ArrayList<>();
      e.livePointer = pointerId;
    }
    pointerMove(editorPtr, x, y, t, f, pointerType, pointerId);
    return null;
  }

  @Implementation
  protected static void pointerMove(long editorPtr, float x, float y, long t, float f, int pointerType, int pointerId)
  {
    EditorS e = get(editorPtr, EditorS.class);
    synchronized (LOCK)
    {
      if (e.live == null || pointerId != e.livePointer)
        return;
      Point p = e.renderer.toModel(x, y);
      e.live.add(p.x);
      e.live.add(p.y);
    }
    invalidate(e.renderer, LayerType.CAPTURE);
  }

  /** Ends the stroke: it joins the expression it is near, or starts one, and is read and solved. */
  @Implementation
  protected static void pointerUp(long editorPtr, float x, float y, long t, float f, int pointerType, int pointerId)
  {
    pointerMove(editorPtr, x, y, t, f, pointerType, pointerId);
    EditorS e = get(editorPtr, EditorS.class);
    synchronized (LOCK)
    {
      if (e.live == null || pointerId != e.livePointer)
        return;
      float[] points = new float[e.live.size()];
      for (int i = 0; i < points.length; i++)
        points[i] = e.live.get(i);
      e.live = null;
      Ink ink = new Ink(nextInkLabel == null ? "?" : nextInkLabel, points);
      nextInkLabel = null;
      List<Expr> exprs = StandInContent.copy(e.part.current());
      Expr target = exprs.stream().filter(expr -> StandInContent.joins(expr, ink)).findFirst().orElse(null);
      if (target == null)
      {
        target = new Expr();
        exprs.add(target);
      }
      target.inks.add(ink);
      if (Boolean.parseBoolean(value("math.convert.auto", e.config).toString()))
        StandInContent.convert(target);
      e.part.commit(exprs);
    }
    changed(e);
  }

  @Implementation
  protected static void pointerCancel(long editorPtr, int pointerId)
  {
    EditorS e = get(editorPtr, EditorS.class);
    synchronized (LOCK)
    {
      if (pointerId == e.livePointer)
        e.live = null;
    }
    invalidate(e.renderer, LayerType.CAPTURE);
  }

  /** The expressions that a block holds: all for no block or the root, else its expression. */
  private static synchronized List<Expr> select(EditorS e, String blockId)
  {
    if (e.part == null)
      throw new IllegalStateException("The editor has no part");
    List<Expr> exprs = e.part.current();
    if (blockId == null || blockId.equals(e.part.rootId()))
      return exprs;
    for (Expr x : exprs)
      if (blockId.equals(x.id) || blockId.equals(x.id + RESULT))
        return List.of(x);
    throw new IllegalArgumentException("No block " + blockId);
  }

  /** Applies the change to a copy of the part's content, which becomes a new undo state. */
  private static void edit(long editorPtr, Consumer<List<Expr>> change)
  {
    EditorS e = get(editorPtr, EditorS.class);
    synchronized (LOCK)
    {
      if (e.part == null)
        throw new IllegalStateException("The editor has no part");
      List<Expr> exprs = StandInContent.copy(e.part.current());
      change.accept(exprs);
      if (!e.part.commit(exprs))
        return;
    }
    changed(e);
  }

  @Implementation
  protected static void clear(long editorPtr)
  {
    edit(editorPtr, List::clear);
  }

  /** Converts the block's expressions whose ink is all read, and asks them for results. */
  @Implementation
  protected static void convert(long editorPtr, String nodeId, int targetState)
  {
    if (targetState == HANDWRITING)
      return;
    EditorS e = get(editorPtr, EditorS.class);
    edit(editorPtr, exprs -> {
      List<String> ids = new ArrayList<>();
      select(e, nodeId).forEach(x -> ids.add(x.id));
      for (Expr x : exprs)
        if (ids.contains(x.id) && StandInContent.convert(x))
          x.solve = true;
    });
  }

  /** Copies the block's expressions to the engine's clipboard. */
  @Implementation
  protected static synchronized void copy(long editorPtr, String blockId)
  {
    EditorS e = get(editorPtr, EditorS.class);
    e.engine.clipboard = StandInContent.copy(select(e, blockId));
  }

  /** Adds the clipboard, moved by (x, y) mm, below the content already there. */
  @Implementation
  protected static void paste(long editorPtr, float x, float y)
  {
    EditorS e = get(editorPtr, EditorS.class);
    edit(editorPtr, exprs -> {
      List<Expr> pasted = StandInContent.copy(e.engine.clipboard);
      Rectangle before = null, added = null;
      for (Expr expr : exprs)
        before = StandInContent.union(before, StandInContent.writtenBox(expr));
      for (Expr expr : pasted)
        added = StandInContent.union(added, StandInContent.writtenBox(expr));
      float dy = before == null || added == null ? y : y + before.y + before.height + StandInContent.MIN_HEIGHT - added.y;
      for (Expr expr : pasted)
      {
        expr.id = new Expr().id;
        StandInContent.move(expr, x, dy);
      }
      exprs.addAll(pasted);
    });
  }

  /** Moves in the undo stack by one state, if it can. */
  private static void step(long editorPtr, int by)
  {
    EditorS e = get(editorPtr, EditorS.class);
    synchronized (LOCK)
    {
      if (e.part == null || e.part.index + by < 0 || e.part.index + by >= e.part.states.size())
        return;
      e.part.index += by;
    }
    changed(e);
  }

  @Implementation
  protected static void undo(long editorPtr)
  {
    step(editorPtr, -1);
  }

  @Implementation
  protected static void redo(long editorPtr)
  {
    step(editorPtr, 1);
  }

  @Implementation
  protected static synchronized boolean canUndo(long editorPtr)
  {
    PartS part = get(editorPtr, EditorS.class).part;
    return part != null && part.index > 0;
  }

  @Implementation
  protected static synchronized boolean canRedo(long editorPtr)
  {
    PartS part = get(editorPtr, EditorS.class).part;
    return part != null && part.index < part.states.size() - 1;
  }

  /** The number of edits that can be undone. */
  @Implementation
  protected static synchronized int getUndoStackIndex(long editorPtr)
  {
    PartS part = get(editorPtr, EditorS.class).part;
    return part == null ? 0 : part.index;
  }

  /** The id of the state reached after that many edits, or null. */
  @Implementation
  protected static synchronized String getUndoRedoIdAt(long editorPtr, int index)
  {
    PartS part = get(editorPtr, EditorS.class).part;
    return part == null || index < 0 || index >= part.stateIds.size() ? null : part.stateIds.get(index);
  }

  // Blocks

  /** A root "Math" block, a block per expression and a "number" block per result. */
  @Implementation
  protected static synchronized ContentNode createContentNodes(long editorPtr, ContentTree contentTree)
  {
    EditorS e = editor(editorPtr);
    if (e.part == null)
      return null;
    Look l = look(e, null);
    List<ContentNode> children = new ArrayList<>();
    Rectangle all = null;
    int rootState = 0;
    for (Expr x : e.part.current())
    {
      Result r = StandInContent.result(x, l);
      int state = (x.inks.isEmpty() ? 0 : HANDWRITING) | (x.text.isEmpty() ? 0 : DIGITAL_EDIT);
      Rectangle box = StandInContent.box(x, l);
      String type = r != null ? "=" : StandInContent.written(x).matches(StandInContent.NUMBER) ? "number" : "expression";
      ContentNode node = contentTree.createNode(type, x.id, null, box, state, null);
      if (r != null)
        node.addChild(contentTree.createNode("number", x.id + RESULT, null, r.box, DIGITAL_EDIT, null));
      children.add(node);
      all = StandInContent.union(all, box);
      rootState |= state;
    }
    ContentNode root = contentTree.createNode("Math", e.part.rootId(), null, all == null ? new Rectangle(0, 0, 0, 0) : all, rootState, null);
    children.forEach(root::addChild);
    return root;
  }

  /** The deepest block under the view point: a result, an expression, else the root. */
  @Implementation
  protected static synchronized String hitBlock(long editorPtr, float x, float y)
  {
    EditorS e = get(editorPtr, EditorS.class);
    if (e.part == null)
      return null;
    Point p = e.renderer.toModel(x, y);
    Look l = look(e, null);
    Rectangle all = null;
    for (Expr expr : e.part.current())
    {
      Result r = StandInContent.result(expr, l);
      if (r != null && StandInContent.contains(r.box, p.x, p.y))
        return expr.id + RESULT;
      Rectangle box = StandInContent.box(expr, l);
      if (StandInContent.contains(box, p.x, p.y))
        return expr.id;
      all = StandInContent.union(all, box);
    }
    return StandInContent.contains(all, p.x, p.y) ? e.part.rootId() : null;
  }

  // Exports and import

  @Implementation
  protected static int[] getSupportedExportMimeTypes(long editorPtr, String nodeId)
  {
    return new int[] {MimeType.TEXT.ordinal(), MimeType.LATEX.ordinal(), MimeType.JIIX.ordinal(), MimeType.JPEG.ordinal(), MimeType.PNG.ordinal()};
  }

  @Implementation
  protected static synchronized String doExport1(long editorPtr, String blockId, int mimeType, long overrideConfigurationPtr)
  {
    EditorS e = get(editorPtr, EditorS.class);
    List<Expr> exprs = select(e, blockId);
    boolean resultOnly = blockId != null && blockId.endsWith(RESULT);
    Look l = look(e, overrideConfigurationPtr == 0 ? null : get(overrideConfigurationPtr, Params.class));
    switch (MimeType.values()[mimeType])
    {
      case TEXT: return StandInContent.text(exprs, resultOnly, l);
      case LATEX: return StandInContent.latex(exprs, resultOnly, l);
      case JIIX: return StandInContent.jiix(blockId == null ? e.part.rootId() : blockId, exprs, resultOnly, l);
      default: throw new UnsupportedOperationException(MimeType.values()[mimeType].getName() + " export is not supported");
    }
  }

  /** Image export: the drawer is given a renderer on the block, draws it and saves it. */
  @Implementation
  protected static void doExport2(long editorPtr, String blockId, String filename, int mimeType, IImageDrawer imageDrawer, long overrideConfigurationPtr) throws IOException
  {
    if (mimeType != MimeType.PNG.ordinal() && mimeType != MimeType.JPEG.ordinal())
      throw new UnsupportedOperationException("Only PNG and JPEG images are exported");
    EditorS e = get(editorPtr, EditorS.class);
    RendererS r = new RendererS(e.renderer.dpiX, e.renderer.dpiY, imageDrawer, null);
    int width, height;
    synchronized (LOCK)
    {
      r.editor = e;
      r.block = blockId;
      r.override = overrideConfigurationPtr == 0 ? null : get(overrideConfigurationPtr, Params.class);
      Look l = look(e, r.override);
      Rectangle box = null;
      for (Expr x : select(e, blockId))
        box = StandInContent.union(box, blockId != null && blockId.endsWith(RESULT) ? StandInContent.result(x, l).box : StandInContent.box(x, l));
      if (box == null)
        throw new IllegalStateException("Nothing to export");
      Transform t = r.transform();
      r.offsetX = (float) (box.x * t.xx) - IMAGE_MARGIN;
      r.offsetY = (float) (box.y * t.yy) - IMAGE_MARGIN;
      width = (int) Math.ceil(box.width * t.xx) + 2 * IMAGE_MARGIN;
      height = (int) Math.ceil(box.height * t.yy) + 2 * IMAGE_MARGIN;
    }
    Renderer renderer = new Renderer(handle(r), imageDrawer);
    r.renderer = renderer;
    try
    {
      imageDrawer.prepareImage(width, height);
      imageDrawer.invalidate(renderer, 0, 0, width, height, EnumSet.allOf(LayerType.class));
      imageDrawer.saveImage(filename);
    }
    finally
    {
      renderer.close();
    }
  }

  /** JIIX import adds typeset expressions, without clearing. */
  @Implementation
  protected static void doImport(long editorPtr, int mimeType, String data, String blockId)
  {
    if (mimeType != MimeType.JIIX.ordinal())
      throw new UnsupportedOperationException("Only JIIX is imported");
    List<Expr> imported = StandInContent.fromJiix(data);
    edit(editorPtr, exprs -> exprs.addAll(imported));
  }

  // Rendering

  @Implementation
  protected static float getDpiX(long rendererPtr)
  {
    return renderer(rendererPtr).dpiX;
  }

  @Implementation
  protected static float getDpiY(long rendererPtr)
  {
    return renderer(rendererPtr).dpiY;
  }

  /** Millimetres to pixels: dpi / 25.4 times the view scale, less the view offset in pixels. */
  @Implementation
  protected static synchronized Transform getViewTransform(long rendererPtr)
  {
    return renderer(rendererPtr).transform();
  }

  private static void viewChanged(RendererS r)
  {
    if (r.renderer != null)
      r.renderer.viewTransformChanged();
    invalidate(r, LayerType.values());
  }

  @Implementation
  protected static void setViewOffset(long rendererPtr, float x, float y)
  {
    RendererS r = renderer(rendererPtr);
    synchronized (LOCK)
    {
      r.offsetX = x;
      r.offsetY = y;
    }
    viewChanged(r);
  }

  @Implementation
  protected static void setViewScale(long rendererPtr, float viewScale)
  {
    RendererS r = renderer(rendererPtr);
    synchronized (LOCK)
    {
      r.scale = viewScale;
    }
    viewChanged(r);
  }

  /** Draws the content, or the stroke being written, in mm: the view transform follows the canvas's. */
  private static void draw(RendererS r, ICanvas canvas, boolean live)
  {
    EditorS e = r.editor;
    List<Expr> exprs;
    float[] stroke = null;
    Look l;
    Transform transform;
    synchronized (LOCK)
    {
      if (e == null || e.part == null || (live && e.live == null))
        return;
      exprs = select(e, r.block);
      l = look(e, r.override);
      transform = r.transform();
      if (live)
      {
        stroke = new float[e.live.size()];
        for (int i = 0; i < stroke.length; i++)
          stroke[i] = e.live.get(i);
      }
    }
    Transform old = canvas.getTransform();
    if (old != null)
    {
      Transform t = new Transform(old);
      t.multiply(transform);
      transform = t;
    }
    canvas.setTransform(transform);
    if (live)
      StandInContent.drawInk(canvas, stroke, l.ink);
    else
      StandInContent.draw(canvas, exprs, r.block != null && r.block.endsWith(RESULT), l);
    canvas.setTransform(old == null ? new Transform() : old);
  }

  @Implementation
  protected static long drawModelAsync(long rendererPtr, int offsetX, int offsetY, int width, int height, ICanvas canvas)
  {
    draw(renderer(rendererPtr), canvas, false);
    return 0;
  }

  @Implementation
  protected static void drawCaptureStrokes(long rendererPtr, int offsetX, int offsetY, int width, int height, ICanvas canvas)
  {
    draw(renderer(rendererPtr), canvas, true);
  }

  // Drag and drop

  /** An editor holds one session at a time. */
  @Implementation
  protected static synchronized long createDragAndDropSession(long editorPtr)
  {
    EditorS e = editor(editorPtr);
    e.drag = new DragS(e);
    e.drag.handle = handle(e.drag);
    return e.drag.handle;
  }

  @Implementation
  protected static synchronized long getDragAndDropSession(long editorPtr)
  {
    DragS d = editor(editorPtr).drag;
    return d == null ? 0 : d.handle;
  }

  /** Ends the session: the app imports the dropped content itself. */
  private static synchronized void endDrag(long dragAndDropPtr)
  {
    if (HANDLES.get(dragAndDropPtr) instanceof DragS)
    {
      DragS d = (DragS) HANDLES.get(dragAndDropPtr);
      if (d.editor.drag == d)
        d.editor.drag = null;
    }
  }

  @Implementation
  protected static synchronized long destroyDragAndDropSession(long dragAndDropPtr)
  {
    endDrag(dragAndDropPtr);
    release(dragAndDropPtr);
    return 0;
  }

  @Implementation
  protected static synchronized void dragAndDropSetDragItemSize(long dragAndDropPtr, Rectangle size)
  {
    get(dragAndDropPtr, DragS.class).size = new Rectangle(size.x, size.y, size.width, size.height);
  }

  @Implementation
  protected static void dragAndDropStart(long dragAndDropPtr, float x, float y)
  {
    dragAndDropUpdate(dragAndDropPtr, x, y);
  }

  @Implementation
  protected static synchronized void dragAndDropUpdate(long dragAndDropPtr, float x, float y)
  {
    DragS d = get(dragAndDropPtr, DragS.class);
    d.x = x;
    d.y = y;
  }

  /** Inside the editor's view. */
  @Implementation
  protected static synchronized boolean dragAndDropCanDrop(long dragAndDropPtr, float x, float y)
  {
    EditorS e = get(dragAndDropPtr, DragS.class).editor;
    return e.part != null && x >= 0 && y >= 0 && x <= e.viewWidth && y <= e.viewHeight;
  }

  @Implementation
  protected static void dragAndDropDrop(long dragAndDropPtr, float x, float y)
  {
    dragAndDropUpdate(dragAndDropPtr, x, y);
    endDrag(dragAndDropPtr);
  }

  @Implementation
  protected static void dragAndDropCancel(long dragAndDropPtr)
  {
    endDrag(dragAndDropPtr);
  }
}
