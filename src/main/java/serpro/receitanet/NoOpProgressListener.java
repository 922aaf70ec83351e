/*
 * A progress view whose methods all do nothing and which never reports cancellation, usable
 * wherever a view is required but none should appear. getInstance returns one shared instance; the
 * private constructor prevents others, and as it holds no state it can be shared freely.
 */
package serpro.receitanet;

import javax.swing.BoundedRangeModel;

public final class NoOpProgressListener implements ProgressView {

    private static final ProgressView instance = new NoOpProgressListener();
 
    public static ProgressView getInstance() {
        return instance;
    }

    private NoOpProgressListener() {
    }

    @Override
    public final void finish() {
    }

    @Override
    public final boolean isCancelled() {
        // Work that polls this runs to completion.
        return false;
    }

    @Override
    public final void start() {
    }

    @Override
    public final void hideProgress() {
    }

    @Override
    public final void showProgress() {
    }

    @Override
    public final void setProgressModel(final BoundedRangeModel bm) {
    }

    @Override
    public final void setStatus(final String label) {
    }

    @Override
    public final void reset() {
    }

    @Override
    public final void setMessage(final String message) {
    }

    @Override
    public final void setTitle(final String msg) {
    }

    @Override
    public final void setRange(final int min, final int max) {
    }
}
