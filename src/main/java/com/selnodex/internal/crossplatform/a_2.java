/*
 * Lets one object serve as result, error and dialog listener at once, passing callback and handler
 * through unchanged to a static SelnodexCallHandler method picked by the operation index fixed at
 * construction. Object results at error indexes are funneled through the SelnodexError overload,
 * so both entry points reach the same error method for a given index.
 */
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
    public final int operation;
    /**
     * This is the package's own ResultCallback type, resolved without an import, and it is a
     * different type from the com.selnodex.utils.ResultCallback this class implements.
     */
    public final ResultCallback callback;
    public final SelnodexCallHandler handler;

    /**
     * All three fields are final, so an instance stays bound to one index and one callback and
     * handler pair for its whole life.
     */
    public a_2(final ResultCallback callback, final SelnodexCallHandler handler, final int operation) {
        this.operation = operation;
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public void onResult(SelnodexError error) {
        // The indexes with a case here are exactly the ones onResult(Object) redirects as errors.
        // Any other index reaching this method, such as 0 or one above 19, ends at m.
        switch (operation) {
            case 1: {
                SelnodexCallHandler.j(callback, handler, error);
                break;
            }
            case 2: {
                SelnodexCallHandler.w(callback, handler, error);
                break;
            }
            case 6: {
                // Example: with operation 6, onResult(Object) casts the value to SelnodexError,
                // calls this overload, and this case then calls K.
                SelnodexCallHandler.K(callback, handler, error);
                break;
            }
            case 7: {
                SelnodexCallHandler.d(callback, handler, error);
                break;
            }
            case 8: {
                SelnodexCallHandler.J(callback, handler, error);
                break;
            }
            case 11: {
                SelnodexCallHandler.r(callback, handler, error);
                break;
            }
            case 16: {
                SelnodexCallHandler.A(callback, handler, error);
                break;
            }
            case 19: {
                SelnodexCallHandler.x(callback, handler, error);
                break;
            }
            default: {
                SelnodexCallHandler.m(callback, handler, error);
                break;
            }
        }
    }

    /**
     * Each case casts value to the type its callback expects. A value of any other type throws
     * ClassCastException, while null passes the cast unchanged.
     */
    @Override
    public void onResult(Object value) {
        switch (operation) {
            case 0: {
                // Result indexes 0, 3, 4, 5, 9, 10, 12 to 15, 17 and 18 each call their own method
                // directly with a SelnodexResult.
                SelnodexCallHandler.o(callback, handler, (SelnodexResult) value);
                break;
            }
            // The SelnodexError cast is needed so the call reaches the error overload. Without it,
            // value stays typed Object and this method calls itself with no end.
            case 1: {
                onResult((SelnodexError) value);
                break;
            }
            case 2: {
                onResult((SelnodexError) value);
                break;
            }
            case 3: {
                SelnodexCallHandler.s(callback, handler, (SelnodexResult) value);
                break;
            }
            case 4: {
                SelnodexCallHandler.u(callback, handler, (SelnodexResult) value);
                break;
            }
            case 5: {
                SelnodexCallHandler.D(callback, handler, (SelnodexResult) value);
                break;
            }
            case 6: {
                onResult((SelnodexError) value);
                break;
            }
            case 7: {
                onResult((SelnodexError) value);
                break;
            }
            case 8: {
                onResult((SelnodexError) value);
                break;
            }
            case 9: {
                SelnodexCallHandler.a(callback, handler, (SelnodexResult) value);
                break;
            }
            case 10: {
                SelnodexCallHandler.F(callback, handler, (SelnodexResult) value);
                break;
            }
            case 11: {
                onResult((SelnodexError) value);
                break;
            }
            case 12: {
                SelnodexCallHandler.c(callback, handler, (SelnodexResult) value);
                break;
            }
            case 13: {
                SelnodexCallHandler.t(callback, handler, (SelnodexResult) value);
                break;
            }
            case 14: {
                SelnodexCallHandler.G(callback, handler, (SelnodexResult) value);
                break;
            }
            case 15: {
                SelnodexCallHandler.g(callback, handler, (SelnodexResult) value);
                break;
            }
            case 16: {
                onResult((SelnodexError) value);
                break;
            }
            case 17: {
                SelnodexCallHandler.E(callback, handler, (SelnodexResult) value);
                break;
            }
            case 18: {
                SelnodexCallHandler.q(callback, handler, (SelnodexResult) value);
                break;
            }
            case 19: {
                onResult((SelnodexError) value);
                break;
            }
            // Negative indexes and ones above 19 also treat the value as an error and, through the
            // error overload's default, end at m; operation 25, for example, calls m.
            default: {
                onResult((SelnodexError) value);
                break;
            }
        }
    }

    @Override
    public void onDialogAction(String action) {
        // operation is not consulted here, so every instance, whatever its index, forwards dialog
        // actions to z.
        SelnodexCallHandler.z(callback, handler, action);
    }
}
