package com.norletor.kapp;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.norletor.kapp.ui.QROverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartScreenLayoutTest {
    @Test
    public void startScreenLayoutInflatesWithPreviewAndOverlay() {
        ViewGroup root = (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_main, null);
        assertTrue(root.findViewById(R.id.preview_view) instanceof SurfaceView);
        View overlay = root.getChildAt(root.getChildCount() - 1);
        assertTrue(overlay instanceof QROverlay);
    }
}
