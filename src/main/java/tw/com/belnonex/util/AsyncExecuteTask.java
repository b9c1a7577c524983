/*
 * Background task whose only work is to post message code 1, with no payload, to the handler it
 * was given, then finish with an empty result; progress and completion callbacks do nothing.
 */
package tw.com.belnonex.util;

import android.os.AsyncTask;
import android.os.Handler;

public class AsyncExecuteTask extends AsyncTask<Object, Integer, String> {
	public final static String LOG_TAG = "AsyncExecuteTask";
    Handler finishHandler;
	
    public AsyncExecuteTask(Handler handler){
        this.finishHandler = handler;
    }
    
	@Override
	protected String doInBackground(Object... params) {
		// A null handler turns the task into a no-op.
		if (finishHandler != null) {
			finishHandler.sendMessage(finishHandler.obtainMessage(1, null));
		} 
		return "";
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		
	}
	
	@Override
	protected void onPostExecute(String result) {
		
		
	}
}
