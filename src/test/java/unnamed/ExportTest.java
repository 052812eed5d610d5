package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.pdfjet.PDF;
import com.pdfjet.PDFobj;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

/** The image and PDF exports of a two-page session (stroke pixels need robolectric.properties' graphicsMode=NATIVE). */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private final ActivityController<Pages.Screen> controller = Robolectric.buildActivity(Pages.Screen.class).setup();
    private final Pages.Screen screen = controller.get();

    @After
    public void closeTheScreen() {
        controller.pause().stop().destroy();
    }

    @Test
    public void imageExportDrawsOnlyTheCurrentPagesStroke() throws Exception {
        screen.undo();
        Intent send = awaitShared(screen, "image/jpeg");

        File jpeg = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(jpeg.getName().endsWith(".jpg"));
        byte[] bytes = java.nio.file.Files.readAllBytes(jpeg.toPath());
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Board units to image pixels: 5908 / 18595 is about 0.3177, so (11000, 6000) lands at
        // pixel (3495, 1906). 11000 is the middle of the line drawn 4000 right from 9000.
        float scale = 5908f / Pages.WIDTH;
        assertEquals(5908, image.getWidth());
        // the current page's stroke (from 9000, 6000) is black; the first page's place (2000, 2000) stays white
        assertTrue(Color.red(image.getPixel(Math.round(11000 * scale), Math.round(6000 * scale))) < 80);
        assertTrue(Color.red(image.getPixel(Math.round(4000 * scale), Math.round(2000 * scale))) > 200);
    }

    @Test
    public void pdfExportWritesEachPageWithItsStrokes() throws Exception {
        screen.redo();
        Intent send = awaitShared(screen, "application/pdf");

        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Board 1.pdf", file.getName());
        PDF reader = new PDF(new ByteArrayOutputStream());
        Map<Integer, PDFobj> objects = reader.read(new FileInputStream(file));
        List<PDFobj> pages = reader.getPageObjects(objects);
        assertEquals(2, pages.size());
        for (int i = 0; i < 2; i++) {
            // Board units become PDF points at 0.28346458 each (72/254). So 18595 units are about
            // 5271 points; the tolerance absorbs rounding.
            assertEquals(Pages.WIDTH * 0.28346458f, pages.get(i).getPageSize()[0], 0.5f);
            List<String> dict = pages.get(i).getDict();
            // /Contents is followed either by the content object's number or by "[" opening an
            // array. Either way the wanted number is the first one after it.
            int at = dict.indexOf("/Contents") + 1;
            String content = new String(objects.get(Integer.valueOf(dict.get("[".equals(dict.get(at)) ? at + 1 : at))).getData(), "ISO-8859-1");
            // The stroke's start x in points: 2000 gives 566.929 and 9000 gives 2551.181. Both the
            // three-decimal and the rounded form are accepted.
            float x = (i == 0 ? 2000 : 9000) * 0.28346458f;
            assertTrue(content, content.contains(String.format(java.util.Locale.US, "%.3f", x)) || content.contains(String.valueOf(Math.round(x))));
            // "c" is PDF's curve operator and "S" strokes the path, so each page carries its
            // stroke's curve.
            assertTrue(content, content.contains(" c\n") && content.contains("S\n"));
        }
    }

    /**
     * Waits for the chooser the export starts and returns the SEND intent it wraps. The chooser is
     * taken off the queue, so a second call waits for a new one.
     */
    private static Intent awaitShared(final Pages.Screen screen, String type) throws Exception {
        BoardLinkTest.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        return send;
    }
}
