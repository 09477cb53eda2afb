// Stand-in (stubs/) for the host's PDF engine: android.graphics.pdf.PdfRenderer needs pdfium, which
// Robolectric lacks, so it cannot open any file. This shadow opens the PDF with Apache PDFBox and
// renders real pages into the Bitmap (OcrProcessor.extractTextFromPdfUri then reads them by OCR).
// Only the members OcrProcessor calls. Registered in src/test/resources/robolectric.properties.
package com.example.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Replaces android.graphics.pdf.PdfRenderer (no pdfium under Robolectric) with Apache PDFBox. */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer realRenderer;
  private PDDocument doc;
  private PDFRenderer renderer;
  private PdfRenderer.Page currentPage;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    byte[] bytes;
    try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(input)) { // renderer owns input
      bytes = in.readAllBytes();
    }
    try {
      doc = Loader.loadPDF(bytes);
    } catch (InvalidPasswordException e) {
      throw new SecurityException("password required or incorrect password");
    } catch (IOException e) {
      throw new IOException("file not in PDF format or corrupted", e);
    }
    renderer = new PDFRenderer(doc);
  }

  @Implementation
  protected int getPageCount() {
    throwIfClosed();
    return doc.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    throwIfClosed();
    if (currentPage != null) throw new IllegalStateException("Current page not closed");
    if (index < 0 || index >= doc.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
    currentPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    return currentPage;
  }

  @Implementation
  protected void close() {
    throwIfClosed();
    if (currentPage != null) throw new IllegalStateException("Current page not closed");
    try { doc.close(); } catch (IOException ignored) { }
    doc = null;
  }

  @Implementation
  protected void finalize() { } // real one touches fields the replaced constructor never set

  private void throwIfClosed() {
    if (doc == null) throw new IllegalStateException("Already closed");
  }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private ShadowPdfRenderer owner;
    private int index;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      this.owner = Shadow.extract(renderer);
      this.index = index;
    }

    @Implementation protected int getWidth() { return (int) size()[0]; }
    @Implementation protected int getHeight() { return (int) size()[1]; }

    /** Page size in points, rotation applied, as Android reports it. */
    private float[] size() {
      throwIfClosed();
      PDPage p = owner.doc.getPage(index);
      PDRectangle box = p.getCropBox();
      boolean swap = p.getRotation() % 180 != 0;
      return swap ? new float[] {box.getHeight(), box.getWidth()} : new float[] {box.getWidth(), box.getHeight()};
    }

    @Implementation
    protected void render(Bitmap dest, Rect clip, Matrix transform, int renderMode) {
      throwIfClosed();
      if (dest.getConfig() != Bitmap.Config.ARGB_8888) throw new IllegalArgumentException("Unsupported pixel format");
      if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
          && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) throw new IllegalArgumentException("Unsupported render mode");
      // A non-null clip or transform throws here, unlike Android, whose render draws only inside
      // the given clip and applies the given transform, so callers under test must pass null for
      // both.
      if (clip != null || transform != null) throw new UnsupportedOperationException("only the whole page is rendered");
      int bw = dest.getWidth(), bh = dest.getHeight();
      // Android's default: scale the page to fill the whole bitmap
      AffineTransform at = AffineTransform.getScaleInstance(bw / (double) getWidth(), bh / (double) getHeight());
      // PDFBox clears the page area with the Graphics2D background first: render onto a transparent
      // layer, then draw that over the bitmap's pixels (Android draws on top of what the bitmap holds).
      BufferedImage layer = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = layer.createGraphics();
      try {
        g.setBackground(new Color(0, 0, 0, 0));
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.transform(at);
        owner.renderer.renderPageToGraphics(index, g);
      } catch (IOException e) {
        throw new IllegalStateException("PDFBox could not render page " + index, e);
      } finally {
        g.dispose();
      }
      int[] px = new int[bw * bh];
      dest.getPixels(px, 0, bw, 0, 0, bw, bh);
      BufferedImage img = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
      img.setRGB(0, 0, bw, bh, px, 0, bw);
      Graphics2D g2 = img.createGraphics();
      g2.drawImage(layer, 0, 0, null);
      g2.dispose();
      img.getRGB(0, 0, bw, bh, px, 0, bw);
      dest.setPixels(px, 0, bw, 0, 0, bw, bh);
    }

    @Implementation
    protected void close() {
      throwIfClosed();
      closed = true;
      owner.currentPage = null;
    }

    /**
     * This finalizer is empty, so a page left open is neither warned about nor closed when it is
     * collected, unlike Android, whose page finalizer does both.
     */
    @Implementation
    protected void finalize() { }

    private void throwIfClosed() {
      if (closed || owner.doc == null) throw new IllegalStateException("Already closed");
    }
  }
}
