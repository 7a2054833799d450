package com.evtatec.iink;

import com.evtatec.iink.graphics.Color;
import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.IPath;
import com.evtatec.iink.graphics.Rectangle;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;

import org.apache.commons.math3.fraction.BigFraction;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the content of the native engine's math parts, used by ShadowNativeFunctions (the
 * stand-in for the engine): ink and typeset expressions, their results, and their exports and
 * drawing. It reads no handwriting: ink reads as "?" unless a test said what it reads as. Model
 * coordinates are millimetres; the arithmetic is exp4j's, the fractions commons-math3's.
 */
final class StandInContent
{
  static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  static final String RESULT = "-result";
  static final String NUMBER = "-?\\d+(\\.\\d+)?";
  /** Typeset characters are this many line heights wide. */
  static final float CHAR_WIDTH = 0.6f;
  /** Smallest line height of typeset text, in mm. */
  static final float MIN_HEIGHT = 6f;
  /** Ink this close to an expression, in mm, on the same line, joins it. */
  static final float JOIN_GAP = 10f;
  static final float INK_WIDTH = 0.5f;
  static final String MIDDLE_DOT = "·";
  static final String TIMES = "×";

  /** One stroke: x, y pairs in mm, and what it reads as ("?" unread). */
  static final class Ink
  {
    String label;
    float[] points;

    Ink(String label, float[] points)
    {
      this.label = label;
      this.points = points;
    }
  }

  /** An expression: typeset text from (x, y) with line height h, then the ink not converted yet. */
  static final class Expr
  {
    String id = "expr-" + UUID.randomUUID().toString().substring(0, 8);
    String text = "";
    float x, y, h;
    /** A result was asked for by a conversion. */
    boolean solve;
    List<Ink> inks = new ArrayList<>();
  }

  /** What the configuration and the theme ask of the output. */
  static final class Look
  {
    boolean solve, degrees, middleDot, strokes, glyphs, boxes;
    int digits;
    RoundingMode rounding;
    String fractionMode, font;
    Color ink, solved;
  }

  /** The result of an expression that ends in "=". */
  static final class Result
  {
    double value;
    BigFraction exact;
    List<String> notations;
    String text, latex;
    Rectangle box;
  }

  private StandInContent()
  {
  }

  static List<Expr> copy(List<Expr> exprs)
  {
    return new ArrayList<>(Arrays.asList(GSON.fromJson(GSON.toJson(exprs), Expr[].class)));
  }

  static String written(Expr x)
  {
    StringBuilder s = new StringBuilder(x.text);
    for (Ink ink : x.inks)
      s.append(ink.label);
    return s.toString();
  }

  /** The written text as the configuration shows it: multiplication as a middle dot or a cross. */
  static String shown(String s, Look l)
  {
    return s.replaceAll("[×·*]", l.middleDot ? MIDDLE_DOT : TIMES);
  }

  static Rectangle union(Rectangle a, Rectangle b)
  {
    if (a == null || b == null)
      return a == null ? b : a;
    float x = Math.min(a.x, b.x), y = Math.min(a.y, b.y);
    return new Rectangle(x, y, Math.max(a.x + a.width, b.x + b.width) - x, Math.max(a.y + a.height, b.y + b.height) - y);
  }

  static boolean contains(Rectangle r, float x, float y)
  {
    return r != null && x >= r.x && x <= r.x + r.width && y >= r.y && y <= r.y + r.height;
  }

  static Rectangle inkBox(Ink ink)
  {
    Rectangle box = null;
    for (int i = 0; i + 1 < ink.points.length; i += 2)
      box = union(box, new Rectangle(ink.points[i], ink.points[i + 1], 0, 0));
    return box;
  }

  static Rectangle textBox(Expr x)
  {
    return x.text.isEmpty() ? null : new Rectangle(x.x, x.y, x.text.length() * CHAR_WIDTH * x.h, x.h);
  }

  /** The box of what was written, typeset or ink, without the result. */
  static Rectangle writtenBox(Expr x)
  {
    Rectangle box = textBox(x);
    for (Ink ink : x.inks)
      box = union(box, inkBox(ink));
    return box;
  }

  static float lineHeight(Expr x)
  {
    return x.text.isEmpty() ? Math.max(writtenBox(x).height, MIN_HEIGHT) : x.h;
  }

