/*
 * Checks that drawing the audio_main layout onto a hardware RecordingCanvas leaves TextureLimits
 * holding that canvas's maximum bitmap width and height. Native graphics mode lets RenderNode and
 * RecordingCanvas work as in accelerated drawing.
 */
package com.ellelor.funnyringtonesbabysound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaxTextureSizeTest
{
    @Test
    public void theScreenLayoutRecordsTheMaximumTextureSizeOnItsFirstAcceleratedDraw()
    {
        View screen = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.audio_main, null);
        // Laid out at 320 by 480 to match the size the node records.
        screen.layout(0, 0, 320, 480);
        RenderNode node = new RenderNode("screen");
        RecordingCanvas canvas = node.beginRecording(320, 480);
        screen.draw(canvas);
        node.endRecording();
        // A positive width shows the value was recorded and not left at zero.
        assertTrue(TextureLimits.maxWidth > 0);
        assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maxHeight);
    }
}
