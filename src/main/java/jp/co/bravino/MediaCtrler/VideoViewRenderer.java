/*
 * Draws the latest bitmap given to setBitmap onto a GLSurfaceView, stretched to the width and
 * height set by the constructor or setSize, using the OES draw_texture extension. onSurfaceCreated
 * sets a white clear colour and enables 2D textures, onSurfaceChanged sets the viewport and an
 * orthographic projection in surface pixels, and onDrawFrame uploads the bitmap into texture 0 on
 * every frame before drawing it.
 */
package jp.co.bravino.MediaCtrler;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import jp.co.bravino.Util.LogUtil;

public class VideoViewRenderer implements GLSurfaceView.Renderer
{
    private float width;
    private float height;
    /**
     * While this is null, onDrawFrame returns before clearing, so the surface keeps its previous
     * contents.
     */
    Bitmap bitmap;

    public VideoViewRenderer(float width, float height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * Drawn size in surface pixels, passed straight to glDrawTexfOES.
     */
    public void setSize(float width, float height)
    {
        this.width = width;
        this.height = height;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        if(bitmap == null) {
            return;
        }
        // The bitmap is uploaded again on every frame into texture 0, which is bound by default.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

        gl.glTexParameterx(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_LINEAR);

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
        // 0x10000 is 1.0 in 16.16 fixed point, so the texture is drawn without colour or alpha
        // change.
        gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
        gl.glBindTexture( GL10.GL_TEXTURE_2D, 0);

        // A negative height starts the crop at the bottom row and reads upward, flipping the image
        // vertically; a 320x240 bitmap gives {0, 240, 320, -240}.
        int[] rect = new int[] {0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight()};
        ((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);

        ((GL11Ext)gl).glDrawTexfOES( 0, 0, 0, width, height);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        LogUtil.d("", "VideoPlayerRenderer#onSurfaceChanged width=" + width);
        LogUtil.d("", "VideoPlayerRenderer#onSurfaceChanged height=" + height);
        gl.glViewport(0, 0, width, height);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        GLU.gluOrtho2D(gl, 0.0f, width, 0.0f, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        LogUtil.d("", "VideoPlayerRenderer#onSurfaceCreated");
        gl.glClearColor(1f, 1f, 1f, 1f);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }
}
