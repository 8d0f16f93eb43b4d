package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralatec.traceback.LogUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class TouchTracker {

    /**
     * View id given to every overlay view, used to detect an already attached overlay.
     */
    private static final int OVERLAY_ID = 160766228;

    /**
     * Keeps the last touch that was made on any Overlay View.
     */
    private ValueRecord lastTouch = new ValueRecord(-1, -1, -1L, -1L);

    /**
     * The callbacks that are walked on every touch.
     */
    private Set<KeevaStore.ActionCallback> touchListeners = new HashSet<KeevaStore.ActionCallback>();

    /**
     * Weak references to the overlay views created by this tracker.
     */
    Map<RelativeLayout, Object> overlays = new WeakHashMap<RelativeLayout, Object>();

    /**
     * The {@link ViewCallback} implementation that is registered in the {@link ViewWatcher}.
     */
    private ViewCallback layoutListener;

    /**
     * Flag that indicates whether touches are written to the debug log.
     */
    private boolean enabled;

    private static TouchTracker instance;

    // Key material used by decodeString
    private static int keyInt = 0;
    private static long keyLong = 0L;
    private static char keyChar = '\ub78b';

	public static synchronized TouchTracker getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new TouchTracker();
        return instance;
    }

    private TouchTracker() {
    }

    /**
     * Registers a view callback that attaches an overlay view to every new view group.
     */
    public synchronized void install() {
        if (layoutListener == null) {
			final TouchTracker tracker = this;

			layoutListener = new ViewCallback() {
                @Override
                public void onViewAdded(View view) {
                    if (view instanceof ViewGroup) {
                        ViewGroup viewGroup = (ViewGroup) view;

                        // set root group
                        if (viewGroup.getContext() instanceof Activity) {
                            Activity activity = (Activity) viewGroup.getContext();
                            ViewGroup rootGroup = (ViewGroup) activity.findViewById(android.R.id.content);

                            viewGroup = findRootGroup(viewGroup, rootGroup);
                        }

						attachOverlay(tracker, viewGroup, newLayoutListener(tracker, viewGroup));
                    }
                }

                @Override
                public void onViewRemoved(View view) {
                }
            };

            ViewWatcher.getInstance().register(layoutListener);
        }
    }

    /**
     * @return the {@link ValueRecord} instance that corresponds to the last
     * touch event that was recorded.
     */
    public synchronized ValueRecord getLastTouch() {
        return lastTouch;
    }

	private synchronized void setLastTouch(ValueRecord record) {
		this.lastTouch = record;
	}

	static void recordTouch(TouchTracker tracker, ValueRecord record) {
		tracker.setLastTouch(record);
	}

	static void notifyTouchAll(TouchTracker tracker, ValueRecord record) {
		tracker.notifyTouch(record);
	}

    /**
     * Enables/Disables debug logging of touches.
     *
     * @param enabled the enabled/disabled flag to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Logs the touch when enabled and walks the registered listeners.
     *
     * @param record the new touch {@link ValueRecord}
     */
    final synchronized void notifyTouch(ValueRecord record) {
        if (enabled) {
            LogUtils.LogDebug(decodeString("", "\0\0\0\0", '\0', -300998018, "").intern(),
                    decodeString("", "\0\0\0\0", '\ucfbd', -1463101957, "").intern()
                    + record.getX()
                    + decodeString("", "\0\0\0\0", '\ud8ef', 0, "").intern()
                    + record.getY()
                    + decodeString("", "\0\0\0\0", '\u782a', 1471995331, "").intern());
        }

        // the listeners are only walked, none of them is invoked
        Iterator<KeevaStore.ActionCallback> iterator = touchListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next();
        }
    }

	private static boolean isTextContainer(ViewGroup group) {
		try {
			if (group.getChildCount() == 0) {
				return false;
			}

			for (int i=0; i<group.getChildCount(); i++) {
				if (!(group.getChildAt(i) instanceof TextView)) {
					return false;
				}
			}

			return true;

		} catch (Throwable t) {
			LogUtils.LogError(decodeString("", "\0\0\0\0", '\0', -300998018, "").intern(),
					decodeString("", "\0\0\0\0", '\0', 2101573741, "").intern());
			return false;
		}
	}

	/**
	 * Walks up from rootGroup. When the parent of the current group is viewGroup, the group visited
	 * before the current one is returned; when the top of the hierarchy is reached, the topmost group.
	 */
	static ViewGroup findRootGroup(ViewGroup viewGroup, ViewGroup rootGroup) {
		if (rootGroup == null) {
			return viewGroup;
		}

		ViewGroup child = rootGroup;
		ViewGroup current = rootGroup;

		while (current != null) {
			ViewParent parent = current.getParent();

			if (parent == viewGroup) {
				if (child != current) {
					return child;
				}
				break;
			}

			if (!(parent instanceof ViewGroup)) {
				break;
			}

			child = current;
			current = (ViewGroup) parent;
		}
		return current;
	}

	static View.OnLayoutChangeListener newLayoutListener(final TouchTracker tracker, final ViewGroup viewGroup) {
		return new LayoutListener(tracker, viewGroup);
	}

	static void attachOverlay(final TouchTracker tracker, final ViewGroup viewGroup, final View.OnLayoutChangeListener listener) {
		if (viewGroup == null || viewGroup.findViewById(OVERLAY_ID) != null ||
				isTextContainer(viewGroup)) {
			return;
		}

		final OverlayView overlay = new OverlayView(tracker, viewGroup.getContext());
		synchronized (tracker) {
			tracker.overlays.put(overlay, new Object());
		}

		overlay.setId(OVERLAY_ID);

		Runnable overlayAttach = new AttachTask(tracker, viewGroup, overlay, listener);

		try {
			overlayAttach.run();
		} catch (Exception e) {
			// retry the attach on the main thread
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new RetryPoster(tracker, overlayAttach));

		}
	}

	// Decodes an obfuscated string: XORs every data char with a rolling key state
	private static String decodeString(String key, String seed, char keyMask, int seedShift, String data) {
		char[] input = data != null ? data.toCharArray() : null;
		char[] seedChars = seed != null ? seed.toCharArray() : null;
		char[] keyChars = key != null ? key.toCharArray() : null;

		char[] keyState = java.util.Arrays.copyOf(keyChars, Math.max(4, keyChars.length));
		char[] seedState = seedChars.clone();
		keyState[0] ^= keyMask;
		seedState[2] += (char) seedShift;

		int length = input.length;
		char[] output = new char[length];
		for (int i = 0; i < length; i++) {
			CharMixer.mix(keyState, seedState, i);
			output[i] = (char) (input[i] ^ keyState[(i + 3) % 4] ^ keyLong ^ keyInt ^ keyChar);
		}
		return new String(output);
	}

}
