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
     * Operation index; it decides both the callback and the type r is cast to.
     */
    public final int a;
    public final ResultCallback b;
    public final SelnodexCallHandler c;

    public b_2(final ResultCallback callback, final SelnodexCallHandler handler, final int operation) {
        this.a = operation;
        this.b = callback;
        this.c = handler;
    }

    /**
     * Each index expects one value type: 0 an onboarding view, 6 a paywall view, 1 and 7
     * SelnodexError, 2, 4, 8 and 10 Unit, and the rest a bridge error. A mismatched value throws
     * ClassCastException.
     */
    @Override
    public final void invoke(Object r) {
        switch (a) {
            case 0: {
                SelnodexCallHandler.p(b, c, (SelnodexUiOnboardingView) r);
                break;
            }
            case 1: {
                SelnodexCallHandler.f(b, c, (SelnodexError) r);
                break;
            }
            case 2: {
                SelnodexCallHandler.y(b, c, (Unit) r);
                break;
            }
            case 3: {
                SelnodexCallHandler.v(b, c, (SelnodexUiBridgeError) r);
                break;
            }
            case 4: {
                SelnodexCallHandler.C(b, c, (Unit) r);
                break;
            }
            case 5: {
                SelnodexCallHandler.n(b, c, (SelnodexUiBridgeError) r);
                break;
            }
            case 6: {
                SelnodexCallHandler.b(b, c, (SelnodexUiPaywallView) r);
                break;
            }
            case 7: {
                SelnodexCallHandler.I(b, c, (SelnodexError) r);
                break;
            }
            case 8: {
                SelnodexCallHandler.h(b, c, (Unit) r);
                break;
            }
            case 9: {
                SelnodexCallHandler.B(b, c, (SelnodexUiBridgeError) r);
                break;
            }
            case 10: {
                SelnodexCallHandler.l(b, c, (Unit) r);
                break;
            }
            case 11: {
                SelnodexCallHandler.e(b, c, (SelnodexUiBridgeError) r);
                break;
            }
             // Index 12 and anything above, or any negative index, lands here. r is expected to be
             // an SelnodexUiBridgeError.
             default: {
                SelnodexCallHandler.k(b, c, (SelnodexUiBridgeError) r);
                 break;
             }
        }
    }
}
