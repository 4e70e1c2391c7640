// Stand-in for Qt's Android runtime, which no registry serves: a plain Activity and nothing more.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
