package com.dordatia.view.strobe;

import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The OpenGL ES 2.0 scene of the strobe: light and dark bands in the strobe's colour, filling a
 * square or a circle, shifted by the phase of the input's periods against the reference frequency.
 * It must be built and drawn on the GL thread; the frequency and offsets come from the UI thread.
 */
public final class StrobePattern {

    public enum Shape { SQUARE, CIRCLE }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMvpMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "void main() {\n"
            + "    gl_Position = uMvpMatrix * aPosition;\n"
            + "}\n";

    // Bands are laid out in pixels: light and dark pairs half the height wide across a square,
    // or eight pairs of sectors around the centre of a circle, with nothing drawn outside the circle.
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform vec4 uColor;\n"
            + "uniform vec2 uSize;\n"
            + "uniform float uPhase;\n"
            + "uniform int uCircle;\n"
            + "void main() {\n"
            + "    vec2 p = gl_FragCoord.xy - 0.5 * uSize;\n"
            + "    float band;\n"
            + "    if (uCircle == 1) {\n"
            + "        if (length(p) > 0.5 * min(uSize.x, uSize.y)) discard;\n"
            + "        band = 8.0 * atan(p.y, p.x) / 6.2831853;\n"
            + "    } else {\n"
            + "        band = 2.0 * p.x / uSize.y;\n"
            + "    }\n"
            + "    float light = 0.5 + 0.5 * cos(6.2831853 * (band + uPhase));\n"
            + "    gl_FragColor = vec4(uColor.rgb * light, 1.0);\n"
            + "}\n";

    // A quad at a depth the renderer's camera sees whole, larger than its view so that it covers
    // all of it.
    private static final float[] QUAD = {
            -2.0f, -2.0f, 1.0f,
            2.0f, -2.0f, 1.0f,
            -2.0f, 2.0f, 1.0f,
            2.0f, 2.0f, 1.0f,
    };

    private final float[] color;
    private final Shape shape;
    private final FloatBuffer vertices;
    private final int program;

    /**
     * Written from the UI thread and read on the GL thread; volatile makes each write visible to
     * the other without locking.
     */
    private volatile double frequency;
    private volatile double phase;

    /**
     * borderWidth is the frame the strobe's mask draws over the pattern; the bands run beneath it.
     */
    public StrobePattern(double frequency, int color, Shape shape, float borderWidth) {
        this.frequency = frequency;
        // Channels are scaled to 0..1 for the shader, e.g. red 255 and green 128 give 1.0 and
        // about 0.5. The colour's own alpha is not used.
        this.color = new float[]{Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1f};
        this.shape = shape;

        // Four bytes per float, in native order in a direct buffer, because glVertexAttribPointer
        // reads it straight from memory.
        vertices = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end; draw must read from the first vertex.
        vertices.put(QUAD).position(0);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, StrobeRenderer.companion.compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, StrobeRenderer.companion.compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
    }

    public void setFrequency(double frequency) {
        this.frequency = frequency;
    }

    /** Moves the bands to the phase of the first count offsets; no offsets leave them where they are. */
    public void setTimeOffsets(int count, double[] timeOffsets) {
        if (count > 0) {
            // The phase uses the frequency already set, so when both change, setFrequency must
            // come first.
            phase = phaseOf(frequency, count, timeOffsets);
        }
    }

    /**
     * The bands' phase in [0, 1): the mean, around the circle, of each offset's phase against the
     * reference period. Period starts of an input at the reference frequency fall on the same
     * phase block after block, so the bands stand still; a sharp input's starts come earlier each
     * period, so the phase falls, and a flat one's later, so it rises.
     */
    public static double phaseOf(double frequency, int count, double[] timeOffsets) {
        double x = 0.0;
        double y = 0.0;
        for (int i = 0; i < count && i < timeOffsets.length; i++) {
            // Only the fraction of a period counts: 0.0025 s at 440 Hz is 1.1 periods, a tenth of
            // a turn.
            double angle = 2.0 * Math.PI * (timeOffsets[i] * frequency);
            x += Math.cos(angle);
            y += Math.sin(angle);
        }
        // Summing unit vectors keeps phases 0.95 and 0.05 together near 0 instead of averaging
        // them to 0.5. With no offsets, x and y stay 0 and atan2 gives 0.
        double turns = Math.atan2(y, x) / (2.0 * Math.PI);
        // atan2's result lies in -0.5..0.5 turns; -0.25 becomes 0.75.
        return turns < 0.0 ? turns + 1.0 : turns;
    }

    public void draw(float[] mvpMatrix, int width, int height) {
        GLES20.glUseProgram(program);

        int position = GLES20.glGetAttribLocation(program, "aPosition");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 3 * 4, vertices);

        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvpMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uColor"), 1, color, 0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uSize"), width, height);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uPhase"), (float) phase);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uCircle"), shape == Shape.CIRCLE ? 1 : 0);

        // Four vertices drawn as a strip form the quad's two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, QUAD.length / 3);
        GLES20.glDisableVertexAttribArray(position);
        StrobeRenderer.companion.checkGlError("draw");
    }
}
