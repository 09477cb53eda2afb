// Stand-in (stubs/): a Robolectric shadow for the host's missing PDF engine; PdfDocument pages are written with Apache PDFBox.
package com.example.shadows;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for android.graphics.pdf.PdfDocument, whose native PDF backend Robolectric lacks
 * (startPage throws "document is closed!"). Pages are written with Apache PDFBox: each page's
 * Canvas hands its drawText/drawLine calls to the PDF page at their place, size and colour, in
 * Debian's DejaVu Sans (fonts-dejavu-core) so Turkish letters are kept.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
  @RealObject private PdfDocument realDocument;
  private final PDDocument doc = new PDDocument();
  private PDType0Font font;
  private PageCanvas current;

  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
    if (current != null) throw new IllegalStateException("Previous page not finished!");
    try {
      PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
      doc.addPage(page);
      if (font == null) font = PDType0Font.load(doc, new File(FONT));
      current = new PageCanvas(new PDPageContentStream(doc, page), font, info.getPageHeight());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
        ClassParameter.from(Canvas.class, current), ClassParameter.from(PdfDocument.PageInfo.class, info));
  }

  @Implementation
  protected void finishPage(PdfDocument.Page page) {
    if (current == null || page.getCanvas() != current) throw new IllegalStateException("invalid page");
    current.close();
    current = null;
  }

  @Implementation
  protected void writeTo(OutputStream out) throws IOException {
    if (current != null) throw new IllegalStateException("Current page not finished!");
    doc.save(out);
  }

  @Implementation
  protected void close() {
    try { doc.close(); } catch (IOException ignored) { }
    // The real close only closes its CloseGuard for a native document, which there is none of here.
    ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(realDocument, "mCloseGuard"), "close");
  }

  /** The page's Canvas: Android's y grows downward from the top, PDF's upward from the bottom. */
  static class PageCanvas extends Canvas {
    /**
     * Only drawText and drawLine reach the PDF page; other Canvas drawing, such as shapes or
     * bitmaps, leaves no mark in the written file, unlike Android's PdfDocument.
     */
    private final PDPageContentStream cs;
    private final PDType0Font font;
    private final float height;

    PageCanvas(PDPageContentStream cs, PDType0Font font, float height) {
      this.cs = cs;
      this.font = font;
      this.height = height;
    }

    /**
     * Only the paint's text size and RGB are used: its alpha, typeface, alignment and style are
     * dropped, and the text is always set in DejaVu Sans, while Android's PDF canvas applies them.
     */
    @Override
    public void drawText(String text, float x, float y, Paint paint) {
      try {
        cs.beginText();
        cs.setFont(font, paint.getTextSize());
        cs.setNonStrokingColor(new java.awt.Color(paint.getColor() & 0xFFFFFF));
        cs.newLineAtOffset(x, height - y);
        cs.showText(text);
        cs.endText();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
      try {
        cs.setStrokingColor(new java.awt.Color(paint.getColor() & 0xFFFFFF));
        cs.setLineWidth(paint.getStrokeWidth());
        cs.moveTo(startX, height - startY);
        cs.lineTo(stopX, height - stopY);
        cs.stroke();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    void close() {
      try { cs.close(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
  }
}
