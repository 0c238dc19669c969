/*
 * Robolectric shadows that stand in for the device side of the test: a service worker controller,
 * the frames of a screen capture and the OCR engine. The capture and OCR shadows both read the
 * shared static screen bitmap and lines list, so screen must be set before a frame is taken or
 * text is recognized. A frame hands out the bitmap's current pixels. The OCR returns one block per
 * non-empty line, laid out LINE_HEIGHT apart and shifted up by whatever the image crops off the
 * top.
 */
package br.com.pelvarix.app;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

/** Test shadows for what Robolectric lacks here: a service worker controller, screen pixels, an OCR engine. */
public class Shadows {
  /** What the test's screen shows: its pixels and, for the OCR stand-in, its text lines. */
  static Bitmap screen;
  /**
   * Line i sits at y = i * LINE_HEIGHT on the screen; an empty string gives no OCR block but still
   * takes its row.
   */
  static final List<String> lines = new ArrayList<>();
  /**
   * Row pitch in pixels; each OCR box is LINE_HEIGHT - 4 tall, leaving a 4-pixel gap before the
   * next line.
   */
  static final int LINE_HEIGHT = 30;

  /** Robolectric's ServiceWorkerController.getInstance() throws; the bridge only sets a client on it. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorker {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // A new anonymous controller on each call; a client set on it is dropped.
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** A captured frame whose one plane holds the test screen's RGBA pixels. */
  @Implements(className = "android.media.ImageReader$SurfaceImage")
  public static class ScreenImage extends ShadowImageReader.ShadowSurfaceImage {
    @Implementation
    protected Image.Plane[] getPlanes() {
      // Filled from the bitmap on every getPlanes call, so a change to screen shows in the next
      // frame.
      ByteBuffer pixels = ByteBuffer.allocate(screen.getByteCount());
      screen.copyPixelsToBuffer(pixels);
      // copyPixelsToBuffer leaves the position at the end; rewinding lets readers start at the
      // first pixel.
      pixels.rewind();
      return new Image.Plane[] {new Image.Plane() {
        @Override public int getRowStride() { return screen.getRowBytes(); }
        // Four bytes per pixel, matching a 32-bit bitmap; the row stride is the bitmap's own row
        // bytes, so any row padding is kept.
        @Override public int getPixelStride() { return 4; }
        @Override public ByteBuffer getBuffer() { return pixels; }
      }};
    }
  }

  /**
   * Stands in for ML Kit's native OCR engine: reads the test screen's lines, one under the other,
   * that fall inside the image it gets (the screen, or its part below a cropped top), handing the
   * blocks back in reverse order as the engine may.
   */
  @Implements(TextRecognition.class)
  public static class Ocr {
    @Implementation
    protected static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
      return (TextRecognizer) Proxy.newProxyInstance(Ocr.class.getClassLoader(),
          new Class<?>[] {TextRecognizer.class}, (proxy, method, args) -> {
            // Every method other than process does nothing and returns null.
            if (!method.getName().equals("process")) return null;
            int height = ((com.google.mlkit.vision.common.InputImage) args[0]).getHeight();
            int top = screen.getHeight() - height;
            List<Text.TextBlock> blocks = new ArrayList<>();
            for (int i = 0; i < lines.size(); i++) {
              int y = i * LINE_HEIGHT - top;
              if (y < 0 || lines.get(i).isEmpty()) continue;
              // Only lines above the crop are dropped; there is no check against the image's
              // bottom.
              Rect box = new Rect(8, y, 300, y + LINE_HEIGHT - 4);
              Text.Line line = new Text.Line(lines.get(i), box, List.of(), "pt", null, List.of(), 0f, 1f);
              blocks.add(new Text.TextBlock(lines.get(i), box, List.of(), "pt", null, List.of(line)));
            }
            Collections.reverse(blocks);
            // The full text keeps every line in order, including those above the crop and the
            // empty ones.
            return Tasks.forResult(new Text(String.join("\n", lines), blocks));
          });
    }
  }
}
