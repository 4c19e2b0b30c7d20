/*
 * Drives a fingerprint prompt. It starts and cancels system fingerprint authentication, and it
 * turns each authentication callback into icon and text changes on the supplied views. Errors,
 * help messages and failed reads show a warning for a fixed time, after which a posted runnable
 * restores the hint. Success and fatal errors reach the owner through Callback only after a delay,
 * so the message stays visible first. startListening must run before any callbacks arrive, and
 * stopListening marks the cancel as self-initiated so the error it produces is not shown.
 */
package com.dalvivik.mobileconnect.ui;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvivik.mobileconnect.R;

public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * Also delays the Callback.onError call after a fatal error, not only the reset of the warning
     * text.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    private static final long SUCCESS_DELAY_MILLIS = 1300;

    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    /**
     * Text restored after an error; null means the default fingerprint hint resource is used
     * instead.
     */
    private CharSequence mHintText = null;
    private final Callback mCallback;
    private CancellationSignal mCancellationSignal;

    /**
     * Set only by stopListening; cancelling through the signal makes the system report an error,
     * and this flag keeps that error from being shown.
     */
    private boolean mSelfCancelled;

    /**
     * Posted by showError to return the text view to the hint colour and hint text and the icon to
     * its plain image.
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mErrorTextView.setTextColor(mErrorTextView.getResources().getColor(R.color.hint_color, null));

            if (mHintText != null) {
                mErrorTextView.setText(mHintText);
            } else {
                mErrorTextView.setText(
                    mErrorTextView.getResources().getString(R.string.fingerprint_hint));
            }

            mIcon.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    public FingerprintUiHelper(Context context, ImageView icon, TextView errorTextView, Callback callback) {
        mFingerprintManager = context.getSystemService(FingerprintManager.class);
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
    }

    /**
     * Both conditions must hold; hardware with no enrolled finger reports unavailable, and
     * startListening then does nothing.
     */
    public boolean isFingerprintAuthAvailable() {
        return (mFingerprintManager.isHardwareDetected()
            && mFingerprintManager.hasEnrolledFingerprints());
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        // A fresh signal for each attempt, since a cancelled signal cannot be reused; clearing the
        // flag lets errors from this attempt show again.
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        // Passing this object routes every result to the overrides below; a null handler means the
        // callbacks arrive on the main looper.
        mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0 /* flags */, this, null);
        mIcon.setImageResource(R.drawable.ic_fp_40px);
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        // Errors that follow our own cancel are ignored, so stopListening never leads to a warning
        // or an onError call.
        if (!mSelfCancelled) {
            showError(errString);
            mIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onError();
                }
            }, ERROR_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        showError(mIcon.getResources().getString(R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Cancels any pending reset, so the success message is not replaced by the hint 1600 ms
        // later.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mIcon.setImageResource(R.drawable.ic_fingerprint_success);
        mErrorTextView.setTextColor(
            mErrorTextView.getResources().getColor(R.color.success_color, null));
        mErrorTextView.setText(
            mErrorTextView.getResources().getString(R.string.fingerprint_success));
        mIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallback.onAuthenticated();
            }
        }, SUCCESS_DELAY_MILLIS);
    }

    private void showError(CharSequence error) {
        mIcon.setImageResource(R.drawable.ic_fingerprint_error);
        mErrorTextView.setText(error);
        mErrorTextView.setTextColor(
            mErrorTextView.getResources().getColor(R.color.warning_color, null));
        // Removing before posting restarts the timer: with two errors 1000 ms apart, the second
        // stays visible for a full 1600 ms rather than 600 ms.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    /**
     * The stored hint is reused by the reset runnable after each error; passing null reverts to
     * the default hint string.
     */
    public void setHint(CharSequence hint) {
        mErrorTextView.setTextColor(mErrorTextView.getResources().getColor(R.color.hint_color, null));

        mHintText = hint;
        if (hint == null) {
            mErrorTextView.setText(
                mErrorTextView.getResources().getString(R.string.fingerprint_hint));
        } else {
            mErrorTextView.setText(hint);
        }
    }

    public interface Callback {
        void onAuthenticated();

        void onError();
    }
}
