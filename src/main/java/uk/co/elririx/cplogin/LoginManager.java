/*
 * Holds one shared login manager that opens the login screen and keeps the delegate through which
 * the host app supplies settings and receives callbacks. Classes in this package read that
 * delegate through getInstance().getDelegate(), so it has to be set before any of them run.
 */
package uk.co.elririx.cplogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import uk.co.elririx.cplogin.ui.ActivityLogin;

public class LoginManager {

    LoginManagerDelegate delegate;
    public LoginManagerDelegate getDelegate() { return delegate; }
    public void setDelegate(LoginManagerDelegate value) { delegate = value; }

    static LoginManager _instance;
    /**
     * Creates the instance lazily with double-checked locking. The outer null test skips the lock
     * once the instance exists, and the inner test stops two threads that both passed the outer
     * test from each creating one.
     */
    public static LoginManager getInstance() {
        if (_instance == null) {
            synchronized (LoginManager.class) {
                if (_instance == null) {
                    _instance = new LoginManager();
                }
            }
        }

        return _instance;
    }

    private LoginManager() {
    }

    /**
     * Throws when no delegate is set. Otherwise it starts ActivityLogin, or the layoutClass of the
     * delegate's login setup when the delegate returns one.
     */
    public void showLogin(Context context) throws Exception {

        if (delegate == null)
            throw new Exception("Delegate must be set before attempting to login");

        Class layoutClass = ActivityLogin.class;
        if (delegate.getLoginActivitySetup() != null)
            layoutClass = LoginManager.getInstance().getDelegate().getLoginActivitySetup().layoutClass;

        context.startActivity(new Intent(context, layoutClass));
    }

    /**
     * Pairs a layout resource id with an activity class. showLogin reads layoutClass from the
     * login setup, and ActivityAddUser reads layoutId from the add-user setup.
     */
    public static class ActivitySetup {

        public ActivitySetup(int layoutId, Class cls) {
            this.layoutId = layoutId;
            this.layoutClass = cls;
        }

        public int layoutId;
        public Class layoutClass;
    }

    /*
    The login manager needs to be initialized with some objects so it
    can be customized to the work APP
     */
    public interface LoginManagerDelegate {

        void loginActivityCreated(Activity activity);

        void addLogEntry(String text);

        void loginComplete();

        String getAppPrefsName();

        String getDownloadAddress();

        File getWelderRoot();

        ActivitySetup getLoginActivitySetup();

        ActivitySetup getAddNewUserActivitySetup();

        void loginCancelled(Activity activity);

        void showAboutScreen(Activity activity);

        boolean isDebugBuild();

        boolean isNetworkAvailable();
    }

}
