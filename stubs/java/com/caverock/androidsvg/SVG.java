// Stand-in for com.caverock:androidsvg (AndroidSVG, not served): only the members the app calls.
package com.caverock.androidsvg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Xml;

import androidx.core.graphics.PathParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * A small SVG reader and renderer: the root's width, height and viewBox, groups, and the shapes
 * path, rect, circle, ellipse, line, polygon and polyline with fill, stroke, stroke-width and
 * opacity given as attributes (inherited from enclosing groups). Everything else is ignored.
 */
public class SVG {
    private float documentWidth = -1;
    private float documentHeight = -1;
    private RectF viewBox;
    private final ArrayList<Shape> shapes = new ArrayList<>();

    private static class Style {
        Integer fill = Color.BLACK;
        Integer stroke = null;
        float strokeWidth = 1f;
        float opacity = 1f;

        Style copy() {
            Style s = new Style();
            s.fill = fill;
            s.stroke = stroke;
            s.strokeWidth = strokeWidth;
            s.opacity = opacity;
            return s;
        }
    }

    private static class Shape {
        final Path path;
        final Style style;

        Shape(Path path, Style style) {
            this.path = path;
            this.style = style;
        }
    }

    private SVG() {
    }

    public static SVG getFromResource(Context context, int resourceId) throws SVGParseException {
        InputStream is = context.getResources().openRawResource(resourceId);
        try {
            return getFromInputStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    public static SVG getFromInputStream(InputStream is) throws SVGParseException {
        SVG svg = new SVG();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, null);
            ArrayDeque<Style> styles = new ArrayDeque<>();
            styles.push(new Style());
            boolean sawRoot = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    Style style = applyStyle(parser, styles.peek().copy());
                    styles.push(style);
                    if (name.equals("svg")) {
                        if (!sawRoot) {
                            sawRoot = true;
                            svg.readRoot(parser);
                        }
                    } else {
                        Path path = buildShape(name, parser);
                        if (path != null)
                            svg.shapes.add(new Shape(path, style));
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    styles.pop();
                }
            }
            if (!sawRoot)
                throw new SVGParseException("No <svg> element");
        } catch (SVGParseException e) {
            throw e;
        } catch (Exception e) {
            throw new SVGParseException("Invalid SVG document", e);
        }
        return svg;
    }

    private void readRoot(XmlPullParser parser) {
        float w = parseLength(parser.getAttributeValue(null, "width"));
        float h = parseLength(parser.getAttributeValue(null, "height"));
        String vb = parser.getAttributeValue(null, "viewBox");
        if (vb != null) {
            String[] parts = vb.trim().split("[\\s,]+");
            if (parts.length == 4) {
                float x = Float.parseFloat(parts[0]);
                float y = Float.parseFloat(parts[1]);
                viewBox = new RectF(x, y, x + Float.parseFloat(parts[2]), y + Float.parseFloat(parts[3]));
            }
        }
        if (w > 0)
            documentWidth = w;
        if (h > 0)
            documentHeight = h;
        if (viewBox == null && documentWidth > 0 && documentHeight > 0)
            viewBox = new RectF(0, 0, documentWidth, documentHeight);
    }

    private static Style applyStyle(XmlPullParser parser, Style style) {
        String fill = parser.getAttributeValue(null, "fill");
        if (fill != null)
            style.fill = parseColor(fill);
        String stroke = parser.getAttributeValue(null, "stroke");
        if (stroke != null)
            style.stroke = parseColor(stroke);
        String strokeWidth = parser.getAttributeValue(null, "stroke-width");
        if (strokeWidth != null)
            style.strokeWidth = parseLength(strokeWidth);
        String opacity = parser.getAttributeValue(null, "opacity");
        if (opacity != null)
            style.opacity *= Float.parseFloat(opacity);
        return style;
    }

    private static Integer parseColor(String value) {
        value = value.trim();
        if (value.equals("none") || value.equals("transparent"))
            return null;
        if (value.startsWith("#") && value.length() == 4) {
            // #rgb -> #rrggbb
            value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3);
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }

    private static float parseLength(String value) {
        if (value == null)
            return -1;
        value = value.trim().replace("px", "");
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static float attr(XmlPullParser parser, String name) {
        float v = parseLength(parser.getAttributeValue(null, name));
        return v < 0 ? 0 : v;
    }

    private static Path buildShape(String name, XmlPullParser parser) {
        Path path = new Path();
        switch (name) {
            case "path": {
                String d = parser.getAttributeValue(null, "d");
                if (d == null)
                    return null;
                return PathParser.createPathFromPathData(d);
            }
            case "rect": {
                float x = attr(parser, "x"), y = attr(parser, "y");
                path.addRect(x, y, x + attr(parser, "width"), y + attr(parser, "height"), Path.Direction.CW);
                return path;
            }
            case "circle":
                path.addCircle(attr(parser, "cx"), attr(parser, "cy"), attr(parser, "r"), Path.Direction.CW);
                return path;
            case "ellipse": {
                float cx = attr(parser, "cx"), cy = attr(parser, "cy"), rx = attr(parser, "rx"), ry = attr(parser, "ry");
                path.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
                return path;
            }
            case "line":
                path.moveTo(attr(parser, "x1"), attr(parser, "y1"));
                path.lineTo(attr(parser, "x2"), attr(parser, "y2"));
                return path;
            case "polygon":
            case "polyline": {
                String points = parser.getAttributeValue(null, "points");
                if (points == null)
                    return null;
                String[] p = points.trim().split("[\\s,]+");
                for (int i = 0; i + 1 < p.length; i += 2) {
                    float x = Float.parseFloat(p[i]), y = Float.parseFloat(p[i + 1]);
                    if (i == 0)
                        path.moveTo(x, y);
                    else
                        path.lineTo(x, y);
                }
                if (name.equals("polygon"))
                    path.close();
                return path;
            }
            default:
                return null;
        }
    }

    public void setDocumentWidth(float pixels) {
        documentWidth = pixels;
    }

    public void setDocumentHeight(float pixels) {
        documentHeight = pixels;
    }

    /** Width over height of the document, or -1 when neither a size nor a viewBox is known. */
    public float getDocumentAspectRatio() {
        if (viewBox != null && viewBox.width() > 0 && viewBox.height() > 0)
            return viewBox.width() / viewBox.height();
        if (documentWidth > 0 && documentHeight > 0)
            return documentWidth / documentHeight;
        return -1;
    }

    /** Draws the document scaled from its viewBox to the document size (or the canvas size). */
    public void renderToCanvas(Canvas canvas) {
        float width = documentWidth > 0 ? documentWidth : canvas.getWidth();
        float height = documentHeight > 0 ? documentHeight : canvas.getHeight();
        canvas.save();
        if (viewBox != null && viewBox.width() > 0 && viewBox.height() > 0) {
            canvas.scale(width / viewBox.width(), height / viewBox.height());
            canvas.translate(-viewBox.left, -viewBox.top);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Shape shape : shapes) {
            if (shape.style.fill != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(shape.style.fill);
                paint.setAlpha((int) (Color.alpha(shape.style.fill) * shape.style.opacity));
                canvas.drawPath(shape.path, paint);
            }
            if (shape.style.stroke != null) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(shape.style.strokeWidth);
                paint.setColor(shape.style.stroke);
                paint.setAlpha((int) (Color.alpha(shape.style.stroke) * shape.style.opacity));
                canvas.drawPath(shape.path, paint);
            }
        }
        canvas.restore();
    }
}
