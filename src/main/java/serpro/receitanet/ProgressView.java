/*
 * Operations of a progress display: showing and hiding it, setting title, message and status,
 * setting a range or model, starting, finishing, resetting, and checking for cancellation.
 */
package serpro.receitanet;

import javax.swing.BoundedRangeModel;

public interface ProgressView {
    public boolean isCancelled();
    public void hideProgress();
    public void showProgress();
    public void setMessage( String message );
    public void setStatus( String status );
    public void reset();
    public void setProgressModel( BoundedRangeModel model );
    public void setTitle( String title );
	public void start();
	public void finish();
    public void setRange(int minimum, int maximum);
}
