/*
 * Draws the stroke callbacks onto PDF pages. onPageStart creates a content page sized from the
 * device units, and the stroke methods add paths to that page. onPageEnd adds the watermark label
 * and clears the page. Every coordinate and width is multiplied by the constant 0.28346458 and by
 * a per-page scale that shrinks oversized pages.
 */
package unnamed;

import android.graphics.PointF;

import java.io.IOException;
import java.io.InputStream;

final class PdfPageCallback implements StrokeConsumer2.StrokeCallback {
    /**
     * The open page, or null between onPageEnd and the next page start.
     */
    private PdfContent page;
    private float pageWidth;
    private float pageHeight;
    /**
     * Kept from onPageStart so that all later coordinates on the page are shrunk by the same
     * factor.
     */
    private float scale;
    private int pageIndex;
    private int pageTotal;
    /**
     * Counts pages that onStrokeBegin opens itself; these pages use this counter instead of the
     * interpreter's index.
     */
    private int pageNumber;
    final PdfPageWriter owner;
    final PdfWriter document;
    /**
     * The number of sources, used as the page total for pages that onStrokeBegin opens.
     */
    final int messageCount;

    PdfPageCallback(PdfPageWriter owner, PdfWriter document, int count) {
        this.owner = owner;
        this.document = document;
        this.messageCount = count;
        this.scale = 1.0F;
        this.pageNumber = 0;
    }

    @Override
    public final boolean onPageStart(int width, int height, int pageIndex, int pageTotal) {
        try {
            this.pageIndex = pageIndex;
            this.pageTotal = pageTotal;
            // Shrink pages whose sides reach the size limit.
            if (width >= 50799 || height >= 50799) {
                this.scale = 50799.0F / (float) Math.max(width, height);
            } else {
                this.scale = 1.0F;
            }

            this.pageWidth = this.scale * ((float) width * 0.28346458F);
            this.pageHeight = this.scale * ((float) height * 0.28346458F);
            this.page = this.document.createContent(this.pageWidth, this.pageHeight);
            this.page.setFillStyle(PdfContent.FillStyle.SOLID);
            this.page.setLineCap(PdfContent.LineCap.ROUND);
            return true;
        } catch (Exception e) {
            Logger.errorWithThrowable("PdfCreator", "Create new pdf page failed.", e);
            return false;
        }
    }

    @Override
    public final boolean onPageEnd() {
        try {
            // The logo stream is read only for reader.getProgress(), which sets both the label
            // text size and the label offset.
            InputStream imageData = this.owner.watermark.openLogoStream();
            PdfReader reader = this.document.createReader(imageData);
            String text = this.owner.watermark.getPageLabel(this.pageIndex, this.pageTotal);
            // The label text comes from the watermark spec for this page index and total. It is
            // placed at the offset computed from the page height.
            PdfElement page = this.document.createText(this.owner.watermark.getWatermarkColor(),
                    this.owner.watermark.getPadding(reader.getProgress()), text);
            PointF location = this.owner.watermark.getOffset(this.pageHeight, reader.getProgress());
            this.page.addElement(page, location.x, location.y);
            // Clearing the page makes a stroke that arrives without a new page start open a
            // default-sized page in onStrokeBegin. If no page is open when this runs, addElement
            // throws, and the catch returns false.
            this.page = null;
            return true;
        } catch (Exception e) {
            Logger.errorWithThrowable("PdfCreator", "Finish pdf page failed.", e);
            return false;
        }
    }

    @Override
    public final boolean onStrokeBegin(int x, int y, int nibSize, StrokeConsumer2.PenColor color) {
        try {
            // A stroke with no open page gets a default 18595 by 10460 page numbered by
            // pageNumber. The boolean returned by onPageStart is not checked here.
            if (this.page == null) {
                ++this.pageNumber;
                this.onPageStart(18595, 10460, this.pageNumber, this.messageCount);
            }

            // Strokes of an unknown pen kind are drawn in black.
            if (color == StrokeConsumer2.PenColor.Unknown) {
                this.page.setStrokeColor(StrokeConsumer2.PenColor.PenBlack.color);
            } else {
                this.page.setStrokeColor(color.color);
            }

            // The nib width is scaled in the same way as the coordinates, so stroke thickness
            // stays in proportion when a page is shrunk.
            this.page.setLineWidth(this.scale * ((float) nibSize * 0.28346458F));
            this.page.moveTo(this.scale * ((float) x * 0.28346458F), this.scale * ((float) y * 0.28346458F));
            return true;
        } catch (IOException e) {
            Logger.errorWithThrowable("PdfCreator", "Stroke begin failed.", e);
            return false;
        }
    }

    @Override
    public final boolean onLineTo(int x, int y) {
        try {
            this.page.lineTo(this.scale * ((float) x * 0.28346458F), this.scale * ((float) y * 0.28346458F));
            return true;
        } catch (IOException e) {
            Logger.errorWithThrowable("PdfCreator", "Line to failed.", e);
            return false;
        }
    }

    @Override
    public final boolean onCurveTo(int cp1x, int cp1y, int cp2x, int cp2y, int anchorx, int anchory) {
        try {
            this.page.curveTo(this.scale * ((float) cp1x * 0.28346458F), this.scale * ((float) cp1y * 0.28346458F),
                    this.scale * ((float) cp2x * 0.28346458F), this.scale * ((float) cp2y * 0.28346458F),
                    this.scale * ((float) anchorx * 0.28346458F), this.scale * ((float) anchory * 0.28346458F));
            return true;
        } catch (IOException e) {
            Logger.errorWithThrowable("PdfCreator", "Stroke end failed.", e);
            return false;
        }
    }

    @Override
    public final boolean onCircle(int radius) {
        try {
            // The line width is set to the circle's diameter. For example, radius 10 at scale 1
            // gives 20 × 0.28346458 ≈ 5.67. No path is added for the circle here.
            this.page.setLineWidth(radius * 2 * 0.28346458F * this.scale);
            return true;
        } catch (IOException e) {
            Logger.errorWithThrowable("PdfCreator", "Circle shape failed.", e);
            return false;
        }
    }

    @Override
    public final boolean onStrokeEnd() {
        try {
            // Draws the path built since onStrokeBegin, using the color and width set for it.
            this.page.stroke();
            return true;
        } catch (IOException e) {
            Logger.errorWithThrowable("PdfCreator", "Stroke end failed.", e);
            return false;
        }
    }

    @Override
    public final boolean onFinish() {
        return true;
    }
}
