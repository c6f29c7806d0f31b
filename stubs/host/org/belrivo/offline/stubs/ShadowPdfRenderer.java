/*
 * Stand-in for android.graphics.pdf.PdfRenderer and its Page, which Robolectric can neither open
 * nor render: a shadow, enabled for every run in robolectric.properties, that reads the page count
 * and each page's MediaBox from the file and renders a plain white page.
 */
package org.belrivo.offline.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Reads the page count and page sizes straight from the raw file: each MediaBox is found by
 * pattern, and a page without its own box takes the box of a Pages object, or 612 by 792 if there
 * is none.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  private static final Pattern OBJECT = Pattern.compile("(?s)\\d+\\s+\\d+\\s+obj(.*?)endobj");
  private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
  @RealObject private PdfRenderer real;
  private final List<int[]> sizes = new ArrayList<>();

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    @SuppressWarnings("resource") // closing the stream would close the caller's descriptor
    String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
    if (!text.startsWith("%PDF-")) throw new IOException("not a PDF document");
    int[] inherited = {612, 792};
    List<String> pages = new ArrayList<>();
    Matcher object = OBJECT.matcher(text);
    while (object.find()) {
      String body = object.group(1);
      if (Pattern.compile("/Type\\s*/Pages\\b").matcher(body).find() && box(body) != null) inherited = box(body);
      else if (Pattern.compile("/Type\\s*/Page\\b").matcher(body).find()) pages.add(body);
    }
    for (String page : pages) { int[] size = box(page); sizes.add(size != null ? size : inherited); }
  }

  private static int[] box(String body) {
    Matcher m = BOX.matcher(body);
    if (!m.find()) return null;
    return new int[] {
        Math.round(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1))),
        Math.round(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2))) };
  }

  @Implementation protected int getPageCount() { return sizes.size(); }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
  }

  /**
   * Unlike PdfRenderer, which owns the descriptor and closes it here, this leaves it open and does
   * not refuse later calls.
   */
  @Implementation protected void close() { }

  @Implementation protected void finalize() { }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private int index;
    private int[] size;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      this.index = index;
      size = ((ShadowPdfRenderer) Shadow.extract(renderer)).sizes.get(index);
    }

    @Implementation protected int getIndex() { return index; }
    @Implementation protected int getWidth() { return size[0]; }
    @Implementation protected int getHeight() { return size[1]; }

    /**
     * This only fills the bitmap white, whereas PdfRenderer draws the page's content through the
     * clip and transform.
     */
    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) { destination.eraseColor(Color.WHITE); }

    @Implementation protected void close() { }

    @Implementation protected void finalize() { }
  }
}