  static Rectangle box(Expr x, Look l)
  {
    Result r = result(x, l);
    return union(writtenBox(x), r == null ? null : r.box);
  }

  /** Whether new ink joins this expression: near it, on the same line. */
  static boolean joins(Expr x, Ink ink)
  {
    Rectangle a = writtenBox(x), b = inkBox(ink);
    return b.x <= a.x + a.width + JOIN_GAP && b.x + b.width >= a.x - JOIN_GAP
        && b.y <= a.y + a.height && b.y + b.height >= a.y;
  }

  /** Typesets the ink once it is all read; unread ink stays handwriting. False if some is unread. */
  static boolean convert(Expr x)
  {
    for (Ink ink : x.inks)
      if (ink.label.contains("?"))
        return false;
    if (x.inks.isEmpty())
      return true;
    if (x.text.isEmpty())
    {
      Rectangle box = writtenBox(x);
      x.x = box.x;
      x.y = box.y;
      x.h = Math.max(box.height, MIN_HEIGHT);
    }
    x.text = written(x);
    x.inks.clear();
    return true;
  }

  static void move(Expr x, float dx, float dy)
  {
    x.x += dx;
    x.y += dy;
    for (Ink ink : x.inks)
      for (int i = 0; i + 1 < ink.points.length; i += 2)
      {
        ink.points[i] += dx;
        ink.points[i + 1] += dy;
      }
  }

  // Solving

  private static Function function(String name, DoubleUnaryOperator op)
  {
    return new Function(name)
    {
      @Override
      public double apply(double... args)
      {
        return op.applyAsDouble(args[0]);
      }
    };
  }

  static double evaluate(String expression, boolean degrees)
  {
    double k = degrees ? Math.PI / 180 : 1;
    String s = expression.replaceAll("[×·]", "*").replace('÷', '/').replace('−', '-').replace("π", "pi")
        .replaceAll("√([0-9.]+)", "sqrt($1)").replace("√", "sqrt");
    return new ExpressionBuilder(s).functions(
        function("sin", a -> Math.sin(a * k)), function("cos", a -> Math.cos(a * k)), function("tan", a -> Math.tan(a * k)),
        function("asin", a -> Math.asin(a) / k), function("acos", a -> Math.acos(a) / k), function("atan", a -> Math.atan(a) / k),
        function("ln", Math::log), function("log", Math::log10))
        .build().evaluate();
  }

  /** The result of an expression ending in "=" that is all read, when solving is on or asked for. */
  static Result result(Expr x, Look l)
  {
    String w = written(x);
    if (!w.endsWith("=") || w.contains("?") || !(l.solve || x.solve))
      return null;
    Result r = new Result();
    try
    {
      r.value = evaluate(w.substring(0, w.length() - 1), l.degrees);
      BigDecimal decimal = BigDecimal.valueOf(r.value).setScale(l.digits, l.rounding).stripTrailingZeros();
      r.text = r.latex = decimal.compareTo(BigDecimal.ZERO) == 0 ? "0" : decimal.toPlainString();
    }
    catch (RuntimeException e) // unparsable, or not a finite number
    {
      return null;
    }
    try
    {
      BigFraction f = new BigFraction(r.value, 10000);
      r.exact = Math.abs(f.doubleValue() - r.value) <= 1e-10 * Math.max(1, Math.abs(r.value)) ? f : null;
    }
    catch (RuntimeException e) // too large for a fraction
    {
      r.exact = null;
    }
    boolean fraction = r.exact != null && !r.exact.getDenominator().equals(BigInteger.ONE);
    r.notations = !fraction ? List.of("decimal")
        : Math.abs(r.value) > 1 ? List.of("decimal", "rational", "mixed") : List.of("decimal", "rational");
    if (fraction && !"decimal".equals(l.fractionMode))
    {
      String sign = r.value < 0 ? "-" : "";
      BigInteger[] whole = r.exact.abs().getNumerator().divideAndRemainder(r.exact.getDenominator());
      BigInteger den = r.exact.getDenominator();
      if ("mixed".equals(l.fractionMode) && r.notations.contains("mixed"))
      {
        r.text = sign + whole[0] + " " + whole[1] + "/" + den;
        r.latex = sign + whole[0] + "\\frac{" + whole[1] + "}{" + den + "}";
      }
      else
      {
        r.text = sign + r.exact.abs().getNumerator() + "/" + den;
        r.latex = sign + "\\frac{" + r.exact.abs().getNumerator() + "}{" + den + "}";
      }
    }
    Rectangle written = writtenBox(x);
    float h = lineHeight(x);
    r.box = new Rectangle(written.x + written.width, written.y, r.text.length() * CHAR_WIDTH * h, h);
    return r;
  }

