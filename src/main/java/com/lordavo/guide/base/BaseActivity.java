/*
 * Base for plain-Activity screens. onCreate stores the launching intent's extras and runs the
 * start-animation hook. It then sets the subclass layout before calling connectViews, so views
 * exist when they are wired. onPause runs the end-animation hook, and onDestroy drops the stored
 * extras.
 */
package com.lordavo.guide.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {

    static String TAG = "BasicActivity";
    private Bundle mArguments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the launching intent carries no extras, so getArguments can return null.
        mArguments = getIntent().getExtras();
  		setStartAnimation();
        setContentView(getLayoutId());
		connectViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	setEndAnimation();
    }

    /**
     * @return layout id
     */
    protected abstract int getLayoutId();
    
    protected abstract void setTextLang();
    
    protected abstract void connectViews();
    
    protected Context getContext() {
        return this;
    }

    protected Bundle getArguments() {
        return mArguments;
    }

    protected void setStartAnimation() {
    }
    
    protected void setEndAnimation() {
    }

    @Override
    protected void onDestroy() {
        mArguments = null;
        super.onDestroy();
    }
}
