package org.cocos2dx.lib;

/**
 * Stand-in for cocos2d-x's GL surface view, which is not in this repository. queueEvent runs the
 * event at once on the calling thread, where the engine would run it on its GL thread.
 */
public class Cocos2dxGLSurfaceView {
	private static final Cocos2dxGLSurfaceView sInstance = new Cocos2dxGLSurfaceView();

	/**
	 * Never null here, unlike cocos2d-x before its view exists.
	 */
	public static Cocos2dxGLSurfaceView getInstance() {
		return sInstance;
	}

	public void queueEvent(Runnable event) {
		event.run();
	}
}