  // Exports

  static String text(List<Expr> exprs, boolean resultOnly, Look l)
  {
    StringJoiner lines = new StringJoiner("\n");
    for (Expr x : exprs)
    {
      Result r = result(x, l);
      lines.add(resultOnly ? r.text : shown(written(x), l) + (r == null ? "" : r.text));
    }
    return lines.toString();
  }

  static String latex(List<Expr> exprs, boolean resultOnly, Look l)
  {
    StringJoiner lines = new StringJoiner("\\\\\n");
    for (Expr x : exprs)
    {
      Result r = result(x, l);
      String written = shown(written(x), l).replace(MIDDLE_DOT, "\\cdot ").replace(TIMES, "\\times ")
          .replace("÷", "\\div ").replace("π", "\\pi ").replace("√", "\\sqrt ").replace('−', '-');
      lines.add(resultOnly ? r.latex : written + (r == null ? "" : r.latex));
    }
    return lines.toString();
  }

  /** A JSON object of the given keys and values, leaving out null values. */
  static Map<String, Object> object(Object... keysAndValues)
  {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2)
      if (keysAndValues[i + 1] != null)
        map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return map;
  }

  static Map<String, Object> box(Rectangle r)
  {
    return object("x", r.x, "y", r.y, "width", r.width, "height", r.height);
  }

  /** One glyph per character, each an equal share of the box. */
  static void glyphs(List<Object> out, String label, Rectangle box, Look l)
  {
    float width = box.width / Math.max(label.length(), 1);
    for (int i = 0; i < label.length(); i++)
      out.add(object("type", "glyph", "label", label.substring(i, i + 1),
          "bounding-box", l.boxes ? box(new Rectangle(box.x + i * width, box.y, width, box.height)) : null));
  }

  static Map<String, Object> resultNode(Expr x, Result r, Look l)
  {
    List<Object> glyphs = new ArrayList<>();
    glyphs(glyphs, r.text, r.box, l);
    return object("type", "number", "id", x.id + RESULT, "generated", true, "label", r.text, "value", r.value,
        "exact-value", r.exact == null ? BigDecimal.valueOf(r.value).toPlainString() : r.exact.toString().replace(" ", ""),
        "available-notations", r.notations, "bounding-box", l.boxes ? box(r.box) : null, "glyphs", l.glyphs ? glyphs : null);
  }

  static Map<String, Object> node(Expr x, Result r, Look l)
  {
    String label = shown(written(x), l);
    boolean number = label.matches(NUMBER);
    List<Object> glyphs = new ArrayList<>(), strokes = new ArrayList<>();
    if (!x.text.isEmpty())
      glyphs(glyphs, shown(x.text, l), textBox(x), l);
    for (Ink ink : x.inks)
    {
      glyphs(glyphs, ink.label, inkBox(ink), l);
      float[] xs = new float[ink.points.length / 2], ys = new float[xs.length];
      for (int i = 0; i < xs.length; i++)
      {
        xs[i] = ink.points[2 * i];
        ys[i] = ink.points[2 * i + 1];
      }
      strokes.add(object("x", xs, "y", ys));
    }
    return object("type", r != null ? "=" : number ? "number" : "expression", "id", x.id, "label", label,
        "value", number ? Double.valueOf(label) : null, "bounding-box", l.boxes ? box(box(x, l)) : null,
        "glyphs", l.glyphs ? glyphs : null, "strokes", l.strokes && !strokes.isEmpty() ? strokes : null,
        "operands", r == null ? null : List.of(resultNode(x, r, l)));
  }

  static String jiix(String id, List<Expr> exprs, boolean resultOnly, Look l)
  {
    List<Object> nodes = new ArrayList<>();
    Set<String> notations = new LinkedHashSet<>();
    Rectangle all = null;
    for (Expr x : exprs)
    {
      Result r = result(x, l);
      nodes.add(resultOnly ? resultNode(x, r, l) : node(x, r, l));
      all = union(all, resultOnly ? r.box : box(x, l));
      if (r != null)
        notations.addAll(r.notations);
    }
    return GSON.toJson(object("type", "Math", "id", id, "scale", 1f,
        "bounding-box", l.boxes && all != null ? box(all) : null,
        "available-notations", notations.isEmpty() ? null : new ArrayList<>(notations), "expressions", nodes));
  }

  private static Rectangle rectangle(JsonElement box)
  {
    if (box == null)
      return null;
    JsonObject b = box.getAsJsonObject();
    return new Rectangle(b.get("x").getAsFloat(), b.get("y").getAsFloat(), b.get("width").getAsFloat(), b.get("height").getAsFloat());
  }

  /** Typeset expressions from a JIIX export, placed where their glyphs, else their boxes, are. */
  static List<Expr> fromJiix(String data)
  {
    List<Expr> exprs = new ArrayList<>();
    for (JsonElement element : JsonParser.parseString(data).getAsJsonObject().getAsJsonArray("expressions"))
    {
      JsonObject node = element.getAsJsonObject();
      Rectangle box = null;
      if (node.has("glyphs"))
        for (JsonElement glyph : node.getAsJsonArray("glyphs"))
          box = union(box, rectangle(glyph.getAsJsonObject().get("bounding-box")));
      box = box != null ? box : rectangle(node.get("bounding-box"));
      Expr x = new Expr();
      x.text = node.get("label").getAsString();
      if (box != null)
      {
        x.x = box.x;
        x.y = box.y;
        x.h = Math.max(box.height, MIN_HEIGHT);
      }
      else
        x.h = MIN_HEIGHT;
      exprs.add(x);
    }
    return exprs;
  }

  // Drawing, in mm under the view transform

  static void drawInk(ICanvas canvas, float[] points, Color color)
  {
    if (points.length < 2)
      return;
    IPath path = canvas.createPath();
    path.moveTo(points[0], points[1]);
    for (int i = 2; i + 1 < points.length; i += 2)
      path.lineTo(points[i], points[i + 1]);
    canvas.setFillColor(Color.NONE);
    canvas.setStrokeColor(color);
    canvas.setStrokeWidth(INK_WIDTH);
    canvas.drawPath(path);
  }

  /** Text from the box's left end, on a baseline at four fifths of its height. */
  static void drawText(ICanvas canvas, String text, Rectangle box, Color color, String font)
  {
    canvas.setStrokeColor(Color.NONE);
    canvas.setFillColor(color);
    canvas.setFontProperties(font, box.height, 0.8f * box.height, "normal", "normal", 400);
    canvas.drawText(text, box.x, box.y + 0.8f * box.height, box.width, box.height, 0, box.width);
  }

  static void draw(ICanvas canvas, List<Expr> exprs, boolean resultOnly, Look l)
  {
    for (Expr x : exprs)
    {
      if (!resultOnly)
      {
        if (!x.text.isEmpty())
          drawText(canvas, shown(x.text, l), textBox(x), l.ink, l.font);
        for (Ink ink : x.inks)
          drawInk(canvas, ink.points, l.ink);
      }
      Result r = result(x, l);
      if (r != null)
        drawText(canvas, r.text, r.box, l.solved, l.font);
    }
  }

  /** The colour a theme gives a selector, as in "glyph.math-solved { color: rgba(r, g, b, a); }". */
  static Color color(String theme, String selector, Color fallback)
  {
    Matcher m = Pattern.compile(Pattern.quote(selector) + "\\s*\\{[^}]*color:\\s*rgba\\(([^,]+),([^,]+),([^,]+),([^)]+)\\)").matcher(theme);
    return !m.find() ? fallback : new Color(Integer.parseInt(m.group(1).trim()), Integer.parseInt(m.group(2).trim()),
        Integer.parseInt(m.group(3).trim()), Float.parseFloat(m.group(4).trim()));
  }

  static String font(String theme)
  {
    Matcher m = Pattern.compile("\\.math\\s*\\{[^}]*font-family:\\s*([^;}]+)").matcher(theme);
    return m.find() ? m.group(1).trim() : "sans-serif";
  }
}
