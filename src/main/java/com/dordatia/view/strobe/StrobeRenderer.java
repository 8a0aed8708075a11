/*
 * Drives a StrobePattern scene from GLSurfaceView's callbacks. onSurfaceCreated builds the scene
 * from the stored settings, and onSurfaceChanged records the viewport and sets a fixed projection.
 * onDrawFrame combines that projection with a camera view and asks the scene to draw. The setters
 * forward new data to the scene once it exists; before then only the frequency is kept. The
 * companion holds GL helpers for error checks and shader compilation.
 */
package com.dordatia.view.strobe;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import kotlin.jvm.internal.Intrinsics;

public final class StrobeRenderer implements GLSurfaceView.Renderer {

    public static final Companion companion = new Companion();
    
    public StrobePattern scene;
    
    public double frequency;
    public final int color;
    public final StrobePattern.Shape strobeType;
    public final float size;
    public int width;
    public int height;
    
    public final float[] mvpMatrix = new float[16];
    public final float[] projectionMatrix = new float[16];
    public final float[] viewMatrix = new float[16];
    public final float[] modelMatrix = new float[16];

    public StrobeRenderer(double initialFreq, int color, StrobePattern.Shape strobeType, float size) {
        super();
        Intrinsics.checkNotNullParameter(strobeType, "mStrobeType");
        this.frequency = initialFreq;
        this.color = color;
        this.strobeType = strobeType;
        this.size = size;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Intrinsics.checkNotNullParameter(unused, "unused");
        Intrinsics.checkNotNullParameter(config, "config");
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // The scene is rebuilt each time the surface is created; it gets the current frequency but
        // none of the time offsets set earlier.
        scene = new StrobePattern(frequency, color, strobeType, size);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        Intrinsics.checkNotNullParameter(unused, "unused");
        GLES20.glViewport(0, 0, width, height);
        this.width = width;
        this.height = height;

        // Left/right and bottom/top are ±1, with near plane 3 and far plane 7, whatever the width
        // and height. The camera in onDrawFrame sits 3 units from the origin, so z=0 lies on the
        // near plane.
        Matrix.frustumM(projectionMatrix, 0, -1.0f, 1.0f, -1, 1, 3, 7);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        Intrinsics.checkNotNullParameter(unused, "unused");
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, -3f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        // The view matrix is rebuilt every frame, and the result is projection × view only.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

        StrobePattern localScene = scene;
        // scene stays null until onSurfaceCreated runs, so earlier frames only clear the screen.
        if (localScene != null) {
            localScene.draw(mvpMatrix, width, height);
        }
    }

    public final void setFrequency(double freq) {
        this.frequency = freq;
        StrobePattern localScene = scene;
        if (localScene != null) {
            localScene.setFrequency(freq);
        }
    }

    public final void setTimeOffsets(int count, double[] timeOffsets) {
        Intrinsics.checkNotNullParameter(timeOffsets, "timeOffsets");
        StrobePattern localScene = scene;
        // Offsets that arrive before the scene exists are dropped, whereas setFrequency also
        // stores its value for building the scene.
        if (localScene != null) {
            localScene.setTimeOffsets(count, timeOffsets);
        }
    }

    public static final class Companion {
        
        public final void checkGlError(String glOperation) {
            Intrinsics.checkNotNullParameter(glOperation, "glOperation");
            int error;
            // Throws on the first pending error, naming the operation and the numeric GL error
            // code.
            while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                throw new RuntimeException(glOperation + ": glError " + error);
            }
        }

        public final int compileShader(int type, String shaderCode) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);
            
            int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            // On failure the info log is written, the shader is deleted and 0 is returned, so
            // callers must treat 0 as a failed compile.
            if (compileStatus[0] == GLES20.GL_FALSE) {
                Log.e("StrobePatternRenderer", "Could not compile shader " + type + ":");
                Log.e("StrobePatternRenderer", GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
            return shader;
        }
    }
}
