package com.selnodex.internal.crossplatform;

import com.selnodex.errors.SelnodexError;
import com.selnodex.internal.crossplatform.ui.SelnodexUiDialog;
import com.selnodex.utils.SelnodexResult;
import com.selnodex.utils.ErrorCallback;

// Routes a result, error or dialog action to the SelnodexCallHandler callback chosen by the operation index.
public final class a_2
        implements com.selnodex.utils.ResultCallback, ErrorCallback, SelnodexUiDialog.Listener {
    /**
     * Operation index; it picks the SelnodexCallHandler callback that every method below forwards
     * to.
     */
    public final int a;
    public final ResultCallback b;
    public final SelnodexCallHandler c;

    public a_2(final ResultCallback callback, final SelnodexCallHandler handler, final int operation) {
        this.a = operation;
        this.b = callback;
        this.c = handler;
    }

    /**
     * Only indices 1, 2, 6, 7, 8, 11, 16 and 19 have their own error callback. Every other index,
     * including 0 and anything above 19, falls through to m.
     */
    @Override
    public void onResult(SelnodexError error) {
        switch (a) {
            case 1: {
                SelnodexCallHandler.j(b, c, error);
                break;
            }
            case 2: {
                SelnodexCallHandler.w(b, c, error);
                break;
            }
            case 6: {
                SelnodexCallHandler.K(b, c, error);
                break;
            }
            case 7: {
                SelnodexCallHandler.d(b, c, error);
                break;
            }
            case 8: {
                SelnodexCallHandler.J(b, c, error);
                break;
            }
            case 11: {
                SelnodexCallHandler.r(b, c, error);
                break;
            }
            case 16: {
                SelnodexCallHandler.A(b, c, error);
                break;
            }
            case 19: {
                SelnodexCallHandler.x(b, c, error);
                break;
            }
            default: {
                SelnodexCallHandler.m(b, c, error);
                break;
            }
        }
    }

    /**
     * Each case casts r to the type its callback expects. A value of any other type throws
     * ClassCastException, while null passes the cast unchanged.
     */
    @Override
    public void onResult(Object r) {
        switch (a) {
            case 0: {
                SelnodexCallHandler.o(b, c, (SelnodexResult) r);
                break;
            }
            // The SelnodexError cast is needed so the call reaches the error overload. Without it, r
            // stays typed Object and this method calls itself with no end.
            case 1: {
                onResult((SelnodexError) r);
                break;
            }
            case 2: {
                onResult((SelnodexError) r);
                break;
            }
            case 3: {
                SelnodexCallHandler.s(b, c, (SelnodexResult) r);
                break;
            }
            case 4: {
                SelnodexCallHandler.u(b, c, (SelnodexResult) r);
                break;
            }
            case 5: {
                SelnodexCallHandler.D(b, c, (SelnodexResult) r);
                break;
            }
            case 6: {
                onResult((SelnodexError) r);
                break;
            }
            case 7: {
                onResult((SelnodexError) r);
                break;
            }
            case 8: {
                onResult((SelnodexError) r);
                break;
            }
            case 9: {
                SelnodexCallHandler.a(b, c, (SelnodexResult) r);
                break;
            }
            case 10: {
                SelnodexCallHandler.F(b, c, (SelnodexResult) r);
                break;
            }
            case 11: {
                onResult((SelnodexError) r);
                break;
            }
            case 12: {
                SelnodexCallHandler.c(b, c, (SelnodexResult) r);
                break;
            }
            case 13: {
                SelnodexCallHandler.t(b, c, (SelnodexResult) r);
                break;
            }
            case 14: {
                SelnodexCallHandler.G(b, c, (SelnodexResult) r);
                break;
            }
            case 15: {
                SelnodexCallHandler.g(b, c, (SelnodexResult) r);
                break;
            }
            case 16: {
                onResult((SelnodexError) r);
                break;
            }
            case 17: {
                SelnodexCallHandler.E(b, c, (SelnodexResult) r);
                break;
            }
            case 18: {
                SelnodexCallHandler.q(b, c, (SelnodexResult) r);
                break;
            }
            case 19: {
                onResult((SelnodexError) r);
                break;
            }
            // Unknown indices are treated as errors. The error overload then sends them on to m.
            default: {
                onResult((SelnodexError) r);
                break;
            }
        }
    }

    /**
     * The operation index is ignored here, so every dialog action goes to z.
     */
    @Override
    public void onDialogAction(String action) {
        SelnodexCallHandler.z(b, c, action);
    }
}
