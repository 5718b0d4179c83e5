package com.evsavo.fmh2013;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the engine's frames: the surface and its size are handed to the engine whenever they
 * change, and the engine blits into it (PISDForceBlit).
 */
public class PISDVIEW extends SurfaceView implements SurfaceHolder.Callback {
	public PISDVIEW(Context context, main game) {
		super(context);
		getHolder().addCallback(this);
		setFocusable(true);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		PISDLIB.PISDSetSurface(holder.getSurface(), getWidth(), getHeight());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		PISDLIB.PISDSetSurface(holder.getSurface(), width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		PISDLIB.PISDSetSurface(null, 0, 0);
	}
}
