package com.selnodex.internal.crossplatform;

import com.selnodex.errors.SelnodexError;
import com.selnodex.internal.crossplatform.ui.SelnodexUiBridgeError;
import com.selnodex.internal.crossplatform.ui.SelnodexUiOnboardingView;
import com.selnodex.internal.crossplatform.ui.SelnodexUiPaywallView;
import com.selnodex.internal.crossplatform.ui.CrossplatformUiHelper;

import kotlin.Unit;

// Routes a UI helper callback value to the SelnodexCallHandler callback chosen by the operation index.
public final class b_2 implements CrossplatformUiHelper.Callback {
    /**
     * Operation index; it decides both the callback and the type value is cast to.
     */
    public final int operation;
    public final ResultCallback callback;
    public final SelnodexCallHandler handler;

    public b_2(final ResultCallback callback, final SelnodexCallHandler handler, final int operation) {
        this.operation = operation;
        this.callback = callback;
        this.handler = handler;
    }

    /**
     * Each index expects one value type: 0 an onboarding view, 6 a paywall view, 1 and 7
     * SelnodexError, 2, 4, 8 and 10 Unit, and the rest a bridge error. A mismatched value throws
     * ClassCastException.
     */
    @Override
    public final void invoke(Object value) {
        switch (operation) {
            case 0: {
                SelnodexCallHandler.p(callback, handler, (SelnodexUiOnboardingView) value);
                break;
            }
            case 1: {
                SelnodexCallHandler.f(callback, handler, (SelnodexError) value);
                break;
            }
            case 2: {
                SelnodexCallHandler.y(callback, handler, (Unit) value);
                break;
            }
            case 3: {
                SelnodexCallHandler.v(callback, handler, (SelnodexUiBridgeError) value);
                break;
            }
            case 4: {
                SelnodexCallHandler.C(callback, handler, (Unit) value);
                break;
            }
            case 5: {
                SelnodexCallHandler.n(callback, handler, (SelnodexUiBridgeError) value);
                break;
            }
            case 6: {
                SelnodexCallHandler.b(callback, handler, (SelnodexUiPaywallView) value);
                break;
            }
            case 7: {
                SelnodexCallHandler.I(callback, handler, (SelnodexError) value);
                break;
            }
            case 8: {
                SelnodexCallHandler.h(callback, handler, (Unit) value);
                break;
            }
            case 9: {
                SelnodexCallHandler.B(callback, handler, (SelnodexUiBridgeError) value);
                break;
            }
            case 10: {
                SelnodexCallHandler.l(callback, handler, (Unit) value);
                break;
            }
            case 11: {
                SelnodexCallHandler.e(callback, handler, (SelnodexUiBridgeError) value);
                break;
            }
             // Index 12 and anything above, or any negative index, lands here. value is expected to be
             // an SelnodexUiBridgeError.
             default: {
                SelnodexCallHandler.k(callback, handler, (SelnodexUiBridgeError) value);
                 break;
             }
        }
    }
}
