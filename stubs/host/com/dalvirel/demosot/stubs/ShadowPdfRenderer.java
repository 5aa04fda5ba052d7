/*
 * Stand-in for the host's PDF engine behind android.graphics.pdf.PdfRenderer, which Robolectric
 * lacks (no native PDF library), for tests: Robolectric shadows of
 * PdfRenderer and PdfRenderer.Page backed by Apache PDFBox, which parses the document read from
 * the descriptor and renders its pages into the app's Bitmap. Only the members the app calls
 * (utility/PdfRendererView.kt): PdfRenderer(ParcelFileDescriptor), getPageCount, openPage, close;
 * Page getWidth, getHeight (in points, as Android gives them), render, close.
 * Register it with @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class}).
 */
package com.dalvirel.demosot.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer real;
    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // Like Android, the renderer reads the whole seekable file from its start and owns the
        // descriptor from now on (so this stream, which would close it, is left open).
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        document = Loader.loadPDF(in.readAllBytes());
        this.input = input;
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[]{PdfRenderer.class, int.class},
                new Object[]{real, index});
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.renderer = Shadow.extract(renderer);
            this.index = index;
        }

        private PDPage page() {
            return renderer.document.getPage(index);
        }

        private boolean turned() {
            return page().getRotation() % 180 != 0;
        }

        @Implementation
        protected int getWidth() {
            return Math.round(turned() ? page().getCropBox().getHeight() : page().getCropBox().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(turned() ? page().getCropBox().getWidth() : page().getCropBox().getHeight());
        }

        /**
         * Draws the page over the bitmap's pixels: through the transform when given, otherwise
         * scaled to fill the clip (the whole bitmap when no clip is given), as Android does.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            // The render mode is ignored and neither the bitmap's config nor the transform is
            // checked here, unlike Android, which throws for a mode other than display or print,
            // for a bitmap that is not ARGB_8888 and for a transform that is not affine.
            int width = destination.getWidth();
            int height = destination.getHeight();
            Rect clip = destClip != null ? destClip : new Rect(0, 0, width, height);
            // PDFBox clears the page area first, so the page is drawn on a transparent layer of its
            // own and laid over the bitmap's pixels.
            BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = layer.createGraphics();
            graphics.setBackground(new Color(0, 0, 0, 0));
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setClip(clip.left, clip.top, clip.width(), clip.height());
            if (transform != null) {
                float[] m = new float[9];
                transform.getValues(m);
                graphics.transform(new AffineTransform(m[0], m[3], m[1], m[4], m[2], m[5]));
            } else {
                graphics.translate(clip.left, clip.top);
                graphics.scale((double) clip.width() / getWidth(), (double) clip.height() / getHeight());
            }
            new PDFRenderer(renderer.document).renderPageToGraphics(index, graphics);
            graphics.dispose();

            int[] pixels = new int[width * height];
            destination.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            Graphics2D over = image.createGraphics();
            over.drawImage(layer, 0, 0, null);
            over.dispose();
            image.getRGB(0, 0, width, height, pixels, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        /**
         * Empty here, and no page is ever counted as open, unlike Android, which allows one open
         * page at a time, throws from openPage while one is, and throws when a page is closed
         * twice.
         */
        @Implementation
        protected void close() {
        }
    }
}
