package com.dralatec.traceback.integrations.mopub;

import android.view.View;
import android.view.ViewGroup;

import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.ClickInterface;
import com.mopub.nativeads.MediaLayout;
import com.mopub.nativeads.MoPubCustomEventVideoNative;
import com.mopub.nativeads.NativeClickHandler;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ViewFilter;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAdIntegration extends AbstractMopubNativeIntegration {
    private boolean enabled;

    NativeAdIntegration(DralatecConnector owner, boolean enabled) {
        super(owner);
        this.enabled = enabled;
    }

    // Alternating counters that drive the parity checks in this class.
    static int sequenceIndex = 0;
    static int sequenceNext = 1;


    static private char[] cipherTable = new char[216];
    static {
        for (int i = 0; i < cipherTable.length; i++) {
            cipherTable[i] = (char) i;
        }
    }
    static private long cipherKey = -5165949862129983229L;

    // Decodes a string from the cipher table.
    static String decryptString(char keyByte, int start, int length) {
        char[] str = new char[length];
        int i2 = sequenceNext + 57;
        sequenceIndex = i2 % 128;
        if (i2 % 2 != 0) {
        }
        int i = 0;
        while (i < length) {
            int i4 = sequenceNext + 19;
            sequenceIndex = i4 % 128;
            if ((i4 % 2 != 0 ? 'U' : 0xe) != 0xe) {
                str[i] = (char) (cipherTable[start / i] & i + cipherKey ^ keyByte);
                i += 114;
            } else {
                str[i] = (char) (cipherTable[start + i] ^ i * cipherKey ^ keyByte);
                i++;
            }
        }
        return new String(str);
    }

    @Override
    public void setupListeners() {
        setupViewListeners(buildConfig(), new ViewFilter() {
            @Override
            public boolean shouldKeep(View v) {
                boolean re = false;
                if (v instanceof ViewGroup) {
                    if (enabled) {
                        int i1 = sequenceIndex + 93;
                        sequenceNext = i1 % 128;
                        if (i1 % 2 == 0) {
                        }
                        if (v instanceof MediaLayout) {
                            return re;
                        }
                    }

                    ViewGroup view = (ViewGroup) v;
                    View.OnClickListener listener = getAgent().getOnClickListener(view);
                    if (!isNativeClickHandlerListener(listener)) {
                        if (!isVideoNativeAdListener(listener)) {
                            return re;
                        }
                    }
                    int i1 = sequenceNext + 119;
                    sequenceIndex = i1 % 128;
                    if (i1 % 2 != 0) {
                        int i2 = 12 / 0;
                    }
                    re = true;
                }
                return re;
            }
        });
        int i = sequenceIndex + 97;
        sequenceNext = i % 128;
        if (i % 2 == 0) {
            ((Object) null).hashCode();
        }
    }

    @Override
    public void register() {
        registerForEvent(EVENT_INTG_AD_DISPLAYED + decryptString('\u0000', 0, 1).intern() + decryptString('\ua538', 1, 11).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject params, Object... args) {
                postOnMainThread(new AdDisplayedTask(NativeAdIntegration.this, (ViewGroup) getParam(0, args)));
                int i = sequenceNext + 77;
                sequenceIndex = i % 128;
                if (i % 2 != 0) {
                }
            }
        });
        int i = sequenceNext + 119;
        sequenceIndex = i % 128;
        if (i % 2 != 0) {
        }
    }

    @Override
    public void destroy() {
        int i = sequenceIndex + 81;
        sequenceNext = i % 128;
        if ((i % 2 == 0 ? ',' : '\u0002') != ',') {
            removeViewListeners(buildConfig());
        } else {
            removeViewListeners(buildConfig());
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    private static JSONObject buildConfig() {
        JSONObject config = new JSONObject();
        try {
            config.put(decryptString('\u6601', 12, 15).intern(), ViewGroup.class.getName());
            config.put(decryptString('\u0000', 27, 14).intern(), decryptString('\ua538', 1, 11).intern());
            config.put(decryptString('\u7776', 41, 10).intern(), true);
            config.put(decryptString('\u3847', 51, 9).intern(), true);
            config.put(decryptString('\uff88', 60, 11).intern(), TracebackMoPub.class.getName());
            config.put(decryptString('\u75a6', 71, 12).intern(), decryptString('\u0000', 83, 1).intern());
            int i1 = sequenceIndex + 9;
            sequenceNext = i1 % 128;
            if (i1 % 2 == 0) {
            }
        } catch (JSONException e) {
            LogUtils.LogError(decryptString('\u8a36', 84, 26).intern(), decryptString('\u0000', 110, 29).intern() + e + decryptString('\u624d', 139, 3).intern() + e.getLocalizedMessage());
        }
        int i2 = sequenceIndex + 1;
        sequenceNext = i2 % 128;
        if (i2 % 2 == 0) {
        }
        return config;
    }

    private static boolean isNativeClickHandlerListener(View.OnClickListener listener) {
        boolean z = true;
        if ((listener != null ? '\'' : '3') == '3') {
            return false;
        }
        try {
            Class enclosingClass = listener.getClass().getEnclosingClass();
            if ((enclosingClass != null ? 21 : 'C') != 21) {
                return false;
            } else if ((enclosingClass.equals(NativeClickHandler.class) ? 'L' : '\u0003') != 'L') {
                return false;
            }
            int i = sequenceNext + 71;
            sequenceIndex = i % 128;
            if (i % 2 != 0) {
            }
            int i1 = sequenceNext + 39;
            sequenceIndex = i1 % 128;
            if (i1 % 2 != 0) {
            }
            return z;
        } catch (Throwable th) {
            return false;
        }
    }

    private static boolean isVideoNativeAdListener(View.OnClickListener listener) {
        boolean z = true;
        if (listener != null) {
            try {
                Class enclosingClass = listener.getClass().getEnclosingClass();
                if (enclosingClass != null
                        && enclosingClass.equals(MoPubCustomEventVideoNative.MoPubVideoNativeAd.class)) {
                    int i = sequenceNext + 41;
                    sequenceIndex = i % 128;
                    if (i % 2 != 0) {
                    }
                    int i1 = sequenceNext + 21;
                    sequenceIndex = i1 % 128;
                    if (i1 % 2 != 0) {
                    }
                    return z;
                }
            } catch (Throwable th) {
                return false;
            }
        }
        int i2 = sequenceIndex + 23;
        sequenceNext = i2 % 128;
        if (i2 % 2 != 0) {
            z = false;
        }
        if (z) {
            ((Object) null).hashCode();
        }
        return false;
    }

    private static Field clickInterfaceField;
    private static Field videoAdField;

    // Used by the task and frame listener classes to look up the ad behind a view group.
    static BaseNativeAd lookupNativeAd(NativeAdIntegration integration, ViewGroup group) {
        int i = sequenceIndex + 105;
        sequenceNext = i % 128;
        if (i % 2 == 0) {
        }
        BaseNativeAd ad = integration.findNativeAd(group);
        int i1 = sequenceNext + 75;
        sequenceIndex = i1 % 128;
        if (i1 % 2 != 0) {
            int i2 = 38 / 0;
        }
        return ad;
    }

    private BaseNativeAd findNativeAd(ViewGroup group) {
        boolean z = true;
        int i1 = sequenceNext + 55;
        sequenceIndex = i1 % 128;
        View.OnClickListener listener;
        try {
            listener = getAgent().getOnClickListener(group);
            if ((isNativeClickHandlerListener(listener) ? '\02' : 'K') != 'K') {
                if (clickInterfaceField == null) {
                    z = false;
                }
                if (!z) {
                    int i3 = sequenceIndex + 71;
                    sequenceNext = i3 % 128;
                    if (i3 % 2 != 0) {
                        clickInterfaceField = getAgent().getFirstFieldOfType(listener, ClickInterface.class);
                    } else {
                        clickInterfaceField = getAgent().getFirstFieldOfType(listener, ClickInterface.class);
                        int i4 = 17 / 0;
                    }
                    if (clickInterfaceField != null) {
                        clickInterfaceField.setAccessible(true);
                    } else {
                        int i5 = sequenceNext + 51;
                        sequenceIndex = i5 % 128;
                        if (i5 % 2 != 0) {
                            try {
                                int i = 38 / 0;
                            } catch (Throwable th) {
                                throw th;
                            }
                        }
                        return null;
                    }
                }
                return (BaseNativeAd) clickInterfaceField.get(listener);
            }
            if ((!isVideoNativeAdListener(listener) ? '\\' : 'Q') != 'Q') {
                return null;
            }
            if (videoAdField == null) {
                z = false;
            }
            if (!z) {
                int i3 = sequenceIndex + 19;
                sequenceNext = i3 % 128;
                videoAdField = getAgent().getFirstFieldOfType(listener, MoPubCustomEventVideoNative.MoPubVideoNativeAd.class);
                if (videoAdField == null) {
                    int i5 = sequenceIndex + 117;
                    sequenceNext = i5 % 128;
                    if (i5 % 2 == 0) {
                        try {
                            int length = ((Object[]) null).length;
                        } catch (Throwable th2) {
                            throw th2;
                        }
                    }
                    return null;
                }
            }
            return (BaseNativeAd) videoAdField.get(listener);
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decryptString('\u8a36', 84, 26).intern(), decryptString('\u1b27', 142, 33).intern(), decryptString('\u6d66', 175, 5).intern(), e);
            return null;
        }
    }
}
